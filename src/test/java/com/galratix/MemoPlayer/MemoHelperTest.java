/*
 * Checks the memo limit kept in default preferences. UsageTracker counts memos; the first 100 are
 * free, and after that isMemoAllowed stays false. A rewarded ad whose reward callback saves the
 * start time opens a two-hour window, and getRemainingTimeText counts it down as HH:MM:SS. The
 * static ad-availability switch is reset after each test.
 */
package com.galratix.MemoPlayer;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.reward.RewardedVideoAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The memo limit: 100 free memos, then a two-hour window opened by a rewarded ad. */
@RunWith(RobolectricTestRunner.class)
public class MemoHelperTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Host.mount(folder.getRoot());
	}

	@After
	public void tearDown() {
		RewardedVideoAd.setAvailableForTest(false);
	}

	/**
	 * Each call uses a new tracker, so calling it with 99 and then 1 shows that the total of 100
	 * carries over between tracker instances.
	 */
	private void makeMemos(int count) {
		UsageTracker tracker = new UsageTracker(context);
		for (int i = 0; i < count; i++) tracker.countMemo();
		tracker.recordPlayTime(context);
	}

	@Test
	public void hundredMemosAreFreeThenTheLimitHolds() {
		makeMemos(99);
		assertTrue(MemoHelper.isMemoAllowed(context));
		makeMemos(1);
		assertFalse(MemoHelper.isMemoAllowed(context));
		// With no window open, the remaining time reads zero.
		assertEquals("00:00:00", MemoHelper.getRemainingTimeText(context));
	}

	@Test
	public void rewardedAdOpensTwoHourWindow() {
		makeMemos(100);
		RewardedVideoAd.setAvailableForTest(true);
		// The override saves the start time on reward, so that granting the reward is what opens
		// the window.
		RewardedAdManager ads = new RewardedAdManager(context) {
			@Override
			public void onRewardGranted() {
				MemoHelper.saveMemoStartTime(context);
			}
		};
		// The calls go in order: init, resume, one second for the load, show, then idle so the
		// reward callback runs, and pause.
		ads.initAds();
		ads.resumeAds();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(ads.isRewardedLoaded());
		ads.showRewardedAd();
		ShadowLooper.idleMainLooper();
		ads.pauseAds();

		assertTrue(MemoHelper.isMemoAllowed(context));
		// A second may pass between saving and reading, so either 01:59:xx or exactly 02:00:00 is
		// accepted.
		assertTrue(MemoHelper.getRemainingTimeText(context).startsWith("01:59:") || MemoHelper.getRemainingTimeText(context).equals("02:00:00"));
	}

	@Test
	public void windowClosesAtTwoHours() {
		makeMemos(100);
		// A window that started exactly two hours ago is already closed: the limit applies again
		// at the boundary.
		long started = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(2);
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("memoInfStartMilliSecond", started).commit();
		assertFalse(MemoHelper.isMemoAllowed(context));
		assertEquals("00:00:00", MemoHelper.getRemainingTimeText(context));
	}
}
