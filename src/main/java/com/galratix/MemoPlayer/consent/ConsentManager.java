/*
 * Asks the consent SDK for the user's consent status. Users in the EEA or of unknown location who
 * have not yet chosen personalized or non-personalized ads get a consent form, shown as soon as it
 * finishes loading. Users with the "isPremium" preference set skip the whole flow. The form is
 * held in a field because the load listener built by buildConsentForm reads that field back to
 * call show.
 */
package com.galratix.MemoPlayer.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.galratix.MemoPlayer.R;

import java.net.MalformedURLException;
import java.net.URL;

public class ConsentManager
{
    private Context context;

    private ConsentForm consentForm;

    public ConsentManager(Context context)
    {
        this.context = context;
    }

    public void requestConsent()
    {
        ConsentInformation consentInfo = ConsentInformation.getInstance(context);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Premium users return before any consent request is made, so no form is ever built for
        // them.
        if(prefs.getBoolean("isPremium", false))
            return;

        consentInfo.requestConsentInfoUpdate(new String[] {context.getString(R.string.publisherIds)}, new ConsentInfoUpdateListener()
        {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus)
            {
                if (ConsentInformation.getInstance(context.getApplicationContext()).isRequestLocationInEeaOrUnknown())
                {
                    switch (consentStatus)
                    {
                        case PERSONALIZED:
                        case NON_PERSONALIZED:
                            break;
                        // Any other status, such as UNKNOWN, lands here and brings up the form.
                        default:
                            // The field is assigned before load so that onConsentFormLoaded, which
                            // calls show on this same field, finds it set.
                            consentForm = buildConsentForm(context);

                            consentForm.load();
                            break;
                    }
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription)
            {}
        });
    }

    private ConsentForm buildConsentForm(final Context context)
    {
        URL privacyUrl = null;
        try
        {
            // A malformed URL is swallowed and leaves privacyUrl null; that null is what goes to
            // the builder.
            privacyUrl = new URL(context.getString(R.string.privacy_policy_url));
        }
        catch (MalformedURLException ex)
        {}

        ConsentForm form = new ConsentForm.Builder(context, privacyUrl)
                .withListener(new ConsentFormListener()
                {
                    @Override
                    public void onConsentFormLoaded()
                    {
                        consentForm.show();
                    }

                    @Override
                    public void onConsentFormOpened()
                    {
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree)
                    {
                    }

                    @Override
                    public void onConsentFormError(String errorDescription)
                    {
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();
        return form;
    }
}
