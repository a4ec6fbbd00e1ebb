/*
 * Acts as the app's start screen: a four-page ViewPager of memo modes with launch buttons, banner
 * and rewarded ads, a billing connection, a storage-permission check and milestone analytics. Each
 * onResume rebuilds state in a fixed order: permission, folders, stored preferences, usage totals,
 * an ad level derived from those totals, then directory scans whose match flags go into a new
 * MemoPagerAdapter. For non-premium users it then starts checkAdsRunnable on mainHandler. That
 * runnable reposts itself every second and creates the banner and rewarded ad managers through
 * showBannerRunnable and loadRewardedAdRunnable. These runnables share one progressDialog field
 * and the membership flags, and onPause removes them from the queue and saves the current page for
 * the next onResume.
 */
package com.galratix.MemoPlayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Hosts an image viewer through ImageViewerHost and receives AlertDialogFragment button callbacks,
 * of which only request code 111 from bClick_getReward leads to any action.
 */
public class MainFragment extends FragmentActivity implements com.galratix.MemoPlayer.dialog.ImageViewerHost, AlertDialogFragment.DialogCallback
{
    // UI & ナビゲーション
    private Intent launchIntent;           // 次画面へ遷移する際に使う Intent
    /**
     * One spinner is shared by launchWithOptionalProgress, checkAdsRunnable, showBannerRunnable
     * and loadRewardedAdRunnable; each code path that creates a new one first dismisses any
     * instance still showing, and onPause dismisses it too.
     */
    private ProgressDialog progressDialog; // 画面遷移前のローディング表示
    /**
     * Created during field initialisation on the thread that builds the activity, so runnables
     * posted here run on the main looper; onPause removes launchRunnable and the three ad
     * runnables from it.
     */
    private Handler mainHandler = new Handler(); // UIスレッドで遅延実行したい処理のためのHandler
    /**
     * Created in onCreate; the billing callback posts its view and flag changes through it so they
     * run on the looper that created it.
     */
    private Handler uiHandler;             // 購入状態の反映をUIスレッドで行うためのHandler
    /**
     * Its text is refreshed on every tick by the rewarded manager's onAdCheckTick, and it is shown
     * or hidden together with rewardButton.
     */
    private TextView remainingTimeText;    // 広告残り時間表示用テキスト
    /**
     * Page indices 0 to 3 drive the mode buttons and ad placement; index 1 is the status page, the
     * only page where the sub banner can appear and where the reward button can appear while memo
     * time remains.
     */
    private ViewPager pager;               // メモ処理画面を切り替えるViewPager

    // メモ機能・状態フラグ
    boolean videoMemoMatched = true;       // 動画メモと照合できたか
    /**
     * These match flags are set by the scan methods in onResume, or all forced false without
     * storage permission, and are passed by value to MemoPagerAdapter, so a later change reaches
     * the pages only at the next onResume.
     */
    boolean videoWordMemoMatched = true;   // 動画ワードメモの照合可否
    /**
     * Becomes false when neither media entries nor no-media entries are found, regardless of
     * whether any memo file exists.
     */
    boolean videoMemoAvailable = true;     // 動画メモ機能が利用可能か
    boolean audioMemoMatched = true;       // 音声メモと照合できたか
    boolean audioWordMemoMatched = true;   // 音声ワードメモの照合可否
    /**
     * The value handed to the adapter comes from scanAudioMemoFiles, true when any audio or
     * no-media entry exists, or is false without permission; loadPlayerPreferences and
     * saveTranslateFlag write it earlier from the stored flagAudio preference to choose the Audio
     * or Video key suffix.
     */
    boolean audioMode = true;              // 現在音声モードか
    boolean streamMemoMatched = true;      // ストリームメモの照合可否
    boolean streamWordMemoMatched = true;  // ストリームワードメモの照合可否
    /**
     * 1 when at least one stored URL id exists, 0 when none; only scanStreamMemoFiles sets it, so
     * without storage permission it keeps its last value.
     */
    int streamMode = 1;                    // ストリームモードの状態
    /**
     * Built by buildStudyStatusText only when storage permission is granted; otherwise the
     * previous text, initially empty, goes to the adapter.
     */
    String statusText = "";                // 状態表示テキスト

    // 利用状況・実績
    private UsageTracker usageTracker;
    /**
     * Recreated in each onResume and read by reportStudyAchievements, the ad-level choice and
     * buildStudyStatusText, all of which run after it is assigned.
     */
    private StudyStats studyStats;
    /**
     * Filled by buildStudyStatusText; its first element is an empty string because the text read
     * from the file starts with a newline.
     */
    private String[] studyHistoryLines;

    // 画像ビューア・Activity参照
    private Activity activity;
    /**
     * Read through getViewer for ImageViewerHost; within this class it is assigned only by
     * setViewer.
     */
    private com.galratix.MemoPlayer.dialog.ImageViewerDialog viewer;

    // バナー広告管理
    private AdManager bannerAd;                 // メイン広告
    /**
     * Created only by showBannerRunnable and only when adLevel is not 0; every use in this class
     * checks it for null first.
     */
    private BannerAdManager subBannerAd;     // サブ広告（画面下/別配置）
    /**
     * Holds the rewarded ad manager, created by loadRewardedAdRunnable only for non-plus users
     * with no memo time left; once it is non-null, checkAdsRunnable ends its loop.
     */
    private RewardedAdManager interstitialAd;   // 報酬型広告
    /**
     * Billing connection created in onCreate; onResume refreshes purchases, onPause calls
     * onDisconnected and onDestroy ends the connection.
     */
    private BillingManager rewardAd;            // 購入状態管理
    private Button rewardButton;                // 報酬広告表示ボタン
    /**
     * Computed in onResume from usage totals; 0 keeps the sub banner uncreated and the reward
     * button hidden, while any other value lets both appear on page 1.
     */
    private int adLevel = 0;                    // 広告表示段階（0〜3）

    // 会員状態フラグ
    private boolean isPlusUser = false;
    /**
     * Loaded from the isPlus and isPremium preferences in onCreate and again in each onResume, and
     * raised by the billing callback; a premium user gets no ads and no ad loop, a plus user gets
     * banners but no rewarded ad.
     */
    private boolean isPremiumUser = false;

    // ストレージ権限
    int permissionRequestCount = 0;

    // プレイヤー関連
    private int videoPlayerChoice;         // 動画プレイヤーの選択
    /**
     * Both choices hold the leading number of the choosePlayer preferences, defaulting to 2 when
     * it does not parse, and are passed to the adapter.
     */
    private int audioPlayerChoice;         // 音声プレイヤーの選択
    /**
     * Read from the mainFragmentPage preference in loadPlayerPreferences and written back from the
     * pager in onPause, so the pager reopens on the last page shown.
     */
    int savedPageIndex;                    // 最後に表示していたページ番号

