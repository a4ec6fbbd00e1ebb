/*
 * Drives the play screen under Robolectric with silent WAV files and subtitle sidecars written
 * into a temporary Music folder. media() writes each file, Host mounts the folder, and open()
 * builds the activity with an intent from play(), first tearing down the screen opened before. The
 * tests cover opening from file and content URIs, SRT and ASS caption parsing, stepping and
 * pausing, A-B loops, subtitle options, transcripts, saving and editing memos, the reward gate,
 * the drawer playlist and the menu. State such as the last place and the playlists passes between
 * openings through the default preferences.
 */
package com.galratix.MemoPlayer;

import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galratix.MemoPlayer.galratixChooseFilesPick.Util_ActivityListFilesPick;
import com.galratix.MemoPlayer.state.PopupHelper;
import com.google.android.gms.ads.reward.RewardedVideoAd;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test runs with the surface-view shadow from Host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.DeviceSurfaceView.class)
public class PlayActivityTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The three captions start at 1000, 4000 and 7000 ms. The second one's end time has no
	 * milliseconds and must still read as 6000.
	 */
	static final String SRT = "1\n00:00:01,000 --> 00:00:03,000\nHello there.\n\n2\n00:00:04,000 --> 00:00:06\nGood morning.\n\n"
			+ "3\n00:00:07,000 --> 00:00:09,000\nSee you.\n";

	@Before
	public void noPopupLeftOpen() {
		PopupHelper.popupVisible = false; // a static flag the previous test may have left set
	}

	/**
	 * At 8000 one-byte samples per second, the byte count sets the length in seconds. Sidecars
	 * come as suffix/content pairs written next to the media: ".srt" makes a.srt and ".2.srt"
	 * makes the second track a.2.srt. An unpaired last suffix is skipped by the i + 1 bound.
	 */
	File media(String name, int seconds, String... sidecars) throws Exception {
		File dir = new File(folder.getRoot(), "Music");
		dir.mkdirs();
		File file = new File(dir, name + ".wav");
		byte[] silence = new byte[8000 * seconds];
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(silence), new AudioFormat(8000, 8, 1, true, false), silence.length),
				AudioFileFormat.Type.WAVE, file);
		for (int i = 0; i + 1 < sidecars.length; i += 2) {
			Files.write(new File(dir, name + sidecars[i]).toPath(), sidecars[i + 1].getBytes("UTF-8"));
		}
		return file;
	}

	/**
	 * Holds the current play screen so that the next open() can close it first.
	 */
	ActivityController<playActivity> screen;

	/** Starts the play screen as the app or another app does, after closing the one before. */
	playActivity open(Intent intent) {
		// Only one play screen is alive at a time, so a new one never starts on top of an old one.
		if (screen != null) screen.pause().stop().destroy();
		screen = Robolectric.buildActivity(playActivity.class, intent).setup();
		// 1.5 s of looper time lets the screen load the file and its captions before the checks.
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		return screen.get();
	}

	/**
	 * flagAudio picks the audio or the video side, with their separate preference keys;
	 * iFlagStream 0 means a local file.
	 */
	static Intent play(boolean audio) {
		return new Intent(RuntimeEnvironment.getApplication(), playActivity.class).putExtra("flagAudio", audio).putExtra("iFlagStream", 0);
	}

	static String text(playActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString().trim();
	}

	@Test
	public void opensAFileFromAnotherAppWithItsFolderAsPlaylist() throws Exception {
		File a = media("a", 10, ".srt", SRT, ".2.srt", "1\n00:00:01,000 --> 00:00:03,000\nHallo.\n");
		media("b", 8);
		Host.mount(folder.getRoot());

		// A file URI from another app: the ".srt" becomes the first track and ".2.srt" the second.
		playActivity activity = open(play(false).setData(Uri.fromFile(a)));

		assertEquals("a", text(activity, R.id.textViewMedia));
		assertEquals("Hello there.", text(activity, R.id.textView4));
		assertEquals("Hallo.", text(activity, R.id.textView5));
		// The file's folder becomes the playlist: a, then b, each followed by a newline.
		assertEquals(a.getPath() + "\n" + new File(a.getParent(), "b.wav").getPath() + "\n",
				PreferenceManager.getDefaultSharedPreferences(activity).getString("playPlayListAudio", ""));

		// a content uri of the media store
		Cursor row = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {"_id", "_data"}, null, null, null);
		// Moves the cursor to b.wav's row; the loop has no body.
		while (row.moveToNext() && !row.getString(1).endsWith("b.wav")) { }
		activity = open(play(false).setData(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row.getLong(0))));
		assertEquals("b", text(activity, R.id.textViewMedia));

		// a download whose document id is no number gives no path: the screen opens without a file
		ResolveInfo downloads = new ResolveInfo();
		downloads.providerInfo = new ProviderInfo();
		downloads.providerInfo.authority = "com.android.providers.downloads.documents";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), downloads);
		activity = open(play(false).setData(Uri.parse("content://com.android.providers.downloads.documents/document/msf%3A12")));
		assertEquals("", text(activity, R.id.textViewMedia));
	}

	@Test
	public void aPausedVideoShowsItsTranscriptInRowsOfTheSetWidth() throws Exception {
		// Renamed to .mp4 and opened with flagAudio false, the file plays as a video; the .txt
		// sidecar becomes its transcript.
		File a = media("a", 10, ".srt", SRT, ".txt", "Hello there, Ann.\nSee you.\n");
		File video = new File(a.getParent(), "a.mp4");
		assertTrue(a.renameTo(video));
		Host.mount(folder.getRoot());
		playActivity activity = open(play(false).setData(Uri.fromFile(video)));

		activity.findViewById(R.id.togPlayPause).performClick();
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		View row = ((ListView) activity.findViewById(R.id.lvFuzzy)).getChildAt(0).findViewById(R.id.txFuzzy);
		assertEquals("Hello there, Ann.", ((TextView) row).getText().toString());
		// The first transcript row is laid out 2000 px wide.
		assertEquals(2000, row.getLayoutParams().width);
	}

	@Test
	public void playsTheListThePickerMadeForAudioAndForVideo() throws Exception {
		File a = media("a", 10, ".srt", SRT);
		File b = media("b", 8);
		Host.mount(folder.getRoot());
		for (String type : new String[] {"Audio", "Video"}) {
			// One playlist file is written for each side, and the flags tell the screen to load it
			// and start at b rather than at a.
			MemoHelper.writeTextFile("playList" + type + "/tmpLastList_play.txt", a.getPath() + "\n" + b.getPath() + "\n", false);
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("aFileMediaPath", b.getPath()).putBoolean("flagLoadFilesChanged", true).commit();

			playActivity activity = open(play(type.equals("Audio")));

			assertEquals("b", text(activity, R.id.textViewMedia));
			// Fixed-width HH:MM:SS compares correctly as text, so anything past 00:00:00 means
			// playback has moved.
			assertTrue(text(activity, R.id.textView2).compareTo("00:00:00") > 0);
			assertEquals(b.getPath(), PreferenceManager.getDefaultSharedPreferences(activity).getString("mediaPath" + type, ""));
		}
	}

	@Test
	public void transportStepsByCaptionsPausesAndChangesSpeed() throws Exception {
		File a = media("a", 10, ".srt", SRT);
		Host.mount(folder.getRoot());
		playActivity activity = open(play(true).setData(Uri.fromFile(a)));
		assertEquals("Hello there.", text(activity, R.id.textView4));

		// Forward jumps to the next caption's start: from 1000 ms to 4000 ms, shown as 00:00:04.
		activity.findViewById(R.id.btnForward).performClick();
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertEquals("Good morning.", text(activity, R.id.textView4));
		assertEquals("00:00:04", text(activity, R.id.textView2));

		activity.findViewById(R.id.btnBack).performClick();
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertEquals("Hello there.", text(activity, R.id.textView4));

		activity.findViewById(R.id.togPlayPause).performClick();
		String paused = text(activity, R.id.textView2);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// While paused, the clock does not move over two seconds.
		assertEquals(paused, text(activity, R.id.textView2));

		activity.findViewById(R.id.buttonSpeedUp).performClick();
		// Each step up adds 0.1 to the speed.
		assertEquals("x1.1", text(activity, R.id.txSpeed));
	}

	@Test
	public void srtTimesWithoutMillisecondsOrWithAPeriodAreReadAndTheTrackEndsWithTheEndMarker() throws Exception {
		File a = media("a", 10, ".srt", SRT);
		File b = media("b", 10, ".srt", SRT.replace(',', '.'), ".2.srt", "1\n00:00:01.500 --> 00:00:03.000\nHallo.\n");
		Host.mount(folder.getRoot());
		playActivity activity = open(play(true).setData(Uri.fromFile(a)));

		// Three captions give four entries, because an end marker with start Integer.MAX_VALUE is
		// added. Caption text keeps a trailing space.
		assertEquals(4, activity.captions.length);
		assertEquals(6000, activity.captions[1].endTime, 0);
		assertEquals("See you. ", activity.captions[2].textBuilder.toString());
		assertEquals(Integer.MAX_VALUE, activity.captions[3].startTime, 0);

		// a period before the milliseconds, in both tracks
		activity = open(play(true).setData(Uri.fromFile(b)));
		assertEquals(4000, activity.captions[1].startTime, 0);
		assertEquals(1500, activity.secondCaptions[0].startTime, 0);
	}

	@Test
	public void theLastCaptionIsLookedUpWhenTheSecondTrackIsShorter() throws Exception {
		// The second track has only one caption, at 1–3 s.
		File a = media("a", 10, ".srt", SRT, ".2.srt", "1\n00:00:01,000 --> 00:00:03,000\nHallo.\n");
		Host.mount(folder.getRoot());
		playActivity activity = open(play(true).setData(Uri.fromFile(a)));
		// Two forward steps go from 1000 ms to 4000 ms and then to 7000 ms.
		for (int ms : new int[] {1000, 300}) {
			activity.findViewById(R.id.btnForward).performClick();
			ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
		}
		assertEquals("See you.", text(activity, R.id.textView4));
		for (int id : new int[] {R.id.textView4, R.id.textView5}) {
			activity.findViewById(id).performClick();
			// Tapping either subtitle view sends the 7000–9000 ms "See you." caption, even though
			// the second track has no caption there.
			assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("MemoArg").endsWith(" |@| 7000 |@| 9000 |@| See you.  |@| "));
		}
	}

	@Test
	public void subtitlesAreSwappedHiddenResizedAndConverted() throws Exception {
		File a = media("a", 10, ".srt", SRT, ".2.srt", "1\n00:00:01,000 --> 00:00:03,000\nHallo.\n");
		File c = media("c", 10, ".ass", "[Events]\nFormat: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n"
				+ "Dialogue: 0,0:00:00.50,0:00:03.00,Default,,0,0,0,,Good morning everyone.\n");
		Host.mount(folder.getRoot());
		playActivity activity = open(play(true).setData(Uri.fromFile(a)));
		// toggleButton3 swaps the two tracks between the views; toggleButton1 then hides the first
		// view.
		activity.findViewById(R.id.toggleButton3).performClick();
		assertEquals("Hallo.", text(activity, R.id.textView4));
		assertEquals("Hello there.", text(activity, R.id.textView5));
		activity.findViewById(R.id.toggleButton1).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.textView4).getVisibility());
		activity.findViewById(R.id.btnSubSizeUp).performClick();
		assertEquals("21", text(activity, R.id.txSubSize));

		// An .ass file is converted to an SRT under MemoPlayer/convertedSrt and read from there.
		activity = open(play(true).setData(Uri.fromFile(c)));
		assertTrue(new File(folder.getRoot(), "MemoPlayer/convertedSrt/c.srt").exists());
		assertEquals("Good morning everyone. ", activity.captions[0].textBuilder.toString());
	}

	@Test
	public void transcriptIsListedAndFollowsTheCaptionWhenPaused() throws Exception {
		File a = media("a", 10, ".srt", SRT, ".txt", "Intro.\nHello there, friends.\nLet us begin.\nGood morning to all.\nThe end.\nBye.\n");
		Host.mount(folder.getRoot());
		// This value makes the transcript follow the caption whenever playback pauses.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("autoFuzzyPlayAudio", "1:Transcript when paused").commit();
		playActivity activity = open(play(true).setData(Uri.fromFile(a)));
		// Six transcript lines give six rows.
		assertEquals(6, ((ListView) activity.findViewById(R.id.lvFuzzy)).getCount());

		activity.findViewById(R.id.btnForward).performClick();
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		activity.findViewById(R.id.togPlayPause).performClick();
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.hscroll).getVisibility());
		// Paused on "Good morning.", the transcript moves to the row at index 3, "Good morning to
		// all." (counting from 0 at "Intro.").
		assertEquals(3, activity.fuzzySearch.getCurrentIndex());
	}

	@Test
	public void abLoopGoesBackToAOncePastB() throws Exception {
		File a = media("a", 10, ".srt", SRT);
		Host.mount(folder.getRoot());
		playActivity activity = open(play(true).setData(Uri.fromFile(a)));
		// The plus/minus toggle shows the A-B controls used below.
		activity.findViewById(R.id.togPlusMinus).performClick();
		activity.findViewById(R.id.buttonA).performClick();
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		activity.findViewById(R.id.buttonB).performClick();
		assertEquals("00:00:01", text(activity, R.id.txA));
		assertEquals("00:00:03", text(activity, R.id.txB));

		// Over three seconds of playback the loop keeps the time at or before B. After Clear, the
		// time is free to pass 00:00:04.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue(text(activity, R.id.textView2).compareTo("00:00:03") <= 0);
		activity.findViewById(R.id.buttonClear).performClick();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue(text(activity, R.id.textView2).compareTo("00:00:04") >= 0);
	}

	@Test
	public void memoIsSavedInTheFileTheReviewReads() throws Exception {
		File a = media("a", 10, ".srt", SRT);
		Host.mount(folder.getRoot());
		playActivity activity = open(play(true).setData(Uri.fromFile(a)));

		activity.findViewById(R.id.button3).performClick();
		ShadowLooper.idleMainLooper();
		// After btn2sides the memo is saved to the word-memo file, whose name carries the 10000 ms
		// length.
		Host.find(R.id.btn2sides).performClick();
		((EditText) Host.find(R.id.etxQ)).setText("What is said?");
		((EditText) Host.find(R.id.etxExtra)).setText("a\ngreeting");
		Host.find(R.id.btnSave).performClick();

		String[] line = new String(Files.readAllBytes(new File(folder.getRoot(), "MemoPlayer/memoAudio/a_10000_memoWordWithPlayer2.txt").toPath()), "UTF-8")
				.trim().split(" \\|@\\| ", -1);
		assertEquals(7, line.length);
		// The fields are start, end, 0, the caption with its trailing space (hence the double
		// space), the extra with its line break stored as _@_, and the question; the date follows.
		assertEquals("1000 3000 0 Hello there.  a_@_greeting What is said?", String.join(" ", java.util.Arrays.copyOf(line, 6)));
		assertTrue(line[6].matches("\\d{4}-\\d\\d-\\d\\d--\\d\\d-\\d\\d"));
		assertEquals("The memo was saved", ShadowToast.getTextOfLatestToast());
		// The media now appears among the memo paths.
		assertEquals(java.util.Collections.singletonList(a.getPath()), MediaItem.listMemoPaths(activity, true, true));
	}

	@Test
	public void afterTheFreeMemosAMemoNeedsTheRewardWindow() throws Exception {
		File a = media("a", 10, ".srt", SRT);
		Host.mount(folder.getRoot());
		// Counter 100 means the free memos are used up; the rewarded ad is made available so it
		// can load in the two seconds that follow.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putLong("totalMakeMemoCounter", 100).commit();
		RewardedVideoAd.setAvailableForTest(true);
		try {
			playActivity activity = open(play(true).setData(Uri.fromFile(a)));
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

			activity.findViewById(R.id.button3).performClick();
			ShadowLooper.idleMainLooper();
			// Instead of the memo editor, the memo-time dialog opens.
			assertTrue(Host.texts().contains("Memo time"));
			assertFalse(Host.texts().contains("New memo"));

			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			assertTrue(MemoHelper.isMemoAllowed(activity));
			activity.findViewById(R.id.button3).performClick();
			ShadowLooper.idleMainLooper();
			assertTrue(Host.texts().contains("New memo"));
		} finally {
			// Runs even when an assertion fails, because the ad switch is static.
			RewardedVideoAd.setAvailableForTest(false);
		}
	}

	@Test
	public void memoListSetsABEditsAndDeletesThroughDiffRecords() throws Exception {
		File a = media("a", 10, ".srt", SRT);
		Host.mount(folder.getRoot());
		// Seeds one word memo for a at 4000–6000 ms with question Q1.
		MemoSaver.writeMemoRecord(a.getPath(), 10000, 4000, 6000, "Good morning.", "", "Q1", 2, true, true, 0, "");
		playActivity activity = open(play(true).setData(Uri.fromFile(a)));
		activity.findViewById(R.id.togPlusMinus).performClick();

		activity.findViewById(R.id.buttonLoadAB).performClick();
		AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
		// Picking the first memo sets A to 4 s and B to 6 s.
		list.getListView().performItemClick(null, 0, 0);
		assertEquals("00:00:04", text(activity, R.id.txA));
		assertEquals("00:00:06", text(activity, R.id.txB));

		// The neutral button edits the memo and the long-pressed positive button deletes it. Both
		// changes are recorded as lines in the diff file under tmp, the first written as "4_6_Q1
		// |@| Q2".
		list.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		((EditText) Host.find(R.id.etxQ)).setText("Q2");
		Host.find(R.id.btnSave).performClick();
		list.getButton(DialogInterface.BUTTON_POSITIVE).performLongClick();
		String diff = new String(Files.readAllBytes(new File(folder.getRoot(), "MemoPlayer/tmp/diffAudio_a_10000_memoWordWithPlayer2.txt").toPath()), "UTF-8");
		assertTrue(diff.startsWith("a_10000_memoWordWithPlayer2 |@| 4_6_Q1 |@| Q2 |@| "));
		assertTrue(diff.contains("a_10000_memoWordWithPlayer2 |@| 4_6_Q2 |@| Q2 |@| Good morning. |@| delete |@| "));

		activity.findViewById(R.id.buttonLoadAB).performClick();
		// Once its only memo is deleted, the list has nothing left and a toast says so.
		assertEquals("No memo for this file yet", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ofTwoMemosAlikeTheListShowsTheNewer() throws Exception {
		File a = media("a", 10, ".srt", SRT);
		Host.mount(folder.getRoot());
		// The two memos share start and end and differ only in label and date.
		MemoHelper.writeTextFile("memoAudio/a_10000_memoWithPlayer2.txt", "1000 |@| 3000 |@| 0 |@| Old label |@|  |@| Q |@| 2025-01-09--10-00\n"
				+ "1000 |@| 3000 |@| 0 |@| New label |@|  |@| Q |@| 2026-01-05--10-00\n", false);
		playActivity activity = open(play(true).setData(Uri.fromFile(a)));
		activity.findViewById(R.id.togPlusMinus).performClick();
		activity.findViewById(R.id.buttonLoadAB).performClick();
		ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(1, rows.getCount());
		assertTrue(rows.getItemAtPosition(0).toString().contains("New label"));
	}

	@Test
	public void drawerPlaysTheTappedItemAndTheEndMovesOn() throws Exception {
		File a = media("a", 10, ".srt", SRT);
		media("b", 3);
		Host.mount(folder.getRoot());
		playActivity activity = open(play(true).setData(Uri.fromFile(a)));

		ListView drawer = activity.findViewById(R.id.left_drawer);
		// Item 1 is b, the 3 s file.
		drawer.performItemClick(drawer.getAdapter().getView(1, null, drawer), 1, 1);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("b", text(activity, R.id.textViewMedia));

		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		Thread.sleep(600); // the app times the end against the real clock
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// When b ends, playback wraps around to a at the head of the list.
		assertEquals("a", text(activity, R.id.textViewMedia));
	}

	@Test
	public void choosingFilesOpensThePickerOrThePlayLists() throws Exception {
		Host.mount(folder.getRoot());
		// With no file given and none saved, the screen opens the file picker in "play" mode.
		playActivity activity = open(play(false));
		Intent picker = shadowOf(activity).getNextStartedActivity();
		assertEquals(Util_ActivityListFilesPick.class.getName(), picker.getComponent().getClassName());
		assertEquals("play", picker.getStringExtra("mode"));

		activity.findViewById(R.id.btnVideoListNoMedia).performClick();
		ShadowLooper.idleMainLooper();
		Host.find(R.id.btnPopupFileSearch).performClick();
		Intent lists = shadowOf(activity).getNextStartedActivity();
		// The popup's search button opens the playlist list, also in "play" mode.
		assertEquals(playActivity_listPlayList.class.getName(), lists.getComponent().getClassName());
		assertEquals("play", lists.getStringExtra("mode"));
	}

	@Test
	public void menuOpensSettingsBacksUpAndExits() throws Exception {
		File a = media("a", 10, ".srt", SRT);
		Host.mount(folder.getRoot());
		playActivity activity = open(play(true).setData(Uri.fromFile(a)));

		shadowOf(activity).clickMenuItem(R.id.action_settings);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingPrefActivity.class.getName(), settings.getComponent().getClassName());
		assertTrue(settings.getBooleanExtra("flagAudio", false));
		screen.pause().stop(); // the settings screen sets the list to play once; back, the repeat button shows it
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("repeatOnListAudio", "3:Play all and stop").commit();
		screen.restart().resume();
		// The repeat button shows the "no repeat" image for "Play all and stop".
		assertEquals(activity.getDrawable(R.drawable.comp40_100x100repeatno).getConstantState(),
				activity.findViewById(R.id.Tog4RepeatOnList).getBackground().getConstantState());

		shadowOf(activity).clickMenuItem(R.id.action_backup);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(new File(folder.getRoot(), "MemoPlayer/backup").isDirectory());

		shadowOf(activity).clickMenuItem(R.id.action_exit);
		assertTrue(activity.isFinishing());
		// Exit finishes the activity and releases the player.
		assertEquals(null, activity.player);
	}

	@Test
	public void pauseKeepsThePlaceAndTheNextStartGoesOnFromIt() throws Exception {
		File a = media("a", 10, ".srt", SRT);
		Host.mount(folder.getRoot());
		open(play(true).setData(Uri.fromFile(a))).findViewById(R.id.btnForward).performClick();
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		screen.pause();
		// The place is saved on pause as milliseconds in text, which may have a fraction: about
		// 4000 ms after the forward step, giving 4 s.
		assertEquals(4, (int) Double.parseDouble(PreferenceManager.getDefaultSharedPreferences(screen.get()).getString("currentTimeAudio", "")) / 1000);

		// Opened with no file, the screen goes back to the saved path and place.
		playActivity activity = open(play(true));
		assertEquals("a", text(activity, R.id.textViewMedia));
		activity.findViewById(R.id.togPlayPause).performClick(); // the screen left by a pause starts paused
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertEquals("Good morning.", text(activity, R.id.textView4));
	}

	@Test
	public void aFileMarkedFailedIsSkippedOnceAndThenOpensAgain() throws Exception {
		File a = media("a", 10, ".srt", SRT);
		Host.mount(folder.getRoot());
		// The saved path is marked failed with "error".
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("flagAudio", true)
				.putString("mediaPathAudio", a.getPath()).putString("flagTranslateAudio", "error").commit();
		// The first open skips the marked file; the second opens it, so the mark lasts for one
		// open only.
		assertEquals("", text(open(play(true)), R.id.textViewMedia));
		assertEquals("a", text(open(play(true)), R.id.textViewMedia));
	}
}
