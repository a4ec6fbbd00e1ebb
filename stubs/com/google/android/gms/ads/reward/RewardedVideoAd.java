/*
 * Stand-in for Google Mobile Ads (not served here): rewarded videos never load (no fill), unless
 * a test has made one available with setAvailableForTest(true).
 */
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {

	private static final int ERROR_CODE_NO_FILL = 3;

	private static volatile boolean availableForTest;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private RewardedVideoAdListener listener;
	private boolean loaded;

	/** For tests only: whether the next loadAd finds an ad to show. */
	public static void setAvailableForTest(boolean available) {
		availableForTest = available;
	}

	public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
		this.listener = listener;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void loadAd(String adUnitId, AdRequest request) {
		final boolean available = availableForTest;
		mainHandler.post(new Runnable() {
			public void run() {
				loaded = available;
				if (listener == null) {
					return;
				}
				if (available) {
					listener.onRewardedVideoAdLoaded();
				} else {
					listener.onRewardedVideoAdFailedToLoad(ERROR_CODE_NO_FILL);
				}
			}
		});
	}

	/** Plays the loaded ad through to its reward; does nothing when none is loaded. */
	public void show() {
		if (!loaded) {
			return;
		}
		loaded = false;
		if (listener == null) {
			return;
		}
		// All callbacks fire at once inside show(), unlike the real SDK, where they follow
		// playback.
		listener.onRewardedVideoAdOpened();
		listener.onRewardedVideoStarted();
		listener.onRewardedVideoCompleted();
		listener.onRewarded(new RewardItem("reward", 1));
		listener.onRewardedVideoAdClosed();
	}

	public void resume(Context context) {
	}

	public void pause(Context context) {
	}

	public void destroy(Context context) {
		listener = null;
		loaded = false;
	}
}
