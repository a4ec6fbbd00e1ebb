/*
 * Shows the app's settings screen in one of three layouts, chosen from launch extras and recorded
 * as a media-type suffix ("Video", "Audio" or "Stream") on the keys that are kept per media type.
 * The flow runs onCreate, then setupPreferences (directly below Honeycomb, through
 * SettingsFragment.onCreate otherwise), then the polled initPrefsRunnable that wires click
 * listeners, then refreshSummaries. List-style entries open chooser activities by request code,
 * and onActivityResult copies each result into a summary that saveSummaries stores in the default
 * SharedPreferences. A change listener on those preferences calls refreshSummaries, which reloads
 * the stored summaries and reposts the refresh of the edit-text summaries.
 */
package com.galratix.MemoPlayer;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.galratix.MemoPlayer.consent.ConsentManager;

public class SettingPrefActivity extends PreferenceActivity {
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    //	!	セクション !	変数
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    SettingsFragment prefFragment;
    /**
     * Set to this in setupPreferences; initPrefsRunnable uses it for the premium check and for
     * both consent calls.
     */
    Context context;

    /**
     * The listener is held in a field because SharedPreferences keeps registered listeners only
     * weakly, so a listener referenced nowhere else could be collected and stop firing.
     */
    private SharedPreferences prefs;
    private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener;

    /**
     * All these screens stay null until initPrefsRunnable looks them up; onActivityResult,
     * saveSummaries and loadSummaries dereference them without checks, so those paths need the
     * wiring to have run first.
     */
    private PreferenceScreen noAdsPref, usefulPref, reviewPref, mailPref, sharePref, infoPref, privacyPolicyPref, resetAdsConsentPref;
    private PreferenceScreen dictionaryPref;
    private PreferenceScreen dictionary2Pref;
    private PreferenceScreen restoreDataPref;
    private PreferenceScreen twoSubtitlesPref, subtitleHtmlPref, cardOrderPref;
    private PreferenceScreen orderOnListPref, repeatOnListPref, choosePlayerPref, chooseCardPlayerPref, autoFuzzyPlayPref, autoFuzzyReviewPref;

    /**
     * Assigned twice during wiring, so after initPrefsRunnable it refers to the
     * "dateFilterForWord" checkbox; both checkboxes keep their own click listeners.
     */
    private CheckBoxPreference dateFilterPref;
    private EditTextPreference reviewLv1Pref, reviewLv2Pref, reviewLv3Pref, reviewLv4Pref, reviewLv5Pref;
    private EditTextPreference wordLv1Pref, wordLv2Pref, wordLv3Pref, wordLv4Pref, wordLv5Pref;

    /**
     * Appended to per-media keys, so "choosePlayer" with mediaType "Audio" reads and writes
     * "choosePlayerAudio".
     */
    String mediaType; //Video, Audio, Stream

    /**
     * Created while the activity is constructed on the main thread, so every runnable posted here
     * runs on the UI thread, where touching preferences is allowed.
     */
    private Handler handler = new Handler();
    /**
     * Taken from the "iFlagDirectChoose" extra; a value of 1 makes onResume open the player
     * chooser once, after which it is cleared.
     */
    private int directChooseFlag = 0;
    private boolean audioFlag = false;
    /**
     * Only the value 1 selects the stream layout; any other value falls through to the audio or
     * video choice.
     */
    private int streamFlag = 0;

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    //	!	セクション !	コルーチンのような処理(プリファレンスの拡張)
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    private ProgressDialog progressDialog;

