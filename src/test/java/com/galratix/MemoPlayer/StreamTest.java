/*
 * Robolectric tests for the stream screens: playing, picking, adding, renaming, hiding and
 * reviewing streams listed in the url list that UrlEntry.seedDefaultList writes. Each test mounts
 * a temporary root through Host, seeds the list, clears the static popup flag and sets iFlagStream
 * to 1, with Host.DeviceSurfaceView installed as a shadow. start() builds a screen from an intent
 * and idles the looper. next() opens whatever screen the previous one started, after checking its
 * class. Popup items are tapped by their visible text, and results are checked in files under
 * MemoPlayer/ and in shared preferences.
 */
package com.galratix.MemoPlayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galratix.MemoPlayer.galratixChooseFilesPick.Util_ActivityListFilesPickStream;
import com.galratix.MemoPlayer.state.PopupHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The stream (YouTube) screens over the url list MainFragment seeds: five streams in "tutorial". */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.DeviceSurfaceView.class)
public class StreamTest {
	/**
	 * Fresh root for each test; the url list, play lists, memo and diff files are all written
	 * below it.
	 */
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Key of one seeded stream, used in play list lines, memo file names and diff file names.
	 */
	static final String JAPAN = "youtube_rYGGnRHFPWc";
	/**
	 * The same default preferences the screens read, so values put here steer them.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Before
	public void setUp() {
		// Mounted before seeding; the test that adds streams reads the seeded list back from
		// data/urlList_youtubeId.txt under this root.
		Host.mount(folder.getRoot());
		UrlEntry.seedDefaultList();
		PopupHelper.popupVisible = false;
		prefs.edit().putInt("iFlagStream", 1).commit();
	}

	/**
	 * Reads a file relative to MemoPlayer/ as UTF-8; a missing file throws and fails the test.
	 */
	private String read(String rel) throws Exception {
		return new String(Files.readAllBytes(new File(folder.getRoot(), "MemoPlayer/" + rel).toPath()), StandardCharsets.UTF_8);
	}

	private static <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
		// setClass fills in the component, so a bare Intent and a captured one both work; the
		// looper is idled so posted work runs before the test looks.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}

