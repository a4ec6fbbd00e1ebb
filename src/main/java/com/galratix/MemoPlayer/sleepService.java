/*
 * A foreground service that plays memo segments one after another while the screen is off, and
 * stops itself when the screen turns on or the sleep timer runs out. onStartCommand reads
 * preferences and the start extras, reads the segment lists and a map from names to paths out of
 * the private file tmpData, deletes the file, then calls playCurrentItem. Each segment plays from
 * its start minus a lead time, and advanceRunnable is posted for its length divided by the speed;
 * it then replays the segment up to repeatLimit times or moves through review items, then word
 * items, then wraps around. Player completion callbacks arrive through messageHandler and advance
 * at once. One Handler runs all the timing.
 */
package com.galratix.MemoPlayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galratix.MemoPlayer.galratixMediaPlayer.NativeLibLoader;

import io.vov.vitamio.Vitamio;

import java.io.File;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class sleepService extends Service implements MediaPlayer.OnCompletionListener, Handler.Callback, com.galratix.MemoPlayer.galratixMediaPlayer.MediaPlayer.OnCompletionListener, io.vov.vitamio.MediaPlayer.OnCompletionListener {

    private Context context;
    private Handler handler;
    /**
     * Indices into reviewItems in play order; reviewIndex is a 1-based position in this list.
     */
    private List<Integer> reviewOrder;
    /**
     * Indices into wordItems in play order; wordIndex is a 1-based position in this list.
     */
    private List<Integer> wordOrder;
    private ArrayList<MemoRecord> reviewItems;
    private ArrayList<MemoRecord> wordItems;
    private PowerManager powerManager;
    private boolean audioMode = false;
    /**
     * Selects the player setup: 1 uses the Vitamio player and 2 the adapter's own player with
     * silence skipping and bass voice; 0 and 2 play without a display.
     */
    private int playerType;
    private int cardPlayerType;
    private android.support.v4.app.NotificationManagerCompat notificationManagerCompat;
    private NotificationManager notificationManager;
    private Float playbackSpeed;
    final Handler messageHandler = new Handler(this);
    /**
     * Every record name that is played must be a key here, because playCurrentItem calls toString
     * on the looked-up path.
     */
    HashMap<String, String> pathByName = new HashMap<>();
    Integer trimStartMs = 0;
    Integer extraOffsetMs = 0;
    private boolean flagSleepReview;
    private boolean flagBassVoice;
    /**
     * A value past reviewOrder.size() means the review list is finished and wordIndex chooses the
     * item.
     */
    private Integer reviewIndex = 1;
    private Integer wordIndex = 1;
    /**
     * How many times each segment plays, at least 1, taken from the sleepRepeat preference.
     */
    private Integer repeatLimit;
    private Integer repeatCount = 0;
    private SurfaceHolder surfaceHolder;
    /**
     * Millisecond values kept as strings: the start shift is subtracted from a segment's start,
     * the end shift is added to its length, and noSubtitlePlayTimeMs replaces a negative length.
     */
    String shiftStartTimeMs = "0";
    String shiftEndTimeMs = "0";
    String noSubtitlePlayTimeMs = "0";
    private Integer sleepTimerMinutes;
    private String currentPath = "";
    private com.galratix.MemoPlayer.galratixMediaPlayer.PlayerAdapter player = null;
    /**
     * Target start of the current segment in ms; the Vitamio prepared callback and seekRunnable
     * also read it.
     */
    private double currentPositionMs;
    private boolean skipSilence = false;
    private String skipSilenceCriteriaVolume = "100";
    private int seekStage = 0;
    private int seekTryCount = 0;


    @Override
    public void onCreate() {
        super.onCreate();

        NativeLibLoader.init(this);
        //Vitamio 初期化
        Vitamio.isInitialized(this);

        context = this;

        //パワーマネージャ
        powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);

        // Notification Bar Service 開始
        startForegroundNotification();

        // The screen check starts one second after creation and then repeats every 400 ms,
        // independent of any start command.
        handler = new Handler();

        //Screen 状態監視
        handler.postDelayed(screenCheckRunnable, 1000);
    }

    //Service Start:オーバーライド
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        //SharedPreferences設定値読み込み
        loadPreferences();

        //Start動作時引数
        playbackSpeed = intent.getFloatExtra("speed", 1.0f);
        // Counting starts from this extra, default 1; advanceRunnable replays while the count is
        // below repeatLimit.
        repeatCount = intent.getIntExtra("repeatCount", 1);
        // reviewCount and wordCount are the 1-based positions to start from.
        reviewIndex = intent.getIntExtra("reviewCount", 1);
        wordIndex = intent.getIntExtra("wordCount", 1);
        flagSleepReview = intent.getBooleanExtra("flagSleepReview", true);
        flagBassVoice = intent.getBooleanExtra("flagBassVoice", false);

        //Sleep Timer セット
        handler.removeCallbacks(stopRunnable);
        // sleepTimerMinutes comes from loadPreferences above, so that call must come first; 60
        // minutes gives 3,600,000 ms. Removing first lets a new start command restart the timer.
        handler.postDelayed(stopRunnable, sleepTimerMinutes * 60 * 1000);

        //オブジェクトデータ読み取り
        try {
            String filePath = "tmpData";
            // The five objects must be read in the same order they were written; any exception is
            // ignored and the fields keep their earlier values.
            ObjectInputStream objectInputStream = new ObjectInputStream(openFileInput(filePath));
            reviewOrder = (List<Integer>) objectInputStream.readObject();
            wordOrder = (List<Integer>) objectInputStream.readObject();
            reviewItems = (ArrayList<MemoRecord>) objectInputStream.readObject();
            wordItems = (ArrayList<MemoRecord>) objectInputStream.readObject();
            pathByName = (HashMap<String, String>) objectInputStream.readObject();
            objectInputStream.close();
            // The file is deleted only after a complete read, so each written payload is used
            // once.
            File file = getFileStreamPath(filePath);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            //do nothing
        }

        //再生初期設定
        surfaceHolder = new SurfaceView(this).getHolder();

        //カレント項目、再生開始
        playCurrentItem();

        // START_NOT_STICKY means the system does not recreate the service after killing it, so a
        // killed session stays stopped.
        return START_NOT_STICKY;
    }

    //Service Destroy:オーバーライド
    @Override
    public void onDestroy() {

        // The screen check and sleep timer are removed before the player is stopped, so neither
        // fires during teardown.
        handler.removeCallbacks(screenCheckRunnable);
        handler.removeCallbacks(stopRunnable);
        cancelForegroundNotification();
        //MediaPlayer停止・解放
        if(null!=player) {
            player.stop();
            if(null!=player.getOwnPlayer()){player.getOwnPlayer().commonFree();}
            player.release();
            player = null;
        }

        super.onDestroy();
    }

    //Service Start:Notification
    private void startForegroundNotification() {
        Intent intent = new Intent(this, sleepFromNotificationActivity.class);
        intent.putExtra("from", "notification");
        // Tapping the notification opens sleepFromNotificationActivity with the extra from set to
        // notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        // From Android O a channel must exist before notifying; the compat builder is given the
        // same channel id, and older versions ignore it.
        if(Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(getString(R.string.notification_channel_id), getString(R.string.notification_sleepService_background_title), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getString(R.string.notification_sleepService_background_ticker));
            notificationManager.createNotificationChannel(channel);
        } else {
            notificationManagerCompat = android.support.v4.app.NotificationManagerCompat.from(this);
        }
        Notification notification = new android.support.v4.app.NotificationCompat.Builder(this, getString(R.string.notification_channel_id))
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(getString(R.string.notification_sleepService_background_ticker))
                .setContentTitle(getString(R.string.notification_sleepService_background_title))
                .setContentText(getString(R.string.notification_sleepService_background_content))
                .setWhen(System.currentTimeMillis())
                .build();
        // Assigning flags replaces every flag the builder set with FLAG_ONGOING_EVENT alone.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        if(Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            notificationManager.notify(12345, notification);
        } else {
            notificationManagerCompat.notify(12345, notification);
        }
        // The same id 12345 is used for notify, startForeground and cancel, so
        // cancelForegroundNotification removes this notification.
        startForeground(12345, notification);
    }

    private void cancelForegroundNotification() {
        if(Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            if (null != notificationManager) {
                notificationManager.cancel(12345);
            }
        } else {
            if (null != notificationManagerCompat) {
                notificationManagerCompat.cancel(12345);
            }
        }
    }

    //SharedPreferences設定値読み込み
    private void loadPreferences() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        //flagAudio
        audioMode = pref.getBoolean("flagAudio", false);
        String strAudioMode = "Video";
        // Every key below gets the suffix Video or Audio, so the two modes keep separate settings,
        // such as shiftStartTimeMSAudio and shiftStartTimeMSVideo.
        if(audioMode){strAudioMode = "Audio";}

        //字幕S-EPシフト値（動画とMP3は設定値切替）
        String prefString = pref.getString("shiftStartTimeMS" + strAudioMode, "500");
        // An empty preference string keeps the field's current value, which is "0" on a fresh
        // service.
        if (!prefString.equals("")) {
            shiftStartTimeMs = prefString;
        }
        prefString = pref.getString("shiftEndTimeMS" + strAudioMode, "500");
        if (!prefString.equals("")) {
            shiftEndTimeMs = prefString;
        }

        prefString = pref.getString("noSubtitlePlayTimeMS" + strAudioMode, "10000");
        if (!prefString.equals("")) {
            noSubtitlePlayTimeMs = prefString;
        }

        //無音スキップ：動画とMP3は設定値切替
        skipSilence = pref.getBoolean("skipSilence" + strAudioMode, audioMode);
        skipSilenceCriteriaVolume = pref.getString("skipSienceCriteriaVolume" + strAudioMode, "100");

        //再生Player（動画とMP3は設定値切替）
        prefString = pref.getString("choosePlayer" + strAudioMode, this.getString(R.string.preference_default_choosePlayer));
        // Only the number before the first colon is used; an unparsable number gives type 2 here
        // and 0 for the card player below.
        if(!prefString.equals("")){ playerType = MemoHelper.parseIntOrDefault(prefString.split(":")[0],2); }
        //カード再生Player（動画とMP3は設定値切替）
        prefString = pref.getString("chooseCardPlayer" + strAudioMode, this.getString(R.string.preference_default_chooseCardPlayer));
        if(!prefString.equals("")){ cardPlayerType = MemoHelper.parseIntOrDefault(prefString.split(":")[0],0); }

        // Unparsable values fall back to 60 minutes and 1 repeat, and a repeat limit below 1 is
        // raised to 1.
        sleepTimerMinutes = MemoHelper.parseIntOrDefault(pref.getString("sleepTimer" + strAudioMode, "60"), 60);

        repeatLimit = MemoHelper.parseIntOrDefault(pref.getString("sleepRepeat" + strAudioMode, "1"), 1);
        if(1>repeatLimit){repeatLimit=1;}
    }

    //カレント項目・再生
    public void playCurrentItem() {
        // Chooses the record: the review item at reviewIndex while that index is within
        // reviewOrder, otherwise the word item at wordIndex, otherwise both indices wrap to 1 and
        // the first review item is used. The old player is released before anything else.
        Integer shiftStartMs = 0;   //S-EP調整値
        Integer playTimeMs = 0;
        extraOffsetMs = 0;
        trimStartMs = 0;

        if (player != null) {
            player.release();
            player = null;
        }
        String inputFileName = "";

        if (reviewIndex <= reviewOrder.size()) {
            inputFileName = reviewItems.get(reviewOrder.get(reviewIndex - 1)).getName();
            shiftStartMs = reviewItems.get(reviewOrder.get(reviewIndex - 1)).getStart();
            // Length is end minus start, so start 12000 and end 15000 give 3000; when end is
            // before start, noSubtitlePlayTimeMs is used instead, and the end shift is added,
            // giving 3500 with a shift of 500.
            playTimeMs = reviewItems.get(reviewOrder.get(reviewIndex - 1)).getEnd() - shiftStartMs;
            if (0 > playTimeMs) {
                playTimeMs = MemoHelper.parseIntOrDefault(noSubtitlePlayTimeMs, 10000);
            }
            playTimeMs += MemoHelper.parseIntOrDefault(shiftEndTimeMs, 0);
            //カードのRepeat値をPlayerTypeに使う
            if(2==cardPlayerType && flagSleepReview) {
                playerType = reviewItems.get(reviewOrder.get(reviewIndex - 1)).getRepeat();
            }
        } else if (wordIndex <= wordOrder.size()) {
            inputFileName = wordItems.get(wordOrder.get(wordIndex - 1)).getName();
            shiftStartMs = wordItems.get(wordOrder.get(wordIndex - 1)).getStart();
            playTimeMs = wordItems.get(wordOrder.get(wordIndex - 1)).getEnd() - shiftStartMs;
            if (0 > playTimeMs) {
                playTimeMs = MemoHelper.parseIntOrDefault(noSubtitlePlayTimeMs, 10000);
            }
            playTimeMs += MemoHelper.parseIntOrDefault(shiftEndTimeMs, 0);
            //カードのRepeat値をPlayerTypeに使う
            if(2==cardPlayerType && flagSleepReview) {
                playerType = wordItems.get(wordOrder.get(wordIndex - 1)).getRepeat();
            }
        } else {
            reviewIndex = 1;
            wordIndex = 1;
            // This wrap-around branch needs a non-empty review list.
            inputFileName = reviewItems.get(reviewOrder.get(reviewIndex - 1)).getName();
            shiftStartMs = reviewItems.get(reviewOrder.get(reviewIndex - 1)).getStart();
            playTimeMs = reviewItems.get(reviewOrder.get(reviewIndex - 1)).getEnd() - shiftStartMs;
            if (0 > playTimeMs) {
                playTimeMs = MemoHelper.parseIntOrDefault(noSubtitlePlayTimeMs, 10000);
            }
            playTimeMs += MemoHelper.parseIntOrDefault(shiftEndTimeMs, 0);
            //カードのRepeat値をPlayerTypeに使う
            if(2==cardPlayerType && flagSleepReview) {
                playerType = reviewItems.get(reviewOrder.get(reviewIndex - 1)).getRepeat();
            }
        }

        currentPath = pathByName.get(inputFileName).toString();

        // Paths of four characters or fewer are skipped without creating a player.
        if(4<currentPath.length()) {

            try {
                //カードPlayer指定でVitamioの場合は倍速を初期化
                if(2==cardPlayerType && 1==playerType) {
                    playbackSpeed = 1.0f;
                }

                // Stops any seek loop left over from the previous item before the new player is
                // created.
                handler.removeCallbacks(seekRunnable);
                resetSeekState();

                //MediaPlayer設定
                player = new com.galratix.MemoPlayer.galratixMediaPlayer.PlayerAdapter(this, playerType);

                player.setOnCompletionListener(this);

                player.setDataSource(currentPath);
                // Type 1 gets the off-screen SurfaceView holder; type 2 also applies silence
                // skipping with the volume threshold from preferences, 100 if it cannot be parsed.
                if(0==playerType) {
                    player.clearDisplay();
                } else if(1==playerType){
                    player.setDisplayHolder(false, surfaceHolder);
                } else if(2==playerType){
                    player.clearDisplay();
                    player.getOwnPlayer().setSkipSilence(skipSilence, 0, MemoHelper.parseIntOrDefault(skipSilenceCriteriaVolume, 100));
                }

                player.prepare();

                //Duration長制限の再生
                if(!flagSleepReview) {
                    // Without segment mode the whole file plays, so the advance delay becomes the
                    // full duration.
                    playTimeMs = player.getDuration();
                }
                player.clearDisplay();

                //再生速度設定
                player.setPlaybackSpeed(playbackSpeed);

                // Vitamio starts in its prepared callback, which also seeks and starts
                // seekRunnable; the other players start at once.
                if (1 == playerType) {
                    //Vitamio 準備完了時の再生開始
                    player.getVitamioPlayer().setOnPreparedListener(new io.vov.vitamio.MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(io.vov.vitamio.MediaPlayer mp) {
                            //Vitamio Start
                            mp.start();
                            //開始位置へSeek
                            if (300 < currentPositionMs) {
                                // currentPositionMs is read when the callback runs, after it has
                                // been set further below.
                                mp.seekTo((int) currentPositionMs);
                            }
                            //Seekスレッド付与
                            handler.removeCallbacks(seekRunnable);
                            resetSeekState();
                            handler.postDelayed(seekRunnable, 10);
                        }
                    });
                    player.getVitamioPlayer().setOnInfoListener(new io.vov.vitamio.MediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(io.vov.vitamio.MediaPlayer mp, int what, int extra) {
                            //704受信時 audioTrack を初期化
                            if(what == 704)
                            {
                                // On info code 704 the audio track is set up through the Vitamio
                                // player's init and confirm calls.
                                long f = player.getVitamioPlayer().audioTrackInit();
                                player.getVitamioPlayer().audioInitedOk(f);
                            }
                            return true;
                        }
                    });

                } else {
                    player.start();
                    if(2==playerType && null!=player && null!=player.getOwnPlayer()){
                        player.getOwnPlayer().setFlagBassVoice(flagBassVoice);
                    }
                }

                if (0 < shiftStartTimeMs.length()) {
                    // Start position is the record start minus the start shift, clamped at 0:
                    // start 12000 with shift 500 gives 11500, and start 300 with shift 500 gives
                    // 0.
                    shiftStartMs -= MemoHelper.parseIntOrDefault(shiftStartTimeMs, 0);
                }
                shiftStartMs -= trimStartMs;
                if(0>shiftStartMs){shiftStartMs=0;}
                currentPositionMs = shiftStartMs;

                //再生開始位置へSeek
                if (300 < currentPositionMs) {
                    // Targets of 300 ms or less are not sought, so playback starts from the
                    // beginning.
                    player.seekTo((int) currentPositionMs);
                }

                //再生の終了時間設定
                Double dblPlayTimePlusExtraOffsetMs = (double)playTimeMs + (double)extraOffsetMs.intValue();

                // The delay is the segment length divided by speed, so a 3500 ms segment at speed
                // 2.0 advances after 1750 ms of real time.
                handler.removeCallbacks(advanceRunnable);
                handler.postDelayed(
                        advanceRunnable,
                        (int) (dblPlayTimePlusExtraOffsetMs / playbackSpeed));

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    //Seek状態リセット
    private void resetSeekState() {
        // A lastPositionMs of -1.0 tells seekRunnable it has no earlier reading yet.
        seekStage = 0;
        seekTryCount = 0;
        lastPositionMs = -1.0;
    }

    //Sleep Timer 終了時の停止処理
    private Runnable stopRunnable = new Runnable() {
        // Runs once the sleep timer expires: it removes all four runnables, resets the seek state,
        // drops the notification and stops the service, whose onDestroy releases the player.
        public void run() {
            //再生完了Pendingキャンセル
            handler.removeCallbacks(screenCheckRunnable);
            handler.removeCallbacks(advanceRunnable);
            handler.removeCallbacks(stopRunnable);
            handler.removeCallbacks(seekRunnable);
            resetSeekState();
            cancelForegroundNotification();
            stopSelf();
        }
    };

    //Screen 状態監視：スレッドRunnable
    private Runnable screenCheckRunnable = new Runnable() {
        public void run() {
            //スクリーンOn確認
            boolean isScreenOn;
            // isInteractive takes the place of isScreenOn from API 20 (KITKAT_WATCH); both report
            // whether the screen is on.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
                isScreenOn = powerManager.isScreenOn();
            }else{
                isScreenOn = powerManager.isInteractive();
            }
            if(isScreenOn) {
                //スクリーンOnでサービス停止
                handler.removeCallbacks(screenCheckRunnable);
                handler.removeCallbacks(advanceRunnable);
                handler.removeCallbacks(stopRunnable);
                cancelForegroundNotification();
                stopSelf();
            }

            // This post comes after the removals above, so the check keeps repeating until
            // onDestroy removes it again.
            handler.postDelayed(this, 400);
        }
    };

    double lastPositionMs = -1.0;

    //Seek スレッド
    private Runnable seekRunnable = new Runnable() {
        public void run() {
            //Seek位置が反映されるまで再Seekを繰り返す
            if(null!=player && currentPositionMs > 500) {
                if(-1.0 == lastPositionMs) {
                    lastPositionMs = currentPositionMs;
                }
                // The first run compares the player position with the target and later runs
                // compare it with the previous reading; a gap of more than half the target seeks
                // again, so with target 20000 and reading 3000 the gap of 17000 exceeds 10000.
                // There are at most 20 tries, 200 ms apart.
                if (Math.abs(player.getCurrentPosition() - lastPositionMs) > (currentPositionMs / 2.0) && 0==seekStage) {
                    player.seekTo((int) currentPositionMs);
                }
                seekTryCount++;
                lastPositionMs = player.getCurrentPosition();

                //再試行 or 終了
                if(0==seekStage && 20>seekTryCount) {
                    handler.postDelayed(this, 200);
                } else {
                    seekTryCount=0;
                    lastPositionMs = -1.0;
                }
            }
        }
    };

    //再生完了時：Repeat または 次の項目を再生
    private Runnable advanceRunnable = new Runnable() {
        public void run() {
            // With repeatLimit 3 and repeatCount starting at 1, the segment replays at counts 1
            // and 2 and moves on at 3, so it plays three times in all; the count then resets to 1.
            if(null!=player) {
                //Repeat対応
                if (repeatCount < repeatLimit) {
                    //リプレイ
                    repeatCount++;
                    player.pause();
                    seekToSegmentStart();
                } else {
                    //Repeat回数リセット
                    repeatCount = 1;
                    //次の項目へ
                    if (reviewIndex <= reviewOrder.size()) {
                        // reviewIndex can step to size+1, which makes playCurrentItem switch to
                        // the word list; wordIndex steps only while below its size, so after the
                        // last word both indices wrap to 1.
                        reviewIndex++;
                    } else if (wordIndex < wordOrder.size()) {
                        wordIndex++;
                    } else {
                        reviewIndex = 1;
                        wordIndex = 1;
                    }
                    player.pause();
                    //カレント項目再生
                    playCurrentItem();
                }
            }
        }
    };

    //カレント項目の開始位置へSeekして再生
    public void seekToSegmentStart() {
        // Recomputes the current segment's start and length the same way as playCurrentItem, then
        // seeks and reschedules advanceRunnable on the existing player for a replay; any index
        // past the review list is treated as a word item.
        Integer shiftStartMs;
        Integer playTimeMs;
        if (reviewIndex <= reviewOrder.size()) {
            shiftStartMs = reviewItems.get(reviewOrder.get(reviewIndex - 1)).getStart();
            playTimeMs = reviewItems.get(reviewOrder.get(reviewIndex - 1)).getEnd() - shiftStartMs;
            if (0 > playTimeMs) {
                playTimeMs = MemoHelper.parseIntOrDefault(noSubtitlePlayTimeMs, 10000);
            }
            playTimeMs += MemoHelper.parseIntOrDefault(shiftEndTimeMs, 0);
        } else {
            shiftStartMs = wordItems.get(wordOrder.get(wordIndex - 1)).getStart();
            playTimeMs = wordItems.get(wordOrder.get(wordIndex - 1)).getEnd() - shiftStartMs;
            if (0 > playTimeMs) {
                playTimeMs = MemoHelper.parseIntOrDefault(noSubtitlePlayTimeMs, 10000);
            }
            playTimeMs += MemoHelper.parseIntOrDefault(shiftEndTimeMs, 0);
        }

        if (0 < shiftStartTimeMs.length()) {
            shiftStartMs -= MemoHelper.parseIntOrDefault(shiftStartTimeMs, 0);
        }
        shiftStartMs -= trimStartMs;
        if (0 > shiftStartMs) {
            shiftStartMs = 0;
        }
        // Unlike playCurrentItem, this seeks even to targets under 300 ms.
        player.seekTo(shiftStartMs);
        handler.removeCallbacks(advanceRunnable);
        Double dblPlayTimePlusExtraOffsetMs = (double) playTimeMs + (double) extraOffsetMs.intValue();
        int playTimeAtSpeedMs = (int) (dblPlayTimePlusExtraOffsetMs / playbackSpeed);

        // advanceRunnable paused the player before calling this, so playback resumes here.
        if (!player.isPlaying()) {
            player.start();
        }

        //segment再生終了時に次の処理へ
        handler.postDelayed(advanceRunnable, playTimeAtSpeedMs);
    }





    @Override
    public void onCompletion(MediaPlayer arg0) {

        // All three player callbacks send the same message, so completion is always handled
        // through messageHandler's looper.
        Message msg = new Message();
        msg.obj = "onCompletion";
        messageHandler.sendMessage(msg);
    }

    @Override
    public void onCompletion(io.vov.vitamio.MediaPlayer arg0) {

        Message msg = new Message();
        msg.obj = "onCompletion";
        messageHandler.sendMessage(msg);
    }

    @Override
    public void onCompletion2(com.galratix.MemoPlayer.galratixMediaPlayer.MediaPlayer arg0) {

        Message msg = new Message();
        msg.obj = "onCompletion";
        messageHandler.sendMessage(msg);
    }

    @Override
    public boolean handleMessage(Message message) {
        // A natural end cancels the timed advance and runs it at once, so a file that ends before
        // the segment length moves on without waiting.
        if(message.obj.equals("onCompletion")) {
            //次の処理へ
            handler.removeCallbacks(advanceRunnable);
            handler.postDelayed(advanceRunnable,0);
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returns null because the service is only started, never bound.
        return null;
    }

}