    /**
     * Wires every interactive entry once the preference hierarchy can be found, then hides or
     * enables the consent-reset entry and finishes with refreshSummaries so the summaries reflect
     * stored values.
     */
    private Runnable initPrefsRunnable = new Runnable() {
        public void run() {
            // Waits for the layout by probing one per-media key and retrying every 100 ms; the
            // later lookups have no null checks, so each of the three layouts must define every
            // key used below.
            if (findPreference("shiftStartTimeMS" + mediaType) == null) {
                handler.postDelayed(this, 100L);
            } else {
                // Both dictionary entries open the same dictionary list activity, and only the
                // request code (234 or 345) tells onActivityResult which summary gets the returned
                // package and activity.
                dictionaryPref = (PreferenceScreen) findPreference("dictionary");
                dictionaryPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference prefClicked) {
                        Intent intent = new Intent(SettingPrefActivity.this, playActivity_listDictionary.class);
                        startActivityForResult(intent, 234);
                        return true;
                    }
                });
                dictionary2Pref = (PreferenceScreen) findPreference("dictionary2");
                dictionary2Pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference prefClicked) {
                        Intent intent = new Intent(SettingPrefActivity.this, playActivity_listDictionary.class);
                        startActivityForResult(intent, 345);
                        return true;
                    }
                });
                // Started without a result, so nothing is stored here when the restore screen
                // closes.
                restoreDataPref = (PreferenceScreen) findPreference("restoreData");
                restoreDataPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference prefClicked) {
                        Intent intent = new Intent(SettingPrefActivity.this, playActivity_listRestoreData.class);
                        startActivity(intent);
                        return true;
                    }
                });
                subtitleHtmlPref = (PreferenceScreen) findPreference("subtitleHtml" + mediaType);
                subtitleHtmlPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference prefClicked) {
                        // The list chooser takes its choices from "tmp/forLv.txt", so the file is
                        // written with this entry's list resource before the chooser starts; the
                        // chooser's "key.StringData" result comes back under request code 103.
                        MemoHelper.writeTextFile("tmp/forLv.txt", getString(R.string.preference_list_subtitleHtml), false);
                        Intent intent = new Intent(SettingPrefActivity.this, UtilActivity_file2lv.class);
                        startActivityForResult(intent, 103);
                        return true;
                    }
                });
                cardOrderPref = (PreferenceScreen) findPreference("cardOrder" + mediaType);
                cardOrderPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference prefClicked) {
                        MemoHelper.writeTextFile("tmp/forLv.txt", getString(R.string.preference_list_cardOrder), false);
                        Intent intent = new Intent(SettingPrefActivity.this, UtilActivity_file2lv.class);
                        startActivityForResult(intent, 104);
                        return true;
                    }
                });
                twoSubtitlesPref = (PreferenceScreen) findPreference("2subtitles" + mediaType);
                twoSubtitlesPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference prefClicked) {
                        MemoHelper.writeTextFile("tmp/forLv.txt", getString(R.string.preference_list_2subtitles), false);
                        Intent intent = new Intent(SettingPrefActivity.this, UtilActivity_file2lv.class);
                        startActivityForResult(intent, 456);
                        return true;
                    }
                });
                // Both fuzzy entries write the same list resource and differ only by request code,
                // 890 for play and 101 for review, which routes the result to the right summary.
                autoFuzzyPlayPref = (PreferenceScreen) findPreference("autoFuzzyPlay" + mediaType);
                autoFuzzyPlayPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference prefClicked) {
                        MemoHelper.writeTextFile("tmp/forLv.txt", getString(R.string.preference_list_autoFuzzy), false);
                        Intent intent = new Intent(SettingPrefActivity.this, UtilActivity_file2lv.class);
                        startActivityForResult(intent, 890);
                        return true;
                    }
                });
                autoFuzzyReviewPref = (PreferenceScreen) findPreference("autoFuzzyReview" + mediaType);
                autoFuzzyReviewPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference prefClicked) {
                        MemoHelper.writeTextFile("tmp/forLv.txt", getString(R.string.preference_list_autoFuzzy), false);
                        Intent intent = new Intent(SettingPrefActivity.this, UtilActivity_file2lv.class);
                        startActivityForResult(intent, 101);
                        return true;
                    }
                });
                orderOnListPref = (PreferenceScreen) findPreference("orderOnList" + mediaType);
                orderOnListPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference prefClicked) {
                        MemoHelper.writeTextFile("tmp/forLv.txt", getString(R.string.preference_list_orderOnList), false);
                        Intent intent = new Intent(SettingPrefActivity.this, UtilActivity_file2lv.class);
                        startActivityForResult(intent, 789);
                        return true;
                    }
                });
                repeatOnListPref = (PreferenceScreen) findPreference("repeatOnList" + mediaType);
                repeatOnListPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference prefClicked) {
                        MemoHelper.writeTextFile("tmp/forLv.txt", getString(R.string.preference_list_repeatOnList), false);
                        Intent intent = new Intent(SettingPrefActivity.this, UtilActivity_file2lv.class);
                        startActivityForResult(intent, 102);
                        return true;
                    }
                });
                // Request code 567 is shared with the direct launch in onResume, so both paths
                // land in the same choosePlayer result branch.
                choosePlayerPref = (PreferenceScreen) findPreference("choosePlayer" + mediaType);
                choosePlayerPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference prefClicked) {
                        Intent intent = new Intent(SettingPrefActivity.this, playActivity_listPlayer.class);
                        startActivityForResult(intent, 567);
                        return true;
                    }
                });
                chooseCardPlayerPref = (PreferenceScreen) findPreference("chooseCardPlayer" + mediaType);
                chooseCardPlayerPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference prefClicked) {
                        Intent intent = new Intent(SettingPrefActivity.this, playActivity_listCardPlayer.class);
                        startActivityForResult(intent, 678);
                        return true;
                    }
                });
                // Setting flagChangeInterval is the only effect of these clicks here; the checked
                // value itself is saved by the preference framework.
                dateFilterPref = (CheckBoxPreference) findPreference("dateFilterForReview");
                dateFilterPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference prefClicked) {
                        markIntervalChanged();
                        return true;
                    }
                });
                dateFilterPref = (CheckBoxPreference) findPreference("dateFilterForWord");
                dateFilterPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference prefClicked) {
                        markIntervalChanged();
                        return true;
                    }
                });
                // The interval flag is set on the click that opens the edit dialog, before any
                // value is entered, so it stays true even if the user then cancels the dialog.
                reviewLv1Pref = (EditTextPreference) findPreference("reviewLv1");
                reviewLv1Pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference prefClicked) {
                        markIntervalChanged();
                        return true;
                    }
                });
                reviewLv2Pref = (EditTextPreference) findPreference("reviewLv2");
                reviewLv2Pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference prefClicked) {
                        markIntervalChanged();
                        return true;
                    }
                });
                reviewLv3Pref = (EditTextPreference) findPreference("reviewLv3");
                reviewLv3Pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference prefClicked) {
                        markIntervalChanged();
                        return true;
                    }
                });
                reviewLv4Pref = (EditTextPreference) findPreference("reviewLv4");
                reviewLv4Pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference prefClicked) {
                        markIntervalChanged();
                        return true;
                    }
                });
                reviewLv5Pref = (EditTextPreference) findPreference("reviewLv5");
                reviewLv5Pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference prefClicked) {
                        markIntervalChanged();
                        return true;
                    }
                });
                wordLv1Pref = (EditTextPreference) findPreference("wordLv1");
                wordLv1Pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference prefClicked) {
                        markIntervalChanged();
                        return true;
                    }
                });
                wordLv2Pref = (EditTextPreference) findPreference("wordLv2");
                wordLv2Pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference prefClicked) {
                        markIntervalChanged();
                        return true;
                    }
                });
                wordLv3Pref = (EditTextPreference) findPreference("wordLv3");
                wordLv3Pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference prefClicked) {
                        markIntervalChanged();
                        return true;
                    }
                });
                wordLv4Pref = (EditTextPreference) findPreference("wordLv4");
                wordLv4Pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference prefClicked) {
                        markIntervalChanged();
                        return true;
                    }
                });
                wordLv5Pref = (EditTextPreference) findPreference("wordLv5");
                wordLv5Pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference prefClicked) {
                        markIntervalChanged();
                        return true;
                    }
                });

                // Starts the billing screen and expects no result, so this activity never reads
                // "isPremium" back after a purchase while it stays open.
                noAdsPref = (PreferenceScreen) findPreference("noads");
                noAdsPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference prefClicked) {
                        Intent intent = new Intent(getApplication(), billingActivity.class);
                        startActivity(intent);
                        return true;
                    }
                });
                // The useful, share and info entries all open TraActivity and differ only in the
                // "action" extra passed to it.
                usefulPref = (PreferenceScreen) findPreference("useful");
                usefulPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference prefClicked) {
                        Intent intent = new Intent(getApplication(), TraActivity.class);
                        intent.putExtra("action", "actionUseful");
                        startActivity(intent);
                        return true;
                    }
                });
                reviewPref = (PreferenceScreen) findPreference("review");
                reviewPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference prefClicked) {
                        // Opens the store listing through ACTION_VIEW, so the system picks
                        // whatever app handles that web address.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.galratix.MemoPlayer"));

                        startActivity(intent);
                        return true;
                    }
                });
                mailPref = (PreferenceScreen) findPreference("mail");
                mailPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference prefClicked) {


                        // ACTION_SENDTO with a mailto URI limits the handlers to email apps; the
                        // subject is the app name and the body starts empty.
                        Intent intent = new Intent();
                        intent.setAction(android.content.Intent.ACTION_SENDTO);
                        intent.setData(Uri.parse("mailto:contact@mail.example"));
                        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                        intent.putExtra(Intent.EXTRA_TEXT, "");
                        startActivity(intent);

                        return true;
                    }
                });
                sharePref = (PreferenceScreen) findPreference("share");
                sharePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference prefClicked) {
                        Intent intent = new Intent(getApplication(), TraActivity.class);
                        intent.putExtra("action", "actionShare");
                        startActivity(intent);
                        return true;
                    }
                });
                infoPref = (PreferenceScreen) findPreference("info");
                infoPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference prefClicked) {
                        Intent intent = new Intent(getApplication(), TraActivity.class);
                        intent.putExtra("action", "actionInfo");
                        startActivity(intent);
                        return true;
                    }
                });
                privacyPolicyPref = (PreferenceScreen) findPreference("privacyPolicy");
                privacyPolicyPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference prefClicked) {


                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://policy.example/privacy-policy"));
                        startActivity(intent);
                        return true;
                    }
                });

                // Premium users never see the consent-reset entry, whatever their stored consent
                // status is.
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isPremium", false)) {
                    resetAdsConsentPref = (PreferenceScreen) findPreference("resetAdsConsent");
                    PreferenceCategory prefCategoryPrivacy = (PreferenceCategory) findPreference("categoryPrivacy");
                    prefCategoryPrivacy.removePreference(resetAdsConsentPref);
                } else {
                    // UNKNOWN removes the entry, while NON_PERSONALIZED, PERSONALIZED and any
                    // other status keep it and attach the reset handler.
                    ConsentStatus consentStatus = ConsentInformation.getInstance(context).getConsentStatus();
                    switch (consentStatus) {
                        case UNKNOWN:
                            //EECでない→リセット許可しない
                            resetAdsConsentPref = (PreferenceScreen) findPreference("resetAdsConsent");
                            PreferenceCategory prefCategoryPrivacy = (PreferenceCategory) findPreference("categoryPrivacy");
                            prefCategoryPrivacy.removePreference(resetAdsConsentPref);
                            break;
                        case NON_PERSONALIZED:
                        case PERSONALIZED:
                        default:
                            //EEC地域である→リセット許可する
                            resetAdsConsentPref = (PreferenceScreen) findPreference("resetAdsConsent");
                            resetAdsConsentPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                                public boolean onPreferenceClick(Preference prefClicked) {
                                    // The stored status is cleared to UNKNOWN first, and then
                                    // ConsentManager.requestConsent is called with this context.
                                    ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.UNKNOWN);
                                    new ConsentManager(context).requestConsent();
                                    return true;
                                }
                            });
                    }
                }

                // Runs last, once every screen field is assigned, so loadSummaries can safely
                // dereference them.
                refreshSummaries();
            }
        }
    };

    /**
     * Shows each edit-text preference's current text as its summary; it polls on the same key as
     * initPrefsRunnable because it may be posted before the layout can be found.
     */
    private Runnable summaryRefreshRunnable = new Runnable() {
        public void run() {
            EditTextPreference pref = (EditTextPreference) findPreference("shiftStartTimeMS" + mediaType);
            //最初だけは軽く待たないといけない
            if (pref == null) {
                handler.postDelayed(this, 100L);
            } else {
                // getText returns the stored string, so a stored "500" shows "500" under the
                // title; an unset value leaves the summary empty.
                pref.setSummary(pref.getText());
                pref = (EditTextPreference) findPreference("shiftEndTimeMS" + mediaType);
                pref.setSummary(pref.getText());

                pref = (EditTextPreference) findPreference("shiftSrtStartTime" + mediaType);
                pref.setSummary(pref.getText());
                pref = (EditTextPreference) findPreference("shiftSrtEndTime" + mediaType);
                pref.setSummary(pref.getText());

                pref = (EditTextPreference) findPreference("noSubtitlePlayTimeMS" + mediaType);
                pref.setSummary(pref.getText());
                pref = (EditTextPreference) findPreference("reviewAutomaticallyQA" + mediaType);
                pref.setSummary(pref.getText());

                pref = (EditTextPreference) findPreference("subTitleSize" + mediaType);
                pref.setSummary(pref.getText());

                // EditTextPreference ここから
                pref = (EditTextPreference) findPreference("reviewLv1");
                // The review and word level keys have no media suffix, so all three layouts show
                // and edit the same values.
                pref.setSummary(pref.getText());
                pref = (EditTextPreference) findPreference("reviewLv2");
                pref.setSummary(pref.getText());
                pref = (EditTextPreference) findPreference("reviewLv3");
                pref.setSummary(pref.getText());
                pref = (EditTextPreference) findPreference("reviewLv4");
                pref.setSummary(pref.getText());
                pref = (EditTextPreference) findPreference("reviewLv5");
                pref.setSummary(pref.getText());
                pref = (EditTextPreference) findPreference("wordLv1");
                pref.setSummary(pref.getText());
                pref = (EditTextPreference) findPreference("wordLv2");
                pref.setSummary(pref.getText());
                pref = (EditTextPreference) findPreference("wordLv3");
                pref.setSummary(pref.getText());
                pref = (EditTextPreference) findPreference("wordLv4");
                pref.setSummary(pref.getText());
                pref = (EditTextPreference) findPreference("wordLv5");
                pref.setSummary(pref.getText());

                pref = (EditTextPreference) findPreference("autoFuzzyFontSizePlay" + mediaType);
                pref.setSummary(pref.getText());
                pref = (EditTextPreference) findPreference("autoFuzzyDisplayLinesPlay" + mediaType);
                pref.setSummary(pref.getText());
                pref = (EditTextPreference) findPreference("autoFuzzyDisplayWidthPlay" + mediaType);
                pref.setSummary(pref.getText());

                pref = (EditTextPreference) findPreference("autoFuzzyFontSizeReview" + mediaType);
                pref.setSummary(pref.getText());
                pref = (EditTextPreference) findPreference("autoFuzzyDisplayLinesReview" + mediaType);
                pref.setSummary(pref.getText());
                pref = (EditTextPreference) findPreference("autoFuzzyDisplayWidthReview" + mediaType);
                pref.setSummary(pref.getText());
                pref = (EditTextPreference) findPreference("skipSienceCriteriaVolume" + mediaType);
                pref.setSummary(pref.getText());
            }
        }
    };

    /**
     * Posted by onKeyDown so that finish runs after the back-key event returns, leaving the
     * spinner on screen in the meantime.
     */
    private Runnable finishRunnable = new Runnable() {
        public void run() {
            finish();
        }
    };
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    //	!	セクション !	内部関数 (プリファレンス用)
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    private void setupPreferences() {
        // Loads the layout that matches the flags, registers the change listener and posts the
        // wiring; on Honeycomb and later it is called from SettingsFragment.onCreate, so
        // currentFragment must already be set.
        context = this;

        // Same precedence as mediaType: stream first, then audio, then video.
        if (streamFlag == 1) {
            addPreferencesFromResource(R.xml.preference_stream); //ストリームプリファレンス
        } else if (audioFlag) {
            addPreferencesFromResource(R.xml.preference_audio); //音声プリファレンス
        } else {
            addPreferencesFromResource(R.xml.preference); //映像プリファレンス
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Every committed change to the default preferences, including those written by this
        // class, triggers refreshSummaries.
        prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                refreshSummaries();
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(prefChangeListener);
        // The wiring is posted rather than run inline, so it happens after the current creation
        // call returns.
        schedulePreferenceSetup();
    }

    /**
     * Routes to the deprecated activity method below Honeycomb and to the static currentFragment
     * otherwise, so callers never need to know which host holds the hierarchy.
     */
    @SuppressWarnings("deprecation")
    public void addPreferencesFromResource(int id) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            super.addPreferencesFromResource(id);
        } else {
            currentFragment.addPreferencesFromResource(id);
        }
    }

    /**
     * Uses the same routing as addPreferencesFromResource; on Honeycomb and later it returns null
     * until currentFragment has a loaded hierarchy, which the polling runnables rely on.
     */
    @SuppressWarnings("deprecation")
    public Preference findPreference(CharSequence key) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return super.findPreference(key);
        } else {
            return currentFragment.findPreference(key);
        }
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    //	!	セクション !	各画面のイベント
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        // Reads the launch extras into the three flags; the missing-extra defaults 0, false and 0
        // give the video layout.
        Intent intent = getIntent();
        directChooseFlag = intent.getIntExtra("iFlagDirectChoose", 0);
        audioFlag = intent.getBooleanExtra("flagAudio", false);
        streamFlag = intent.getIntExtra("iFlagStream", 0);

        // For example, iFlagStream 1 with flagAudio true gives "Stream", and iFlagStream 0 with
        // flagAudio true gives "Audio".
        if (streamFlag == 1) {
            mediaType = "Stream";
        } else if (audioFlag) {
            mediaType = "Audio";
        } else {
            mediaType = "Video";
        }

        // The flags are stored so that loadSummaries, which reads them back from preferences
        // rather than from the intent, derives the same mediaType.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("iFlagStream", streamFlag);
        editor.putBoolean("flagAudio", audioFlag);
        editor.commit();
        // A recreated activity gets its restored SettingsFragment back inside super.onCreate,
        // which runs setupPreferences at once, so the flags above must be read first.
        super.onCreate(savedInstanceState);

        // Any dialog left over from an earlier instance is dismissed before a fresh one is created
        // for onKeyDown to show.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(this);
        // Below Honeycomb the preferences are attached to the activity itself; otherwise a new
        // SettingsFragment replaces the content view, and its onCreate continues the setup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            setupPreferences();
        } else {
            prefFragment = new SettingsFragment();
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, prefFragment).commit();
        }
    }

    /**
     * Exists only to host the hierarchy on Honeycomb and later; its onCreate registers itself as
     * currentFragment and hands control back to the owning activity.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SettingsFragment extends PreferenceFragment {
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Assigned before setupPreferences because that method loads the XML and looks up keys
            // through currentFragment.
            currentFragment = this;
            ((SettingPrefActivity) getActivity()).setupPreferences();
        }
    }

    /**
     * Static, so it always refers to the most recently created SettingsFragment, whichever
     * activity instance owns it.
     */
    static public SettingsFragment currentFragment;

    /**
     * Handles only RESULT_OK; any other result code, such as a cancelled chooser, leaves every
     * summary and stored value as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case RESULT_OK: {
                String selectStr;
                String keyStr;
                switch (requestCode) {
                    case 234: {
                        Bundle bundle = data.getExtras();
                        // The two returned strings are joined with a newline, so package "a.b" and
                        // activity "a.b.Main" give the summary "a.b\na.b.Main", which
                        // saveSummaries then stores under "dictionary".
                        keyStr = bundle.getString("key.appPackage") + "\n" + bundle.getString("key.appActivity");
                        dictionaryPref.setSummary(keyStr);
                        saveSummaries();
                        break;
                    }
                    case 345: { // 辞書設定2
                        Bundle bundle = data.getExtras();
                        keyStr = bundle.getString("key.appPackage") + "\n" + bundle.getString("key.appActivity");
                        dictionary2Pref.setSummary(keyStr);
                        saveSummaries();
                        break;
                    }
                    case 456:
                        // Each list chooser returns its choice under "key.StringData"; the request
                        // code alone decides which screen's summary receives it.
                        selectStr = data.getExtras().getString("key.StringData");
                        twoSubtitlesPref.setSummary(selectStr);
                        saveSummaries();
                        break;
                    case 101:
                        selectStr = data.getExtras().getString("key.StringData");
                        autoFuzzyReviewPref.setSummary(selectStr);
                        saveSummaries();
                        break;
                    case 890:
                        selectStr = data.getExtras().getString("key.StringData");
                        autoFuzzyPlayPref.setSummary(selectStr);
                        saveSummaries();
                        break;
                    case 789:
                        selectStr = data.getExtras().getString("key.StringData");
                        orderOnListPref.setSummary(selectStr);
                        saveSummaries();
                        break;
                    case 102:
                        selectStr = data.getExtras().getString("key.StringData");
                        repeatOnListPref.setSummary(selectStr);
                        saveSummaries();
                        break;
                    case 103:
                        selectStr = data.getExtras().getString("key.StringData");
                        subtitleHtmlPref.setSummary(selectStr);
                        saveSummaries();
                        break;
                    case 104:
                        selectStr = data.getExtras().getString("key.StringData");
                        cardOrderPref.setSummary(selectStr);
                        saveSummaries();
                        break;
                    case 567: {
                        // The two player choosers use their own result keys, "key.choosePlayer"
                        // and "key.chooseCardPlayer", instead of "key.StringData".
                        String nameStr = data.getExtras().getString("key.choosePlayer");
                        choosePlayerPref.setSummary(nameStr);
                        saveSummaries();
                        break;
                    }
                    case 678: {
                        String nameStr = data.getExtras().getString("key.chooseCardPlayer");
                        chooseCardPlayerPref.setSummary(nameStr);
                        saveSummaries();
                        break;
                    }
                }
            }
        }
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    //	!	セクション !	物理キー操作
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    public boolean onKeyDown(int iKeyCode, KeyEvent event) {
        // Back shows a cancelable spinner and posts finishRunnable instead of passing the key on;
        // returning false reports the event as not consumed.
        if (iKeyCode == KeyEvent.KEYCODE_BACK) {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.show();
            handler.postDelayed(finishRunnable, 0);

            return false;
        }

        // キーイベントを横取りしない場合は親に任せて通常処理
        return super.onKeyDown(iKeyCode, event);
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    //	!	セクション !	起動/終了/再生
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    protected void onResume() {
        super.onResume();
        // The flag is cleared before launching, so returning from the chooser, which resumes this
        // activity again, does not open it a second time.
        if (directChooseFlag == 1) {
            // 直接 playActivity_listPlayer に飛んでもらう
            directChooseFlag = 0;
            Intent intent = new Intent(this, playActivity_listPlayer.class);
            startActivityForResult(intent, 567);
        }
    }

    protected void onPause() {
        super.onPause();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Pending polls and refreshes are dropped so that none of them runs while the activity is
        // paused; onResume does not post them again.
        handler.removeCallbacks(summaryRefreshRunnable);
        handler.removeCallbacks(initPrefsRunnable);
    }

    /**
     * Sets "flagChangeInterval" to true and never clears it; this class only raises the flag.
     */
    private void markIntervalChanged() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("flagChangeInterval", true); // 間隔が変更されたかどうかをtrue
        editor.commit();
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    //	!	セクション !	プリファレンス設定値ロード/セーブ
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    private void saveSummaries() {
        // Stores the summary text of every list-style screen, not only the one that just changed,
        // and skips any screen whose summary is null.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();

        // The dictionary keys carry no media suffix, so one dictionary choice applies to all three
        // layouts.
        if (dictionaryPref.getSummary() != null) editor.putString("dictionary", dictionaryPref.getSummary().toString());
        if (dictionary2Pref.getSummary() != null)
            editor.putString("dictionary2", dictionary2Pref.getSummary().toString());
        if (subtitleHtmlPref.getSummary() != null)
            editor.putString("subtitleHtml" + mediaType, subtitleHtmlPref.getSummary().toString());
        if (cardOrderPref.getSummary() != null)
            editor.putString("cardOrder" + mediaType, cardOrderPref.getSummary().toString());
        if (twoSubtitlesPref.getSummary() != null)
            editor.putString("2subtitles" + mediaType, twoSubtitlesPref.getSummary().toString());
        if (autoFuzzyPlayPref.getSummary() != null)
            editor.putString("autoFuzzyPlay" + mediaType, autoFuzzyPlayPref.getSummary().toString());
        if (autoFuzzyReviewPref.getSummary() != null)
            editor.putString("autoFuzzyReview" + mediaType, autoFuzzyReviewPref.getSummary().toString());

        if (choosePlayerPref.getSummary() != null)
            editor.putString("choosePlayer" + mediaType, choosePlayerPref.getSummary().toString());
        if (chooseCardPlayerPref.getSummary() != null)
            editor.putString("chooseCardPlayer" + mediaType, chooseCardPlayerPref.getSummary().toString());
        if (orderOnListPref.getSummary() != null)
            editor.putString("orderOnList" + mediaType, orderOnListPref.getSummary().toString());
        if (repeatOnListPref.getSummary() != null)
            editor.putString("repeatOnList" + mediaType, repeatOnListPref.getSummary().toString());

        // This commit fires the change listener, so refreshSummaries runs and loadSummaries reads
        // back the values just written.
        editor.commit();
    }

    /**
     * Rebuilds mediaType from the stored flags, then shows each stored list summary; for most list
     * entries an empty or missing value is replaced by its resource default, which is shown and
     * written back.
     */
    private void loadSummaries() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String str;
        // Read from preferences instead of the fields, so the value written in onCreate decides
        // the media suffix here.
        audioFlag = prefs.getBoolean("flagAudio", false);
        streamFlag = prefs.getInt("iFlagStream", 0);

        if (streamFlag == 1) {
            mediaType = "Stream";
        } else if (audioFlag) {
            mediaType = "Audio";
        } else {
            mediaType = "Video";
        }

        try {
            // A stored empty string counts as unset: the dictionary summaries stay as they are,
            // and the other entries get their defaults.
            str = prefs.getString("dictionary", "");
            if (!str.equals("")) dictionaryPref.setSummary(str);

            str = prefs.getString("dictionary2", "");
            if (!str.equals("")) dictionary2Pref.setSummary(str);

            str = prefs.getString("subtitleHtml" + mediaType, "");
            if (!str.equals("")) {
                subtitleHtmlPref.setSummary(str);
            } else {
                str = getString(R.string.preference_default_subtitleHtml);
                subtitleHtmlPref.setSummary(str);

                // This commit also fires the change listener and re-enters refreshSummaries; the
                // nested pass finds the default already stored, so it writes nothing for this key
                // and the recursion stops.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("subtitleHtml" + mediaType, str);
                editor.commit();
            }

            str = prefs.getString("cardOrder" + mediaType, "");
            if (!str.equals("")) {
                cardOrderPref.setSummary(str);
            } else {
                str = getString(R.string.preference_default_cardOrder);
                cardOrderPref.setSummary(str);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("cardOrder" + mediaType, str);
                editor.commit();
            }

            str = prefs.getString("2subtitles" + mediaType, "");
            if (!str.equals("")) {
                twoSubtitlesPref.setSummary(str);
            } else {
                str = getString(R.string.preference_default_2subtitles);
                twoSubtitlesPref.setSummary(str);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("2subtitles" + mediaType, str);
                editor.commit();
            }
            str = prefs.getString("autoFuzzyPlay" + mediaType, "");
            if (!str.equals("")) {
                autoFuzzyPlayPref.setSummary(str);
            } else {
                str = getString(R.string.preference_default_autoFuzzy);
                // Only the audio layout, meaning not stream and audioFlag set, takes the
                // audio-specific play default, the one the player falls back to for audio.
                if (streamFlag == 1 || !audioFlag) {
                } else {
                    str = getString(R.string.preference_default_autoFuzzyAudio);
                }
                autoFuzzyPlayPref.setSummary(str);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("autoFuzzyPlay" + mediaType, str);
                editor.commit();
            }

            str = prefs.getString("autoFuzzyReview" + mediaType, "");
            if (!str.equals("")) {
                autoFuzzyReviewPref.setSummary(str);
            } else {
                str = getString(R.string.preference_default_autoFuzzy);
                autoFuzzyReviewPref.setSummary(str);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("autoFuzzyReview" + mediaType, str);
                editor.commit();
            }

            str = prefs.getString("choosePlayer" + mediaType, "");
            if (!str.equals("")) {
                choosePlayerPref.setSummary(str);
            } else {
                str = getString(R.string.preference_default_choosePlayer);
                choosePlayerPref.setSummary(str);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("choosePlayer" + mediaType, str);
                editor.commit();
            }

            str = prefs.getString("chooseCardPlayer" + mediaType, "");
            if (!str.equals("")) {
                chooseCardPlayerPref.setSummary(str);
            } else {
                str = getString(R.string.preference_default_chooseCardPlayer);
                chooseCardPlayerPref.setSummary(str);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("chooseCardPlayer" + mediaType, str);
                editor.commit();
            }

            str = prefs.getString("orderOnList" + mediaType, "");
            if (!str.equals("")) {
                orderOnListPref.setSummary(str);
            } else {
                str = getString(R.string.preference_default_orderOnList);
                orderOnListPref.setSummary(str);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("orderOnList" + mediaType, str);
                editor.commit();
            }

            str = prefs.getString("repeatOnList" + mediaType, "");
            if (!str.equals("")) {
                repeatOnListPref.setSummary(str);
            } else {
                str = getString(R.string.preference_default_repeatOnList);
                repeatOnListPref.setSummary(str);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("repeatOnList" + mediaType, str);
                editor.commit();
            }

        } catch (IllegalArgumentException e) {  //値が無い場合
            // Either caught exception stops the loading at the failing key; summaries set before
            // it keep their new text and the rest keep their previous text.
            e.printStackTrace();
        } catch (IllegalStateException e) {
            //何も表示せず
            e.printStackTrace();
        }
    }

    /**
     * Removing before posting keeps at most one wiring pass pending, even when setupPreferences
     * runs more than once.
     */
    private void schedulePreferenceSetup() {
        handler.removeCallbacks(initPrefsRunnable);
        handler.postDelayed(initPrefsRunnable, 0);
    }

    /**
     * Loads the list summaries at once, then reposts the edit-text refresh with remove-then-post,
     * so several changes in a row queue only a single refresh.
     */
    private void refreshSummaries() {
        loadSummaries();
        handler.removeCallbacks(summaryRefreshRunnable);
        handler.postDelayed(summaryRefreshRunnable, 0);
    }
}