	/** The screen the activity started, opened. */
	private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> screen) {
		// Takes the next started intent, and the class check fails clearly if another screen was
		// started.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return start(screen, intent);
	}

	/** Taps what shows the text once the popups are laid out. */
	private static void tap(String text) throws Exception {
		// Popups are laid out first; the label passed as the assert message names the text that
		// could not be found.
		Host.settle();
		assertTrue(text, Host.tap(text));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private reviewActivityStream review(boolean word) {
		// FlagWord is true for word cards (the memoWord files) and false for memo cards. Each call
		// builds a new screen, so it reads the current files and preferences.
		return start(reviewActivityStream.class, new Intent().putExtra("FlagWord", word).putExtra("flagAudio", false).putExtra("iFlagStream", 1)).get();
	}

	/**
	 * Picks the Japan stream in the file picker and plays it. Marks A at 2 s and B at 5 s and
	 * saves a memo with question "Why?", then reviews it and raises its level. The memo file's
	 * first six fields are start 2000, end 5000, level 0, an empty caption, an empty note and the
	 * question. Joined with spaces they read "2000 5000 0   Why?", with three spaces for the two
	 * empty fields.
	 */
	@Test
	public void streamPickedInTheListPlaysAndItsMemoIsReviewed() throws Exception {
		ActivityController<playActivityStream> player = start(playActivityStream.class, new Intent().putExtra("flagAudio", false).putExtra("iFlagStream", 1));
		assertEquals("Choose streams to play", text(player.get(), R.id.txTitle));
		// The player is paused and stopped before the picker opens, as when the picker covers it.
		tap("Pick files");
		player.pause().stop();
		ActivityController<Util_ActivityListFilesPickStream> picker = next(player.get(), Util_ActivityListFilesPickStream.class);
		tap("Why I Came To Japan");
		tap("Play");
		assertTrue(picker.get().isFinishing());
		picker.pause().stop().destroy();
		// The picker writes each picked stream as "<key> |@| ::<folder>::<title>".
		assertTrue(read("playListStream/tmpLastList_play.txt").contains(JAPAN + " |@| ::tutorial::Why I Came To Japan\n"));

		// Restarting the player shows the picked title, and its list holds the five seeded
		// streams.
		player.restart().resume();
		playActivityStream screen = player.get();
		assertEquals("Why I Came To Japan", text(screen, R.id.txTitle));
		assertEquals(5, ((ListView) screen.findViewById(R.id.lvStream)).getCount());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		screen.findViewById(R.id.btnA).performClick();
		// With A pressed at 2000 ms, three more seconds put B at 5000 ms.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		screen.findViewById(R.id.btnB).performClick();
		screen.findViewById(R.id.btnMemo).performClick();
		ShadowLooper.idleMainLooper();
		((EditText) Host.find(R.id.etxQ)).setText("Why?");
		Host.find(R.id.btnSave).performClick();
		assertEquals("The memo was saved", ShadowToast.getTextOfLatestToast());
		// The separator is split as a regular expression, so the pipe characters are escaped.
		String[] memo = read("memoStream/" + JAPAN + "_0_memoWordWithPlayer10.txt").split(" \\|@\\| ");
		assertEquals("2000 5000 0   Why?", String.join(" ", java.util.Arrays.copyOf(memo, 6)));
		player.pause().stop().destroy();

		reviewActivityStream review = review(true);
		assertEquals("Card 1 of 1, level 0", text(review, R.id.txCount));
		assertEquals("Why I Came To Japan", text(review, R.id.txMedia));
		assertEquals("Why?", text(review, R.id.txQuestion));
		// Raising the level writes a diff record keyed "2_5_Why?", made of A and B in seconds plus
		// the question; a new review then reads level 1.
		review.btnClick_lvUp(null);
		assertTrue(read("tmp/diffStream_" + JAPAN + "_0_memoWordWithPlayer10.txt").startsWith(JAPAN + "_0_memoWordWithPlayer10 |@| 2_5_Why? |@| Why? |@| "));
		assertEquals("Card 1 of 1, level 1", text(review(true), R.id.txCount));

		// a picked stream no longer in the url list shows its id
		UrlEntry.updateEntry(JAPAN, null, true);
		// The pick list for review under playListStreamPick names the stream, and the flag below
		// makes the review use it; the media label then falls back to the bare key.
		MemoHelper.writeTextFile("playListStreamPick/tmpLastList_review_Stream.txt", JAPAN + " |@| ::tutorial::Why I Came To Japan\n", false);
		prefs.edit().putBoolean("flagReviewMemoPickStream", true).commit();
		assertEquals(JAPAN, text(review(true), R.id.txMedia));
	}

	/**
	 * Adds four streams through the player's list popup: a short link, a watch link with a time
	 * parameter, a bare id with no name, and a link without an id. Only the first two are
	 * appended, with their names as typed, so the list ends with them and has 7 lines (5 seeded
	 * plus 2). The last toast asks for a name. Picking Cello writes it with a leading "::" because
	 * it has no folder.
	 */
	@Test
	public void streamAddedOnThePlayerShowsInThePickerAndPlays() throws Exception {
		playActivityStream screen = start(playActivityStream.class, new Intent().putExtra("iFlagStream", 1)).get();
		for (String[] add : new String[][] {{"https://youtu.be/AAAAAAAAAA1", "lang::Talk one"},
				{"https://www.youtube.com/watch?v=BBBBBBBBBB2&t=5", "Cello"}, {"CCCCCCCCCC3", ""}, {"https://www.youtube.com/", "No id"}}) {
			screen.btnClick_play_videoList(null);
			tap("Add a stream");
			// The add dialog is laid out before its fields are looked up.
			Host.settle();
			((EditText) Host.find(R.id.etxURL)).setText(add[0]);
			((EditText) Host.find(R.id.etxName)).setText(add[1]);
			Host.find(R.id.btnSave).performClick();
		}
		assertEquals("Put in a name", ShadowToast.getTextOfLatestToast());
		String list = read("data/urlList_youtubeId.txt");
		assertTrue(list.endsWith("youtube_AAAAAAAAAA1 |@| lang::Talk one\nyoutube_BBBBBBBBBB2 |@| Cello\n"));
		assertEquals(7, list.split("\n").length);

		Util_ActivityListFilesPickStream picker = start(Util_ActivityListFilesPickStream.class, new Intent().putExtra("mode", "play")).get();
		tap("Cello");
		tap("Play");
		assertTrue(picker.isFinishing());
		assertEquals("youtube_BBBBBBBBBB2 |@| ::Cello\n", read("playListStream/tmpLastList_play.txt"));
	}

	/**
	 * The play list file holds two lines, and aFileMediaPath names Japan, so the player opens on
	 * that title. Tapping the other line switches to it.
	 */
	@Test
	public void playerTakesThePlayListsLinesAndTheChosenStream() throws Exception {
		MemoHelper.writeTextFile("playListStream/tmpLastList_play.txt", "youtube_TCNRWWzbdq8 |@| tutorial::[Ecom] Rain cats and dogs\n" + JAPAN + " |@| Why I Came To Japan\n", false);
		prefs.edit().putString("aFileMediaPath", JAPAN).commit();
		playActivityStream screen = start(playActivityStream.class, new Intent().putExtra("iFlagStream", 1)).get();
		assertEquals("Why I Came To Japan", text(screen, R.id.txTitle));
		tap("[Ecom] Rain cats and dogs");
		assertEquals("[Ecom] Rain cats and dogs", text(screen, R.id.txTitle));

		// the free memos used up: the editor waits for the reward window
		prefs.edit().putLong("totalMakeMemoCounter", 100).commit();
		screen.findViewById(R.id.btnMemo).performClick();
		ShadowLooper.idleMainLooper();
		// With the counter at 100, the texts on screen include the reward prompt and not the new
		// memo editor.
		assertTrue(Host.texts().contains("Memo time"));
		assertFalse(Host.texts().contains("New memo"));
	}

	/**
	 * A sleep-mode pick list opens the picker in the tutorial folder, and OK copies the line to
	 * tmpLastList_sleep.txt and sets aFileMediaPath to "". Renaming the stream to talks::…
	 * rewrites its url list line. Deleting the only stream in talks leaves one row at the parent
	 * level.
	 */
	@Test
	public void pickerRestoresItsChecksAndRenames() throws Exception {
		MemoHelper.writeTextFile("playListStreamPick/tmpLastList_sleep_Stream.txt", JAPAN + " |@| ::tutorial::Why I Came To Japan\n", false);
		ActivityController<Util_ActivityListFilesPickStream> controller = start(Util_ActivityListFilesPickStream.class, new Intent().putExtra("mode", "sleep"));
		Util_ActivityListFilesPickStream picker = controller.get();
		assertEquals("::tutorial::", text(picker, R.id.currentPath));
		picker.btnClick_ok(null);
		// Pausing the picker is the point at which the asserts below expect the list file and the
		// preference to have been written.
		controller.pause();
		assertEquals(JAPAN + " |@| ::tutorial::Why I Came To Japan\n", read("playListStream/tmpLastList_sleep.txt"));
		assertEquals("", prefs.getString("aFileMediaPath", null));

		picker = start(Util_ActivityListFilesPickStream.class, new Intent().putExtra("mode", "play")).get();
		tap("Why I Came To Japan");
		tap("Rename");
		Host.settle();
		((EditText) Host.find(R.id.etxName)).setText("talks::Why I Came To Japan");
		Host.find(R.id.btnSave).performClick();
		assertTrue(read("data/urlList_youtubeId.txt").contains(JAPAN + " |@| talks::Why I Came To Japan\n"));

		// the last stream of a folder deleted: the folder leaves the list
		picker.btnClick_parent(null);
		tap("talks");
		tap("Why I Came To Japan");
		Host.settle();
		// Host.tap returns whether a matching text was found, so the assert fails if the delete
		// item is missing.
		assertTrue(Host.tap("Delete (long press)", true));
		assertEquals(1, ((ListView) picker.findViewById(R.id.listView)).getCount());
	}

	/**
	 * One seeded stream is unchecked through playPlayListUncheckedStream. After Play, the list
	 * holds the other four, each with its folder prefix as "tutorial::", and the tapped stream
	 * becomes aFileMediaPath. The unchecked preference keeps its value. Next, a list file named
	 * mine.txt is loaded from the dialog and then deleted with a long press on the positive
	 * button. Tapping its row again leaves the one row shown.
	 */
	@Test
	public void playListWritesItsLinesAndKeepsItsUncheckedStreams() throws Exception {
		prefs.edit().putString("playPlayListUncheckedStream", "youtube_ZgtAh6BFRIk\n").commit();
		playActivityStream_listPlayList playList = start(playActivityStream_listPlayList.class, new Intent().putExtra("mode", "play")).get();
		tap("Why I Came To Japan");
		tap("Play");
		ShadowLooper.idleMainLooper();
		assertTrue(playList.isFinishing());
		String list = read("playListStream/tmpLastList_play.txt");
		assertTrue(list.contains(JAPAN + " |@| tutorial::Why I Came To Japan\n"));
		assertFalse(list.contains("youtube_ZgtAh6BFRIk"));
		// Four lines: the five seeded streams less the unchecked one.
		assertEquals(4, list.split("\n").length);
		assertEquals(JAPAN, prefs.getString("aFileMediaPath", null));
		assertEquals("youtube_ZgtAh6BFRIk\n", prefs.getString("playPlayListUncheckedStream", null));

		// a list deleted in the load dialog loads nothing when its row is tapped
		MemoHelper.writeTextFile("playListStream/mine.txt", JAPAN + " |@| Why I Came To Japan\n", false);
		playList = start(playActivityStream_listPlayList.class, new Intent().putExtra("mode", "play")).get();
		playList.btnClick_loadList(null);
		AlertDialog lists = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(lists).clickOnItem(0);
		assertEquals(1, ((ListView) playList.findViewById(R.id.listView)).getCount());
		lists.getButton(AlertDialog.BUTTON_POSITIVE).performLongClick();
		shadowOf(lists).clickOnItem(0);
		assertEquals(1, ((ListView) playList.findViewById(R.id.listView)).getCount());
	}

	@Test
	public void hiddenCategoryLeavesThePlayList() throws Exception {
		// Adds a stream in a news folder next to the seeded tutorial ones. Hiding news stores
		// "::news::" in both the folder and the full-folder preferences, and the next list then
		// shows only the five tutorial streams.
		UrlEntry.saveEntry("youtube_abcdefghijk", "news::Morning news");
		playActivityStream_listPlayList playList = start(playActivityStream_listPlayList.class, new Intent().putExtra("mode", "play")).get();
		playList.btnClick_folderFilter(null);
		ActivityController<playActivityStream_listFolderFilter> filter = next(playList, playActivityStream_listFolderFilter.class);
		ListView list = filter.get().findViewById(R.id.listView);
		assertEquals("news", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
		list.getChildAt(0).findViewById(R.id.checkbox).performClick();
		ShadowLooper.idleMainLooper();
		// The filter is paused after going on, and the preference asserts that follow expect the
		// values to be stored by then.
		filter.get().btnClick_nextList(null);
		filter.pause();
		assertEquals("::news::\n", prefs.getString("deactiveFolder_playStream", null));
		assertEquals("::news::\n", prefs.getString("deactiveFolderFull_playStream", null));

		ListView streams = next(filter.get(), playActivityStream_listPlayList.class).get().findViewById(R.id.listView);
		assertEquals(5, streams.getCount());
		assertTrue(((MediaItem) streams.getItemAtPosition(0)).title.startsWith("tutorial::"));
	}

	/**
	 * With a::b hidden, the first row's status reads F:1/3. The folder hidden below it expands in
	 * the full preference to its two subfolders, a::b::c and a::b::d. Pausing twice with a resume
	 * between still stores each of them once.
	 */
	@Test
	public void filterCountsEachFolderBelowAHiddenCategoryAndSavesItOnce() throws Exception {
		UrlEntry.saveEntry("youtube_abcdefghij1", "a::b::c::One");
		UrlEntry.saveEntry("youtube_abcdefghij2", "a::b::d::Two");
		UrlEntry.saveEntry("youtube_abcdefghij3", "a::e::Three");
		prefs.edit().putString("deactiveFolder_playStream", "::a::b::\n").commit();
		ActivityController<playActivityStream_listFolderFilter> filter = start(playActivityStream_listFolderFilter.class, new Intent().putExtra("mode", "play"));
		ListView list = filter.get().findViewById(R.id.listView);
		assertEquals("F:1/3", ((TextView) list.getChildAt(0).findViewById(R.id.status)).getText().toString());
		filter.pause().resume().pause();
		assertEquals("::a::b::c::\n::a::b::d::\n", prefs.getString("deactiveFolderFull_playStream", null));
	}

	/**
	 * Japan's memo card has the note "first"; the other file's card ends at -1. The review starts
	 * with two cards. In the media filter, unchecking the first row (the other stream's file)
	 * stores that file name and clears flagReviewMemoPickStream. A new review then has one card,
	 * whose answer is the note "first".
	 */
	@Test
	public void memoFilterLeavesUncheckedStreamsOutOfTheReview() throws Exception {
		MemoHelper.writeTextFile("memoStream/" + JAPAN + "_0_memoWithPlayer10.txt", "1000 |@| 3000 |@| 0 |@|  |@| first |@|  |@| 2024-05-01--10-00\n", false);
		MemoHelper.writeTextFile("memoStream/youtube_XQB3H6I8t_4_0_memoWithPlayer10.txt", "2000 |@| -1 |@| 0 |@|  |@| jobs |@|  |@| 2024-05-01--10-00\n", false);
		reviewActivityStream review = review(false);
		assertEquals("Card 1 of 2, level 0", text(review, R.id.txCount));
		review.btnClick_mediaFilter(null);
		reviewActivityStream_listMemoMediaFilter filter = next(review, reviewActivityStream_listMemoMediaFilter.class).get();
		ListView files = filter.findViewById(R.id.listView);
		assertEquals(2, files.getCount());
		assertEquals("tutorial::Steve jobs commencement at stanford university",
				((TextView) files.getChildAt(0).findViewById(R.id.mediaPath)).getText().toString());
		files.getChildAt(0).findViewById(R.id.checkbox).performClick();
		// The pick flag is set just before the multi-check button so the assert after it can show
		// that the button clears it.
		prefs.edit().putBoolean("flagReviewMemoPickStream", true).commit();
		filter.btnClick_multi_check(null);
		assertEquals("youtube_XQB3H6I8t_4_0_memoWithPlayer10.txt\n", prefs.getString("mediaFilterUncheckedStream", null));
		assertFalse(prefs.getBoolean("flagReviewMemoPickStream", true));

		review = review(false);
		assertEquals("Card 1 of 1, level 0", text(review, R.id.txCount));
		assertEquals("first", text(review, R.id.txAnswer));
	}
}
