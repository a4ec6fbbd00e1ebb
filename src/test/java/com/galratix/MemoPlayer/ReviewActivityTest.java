/*
 * Robolectric tests of the memo review screen. Each test writes two silent WAV files and several
 * memo text files under a temporary root, then starts reviewActivity with the extras the main
 * screen sends. The assertions check the card counter, when the answer is shown, the level lines
 * written under tmp/, and the filters that shared preferences drive. The `screen` field keeps the
 * live controller, so open() can shut the previous activity before starting the next one. That
 * lets a test reopen the review and see what the last one saved.
 */
package com.galratix.MemoPlayer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galratix.MemoPlayer.galratixChooseFilesPick.Util_ActivityListFilesPick;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.DeviceSurfaceView.class)
public class ReviewActivityTest {
	/**
	 * Each test gets an empty root. Robolectric also gives each test a new application, so
	 * preferences start empty as well.
	 */
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The digit after memoWithPlayer is the player the memo was made with; the chooseCardPlayer
	 * case in picksUnchecked… filters on it. 12000 is the 12 s length of lesson1.
	 */
	static final String M1 = "memoAudio/lesson1_12000_memoWithPlayer2.txt";
	/**
	 * This is the word-memo file for the same media. dueCardsByLevelAndDate and diffMerge…
	 * overwrite it.
	 */
	static final String W1 = "memoAudio/lesson1_12000_memoWordWithPlayer2.txt";

