/*
 * Manages one AdMob rewarded video and keeps it loaded in the background. initAds sets the
 * AppLovin consent flag from the stored consent status, initializes both SDKs and registers this
 * object as the listener. resumeAds then starts a Handler loop that calls the onAdCheckTick hook
 * every second and starts a load when the network is up and no ad is loaded or pending. The
 * loadPending flag stops the loop from sending a second request until onRewardedVideoAdLoaded or
 * onRewardedVideoAdFailedToLoad clears it, and pauseAds stops the loop. Subclasses override
 * onRewardGranted and onAdCheckTick.
 */
package com.galratix.MemoPlayer;

import android.content.Context;
import android.os.Handler;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.google.ads.consent.ConsentInformation;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

/**
 * リワード広告（AdMob）を管理するマネージャークラス。
 */
public class RewardedAdManager implements RewardedVideoAdListener {

    private Context            context;
    private RewardedVideoAd    rewardedVideoAd;
    private boolean            loadPending;

    //リワード広告読込チェック用 Handler
    private Handler  handler = new Handler();
    /**
     * Reposts itself every 1000 ms whatever happens, so it runs until pauseAds removes it, and the
     * tick hook fires even while offline.
     */
    private Runnable retryLoadRunnable = new Runnable() {
        public void run() {
            onAdCheckTick();

            if (MemoHelper.isNetworkConnected(context)) {
                //ONLINE
                if (null != rewardedVideoAd && !loadPending && !rewardedVideoAd.isLoaded()) {
                    //リワード広告読込未処理の場合
                    loadPending = true;
                    // loadPending is set before the request so that a slow load is not sent again
                    // on the next tick; the listener resets it whether the load succeeds or fails.
                    loadRewardedAd();
                }
            }
            handler.postDelayed(this, 1000);
        }
    };


    /**
     * リワード広告のコンストラクタ
     *
     * @param context 呼び出し元 Activity
     */
    public RewardedAdManager(Context context) {
        this.context       = context;
    }

    /**
     * リワード広告を初期化する。
     * 同意状態に応じて AppLovin のユーザー同意を設定し、
     * RewardedVideoAd コールバックを登録する。
     */
    public void initAds() {
        // As with the banner, UNKNOWN counts as consent only outside the EEA, where nobody is asked
        // and the status stays UNKNOWN; in the EEA it means no answer yet. Other statuses withhold it.
        boolean hasUserConsent = false;
        switch (ConsentInformation.getInstance(context).getConsentStatus()) {
            case PERSONALIZED:
                hasUserConsent = true;
                break;
            case UNKNOWN:
                hasUserConsent = !ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown();
                break;
            default:
                hasUserConsent = false;
                break;
        }
        //AppLovin向け 同意状態設定
        AppLovinPrivacySettings.setHasUserConsent(hasUserConsent, context);

        MobileAds.initialize(context, context.getString(R.string.ad_app_id));
        AppLovinSdk.initializeSdk(context);
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
        rewardedVideoAd.setRewardedVideoAdListener(this);
        // Cleared here so that the first tick after resumeAds can start a load.
        loadPending = false;
    }

    /**
     * Handler経由の定期的な広告Load状態チェックを開始する。
     */
    private void startPeriodicCheck() {
        // Removing before posting keeps repeated resumeAds calls from stacking several loops; the
        // zero delay runs the first check as soon as the Handler reaches it.
        handler.removeCallbacks(retryLoadRunnable);
        handler.postDelayed(retryLoadRunnable, 0);
    }

    /**
     * リワード広告の読み込み完了状態を返す。
     *
     * @return 読み込み済みの場合は {@code true}
     */
    public boolean isRewardedLoaded() {
        // Throws NullPointerException if called before initAds, because this method, unlike the
        // other public ones, has no null check.
        return rewardedVideoAd.isLoaded();
    }

    /**
     * リワード広告を読み込む。
     * 既に読み込み済みの場合は何もしない。
     */
    private void loadRewardedAd() {
        if (!rewardedVideoAd.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            // The unit id comes from the ad_unit_id_video string resource; the result comes back
            // through the listener methods of this class.
            rewardedVideoAd.loadAd(context.getString(R.string.ad_unit_id_video), adRequest);
        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        // The loop may request again, but it sends nothing while isLoaded stays true.
        loadPending = false;
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoAdClosed() {
    }

    @Override
    public void onRewarded(RewardItem reward) {
        // Forwards the reward to the hook, so subclasses need not implement the full listener.
        onRewardGranted();
    }

    /**
     * リワード広告の視聴が完了したときに呼び出されるフック。
     * サブクラスでオーバーライドして、ポイント加算等の処理を行う。
     */
    public void onRewardGranted() {
        // Override in subclass to grant reward
    }

    /**
     * Handlerの定期チェックで呼び出されるフック。
     * サブクラスでオーバーライドして使用する。
     */
    public void onAdCheckTick() {
        // Override in subclass
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // Clearing the flag lets the next tick, about a second later, retry the load if the
        // network is up.
        loadPending = false;
    }

    @Override
    public void onRewardedVideoCompleted() {
    }

    /**
     * 広告ライフサイクルのONRESUME。
     */
    public void resumeAds() {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.resume(context);
            // The check loop starts only here, so nothing is loaded automatically until the first
            // resume after initAds.
            startPeriodicCheck();
        }
    }

    /**
     * 広告ライフサイクルのONPAUSE。
     */
    public void pauseAds() {
        // Safe to call before initAds, because removing a runnable that was never posted has no
        // effect.
        handler.removeCallbacks(retryLoadRunnable);
        if (rewardedVideoAd != null) {
            rewardedVideoAd.pause(context);
        }
    }

    /**
     * 広告ライフサイクルのONDESTROY。
     */
    public void destroyAds() {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy(context);
        }
    }

    /**
     * 読み込み済みのリワード広告を表示する。
     */
    public void showRewardedAd() {
        // Does nothing when no ad is ready, so callers can use isRewardedLoaded to decide whether
        // to offer the reward.
        if (rewardedVideoAd != null && rewardedVideoAd.isLoaded()) {
            rewardedVideoAd.show();
        }
    }
}
