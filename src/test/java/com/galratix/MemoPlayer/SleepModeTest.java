/*
 * Robolectric tests that drive the sleep screen, its media and folder filters, the notification
 * tap screen and the background service against silent WAV files and memo files written into a
 * temporary folder. Before each test, setUp writes two WAV files, mounts the temporary root
 * through Host, clears the static popup flag and sets flagAudio. The helpers then open the sleep
 * screen and advance the main looper's clock, so that each test reads the count line and media
 * name at chosen times. To pass state between screens, a test pauses one controller, builds the
 * next screen from the intent it captured, and then resumes the first.
 */
package com.galratix.MemoPlayer;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galratix.MemoPlayer.galratixChooseFilesPick.Util_ActivityListFilesPick;
import com.galratix.MemoPlayer.galratixMediaPlayer.PlayerAdapter;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sleep mode: memo cards or a play list replayed; while the screen is off sleepService plays them. */
@RunWith(RobolectricTestRunner.class)
public class SleepModeTest {
	/**
	 * Gives each test a fresh root that is deleted afterwards; every WAV, memo, list and backup
	 * file below lives under it.
	 */
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * The Robolectric application; the shared preferences and the system services looked up in the
	 * tests come from it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Default shared preferences, which are the same store the screens under test read and write,
	 * so values put here steer them.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * Paths of the two WAV files, 10 s and 8 s long, compared against what the screens and the
	 * service report.
	 */
	private File alpha, beta;
	/**
	 * Controller of the sleep screen last built by open(); tests pause, stop, restart and resume
	 * this same activity through it.
	 */
	private ActivityController<sleepActivity> screen;

	@Before
	public void setUp() throws Exception {
		// The flag is static, so it would otherwise keep whatever state an earlier test left it
		// in.
		PopupHelper.popupVisible = false;
		// Music holds alpha and Talk holds beta; the folder filter test hides Talk to drop beta.
		alpha = wav("Music/alpha.wav", 10);
		beta = wav("Talk/beta.wav", 8);
		// Mounted after the WAV files exist; a test that writes another WAV later mounts again.
		Host.mount(folder.getRoot());
		prefs.edit().putBoolean("flagAudio", true).commit(); // the mode the sleep screen keeps for its filters
	}