    /**
     * Part of ImageViewerHost; returns null until setViewer has been called.
     */
    @Override
    public com.galratix.MemoPlayer.dialog.ImageViewerDialog getViewer() {
        return viewer;
    }
    public void setViewer(com.galratix.MemoPlayer.dialog.ImageViewerDialog viewer) {
        this.viewer = viewer;
    }
    /**
     * Sets up views, consent and the billing connection. No ad managers are created here; they
     * stay null for checkAdsRunnable to build later, and both reward widgets start invisible until
     * onAdCheckTick decides. StorageUtil.appContext is assigned before anything in this class
     * calls StorageUtil.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment);

        com.galratix.MemoPlayer.galratixUtil.StorageUtil.appContext = getApplicationContext();

        uiHandler = new Handler();

        com.galratix.MemoPlayer.consent.ConsentManager consentManager = new com.galratix.MemoPlayer.consent.ConsentManager(this);
        consentManager.requestConsent();

        // URLリストの初期化
        UrlEntry.seedDefaultList();

        // Gives the membership flags their stored values before the billing callback can change
        // them.
        loadMembershipFlags();

        // UI要素をXMLから取得して変数に代入
        remainingTimeText = (TextView) findViewById(R.id.rewardLeftTime);
        pager = (ViewPager) findViewById(R.id.pager);

        rewardButton = (Button) findViewById(R.id.bGetReward);

        // The purchase callback hides every ad view for premium users and only raises the flag for
        // plus users. Members are null-checked because the ad managers may not exist yet when it
        // runs. When DevFlags.hasSecondFlag is set, purchases are ignored, in line with
        // loadMembershipFlags, which then forces both flags false.
        rewardAd = new BillingManager(this){
            @Override
            public void onPurchaseStateLoaded() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (com.galratix.MemoPlayer.state.DevFlags.hasSecondFlag()) {
                            return;
                        }
                        if (isPremium()) {
                            isPremiumUser = true;
                            if (bannerAd != null) {
                                bannerAd.hideAd();  // 通常Android広告を非表示に
                            }
                            if (subBannerAd != null) {
                                subBannerAd.hideBanner();
                            }
                            // !!!!!広告表示更新
                            if (rewardButton != null) {
                                rewardButton.setVisibility(View.INVISIBLE);
                            }if(remainingTimeText != null){
                                remainingTimeText.setVisibility(View.INVISIBLE);
                            }
                        } else if (isPlus()) {
                            isPlusUser = true;
                        }
                    }
                });
            }
        };

        // The callback reaches the UI only through uiHandler.post, which queues the work, so it
        // cannot run on the main looper before onCreate returns.
        rewardAd.startConnection();

        // 広告管理の変数を初期化
        bannerAd = null;
        subBannerAd = null;
        interstitialAd = null;


        // 広告ボタンの表示を初期化
        rewardButton.setVisibility(View.INVISIBLE);
        remainingTimeText.setVisibility(View.INVISIBLE);


        // Activityインスタンスを参照用に保持（内部クラスなどで再利用する）
        activity = this;



    }


    // launchIntent を起動するRunnable
    private Runnable launchRunnable = new Runnable()
    {
        // Reads launchIntent when it runs, not when it is posted, so callers assign the intent
        // before posting; onPause removes any run still pending.
        @Override
        public void run()
        {
            startActivity(launchIntent);
        }
    };

    /**
     * Dismisses an old spinner, optionally shows a new one, then queues the launch on mainHandler
     * with zero delay so the click handler returns first and the spinner can be drawn before the
     * next activity starts. The spinner stays up until onPause dismisses it once the new activity
     * covers this one. Example: btnClick_main_play passes true and shows the spinner, while the
     * review buttons pass false and just launch.
     */
    private void launchWithOptionalProgress(boolean showProgress) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (showProgress) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true); //trueに設定すると端をクリックすると処理が終了する。
            progressDialog.show();
        }
        // 起動だけmainHandler.postDelayedで遅らせる
        mainHandler.postDelayed(launchRunnable, 0);
    }


    /**
     * Video player button: opens SettingPrefActivity with iFlagDirectChoose 1, flagAudio false and
     * iFlagStream 0, starting it directly rather than through launchWithOptionalProgress.
     */
    public void bClick_main_playerVideo(View view){
        launchIntent = new Intent(this,SettingPrefActivity.class);
        launchIntent.putExtra("iFlagDirectChoose", 1);
        launchIntent.putExtra("flagAudio", false);
        launchIntent.putExtra("iFlagStream", 0);
        startActivity(launchIntent);

    }
    /**
     * Same as the video variant except flagAudio is true.
     */
    public void bClick_main_playerAudio(View view){
        launchIntent = new Intent(this,SettingPrefActivity.class);
        launchIntent.putExtra("iFlagDirectChoose", 1);
        launchIntent.putExtra("flagAudio", true);
        launchIntent.putExtra("iFlagStream", 0);
        startActivity(launchIntent);

    }
    /**
     * Opens the settings screen without iFlagDirectChoose; the music and stream variants below
     * change only flagAudio and iFlagStream.
     */
    public void bClick_main_menu(View view){
        launchIntent = new Intent(this,SettingPrefActivity.class);
        launchIntent.putExtra("flagAudio", false);
        launchIntent.putExtra("iFlagStream", 0);
        startActivity(launchIntent);

    }

    /**
     * Opens the manual list with no extras.
     */
    public void bClick_main_manual(View view){
        launchIntent = new Intent(this,manual_list.class);
        startActivity(launchIntent);

    }


    public void bClick_main_menu_music(View view){
        launchIntent = new Intent(this,SettingPrefActivity.class);
        launchIntent.putExtra("flagAudio", true);
        launchIntent.putExtra("iFlagStream", 0);
        startActivity(launchIntent);
    }
    public void bClick_main_menu_stream(View view){
        launchIntent = new Intent(this,SettingPrefActivity.class);
        launchIntent.putExtra("flagAudio", false);
        launchIntent.putExtra("iFlagStream", 1);
        startActivity(launchIntent);

    }

    /**
     * Opens the billing screen with no extras.
     */
    public void bClick_option(View view){
        startActivity(new Intent(this,billingActivity.class));
    }

    /**
     * Shows UsefulInfoDialog, tagged with its simple class name.
     */
    public void bClick_useful(View view){
        new UsefulInfoDialog().show(getSupportFragmentManager(), UsefulInfoDialog.class.getSimpleName());
    }

    /**
     * Opens the statistics graph with no extras.
     */
    public void bClick_statistics(View view){
        startActivity(new Intent(this,GraphActivity.class));
    }


    /**
     * Asks for confirmation before a rewarded ad; request code 111 ties the answer to
     * onDialogButtonClick, and the format argument 2 fills the message string.
     */
    public void bClick_getReward(View view){
        new AlertDialogFragment.Builder(this)
                .setTitle(getString(R.string.myDialogFragment_reward_title))
                .setMessage(getString(R.string.myDialogFragment_reward_message,2) )
                .setRequestCode(111)
                .setPositiveLabel(getString(R.string.myDialogFragment_reward_ok))
                .setNegativeLabel(getString(R.string.myDialogFragment_reward_cancel))
                .show();

    }
    /**
     * Static so the framework can recreate it without an outer instance; it shows a bundled HTML
     * page in a WebView inside an AlertDialog titled with the license string.
     */
    public static class UsefulInfoDialog extends DialogFragment {
        private Dialog dialog;

        /**
         * Caches the dialog in a field, so a second call on the same fragment instance returns the
         * same dialog instead of inflating again. Locale.JAPAN is ja_JP and equals compares the
         * whole locale, so only that exact default selects useful-ja.html; a plain "ja" locale
         * gets useful.html.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // 生成済みならそれを返す
            if (dialog != null) {
                return dialog;
            }
            // create alert dialog
            View view = View.inflate(getActivity(), R.layout.dialog_license, null);
            WebView webView = (WebView) view.findViewById(R.id.web);
            webView.loadUrl(Locale.JAPAN.equals(Locale.getDefault()) ? "file:///android_asset/useful-ja.html"
                : "file:///android_asset/useful.html");
            return dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.license))
                    .setView(view)
                    .create();
        }
    }


    //報酬広告ダイアログのボタン押下時
    @Override
    public void onDialogButtonClick(int requestCode, int resultCode, Bundle args) {

        // OKボタン
        if (resultCode == Activity.RESULT_OK) {
            // Only the OK answer to request 111 acts. A loaded rewarded ad is shown; otherwise a
            // text tip appears over rlRoot, and its last argument 100 is the same value onPause
            // passes to ExplainGuide.removeTaggedView, which removes the tip when the screen is
            // left.
            if( requestCode == 111)
            {
                if (interstitialAd != null && interstitialAd.isRewardedLoaded()) {
                    interstitialAd.showRewardedAd();
                } else {
                        ExplainGuide bannerGuide = new ExplainGuide(this);

                        bannerGuide.showTextTip(
                                "4m",
                            "center",
                            getString( R.string.myDialogFragment_reward_okFail),
                            R.id.rlRoot,
                            R.id.rlRoot,
                            20,
                            true,
                            100
                                );
                }
            }
        }
    }

    public void btnClick_main_youtube(View view){
    }


    /**
     * Opens reviewActivity for video with FlagWord false. The review and word launches here and
     * below skip the spinner, while the sleep and play launches show it.
     */
    public void btnClick_main_review(View view){
        launchIntent = new Intent(this,reviewActivity.class);
        launchIntent.putExtra("FlagWord",false);
        launchIntent.putExtra("flagAudio", false);
        launchIntent.putExtra("iFlagStream", 0);
        launchWithOptionalProgress(false);
    }

    /**
     * Same as btnClick_main_review except FlagWord is true.
     */
    public void btnClick_main_word(View view){
        launchIntent = new Intent(this,reviewActivity.class);
        launchIntent.putExtra("FlagWord",true);
        launchIntent.putExtra("flagAudio", false);
        launchIntent.putExtra("iFlagStream", 0);
        launchWithOptionalProgress(false);
    }
    /**
     * Opens sleepActivity for video, with the spinner shown until the screen pauses.
     */
    public void btnClick_main_sleep(View view){
        launchIntent = new Intent(this,sleepActivity.class);
        launchIntent.putExtra("flagAudio", false);
        launchIntent.putExtra("iFlagStream", 0);
        launchWithOptionalProgress(true);
    }

    /**
     * Opens playActivity for video, with the spinner shown.
     */
    public void btnClick_main_play(View view){
        launchIntent = new Intent(this,playActivity.class);
        launchIntent.putExtra("flagAudio", false);
        launchIntent.putExtra("iFlagStream", 0);
        launchWithOptionalProgress(true);
    }

    /**
     * Audio counterpart of btnClick_main_review: flagAudio is true.
     */
    public void btnClick_main_review_music(View view){
        launchIntent = new Intent(this,reviewActivity.class);
        launchIntent.putExtra("FlagWord",false);
        launchIntent.putExtra("flagAudio", true);
        launchIntent.putExtra("iFlagStream", 0);
        launchWithOptionalProgress(false);
    }

    /**
     * Audio counterpart of btnClick_main_word.
     */
    public void btnClick_main_word_music(View view){
        launchIntent = new Intent(this,reviewActivity.class);
        launchIntent.putExtra("FlagWord",true);
        launchIntent.putExtra("flagAudio", true);
        launchIntent.putExtra("iFlagStream", 0);
        launchWithOptionalProgress(false);
    }
    /**
     * Audio counterpart of btnClick_main_sleep.
     */
    public void btnClick_main_sleep_music(View view){
        launchIntent = new Intent(this,sleepActivity.class);
        launchIntent.putExtra("flagAudio", true);
        launchIntent.putExtra("iFlagStream", 0);
        launchWithOptionalProgress(true);
    }

    /**
     * Audio counterpart of btnClick_main_play.
     */
    public void btnClick_main_play_music(View view){
        launchIntent = new Intent(this,playActivity.class);
        launchIntent.putExtra("flagAudio", true);
        launchIntent.putExtra("iFlagStream", 0);
        launchWithOptionalProgress(true);
    }

    //stream
    public void btnClick_main_play_stream(View view){
        // The stream variants open the separate stream activities with iFlagStream 1 and flagAudio
        // false; play shows the spinner.
        launchIntent = new Intent(this,playActivityStream.class);
        launchIntent.putExtra("flagAudio", false);
        launchIntent.putExtra("iFlagStream", 1);
        launchWithOptionalProgress(true);
    }

    /**
     * Stream review with FlagWord false and no spinner.
     */
    public void btnClick_main_review_stream(View view){
        launchIntent = new Intent(this,reviewActivityStream.class);
        launchIntent.putExtra("FlagWord",false);
        launchIntent.putExtra("flagAudio", false);
        launchIntent.putExtra("iFlagStream", 1);
        launchWithOptionalProgress(false);
    }

    /**
     * Stream review with FlagWord true and no spinner.
     */
    public void btnClick_main_word_stream(View view){
        launchIntent = new Intent(this,reviewActivityStream.class);
        launchIntent.putExtra("FlagWord",true);
        launchIntent.putExtra("flagAudio", false);
        launchIntent.putExtra("iFlagStream", 1);
        launchWithOptionalProgress(false);
    }

    /**
     * These thirty counters mirror preference keys with matching names. -1 means that milestone
     * has not yet been reported; any other value marks it as sent and records a total taken at
     * that moment.
     */
    private Long eventMemo1;
    private Long eventMemo10;
    private Long eventMemo50;
    private Long eventMemo100;
    private Long eventMemo200;
    private Long eventMemo500;
    private Long eventMemo1000;
    private Long eventPlaytime1m;
    private Long eventPlaytime30m;
    private Long eventPlaytime1h;
    private Long eventPlaytime3h;
    private Long eventPlaytime5h;
    private Long eventPlaytime10h;
    private Long eventPlaytime50h;
    private Long eventPlaytime100h;
    private Long eventStudy1;
    private Long eventStudy10;
    private Long eventStudy50;
    private Long eventStudy100;
    private Long eventStudy200;
    private Long eventStudy500;
    private Long eventStudy1000;
    private Long eventStudyTime1m;
    private Long eventStudyTime30m;
    private Long eventStudyTime1h;
    private Long eventStudyTime3h;
    private Long eventStudyTime5h;
    private Long eventStudyTime10h;
    private Long eventStudyTime50h;
    private Long eventStudyTime100h;

    /**
     * Reads every milestone, with -1 as the default for a key never written;
     * reportStudyAchievements calls this before testing the fields.
     */
    private void loadEventCounters() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        eventMemo1 = preferences.getLong("fbEvent_count_memo_00000001", -1);
        eventMemo10 = preferences.getLong("fbEvent_count_memo_00000010", -1);
        eventMemo50 = preferences.getLong("fbEvent_count_memo_00000050", -1);
        eventMemo100 = preferences.getLong("fbEvent_count_memo_00000100", -1);
        eventMemo200 = preferences.getLong("fbEvent_count_memo_00000200", -1);
        eventMemo500 = preferences.getLong("fbEvent_count_memo_00000500", -1);
        eventMemo1000 = preferences.getLong("fbEvent_count_memo_00001000", -1);
        eventPlaytime1m = preferences.getLong("fbEvent_count_playtime_00000001m", -1);
        eventPlaytime30m = preferences.getLong("fbEvent_count_playtime_00000030m", -1);
        eventPlaytime1h = preferences.getLong("fbEvent_count_playtime_00000001h", -1);
        eventPlaytime3h = preferences.getLong("fbEvent_count_playtime_00000003h", -1);
        eventPlaytime5h = preferences.getLong("fbEvent_count_playtime_00000005h", -1);
        eventPlaytime10h = preferences.getLong("fbEvent_count_playtime_00000010h", -1);
        eventPlaytime50h = preferences.getLong("fbEvent_count_playtime_00000050h", -1);
        eventPlaytime100h = preferences.getLong("fbEvent_count_playtime_00000100h", -1);
        eventStudy1 = preferences.getLong("fbEvent_count_study_00000001", -1);
        eventStudy10 = preferences.getLong("fbEvent_count_study_00000010", -1);
        eventStudy50 = preferences.getLong("fbEvent_count_study_00000050", -1);
        eventStudy100 = preferences.getLong("fbEvent_count_study_00000100", -1);
        eventStudy200 = preferences.getLong("fbEvent_count_study_00000200", -1);
        eventStudy500 = preferences.getLong("fbEvent_count_study_00000500", -1);
        eventStudy1000 = preferences.getLong("fbEvent_count_study_00001000", -1);
        eventStudyTime1m = preferences.getLong("fbEvent_count_studytime_00000001m", -1);
        eventStudyTime30m = preferences.getLong("fbEvent_count_studytime_00000030m", -1);
        eventStudyTime1h = preferences.getLong("fbEvent_count_studytime_00000001h", -1);
        eventStudyTime3h = preferences.getLong("fbEvent_count_studytime_00000003h", -1);
        eventStudyTime5h = preferences.getLong("fbEvent_count_studytime_00000005h", -1);
        eventStudyTime10h = preferences.getLong("fbEvent_count_studytime_00000010h", -1);
        eventStudyTime50h = preferences.getLong("fbEvent_count_studytime_00000050h", -1);
        eventStudyTime100h = preferences.getLong("fbEvent_count_studytime_00000100h", -1);
    }

    /**
     * Writes back all thirty fields at once. It must follow loadEventCounters, because unboxing a
     * null Long field would throw. commit is synchronous, so the marker is stored before the
     * matching event is logged.
     */
    private void saveEventCounters() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putLong("fbEvent_count_memo_00000001", eventMemo1);
        editor.putLong("fbEvent_count_memo_00000010", eventMemo10);
        editor.putLong("fbEvent_count_memo_00000050", eventMemo50);
        editor.putLong("fbEvent_count_memo_00000100", eventMemo100);
        editor.putLong("fbEvent_count_memo_00000200", eventMemo200);
        editor.putLong("fbEvent_count_memo_00000500", eventMemo500);
        editor.putLong("fbEvent_count_memo_00001000", eventMemo1000);
        editor.putLong("fbEvent_count_playtime_00000001m", eventPlaytime1m);
        editor.putLong("fbEvent_count_playtime_00000030m", eventPlaytime30m);
        editor.putLong("fbEvent_count_playtime_00000001h", eventPlaytime1h);
        editor.putLong("fbEvent_count_playtime_00000003h", eventPlaytime3h);
        editor.putLong("fbEvent_count_playtime_00000005h", eventPlaytime5h);
        editor.putLong("fbEvent_count_playtime_00000010h", eventPlaytime10h);
        editor.putLong("fbEvent_count_playtime_00000050h", eventPlaytime50h);
        editor.putLong("fbEvent_count_playtime_00000100h", eventPlaytime100h);
        editor.putLong("fbEvent_count_study_00000001", eventStudy1);
        editor.putLong("fbEvent_count_study_00000010", eventStudy10);
        editor.putLong("fbEvent_count_study_00000050", eventStudy50);
        editor.putLong("fbEvent_count_study_00000100", eventStudy100);
        editor.putLong("fbEvent_count_study_00000200", eventStudy200);
        editor.putLong("fbEvent_count_study_00000500", eventStudy500);
        editor.putLong("fbEvent_count_study_00001000", eventStudy1000);
        editor.putLong("fbEvent_count_studytime_00000001m", eventStudyTime1m);
        editor.putLong("fbEvent_count_studytime_00000030m", eventStudyTime30m);
        editor.putLong("fbEvent_count_studytime_00000001h", eventStudyTime1h);
        editor.putLong("fbEvent_count_studytime_00000003h", eventStudyTime3h);
        editor.putLong("fbEvent_count_studytime_00000005h", eventStudyTime5h);
        editor.putLong("fbEvent_count_studytime_00000010h", eventStudyTime10h);
        editor.putLong("fbEvent_count_studytime_00000050h", eventStudyTime50h);
        editor.putLong("fbEvent_count_studytime_00000100h", eventStudyTime100h);
        editor.commit();
    }

    /**
     * When DevFlags.hasSecondFlag is set, both flags are forced false whatever is stored. Because
     * onResume calls this again, a flag raised by the billing callback is replaced by the stored
     * value at the next resume.
     */
    private void loadMembershipFlags() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        isPlusUser = preferences.getBoolean("isPlus", false);
        isPremiumUser = preferences.getBoolean("isPremium", false);
        if (com.galratix.MemoPlayer.state.DevFlags.hasSecondFlag()) {
            isPlusUser = false;
            isPremiumUser = false;
        }
    }

    /**
     * Reads the media type, the saved page and the translate handshake left in preferences, then
     * the chosen players.
     */
    private void loadPlayerPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        audioMode = preferences.getBoolean("flagAudio", false);
        // Picks the key suffix: flagAudio false gives flagTranslateVideo and mediaPathVideo, true
        // gives the Audio keys.
        String flagMediaType = audioMode ? "Audio" : "Video";
        savedPageIndex = preferences.getInt("mainFragmentPage", 0);
        // 2. flagTranslate確認
        String translateFlag = preferences.getString("flagTranslate"+flagMediaType, "");
        if (!translateFlag.equals(""))
        {
            if (translateFlag.equals("error"))
            {
                // エラー通知
                Toast.makeText(this, getString(R.string.toast_mediaError), Toast.LENGTH_SHORT).show();
                // flagTranslateリセット
                SharedPreferences.Editor editor = preferences.edit();
                // An error value clears the stored media path and resets the flag to "false", so
                // the toast appears only once.
                editor.putString("mediaPath"+flagMediaType, "");
                editor.putString("flagTranslate"+flagMediaType, "false");
                editor.commit();
            } else if(translateFlag.equals("errorSubtitle")){
                // Subtitle errors go through the same reset with a different toast.
                Toast.makeText(this, getString(R.string.toast_subtitleError), Toast.LENGTH_SHORT).show();
                // flagTranslateリセット
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("mediaPath"+flagMediaType, "");
                editor.putString("flagTranslate"+flagMediaType, "false");
                editor.commit();
            }
            else if (translateFlag.equals("translate"))
            {
                // flagTranslateリセット
                saveTranslateFlag("false");
                // The flag was reset just above before anything is launched, so returning to this
                // screen does not start the converter a second time; the stored media path is then
                // passed on as an extra.
                String mediaPath = preferences.getString("mediaPath"+flagMediaType, "");


                // getApplicationInfo throws NameNotFoundException when the converter package is
                // absent, which serves as the install check.
                PackageManager manager = getPackageManager();
                boolean isInstalled = true;
                try {
                    manager.getApplicationInfo(
                            "com.galratix.BatchMP3VideoConverter",
                            PackageManager.GET_META_DATA
                    );
                } catch (PackageManager.NameNotFoundException e) {
                    isInstalled = false;
                }

                if (isInstalled) {

                    // getLaunchIntentForPackage returns null for a package with no launchable
                    // activity; the exception putExtra then throws is caught and shown with the
                    // same toast as a missing install.
                    try {
                        launchIntent = manager.getLaunchIntentForPackage("com.galratix.BatchMP3VideoConverter");
                        launchIntent.putExtra("mediaPath", mediaPath);
                        startActivity(launchIntent);
                    } catch (Exception e) {
                        Toast.makeText(this, getString(R.string.toast_BatchMP3VideoConverter), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // BatchMP3VideoConverter未インストール時
                    Toast.makeText(this, getString(R.string.toast_BatchMP3VideoConverter), Toast.LENGTH_SHORT).show();
                }
            }
        }
        String pref;
        String[] possibilities;
        // 3. プレイヤー選択状況の確認
        pref = preferences.getString("choosePlayerVideo", getString(R.string.preference_default_choosePlayer));
        // An empty preference leaves the previous choice in place. Otherwise only the part before
        // the first colon counts: "1:abc" gives 1, and a part that is not a number falls back to
        // 2.
        if(!pref.equals(""))	{
            possibilities = pref.split(":");
            videoPlayerChoice = MemoHelper.parseIntOrDefault(possibilities[0], 2);
        }

        pref = preferences.getString("choosePlayerAudio", getString(R.string.preference_default_choosePlayer));
        if(!pref.equals(""))	{
            possibilities = pref.split(":");
            audioPlayerChoice = MemoHelper.parseIntOrDefault(possibilities[0], 2);
        }
    }

    /**
     * Writes the flag under flagTranslateAudio or flagTranslateVideo according to the stored
     * flagAudio, and sets audioMode as a side effect.
     */
    private void saveTranslateFlag(String flag) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        audioMode = preferences.getBoolean("flagAudio", false);
        String mediaType = audioMode ? "Audio" : "Video";
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("flagTranslate" + mediaType, flag);
        editor.commit();
    }

    /**
     * Called from onPause; loadPlayerPreferences reads the value back on the next onResume.
     */
    private void savePageIndex() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putInt("mainFragmentPage", pager.getCurrentItem());
        editor.commit();
    }

    //メモファイルの動画ファイル収集
    private void scanVideoMemoFiles()
    {
        // Sets videoMemoMatched when at least one memo file in memoVideo belongs to a known video,
        // and videoWordMemoMatched likewise for word memos. A file belongs when its name up to the
        // last underscore is a key of the video map: "abc_memoWithPlayer1.txt" yields the key
        // "abc". A missing directory gives empty lists, so both match flags end false.
        videoMemoAvailable = true;
        String directoryPath = com.galratix.MemoPlayer.galratixUtil.StorageUtil.getAppDirectory() + "memoVideo" ;
        File videoMemoDir = new File(directoryPath);
        File[] files = videoMemoDir.listFiles();
        // listFiles returns null when the directory is missing or unreadable; an empty list
        // replaces it so the loops below need no null checks.
        List<File> videoMemoFiles = (files == null) ? new ArrayList<File>() : new ArrayList<>(Arrays.asList(files));
        //動画メモファイル抽出
        int i;
        // Keeps only names whose last underscore starts _memoWithPlayer0.txt, _memoWithPlayer1.txt
        // or _memoWithPlayer2.txt.
        for (i = 0; i < videoMemoFiles.size(); i++)
        {
            int index = videoMemoFiles.get(i).getName().lastIndexOf('_');
            if ((index == -1) || !(videoMemoFiles.get(i).getName().substring(index).equals("_memoWithPlayer0.txt") || videoMemoFiles.get(i).getName().substring(index).equals("_memoWithPlayer1.txt") || videoMemoFiles.get(i).getName().substring(index).equals("_memoWithPlayer2.txt")))
            {
                // After a removal the next file has moved into slot i, so i is stepped back to
                // test that slot again.
                videoMemoFiles.remove(i);
                if (videoMemoFiles.size() == 0)
                    break;
                i--;
            }
        }
        //動画ファイルリスト抽出
        HashMap<String, String> videoListMap = MediaItem.mapByNameAndDuration(this, false, null);
        videoListMap.putAll(NoMediaEntry.mapNoMediaKeys(null));
        if (videoListMap.isEmpty())
            videoMemoAvailable = false;
        //メモファイルと動画ファイルリストのの共通項確認
        videoMemoMatched = false;
        for (i = 0; i < videoMemoFiles.size(); i++)
        {
            int index = videoMemoFiles.get(i).getName().lastIndexOf('_');
            // Stops at the first match, so the flag says only that some memo fits. index cannot be
            // -1 here, because the filter above removed such names.
            if (videoListMap.containsKey(videoMemoFiles.get(i).getName().substring(0,index)))
            {
                videoMemoMatched = true;
                break;
            }
        }
        //動画ワードメモファイル抽出
        files = videoMemoDir.listFiles();
        // The directory is listed again for word memos, because the memo filter above already
        // removed word memo files from the first list.
        List<File> videoWordMemoFiles = (files == null) ? new ArrayList<File>() : new ArrayList<>(Arrays.asList(files));
        for (i = 0; i < videoWordMemoFiles.size(); i++)
        {
            int index = videoWordMemoFiles.get(i).getName().lastIndexOf('_');
            if ((index == -1) || !(videoWordMemoFiles.get(i).getName().substring(index).equals("_memoWordWithPlayer0.txt") || videoWordMemoFiles.get(i).getName().substring(index).equals("_memoWordWithPlayer1.txt") || videoWordMemoFiles.get(i).getName().substring(index).equals("_memoWordWithPlayer2.txt")))
            {
                videoWordMemoFiles.remove(i);
                if (videoWordMemoFiles.size() == 0)
                    break;
                i--;
            }
        }
        //メモファイルと動画ファイルリストのの共通項確認
        videoWordMemoMatched = false;
        // Same matching test as above, against the same video map.
        for (i = 0; i < videoWordMemoFiles.size(); i++)
        {
            int index = videoWordMemoFiles.get(i).getName().lastIndexOf('_');
            if (videoListMap.containsKey(videoWordMemoFiles.get(i).getName().substring(0,index)))
            {
                videoWordMemoMatched = true;
                break;
            }
        }
    }

    //音楽用メモファイルの音楽ファイル収集
    private void scanAudioMemoFiles()
    {
        // Mirrors scanVideoMemoFiles for memoAudio, except that the emptiness of the audio map
        // decides audioMode and both filters start from one directory listing.
        audioMode = true;
        //音楽用メモファイルOKに
        //音楽メモファイル抽出
        String directoryPath = com.galratix.MemoPlayer.galratixUtil.StorageUtil.getAppDirectory() + "memoAudio" ;
        File audioMemoDir = new File(directoryPath);
        List<File> audioMemoFiles;
        int i;
        File[] files = audioMemoDir.listFiles();
        audioMemoFiles = (files == null) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
        for (i = 0; i < audioMemoFiles.size(); i++)
        {
            int index = audioMemoFiles.get(i).getName().lastIndexOf('_');
            if ((index == -1) || !(audioMemoFiles.get(i).getName().substring(index).equals("_memoWithPlayer0.txt") || audioMemoFiles.get(i).getName().substring(index).equals("_memoWithPlayer1.txt") || audioMemoFiles.get(i).getName().substring(index).equals("_memoWithPlayer2.txt")))
            {
                audioMemoFiles.remove(i);
                if (audioMemoFiles.size() == 0)
                    break;
                i--;
            }
        }
        //音楽ファイルリスト抽出
        HashMap<String, String> audioListMap = MediaItem.mapByNameAndDuration(this, true, null);
        audioListMap.putAll(NoMediaEntry.mapNoMediaKeys(null));
        if (audioListMap.isEmpty())
            audioMode = false;
        //メモファイルと音楽ファイルリストのの共通項確認
        audioMemoMatched = false;
        for (i = 0; i < audioMemoFiles.size(); i++)
        {
            int index = audioMemoFiles.get(i).getName().lastIndexOf('_');
            if (audioListMap.containsKey(audioMemoFiles.get(i).getName().substring(0,index)))
            {
                audioMemoMatched = true;
                break;
            }
        }
        //音楽ワードメモファイル抽出
        if(files==null)
            audioMemoFiles = new ArrayList<>();
        else
            audioMemoFiles = new ArrayList<>(Arrays.asList(files));
        // The list was rebuilt from the saved listing just above, since the first filter removed
        // the word memo files; this pass keeps only _memoWordWithPlayer0 to 2 names.
        for (i = 0; i < audioMemoFiles.size(); i++)
        {
            int index = audioMemoFiles.get(i).getName().lastIndexOf('_');
            if ((index == -1) || !(audioMemoFiles.get(i).getName().substring(index).equals("_memoWordWithPlayer0.txt") || audioMemoFiles.get(i).getName().substring(index).equals("_memoWordWithPlayer1.txt") || audioMemoFiles.get(i).getName().substring(index).equals("_memoWordWithPlayer2.txt")))
            {
                audioMemoFiles.remove(i);
                if (audioMemoFiles.size() == 0)
                    break;
                i--;
            }
        }
        //メモファイルと音楽ファイルリストのの共通項確認
        audioWordMemoMatched = false;
        for (i = 0; i < audioMemoFiles.size(); i++)
        {
            int index = audioMemoFiles.get(i).getName().lastIndexOf('_');
            if (audioListMap.containsKey(audioMemoFiles.get(i).getName().substring(0,index)))
            {
                audioWordMemoMatched = true;
                break;
            }
        }
    }
    /**
     * Scans memoStream for files ending _memoWithPlayer10.txt and _memoWordWithPlayer10.txt and
     * matches them against stored URL ids instead of media files.
     */
    private void scanStreamMemoFiles()
    {
        // streamMode starts at 1 and becomes 0 only when no URL id is stored.
        streamMode = 1;
        //ストリームメモファイル抽出
        String directoryPath = com.galratix.MemoPlayer.galratixUtil.StorageUtil.getAppDirectory() + "memoStream" ;
        File streamMemoDir = new File(directoryPath);
        List<File> streamMemoFiles;
        int i;
        File[] files = streamMemoDir.listFiles();
        streamMemoFiles = (files == null) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
        for (i = 0; i < streamMemoFiles.size(); i++)
        {
            int index = streamMemoFiles.get(i).getName().lastIndexOf('_');
            if ((index == -1) || !(streamMemoFiles.get(i).getName().substring(index).equals("_memoWithPlayer10.txt")))
            {
                streamMemoFiles.remove(i);
                if (streamMemoFiles.size() == 0)
                    break;
                i--;
            }
        }
        //ストリームURLリスト抽出
        List<String> urlIds = UrlEntry.loadIds(null);
        // Each id becomes the key id + "_0": id "xyz" gives "xyz_0", which a file named
        // "xyz_0_memoWithPlayer10.txt" matches, because the key ends at the last underscore.
        HashMap<String, String> streamListMap = new HashMap<>();
        for (int j = 0; j < urlIds.size(); j++) {
            streamListMap.put(urlIds.get(j)+"_0","");
        }
        if (streamListMap.isEmpty())
            streamMode = 0;
        //メモファイルとストリームリストの共通項確認
        streamMemoMatched = false;
        for (i = 0; i < streamMemoFiles.size(); i++)
        {
            int index = streamMemoFiles.get(i).getName().lastIndexOf('_');
            if (streamListMap.containsKey(streamMemoFiles.get(i).getName().substring(0,index)))
            {
                streamMemoMatched = true;
                break;
            }
        }
        //ストリームワードメモファイル抽出
        if(files==null)
            streamMemoFiles = new ArrayList<>();
        else
            streamMemoFiles = new ArrayList<>(Arrays.asList(files));
        // Rebuilt from the same listing, keeping only word memo files with the
        // _memoWordWithPlayer10.txt ending.
        for (i = 0; i < streamMemoFiles.size(); i++)
        {
            int index = streamMemoFiles.get(i).getName().lastIndexOf('_');
            if ((index == -1) || !(streamMemoFiles.get(i).getName().substring(index).equals("_memoWordWithPlayer10.txt")))
            {
                streamMemoFiles.remove(i);
                if (streamMemoFiles.size() == 0)
                    break;
                i--;
            }
        }
        //メモファイルとストリームリストの共通項確認
        streamWordMemoMatched = false;
        for (i = 0; i < streamMemoFiles.size(); i++)
        {
            int index = streamMemoFiles.get(i).getName().lastIndexOf('_');
            if (streamListMap.containsKey(streamMemoFiles.get(i).getName().substring(0,index)))
            {
                streamWordMemoMatched = true;
                break;
            }
        }
    }


    /**
     * Reads data/studyHistory.txt, whose lines are expected as "date count milliseconds" separated
     * by single spaces, sums the last 7 and 30 days and writes statusText. The day part comes from
     * studyStats in every case; the week and month parts are added only when the history reaches
     * back more than 7 or 30 days.
     */
    private void buildStudyStatusText() {
        // 学習状況表示に必要なデータ読み込み
        String strTextFileName, strData, strLine;
        strTextFileName = com.galratix.MemoPlayer.galratixUtil.StorageUtil.getAppDirectory() + "data/studyHistory.txt";
        File file = new File(strTextFileName);
        strData = "";
        FileInputStream is = null;
        // Without the file strData stays empty, the split yields one empty line, and only the day
        // part is shown.
        if(file.exists())
        {
            // ファイル存在時のみ、ファイル読み込み
            try
            {
                is = new FileInputStream(file);
                // 検出された文字コードでファイルを読み込み
                String charsetName = new FileEncodingDetector(strTextFileName).detectCharset();
                BufferedReader reader = null;
                // 検出に失敗したときはUTF-8を適用
                if(null == charsetName)
                {
                    reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                }
                else
                {
                    reader = new BufferedReader(new InputStreamReader(is, charsetName));
                }
                // Blank lines are dropped and each kept line is prefixed with a newline, so the
                // split below gives an empty first element, which the three-column test then
                // skips.
                while ((strLine = reader.readLine()) != null)
                {
                    if (!strLine.isEmpty()) {
                        strData = strData + "\n" + strLine;
                    }
                }
                is.close();
                reader.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // 文字列配列に変換
        studyHistoryLines = strData.split("\n");

        // 現在までの状況を文字列変数「statusText」に格納する
        int i;
        // Sums of per-line values parsed as int, with numbers that do not parse counted as 0.
        Integer iWeekSum, iMonthSum, iWeekMilSum, iMonthMilSum; // 初期化済み
        iWeekSum = 0;iMonthSum = 0;iWeekMilSum = 0;iMonthMilSum = 0;
        Integer iWeekAve, iMonthAve, iWeekMilAve, iMonthMilAve; // 未初期化
        Boolean bOver7d = false;
        Boolean bOver30d = false;

        // はじめに本日の日付を求める
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        // Today's stamp is parsed with the same yyyy-MM-dd pattern as the history dates, so the
        // difference below compares two dates at midnight.
        String todayText = MemoHelper.getDateStamp();
        Date todayDate = null;
        Date paramDate = null;
        try {
            todayDate = formatter.parse(todayText);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // データ抽出ループ

        for (i = 0; i < studyHistoryLines.length; i++)
        {
            // Lines with other than three space-separated fields are ignored.
            String[] columns = studyHistoryLines[i].split(" ");
            if (columns.length == 3) { // columnsは「date studyHistoryRowNumber studyMilisecond」を指す
                // それぞれの日に累計値を加算
                try {
                    paramDate = formatter.parse(columns[0]);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Days between the line's date and today, truncated: a line dated three days ago
                // gives 3. The week window uses <= 7, so it spans eight dates counting today, and
                // the month window spans 31.
                long lDiff = (todayDate.getTime() - paramDate.getTime()) / (24 * 60 * 60 * 1000);

                // 1週間以内の場合
                if(lDiff <= 7){
                    // The week and month windows add up independently; an older line only sets the
                    // over-7 or over-30 marker.
                    iWeekSum = iWeekSum + MemoHelper.parseIntOrDefault(columns[1], 0);
                    iWeekMilSum = iWeekMilSum + MemoHelper.parseIntOrDefault(columns[2], 0);
                } else {
                    bOver7d = true;
                }

                // 1か月以内の場合
                if(lDiff <= 30){
                    iMonthSum = iMonthSum + MemoHelper.parseIntOrDefault(columns[1], 0);
                    iMonthMilSum = iMonthMilSum + MemoHelper.parseIntOrDefault(columns[2], 0);
                } else {
                    bOver30d = true;
                }
            }
        }

        // 平均値を出して最終反映
        if(bOver30d){
            // 1ヶ月を超えている
            iWeekAve = iWeekSum / 7;  // 平均値/日
            iMonthAve = iMonthSum / 30;  // 平均値/日
            iWeekMilAve = iWeekMilSum / 7;  // 平均値/日
            iMonthMilAve = iMonthMilSum / 30;  // 平均値/日

            // Per-day averages use integer division, and time per item is milliseconds /
            // max(count, 1) / 1000 seconds. Example: week totals of 70 items and 7,000,000 ms give
            // 10 items and 1,000,000 ms per day, then 1,000,000 / 10 / 1000 = 100 seconds. The max
            // with 1 keeps a zero count from dividing by zero.
            statusText = getString(R.string.view_MainFragment_statusHeader) + getString(R.string.view_MainFragment_statusDay,studyStats.getStudyCounter(),studyStats.getStudyMiliSecond() / Math.max(studyStats.getStudyCounter(), 1) / 1000) +
                getString(R.string.view_MainFragment_statusWeek,iWeekAve,iWeekMilAve / Math.max(iWeekAve, 1) / 1000) +
                getString(R.string.view_MainFragment_statusMonth,iMonthAve,iMonthMilAve / Math.max(iMonthAve, 1) / 1000);
        }else if(bOver7d){
            // 1週間を超えている
            iWeekAve = iWeekSum / 7;  // 平均値/日
            iWeekMilAve = iWeekMilSum / 7;  // 平均値/日

            // With history older than 7 days but none older than 30, only the day and week parts
            // are shown.
            statusText = getString(R.string.view_MainFragment_statusHeader) + getString(R.string.view_MainFragment_statusDay,studyStats.getStudyCounter(),studyStats.getStudyMiliSecond() / Math.max(studyStats.getStudyCounter(), 1) / 1000) +
                getString(R.string.view_MainFragment_statusWeek,iWeekAve,iWeekMilAve / Math.max(iWeekAve, 1) / 1000);
        }else{
            // 1週間を超えていない
            statusText = getString(R.string.view_MainFragment_statusHeader) + getString(R.string.view_MainFragment_statusDay,studyStats.getStudyCounter(),studyStats.getStudyMiliSecond() / Math.max(studyStats.getStudyCounter(), 1) / 1000);
        }
    }


    /**
     * Creates the folders under the app directory that the scans and history reader use, along
     * with others. mkdirs leaves existing folders alone and its result is not checked, so a
     * failure shows up later only as empty listings.
     */
    private void createDataFolders() {
        // フォルダ作成
        File folderPath;
        String realPathDirectory = com.galratix.MemoPlayer.galratixUtil.StorageUtil.getAppDirectory();
        folderPath = new File(realPathDirectory + "backup");
        folderPath.mkdirs();
        folderPath = new File(realPathDirectory + "memoVideo");
        folderPath.mkdirs();
        folderPath = new File(realPathDirectory + "memoAudio");
        folderPath.mkdirs();
        folderPath = new File(realPathDirectory + "memoStream");
        folderPath.mkdirs();
        folderPath = new File(realPathDirectory + "convertedSrt");
        folderPath.mkdirs();
        folderPath = new File(realPathDirectory + "data");
        folderPath.mkdirs();
        folderPath = new File(realPathDirectory + "playListVideo");
        folderPath.mkdirs();
        folderPath = new File(realPathDirectory + "playListAudio");
        folderPath.mkdirs();
        folderPath = new File(realPathDirectory + "playListStream");
        folderPath.mkdirs();
        folderPath = new File(realPathDirectory + "tmp");
        folderPath.mkdirs();
    }

    /**
     * Sets each mode button's image from the current page and wires each button to move the pager
     * to its page. Page 1 hides all four buttons; a page outside 0 to 3 leaves them unchanged.
     * Both ad-placement methods call this, and setOnClickListener replaces the previous listener,
     * so listeners do not pile up.
     */
    private void updateModeButtons() {
        final Button button0 = (Button)findViewById(R.id.btnMode0_video);
        final Button button1 = (Button)findViewById(R.id.btnMode1_status);
        final Button button2 = (Button)findViewById(R.id.btnMode2_audio);
        final Button button3 = (Button)findViewById(R.id.btnMode3_stream);

        // 現在のページに合わせてボタンを表示する
        if( pager.getCurrentItem() == 0 )
        {
            button0.setVisibility(View.VISIBLE);
            button1.setVisibility(View.VISIBLE);
            button2.setVisibility(View.VISIBLE);
            button3.setVisibility(View.VISIBLE);
            button0.setBackgroundResource(R.drawable.comp_100x100_mode0_active_video);
            button1.setBackgroundResource(R.drawable.comp_100x100_mode1_deactive_status);
            button2.setBackgroundResource(R.drawable.comp_100x100_mode2_deactive_music);
            button3.setBackgroundResource(R.drawable.comp_100x100_mode3_deactive_stream);
        }
        else if( pager.getCurrentItem() == 1 )
        {
            button0.setVisibility(View.INVISIBLE);
            button1.setVisibility(View.INVISIBLE);
            button2.setVisibility(View.INVISIBLE);
            button3.setVisibility(View.INVISIBLE);
            button0.setBackgroundResource(R.drawable.comp_100x100_mode0_deactive_video);
            button1.setBackgroundResource(R.drawable.comp_100x100_mode1_active_status);
            button2.setBackgroundResource(R.drawable.comp_100x100_mode2_deactive_music);
            button3.setBackgroundResource(R.drawable.comp_100x100_mode3_deactive_stream);
        }else if( pager.getCurrentItem() == 2 )
        {
            button0.setVisibility(View.VISIBLE);
            button1.setVisibility(View.VISIBLE);
            button2.setVisibility(View.VISIBLE);
            button3.setVisibility(View.VISIBLE);
            button0.setBackgroundResource(R.drawable.comp_100x100_mode0_deactive_video);
            button1.setBackgroundResource(R.drawable.comp_100x100_mode1_deactive_status);
            button2.setBackgroundResource(R.drawable.comp_100x100_mode2_active_music);
            button3.setBackgroundResource(R.drawable.comp_100x100_mode3_deactive_stream);
        }else if( pager.getCurrentItem() == 3 )
        {
            button0.setVisibility(View.VISIBLE);
            button1.setVisibility(View.VISIBLE);
            button2.setVisibility(View.VISIBLE);
            button3.setVisibility(View.VISIBLE);
            button0.setBackgroundResource(R.drawable.comp_100x100_mode0_deactive_video);
            button1.setBackgroundResource(R.drawable.comp_100x100_mode1_deactive_status);
            button2.setBackgroundResource(R.drawable.comp_100x100_mode2_deactive_music);
            button3.setBackgroundResource(R.drawable.comp_100x100_mode3_active_stream);
        }

        // ここでpagerを外部から変更する
        button0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(0);
            }
        });
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(1);
            }
        });
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(2);
            }
        });
        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(3);
            }
        });

        // support tab switch

        LinearLayout layout=(LinearLayout)findViewById(R.id.modes);
        // Tapping the modes container shows all four buttons with the status image active, without
        // changing the page; the next call to this method sets the images for the current page
        // again.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                button0.setVisibility(View.VISIBLE);
                button1.setVisibility(View.VISIBLE);
                button2.setVisibility(View.VISIBLE);
                button3.setVisibility(View.VISIBLE);
                button0.setBackgroundResource(R.drawable.comp_100x100_mode0_deactive_video);
                button1.setBackgroundResource(R.drawable.comp_100x100_mode1_active_status);
                button2.setBackgroundResource(R.drawable.comp_100x100_mode2_deactive_music);
                button3.setBackgroundResource(R.drawable.comp_100x100_mode3_deactive_stream);
            }
        });


    }

    /**
     * Toggles the two AdView widgets directly: for non-premium users adView is visible on every
     * page, and adView2 only on page 1 and only when adLevel is not 0. Premium users see neither.
     */
    private void updateAdVisibility() {
        // モード切り替えボタンを更新する
        updateModeButtons();
        // 2つの広告の表示状態を変える
        final AdView adView = (AdView)findViewById(R.id.adView);
        final AdView adView2 = (AdView)findViewById(R.id.adView2);

        // !!!!!広告表示更新
        if( isPremiumUser==false ) {
            if (pager.getCurrentItem() == 1) {
                adView.setVisibility(View.VISIBLE);
                if( adLevel == 0 ) {
                    adView2.setVisibility(View.INVISIBLE);
                }else{
                    adView2.setVisibility(View.VISIBLE);
                }
            } else {
                adView.setVisibility(View.VISIBLE);
                adView2.setVisibility(View.INVISIBLE);
            }
        }else{
            // 有料会員の場合一切表示しない
            adView.setVisibility(View.INVISIBLE);
            adView2.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Applies the same placement rule as updateAdVisibility through the ad managers, each of which
     * may still be null before showBannerRunnable has run. Called on each idle pager state and
     * once from the post in onResume.
     */
    private void updateBannerState() {
        updateModeButtons();
        // 有料会員版以外の場合、バナー広告の状態を切り替える
        if( !isPremiumUser ) {
            if (pager.getCurrentItem() == 1) {
                if (bannerAd != null)
                    bannerAd.showAd();  // 通常Android広告を表示
                if (subBannerAd != null) {
                    if( adLevel == 0 ) {
                        subBannerAd.hideBanner();
                    }else{
                        subBannerAd.showBanner();
                    }
                }
            } else {
                // サブ広告は非表示にする
                if (bannerAd != null)
                    bannerAd.showAd();  // 通常Android広告を表示
                if (subBannerAd != null)
                    subBannerAd.hideBanner();
            }
        } else {
            if (bannerAd != null)
                bannerAd.hideAd();  // 通常Android広告を非表示に
            if (subBannerAd != null)
                subBannerAd.hideBanner();
        }
    }

    /**
     * Logs a named Firebase Analytics event whose only parameter is the integer "value".
     */
    private void logCountEvent(int value, String eventName) {
        Bundle bundle = new Bundle();
        bundle.putInt("value", value);
        FirebaseAnalytics.getInstance(this).logEvent(eventName, bundle);
    }

    /**
     * Reports at most one milestone per category per call: memo count, play time, study count and
     * study time. Each category is an else-if chain of half-open ranges, so only the range holding
     * the current total is tested, and a marker other than -1 keeps it from firing again. A range
     * that a total passes through entirely between two calls is not reported later.
     */
    private void reportStudyAchievements() {
        if (usageTracker == null) {
            return;
        }
        loadEventCounters();
        // The totals are read once; studyStats must already exist, as onResume ensures by creating
        // it before this call.
        Long totalMemoCount = usageTracker.getTotalMemoCount();Long totalPlayMillis = usageTracker.getTotalPlayMillis();Long totalStudyCount = studyStats.getTotalCounter();Long totalStudyMillis = studyStats.getTotalMiliSecond();Long oneMinuteMillis = 60000L;
        Long oneHourMillis = 3600000L;

        // Example: 60 memos fall in [50, 100); if eventMemo50 is still -1, the play time becomes
        // its marker and is logged in whole hours, so 5,400,000 ms logs 1.
        if((1 <= totalMemoCount) && (totalMemoCount < 10) && (eventMemo1 == -1))
        {
            eventMemo1 = totalPlayMillis;
            saveEventCounters();
            logCountEvent((int)(totalPlayMillis/oneHourMillis), "fbEvent_count_memo_00000001");
        }else if((10 <= totalMemoCount) && (totalMemoCount < 50) && (eventMemo10 == -1))
        {
            eventMemo10 = totalPlayMillis;
            saveEventCounters();
            logCountEvent((int)(totalPlayMillis/oneHourMillis), "fbEvent_count_memo_00000010");
        }else if((50 <= totalMemoCount) && (totalMemoCount < 100) && (eventMemo50 == -1))
        {
            eventMemo50 = totalPlayMillis;
            saveEventCounters();
            logCountEvent((int)(totalPlayMillis/oneHourMillis), "fbEvent_count_memo_00000050");
        }else if((100 <= totalMemoCount) && (totalMemoCount < 200) && (eventMemo100 == -1))
        {
            eventMemo100 = totalPlayMillis;
            saveEventCounters();
            logCountEvent((int)(totalPlayMillis/oneHourMillis), "fbEvent_count_memo_00000100");
        }else if((200 <= totalMemoCount) && (totalMemoCount < 500) && (eventMemo200 == -1))
        {
            eventMemo200 = totalPlayMillis;
            saveEventCounters();
            logCountEvent((int)(totalPlayMillis/oneHourMillis), "fbEvent_count_memo_00000200");
        }else if((500 <= totalMemoCount) && (totalMemoCount < 1000) && (eventMemo500 == -1))
        {
            eventMemo500 = totalPlayMillis;
            saveEventCounters();
            logCountEvent((int)(totalPlayMillis/oneHourMillis), "fbEvent_count_memo_00000500");
        }else if((1000 <= totalMemoCount) && (totalMemoCount < 999999999) && (eventMemo1000 == -1))
        {
            eventMemo1000 = totalPlayMillis;
            saveEventCounters();
            logCountEvent((int)(totalPlayMillis/oneHourMillis), "fbEvent_count_memo_00001000");
        }

        // Play-time ranges swap the roles: the range is chosen by milliseconds (one minute is
        // 60,000, one hour 3,600,000) and the memo count is stored and logged. Example: 2 h of
        // play falls in [1 h, 3 h) and logs the memo count under the 00000001h key.
        if((oneMinuteMillis*1 <= totalPlayMillis) && (totalPlayMillis < oneMinuteMillis*30) && (eventPlaytime1m == -1))
        {
            eventPlaytime1m = totalMemoCount;
            saveEventCounters();
            logCountEvent((int)(totalMemoCount.longValue()), "fbEvent_count_playtime_00000001m");
        }else if((oneMinuteMillis*30 <= totalPlayMillis) && (totalPlayMillis < oneHourMillis*1) && (eventPlaytime30m == -1))
        {
            eventPlaytime30m = totalMemoCount;
            saveEventCounters();
            logCountEvent((int)(totalMemoCount.longValue()), "fbEvent_count_playtime_00000030m");
        }else if((oneHourMillis*1 <= totalPlayMillis) && (totalPlayMillis < oneHourMillis*3) && (eventPlaytime1h == -1))
        {
            eventPlaytime1h = totalMemoCount;
            saveEventCounters();
            logCountEvent((int)(totalMemoCount.longValue()), "fbEvent_count_playtime_00000001h");
        }else if((oneHourMillis*3 <= totalPlayMillis) && (totalPlayMillis < oneHourMillis*5) && (eventPlaytime3h == -1))
        {
            eventPlaytime3h = totalMemoCount;
            saveEventCounters();
            logCountEvent((int)(totalMemoCount.longValue()), "fbEvent_count_playtime_00000003h");
        }else if((oneHourMillis*5 <= totalPlayMillis) && (totalPlayMillis < oneHourMillis*10) && (eventPlaytime5h == -1))
        {
            eventPlaytime5h = totalMemoCount;
            saveEventCounters();
            logCountEvent((int)(totalMemoCount.longValue()), "fbEvent_count_playtime_00000005h");
        }else if((oneHourMillis*10 <= totalPlayMillis) && (totalPlayMillis < oneHourMillis*50) && (eventPlaytime10h == -1))
        {
            eventPlaytime10h = totalMemoCount;
            saveEventCounters();
            logCountEvent((int)(totalMemoCount.longValue()), "fbEvent_count_playtime_00000010h");
        }else if((oneHourMillis*50 <= totalPlayMillis) && (totalPlayMillis < oneHourMillis*100) && (eventPlaytime50h == -1))
        {
            eventPlaytime50h = totalMemoCount;
            saveEventCounters();
            logCountEvent((int)(totalMemoCount.longValue()), "fbEvent_count_playtime_00000050h");
        }else if((oneHourMillis*100 <= totalPlayMillis) && (totalPlayMillis < oneHourMillis*9999999) && (eventPlaytime100h == -1))
        {
            eventPlaytime100h = totalMemoCount;
            saveEventCounters();
            logCountEvent((int)(totalMemoCount.longValue()), "fbEvent_count_playtime_00000100h");
        }

        // Study-count ranges store the study milliseconds and log whole hours, as the memo ranges
        // do.
        if((1 <= totalStudyCount) && (totalStudyCount < 10) && (eventStudy1 == -1))
        {
            eventStudy1 = totalStudyMillis;
            saveEventCounters();
            logCountEvent((int)(totalStudyMillis/oneHourMillis), "fbEvent_count_study_00000001");
        }else if((10 <= totalStudyCount) && (totalStudyCount < 50) && (eventStudy10 == -1))
        {
            eventStudy10 = totalStudyMillis;
            saveEventCounters();
            logCountEvent((int)(totalStudyMillis/oneHourMillis), "fbEvent_count_study_00000010");
        }else if((50 <= totalStudyCount) && (totalStudyCount < 100) && (eventStudy50 == -1))
        {
            eventStudy50 = totalStudyMillis;
            saveEventCounters();
            logCountEvent((int)(totalStudyMillis/oneHourMillis), "fbEvent_count_study_00000050");
        }else if((100 <= totalStudyCount) && (totalStudyCount < 200) && (eventStudy100 == -1))
        {
            eventStudy100 = totalStudyMillis;
            saveEventCounters();
            logCountEvent((int)(totalStudyMillis/oneHourMillis), "fbEvent_count_study_00000100");
        }else if((200 <= totalStudyCount) && (totalStudyCount < 500) && (eventStudy200 == -1))
        {
            eventStudy200 = totalStudyMillis;
            saveEventCounters();
            logCountEvent((int)(totalStudyMillis/oneHourMillis), "fbEvent_count_study_00000200");
        }else if((500 <= totalStudyCount) && (totalStudyCount < 1000) && (eventStudy500 == -1))
        {
            eventStudy500 = totalStudyMillis;
            saveEventCounters();
            logCountEvent((int)(totalStudyMillis/oneHourMillis), "fbEvent_count_study_00000500");
        }else if((1000 <= totalStudyCount) && (totalStudyCount < 999999999) && (eventStudy1000 == -1))
        {
            eventStudy1000 = totalStudyMillis;
            saveEventCounters();
            logCountEvent((int)(totalStudyMillis/oneHourMillis), "fbEvent_count_study_00001000");
        }

        // Study-time ranges store and log the study count, as the play-time ranges do.
        if((oneMinuteMillis*1 <= totalStudyMillis) && (totalStudyMillis < oneMinuteMillis*30) && (eventStudyTime1m == -1))
        {
            eventStudyTime1m = totalStudyCount;
            saveEventCounters();
            logCountEvent((int)(totalStudyCount.longValue()), "fbEvent_count_studytime_00000001m");
        }else if((oneMinuteMillis*30 <= totalStudyMillis) && (totalStudyMillis < oneHourMillis*1) && (eventStudyTime30m == -1))
        {
            eventStudyTime30m = totalStudyCount;
            saveEventCounters();
            logCountEvent((int)(totalStudyCount.longValue()), "fbEvent_count_studytime_00000030m");
        }else if((oneHourMillis*1 <= totalStudyMillis) && (totalStudyMillis < oneHourMillis*3) && (eventStudyTime1h == -1))
        {
            eventStudyTime1h = totalStudyCount;
            saveEventCounters();
            logCountEvent((int)(totalStudyCount.longValue()), "fbEvent_count_studytime_00000001h");
        }else if((oneHourMillis*3 <= totalStudyMillis) && (totalStudyMillis < oneHourMillis*5) && (eventStudyTime3h == -1))
        {
            eventStudyTime3h = totalStudyCount;
            saveEventCounters();
            logCountEvent((int)(totalStudyCount.longValue()), "fbEvent_count_studytime_00000003h");
        }else if((oneHourMillis*5 <= totalStudyMillis) && (totalStudyMillis < oneHourMillis*10) && (eventStudyTime5h == -1))
        {
            eventStudyTime5h = totalStudyCount;
            saveEventCounters();
            logCountEvent((int)(totalStudyCount.longValue()), "fbEvent_count_studytime_00000005h");
        }else if((oneHourMillis*10 <= totalStudyMillis) && (totalStudyMillis < oneHourMillis*50) && (eventStudyTime10h == -1))
        {
            eventStudyTime10h = totalStudyCount;
            saveEventCounters();
            logCountEvent((int)(totalStudyCount.longValue()), "fbEvent_count_studytime_00000010h");
        }else if((oneHourMillis*50 <= totalStudyMillis) && (totalStudyMillis < oneHourMillis*100) && (eventStudyTime50h == -1))
        {
            eventStudyTime50h = totalStudyCount;
            saveEventCounters();
            logCountEvent((int)(totalStudyCount.longValue()), "fbEvent_count_studytime_00000050h");
        }else if((oneHourMillis*100 <= totalStudyMillis) && (totalStudyMillis < oneHourMillis*9999999) && (eventStudyTime100h == -1))
        {
            eventStudyTime100h = totalStudyCount;
            saveEventCounters();
            logCountEvent((int)(totalStudyCount.longValue()), "fbEvent_count_studytime_00000100h");
        }
    }
    //ストレージ権限確認
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request code 1 is the one checkStoragePermission passes to requestPermissions.
        // storageMode is set to 0 whatever the answer; a denial only shows a toast here, and the
        // next onResume decides whether to close.
        switch (requestCode)
        {
            case 1:
                com.galratix.MemoPlayer.galratixUtil.StorageUtil.storageMode = 0;
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // 拒否した時の処理
                    Toast.makeText(getApplicationContext(),getString(R.string.toast_permission_required), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
    //権限が得られない場合にアプリを終了する
    private Runnable permissionDeniedRunnable  = new Runnable()
    {
        // Posted when permission is still missing after one request: shows a toast, waits, then
        // finishes the activity.
        @Override
        public void run()
        {
            Toast.makeText(getApplicationContext(),getString(R.string.toast_permission_required), Toast.LENGTH_LONG).show();
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {}
            finish();
            mainHandler.removeCallbacks(permissionDeniedRunnable);
        }
    };
    //SDカード権限の確認
    private void checkStoragePermission() {
        // A result other than 1 means write permission is missing.
        if(com.galratix.MemoPlayer.permission.StoragePermissions.checkWriteStoragePermission(this) != 1) {
            Toast.makeText(getApplicationContext(), getString(R.string.toast_permission_required), Toast.LENGTH_LONG).show();
            // Only the first missing-permission check asks for it. The system permission dialog
            // pauses this activity, so answering it runs onResume again; if permission is still
            // missing then, the counter is already 1 and permissionDeniedRunnable closes the
            // activity.
            if (permissionRequestCount == 0) {
                permissionRequestCount++;
                ActivityCompat.requestPermissions(this, com.galratix.MemoPlayer.permission.StoragePermissions.storagePermissions, 1);
            } else {
                // Posted with zero delay rather than run directly, so onResume finishes its own
                // work first.
                mainHandler.postDelayed(permissionDeniedRunnable, 0);
            }
        }
    }

    /**
     * Rebuilds the screen on every return to it. Work that needs storage, the history and
     * directory scans, runs only with write permission, while the ad loop starts for any
     * non-premium user whether or not permission was granted.
     */
    @Override
	protected void onResume()
	{
        super.onResume();

        checkStoragePermission();
        createDataFolders();
        // Must come before the adapter is built, since it sets savedPageIndex and the player
        // choices handed to it.
        loadPlayerPreferences();
        com.galratix.MemoPlayer.dictionary.DictionaryAppChecker.verify(this);
        com.galratix.MemoPlayer.dictionary.SecondaryAppChecker.verify(this);
        // New tracker objects are made on each resume; the achievements and the ad level below
        // read their totals.
        usageTracker = new UsageTracker(this);
        studyStats = new StudyStats(this);
        studyStats.checkDayChange();
        // 実績イベントの送信
        if (!com.galratix.MemoPlayer.state.DevFlags.hasMainFlag()) {
            reportStudyAchievements();
        }

        // 購入状態を再取得
        if (rewardAd != null) {
            // Asks billing for current purchases; any result arrives later through
            // onPurchaseStateLoaded.
            rewardAd.refreshSkus();
        }

        // Runs right after the refresh request, so the stored flags apply until the billing
        // callback updates them.
        loadMembershipFlags();

        // 利用実績に応じて広告表示段階を決める
        Long totalMemoCount = usageTracker.getTotalMemoCount();
        Long totalPlayMillis = usageTracker.getTotalPlayMillis();
        Long totalStudyCount = studyStats.getTotalCounter();
        // Millisecond thresholds: 18,000,000 is 5 h, 180,000,000 is 50 h, 360,000,000 is 100 h.
        // Level 3 needs 1000 memos or 100 h of play, plus at least one study. Otherwise level 2
        // needs 400 to 999 memos or 50 to under 100 h together with a study, level 1 needs 50 to
        // 399 memos or 5 to under 50 h, and everything else gets 0. Example: 120 memos, 2 h and 3
        // studies give 1; 1200 memos with no study give 0 unless play time is 5 to under 50 h.
        if( (1000 > totalMemoCount && 360000000L > totalPlayMillis) || 0 >= totalStudyCount )
        {
            if( ((400 <= totalMemoCount && totalMemoCount < 1000) || (180000000L <= totalPlayMillis && totalPlayMillis < 360000000L)) && 0 < totalStudyCount ) {
                adLevel = 2;
            } else if( (50 <= totalMemoCount && totalMemoCount < 400) || (18000000L <= totalPlayMillis && totalPlayMillis < 180000000L) ) {
                adLevel = 1;
            } else if( totalMemoCount >= 50 && totalPlayMillis >= 18000000L ) {
                adLevel = 0;
            } else {
                adLevel = 0;
            }
        } else {
            adLevel = 3;
        }

        // Without permission the history read and the scans are skipped and every match flag is
        // cleared, so the pages receive false flags.
        if(1 == com.galratix.MemoPlayer.permission.StoragePermissions.checkWriteStoragePermission(this))
        {
            buildStudyStatusText();
            scanVideoMemoFiles();
            scanAudioMemoFiles();
            scanStreamMemoFiles();
        }else{
            videoMemoMatched = false;// メモファイルとファイルリストの共通項
            videoWordMemoMatched = false;// メモファイルとファイルリストの共通項
            videoMemoAvailable = false;// 動画用メモファイル有無
            audioMemoMatched = false;// メモファイルとファイルリストの共通項
            audioWordMemoMatched = false;// メモファイルとファイルリストの共通項
            audioMode = false;// 音楽用メモファイル有無
            streamMemoMatched = false;// メモファイルとファイルリストの共通項
            streamWordMemoMatched = false;// メモファイルとファイルリストの共通項
            }
        // A new adapter is built on each resume from the values above; this is the only place the
        // scan results, player choices and premium flag reach the pages.
        MemoPagerAdapter adapter = new MemoPagerAdapter(this.getSupportFragmentManager() , videoMemoMatched , videoWordMemoMatched , videoMemoAvailable , audioMemoMatched , audioWordMemoMatched , audioMode, streamMemoMatched,streamWordMemoMatched,streamMode,statusText,videoPlayerChoice,audioPlayerChoice,this,isPremiumUser);

        pager.setAdapter(adapter);
        // Restores the page saved by onPause.
        pager.setCurrentItem(savedPageIndex);

        // When scrolling settles, the visible page's fragment gets onStep and ad placement is
        // redone for the new page.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if(pager != null) {
                        // instantiateItem is asked for the adapter's fragment at the current
                        // position; every page fragment must implement StepListener or the cast
                        // throws.
                        Fragment fragment = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
                        if(fragment != null && fragment.isVisible()) {
                            StepListener listener = (StepListener) fragment;
                            listener.onStep(state);
                        }
                    }
                    updateBannerState();
                }
            }
        });



        // Deferred through the pager's own queue so the current page exists when it runs, giving
        // that page its onStep call and the banners their placement without any scroll.
        pager.post(new Runnable() {
            @Override
            public void run() {
                Fragment fragment = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
                if(fragment != null) {
                    StepListener listener = (StepListener) fragment;
                    listener.onStep(ViewPager.SCROLL_STATE_IDLE);
                    updateBannerState();
                }
            }
        });

        // !!!!!広告表示更新
        updateAdVisibility();
		// 通常広告・特殊広告どちらも一時停止してる場合に再開させる
        if( bannerAd != null ) bannerAd.resumeAds();
        // Resumes whichever ad managers already exist; on the first resume they are all null and
        // the loop below creates them.
        if( subBannerAd != null ) subBannerAd.resumeBanner();
        if( interstitialAd != null ) interstitialAd.resumeAds();

        // "手動ループ"の開始
        if( !isPremiumUser )
        {
            // 有料会員の場合はこのループを行わない
            mainHandler.postDelayed(checkAdsRunnable,0); // checkAdsRunnableを遅延実行
        }
	}
	//手動広告ループ用変数と処理
    private Runnable checkAdsRunnable = new Runnable() {
        // Polls once per second on mainHandler until the needed ads exist. When the main banner is
        // ready, and the sub banner too unless adLevel is 0, the loop ends once the rewarded ad
        // exists or the user is plus. Otherwise it loads what is missing behind the spinner:
        // banners first, and the rewarded ad only when memo time has run out.
        @Override
        public void run()
        {
            // 有料判定
            if( isPremiumUser )
            {
                // 有料会員の場合
                // "手動ループ"を終了させる
                return;
            }
            // ネットワーク接続確認
            if (!MemoHelper.isNetworkConnected(getApplication())) {
                // Offline, it only retries in one second, without touching the ads or the spinner.
                mainHandler.postDelayed(this,1000);
                return;
            }
            // ネットワークは接続されている
            if( bannerAd != null && (subBannerAd != null || adLevel == 0) )
            {
                if(  interstitialAd != null  || isPlusUser == true)
                {
                    // 全ての広告がロード済み、またはプラス会員
                    // "手動ループ"を終了させる
                    return;
                }
            }
            if( bannerAd != null && (subBannerAd != null || adLevel == 0) ) {
                // バナー広告はロード済み。必要ならリワード広告だけをロードする
                if( !MemoHelper.isMemoAllowed(getApplication()) ) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setCancelable(true); //trueに設定すると端をクリックすると処理が終了する。
                    progressDialog.show();
                    // loadRewardedAdRunnable dismisses this spinner whether or not it creates the
                    // ad.
                    mainHandler.postDelayed(loadRewardedAdRunnable, 200);
                }
            }else{
                // バナー広告をロードし、進捗ダイアログを表示する
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = new ProgressDialog(activity);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(true); //trueに設定すると端をクリックすると処理が終了する。
                progressDialog.show();
                // Banners load 100 ms after the spinner appears. showBannerRunnable only dismisses
                // the spinner when memo time remains. Otherwise loadRewardedAdRunnable, queued
                // 100 ms later, closes it.
                mainHandler.postDelayed(showBannerRunnable, 100);

                // 利用時間が残っていなければリワード広告もロードする
                if( !MemoHelper.isMemoAllowed(getApplication()) ){
                    mainHandler.postDelayed(loadRewardedAdRunnable, 200);
                }
            }
            // Reposted even after scheduling loads, so the next tick sees the managers they
            // created; onPause removes it from the queue.
            mainHandler.postDelayed(this,1000); // checkAdsRunnableを1秒遅延実行
        }
    };

    /**
     * Creates the main banner manager once, and the sub banner manager once when adLevel is not 0;
     * each is resumed right after loading.
     */
    private Runnable showBannerRunnable = new Runnable(){
        @Override
        public void run() {
            // メインのバナー広告を確保
            if( bannerAd == null ) {
                bannerAd = new AdManager(activity);
                bannerAd.initAds();
                bannerAd.resumeAds();
            }
            // 広告表示段階が0以外ならサブのバナー広告を確保
            if (subBannerAd == null && adLevel != 0) {
                subBannerAd = new BannerAdManager(activity);
                subBannerAd.loadBannerAd();
                subBannerAd.resumeBanner();
            }
            // 利用時間が残っていれば進捗ダイアログをここで閉じる
            if( MemoHelper.isMemoAllowed(getApplication()) ) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    };

    // リワード広告をロードする
    private Runnable loadRewardedAdRunnable = new Runnable(){
        // Creates the rewarded ad only for non-plus users, only once, and only when memo time is
        // used up at the moment it runs; whatever it decides, it closes the spinner the caller
        // opened.
        @Override
        public void run() {
            // プラス会員でないとき限定
            if( isPlusUser == false ) {
                if( interstitialAd == null && MemoHelper.isMemoAllowed(getApplication()) == false) {
                    // On reward it stores a new memo start time through MemoHelper.
                    interstitialAd = new RewardedAdManager(activity) {
                        // 広告報酬が支払われた直後の処理
                        @Override
                        public void onRewardGranted() {
                            MemoHelper.saveMemoStartTime(activity);
                        }

                        @Override
                        public void onAdCheckTick() {
                            // Each tick refreshes the remaining-time text. The reward button and
                            // text are then shown only to a free, non-plus, online user with a
                            // loaded ad, only on page 1 or once memo time has run out, and only
                            // when adLevel is not 0; every other case hides both.
                            remainingTimeText.setText(getString(R.string.view_MainFragment_remainingTime) + "\n" + MemoHelper.getRemainingTimeText(getApplication()));
                            // !!!!!広告表示更新
                            if( !(isPremiumUser==false && isPlusUser==false && MemoHelper.isNetworkConnected(getApplication()) && interstitialAd.isRewardedLoaded()) ) {
                                // 以下のどれかを満たしているので非表示にする。①有料・プラス会員、②ネットワークなし、③広告が未ロード
                                rewardButton.setVisibility(View.INVISIBLE);
                                remainingTimeText.setVisibility(View.INVISIBLE);
                            }else if( pager.getCurrentItem() != 1 && MemoHelper.isMemoAllowed(getApplication()) ) {
                                // 利用時間が残っていてステータス画面以外なら表示しない
                                rewardButton.setVisibility(View.INVISIBLE);
                                remainingTimeText.setVisibility(View.INVISIBLE);
                            }else if( adLevel == 0 ) {
                                rewardButton.setVisibility(View.INVISIBLE);
                                remainingTimeText.setVisibility(View.INVISIBLE);
                            } else {
                                rewardButton.setVisibility(View.VISIBLE);
                                remainingTimeText.setVisibility(View.VISIBLE);
                            }
                        }
                    };
                    // initAds followed by resumeAds, the same pair of calls the banner managers
                    // get.
                    interstitialAd.initAds();
                    interstitialAd.resumeAds();
                }
            }
            //進捗ダイアログをここで閉じる
            if( progressDialog != null && progressDialog.isShowing() ) {
                progressDialog.dismiss();
            }
        }
    };

	/**
	 * Stops what onResume started: the spinner, queued launches and ad runnables, the billing link
	 * and the ad managers. It also saves the page so the next onResume restores it. A launch still
	 * queued when the screen pauses is dropped.
	 */
	@Override
	public void onPause()
	{
        super.onPause();

        // 進捗ダイアログを閉じる
        if( progressDialog != null && progressDialog.isShowing() ) {
            progressDialog.dismiss();
        }

        //mainHandlerのキューを空にする
        mainHandler.removeCallbacks(launchRunnable);
        mainHandler.removeCallbacks(checkAdsRunnable);
        mainHandler.removeCallbacks(showBannerRunnable); // バナーを表示するhandlerを解除する
        mainHandler.removeCallbacks(loadRewardedAdRunnable);

        savePageIndex();

        if (rewardAd != null) {
            // Pairs with refreshSkus in onResume; the connection itself is closed only in
            // onDestroy.
            rewardAd.onDisconnected();
        }

        // 通常広告・特殊広告どちらも一時停止させる
        if( bannerAd != null ) bannerAd.pauseAds();
        if( subBannerAd != null ) subBannerAd.pauseBanner();
        if( interstitialAd != null ) interstitialAd.pauseAds();

        // ExplainGuide破棄
        ExplainGuide.removeTaggedView(this, R.id.rlRoot, 100);
	}
    /**
     * Ends billing and destroys whichever ad managers were created; all of them stay null if the
     * ad loop never ran, as for premium users.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (rewardAd != null) {
            rewardAd.endConnection();
        }
        // 通常広告・特殊広告どちらも破棄する
        if( bannerAd != null ) bannerAd.destroyAds();
        if( subBannerAd != null ) subBannerAd.destroyBanner();
        if( interstitialAd != null ) interstitialAd.destroyAds();
    }

	/**
	 * Inflates menu_main; returning true lets the menu show.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimpleIfStatement
        if (id == R.id.action_settings) {
            // Only the settings item is handled, opening SettingPrefActivity with no extras; other
            // items fall through to the default handling.
            launchIntent = new Intent(this,SettingPrefActivity.class);
            startActivity(launchIntent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A cancelled dialog, the reward prompt included, changes nothing on this screen.
     */
    @Override
    public void onDialogCancel(int requestCode, Bundle args) {

    }

}
