/*
 * Robolectric tests of the settings screen in its video mode (flagAudio false), audio mode and
 * stream mode (iFlagStream 1). Each test mounts a temporary root and opens the screen. It then
 * taps a preference by title, and answer() runs the picker activity the screen started, taps a row
 * and feeds the result back. The assertions read the preference summary and the stored string,
 * which is "number:label" for player choices.
 */
package com.galratix.MemoPlayer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galratix.MemoPlayer.dictionary.DictionaryAppChecker;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen: its three preference sets, the pickers it starts and what it stores for the players. */
@RunWith(RobolectricTestRunner.class)
public class SettingPrefActivityTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		Host.mount(folder.getRoot());
		// Default shared preferences are the store the settings screen writes to and the players
		// read.
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private ActivityController<SettingPrefActivity> open(boolean audio, int stream) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingPrefActivity.class)
				.putExtra("flagAudio", audio).putExtra("iFlagStream", stream);
		ActivityController<SettingPrefActivity> settings = Robolectric.buildActivity(SettingPrefActivity.class, intent).setup();
		// Posted work from setup, such as loading the preference set, has to finish before titles
		// can be tapped.
		Host.settle();
		return settings;
	}

	/** Runs the screen the settings started, taps row there and hands its result back as the device does. */
	private Activity answer(Activity settings, String row) throws Exception {
		// The started intent tells which picker class to build, so one helper serves the player,
		// list, dictionary and backup pickers.
		ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
		@SuppressWarnings("unchecked")
		ActivityController<Activity> picker = Robolectric.buildActivity(
				(Class<Activity>) Class.forName(started.intent.getComponent().getClassName()), started.intent).setup();
		Host.settle();
		assertTrue(Host.tap(row));
		Host.settle();
		Activity shown = picker.get();
		// A picker must finish itself when a row is picked; otherwise no result would exist to
		// hand back.
		assertTrue(shown.isFinishing());
		// Android gives no result for a negative request code, so only a non-negative one gets its
		// result delivered.
		if (started.requestCode >= 0) shadowOf(settings).callOnActivityResult(started.requestCode, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
		// The picker is torn down so a later answer() builds a new one.
		picker.pause().stop().destroy();
		return shown;
	}

	@Test
	public void pickedPlayerGoesToSummaryAndToThePrefThePlayersParse() throws Exception {
		SettingPrefActivity settings = open(true, 0).get();
		assertTrue(Host.tap("Player"));
		answer(settings, "1:Vitamio player");

		assertEquals("1:Vitamio player", settings.findPreference("choosePlayerAudio").getSummary());
		// The part before ':' is parsed: "1:Vitamio player" gives 1. The default 2 would only be
		// used if that part were not a number.
		assertEquals(1, MemoHelper.parseIntOrDefault(prefs.getString("choosePlayerAudio", "").split(":")[0], 2));
	}

	@Test
	public void listPickGoesThroughTheLinesFileToTheSummaryAndPref() throws Exception {
		SettingPrefActivity settings = open(false, 0).get();
		assertTrue(Host.tap("Subtitle tags"));
		// Tapping a list preference writes its choices to tmp/forLv.txt, the same text as the
		// string resource, for the picker to show.
		assertEquals(settings.getString(R.string.preference_list_subtitleHtml),
				new String(Files.readAllBytes(new File(folder.getRoot(), "MemoPlayer/tmp/forLv.txt").toPath()), StandardCharsets.UTF_8));
		answer(settings, "2:Raw text");

		assertEquals("2:Raw text", settings.findPreference("subtitleHtmlVideo").getSummary());
		assertEquals("2:Raw text", prefs.getString("subtitleHtmlVideo", ""));
	}

	@Test
	public void directChoiceOpensThePlayerListOnce() throws Exception {
		// With iFlagDirectChoose 1 and no flagAudio, the screen opens the player list as soon as
		// it starts and saves the choice under the video key.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingPrefActivity.class).putExtra("iFlagDirectChoose", 1);
		ActivityController<SettingPrefActivity> settings = Robolectric.buildActivity(SettingPrefActivity.class, intent).setup();
		Host.settle();
		assertEquals(playActivity_listPlayer.class.getName(), shadowOf(settings.get()).peekNextStartedActivityForResult().intent.getComponent().getClassName());
		answer(settings.get(), "0:Android player");
		// Resuming after the pick does not start the list a second time.
		settings.pause().resume();

		assertNull(shadowOf(settings.get()).getNextStartedActivityForResult());
		assertEquals("0:Android player", prefs.getString("choosePlayerVideo", ""));
	}

	@Test
	public void cardPlayerPickInStreamMode() throws Exception {
		// Stream mode stores under keys ending in Stream.
		SettingPrefActivity settings = open(false, 1).get();
		assertTrue(Host.tap("Player for memo cards"));
		answer(settings, "2:Each memo with the player it was made with");

		assertEquals(2, MemoHelper.parseIntOrDefault(prefs.getString("chooseCardPlayerStream", "").split(":")[0], 0));
	}

	@Test
	public void everyModeLoadsItsSetAndTheAudioPlayDefaultLandsOnItsOwnKey() throws Exception {
		// Loading each set writes its defaults. The audio set keeps its own autoFuzzyPlayAudio
		// instead of sharing the video key.
		open(false, 0);
		open(true, 0);
		open(false, 1);

		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.preference_default_autoFuzzy), prefs.getString("autoFuzzyPlayVideo", ""));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.preference_default_autoFuzzyAudio), prefs.getString("autoFuzzyPlayAudio", ""));
		assertEquals("500", prefs.getString("shiftStartTimeMSStream", ""));
		assertEquals("15", prefs.getString("autoFuzzyFontSizePlayAudio", ""));
	}

	@Test
	public void recreatedScreenKeepsItsModeAndPreferences() throws Exception {
		ActivityController<SettingPrefActivity> settings = open(true, 0);
		// The mode comes from the intent, which recreate keeps, so the audio preferences are still
		// there.
		settings.recreate();
		Host.settle();

		assertNotNull(settings.get().findPreference("choosePlayerAudio"));
		assertTrue(Host.tap("Player"));
		answer(settings.get(), "2:Own player");
		assertEquals("2:Own player", prefs.getString("choosePlayerAudio", ""));
	}

	@Test
	public void dictionaryPickIsStoredAndKeptWhileInstalled() throws Exception {
		Host.installSearchApp("com.example.dict/com.example.dict.Lookup");
		SettingPrefActivity settings = open(false, 0).get();
		DictionaryAppChecker.verify(settings);
		// With nothing picked, the value is an empty package and an empty activity joined by "\n".
		assertEquals("\n", prefs.getString("dictionary", ""));

		assertTrue(Host.tap("Dictionary app"));
		answer(settings, "com.example.dict");
		// The pick stores the package and activity name split by a newline, and verify leaves it
		// while the app is installed.
		assertEquals("com.example.dict\ncom.example.dict.Lookup", prefs.getString("dictionary", ""));
		DictionaryAppChecker.verify(settings);
		assertEquals("com.example.dict\ncom.example.dict.Lookup", prefs.getString("dictionary", ""));
	}

	@Test
	public void restoreBringsBackTheMemosOfABackup() throws Exception {
		File memo = new File(folder.getRoot(), "MemoPlayer/memoVideo/lesson_12000_memoWithPlayer2.txt");
		memo.getParentFile().mkdirs();
		String line = "1500 |@| 3250 |@| 0 |@| Hello world |@|  |@|  |@| 2026-12-12--19-10\n";
		Files.write(memo.toPath(), line.getBytes(StandardCharsets.UTF_8));
		SettingPrefActivity settings = open(false, 0).get();
		new BackupManager(settings).backupData();
		Host.settle();
		Files.write(memo.toPath(), "changed\n".getBytes(StandardCharsets.UTF_8));

		assertTrue(Host.tap("Restore a backup"));
		// Backup folders are named by MemoHelper.getDateTimeStamp, which is to the minute. So the
		// row matches only when the backup and the restore fall within the same minute.
		answer(settings, MemoHelper.getDateTimeStamp());
		assertEquals(line, new String(Files.readAllBytes(memo.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void consentResetAsksAgainOnlyAfterAnAnswer() throws Exception {
		// While consent is still unknown, the reset preference is not added.
		assertNull(open(false, 0).get().findPreference("resetAdsConsent"));

		ConsentInformation consent = ConsentInformation.getInstance(RuntimeEnvironment.getApplication());
		consent.setConsentStatus(ConsentStatus.PERSONALIZED);
		try {
			open(false, 0);
			assertTrue(Host.tap("Ask again about personalized ads"));
			assertEquals(ConsentStatus.UNKNOWN, consent.getConsentStatus());
		} finally {
			// The consent status is kept outside this screen, so it is set back to UNKNOWN even
			// when an assertion fails. Other tests then start from the same state.
			consent.setConsentStatus(ConsentStatus.UNKNOWN);
		}
	}
}
