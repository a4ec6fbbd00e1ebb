/*
 * Wraps the Play Billing client for three one-time products. startConnection builds the client,
 * and setup leads to querySkuDetails, which stores each product's details and price. It then
 * chains into queryPurchases, which looks at owned purchases by tier: premium first, then
 * premium-from-plus, then plus. Matches are fed through onPurchasesUpdated, which acknowledges
 * purchases when needed and sets isPlus/isPremium. Those flags are written to default
 * SharedPreferences, and onPurchaseStateLoaded is called as a hook. The same onPurchasesUpdated
 * also receives results of purchases started by launchPurchase.
 */
package com.galratix.MemoPlayer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {
    /**
     * Null until startConnection runs. endConnection checks for that.
     */
    private BillingClient billingClient;
    private String plusPurchaseToken;
    private String premiumPurchaseToken;
    private String premiumFromPlusPurchaseToken;
    private int retryCount = 0;
    private Context context;
    /**
     * False from startConnection until the first purchase query finishes. refreshSkus does nothing
     * while it is false.
     */
    private boolean ready;
    private boolean isPlus = false;
    private boolean isPremium = false;
    private SkuDetails plusDetails = null;
    private SkuDetails premiumDetails = null;
    private SkuDetails premiumFromPlusDetails = null;
    /**
     * Once set it is never cleared on this object. While it is true, the lower tiers are skipped
     * in queryPurchases.
     */
    private boolean premiumOwned = false;
    private String pricePlus;
    private String pricePremium;
    private String pricePremiumFromPlus;
    private String pendingPurchase = "";

    public BillingManager(Context context) {
        this.context = context;
    }

    public SkuDetails getPlusDetails() {
        return plusDetails;
    }

    public SkuDetails getPremiumDetails() {
        return premiumDetails;
    }

    public SkuDetails getPremiumFromPlusDetails() {
        return premiumFromPlusDetails;
    }

    public boolean isPlus() {
        return isPlus;
    }

    public boolean isPremium() {
        return isPremium;
    }

    public String getPricePlus() {
        return pricePlus;
    }

    public String getPricePremium() {
        return pricePremium;
    }

    public String getPricePremiumFromPlus() {
        return pricePremiumFromPlus;
    }

    public void startConnection() {
        // Each call builds a new client. Passing this as the listener routes purchase results to
        // onPurchasesUpdated. The library requires enablePendingPurchases before build.
        billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        ready = false;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Runs on every setup callback without checking its result code. A failed setup
                // shows up as a non-zero code in the details query, which then stops the chain.
                querySkuDetails();
            }

            // Nothing reconnects here. The connection comes back only if startConnection is called
            // again.
            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    private void querySkuDetails() {
        // These SKU strings are compared again in the details callback and in both purchase
        // handlers, so any change must be made in all of them.
        List<String> skuList = new ArrayList<>();
        skuList.add("001_plus");
        skuList.add("002_premium");
        skuList.add("003_premium_from_plus");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList)
                .setType("inapp");
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailList) {
                // 0 is the library's OK code. On any other code no details are stored,
                // queryPurchases is not reached and ready stays false.
                if (billingResult.getResponseCode() == 0) {
                    // Each returned detail is matched by SKU. A SKU missing from the reply leaves
                    // its details and price null, which the getters then return.
                    for (int i = 0; i < skuDetailList.size(); i++) {
                        if (skuDetailList.get(i).getSku().equals("001_plus")) {
                            plusDetails = skuDetailList.get(i);
                            pricePlus = plusDetails.getPrice();
                        }
                        if (skuDetailList.get(i).getSku().equals("002_premium")) {
                            premiumDetails = skuDetailList.get(i);
                            pricePremium = premiumDetails.getPrice();
                        }
                        if (skuDetailList.get(i).getSku().equals("003_premium_from_plus")) {
                            premiumFromPlusDetails = skuDetailList.get(i);
                            pricePremiumFromPlus = premiumFromPlusDetails.getPrice();
                        }
                    }
                    // The purchase query is chained here, so it runs only after details were
                    // fetched successfully.
                    queryPurchases();
                }
            }
        });
    }

    public void queryPurchases() {
        billingClient.queryPurchasesAsync("inapp", new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> list) {
                // premium
                for (int i = 0; i < list.size(); i++) {
                    // On each match the whole list is passed to onPurchasesUpdated, not only this
                    // purchase. Every purchase in it, plus included, is looked at again each time.
                    for (int j = 0; j < list.get(i).getSkus().size(); j++) {
                        if (list.get(i).getSkus().get(j).equals("002_premium")) {
                            premiumPurchaseToken = list.get(i).getPurchaseToken();
                            onPurchasesUpdated(result, list);
                            // Purchase state 1 is PURCHASED in the library, so premiumOwned is set
                            // here only for a purchase in another state.
                            if (list.get(i).getPurchaseState() != 1) {
                                premiumOwned = true;
                            }
                        }
                    }
                }
                // premiumFromPlus
                if (!premiumOwned) {
                    for (int i = 0; i < list.size(); i++) {
                        for (int j = 0; j < list.get(i).getSkus().size(); j++) {
                            if (list.get(i).getSkus().get(j).equals("003_premium_from_plus")) {
                                premiumFromPlusPurchaseToken = list.get(i).getPurchaseToken();
                                onPurchasesUpdated(result, list);
                                if (list.get(i).getPurchaseState() != 1) {
                                    premiumOwned = true;
                                }
                            }
                        }
                    }
                }
                // plus
                if (!premiumOwned) {
                    for (int i = 0; i < list.size(); i++) {
                        for (int j = 0; j < list.get(i).getSkus().size(); j++) {
                            if (list.get(i).getSkus().get(j).equals("001_plus")) {
                                plusPurchaseToken = list.get(i).getPurchaseToken();
                                onPurchasesUpdated(result, list);
                            }
                        }
                    }
                }
                // Acknowledgement in onPurchasesUpdated is asynchronous. Flags for purchases that
                // still need acknowledging may change after this save, and their callback saves
                // again.
                ready = true;
                savePrefs();
                onPurchaseStateLoaded();
            }
        });
    }

    /**
     * context must be an Activity, or the cast throws ClassCastException. The response code is
     * thrown away, and the outcome arrives later in onPurchasesUpdated.
     */
    public void launchPurchase(SkuDetails skuDetails) {
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        billingClient.launchBillingFlow((Activity) context, billingFlowParams).getResponseCode();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A null list or a non-OK code, such as a user cancel, changes nothing.
        if (purchases == null) return;
        if (billingResult.getResponseCode() != 0) return;

        for (Purchase purchase : purchases) {
            // Only state 1 (PURCHASED) grants anything, so pending purchases are passed over until
            // a later update.
            if (purchase.getPurchaseState() != 1) continue;
            // An unacknowledged purchase gets its flag only after acknowledgement returns OK. Only
            // the first SKU of each purchase is checked, both premium SKUs set isPremium, and
            // flags are only ever set to true here.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        if (billingResult.getResponseCode() != 0) return;
                        if (purchase.getSkus().get(0).equals("001_plus")) isPlus = true;
                        if (purchase.getSkus().get(0).equals("002_premium")) isPremium = true;
                        if (purchase.getSkus().get(0).equals("003_premium_from_plus")) isPremium = true;
                        savePrefs();
                    }
                });
            } else {
                if (purchase.getSkus().get(0).equals("001_plus")) isPlus = true;
                if (purchase.getSkus().get(0).equals("002_premium")) isPremium = true;
                if (purchase.getSkus().get(0).equals("003_premium_from_plus")) isPremium = true;
                savePrefs();
            }
        }
    }

    /**
     * Empty hook, called at the end of each purchase query, for a subclass to override.
     */
    public void onPurchaseStateLoaded() {
    }

    private void savePrefs() {
        SharedPreferences.Editor editor;
        editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("isPlus", isPlus);
        editor.putBoolean("isPremium", isPremium);
        // commit writes at once, so the flags are on disk before this returns.
        editor.commit();
    }

    public void refreshSkus() {
        if (!ready) return;
        querySkuDetails();
    }

    public void onDisconnected() {

    }

    public void endConnection() {
        // Does nothing if startConnection was never called.
        if (billingClient != null)
            billingClient.endConnection();
    }

    // Base64-decodes the given text as UTF-8
    static String decodeBase64(String s) {
        if (s == null) {
            return null;
        }
        // s.getBytes() uses the platform default charset, and flag 0 is Base64.DEFAULT. Malformed
        // input makes Base64.decode throw IllegalArgumentException, which is not caught here.
        byte[] bytes = Base64.decode(s.getBytes(), 0);
        if (bytes == null) {
            return null;
        }
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    // XORs every character with the given key
    static String xorChars(String s, int key) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Applying this twice with the same key gives back the input. For example, 'A' (65) ^
            // 3 = 66 ('B'), and 66 ^ 3 = 65.
            chars[i] ^= key;
        }
        return String.valueOf(chars);
    }

}