	/**
	 * Writes the given number of seconds of silence as 8 kHz, 8-bit, mono, signed, little-endian
	 * PCM. A frame is one byte, so the frame count equals the byte count: for 10 s that is 8000 ×
	 * 10 = 80000 bytes, making 80000 frames.
	 */
	private File wav(String name, int seconds) throws Exception {
		File file = new File(folder.getRoot(), name);
		// Creates Music or Talk under the root first, because AudioSystem.write needs an existing
		// parent directory.
		file.getParentFile().mkdirs();
		byte[] silence = new byte[8000 * seconds];
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(silence), new AudioFormat(8000, 8, 1, true, false), silence.length),
				AudioFileFormat.Type.WAVE, file);
		return file;
	}

	/** A memo file: start |@| end |@| level |@| caption |@| note |@| question |@| time, one card a line. */
	private void memo(String name, String... lines) throws Exception {
		// Memo files live under MemoPlayer/ below the root, for example
		// MemoPlayer/memoAudio/alpha_10000_memoWithPlayer2.txt.
		File file = new File(folder.getRoot(), "MemoPlayer/" + name);
		file.getParentFile().mkdirs();
		// A newline follows the last line as well, so every card line ends in a line break; the
		// bytes are UTF-8.
		Files.write(file.toPath(), (String.join("\n", lines) + "\n").getBytes("UTF-8"));
	}

	/**
	 * Writes alpha's memo file with two cards (1000–3000 ms at level 0 and 4000–6000 ms at level
	 * 1) and beta's word file with one card (2000–4000 ms, with a note and a question). The tests
	 * expect the memoWithPlayer file to count under Memos and the memoWordWithPlayer file under
	 * Words. The numbers in the names equal the WAV lengths in milliseconds.
	 */
	private void twoFiles() throws Exception {
		memo("memoAudio/alpha_10000_memoWithPlayer2.txt", "1000 |@| 3000 |@| 0 |@| Hello there. |@|  |@|  |@| 2026-01-05--10-00",
				"4000 |@| 6000 |@| 1 |@| Good morning. |@|  |@|  |@| 2026-01-05--10-01");
		memo("memoAudio/beta_8000_memoWordWithPlayer2.txt", "2000 |@| 4000 |@| 0 |@| See you. |@| a note |@| What is said? |@| 2026-01-05--10-02");
	}

	/** The sleep screen for audio, as the main screen opens it. */
	private sleepActivity open() {
		// setup() runs create, start and resume, and the looper is then idled so that posted work
		// fills the views before the test reads them.
		Intent intent = new Intent(app, sleepActivity.class).putExtra("flagAudio", true).putExtra("iFlagStream", 0);
		screen = Robolectric.buildActivity(sleepActivity.class, intent).setup();
		ShadowLooper.idleMainLooper();
		return screen.get();
	}

	/**
	 * Reads the text of a TextView by id.
	 */
	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** What plays after the clock ran ms: the count line and the media file. */
	private static String after(sleepActivity activity, long ms) {
		// Runs every main-looper task due within ms. The result joins the count line with the
		// media file's base name, for example "Memos: 2 Words: 1 Playing memo 1 alpha.wav". An
		// empty media text has an empty name, which leaves the trailing space seen in "Memos: 0
		// Words: 0 ".
		ShadowLooper.idleMainLooper(ms, MILLISECONDS);
		return text(activity, R.id.textViewCount) + " " + new File(text(activity, R.id.textViewMedia)).getName();
	}

	/**
	 * Builds and sets up the media filter screen from an intent, either a captured one or one made
	 * by the test.
	 */
	private reviewActivity_listMemoMediaFilter filter(Intent intent) {
		return Robolectric.buildActivity(reviewActivity_listMemoMediaFilter.class, intent).setup().get();
	}

	/**
	 * Each card lasts its span plus 500 ms, so alpha's 1000–3000 card and beta's 2000–4000 card
	 * both take 2500 ms. At 200 ms memo 1 is playing, at 2700 ms memo 2, at 5200 ms word 1, and at
	 * 7700 ms memo 1 again, because the order wraps after the last word.
	 */
	@Test
	public void replaysTheMemosThenTheWordsOfBothFilesAndWrapsAround() throws Exception {
		twoFiles();
		sleepActivity activity = open();
		activity.findViewById(R.id.togStartPause).performClick();
		String first = after(activity, 200);
		activity.btnClick_sort(null); // sorts the play list only; the memos play on
		// each card plays its A-B span plus 500 ms
		assertEquals(Arrays.asList("Memos: 2 Words: 1 Playing memo 1 alpha.wav", "Memos: 2 Words: 1 Playing memo 2 alpha.wav",
						"Memos: 2 Words: 1 Playing word 1 beta.wav", "Memos: 2 Words: 1 Playing memo 1 alpha.wav"),
				Arrays.asList(first, after(activity, 2500), after(activity, 2500), after(activity, 2500)));
	}

	/**
	 * With a repeat of 2, the card shown after 2500 ms is still memo 1, and the player position is
	 * within 100 ms of the first reading, so it restarted at its A point. Memo 2 appears only
	 * after another 2500 ms.
	 */
	@Test
	public void eachCardRepeatsAsOftenAsAsked() throws Exception {
		twoFiles();
		sleepActivity activity = open();
		((EditText) activity.findViewById(R.id.etxRepeat)).setText("2");
		activity.findViewById(R.id.togStartPause).performClick();
		String first = after(activity, 200);
		// The player is read from the private mediaPlayer field by reflection.
		int at = ((PlayerAdapter) ReflectionHelpers.getField(activity, "mediaPlayer")).getCurrentPosition();
		assertEquals(first, after(activity, 2500)); // played again from its start
		assertEquals(at, ((PlayerAdapter) ReflectionHelpers.getField(activity, "mediaPlayer")).getCurrentPosition(), 100);
		assertEquals("Memos: 2 Words: 1 Playing memo 2 alpha.wav", after(activity, 2500));
	}

	/**
	 * With no memo files both counts are 0 and the media text stays empty.
	 */
	@Test
	public void withoutMemoFilesNothingPlays() {
		sleepActivity activity = open();
		activity.findViewById(R.id.togStartPause).performClick();
		assertEquals("Memos: 0 Words: 0 ", after(activity, 1000));
	}

	/**
	 * The line "7000 |@| 8000" has only two fields and does not count, which leaves one memo. A
	 * kept word position of 3 with only one word still starts at word 1. Setting the review
	 * maximum to 0 drops the memos, so the word plays.
	 */
	@Test
	public void aShortMemoLineIsSkippedAndWithNoMemosTheWordsStartFromTheFirst() throws Exception {
		memo("memoAudio/alpha_10000_memoWithPlayer2.txt", "1000 |@| 3000 |@| 0 |@| Hello there. |@|  |@|  |@| 2026-01-05--10-00", "7000 |@| 8000");
		memo("memoAudio/beta_8000_memoWordWithPlayer2.txt", "2000 |@| 4000 |@| 0 |@| See you. |@|  |@| Q |@| 2026-01-05--10-02");
		prefs.edit().putInt("wordCountAudio", 3).commit(); // a word position kept from a longer selection
		sleepActivity activity = open();
		ToggleButton toggle = activity.findViewById(R.id.togStartPause);
		toggle.performClick();
		assertEquals("Memos: 1 Words: 1 Playing memo 1 alpha.wav", after(activity, 200));
		// Playback is paused before the maximum is changed, and the next click starts it again
		// with the new value.
		toggle.performClick();
		((EditText) activity.findViewById(R.id.etxReviewMax)).setText("0");
		toggle.performClick();
		assertEquals("Memos: 0 Words: 1 Playing word 1 beta.wav", after(activity, 200));
	}

	/**
	 * Opens the play list popup, taps its file search button and checks that the filter lists both
	 * memo files. Unchecking the first row (alpha's) and pressing OK finishes the filter and
	 * stores that file name followed by a newline in mediaFilterUncheckedAudio. After the sleep
	 * screen resumes, only beta's word plays.
	 */
	@Test
	public void theMediaFilterLeavesAnUncheckedFileOut() throws Exception {
		twoFiles();
		sleepActivity activity = open();
		activity.findViewById(R.id.buttonPlayListMemoWordMode).performClick();
		ShadowLooper.idleMainLooper();
		Host.find(R.id.btnPopupFileSearch).performClick();
		// The sleep screen is paused while the filter sits on top, as when a started activity
		// covers it.
		screen.pause();
		reviewActivity_listMemoMediaFilter filter = filter(shadowOf(activity).getNextStartedActivity());
		ListView list = filter.findViewById(R.id.listView);
		assertEquals(2, list.getCount());
		assertEquals("alpha_10000_memoWithPlayer2.txt", text(filter, R.id.memoFileName));
		assertEquals(alpha.getPath(), text(filter, R.id.mediaPath));

		// Clicks the checkbox of row 0, which is alpha's memo file as checked above.
		list.getChildAt(0).findViewById(R.id.checkbox).performClick();
		filter.findViewById(R.id.btnOk).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(filter.isFinishing());
		assertEquals("alpha_10000_memoWithPlayer2.txt\n", prefs.getString("mediaFilterUncheckedAudio", ""));

		// Resuming brings the sleep screen back with the stored filter in place, and the last
		// assert checks its effect.
		screen.resume();
		activity.findViewById(R.id.togStartPause).performClick();
		assertEquals("Memos: 0 Words: 1 Playing word 1 beta.wav", after(activity, 200));
	}

	/**
	 * Each record in the diff file gives the memo file base name, the A_B span in seconds ("1_3_"
	 * for 1000–3000 ms), the question, the caption, a delete mark, the level and a time stamp. The
	 * dialog for alpha's file shows one row: the first card with question Q2, since the 4_6_ card
	 * is marked delete. The row reads A time and question, B time and caption, then two more
	 * values.
	 */
	@Test
	public void aFilesRowShowsItsCardsWithTheirEditsButNotTheDeletedOnes() throws Exception {
		twoFiles();
		// the play screen's diff records: the first card got the question Q2, the second was deleted
		memo("tmp/diffAudio_alpha_10000_memoWithPlayer2.txt",
				"alpha_10000_memoWithPlayer2 |@| 1_3_ |@| Q2 |@| Hello there. |@|  |@| 0 |@| 2026-01-06--09-00 |@| ",
				"alpha_10000_memoWithPlayer2 |@| 4_6_ |@|  |@| Good morning. |@| delete |@| 0 |@| 2026-01-06--09-01 |@| ");
		// With FlagSleep set, tapping row 0 opens an AlertDialog listing that file's cards.
		reviewActivity_listMemoMediaFilter filter = filter(new Intent(app, reviewActivity_listMemoMediaFilter.class).putExtra("FlagSleep", true));
		((ListView) filter.findViewById(R.id.listView)).performItemClick(null, 0, 0);
		ListView cards = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(1, cards.getCount());
		assertEquals("A:00:00:01   Q2\nB:00:00:03   Hello there.\n0\n2", cards.getItemAtPosition(0));
	}

	/**
	 * Both cards share the span 1000–3000 and the question; the one with the later time stamp
	 * carries "New caption", and that caption is the one the dialog shows.
	 */
	@Test
	public void ofTwoCardsAlikeTheMediaFilterShowsTheNewer() throws Exception {
		memo("memoAudio/alpha_10000_memoWithPlayer2.txt", "1000 |@| 3000 |@| 0 |@| Old caption |@|  |@| Q |@| 2025-01-09--10-00",
				"1000 |@| 3000 |@| 0 |@| New caption |@|  |@| Q |@| 2026-01-05--10-00");
		reviewActivity_listMemoMediaFilter filter = filter(new Intent(app, reviewActivity_listMemoMediaFilter.class).putExtra("FlagSleep", true));
		((ListView) filter.findViewById(R.id.listView)).performItemClick(null, 0, 0);
		ListView cards = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals("A:00:00:01   Q\nB:00:00:03   New caption\n0\n2", cards.getItemAtPosition(0));
	}

	/**
	 * The media filter's folder button starts the folder filter in mode "review". There, hiding
	 * Talk (where beta.wav lives) and going on leaves the next media filter with only alpha's
	 * file.
	 */
	@Test
	public void aHiddenFolderLeavesTheMediaFilter() throws Exception {
		twoFiles();
		reviewActivity_listMemoMediaFilter filter = filter(new Intent(app, reviewActivity_listMemoMediaFilter.class).putExtra("FlagSleep", true));
		filter.btnClick_folderFilter(null);
		Intent intent = shadowOf(filter).getNextStartedActivity();
		assertEquals("review", intent.getStringExtra("mode"));
		ActivityController<playActivity_listFolderFilter> folders = Robolectric.buildActivity(playActivity_listFolderFilter.class, intent).setup();
		ShadowLooper.idleMainLooper();
		ListView list = folders.get().findViewById(R.id.listView);
		// Finds the Talk row by its name rather than by its position.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString().equals("Talk")) {
				list.getChildAt(i).findViewById(R.id.checkbox).performClick();
			}
		}
		folders.get().btnClick_nextList(null);
		Intent next = shadowOf(folders.get()).getNextStartedActivity();
		// The folder screen is paused before the next media filter is built from the intent it
		// started.
		folders.pause();

		filter = filter(next);
		assertEquals(1, ((ListView) filter.findViewById(R.id.listView)).getCount());
		assertEquals(alpha.getPath(), text(filter, R.id.mediaPath));
	}

	/**
	 * The pick list for review names only beta, and with flagReviewMemoPick set only beta's word
	 * takes part, so the memo count is 0.
	 */
	@Test
	public void onlyThePickedFilesTakePartWhenTheFilePickerChose() throws Exception {
		twoFiles();
		MemoHelper.writeTextFile("playListAudioPick/tmpLastList_review_Audio.txt", beta.getPath() + "\n", false);
		prefs.edit().putBoolean("flagReviewMemoPick", true).commit();
		sleepActivity activity = open();
		activity.findViewById(R.id.togStartPause).performClick();
		assertEquals("Memos: 0 Words: 1 Playing word 1 beta.wav", after(activity, 200));
	}

	/**
	 * After 2700 ms memo 2 is playing. Turning the screen off and stopping the activity starts
	 * sleepService with reviewCount 2 and flagSleepReview set. The service posts notification
	 * 12345, titled "Sleep mode", whose immutable PendingIntent opens
	 * sleepFromNotificationActivity. It plays alpha and then, after memo 2's 2500 ms, beta. When
	 * the screen is on again it stops itself and removes the notification. The restarted sleep
	 * screen shows the toggle off and plays from memo 2.
	 */
	@Test
	public void theScreenOffHandsPlaybackToTheServiceUntilTheScreenIsOn() throws Exception {
		twoFiles();
		sleepActivity activity = open();
		activity.findViewById(R.id.togStartPause).performClick();
		after(activity, 2700);

		PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		shadowOf(power).setIsInteractive(false);
		screen.pause().stop();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(2, start.getIntExtra("reviewCount", 0));
		assertTrue(start.getBooleanExtra("flagSleepReview", false));

		// startCommand takes the flags (0) and the start id (1).
		ServiceController<sleepService> service = Robolectric.buildService(sleepService.class, start).create().startCommand(0, 1);
		// The test expects no tmpData file in the app's file dir once the service has started.
		assertFalse(app.getFileStreamPath("tmpData").exists());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getNotification(12345);
		assertEquals("Sleep mode", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertTrue(shadowOf(notification.contentIntent).isImmutable());
		assertEquals(sleepFromNotificationActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		// the service goes on from memo 2, then the word
		assertEquals(alpha.getPath(), ReflectionHelpers.getField(service.get(), "currentPath"));
		// 2600 ms covers memo 2's 2000 ms span plus 500 ms.
		ShadowLooper.idleMainLooper(2600, MILLISECONDS);
		assertEquals(beta.getPath(), ReflectionHelpers.getField(service.get(), "currentPath"));

		shadowOf(power).setIsInteractive(true);
		// One second of looper time, with the screen interactive again, is the time the test
		// allows before it expects the service to have stopped itself.
		ShadowLooper.idleMainLooper(1, SECONDS);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertNull(shadowOf(notifications).getNotification(12345));
		service.destroy();
		screen.restart().resume();
		assertFalse(((ToggleButton) activity.findViewById(R.id.togStartPause)).isChecked());
		activity.findViewById(R.id.togStartPause).performClick();
		assertEquals("Memos: 2 Words: 1 Playing memo 2 alpha.wav", after(activity, 200));
	}

	/**
	 * Building the notification target alone stops sleepService, starts sleepActivity with
	 * flagAudio set to true from the preference, and finishes.
	 */
	@Test
	public void theNotificationStopsTheServiceAndBringsTheSleepScreenBack() {
		prefs.edit().putBoolean("flagAudio", true).commit();
		sleepFromNotificationActivity tap = Robolectric.buildActivity(sleepFromNotificationActivity.class).setup().get();
		assertEquals(sleepService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		Intent back = shadowOf(tap).getNextStartedActivity();
		assertEquals(sleepActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(back.getBooleanExtra("flagAudio", false));
		assertTrue(tap.isFinishing());
	}

	/**
	 * Switching mode shows "Play list", and the popup's pick button starts the file picker in mode
	 * "sleep". The picker's result is then written by hand: the list file holds alpha and beta,
	 * and aFileMediaPath names beta. After resume, playback starts at beta (file 2 of 2), plays it
	 * whole and wraps to alpha. Once the screen is off, the service's player has its own player
	 * object.
	 */
	@Test
	public void playListModePlaysThePickedFilesWholeAndTheServiceKeepsThePlayer() throws Exception {
		prefs.edit().putString("chooseCardPlayerAudio", "2:Each memo with the player it was made with").commit();
		sleepActivity activity = open();
		activity.btnClick_change_mode(null);
		assertEquals("Play list", text(activity, R.id.txMode));
		activity.findViewById(R.id.buttonPlayList).performClick();
		ShadowLooper.idleMainLooper();
		Host.find(R.id.btnPopupFilePick).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(Util_ActivityListFilesPick.class.getName(), pick.getComponent().getClassName());
		assertEquals("sleep", pick.getStringExtra("mode"));

		// what the file picker hands back: the list and the file tapped last
		screen.pause();
		// The list file name ends in _sleep to match the mode the picker was started with.
		MemoHelper.writeTextFile("playListAudio/tmpLastList_sleep.txt", alpha.getPath() + "\n" + beta.getPath() + "\n", false);
		// aFileMediaPath chooses the file to start from, and flagLoadFilesChanged has the resumed
		// screen load the new list, as the next asserts expect.
		prefs.edit().putString("aFileMediaPath", beta.getPath()).putBoolean("flagLoadFilesChanged", true).commit();
		screen.resume();
		activity.findViewById(R.id.togStartPause).performClick();
		assertEquals("File 2 / 2 beta.wav", after(activity, 200));
		assertEquals("File 1 / 2 alpha.wav", after(activity, 11500));

		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		screen.pause();
		sleepService service = Robolectric.buildService(sleepService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
		assertNotNull(((PlayerAdapter) ReflectionHelpers.getField(service, "player")).getOwnPlayer());
	}

	/**
	 * Music/alpha.wav and Talk/alpha.wav share a base name, yet both are expected to play in turn:
	 * the Music file first, and after its 10 s the Talk one. The root is mounted again so that the
	 * new file is included.
	 */
	@Test
	public void playListFilesOfOneNameInTwoFoldersEachPlay() throws Exception {
		File other = wav("Talk/alpha.wav", 8);
		Host.mount(folder.getRoot());
		sleepActivity activity = open();
		activity.btnClick_change_mode(null);
		screen.pause();
		MemoHelper.writeTextFile("playListAudio/tmpLastList_sleep.txt", alpha.getPath() + "\n" + other.getPath() + "\n", false);
		prefs.edit().putBoolean("flagLoadFilesChanged", true).commit();
		screen.resume();
		activity.findViewById(R.id.togStartPause).performClick();
		ShadowLooper.idleMainLooper(200, MILLISECONDS);
		assertEquals(alpha.getPath(), text(activity, R.id.textViewMedia));
		ShadowLooper.idleMainLooper(13500, MILLISECONDS);
		assertEquals(other.getPath(), text(activity, R.id.textViewMedia));
	}

	/**
	 * The card player preference is set to its entry 2. Alpha's memo file was made with player 2
	 * and beta's word file with player 0, so the player label changes from "Player 2" to "Player
	 * 0" between the cards. The bass voice label shows once toggled, and the speed-up button is
	 * invisible under player 0.
	 */
	@Test
	public void eachMemoFilePlaysWithItsOwnPlayerWhenTheCardPlayerSaysSoBassVoiceOn() throws Exception {
		prefs.edit().putString("chooseCardPlayerAudio", "2:Each memo with the player it was made with").commit();
		memo("memoAudio/alpha_10000_memoWithPlayer2.txt", "1000 |@| 3000 |@| 0 |@| Hello there. |@|  |@|  |@| 2026-01-05--10-00");
		memo("memoAudio/beta_8000_memoWordWithPlayer0.txt", "2000 |@| 4000 |@| 0 |@| See you. |@|  |@| Q |@| 2026-01-05--10-02");
		sleepActivity activity = open();
		activity.findViewById(R.id.togStartPause).performClick();
		after(activity, 200);
		assertEquals("Player 2", text(activity, R.id.txPlayer));
		activity.findViewById(R.id.togBassVoice).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.txBassVoice).getVisibility());

		assertEquals("Memos: 1 Words: 1 Playing word 1 beta.wav", after(activity, 2500));
		assertEquals("Player 0", text(activity, R.id.txPlayer));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonSpeedUp).getVisibility());
	}

	/**
	 * With the player preference set to its entry 1, six presses of speed down end at x0.5, and
	 * the shown speed goes no lower.
	 */
	@Test
	public void theSpeedStaysWithinWhatThePlayerTakes() throws Exception {
		twoFiles();
		prefs.edit().putString("choosePlayerAudio", "1:Vitamio").commit();
		sleepActivity activity = open();
		activity.findViewById(R.id.togStartPause).performClick();
		after(activity, 200);
		for (int i = 0; i < 6; i++) activity.findViewById(R.id.buttonSpeedDown).performClick();
		assertEquals("x0.5", text(activity, R.id.txSpeed));
	}

	/**
	 * The waits below treat a timer of 1 as 60 s. Playback is paused and started again after 30 s.
	 * Forty seconds after that restart it is still on, and 21 s more (61 s since the restart, 91 s
	 * in all) it is off. That shows the count restarts with each start.
	 */
	@Test
	public void theSleepTimerCountsFromTheLastStart() throws Exception {
		twoFiles();
		sleepActivity activity = open();
		((EditText) activity.findViewById(R.id.etxTimer)).setText("1");
		ToggleButton toggle = activity.findViewById(R.id.togStartPause);
		toggle.performClick();
		after(activity, 30000);
		// Two clicks pause and then start again, which resets the timer's start point.
		toggle.performClick();
		toggle.performClick();
		after(activity, 40000);
		assertTrue(toggle.isChecked());
		after(activity, 21000);
		assertFalse(toggle.isChecked());
	}

	/**
	 * The settings item starts a screen with flagAudio set. The backup item runs a copy whose
	 * result arrives as a toast, and afterwards the single folder under MemoPlayer/backup holds
	 * both memo files in memoAudio. The back key finishes the screen.
	 */
	@Test
	public void theMenuOpensSettingsBacksUpAndBackQuits() throws Exception {
		twoFiles();
		sleepActivity activity = open();
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("flagAudio", false));
		shadowOf(activity).clickMenuItem(R.id.action_backup);
		// Polls at most 100 times at 20 ms (about 2 s) for the toast, idling the looper each time
		// so the posted toast can show.
		for (int i = 0; i < 100 && !"The backup was made".equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(20); // the copy runs on a background thread
			ShadowLooper.idleMainLooper();
		}
		File backup = new File(folder.getRoot(), "MemoPlayer/backup");
		// Takes the first entry of the backup folder as the dated backup and expects its memoAudio
		// folder to hold the two memo files.
		assertEquals(2, new File(backup, backup.list()[0] + "/memoAudio").list().length);

		// Sends the back key straight to onKeyDown.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}
}
