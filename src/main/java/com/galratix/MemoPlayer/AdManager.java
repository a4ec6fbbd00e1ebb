/*
 * Loads one AdMob banner from the host Activity's layout and passes lifecycle and visibility calls
 * on to it. initAds must run first because it sets adView; until then every other method does
 * nothing, since each checks for null. The ad request depends on the stored consent status:
 * personalized for PERSONALIZED, or for UNKNOWN outside the EEA, and non-personalized in every
 * other case.
 */
package com.galratix.MemoPlayer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

/**
 * メインのバナー広告（AdMob, adView）を管理するマネージャークラス。
 */
public class AdManager {

    private Context context;
    private AdView adView;

    /**
     * The context must be an Activity, because initAds casts it to find the ad view.
     */
    public AdManager(Context context) {
        this.context = context;
    }

    /**
     * バナー広告を読み込む。
     * 同意状態（ConsentInformation）に応じて、パーソナライズド or 非パーソナライズド広告を配信する。
     */
    public void initAds() {
        // The SDK is initialized with the app id before the banner is looked up and loaded.
        MobileAds.initialize(context, context.getString(R.string.ad_app_id));
        adView = ((Activity) context).findViewById(R.id.adView);

        AdRequest adRequest;
        switch (ConsentInformation.getInstance(context).getConsentStatus()) {
            case PERSONALIZED:
                adRequest = new AdRequest.Builder().build();
                break;
            case UNKNOWN:
                // Outside the EEA nobody is asked and UNKNOWN stays; in the EEA it means no answer yet.
                if (!ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()) {
                    adRequest = new AdRequest.Builder().build();
                    break;
                }
            // An UNKNOWN status inside the EEA, or where the location is unknown, has no break and
            // so falls through to here.
            default:
                Bundle extras = new Bundle();
                // The "npa" extra set to "1" asks AdMob for non-personalized ads.
                extras.putString("npa", "1");
                adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
                break;
        }
        adView.loadAd(adRequest);
    }

    /** バナー広告の再開 */
    public void resumeAds() {
        // Before initAds, adView is null, so this call and the four below do nothing.
        if (adView != null) adView.resume();
    }

    /** バナー広告の一時停止 */
    public void pauseAds() {
        if (adView != null) adView.pause();
    }

    /** バナー広告の破棄 */
    public void destroyAds() {
        if (adView != null) adView.destroy();
    }

    /** バナー広告を表示 */
    public void showAd() {
        if (adView != null) adView.setVisibility(View.VISIBLE);
    }

    /** バナー広告を非表示 */
    public void hideAd() {
        if (adView != null) adView.setVisibility(View.GONE);
    }
}
