/*
 * Robolectric tests for the local media lists: setUp writes three small videos into a temporary
 * storage tree and mounts it through Host, then each test starts the file picker, the play list or
 * the line chooser with a "mode" extra and drives it by row taps and button handlers. Results are
 * checked in two places: the list files the screens write under MemoPlayer/ and the default shared
 * preferences. The helpers below start screens, read row titles and check marks by building each
 * row from the list's adapter, and tap rows. A test that adds media after setUp must call
 * Host.mount again before starting a screen.
 */
package com.galratix.MemoPlayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galratix.MemoPlayer.galratixChooseFilesPick.Util_ActivityListFilesPick;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The local media lists: file picker, play list and list chooser, on video files in two folders. */
@RunWith(RobolectricTestRunner.class)
public class LocalListsTest {
	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so lists and memos written
	 * by one test never reach another.
	 */
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private String root;
	/**
	 * These are the same preferences the screens write to; the tests read them to see what was
	 * remembered and seed them to set hidden folders or unchecked files.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/** A video file whose length (ms) the media store reads from its mvhd box. */
	static void video(File file, int ms) throws Exception {
		file.getParentFile().mkdirs();
		// 116 bytes is an 8-byte moov header plus its 108-byte mvhd child; only the first 28 bytes
		// of mvhd are written and the rest stay zero.
		ByteBuffer b = ByteBuffer.allocate(116);
		// After the mvhd header come version/flags, creation time and modification time (all 0),
		// then timescale 1000 and the duration; with 1000 units per second the duration is in ms,
		// so 60000 reads as 60 s.
		b.putInt(116).put("moov".getBytes()).putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(ms);
		try (FileOutputStream out = new FileOutputStream(file)) { out.write(b.array()); }
	}

	@Before
	public void setUp() throws Exception {
		// The trailing slash lets paths be built by plain concatenation, as in root +
		// "Movies/a.mp4".
		root = folder.getRoot().getAbsolutePath() + "/";
		// Movies gets two files and Clips one; the lengths 60000, 61000 and 62000 are distinct, so
		// a memo file name can match one file by its length.
		video(new File(root + "Movies/a.mp4"), 60000);
		video(new File(root + "Movies/b.mp4"), 61000);
		video(new File(root + "Clips/c.mp4"), 62000);
		// Mounting comes after the files are written; a test that adds files later mounts again.
		Host.mount(folder.getRoot());
	}

	/**
	 * Files.readAllBytes throws if the list was never written, so every read also asserts that the
	 * file exists.
	 */
	private String read(String rel) throws Exception {
		return new String(Files.readAllBytes(new File(root + "MemoPlayer/" + rel).toPath()), StandardCharsets.UTF_8);
	}

	private void write(String rel, String text) throws Exception {
		File file = new File(root + "MemoPlayer/" + rel);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * setup() runs create, start and resume; idling the main looper then runs what those steps
	 * posted, so the rows are in place when this returns.
	 */
	private static <T extends Activity> ActivityController<T> start(Class<T> screen, String mode) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("mode", mode);
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}

	/**
	 * Rows are built from the adapter with no recycled view, so the check does not depend on
	 * layout; picker rows show R.id.name and play list rows R.id.title, and the lookup falls back
	 * to the latter.
	 */
	private static List<String> rows(Activity activity) {
		ListView list = activity.findViewById(R.id.listView);
		String[] titles = new String[list.getCount()];
		for (int i = 0; i < titles.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			titles[i] = ((TextView) row.findViewById(row.findViewById(R.id.name) != null ? R.id.name : R.id.title)).getText().toString();
		}
		return Arrays.asList(titles);
	}