	/** lesson1.wav (12 s) and lesson2.wav (9 s) with two memos, one memo and two word memos. */
	void twoMediaFiles() throws Exception {
		File dir = new File(folder.getRoot(), "Music");
		dir.mkdirs();
		// Each pair is a file name and a length in seconds. At 8000 samples/s, 8-bit mono, a
		// second is 8000 bytes, so lesson1 gets 96000 zero bytes, which is silence for signed PCM.
		for (String[] m : new String[][] {{"lesson1", "12"}, {"lesson2", "9"}}) {
			byte[] silence = new byte[8000 * Integer.parseInt(m[1])];
			AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(silence), new AudioFormat(8000, 8, 1, true, false), silence.length),
					AudioFileFormat.Type.WAVE, new File(dir, m[0] + ".wav"));
		}
		// The memo writes below land under the mounted root, so mount must come first.
		Host.mount(folder.getRoot());
		// A memo line holds start ms, end ms, level, text, comment, question and timestamp, split
		// by " |@| ". The answer shown for the first line is text plus comment: "Hello there.\na
		// greeting".
		memo(M1, "1000 |@| 3000 |@| 0 |@| Hello there. |@| a greeting |@|  |@| 2024-05-01--10-00",
				"4000 |@| 6500 |@| 2 |@| Good morning. |@|  |@|  |@| 2024-05-02--10-00");
		memo("memoAudio/lesson2_9000_memoWithPlayer0.txt", "2000 |@| 4000 |@| 0 |@| See you. |@|  |@|  |@| 2024-05-03--10-00");
		memo(W1, "1000 |@| 3000 |@| 0 |@| Hello there. |@| hello = greeting |@| What does hello mean? |@| 2024-05-01--10-05");
		// This word memo has end -1. Its question uses _@_, which the screen shows as a line break
		// ("Say goodbye\n(two words)").
		memo("memoAudio/lesson2_9000_memoWordWithPlayer1.txt", "5000 |@| -1 |@| 1 |@| Take care. |@|  |@| Say goodbye_@_(two words) |@| 2024-05-03--11-00");
	}

	/**
	 * The call rewrites the whole file, one memo per line with a closing newline.
	 * dueCardsByLevelAndDate and diffMerge… rely on this to replace the lines of M1 and W1.
	 */
	static void memo(String path, String... lines) {
		MemoHelper.writeTextFile(path, String.join("\n", lines) + "\n", false);
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	ActivityController<reviewActivity> screen;

	/** Starts the review as MainFragment's review and word buttons do, after closing the one before. */
	reviewActivity open(boolean word, boolean audio) {
		// Pausing and destroying the old activity first runs its pause-time saving, such as the
		// study counters. The next screen then reads the files as that one left them.
		if (screen != null) screen.pause().stop().destroy();
		// This screen reads "FlagWord" with a capital F. The screens it starts receive "flagWord"
		// (see the Look up and Pick files checks).
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), reviewActivity.class)
				.putExtra("FlagWord", word).putExtra("flagAudio", audio).putExtra("iFlagStream", 0);
		screen = Robolectric.buildActivity(reviewActivity.class, intent).setup();
		return screen.get();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Each card adds its label and getSpeed(), and the assertions show getSpeed() giving the
	 * card's level: the level-2 memo "Good morning." appears as "Good morning.2".
	 */
	static String labels(reviewActivity activity) {
		StringBuilder sb = new StringBuilder();
		for (MemoRecord card : activity.cards) sb.append(card.getLabel()).append(card.getSpeed()).append(";");
		return sb.toString();
	}

	@Test
	public void playsEachMemoCardRevealsItsAnswerAndKeepsTheNewLevel() throws Exception {
		twoMediaFiles();
		// The values are strings, as a preference screen stores them. Playback starts 500 ms
		// before A, and the answer is shown 1000 ms after the card starts.
		prefs().edit().putString("shiftSrtStartTimeAudio", "500").putString("reviewAutomaticallyQAAudio", "1000").commit();
		reviewActivity activity = open(false, true);
		// Opening in audio mode writes flagAudio into the preferences.
		assertTrue(prefs().getBoolean("flagAudio", false));

		// Only the three memoWithPlayer lines count in review mode; the word-memo files are left
		// out.
		assertEquals("Card 1 of 3, level 0", text(activity, R.id.txCount));
		assertEquals("lesson1.wav", text(activity, R.id.txMedia));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.txAnswer).getVisibility());
		assertTrue(activity.mediaPlayer.isPlaying());
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertEquals("Hello there.\na greeting", text(activity, R.id.txAnswer));
		// Trace: A is 1000 ms, minus the 500 ms shift gives a start at 500, and 1000 ms of playing
		// puts the position at 1500.
		assertEquals(1500, activity.mediaPlayer.getCurrentPosition(), 50);
		ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS); // A-B 2 s plus the 0.5 s before A
		assertFalse(activity.mediaPlayer.isPlaying());

		// Level up moves "Hello there." from 0 to 1. The counter now shows card 2, "Good
		// morning.", at its own level 2.
		Host.tap("Got it (level up)");
		assertEquals("Card 2 of 3, level 2", text(activity, R.id.txCount));
		// The answer goes to a diff file under tmp/, not into the memo file. Its key 1_3_ is start
		// and end in seconds (1000 → 1, 3000 → 3) with the empty question, and the level field
		// holds the new level, 1.
		String[] diff = MemoHelper.readTextLines("tmp/diffAudio_lesson1_12000_memoWithPlayer2.txt");
		assertEquals(1, diff.length);
		assertTrue(diff[0].startsWith("lesson1_12000_memoWithPlayer2 |@| 1_3_ |@|  |@| Hello there. |@|  |@| 1 |@| "));
		// This drops "Good morning." from 2 to 1; the reopen below checks it.
		Host.tap("Again (level down)");

		// Pausing stores the counters: two answers give 2 in both studyCounter and
		// totalStudyCounter.
		screen.pause();
		assertEquals(2, prefs().getInt("studyCounter", 0));
		assertEquals(2L, prefs().getLong("totalStudyCounter", 0L));

		activity = open(false, true);
		assertEquals("Card 1 of 3, level 1", text(activity, R.id.txCount));
		// After the reopen, both answers are merged back from the diff file, and "See you." keeps
		// level 0.
		assertEquals("Hello there.1;Good morning.1;See you.0;", labels(activity));
	}

	@Test
	public void wordMemosShowTheQuestionFirstAndNoMemosSaySo() throws Exception {
		twoMediaFiles();
		reviewActivity activity = open(true, true);
		// Word mode counts the two word-memo lines across both word files.
		assertEquals("Card 1 of 2, level 0", text(activity, R.id.txCount));
		assertEquals("What does hello mean?", text(activity, R.id.txQuestion));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.txAnswer).getVisibility());
		// The answer stays hidden until "Answer" is tapped. This differs from the audio review,
		// where a timer shows it.
		Host.tap("Answer");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.txAnswer).getVisibility());
		Host.tap("Got it (level up)");
		assertEquals("Say goodbye\n(two words)", text(activity, R.id.txQuestion));
		assertEquals("Take care.", text(activity, R.id.txAnswer));
		Host.tap("Got it (level up)");
		// Once the last card is answered, the counter switches to the reviewed total.
		assertEquals("All 2 cards reviewed", text(activity, R.id.txCount));
		assertEquals(1, MemoHelper.readTextLines("tmp/diffAudio_lesson2_9000_memoWordWithPlayer1.txt").length);

		// With flagAudio false, none of the memoAudio files are read, so the screen reports no
		// cards.
		assertEquals("No memos to review", text(open(true, false), R.id.txCount));
	}

	@Test
	public void levelFilterFromTheMenuKeepsTheCardsOfTheLevel() throws Exception {
		twoMediaFiles();
		reviewActivity activity = open(false, true);
		shadowOf(activity).clickMenuItem(R.id.action_changeLv);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		reviewActivity_listMemoLvFilter picker = Robolectric.buildActivity(reviewActivity_listMemoLvFilter.class, started.intent).setup().get();
		ListView list = picker.findViewById(R.id.listView);
		assertEquals("Level 2", list.getAdapter().getItem(2));
		// Picking the row sets the picker's result. The level filter only reaches the card list on
		// the pause and resume below.
		list.performItemClick(null, 2, 2);

		shadowOf(activity).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		screen.pause().resume();
		assertEquals("Good morning.2;", labels(activity));
	}

	@Test
	public void lookUpHandsBackWordMemosThatLandInTheWordMemoFile() throws Exception {
		twoMediaFiles();
		reviewActivity activity = open(false, true);
		Host.tap("Look up");
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// MemoArg carries the media length, start, end, text and comment of the current card.
		assertEquals("12000 |@| 1000 |@| 3000 |@| Hello there. |@| ", started.intent.getStringExtra("MemoArg"));
		assertTrue(started.intent.getBooleanExtra("flagWord", false) && started.intent.getStringExtra("Path").endsWith("/Music/lesson1.wav"));
		// memoFileListId is the card's index in its memo file, 0 for the first line.
		assertEquals("lesson1_12000 0", started.intent.getStringExtra("mediaName") + " " + started.intent.getIntExtra("memoFileListId", -1));

		playActivity_listLookUpSrt lookUp = Robolectric.buildActivity(playActivity_listLookUpSrt.class, started.intent).setup().get();
		lookUp.findViewById(R.id.btnOk4).performClick();
		// Tapping OK opens an edit dialog, and idling the looper lets it show so Host.find can
		// reach its fields.
		ShadowLooper.idleMainLooper();
		((EditText) Host.find(R.id.etxQ)).setText("there?");
		((EditText) Host.find(R.id.etxExtra)).setText("greeting");
		Host.find(R.id.btnSave).performClick();
		shadowOf(activity).receiveResult(started.intent, shadowOf(lookUp).getResultCode(), shadowOf(lookUp).getResultIntent());
		String[] lines = MemoHelper.readTextLines(W1);
		assertEquals(2, lines.length);
		// The saved lookup is appended as the second line of W1. It keeps the card's start, end
		// and text and takes the typed comment and question.
		assertTrue(lines[1].startsWith("1000 |@| 3000 |@| 0 |@| Hello there. |@| greeting |@| there? |@| "));
	}

	@Test
	public void menuAndButtonsStartSettingsBackupAndTheFilterScreens() throws Exception {
		twoMediaFiles();
		reviewActivity activity = open(true, true);
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingPrefActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("flagAudio", false));

		shadowOf(activity).clickMenuItem(R.id.action_backup);
		// The backup runs off the main thread, so Host.settle waits for it. The check then expects
		// one dated folder under backup holding a copy of the memo tree.
		Host.settle();
		File[] backups = new File(folder.getRoot(), "MemoPlayer/backup").listFiles();
		assertTrue(new File(backups[0], "memoAudio/lesson1_12000_memoWithPlayer2.txt").exists());

		Host.tap("Pick files");
		next = shadowOf(activity).getNextStartedActivity();
		assertEquals(Util_ActivityListFilesPick.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("flagWord", false));
		// The file picker above gets lowercase "flagWord", and the memo-file filter gets
		// "FlagWord".
		Host.tap("Memo files");
		next = shadowOf(activity).getNextStartedActivity();
		assertEquals(reviewActivity_listMemoMediaFilter.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("FlagWord", false));
	}

	@Test
	public void picksUncheckedFilesFoldersAndCardPlayerChooseTheMemoFilesWhenTheFlagSaysSo() throws Exception {
		twoMediaFiles();
		reviewActivity activity = open(false, true);
		String lesson2 = new File(folder.getRoot(), "Music/lesson2.wav").getPath();

		// The pick list holds full media paths, one per line, and here names only lesson2.
		MemoHelper.writeTextFile("playListAudioPick/tmpLastList_review_Audio.txt", lesson2 + "\n", false);
		prefs().edit().putBoolean("flagReviewMemoPick", true).commit();
		screen.pause().resume();
		// Neither flagReviewMemoPick nor the new pick list triggers a reload on resume.
		// flagLoadFilesChanged does, and the screen clears it to false once read.
		assertEquals(3, activity.cards.size()); // nothing reloads without a flag
		prefs().edit().putBoolean("flagLoadFilesChanged", true).commit();
		screen.pause().resume();
		assertEquals("See you.0;", labels(activity));
		assertFalse(prefs().getBoolean("flagLoadFilesChanged", true));

		prefs().edit().putBoolean("flagReviewMemoPick", false).putBoolean("flagLoadFilesChanged", true)
				.putString("mediaFilterUncheckedAudio", "lesson2_9000_memoWithPlayer0.txt\n").commit();
		screen.pause().resume();
		assertEquals("Hello there.0;Good morning.2;", labels(activity));

		prefs().edit().putString("mediaFilterUncheckedAudio", "").putBoolean("flagChangeInterval", true)
				.putString("chooseCardPlayerAudio", "1:Only memos made with the chosen player").putString("choosePlayerAudio", "0:Android player").commit();
		screen.pause().resume();
		assertEquals("See you.0;", labels(activity));

		prefs().edit().putString("chooseCardPlayerAudio", "2:Each memo with the player it was made with").putBoolean("flagChangeInterval", true)
				.putString("deactiveFolderFull_reviewAudio", new File(folder.getRoot(), "Music").getPath() + "/").commit();
		screen.pause().resume();
		assertEquals("No memos to review", text(activity, R.id.txCount));
	}

	/**
	 * Returns the present time moved back daysAgo days, formatted in the US locale.
	 */
	static String stamp(int daysAgo, String format) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -daysAgo);
		return new SimpleDateFormat(format, Locale.US).format(c.getTime());
	}

	@Test
	public void dueCardsByLevelAndDate() throws Exception {
		twoMediaFiles();
		String padded = "yyyy-MM-dd--HH-mm"; // MemoHelper.getDateTimeStamp; MemoRecord.updateTimestamp writes "yyyy-M-d-H-m"
		memo(M1, "1000 |@| 2000 |@| 0 |@| new |@|  |@|  |@| " + stamp(0, padded),
				"3000 |@| 4000 |@| 1 |@| lv1 yesterday |@|  |@|  |@| " + stamp(1, padded),
				"5000 |@| 6000 |@| 1 |@| lv1 3 days ago |@|  |@|  |@| " + stamp(3, "yyyy-M-d-H-m"),
				"7000 |@| 8000 |@| 3 |@| lv3 5 days ago |@|  |@|  |@| " + stamp(5, padded),
				"9000 |@| 9500 |@| 5 |@| lv5 no date |@|  |@|  |@| ");
		// reviewLv1 = 2 and reviewLv3 = 10 are wait times in days for those levels.
		prefs().edit().putBoolean("dateFilterForReview", true).putString("reviewLv1", "2").putString("reviewLv3", "10").commit();
		// Trace: "new" (level 0) is due. "lv1 yesterday" is 1 < 2 days, so it is held back. "lv1 3
		// days ago" is 3 ≥ 2, so it is due, which shows the short stamp format is read too. "lv3 5
		// days ago" is 5 < 10, so it is held back. "lv5 no date" is due, and so is lesson2's "See
		// you." at level 0.
		assertEquals("new0;lv1 3 days ago1;lv5 no date5;See you.0;", labels(open(false, true)));

		prefs().edit().putBoolean("dateFilterForReview", false).commit();
		// Without the date filter every memo loads: five from M1 and one from lesson2.
		assertEquals(6, open(false, true).cards.size());
		prefs().edit().putBoolean("dateFilterForWord", true).putString("wordLv1", "100000").commit();
		// A 100000-day wait keeps the level-1 "Take care." back and leaves the level-0 word memo.
		assertEquals("Hello there.0;", labels(open(true, true)));
	}

	@Test
	public void diffMergeFollowsEditsDropsDeletesAndTakesLevelLines() throws Exception {
		twoMediaFiles();
		memo(W1, "1000 |@| 3000 |@| 0 |@| A |@| c |@| q1 |@| 2024-05-01--10-00",
				"4000 |@| 6500 |@| 0 |@| B |@| c |@| q2 |@| 2024-05-01--10-00",
				"7000 |@| 8000 |@| 0 |@| C |@| c |@| q3 |@| 2024-05-01--10-00",
				"9000 |@| 500 |@| 0 |@| D |@| c |@| q4 |@| 2024-05-01--10-00",
				"1000 |@| 3000 |@| 0 |@| A again |@| c |@| q1 |@| 2024-05-01--10-00",
				"1000 |@| 3000 |@| 0 |@| A3 |@| c |@| q5 |@| 2024-05-01--10-00");
		String f = "lesson1_12000_memoWordWithPlayer2";
		// Diff lines are applied in file order. The first line's key 1_3_q1c matches no card yet,
		// so it has no effect. The next two lines move card A from q1 to q1b and then to q1c,
		// ending as text A2 at level 2.
		memo("tmp/diffAudio_" + f + ".txt",
				f + " |@| 1_3_q1c |@| q1 |@| older |@|  |@| 3 |@| 2024-06-01--10-00 |@| ",
				f + " |@| 1_3_q1 |@| q1b |@| A1 |@|  |@| 1 |@| 2024-06-02--10-00 |@| ",
				f + " |@| 1_3_q1b |@| q1c |@| A2 |@|  |@| 2 |@| 2024-06-03--10-00 |@| ",
				f + " |@| 4_6_q2 |@| q2 |@| new comment |@| extra |@| 0 |@| 2024-06-04--10-00 |@| ",
				f + " |@| 7_8_q3 |@| q3 |@| C |@| delete |@| 0 |@| 2024-06-05--10-00 |@| ",
				f + "_9000 |@| 4 |@| 2024-06-06--10-00");
		reviewActivity activity = open(true, true);
		// Trace: B keeps level 0 and takes the new comment, and C is dropped by its delete line.
		// A3 (q5) has no diff. "A again", which shares A's key, does not appear among the cards.
		assertEquals("A22;B0;D4;A30;Take care.1;", labels(activity));
		assertEquals("q1c", activity.cards.get(0).getBody());
		assertEquals("new comment", activity.cards.get(1).getComment());
	}
}
