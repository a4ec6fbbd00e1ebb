/*
 * Drives the launcher screen under Robolectric against a fresh temporary folder, where the screen
 * keeps its files under a MemoPlayer directory. The tests check which buttons each of the four
 * pager pages shows for the memo files on disk, and which screen and intent extras each button
 * opens. They also check how the ad views, the statistics button and the reward timer follow the
 * premium flag and the memo counter. State passes between a test and the screen through the
 * default shared preferences, which both sides read and write. The rewarded-ad switch is static,
 * so it is reset after every test.
 */
package com.galratix.MemoPlayer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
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

/** The main screen (the launcher): its four pages follow the memo files, each button opens its screen, ads follow the membership. */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

	/**
	 * Each test gets a new empty root, which JUnit deletes afterwards, so memo files from one test
	 * never reach another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Ends in a slash so that write() can append relative names such as "memoVideo/x.txt"
	 * directly.
	 */
	private String app;
	/**
	 * This is the same preference store the screen reads, so values committed here before an
	 * activity is built are what it starts from.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Before
	public void setUp() {
		// The folder is mounted before any test builds the activity, because the screen creates
		// its directories while it starts up.
		Host.mount(folder.getRoot());
		app = folder.getRoot() + "/MemoPlayer/";
	}

	@After
	public void noRewardedAd() {
		// The availability switch is static and outlives the test, so a test that turned it on
		// would otherwise leave a loaded ad for the next one.
		RewardedVideoAd.setAvailableForTest(false);
	}

	@Test
	public void emptyFolderShowsTheTutorialThenOnlyWhatTheFolderHolds() throws Exception {
		// No tutorial flag is set in this test, so the first-run tutorial opens and must be closed
		// before the page buttons can be checked.
		MainFragment main = Robolectric.buildActivity(MainFragment.class).setup().get();
		Host.settle();
		assertTrue(Host.tap("Close"));
		Host.settle();

		// The first start creates every one of these directories under the app root.
		for (String dir : new String[] {"memoVideo", "memoAudio", "memoStream", "data", "backup", "playListVideo", "tmp"}) {
			assertTrue(dir, new File(app + dir).isDirectory());
		}
		// The YouTube id list is seeded with content on first run, which is why the stream page
		// below still shows its play button with no memo files.
		assertTrue(new File(app + "data/urlList_youtubeId.txt").length() > 0);
		// shown() returns an empty string when none of the views is visible, so no memo files
		// means no buttons on the video page.
		assertEquals("", shown(main, R.id.button5F0, R.id.button6F0, R.id.button7F0, R.id.btnSleepF0));
		assertEquals("Video: own player|Audio: own player|Study status\nToday: 0 reviews, 0 s each",
				text(main, R.id.txPlayerVideo) + "|" + text(main, R.id.txPlayerAudio) + "|" + text(main, R.id.txStudyStateF1));
		// Without a premium purchase the statistics button stays invisible and the banner is
		// shown.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.bStatistics).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());

		page(main, 2);
		assertEquals("", shown(main, R.id.button5F2, R.id.button6F2, R.id.button7F2, R.id.btnSleepF2));
		// the stream page lists the seeded streams: play them, and its tip sits on its own page
		page(main, 3);
		// Of the four stream-page views, only the play button (6F3) is visible, because it depends
		// on the seeded stream list and not on memo files.
		assertEquals("6F3", shown(main, R.id.button5F3, R.id.button6F3, R.id.button7F3, R.id.btnYoutube));
		assertTrue(tipOn(main, R.id.rlRootF3, R.string.explain036_main_noStreamMemo));
		// getCreatedFromResId tells which drawable resource the background was inflated from,
		// which identifies the stream mode button's active image.
		assertEquals(R.drawable.comp_100x100_mode3_active_stream, shadowOf(main.findViewById(R.id.btnMode3_stream).getBackground()).getCreatedFromResId());
	}

	@Test
	public void memoFilesShowTheirButtonsAndEachButtonOpensItsScreen() throws Exception {
		// The 60000 in each memo file name matches this 60000 ms video; memo files are named after
		// the media name and its length.
		LocalListsTest.video(new File(folder.getRoot(), "Movies/lesson.mp4"), 60000);
		write("memoVideo/lesson_60000_memoWithPlayer2.txt");
		write("memoVideo/lesson_60000_memoWordWithPlayer2.txt");
		// 24000 samples at 8 kHz give 3 s, which is the 3000 in the audio memo names.
		audio(new File(folder.getRoot(), "Music/talk.wav"), 24000);
		write("memoAudio/talk_3000_memoWithPlayer1.txt");
		write("memoAudio/talk_3000_memoWordWithPlayer1.txt");
		// The first stream id is listed and its normal memo shows button 5F3; the second
		// ("notListed") is not, so its word memo hides 7F3.
		write("memoStream/youtube_vcxwcWuq7KQ_0_memoWithPlayer10.txt");
		write("memoStream/youtube_notListed_0_memoWordWithPlayer10.txt");
		// Each history line is "date reviews milliseconds". Only the entry from yesterday falls
		// inside last week: 14 reviews over 7 days gives 2 a day, and 70000 ms over 14 reviews
		// gives 5 s each.
		write("data/studyHistory.txt", day(1) + " 14 70000\n" + day(10) + " 7 7000\n");
		// The folder is mounted again after the files are written and before the screen is built.
		Host.mount(folder.getRoot());
		MainFragment main = start();

		assertEquals("5F0 6F0 7F0 SleepF0", shown(main, R.id.button5F0, R.id.button6F0, R.id.button7F0, R.id.btnSleepF0));
		// Each extra is given as a name followed by its expected value; opens() checks the pairs
		// in order.
		opens(main, R.id.button5F0, reviewActivity.class, "FlagWord", false, "flagAudio", false, "iFlagStream", 0);
		opens(main, R.id.button7F0, reviewActivity.class, "FlagWord", true, "flagAudio", false);
		opens(main, R.id.button6F0, playActivity.class, "flagAudio", false, "iFlagStream", 0);
		opens(main, R.id.btnSleepF0, sleepActivity.class, "flagAudio", false);
		opens(main, R.id.bSettingsF0, SettingPrefActivity.class, "flagAudio", false, "iFlagStream", 0);

		page(main, 1);
		assertEquals("Study status\nToday: 0 reviews, 0 s each\nLast week: 2 reviews a day, 5 s each", text(main, R.id.txStudyStateF1));
		// Page 1 is the status page. Its player buttons open the settings straight at the player
		// choice, and only flagAudio tells video from audio.
		opens(main, R.id.bPlayerVideo, SettingPrefActivity.class, "iFlagDirectChoose", 1, "flagAudio", false);
		opens(main, R.id.bPlayerAudio, SettingPrefActivity.class, "iFlagDirectChoose", 1, "flagAudio", true);
		assertTrue(Host.tap("Manual"));
		assertEquals(manual_list.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(Host.tap("Options"));
		assertEquals(billingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(Host.tap("Useful info"));
		Host.settle();
		// The dialog is dismissed so that it does not cover the taps on the next page.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();

		page(main, 2);
		assertEquals("5F2 6F2 7F2 SleepF2", shown(main, R.id.button5F2, R.id.button6F2, R.id.button7F2, R.id.btnSleepF2));
		opens(main, R.id.button5F2, reviewActivity.class, "FlagWord", false, "flagAudio", true);
		opens(main, R.id.button7F2, reviewActivity.class, "FlagWord", true, "flagAudio", true);
		opens(main, R.id.button6F2, playActivity.class, "flagAudio", true);
		opens(main, R.id.btnSleepF2, sleepActivity.class, "flagAudio", true);
		opens(main, R.id.bSettingsF2, SettingPrefActivity.class, "flagAudio", true, "iFlagStream", 0);

		page(main, 3);
		// The word-memo button stays hidden because that memo's stream id is not in the list.
		assertEquals("5F3 6F3", shown(main, R.id.button5F3, R.id.button6F3, R.id.button7F3));
		opens(main, R.id.button6F3, playActivityStream.class, "iFlagStream", 1);
		opens(main, R.id.button5F3, reviewActivityStream.class, "FlagWord", false, "iFlagStream", 1);
		// the word memo's stream is not listed, so its button is hidden; the handler behind it
		opens(main, R.id.button7F3, reviewActivityStream.class, "FlagWord", true, "iFlagStream", 1);
		opens(main, R.id.bSettingsF3, SettingPrefActivity.class, "flagAudio", false, "iFlagStream", 1);
		// clickMenuItem returns true only when the activity handled the item.
		assertTrue(shadowOf(main).clickMenuItem(R.id.action_settings));
		assertEquals(SettingPrefActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void premiumHidesTheAdsAndShowsStatistics() throws Exception {
		// The purchase is registered before the activity is built, so the billing query made
		// during start-up finds it.
		InAppBillingService.addPurchaseForTest("002_premium");
		ActivityController<MainFragment> controller = Robolectric.buildActivity(MainFragment.class).setup();
		Host.settle();
		MainFragment main = controller.get();
		// The premium answer is stored in preferences, and the next resume reads it from there.
		assertTrue(prefs.getBoolean("isPremium", false));

		// the screen is built again on the next resume, with the premium answer saved
		controller.pause().resume();
		Host.settle();
		// The check is negative on all three ad views at once: both banners and the reward button.
		assertFalse(main.findViewById(R.id.adView).isShown() || main.findViewById(R.id.adView2).isShown() || main.findViewById(R.id.bGetReward).isShown());
		page(main, 1);
		assertTrue(main.findViewById(R.id.bStatistics).isShown());
		main.findViewById(R.id.bStatistics).performClick();
		assertEquals(GraphActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mascotEatsThenWalksAndCanBeTappedAgain() throws Exception {
		MainFragment main = start();
		page(main, 2);
		// The mascot sits on the audio page (page 2), and its idle animation starts as soon as the
		// page is shown.
		ImageView mascot = main.findViewById(R.id.anime_4m_01F2);
		assertEquals(R.drawable.anime_frame_4m_01_normal, shadowOf(mascot.getBackground()).getCreatedFromResId());
		assertTrue(((AnimationDrawable) mascot.getBackground()).isRunning());

		mascot.performClick();
		assertEquals(R.drawable.anime_frame_4m_02_eat, shadowOf(mascot.getBackground()).getCreatedFromResId());
		// While it eats, clicks are off, so a second tap cannot restart the sequence halfway.
		assertFalse(mascot.isClickable());
		// it walks left (3 s) and back right (3.2 s); then it idles and can be tapped again
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals(R.drawable.anime_frame_4m_01_normal, shadowOf(mascot.getBackground()).getCreatedFromResId());
		assertTrue(mascot.isClickable());
	}

	@Test
	public void afterTheFreeMemosARewardedVideoOpensTwoHoursOfMemos() throws Exception {
		// A total of 100 memos uses up the free allowance (see MemoHelperTest), so memos stay
		// blocked until a reward is granted.
		prefs.edit().putLong("totalMakeMemoCounter", 100).commit();
		assertFalse(MemoHelper.isMemoAllowed(RuntimeEnvironment.getApplication()));
		MainFragment main = start();
		// the 100-memo milestone is reported (with the play time, in hours) and kept as reported
		assertEquals(0L, prefs.getLong("fbEvent_count_memo_00000100", -1));
		assertFalse(main.findViewById(R.id.bGetReward).isShown());
		// the button's dialog with no ad loaded: it tells so and grants nothing
		main.bClick_getReward(null);
		Host.settle();
		assertTrue(Host.tap("Watch"));
		Host.settle();
		// The failure message is added as a text view under the root layout instead of in a toast.
		assertTrue(tipOn(main, R.id.rlRoot, R.string.myDialogFragment_reward_okFail));
		assertFalse(MemoHelper.isMemoAllowed(main));

		RewardedVideoAd.setAvailableForTest(true);
		// Two seconds of looper time let the rewarded ad load and the screen show its button.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		page(main, 1);
		assertTrue(main.findViewById(R.id.bGetReward).isShown());
		// The timer reads 00:00:00 until a reward opens the window.
		assertTrue(text(main, R.id.rewardLeftTime).endsWith("00:00:00"));
		main.findViewById(R.id.bGetReward).performClick();
		Host.settle();
		assertTrue(Host.tap("Watch"));
		Host.settle();
		assertTrue(MemoHelper.isMemoAllowed(main));
		// The remaining time is just under or at two hours; (?s) lets the match run across the
		// line break that comes before the time.
		assertTrue(text(main, R.id.rewardLeftTime).matches("(?s).*0[12]:[0-9]{2}:[0-9]{2}"));
	}

	@Test
	public void adLoopAtLevelZeroEndsWithoutASpinnerEverySecond() throws Exception {
		// 1000 memos and no study yet: ad level 0, memo time used up; the loop ends once the main banner and the rewarded ad are there
		prefs.edit().putLong("totalMakeMemoCounter", 1000).commit();
		MainFragment main = start();
		// Dialogs shown during start-up are counted first, so that the check only looks at what
		// the ad loop adds in the following 5 s.
		int spinners = ShadowDialog.getShownDialogs().size();
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(spinners, ShadowDialog.getShownDialogs().size());
		// No progress dialog may still be up once the loop has stopped.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
	}

	/**
	 * Used by every test except the first-run one. It returns only after the queued start-up work
	 * has run.
	 */
	private MainFragment start() throws Exception {
		// the first-run tutorial was seen
		prefs.edit().putString("strFlagExplain", "DTTTTTTTTTTT").commit();
		MainFragment main = Robolectric.buildActivity(MainFragment.class).setup().get();
		Host.settle();
		return main;
	}

	/** Taps the page's mode button and lets the pager settle. */
	private static void page(MainFragment main, int n) {
		// The array index is the page number: 0 video, 1 status, 2 audio, 3 stream.
		int[] modes = {R.id.btnMode0_video, R.id.btnMode1_status, R.id.btnMode2_audio, R.id.btnMode3_stream};
		// From the status page the pager is moved directly; from any other page the mode button is
		// clicked.
		if (((ViewPager) main.findViewById(R.id.pager)).getCurrentItem() == 1) ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(n);
		else main.findViewById(modes[n]).performClick();
		Host.frames();
	}

	/**
	 * Clicks a view and checks that it started the given screen with the given extras. The extras
	 * alternate between a name and its expected value, and the name is used as the assertion
	 * message.
	 */
	private static void opens(MainFragment main, int id, Class<?> screen, Object... extras) {
		main.findViewById(id).performClick();
		// Work posted by the click handler runs first, so that the started intent is recorded
		// before it is read.
		ShadowLooper.idleMainLooper();
		// getNextStartedActivity removes the intent it returns, so each call sees only the intent
		// from its own click.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		for (int i = 0; i < extras.length; i += 2) assertEquals((String) extras[i], extras[i + 1], next.getExtras().get((String) extras[i]));
	}

	/** The ids (without "button"/"btn") of the views shown. */
	private static String shown(MainFragment main, int... ids) {
		StringBuilder out = new StringBuilder();
		for (int id : ids) {
			// Names are joined by single spaces in the order given, and only a leading "button" or
			// "btn" is removed: button5F0 becomes 5F0 and btnSleepF0 becomes SleepF0.
			if (main.findViewById(id).getVisibility() == View.VISIBLE) out.append(out.length() > 0 ? " " : "").append(main.getResources().getResourceEntryName(id).replaceFirst("^(button|btn)", ""));
		}
		return out.toString();
	}

	/**
	 * Looks only at the direct children of the parent and needs an exact match with the string
	 * resource.
	 */
	private static boolean tipOn(MainFragment main, int parent, int text) {
		ViewGroup group = main.findViewById(parent);
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i) instanceof TextView && ((TextView) group.getChildAt(i)).getText().toString().equals(main.getString(text))) return true;
		}
		return false;
	}

	private static String text(MainFragment main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private void write(String name) throws Exception {
		write(name, "");
	}

	/**
	 * Creates any missing parent directories, then overwrites the file with the text as UTF-8.
	 */
	private void write(String name, String text) throws Exception {
		new File(app + name).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(app + name)) { out.write(text.getBytes("UTF-8")); }
	}

	/**
	 * Gives the date a number of days back in the history file's yyyy-MM-dd form. The long literal
	 * keeps the product from overflowing int; Locale.US keeps the digits ASCII.
	 */
	private static String day(int before) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() - before * 86400000L));
	}

	/** A WAV file of this many 8 kHz samples. */
	private static void audio(File file, int samples) throws Exception {
		file.getParentFile().mkdirs();
		// 8000 Hz, 8-bit, mono, signed, little-endian: one byte per sample, and an all-zero buffer
		// is silence.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[samples]), new AudioFormat(8000, 8, 1, true, false), samples), AudioFileFormat.Type.WAVE, file);
	}
}