	/** Check marks of the rows, e.g. "01" for the second of two checked. */
	private static String checks(Activity activity) {
		ListView list = activity.findViewById(R.id.listView);
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			marks.append(((Checkable) list.getAdapter().getView(i, null, list).findViewById(R.id.checkbox)).isChecked() ? "1" : "0");
		}
		return marks.toString();
	}

	private static void tap(Activity activity, int position) {
		ListView list = activity.findViewById(R.id.listView);
		// A null view and id 0 are enough here: the click still reaches the list's item listener
		// with the position.
		list.performItemClick(null, position, 0);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void pickerOpensFolderAndTappedFileStartsThePlayList() throws Exception {
		ActivityController<Util_ActivityListFilesPick> controller = start(Util_ActivityListFilesPick.class, "play");
		Util_ActivityListFilesPick picker = controller.get();
		// Folders come first at the storage root, in name order.
		assertEquals(Arrays.asList("Clips", "Movies"), rows(picker));

		// Position 1 is Movies; tapping it shows that folder's files, and tapping position 1 again
		// picks b.mp4.
		tap(picker, 1);
		assertEquals(Arrays.asList("a.mp4", "b.mp4"), rows(picker));
		tap(picker, 1);
		assertTrue(picker.isFinishing());
		// pause() runs the screen's onPause before the files and preferences below are read.
		controller.pause();

		// The whole folder is written, both files and each line ending in \n, though only b was
		// tapped; the tapped file goes to aFileMediaPath.
		String list = root + "Movies/a.mp4\n" + root + "Movies/b.mp4\n";
		assertEquals(list, read("playListVideo/tmpLastList_play.txt"));
		assertEquals(list, read("playListVideoPick/tmpLastList_play_Video.txt"));
		assertEquals(root + "Movies/b.mp4", prefs.getString("aFileMediaPath", null));
		assertTrue(prefs.getBoolean("flagLoadFilesChanged", false));
		assertEquals(root + "Movies/", prefs.getString("folderFilterCurrentPath_FilesPick_playVideo", null));
	}

	@Test
	public void pickerSavesLoadsAndDeletesNamedLists() throws Exception {
		// This seeds the last sleep list with b alone, so start-up restores Movies with only b
		// checked, "01".
		write("playListVideoPick/tmpLastList_sleep_Video.txt", root + "Movies/b.mp4\n");
		Util_ActivityListFilesPick picker = start(Util_ActivityListFilesPick.class, "sleep").get();
		// the last sleep list is restored: its folder, its checks
		assertEquals(Arrays.asList("a.mp4", "b.mp4"), rows(picker));
		assertEquals("01", checks(picker));

		// The handlers take the clicked view; they are called with null here, so their outcome
		// does not depend on it.
		picker.btnClick_saveList(null);
		AlertDialog name = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(name).getView()).setText("mine.m3u");
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The name typed as mine.m3u is saved as mine.txt.
		assertEquals(root + "Movies/b.mp4\n", read("playListVideoPick/mine.txt"));
		assertEquals(View.VISIBLE, picker.findViewById(R.id.btnLoadList).getVisibility());

		// Toggling all from "01" checks both, so loading the list afterwards shows that it really
		// restores "01".
		picker.togClick_allList(picker.findViewById(R.id.togAllList));
		assertEquals("11", checks(picker));
		picker.btnClick_loadList(null);
		AlertDialog lists = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(1, lists.getListView().getCount());
		shadowOf(lists).clickOnItem(0);
		assertEquals("01", checks(picker));
		// A long press on the dialog's positive button deletes the chosen list rather than loading
		// it.
		lists.getButton(AlertDialog.BUTTON_POSITIVE).performLongClick();
		assertFalse(new File(root + "MemoPlayer/playListVideoPick/mine.txt").exists());

		picker.btnClick_ok(null);
		assertEquals(root + "Movies/b.mp4\n", read("playListVideo/tmpLastList_sleep.txt"));
	}

	@Test
	public void reviewPickListsOnlyMediaWithMemosAndSetsThePickFlag() throws Exception {
		// Memo names are base_length_kind: a_60000 matches a.mp4 by length, c's memo is of another
		// kind and b's is for another length, so only a qualifies.
		write("memoVideo/a_60000_memoWithPlayer0.txt", "");
		write("memoVideo/c_62000_memoWordWithPlayer1.txt", "");
		write("memoVideo/b_99999_memoWithPlayer0.txt", "");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Util_ActivityListFilesPick.class).putExtra("mode", "review");
		Util_ActivityListFilesPick picker = Robolectric.buildActivity(Util_ActivityListFilesPick.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		// one folder with memos of this kind: entered at once; b's memo is for another length
		assertEquals(Arrays.asList("a.mp4"), rows(picker));
		assertEquals(View.INVISIBLE, picker.findViewById(R.id.btnSaveList).getVisibility());

		picker.btnClick_ok(null);
		// In review mode OK writes only the pick list and sets flagReviewMemoPick; no play list
		// folder is created.
		assertEquals(root + "Movies/a.mp4\n", read("playListVideoPick/tmpLastList_review_Video.txt"));
		assertTrue(prefs.getBoolean("flagReviewMemoPick", false));
		assertFalse(new File(root + "MemoPlayer/playListVideo").exists());

		// other a files of other lengths, with their own memos, are listed too
		video(new File(root + "Other/a.mp4"), 63000);
		// a.flv is unknown to the media store, so its length 64000 comes from the app's own list,
		// whose lines are path, " |@| ", length.
		video(new File(root + "Clips/a.flv"), 64000);
		write("data/noMediaStoreList.txt", root + "Clips/a.flv |@| 64000\n");
		write("memoVideo/a_63000_memoWithPlayer0.txt", "");
		write("memoVideo/a_64000_memoWithPlayer0.txt", "");
		// Mounting again makes the files added since setUp visible before the picker restarts.
		Host.mount(folder.getRoot());
		picker = start(Util_ActivityListFilesPick.class, "review").get();
		// Going up from the folder that was entered at once shows every folder holding a file with
		// a matching memo: Clips, Movies, Other.
		picker.btnClick_parent(null);
		assertEquals(Arrays.asList("Clips", "Movies", "Other"), rows(picker));
	}

	@Test
	public void pickerWithNothingCheckedWritesNoList() throws Exception {
		Util_ActivityListFilesPick picker = start(Util_ActivityListFilesPick.class, "play").get();
		tap(picker, 1);
		// Entering a folder checks all its files, so this toggle clears them all and the OK button
		// hides.
		picker.findViewById(R.id.togAllList).performClick();
		assertEquals(View.INVISIBLE, picker.findViewById(R.id.btnOk).getVisibility());
		// OK is called directly though hidden; it only shows a toast and writes no list.
		picker.btnClick_ok(null);
		assertEquals("No file is checked", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(root + "MemoPlayer/playListVideo/tmpLastList_play.txt").exists());
	}

	@Test
	public void playListWritesCheckedMediaForThePlayer() throws Exception {
		// a medium the media store doesn't know, listed by the app, and one in the app's own folder
		video(new File(root + "Clips/d.flv"), 1000);
		// d's header says 1000 ms and the app's list says 5000; only the memo-free play list is
		// checked here, by its rows and output.
		write("data/noMediaStoreList.txt", root + "Clips/d.flv |@| 5000\n");
		// e.mp4 sits in the app's own folder and is missing from the rows below.
		video(new File(root + "Android/data/com.galratix.MemoPlayer/e.mp4"), 63000);
		Host.mount(folder.getRoot());
		prefs.edit().putString("playPlayListUncheckedVideo", root + "Movies/a.mp4\n").commit();

		ActivityController<playActivity_listPlayList> controller = start(playActivity_listPlayList.class, "play");
		playActivity_listPlayList playList = controller.get();
		// Titles lose their extensions; Clips files come before Movies files, and a is listed
		// although the saved preference leaves it unchecked.
		assertEquals(Arrays.asList("c", "d", "a", "b"), rows(playList));
		// Position 3 is b; the written list holds the checked c, d and b, and a stays in the
		// unchecked preference.
		tap(playList, 3);
		assertTrue(playList.isFinishing());

		assertEquals(root + "Clips/c.mp4\n" + root + "Clips/d.flv\n" + root + "Movies/b.mp4\n", read("playListVideo/tmpLastList_play.txt"));
		assertEquals(root + "Movies/b.mp4", prefs.getString("aFileMediaPath", null));
		assertTrue(prefs.getBoolean("flagLoadFilesChanged", false));
		assertEquals(root + "Movies/a.mp4\n", prefs.getString("playPlayListUncheckedVideo", null));
	}

	@Test
	public void playListHidesFoldersSavesAndLoadsNamedLists() throws Exception {
		// Clips is hidden for the sleep list, so c is missing from the rows until a named list
		// brings it back.
		prefs.edit().putString("deactiveFolderFull_sleepVideo", root + "Clips/\n").commit();
		// a file without extension on a line of the app's list with no length: listed with the
		// thumbnails, and loaded from a named list
		video(new File(root + "Movies/e"), 1000);
		write("data/noMediaStoreList.txt", root + "Movies/e |@| \n");
		playActivity_listPlayList playList = start(playActivity_listPlayList.class, "sleep").get();
		assertEquals(Arrays.asList("a", "b", "e"), rows(playList));
		MediaListAdapter media = (MediaListAdapter) ((ListView) playList.findViewById(R.id.listView)).getAdapter();
		// Thumbnails are made on their own thread; joining it and idling the looper lets row 2, e,
		// show its bitmap.
		media.thumbnailThread.join();
		ShadowLooper.idleMainLooper();
		assertNotNull(((BitmapDrawable) ((ImageView) media.getView(2, null, null).findViewById(R.id.item_image)).getDrawable()).getBitmap());
		assertEquals(View.INVISIBLE, playList.findViewById(R.id.btnLoadList).getVisibility());

		playList.btnClick_saveList(null);
		AlertDialog name = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(name).getView()).setText("night");
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		write("playListVideo/short.txt", root + "Clips/c.mp4\n" + root + "Movies/e\n");

		playList.btnClick_loadList(null);
		AlertDialog lists = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView names = lists.getListView();
		// The two list names may come in either order, so short.txt is found by name.
		int shortList = ((String) names.getItemAtPosition(0)).equals("short.txt") ? 0 : 1;
		shadowOf(lists).clickOnItem(shortList);
		// Loading shows exactly the list's files, including c from the hidden Clips folder.
		assertEquals(Arrays.asList("c", "e"), rows(playList));
		lists.getButton(AlertDialog.BUTTON_POSITIVE).performLongClick();
		assertFalse(new File(root + "MemoPlayer/playListVideo/short.txt").exists());
		assertEquals(root + "Movies/a.mp4\n" + root + "Movies/b.mp4\n" + root + "Movies/e\n", read("playListVideo/night.txt"));

		// nothing checked: OK keeps the last list and says so
		playList.togClick_alllist(new android.widget.ToggleButton(playList));
		playList.btnClick_ok(null);
		assertEquals("No file is checked", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(root + "MemoPlayer/playListVideo/tmpLastList_sleep.txt").exists());
	}

	@Test
	public void listChooserReturnsTheTappedLine() throws Exception {
		// The chooser lists this file's lines sorted by character code, so "First" comes before
		// "alpha/" (F before a) and position 2 is beta.txt.
		write("tmp/forLv.txt", "zeta.txt\nalpha/\nFirst\nbeta.txt\n");
		UtilActivity_file2lv chooser = Robolectric.buildActivity(UtilActivity_file2lv.class).setup().get();
		ListView list = chooser.findViewById(R.id.listView);
		assertEquals("First", list.getItemAtPosition(0));
		assertEquals("alpha/", list.getItemAtPosition(1));
		list.performItemClick(null, 2, 0);
		// The chooser finishes after a delay, so the looper is run 200 ms ahead before its result
		// is read.
		ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertTrue(chooser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		assertEquals("beta.txt", shadowOf(chooser).getResultIntent().getStringExtra("key.StringData"));
	}
}
