package com.galratix.MemoPlayer;

import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextWatcher;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Playback screen. It implements the completion callback of three player interfaces, and it keeps
 * two caption tracks: captions as the main track and pendingCaptions as the second.
 */
public class playActivity extends FragmentActivity
        implements MediaPlayer.OnCompletionListener,
        Handler.Callback,
        TextWatcher,
        SurfaceHolder.Callback,
        com.galratix.MemoPlayer.galratixMediaPlayer.MediaPlayer.OnCompletionListener,
        DialogHelper.DialogCallback, io.vov.vitamio.MediaPlayer.OnCompletionListener,
        Thread.UncaughtExceptionHandler {

    public static int playCount;

    private TextView emptyHintText;

    private TextView fontSizeLabel;
    private TextView speedLabel;
    private TextView bassVoiceLabel;

    private ToggleButton bassVoiceToggle;

    private int fuzzyState;

    private int autoFuzzyMode;
    private int subtitleMode;
    private ToggleButton srtToggle;
    private ToggleButton changeSubtitlesToggle;

    private int orderMode,repeatMode;
    private ToggleButton repeatToggle;

    private int abMode;
    private double abStartMs;
    private double abEndMs;
    private Button buttonLoopSet;
    private Button backButton;
    private Button buttonLoopEnd;
    private TextView explainLabel;
    private TextView textA ;
    private TextView textB ;
    private Button subSizeUpButton;
    private Button subSizeDownButton;
    private TextView endTimeView;
    private TextView centerText;

    private InputStream captionStream;
    private BufferedReader subtitleReader;
    private int subtitleIndex;
    private String currentLine;
    private MagicTextView captionTextA;
    private MagicTextView bottomSubtitleView;
    private HorizontalScrollView captionScroll;

    private ListView captionList;
    private Button buttonOpenFileHint;
    private boolean busy;
    private long lastTapTime;
    private SeekBar seekBar;

    private ToggleButton plusMinusToggle;

    private RewardedAdManager networkTask;
    private boolean isPaused = false;
    private boolean autoHide = true;
    private String bottomSubtitleText;
    private String captionLineA;
    private String durationText = "0";

    private Button saveButton;

    TableLayout tableLayout;
    com.galratix.MemoPlayer.FuzzySearch fuzzySearch;
    FuzzyTextAdapter captionAdapter;

    /**
     * A one-element array means "no track loaded". Callers test length > 1 (track present) or
     * length >= 3 before using a track.
     */
    MyClsCaption [] captions;
    MyClsCaption [] pendingCaptions;

    private com.galratix.MemoPlayer.dialog.PopupDialog confirmDialog;

    private boolean flagVideoReady = false;

    private boolean captionsVisible = false;

    private List<String> playlist=new ArrayList<>();
    private int playlistIndex=0;

    final Handler uiHandler = new Handler(this);
    private boolean flagExtra = false;

    String currentText="";

    com.galratix.MemoPlayer.galratixMediaPlayer.PlayerAdapter player = null;

    private double currentPosition = 0;
    private double lastPosition = 0;
    private double duration = 0;
    private Handler handler = new Handler();
    private String mediaPath = "";
    String pathOne = "";
    String pathTwo = "";
    String dictionarySecondary="";


    private String subtitlePath="";

    MyClsCaption currentCaption=new MyClsCaption();
    MyClsCaption currentCaption2=new MyClsCaption();

    /**
     * Scratch maps keyed by start time truncated to int, so a later caption with the same
     * whole-number start replaces an earlier one. Both maps are emptied once loading finishes.
     */
    TreeMap<Integer, MyClsCaption> captionsByStart=new TreeMap<>();
    TreeMap<Integer, MyClsCaption> captionsByEnd=new TreeMap<>();

    /**
     * Stays -1 until set. updateControls treats only 0 specially, so -1 takes the other branch.
     */
    private int orientation=-1;

    private Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
           scrollToCurrentCaption();
        }
    };

    int captionCounter=0;

    public void loadTedSubtitles(){

        // A path with no '.' shows a toast and returns before any caption state is reset.
        int pos = mediaPath.lastIndexOf('.');
        if (pos < 0){
            Toast.makeText(getApplicationContext(), "error@path", Toast.LENGTH_SHORT).show();
            return;
        }

        // The caption file sits beside the media with its extension swapped, e.g. "/v/talk.mp4"
        // becomes "/v/talk.ted".
        subtitlePath = mediaPath.substring(0, pos) + ".ted";
        captionsByStart.clear();
        currentCaption = new MyClsCaption();
        captions = new MyClsCaption[1];
        pendingCaptions = new MyClsCaption[1];
        this.captionLineA = "";
        this.captionTextA.setText(captionLineA);
        captionTextA.setClickable(false);
        this.bottomSubtitleText = "";
        bottomSubtitleView.setText(bottomSubtitleText);
        bottomSubtitleView.setClickable(false);

        String[] parts;
        String[] kv2;
        String[] kv ;
        double startTimeO=0;
        try {

            captionStream = new FileInputStream(new File(subtitlePath));

            String charsetWin="";
            FileEncodingDetector cd = new FileEncodingDetector(subtitlePath);
            charsetWin = cd.detectCharset();
            if(charsetWin==null) {
                subtitleReader = new BufferedReader(new InputStreamReader(captionStream,"UTF-8"));
            }else{
                subtitleReader = new BufferedReader(new InputStreamReader(captionStream,charsetWin));
            }
            while ((currentLine = subtitleReader.readLine()) != null) {

                // type[0] is the text before the first caption block, so the loop starts at 1.
                // Each later element is one block (track).
                String[] type = currentLine.split("\\{\"captions\":\\[\\{");

                for (int i = 1; i < type.length; i++) {

                    // subs[0] is the caption list, subs[1] starts with the language entry, and an
                    // optional subs[2] carries a start offset.
                    String[] subs = type[i].split("\\}\\],");
                    if(subs.length < 2 ) break;

                    kv = subs[1].split(",");
                    String[] langParts = kv[0].split(":");



                    if(subs.length == 3){
                        kv2=subs[2].split(":");
                        // One offset is shared by both tracks, so the last block that has one sets
                        // the shift for everything.
                        startTimeO = MemoHelper.parseDoubleOrDefault(kv2[1].split("\\}")[0], 0.0);
                    }

                    String [] subsInnerString=subs[0].split("\\},\\{");
                    for (int j = 0; j < subsInnerString.length; j++) {

                        currentCaption.text="7";
                        // Escaped quotes become ' so that quotes inside content cannot break the
                        // split on the "," separator.
                        String [] bigParts=subsInnerString[j].replace("\\\"","'").split("\",\"");
                        parts = bigParts[0].split(",\"content\":\"");


                        if(parts.length >= 2) {
                            // Both the literal two-character "\n" sequence and real line breaks
                            // become spaces.
                            currentCaption.textBuilder.append(parts[1].replace("\\n", " ").replace("\n", " "));
                            kv = parts[0].split("\"startTime\":");

                            if(kv.length >= 2) {
                                currentCaption.startTime = MemoHelper.parseDoubleOrDefault(kv[1], 0.0);
                                if(bigParts.length >= 2) {
                                    kv2 = bigParts[1].split(",");
                                    kv =kv2[0].split("duration\":");
                                    if(kv.length >= 2)  {
                                        currentCaption.endTime = MemoHelper.parseDoubleOrDefault(kv[1], 0.0);
                                        captionsByStart.put((int)currentCaption.startTime,currentCaption);
                                        // A new object is created only after a complete entry has
                                        // been stored.
                                        currentCaption = new MyClsCaption();

                                    }
                                }
                            }
                        }

                    }

                    // The second block fills whichever track is still empty, checking captions
                    // first. If both are already filled, this block is discarded.
                    if(i==2){
                        if(captions.length<2) {
                            captions = captionsByStart.values().toArray(new MyClsCaption[0]);
                        }else{
                            if(pendingCaptions.length<2){
                                pendingCaptions = captionsByStart.values().toArray(new MyClsCaption[0]);
                            }
                        }
                    }else  if(i==1){
                        // The first block becomes the main track only when its language value is
                        // exactly "en" with the quotes. Otherwise it becomes the second track.
                        if(langParts[1].equals("\"en\"")){
                            captions = captionsByStart.values().toArray(new MyClsCaption[0]);
                        }else {

                            pendingCaptions = captionsByStart.values().toArray(new MyClsCaption[0]);
                        }
                    }
                    // Cleared after every block so that each block turns into its own track.
                    captionsByStart.clear();

                }

            }

            subtitleReader.close();
            captionStream.close();


            if(captionsByStart.size()>0) {

                currentCaption.text = "99999";
                currentCaption.startTime = 2147483647;
                currentCaption.endTime = 2147483647;
                currentCaption.textBuilder.append("end");
                captionsByStart.put((int) currentCaption.startTime, currentCaption);
                currentCaption = new MyClsCaption();
                captions = captionsByStart.values().toArray(new MyClsCaption[0]);
            }

            // Shift by the file's start offset and turn durations into end times.
            if(captions.length>1) {
                for (int i = 0; i < captions.length; i++) {
                    // The start is shifted first and the duration is then added to the shifted
                    // start. For example, start 1000, duration 2500 and offset 500 give
                    // 1500..4000.
                    captions[i].startTime = captions[i].startTime + startTimeO;
                    captions[i].endTime = captions[i].endTime + captions[i].startTime;
                }
            }
            if(pendingCaptions.length>1) {
                for (int i = 0; i < pendingCaptions.length; i++) {
                    pendingCaptions[i].startTime = pendingCaptions[i].startTime + startTimeO;
                    pendingCaptions[i].endTime = pendingCaptions[i].endTime + pendingCaptions[i].startTime;
                }
            }

        } catch (IOException e) {
            // Only logged. Tracks built before the failure stay as they are, and the rest keep the
            // one-element placeholders.
            e.printStackTrace();
        }
    }

    public void loadSmiSubtitles() {

        int pos = mediaPath.lastIndexOf('.');
        if (pos < 0) {
            Toast.makeText(getApplicationContext(), "error@path", Toast.LENGTH_SHORT).show();
            return;
        }

        subtitlePath = mediaPath.substring(0, pos) + ".smi";
        captionsByStart.clear();
        captionsByEnd.clear();
        currentCaption = new MyClsCaption();
        currentCaption2 = new MyClsCaption();
        captions = new MyClsCaption[1];
        pendingCaptions = new MyClsCaption[1];
        captionLineA = "";
        this.captionTextA.setText(captionLineA);
        captionTextA.setClickable(false);
        this.bottomSubtitleText = "";
        bottomSubtitleView.setText(bottomSubtitleText);
        bottomSubtitleView.setClickable(false);

        // -777 marks "no previous SYNC yet", so the first SYNC closes nothing.
        double currentStart = -777;

        // Two slots hold paragraph classes. The first class seen feeds the main track, and the
        // second distinct class feeds captionsByEnd, the second track. Any further classes are
        // dropped.
        String sourceList = "nothing,nothing";
        String[] sources = sourceList.split(",");
        String[] wholeParts;
        String[] subsInnerString;
        String[] attributeParts;

        String charsetWin ="";
        try {

            FileEncodingDetector cd = new FileEncodingDetector(subtitlePath);
            charsetWin = cd.detectCharset();
            if(charsetWin==null){
                wholeParts = org.apache.commons.io.FileUtils.readFileToString(new File(subtitlePath),"UTF-8").split("<[bB][oO][dD][yY]>");
            }else {
                wholeParts = org.apache.commons.io.FileUtils.readFileToString(new File(subtitlePath), charsetWin).split("<[bB][oO][dD][yY]>");
            }

            // With no <body> tag the method returns, leaving both tracks as placeholders.
            if(wholeParts.length< 2 ) {
                return;
            }

            subsInnerString = wholeParts[1].split("</[bB][oO][dD][yY]>");
            // chunks[0] is the text before the first SYNC and is skipped. Tags are matched in any
            // letter case.
            String[] chunks = subsInnerString[0].split("<[sS][yY][nN][cC] [sS][tT][aA][rR][tT]=");



            int nextStartStamp;

            for (int i = 1; i < chunks.length; i++) {
                //a start tag followed by at least one paragraph.
                String[] paragraphs = chunks[i].split("<[pP] [cC][lL][aA][sS][sS]=");

                // The start value is the text before '>', e.g. "1500>" gives 1500.
                nextStartStamp = paragraphs[0].indexOf('>');
                if(nextStartStamp<0) continue;

                currentCaption.startTime = MemoHelper.parseDoubleOrDefault(paragraphs[0].substring(0,nextStartStamp), 0.0);
                currentCaption2.startTime = currentCaption.startTime;

                // Each SYNC ends the previous one in both tracks, including a SYNC that adds no
                // text.
                if (currentStart > -777) {
                    if( captionsByStart.containsKey((int)currentStart))captionsByStart.get((int)currentStart).endTime = currentCaption.startTime;
                    if( captionsByEnd.containsKey((int)currentStart))  captionsByEnd.get((int)currentStart).endTime = currentCaption2.startTime;
                }


                // This is remembered even when this SYNC stores nothing, so a following empty SYNC
                // can close it.
                currentStart = currentCaption.startTime;

                currentCaption.text = "7";
                currentCaption2.text = "7";
                String toAdd1 = "";
                String toAdd2 = "";

                //a paragraph is like "class=xxx>SOME TEXT</p>"
                for (int j = 1; j < paragraphs.length; j++) {//j==0 is just the sync start attribute

                    // Paragraphs carrying an ID=Source attribute are ignored.
                    attributeParts = paragraphs[j].split("[iI][dD]=[sS][oO][uU][rR][cC][eE]");
                    if (1 >= attributeParts.length) {
                        //no source
                        nextStartStamp = paragraphs[j].indexOf('>');
                        if(nextStartStamp<0) continue;
                        String source = paragraphs[j].substring(0,nextStartStamp);

                        if (sources[0].equals("nothing")) {
                            sources[0] = source;

                            // Text is cut at </P> or </SYNC>. replaceAll removes runs of two or
                            // more spaces entirely rather than collapsing them, e.g. "a  b"
                            // becomes "ab".
                            toAdd2 += paragraphs[j].substring(nextStartStamp+1).split("</[pP]>")[0].split("</[sS][yY][nN][cC]>")[0] + " ";
                            toAdd2=toAdd2.trim().replaceAll(" {2,}", "");
                        } else if (sources[0].equals(source)) {

                            toAdd2 += paragraphs[j].substring(nextStartStamp+1).split("</[pP]>")[0].split("</[sS][yY][nN][cC]>")[0] + " ";
                            toAdd2=toAdd2.trim().replaceAll(" {2,}", "");
                        } else if (sources[1].equals("nothing")) {

                            sources[1] = source;
                            toAdd1 += paragraphs[j].substring(nextStartStamp+1).split("</[pP]>")[0].split("</[sS][yY][nN][cC]>")[0] + " ";
                            toAdd1=toAdd1.trim().replaceAll(" {2,}", "");
                        } else if (sources[1].equals(source)) {

                            toAdd1 += paragraphs[j].substring(nextStartStamp+1).split("</[pP]>")[0].split("</[sS][yY][nN][cC]>")[0] + " ";
                            toAdd1=toAdd1.trim().replaceAll(" {2,}", "");
                        }

                    }
                }
                // With no text the caption is not stored, and the same object is reused for the
                // next SYNC.
                if (!toAdd2.equals("")) {
                    currentCaption.textBuilder.append(toAdd2.replace("\\n", " ").replace("\n", " "));
                    captionsByStart.put((int) currentCaption.startTime, currentCaption);
                    currentCaption = new MyClsCaption();
                }
                if (!toAdd1.equals("")) {
                    currentCaption2.textBuilder.append(toAdd1.replace("\\n", " ").replace("\n", " "));
                    captionsByEnd.put((int) currentCaption2.startTime, currentCaption2);
                    currentCaption2 = new MyClsCaption();
                }
            }

            // The last SYNC has no successor to end it, so it is shown for 10 s, e.g. start 60000
            // gives end 70000.
            if (captionsByStart.containsKey((int)currentStart)) {
                captionsByStart.get((int)currentStart).endTime = captionsByStart.get((int)currentStart).startTime + 10000;
            }
            if (captionsByEnd.containsKey((int)currentStart)) {
                captionsByEnd.get((int)currentStart).endTime = captionsByEnd.get((int)currentStart).startTime + 10000;
            }

            // An end marker with start and end at Integer.MAX_VALUE follows the last real caption.
            // A loaded track is therefore at least two entries long.
            if (captionsByStart.size() > 0) {
                currentCaption.text = "99999";
                currentCaption.startTime = 2147483647;
                currentCaption.endTime = 2147483647;
                currentCaption.textBuilder.append("end");
                captionsByStart.put((int) currentCaption.startTime, currentCaption);
                currentCaption = new MyClsCaption();

                captions = captionsByStart.values().toArray(new MyClsCaption[0]);
            }

            if (captionsByEnd.size() > 0) {
                currentCaption2.text = "99999";
                currentCaption2.startTime = 2147483647;
                currentCaption2.endTime = 2147483647;
                currentCaption2.textBuilder.append("end");
                captionsByEnd.put((int) currentCaption2.startTime, currentCaption2);
                currentCaption2 = new MyClsCaption();
                pendingCaptions = captionsByEnd.values().toArray(new MyClsCaption[0]);
            }

            captionsByStart.clear();
            captionsByEnd.clear();

        } catch (IOException e) {
            e.printStackTrace();
        }


    }


    public void showNoFileState(){
        buttonOpenFileHint.setVisibility(View.INVISIBLE);
        tableLayout.setVisibility(View.INVISIBLE);
        explainLabel.setText(R.string.info_PlayWithoutButton);


        seekBar.setVisibility(View.INVISIBLE);
        endTimeView.setVisibility(View.INVISIBLE);
        centerText.setVisibility(View.INVISIBLE);
        emptyHintText.setVisibility(View.VISIBLE);
        plusMinusToggle.setVisibility(View.INVISIBLE);
        hideAbControls();
        if(!isPaused)applyOrientation();
    }
    public void updateControls() {

        if (mediaPath.equals("")) {
            showNoFileState();
            buttonOpenFileHint.setVisibility(View.VISIBLE);

        } else {
            buttonOpenFileHint.setVisibility(View.INVISIBLE);
            tableLayout.setVisibility(View.VISIBLE);
            explainLabel.setText(R.string.info_playWithButton);
            if(orientation==0) {
                if(!isPaused && autoHide)seekBar.setVisibility(View.VISIBLE);
            }else{
                seekBar.setVisibility(View.VISIBLE);
                endTimeView.setVisibility(View.VISIBLE);
                centerText.setVisibility(View.VISIBLE);
            }
            emptyHintText.setVisibility(View.INVISIBLE);
            plusMinusToggle.setVisibility(View.VISIBLE);
            if(orientation==0) {
                textA.setVisibility(View.VISIBLE);
                textB.setVisibility(View.VISIBLE);
                findViewById(R.id.buttonLoadAB).setVisibility(View.VISIBLE);
                findViewById(R.id.buttonA).setVisibility(View.VISIBLE);
                findViewById(R.id.buttonB).setVisibility(View.VISIBLE);
                findViewById(R.id.buttonClear).setVisibility(View.VISIBLE);
            }else{
                if(plusMinusToggle.isChecked()){
                    showAbControls();
                }else{
                    hideAbControls();
                }
            }
            // Subtitle size and toggle controls appear only when one of the tracks has at least
            // three entries.
            if((captions != null && captions.length >= 3) || (pendingCaptions != null && pendingCaptions.length >= 3)) {
                subSizeUpButton.setVisibility(View.VISIBLE);
                subSizeDownButton.setVisibility(View.VISIBLE);
                srtToggle.setVisibility(View.VISIBLE);
                fontSizeLabel.setVisibility(View.VISIBLE);
            } else {
                subSizeUpButton.setVisibility(View.INVISIBLE);
                subSizeDownButton.setVisibility(View.INVISIBLE);
                srtToggle.setVisibility(View.INVISIBLE);
                fontSizeLabel.setVisibility(View.INVISIBLE);
            }
            if(abMode == 0 ) {
                backButton.setVisibility(View.INVISIBLE);
                buttonLoopEnd.setVisibility(View.INVISIBLE);
                buttonLoopSet.setVisibility(View.INVISIBLE);
                speedLabel.setVisibility(View.INVISIBLE);
            }else {
                backButton.setVisibility(View.VISIBLE);
                buttonLoopEnd.setVisibility(View.VISIBLE);
                buttonLoopSet.setVisibility(View.VISIBLE);
                speedLabel.setVisibility(View.VISIBLE);

            }
            if(abMode == 2 ) {
                bassVoiceToggle.setVisibility(View.VISIBLE);
                if(bassVoiceToggle.isChecked()) {
                    bassVoiceLabel.setVisibility(View.VISIBLE);
                }else{
                    bassVoiceLabel.setVisibility(View.INVISIBLE);
                }
            }else {
                bassVoiceToggle.setVisibility(View.INVISIBLE);
                bassVoiceLabel.setVisibility(View.INVISIBLE);

            }
            // The track switch appears only when a second track is loaded.
            if(pendingCaptions !=null &&pendingCaptions.length>1){
                changeSubtitlesToggle.setVisibility(View.VISIBLE);
            }else{
                changeSubtitlesToggle.setVisibility(View.INVISIBLE);
            }
            if(!isPaused)applyOrientation();

        }
    }

    public void updateScrollVisibility() {
        if (currentText.length() < 3 && fuzzyState == 0) {
            captionScroll.setVisibility(View.GONE);
        }else if(autoFuzzyMode !=2){
            captionScroll.setVisibility(View.GONE);
        }else {
            captionScroll.setVisibility(View.VISIBLE);
        }
        // pendingCaptions is read unguarded here, so it must have been set by a load before this
        // runs.
        if(srtToggle.isChecked() && subtitleMode == 2 && pendingCaptions.length>1){
            bottomSubtitleView.setVisibility(View.GONE);
        }
    }

    public void updatePlayScrollVisibility() {
        // The thresholds here differ from updateScrollVisibility: length <= 1 instead of < 3, and
        // autoFuzzyMode == 0 instead of != 2.
        if (currentText.length() <= 1 && fuzzyState == 0 ) {
            captionScroll.setVisibility(View.GONE);
        }else if(autoFuzzyMode == 0){
            captionScroll.setVisibility(View.GONE);
        }else {
            captionScroll.setVisibility(View.VISIBLE);
        }
        // This reverses updateScrollVisibility, which hides the bottom line on play. Here it is
        // shown again on pause.
        if(srtToggle.isChecked() && subtitleMode == 2 && pendingCaptions.length>1){
            bottomSubtitleView.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Toggles playback. A stopped player is started and its timers armed. A playing player is
     * paused and its timers stopped.
     */
    public void onPlaybackTick() {
        if (!player.isPlaying()) {
            // The position is saved before it may be reset to 0 below.
            lastPosition = currentPosition;

            // Restart from the beginning when stopped at, or within 10 ms of, lastTapTime.
            if (currentPosition != lastTapTime) {
                // For example, a position of 59995 with lastTapTime 60000 restarts from 0.
                if (Math.abs(currentPosition - lastTapTime) < 10) {
                    currentPosition = 0;
                }
            } else {
                currentPosition = 0;
            }
            // Only seek when past the first 300 ms.
            if (300 < currentPosition) {
                player.seekTo((int) currentPosition);
            }
            player.start();

            if(repeatToggle.isChecked()){

                // Looping uses the current caption's span when one exists. Otherwise it uses a 5 s
                // window from the position, e.g. 12000..17000.
                if(captions != null && captions.length > 1 && subtitleIndex < captions.length && captions[subtitleIndex] != null) {
                    abStartMs=captions[subtitleIndex].startTime;
                    abEndMs=captions[subtitleIndex].endTime;
                }else {
                    abStartMs = currentPosition;
                    abEndMs   = currentPosition + 5000;
                }

                handler.postDelayed(loopTask, 0);
            }else {

                // Looping resumes only if an end point was set before.
                if (0 < abEndMs) {
                    handler.removeCallbacks(loopTask);
                    handler.postDelayed(loopTask, 0);
                }
            }


            // Re-read after seek and start, so the labels and seek bar show where playback
            // actually is.
            currentPosition = player.getCurrentPosition();
            if(abMode == 1) {
                handler.removeCallbacks(stallCheckTask);
                resetStallCheck();
                handler.postDelayed(stallCheckTask, 10);
            }

            // playCount is static, so the seek bar maximum is taken from lastTapTime once per
            // process, not once per activity.
            if (playCount == 0) {
                duration = lastTapTime;
                seekBar.setMax((int) duration);
                playCount = 1;
            }
            // Formats milliseconds as hh:mm:ss,mmm, e.g. 3723045 gives "01:02:03,045".
            centerText.setText(String.format("%02d:%02d:%02d,%03d",
                    TimeUnit.MILLISECONDS.toHours((long) duration),
                    TimeUnit.MILLISECONDS.toMinutes((long) duration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours((long) duration)),
                    TimeUnit.MILLISECONDS.toSeconds((long) duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) duration)),
                    TimeUnit.MILLISECONDS.toMillis((long) duration) - TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds((long) duration))));

            endTimeView.setText(String.format("%02d:%02d:%02d,%03d",
                    TimeUnit.MILLISECONDS.toHours((long) currentPosition),
                    TimeUnit.MILLISECONDS.toMinutes((long) currentPosition) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours((long) currentPosition)),
                    TimeUnit.MILLISECONDS.toSeconds((long) currentPosition) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) currentPosition)),
                    TimeUnit.MILLISECONDS.toMillis((long) currentPosition) - TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds((long) currentPosition))));
            seekBar.setProgress((int) currentPosition);

            // The pending speedTask is removed first so that only one copy is ever queued.
            handler.removeCallbacks(speedTask);
            handler.postDelayed(speedTask, 100);
            updateScrollVisibility();

        } else {
            if (repeatToggle.isChecked()) {
                handler.removeCallbacks(loopTask);
            }

            player.pause();
            handler.removeCallbacks(speedTask);
            currentPosition = player.getCurrentPosition();
            endTimeView.setText(String.format("%02d:%02d:%02d,%03d",
                    TimeUnit.MILLISECONDS.toHours((long) currentPosition),
                    TimeUnit.MILLISECONDS.toMinutes((long) currentPosition) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours((long) currentPosition)),
                    TimeUnit.MILLISECONDS.toSeconds((long) currentPosition) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) currentPosition)),
                    TimeUnit.MILLISECONDS.toMillis((long) currentPosition) - TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds((long) currentPosition))));
            if(!flagVideoReady)updatePlayScrollVisibility();

            // Auto-scroll runs only when paused, in a mode other than 0 or 2, with a search
            // present and more than 4 list rows.
            if (autoFuzzyMode != 0 && !flagVideoReady && autoFuzzyMode != 2&& fuzzySearch != null && captionList.getCount() > 4 ) {
                scheduleScroll();
            }
        }

    }

    /**
     * Both pending tasks are dropped and only searchTask is posted again.
     */
    private void scheduleScroll() {
        handler.removeCallbacks(scrollTask);
        handler.removeCallbacks(searchTask);
        handler.postDelayed(searchTask, 0);
    }

    public void scrollToCurrentCaption() {
        // Lists with fewer than 4 rows are never scrolled.
        if (captionList.getCount() < 4) {
            return;
        }

        int scrollTo = fuzzySearch.getCurrentIndex();

        if (scrollTo < 0) {
            scrollTo = 0;
        }
        // The search index is clamped into the list, e.g. 12 with 10 rows becomes 9.
        if (scrollTo > captionList.getCount() - 1) {
            scrollTo = captionList.getCount() - 1;
        }
        captionList.setSelection(scrollTo);
        captionScroll.scrollTo(0,0);
        captionList.setVisibility(View.VISIBLE);
    }

    public void togClick_OrderOnList(View v) {
        boolean on = ((ToggleButton) v).isChecked();
        if (on) {
            orderMode=1;
        } else {
          orderMode=0;
        }
        if(orderMode==1){
            // Shuffling resets the index to 0. The loop below then moves it to the current media
            // if the media is in the list.
            Collections.shuffle(playlist);
            playlistIndex=0;
        }else{
            // Sorting is plain String order. If the current media is not in the list, the index
            // keeps its previous value.
            Collections.sort(playlist);
        }
        for(int i=0;i<playlist.size();i++){
            if(playlist.get(i).equals(mediaPath)){
                playlistIndex = i;
                break;
            }
        }
        refreshPlaylistView();
    }

    public void togClick_RepeatOnList(View v) {
        ToggleButton4states tb = (ToggleButton4states) v;
        if (tb.getState() == 0) {
            repeatMode = 0;
        } else if(tb.getState() == 1) {
            repeatMode = 1;
        } else if(tb.getState() == 2) {
            repeatMode = 2;
        } else {
            repeatMode = 3;
        }
    }

    public void togClick_play_srt(View v) {
        refreshControls();
        boolean on = ((ToggleButton) v).isChecked();
        if (on) {
            captionTextA.setVisibility(View.VISIBLE);
            // The bottom line follows the main toggle only when a second track exists and
            // subtitleMode is 1.
            if(pendingCaptions.length>1 && subtitleMode == 1){

                bottomSubtitleView.setVisibility(View.VISIBLE);
            }
        } else {

            captionTextA.setVisibility(View.GONE);
            if(pendingCaptions.length>1 && subtitleMode == 1){
                bottomSubtitleView.setVisibility(View.GONE);
            }
        }
    }

    public void togClick_play_changeSubtitles(View v) {
        refreshControls();
        ((ToggleButton) v).isChecked();
        updatePlaybackState();
    }

}
