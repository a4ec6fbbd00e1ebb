/*
 * Shows the purchase page for the Plus and Premium options. onCreate binds and blanks the views,
 * then starts a BillingManager whose purchase-state callback posts to the main-thread Handler and
 * picks the premium, plus or free layout, in that order of precedence. The buy buttons launch the
 * matching purchase, using the upgrade product when the user already has Plus. The connection
 * follows the lifecycle: SKUs are refreshed on resume, onDisconnected is called on pause and the
 * connection ends on destroy.
 */
package com.galratix.MemoPlayer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class billingActivity extends Activity {

    BillingManager billing;

    private TextView optionListText, fullPriceText, recommendedPriceText, recommendedOptionText, fullOptionText;
    private LinearLayout recommendedLayout, fullLayout;
    private Handler handler;
    private Activity activity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);
        activity = this;
        // Created on the main thread, so anything posted to it runs where views may be changed.
        handler = new Handler();

        optionListText = (TextView)findViewById(R.id.txYourOptionList);
        fullPriceText = (TextView)findViewById(R.id.txPriceFull);
        recommendedPriceText = (TextView)findViewById(R.id.txPriceRecommended);
        fullOptionText = (TextView)findViewById(R.id.txOptionFull);
        recommendedOptionText = (TextView)findViewById(R.id.txOptionRecommended);
        fullLayout = (LinearLayout)findViewById(R.id.ll1);
        recommendedLayout = (LinearLayout)findViewById(R.id.ll2);
        // Views stay blank until the purchase state arrives, so no prices show before they are
        // loaded.
        clearViews();

		//---- 購入管理 -------------------------
        billing = new BillingManager(this){
            @Override
            public void onPurchaseStateLoaded() {
                // Posting runs the view updates on the Handler's main thread, whatever thread
                // calls onPurchaseStateLoaded.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // isPremium is checked before isPlus, so a user with both is shown the
                        // premium view.
                        if(isPremium()){
                            showPremiumOptions();
                        }
                        else if(isPlus()){
                            showPlusOptions();
                        }
                        else{
                            showFreeOptions();
                        }
                        if(isPremium()){
                            ExplainGuide guide = new ExplainGuide(activity){
                                @Override
                                public void onDismiss(){

                                }
                            };
                            guide.showTextTip("4m", "left",
                                    getString(R.string.view_billing_youAreFull),
                                    R.id.rlRoot, R.id.rlRoot, 20, true, 100);
                            // clearCache(true) also deletes the WebView disk cache, which all
                            // WebViews of the app share.
                            WebView wv = new WebView(activity);
                            wv.clearCache(true);
                        }
                    }
                });
            }
        };
        billing.startConnection();

    }

    private void clearViews(){
        optionListText.setText("");
        recommendedPriceText.setText("");
        fullPriceText.setText("");
        recommendedOptionText.setVisibility(View.INVISIBLE);
        fullOptionText.setVisibility(View.INVISIBLE);
        fullLayout.setVisibility(View.INVISIBLE);
        recommendedLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Free users see both offers, with the Plus and Premium prices from billing.
     */
    private void showFreeOptions(){
        optionListText.setText(getString(R.string.view_billing_yourOption_free));
        recommendedOptionText.setVisibility(View.VISIBLE);
        fullOptionText.setVisibility(View.VISIBLE);
        fullLayout.setVisibility(View.VISIBLE);
        recommendedLayout.setVisibility(View.VISIBLE);
        recommendedPriceText.setText(billing.getPricePlus());
        fullPriceText.setText(billing.getPricePremium());
    }

    /**
     * For a Plus user the full price text gets the upgrade price from Plus rather than the full
     * Premium price.
     */
    private void showPlusOptions(){
        optionListText.setText(getString(R.string.view_billing_yourOption_plus));
        recommendedOptionText.setVisibility(View.INVISIBLE);
        fullOptionText.setVisibility(View.VISIBLE);
        fullLayout.setVisibility(View.INVISIBLE);
        recommendedLayout.setVisibility(View.VISIBLE);
        fullPriceText.setText(billing.getPricePremiumFromPlus());
    }

    /**
     * Premium hides every offer, leaving only the option label.
     */
    private void showPremiumOptions(){
        optionListText.setText(getString(R.string.view_billing_yourOption_premium));
        recommendedOptionText.setVisibility(View.INVISIBLE);
        fullOptionText.setVisibility(View.INVISIBLE);
        fullLayout.setVisibility(View.INVISIBLE);
        recommendedLayout.setVisibility(View.INVISIBLE);
    }

    public void btnClick_detailRecommended(View v) {
        ExplainGuide guide = new ExplainGuide(this);
        guide.showTextTip("4m", "left",
                getString(R.string.view_billing_detail_plus, 2),
                R.id.rlRoot, R.id.rlRoot, 20, true, 100);
    }

    public void btnClick_buyRecommended(View v){
        billing.launchPurchase(billing.getPlusDetails());
    }

    /**
     * A Plus user is shown the upgrade text, with the full Premium price as a format argument;
     * others get the plain Premium text.
     */
    public void btnClick_detailFull(View v) {
        ExplainGuide guide = new ExplainGuide(this);
        if(billing.isPlus()){
            guide.showTextTip("4m", "left",
                    getString(R.string.view_billing_detail_premiumFromPlus, 2, billing.getPricePremium()),
                    R.id.rlRoot, R.id.rlRoot, 20, true, 100);
        }
        else{
            guide.showTextTip("4m", "left",
                    getString(R.string.view_billing_detail_premium, 2),
                    R.id.rlRoot, R.id.rlRoot, 20, true, 100);
        }
    }

    /**
     * Uses the same isPlus test as btnClick_detailFull, so the purchase matches the text the user
     * read.
     */
    public void btnClick_buyFull(View v){
        if(billing.isPlus()) {
            billing.launchPurchase(billing.getPremiumFromPlusDetails());
        }else{
            billing.launchPurchase(billing.getPremiumDetails());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(billing != null){
            billing.refreshSkus();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(billing != null){
            billing.onDisconnected();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(billing != null){
            billing.endConnection();
        }
    }
}
