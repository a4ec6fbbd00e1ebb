package com.galratix.MemoPlayer;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.galratix.MemoPlayer.dialog.PopupDialog;
import com.galratix.MemoPlayer.galratixMediaPlayer.PlayerAdapter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class playActivity extends FragmentActivity
        implements TextWatcher, MediaPlayer.OnCompletionListener,
        Handler.Callback, SurfaceHolder.Callback,
        com.galratix.MemoPlayer.galratixMediaPlayer.MediaPlayer.OnCompletionListener,
        io.vov.vitamio.MediaPlayer.OnCompletionListener,
        AlertDialogFragment.DialogCallback,
        Thread.UncaughtExceptionHandler {

    // ===== UI Components =====
    private SeekBar seekBar;
    private TextView textA, textB;
    private MagicTextView captionTextA;
    private MagicTextView bottomSubtitleView;
    private Button bButton;
    private TextView endTimeView;
    private ToggleButton playPauseToggle, repeatToggle, plusMinusToggle, changeSubtitlesToggle;

    // ===== Data & Player State =====
    private List<String> playlist = new ArrayList<>();
    private UsageTracker memoManager;
    private ProgressDialog progressDialog;
    private RewardedAdManager networkTask;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ListView captionList;


    private int playlistIndex = 0;

    private int abMode;

    // ===== Flags =====
    private boolean finished;
    private boolean hasVideo = false;
    private boolean audioOnly = false;
    private boolean flagVideoReady = false;
    private boolean flagListLoaded = false;
    boolean backupRunning = false;
    private boolean resumeFlag = false;
    private boolean busy = false;
    private boolean flagLoaded = false;
    private boolean flagSuppressStart = false;
    private boolean seeking = false;
    private boolean hasMedia = false;
    boolean returningFromSettings = false;
    private boolean autoHide = true;
    private double currentPosition = 0;
    /**
     * -1 in abStartMs and abEndMs means no A-B point is set.
     */
    private double abStartMs, abEndMs;

    // ===== Subtitle / Caption State =====
    private int subtitleIndex;
    private int abStartIndex = 0;
    private int subtitleMode;
    String currentText = "";
    String pathOne = "", pathTwo = "";
    String dictionarySecondaryAlt = "";
    private String captionLineA;
    private String mediaPath = "";
    long startTime;
    private long lastTapTime;
    private String bottomSubtitleText;
    private int scrollOffset = 0;

    MyClsCaption[] captions;

    MyClsCaption[] pendingCaptions;


    TreeMap<Integer, MyClsCaption> captionsByStart = new TreeMap<>();

    /**
     * Null before a player is created and after onPause releases it in abMode 1 or 2.
     */
    PlayerAdapter player = null;

    private PopupDialog confirmDialog;


    // ===== Handlers & Threads =====
    private Handler handler = new Handler();
    /**
     * Messages here reach handleMessage through this activity's Handler.Callback.
     */
    final Handler uiHandler = new Handler(this);

    // ===== Runnables =====
    private Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            scrollToCurrentCaption();
        }
    };

    private Runnable resetAoRunnable = new Runnable() {
        @Override
        public void run() {
            backStep = 0;
        }
    };

    private Runnable resetAnRunnable = new Runnable() {
        @Override
        public void run() {
            forwardStep = 0;
        }
    };

    private Runnable seekPlayerRunnable = new Runnable() {
        @Override
        public void run() {
            if (player != null)
                player.seekTo((int) currentPosition);
        }
    };

    private int orderMode;
    private int repeatMode = 0;


    private int autoFuzzyMode;
    private int fuzzyState = 0;

    private Runnable fuzzyLoadTask = new Runnable() {
        @Override
        public void run() {
            fuzzySearch.search(searchText);
            currentText = fuzzySearch.getResultText();
            // fuzzyState 2 marks the search result as loaded; onPause resets it to 0.
            fuzzyState = 2;
        }
    };
    FuzzySearch fuzzySearch;
    int captionCounter = 0;

    private void updatePlaybackState() {
        if (player == null) return;

        double lastPos = currentPosition;
        // currentPosition is in milliseconds and is overwritten before the backward-jump check
        // below. The next tick therefore compares against this value. The display below splits it
        // as the remainders after whole hours and minutes: 3,725,000 ms shows as 01:02:05.
        currentPosition = player.getCurrentPosition();

        // In abMode 1 a backward jump skips this update
        if (currentPosition - lastPos < 0 && abMode == 1) return;

        // Update time display
        endTimeView.setText(String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours((long) currentPosition),
                TimeUnit.MILLISECONDS.toMinutes((long) currentPosition) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours((long) currentPosition)),
                TimeUnit.MILLISECONDS.toSeconds((long) currentPosition) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) currentPosition))
        ));

        captionCounter++;

        // In abMode 1 the seekbar and captions are only updated every 3rd tick
        if (captionCounter % 3 != 0 && abMode == 1) return;
        // Outside abMode 1 this reset runs on every tick, so the counter only climbs while abMode
        // is 1. There it reads 1, 2, 3 and the captions refresh on each third tick.
        captionCounter = 0;

        // Update seekbar (only when not manually seeking)
        if (!seeking)
            seekBar.setProgress((int) currentPosition);

        // The toggle swaps targets. Unchecked: captions go to captionTextA, and pendingCaptions go
        // to bottomSubtitleView only when subtitleMode is not 0. Checked: captions go to
        // bottomSubtitleView, and pendingCaptions go to captionTextA regardless of subtitleMode.
        if (!changeSubtitlesToggle.isChecked()) {
            //normal mode
            if (captions != null && captions.length > 1) {
                // Only arrays of at least two captions are handled. For null, empty or
                // single-caption arrays the views keep whatever they showed last.
                if (currentPosition < captions[0].start) {
                    // Before the first caption: clear the subtitle display.
                    subtitleIndex = 0;
                    captionLineA = "";
                    captionTextA.setText(captionLineA);
                    captionTextA.setClickable(false);
                } else if (currentPosition > captions[captions.length - 1].end) {
                    // Past the last caption: clear the subtitle display.
                    subtitleIndex = captions.length - 1;
                    captionLineA = "";
                    captionTextA.setText(captionLineA);
                    captionTextA.setClickable(false);
                } else {
                    // Find the caption whose start is reached and whose successor has not started yet.
                    for (int i = 0; i < captions.length; i++) {
                        // This linear scan takes the first i whose start is reached and whose
                        // successor has not started, so captions must be sorted by start. Example:
                        // starts 0, 2000 and 5000 at position 3000 give i = 1.
                        if (currentPosition >= captions[i].start) {
                            // The last caption only moves subtitleIndex; this loop never renders
                            // its text. subtitleIndex tracks only captions, never pendingCaptions.
                            if (i + 1 < captions.length) {
                                if (currentPosition < captions[i + 1].start) {
                                    subtitleIndex = i;

                                    // A gap between a caption's end and the next start clears the
                                    // line. Example: end 4000, next start 5000, position 4500
                                    // shows nothing.
                                    if (currentPosition <= captions[i].end) {
                                        // scrollOffset chooses rendering: 0 shows styled HTML
                                        // spans, 1 shows the HTML-parsed text without styling, and
                                        // any other value shows the raw markup.
                                        if (scrollOffset == 0) {
                                            // Rendered HTML
                                            captionLineA = captions[i].text.toString();
                                            captionTextA.setText(toSpanned(captionLineA));
                                        } else if (scrollOffset == 1) {
                                            // Rendered HTML without styling
                                            captionLineA = captions[i].text.toString();
                                            captionTextA.setText(toSpanned(captionLineA).toString());
                                        } else {
                                            // Raw text
                                            captionLineA = captions[i].text.toString();
                                            captionTextA.setText(captionLineA);
                                        }
                                        captionTextA.setClickable(true);
                                        // Show the subtitle explanation once playback passes the middle of the captions.
                                        if (ExplainGuide.isFlagPending(19, this) && captions.length / 2 < i) {
                                            ExplainGuide ep = new ExplainGuide(playActivity.this);
                                            ep.showTextTip("bl", "center", playActivity.this.getString(R.string.explain019_play_subtitle), R.id.rlRoot, R.id.textView4, 20, false, 19);
                                        }
                                    } else {
                                        // After the caption's end time: clear.
                                        captionLineA = "";
                                        captionTextA.setText(captionLineA);
                                        captionTextA.setClickable(false);
                                    }
                                    break;
                                }
                            } else
                                subtitleIndex = i;
                        }
                    }

                }
            }

            if (pendingCaptions != null && pendingCaptions.length > 1 && subtitleMode != 0) {
                //normal mode
                if (currentPosition < pendingCaptions[0].start) {
                    bottomSubtitleText = "";
                    bottomSubtitleView.setText(bottomSubtitleText);
                    bottomSubtitleView.setClickable(false);
                } else if (currentPosition > pendingCaptions[pendingCaptions.length - 1].end) {
                    bottomSubtitleText = "";
                    bottomSubtitleView.setText(bottomSubtitleText);
                    bottomSubtitleView.setClickable(false);
                } else
                    for (int i = 0; i < pendingCaptions.length; i++) {
                        if (currentPosition >= pendingCaptions[i].start) {
                            // As with captions, the last pending caption is never rendered by this
                            // loop, and pending lines do not move subtitleIndex.
                            if (i + 1 < pendingCaptions.length && currentPosition < pendingCaptions[i + 1].start) {
                                if (currentPosition <= pendingCaptions[i].end) {
                                    if (scrollOffset == 0) {
                                        bottomSubtitleText = pendingCaptions[i].text.toString();
                                        bottomSubtitleView.setText(toSpanned(bottomSubtitleText));
                                    } else if (scrollOffset == 1) {
                                        bottomSubtitleText = pendingCaptions[i].text.toString();
                                        bottomSubtitleView.setText(toSpanned(bottomSubtitleText).toString());
                                    } else {
                                        bottomSubtitleText = pendingCaptions[i].text.toString();
                                        bottomSubtitleView.setText(bottomSubtitleText);
                                    }
                                    bottomSubtitleView.setClickable(true);
                                    // Show the subtitle explanation once playback passes the middle of the captions.
                                    if (ExplainGuide.isFlagPending(19, this) && pendingCaptions.length / 2 < i) {
                                        ExplainGuide ep = new ExplainGuide(playActivity.this);
                                        ep.showTextTip("bl", "center", playActivity.this.getString(R.string.explain019_play_subtitle), R.id.rlRoot, R.id.textView5, 20, false, 19);
                                    }
                                } else {
                                    bottomSubtitleText = "";
                                    bottomSubtitleView.setText(bottomSubtitleText);
                                    bottomSubtitleView.setClickable(false);
                                }
                                break;
                            }
                        }
                    }
            }
        } else {
            //switch mode
            if (captions != null && captions.length > 1) {
                if (currentPosition < captions[0].start) {
                    subtitleIndex = 0;
                    bottomSubtitleText = "";
                    bottomSubtitleView.setText(bottomSubtitleText);
                    bottomSubtitleView.setClickable(false);
                } else if (currentPosition > captions[captions.length - 1].end) {
                    subtitleIndex = captions.length - 1;
                    bottomSubtitleText = "";
                    bottomSubtitleView.setText(bottomSubtitleText);
                    bottomSubtitleView.setClickable(false);
                } else
                    for (int i = 0; i < captions.length; i++) {
                        if (currentPosition >= captions[i].start) {
                            if (i + 1 < captions.length) {
                                if (currentPosition < captions[i + 1].start) {
                                    subtitleIndex = i;

                                    if (currentPosition <= captions[i].end) {
                                        if (scrollOffset == 0) {
                                            bottomSubtitleText = captions[i].text.toString();
                                            bottomSubtitleView.setText(toSpanned(bottomSubtitleText));
                                        } else if (scrollOffset == 1) {
                                            bottomSubtitleText = captions[i].text.toString();
                                            bottomSubtitleView.setText(toSpanned(bottomSubtitleText).toString());
                                        } else {
                                            bottomSubtitleText = captions[i].text.toString();
                                            bottomSubtitleView.setText(bottomSubtitleText);
                                        }
                                        bottomSubtitleView.setClickable(true);
                                        // Show the subtitle explanation once playback passes the middle of the captions.
                                        if (ExplainGuide.isFlagPending(19, this) && captions.length / 2 < i) {
                                            ExplainGuide ep = new ExplainGuide(playActivity.this);
                                            ep.showTextTip("bl", "center", playActivity.this.getString(R.string.explain019_play_subtitle), R.id.rlRoot, R.id.textView5, 20, false, 19);
                                        }
                                    } else {
                                        bottomSubtitleText = "";
                                        bottomSubtitleView.setText(bottomSubtitleText);
                                        bottomSubtitleView.setClickable(false);
                                    }
                                    break;
                                }
                            } else
                                subtitleIndex = i;
                        }
                    }

            }

            // In switch mode pendingCaptions are shown without checking subtitleMode, unlike the
            // normal branch.
            if (pendingCaptions != null && pendingCaptions.length > 1) {
                if (currentPosition < pendingCaptions[0].start) {
                    captionLineA = "";
                    captionTextA.setText(captionLineA);
                    captionTextA.setClickable(false);
                } else if (currentPosition > pendingCaptions[pendingCaptions.length - 1].end) {
                    captionLineA = "";
                    captionTextA.setText(captionLineA);
                    captionTextA.setClickable(false);
                } else
                    for (int i = 0; i < pendingCaptions.length; i++) {
                        if (currentPosition >= pendingCaptions[i].start) {
                            if (i + 1 < pendingCaptions.length && currentPosition < pendingCaptions[i + 1].start) {
                                if (currentPosition <= pendingCaptions[i].end) {
                                    if (scrollOffset == 0) {
                                        captionLineA = pendingCaptions[i].text.toString();
                                        captionTextA.setText(toSpanned(captionLineA));
                                    } else if (scrollOffset == 1) {
                                        captionLineA = pendingCaptions[i].text.toString();
                                        captionTextA.setText(toSpanned(captionLineA).toString());
                                    } else {
                                        captionLineA = pendingCaptions[i].text.toString();
                                        captionTextA.setText(captionLineA);
                                    }
                                    captionTextA.setClickable(true);
                                    // Show the subtitle explanation once playback passes the middle of the captions.
                                    if (ExplainGuide.isFlagPending(19, this) && pendingCaptions.length / 2 < i) {
                                        ExplainGuide ep = new ExplainGuide(playActivity.this);
                                        ep.showTextTip("bl", "center", playActivity.this.getString(R.string.explain019_play_subtitle), R.id.rlRoot, R.id.textView4, 20, false, 19);
                                    }
                                } else {
                                    captionLineA = "";
                                    captionTextA.setText(captionLineA);
                                    captionTextA.setClickable(false);
                                }
                                break;
                            }
                        }
                    }
            }

        }


    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // All three player types funnel completion through uiHandler. That handler was built on
        // the thread that created the activity, so handleMessage runs there rather than on the
        // player's callback thread.
        Message msg = new Message();
        msg.obj = "onCompletion";
        uiHandler.sendMessage(msg);
    }

    @Override
    public void onCompletion(io.vov.vitamio.MediaPlayer mediaPlayer) {
        Message msg = new Message();
        msg.obj = "onCompletion";
        uiHandler.sendMessage(msg);
    }

    @Override
    public void onCompletion2(com.galratix.MemoPlayer.galratixMediaPlayer.MediaPlayer mediaPlayer) {
        Message msg = new Message();
        msg.obj = "onCompletion";
        uiHandler.sendMessage(msg);

    }

    @Override
    public boolean handleMessage(Message msg) {
        if (finished) return false;
        // Every message sent to uiHandler must carry a non-null obj, or this equals call throws.
        // All three completion callbacks send the same string.
        if (msg.obj.equals("onCompletion")) {

            // With more than one item and repeatMode 0 or 3, a completion moves to the next item.
            // The elapsed time since startTime is in seconds (nanoseconds / 1e9). A completion
            // under 0.01 s after the last one is always ignored. One under 0.5 s is ignored unless
            // lastTapTime is at most 1000. Example: lastTapTime 1500, 0.2 s elapsed: the item is
            // not advanced.
            if ((repeatMode == 0 || repeatMode == 3) && playlist != null && !playlist.isEmpty() && 1 < playlist.size()) {
                // Go to the next item unless this completion follows the last one too closely
                if ((lastTapTime <= 1000 || 0.5 <= (double) (System.nanoTime() - startTime) / 1000000000L)
                        && 0.01 <= (double) (System.nanoTime() - startTime) / 1000000000L) {
                    startTime = System.nanoTime();
                    playNext();
                } else {
                    // startTime is reset even when the completion is ignored, so a burst of
                    // completions keeps restarting the window.
                    startTime = System.nanoTime();
                }
            } else {

                if (player != null) {
                    // Runs only when the repeat toggle is off and no A point is set. repeatMode 1
                    // rewinds to 1 ms and keeps playing. Other modes rewind to 1 ms, stop and
                    // reset the clock to 00:00:00.
                    if (!repeatToggle.isChecked() && textA.getText().equals("")) {

                        handler.removeCallbacks(loopTask);
                        if (!player.isPlaying()) {
                            handler.removeCallbacks(speedTask);

                            if (repeatMode == 1) {
                                playPauseToggle.setChecked(true);
                                currentPosition = 1;
                                seekBar.setProgress((int) currentPosition);
                                player.seekTo((int) currentPosition);
                                onPlaybackTick();
                            } else {
                                playPauseToggle.setChecked(false);
                                currentPosition = 1;
                                seekBar.setProgress((int) currentPosition);
                                player.seekTo((int) currentPosition);
                                endTimeView.setText("00:00:00");
                                onPlaybackEnded();
                                // Scrolling is scheduled only when autoFuzzyMode is neither 0 nor
                                // 2, a fuzzy search exists and the caption list has more than four
                                // rows.
                                if (autoFuzzyMode != 0 && autoFuzzyMode != 2 && fuzzySearch != null && captionList.getCount() > 4) {
                                    scheduleScroll();
                                }
                            }


                        } else if (player.isPlaying() && repeatMode == 2) {
                            playPauseToggle.setChecked(false);
                            onPlaybackTick();
                            currentPosition = 1;
                            seekBar.setProgress((int) currentPosition);
                            player.seekTo((int) currentPosition);
                            endTimeView.setText("00:00:00");

                        }

                    } else {
                        // A-B loop end: playback returns to abStartMs. When stopped, the player is
                        // only sought if abStartMs is at most 300 ms; otherwise only
                        // currentPosition moves.
                        if (!player.isPlaying()) {
                            handler.removeCallbacks(speedTask);

                            currentPosition = abStartMs;
                            if (currentPosition <= 300)
                                player.seekTo((int) currentPosition);
                            onPlaybackTick();

                        } else player.seekTo((int) abStartMs);
                    }

                }
            }
        }

        return false;
    }

    private void playItem(int index) {
        if (player != null) {
            player.stop();
            // Loop and speed callbacks are dropped only if the player reports not playing after
            // stop.
            if (!player.isPlaying()) {
                if (repeatToggle.isChecked()) handler.removeCallbacks(loopTask);
                handler.removeCallbacks(speedTask);
            }

            clearAbLoop();
            playlistIndex = index;
            mediaPath = playlist.get(playlistIndex);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.setMessage(getString(R.string.progressDialog_playActivity_next, playlistIndex + 1, playlist.size()));
            progressDialog.show();
            // Removing before posting keeps at most one resetTask queued; it runs 100 ms later.
            handler.removeCallbacks(resetTask);
            handler.postDelayed(resetTask, 100);
        }
    }

    private void refreshPlaylistView() {
        StringBuilder sb = new StringBuilder();
        // Each row shows only the part after the last '/', or the whole string when there is none.
        for (int i = 0; i < playlist.size(); i++) {
            String current = playlist.get(i);
            int slf = current.lastIndexOf('/');
            if (slf == -1)
                sb.append(current);
            else
                sb.append(current.substring(slf + 1));
            sb.append("\n");
        }
        // split with limit 0 drops the trailing empty string left by the final newline. An empty
        // playlist still yields one empty row, because "".split returns [""].
        TextListAdapter adapter = new TextListAdapter(this, sb.toString().split("\n", 0)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView,
                        parent);

                TextView textView = (TextView) view
                        .findViewById(R.id.txt);
                // The row at playlistIndex is highlighted, so the drawer must be refreshed
                // whenever playlistIndex changes.
                if (position == playlistIndex) {

                    textView.setBackgroundColor(ContextCompat
                            .getColor(playActivity.this.getApplicationContext(), R.color.darkYellow));
                } else {

                    textView.setBackgroundColor(ContextCompat
                            .getColor(playActivity.this.getApplicationContext(), R.color.darkGray));
                }
                return view;
            }
        };
        drawerList.setAdapter(adapter);
        drawerList.setItemChecked(playlistIndex, true);
    }

    private void playNext() {
        if (finished) return;
        if (player != null) {
            player.stop();

        }

        if (player == null || (player != null && !player.isPlaying())) {
            if (repeatToggle.isChecked())
                handler.removeCallbacks(loopTask);
            handler.removeCallbacks(speedTask);
        }
        clearAbLoop();
        // With repeatMode 3 the last item ends the playlist instead of wrapping. Otherwise
        // playback wraps to index 0, and with orderMode 1 the list is reshuffled and the drawer
        // rebuilt because positions changed.
        if (playlistIndex + 1 == playlist.size() && repeatMode == 3)
            return;
        else if (playlistIndex + 1 < playlist.size())
            playlistIndex++;
        else {
            playlistIndex = 0;
            if (orderMode == 1) {
                Collections.shuffle(playlist);
                refreshPlaylistView();
            }
        }

        mediaPath = playlist.get(playlistIndex);
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.setMessage(getString(R.string.progressDialog_playActivity_next, playlistIndex + 1, playlist.size()));
        // finished is checked again right before show, so no dialog opens after the activity has
        // been marked finished.
        if (finished) return;
        progressDialog.show();
        handler.removeCallbacks(resetTask);
        handler.postDelayed(resetTask, 100);
    }

    private void playPrevious() {
        if (player != null)
            player.stop();
        if (!player.isPlaying()) {
            if (repeatToggle.isChecked())
                handler.removeCallbacks(loopTask);
            handler.removeCallbacks(speedTask);
        }

        clearAbLoop();
        // Moves back with wrap-around: with 5 items, index 0 goes to 4.
        if (playlistIndex > 0)
            playlistIndex--;
        else
            playlistIndex = playlist.size() - 1;
        mediaPath = playlist.get(playlistIndex);
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.setMessage(getString(R.string.progressDialog_playActivity_prev, playlistIndex + 1, playlist.size()));
        progressDialog.show();
        handler.postDelayed(resetTask, 100);
    }


    @Override
    public void onPause() {
        super.onPause();
        // flagSuppressStart stays false only when the pause was caused by opening settings. The
        // marker is consumed here, so each settings trip counts once.
        if (returningFromSettings) {
            flagSuppressStart = false;
        } else {
            flagSuppressStart = true;
        }
        returningFromSettings = false;


        flagVideoReady = true;
        flagListLoaded = false;
        fuzzyState = 0;

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        handler.removeCallbacks(resetTask);

        memoManager.recordPlayTime(this);
        if (plusMinusToggle.isChecked())
            resumeFlag = true;
        else resumeFlag = false;


        // The A and B points become -1, meaning unset, only when both labels are empty.
        if (textA.getText().equals("") && textB.getText().equals("")) {
            abStartMs = -1;
            abEndMs = -1;
        }

        // Order matters: "false" is written first and then overwritten with "translate" when
        // hasVideo is set.
        saveTranslateFlag("false");
        if (hasVideo) {
            saveTranslateFlag("translate");
        }
        savePreferences();

        if (player != null) {
            // The position is captured before the player may be released below.
            currentPosition = player.getCurrentPosition();
            if (player != null && player.isPlaying()) {
                onPlaybackTick();
            }


            // Only abMode 1 or 2 releases the player here, leaving player null. Every later use
            // must handle null.
            if (abMode == 1 || abMode == 2) {
                handler.removeCallbacks(speedTask);

                if (player != null) {
                    player.reset();
                    if (player.getNativePlayer() != null) {
                        player.getNativePlayer().commonFree();
                    }
                    player.release();
                    player = null;
                }
                if (player != null) {
                    player.release();
                    player = null;

                }
            }


        }


        // Every handler task is removed so none fires while the activity is paused.
        handler.removeCallbacks(speedTask);
        handler.removeCallbacks(loopTask);
        handler.removeCallbacks(scrollTask);
        handler.removeCallbacks(searchTask);
        handler.removeCallbacks(resetAoRunnable);
        handler.removeCallbacks(resetAnRunnable);
        handler.removeCallbacks(stallCheckTask);
        handler.removeCallbacks(fuzzyLoadTask);
        handler.removeCallbacks(fuzzyListTask);
        handler.removeCallbacks(tutorialTask);
        handler.removeCallbacks(seekPlayerRunnable);
        handler.removeCallbacks(permissionCheckTask);
        handler.removeCallbacks(permissionDialogTask);


        cleanUpOnPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Tip views tagged 11 to 15 are removed before hiding; the popup menu action does the
        // same.
        for (int i = 11; i <= 15; i++)
            ExplainGuide.removeTaggedView(playActivity.this, R.id.rlRoot, i);
        scheduleHide();


        if (networkTask != null)
            networkTask.pauseAds();

        ExplainGuide.removeTaggedView(playActivity.this, R.id.rlRoot, 100);
        backupRunning = false;
    }


    @Override
    public void onStop() {
        super.onStop();
    }


    //---------------------
    //   ActionBarMenu
    //---------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_play, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            // Marks this pause as a settings trip so onPause leaves flagSuppressStart false.
            returningFromSettings = true;
            Intent settingsIntent = new Intent(this, SettingPrefActivity.class);
            settingsIntent.putExtra("flagAudio", audioOnly);
            startActivity(settingsIntent);
            return true;

        } else if (id == R.id.action_translate) {
            // hasVideo ends true only when hasMedia is false. onPause then saves "translate".
            hasVideo = true;
            if (hasMedia) {
                hasVideo = false;
                PackageManager manager = getPackageManager();
                boolean installed = false;
                // getApplicationInfo throws NameNotFoundException when the package is absent,
                // which is the installed test.
                try {
                    manager.getApplicationInfo(
                            "com.galratix.BatchMP3VideoConverter", PackageManager.GET_META_DATA);
                    installed = true;
                } catch (PackageManager.NameNotFoundException e) {
                    installed = false;
                }

                if (installed) {
                    try {
                        // getLaunchIntentForPackage returns null when the package has no launcher
                        // entry. The resulting exception is caught and shown as the same toast.
                        Intent intent = manager.getLaunchIntentForPackage("com.galratix.BatchMP3VideoConverter");
                        intent.putExtra("mediaPath", mediaPath);
                        startActivity(intent);

                    } catch (Exception e) {
                        Toast.makeText(this, getString(R.string.toast_BatchMP3VideoConverter), Toast.LENGTH_SHORT).show();

                    }
                } else {
                    Toast.makeText(this, getString(R.string.toast_BatchMP3VideoConverter), Toast.LENGTH_SHORT).show();
                }
            }

            // After either outcome the back key is simulated with a null event.
            onKeyDown(KeyEvent.KEYCODE_BACK, null);
            return true;


        } else if (id == R.id.action_backup) {

            // backupRunning allows only one backup at a time. It is cleared when the backup
            // finishes or the activity pauses.
            if (!backupRunning) {
                backupRunning = true;
                BackupManager backupManager = new BackupManager(playActivity.this) {
                    @Override
                    public void onBackupFinished() {
                        backupRunning = false;
                        Toast.makeText(getApplicationContext(), getString(R.string.toast_listPlayList_backupOk), Toast.LENGTH_SHORT).show();
                    }
                };
                backupManager.backupData();
            }
            return true;

        } else if (id == R.id.action_popup) {
            for (int i = 11; i <= 15; i++)
                ExplainGuide.removeTaggedView(playActivity.this, R.id.rlRoot, i);
            scheduleHide();
            ExplainGuide explainPopup = new ExplainGuide(this);
            // A current text longer than one character selects the tip images that show subtitles.
            if (1 < currentText.length()) {
                explainPopup.showPopupImage(R.id.rlRoot, R.drawable.explain009_play_touch_v, R.drawable.explain010_play_touch_h, true, 9);
            } else
                explainPopup.showPopupImage(R.id.rlRoot, R.drawable.explain009_play_touch_v_nosubtitle, R.drawable.explain010_play_touch_h_nosubtitle, true, 9);

            return true;
        } else if (id == R.id.action_exit) {    //exitAction

            onKeyDown(KeyEvent.KEYCODE_BACK, null);
            return true;
        }


        return super.onOptionsItemSelected(item);
    }


    @SuppressLint("NewApi")
    public static Spanned toSpanned(String value) {
        Spanned result = null;
        // FROM_HTML_MODE_LEGACY on API 24+ matches the older single-argument form, so both
        // branches parse alike.
        if (Build.VERSION.SDK_INT >= 24) {
            result = Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(value);
        }

        return result;
    }

}
