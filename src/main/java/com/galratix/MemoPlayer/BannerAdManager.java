/*
 * Loads an AdMob banner into the view with id adView2 of the hosting Activity and passes lifecycle
 * and visibility calls on to it. loadBannerAd has to run first: it initializes the ads SDK, looks
 * up the view and builds a personalized or non-personalized request from the stored consent
 * status. The other methods act on the same bannerAdView field and do nothing while it is still
 * null.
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
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * バナー広告（AdMob）を管理するマネージャークラス。
 */
public class BannerAdManager {

    private Context context;
    private FirebaseAnalytics analytics;
    private AdView bannerAdView;

    public BannerAdManager(Context context) {
        this.context       = context;
    }

    /**
     * バナー広告を読み込む。
     * 同意状態（ConsentInformation）に応じて、パーソナライズド or 非パーソナライズド広告を配信する。
     */
    public void loadBannerAd() {
        analytics = FirebaseAnalytics.getInstance(context);

        MobileAds.initialize(context, context.getString(R.string.ad_app_id));
        // The cast requires the Context given to the constructor to be an Activity whose current
        // layout holds adView2; any other Context throws ClassCastException here, and a layout
        // without the view makes loadAd below throw NullPointerException.
        bannerAdView = ((Activity) context).findViewById(R.id.adView2);

        AdRequest adRequest;
        switch (ConsentInformation.getInstance(context).getConsentStatus()) {
            // UNKNOWN consent is treated like PERSONALIZED outside the EEA, where nobody is asked, so a
            // plain request is sent; in the EEA it means no answer yet and falls through to "npa".
            case PERSONALIZED:
                adRequest = new AdRequest.Builder().build();
                break;
            case UNKNOWN:
                if (!ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()) {
                    adRequest = new AdRequest.Builder().build();
                    break;
                }
            default:
                Bundle extras = new Bundle();
                // The npa extra set to 1 and passed through AdMobAdapter requests non-personalized
                // ads; this branch handles NON_PERSONALIZED and also UNKNOWN when the location is
                // in the EEA or cannot be determined.
                extras.putString("npa", "1");
                adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
                break;
        }
        bannerAdView.loadAd(adRequest);
    }

    /** バナー広告の再開 */
    public void resumeBanner() {
        if (bannerAdView != null) bannerAdView.resume();
    }

    /** バナー広告の一時停止 */
    public void pauseBanner() {
        if (bannerAdView != null) bannerAdView.pause();
    }

    /** バナー広告の破棄 */
    public void destroyBanner() {
        if (bannerAdView != null) bannerAdView.destroy();
    }

    /** バナー広告を表示 */
    public void showBanner() {
        if (bannerAdView != null) bannerAdView.setVisibility(View.VISIBLE);
    }

    /** バナー広告を非表示 */
    public void hideBanner() {
        if (bannerAdView != null) bannerAdView.setVisibility(View.GONE);
    }
}
