package com.galratix.MemoPlayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.galratix.MemoPlayer.dialog.PopupDialog;
import com.galratix.MemoPlayer.state.PopupHelper;
import com.galratix.MemoPlayer.galratixMediaPlayer.PlayerWrapper;
import com.galratix.MemoPlayer.galratixUtil.StorageUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class playActivity extends FragmentActivity
        implements MediaPlayer.OnCompletionListener,
        Handler.Callback,
        TextWatcher,
        SurfaceHolder.Callback,
        com.galratix.MemoPlayer.galratixMediaPlayer.MediaPlayer.a_2,
        AlertDialogFragment.DialogCallback,
        io.vov.vitamio.MediaPlayer.OnCompletionListener,
        Thread.UncaughtExceptionHandler
{

    public static int playCount;

    private Handler handler = new Handler();
    final Handler callbackHandler = new Handler(this);

    // --- file / content -------------------------------------------------------------------------
    private String mediaPath = "";              // 現在再生中ファイルのフルパス
    /**
     * Part of every memo file name, together with the media file's base name.
     */
    private long lastTapTime;
    private InputStream captionStream;

    // A-Bループのラベル
    private TextView textA;
    private TextView textB;
    private double abStartMs;
    private double abEndMs;
    private int abMode;
    private int subtitleIndex;
    /**
     * -1 means no row selected, so the single-choice list starts with nothing checked.
     */
    private int pendingSeekIndex = -1;
    private int abStartIndex = 0;
    private boolean firstLoad = true;
    private boolean resumePending = false;
    private boolean seeking = false;
    private boolean audioOnly = false;
    private String shiftStartMs = "0";
    private String durationText = "0";
    private String currentSubText = "";
    boolean timeshiftMode = false;
    boolean optionEnabled = false;
    boolean loaded = false;
    String extraText1 = "";
    String extraText2 = "";
    int viewMode = 0;

    TableLayout tableLayout;
    PlayHelper playHelper;
    MyClsCaption[] captions;
    MyClsCaption[] pendingCaptions;
    PlayerWrapper player = null;

    private AlertDialog alertDialog;
    private BufferedReader subtitleReader;
    private Activity activityContext;
    private PopupDialog confirmDialog;
    private String currentLine;
    private Button buttonSave2side;
    private ToggleButton buttonRepeat;


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // An empty Q switches the save button to the one-side label.
        if (s.toString().length() > 0) {
            if (buttonSave2side != null) {
                buttonSave2side.setText(getString(R.string.view_popupEditMemo_save2sides));
            }
        } else {
            if (buttonSave2side != null) {
                buttonSave2side.setText(getString(R.string.view_popupEditMemo_save1side));
            }
        }
    }

    @Override
    public void onDialogCancel(int requestCode, Bundle args) {


    }


    /**
     * Builds the AB list dialog from the memo and diff files for the current media. Returns false
     * when there is no player, the path has no extension, or no record is found; true once the
     * dialog is shown.
     */
    public boolean showAbListDialog() {
        // --- guards ---------------------------------------------------------------------------
        if (player == null) {
            return false;
        }

        List<String> list_memoStr = new ArrayList<String>();
        // --- AB List と関係あり  memoVideo memoAudio 判定
        String memoDir = audioOnly ? "Audio" : "Video";

        String state = Environment.getExternalStorageState();

        int index = mediaPath.lastIndexOf('.');
        if (index < 0) {
            return false;
        }

        // --- build candidate memo filenames ---------------------------------------------------
        String folder = mediaPath.substring(0, index);    // 例  Movies/test
        int slash = folder.lastIndexOf('/');                        // 例  test
        // Example: mediaPath "/sdcard/Movies/test.mp4" with lastTapTime 2400 gives "test_2400".
        String fileName = folder.substring(slash + 1) + "_" + String.valueOf(lastTapTime);        // 例  3_2400

        // このファイルに対する AB List 候補ファイル名
        List<String> listFileName = new ArrayList<String>();
        // Six candidate memo files per media file. The list position becomes each record's
        // interval, so order matters.
        listFileName.add(fileName + "_memoWithPlayer0" + ".txt");
        listFileName.add(fileName + "_memoWithPlayer1" + ".txt");
        listFileName.add(fileName + "_memoWithPlayer2" + ".txt");
        listFileName.add(fileName + "_memoWordWithPlayer0" + ".txt");
        listFileName.add(fileName + "_memoWordWithPlayer1" + ".txt");
        listFileName.add(fileName + "_memoWordWithPlayer2" + ".txt");

        Map<String, String> map_file = new HashMap<String, String>();
        Map<String, String> map_key = new HashMap<String, String>();

        String last_key = "";                // 前のlineのkey（tmpファイルの一番右の数値を省いたもの）
        String pathTmp = StorageUtil.getAppDirectory() + "tmp";
        List<MemoRecord> myStrings = new ArrayList<MemoRecord>();
        myStrings.clear();

        // --- step 1: if external storage is readable, scan memo + tmp files -------------------
        // 拡張ストレージが、ファイルの読み書き可能な状態の場合、tmp, diffファイルを参照
        if (mediaPath.length() > 4) {
            boolean mExternalStorageAvailable = false;
            boolean mExternalStorageWriteable = false;

            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // We can read and write the media
                mExternalStorageAvailable = mExternalStorageWriteable = true;
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                // We can only read the media
                mExternalStorageAvailable = true;
                mExternalStorageWriteable = false;
            } else {
                // Something else is wrong. It may be one of many other states, but all we need
                //  to know is we can neither read nor write
                mExternalStorageAvailable = mExternalStorageWriteable = false;
            }

            // Memo files are read only when storage is mounted read-write. In any other state
            // nothing is listed and the method returns false.
            if (mExternalStorageAvailable && mExternalStorageWriteable) {
                // 3要素の行（速度とタイムスタンプ）が diff ファイルにあったか
                boolean has_speed_line = false;
                try {
                    for (int i = 0; i < listFileName.size(); i++) {
                        // tmp diff audio video
                        map_file.clear();
                        map_key.clear();
                        File diffFile;
                        if (audioOnly) {
                            diffFile = new File(pathTmp + "/diffAudio_" + listFileName.get(i));
                        } else {
                            diffFile = new File(pathTmp + "/diffVideo_" + listFileName.get(i));
                        }
                        int idx = listFileName.get(i).lastIndexOf('.');
                        String plain = listFileName.get(i).substring(0, idx);
                        // Takes the text after "WithPlayer" as the suffix shown on line 4 of each
                        // row. Example: "test_2400_memoWordWithPlayer2" gives "2".
                        String file_identifier = plain.split("WithPlayer")[1];
                        String file_header = "";
                        if (diffFile.exists()) {
                            idx = listFileName.get(i).lastIndexOf('.');
                            if (idx >= 0) {
                                // Example header: "test_2400_memoWithPlayer0_". Change-record keys
                                // carry it as a prefix, so records from one candidate file never
                                // match another's.
                                file_header = listFileName.get(i).substring(0, idx) + "_";
                                map_file.clear();
                                try {
                                    captionStream = new FileInputStream(diffFile);
                                    String charset = new FileEncodingDetector(diffFile.getPath()).detectCharset();
                                    if (charset == null) {
                                        subtitleReader = new BufferedReader(new InputStreamReader(captionStream, "UTF-8"));
                                    } else {
                                        subtitleReader = new BufferedReader(new InputStreamReader(captionStream, charset));
                                    }
                                    // Counts only non-empty lines. The count is stored with each
                                    // change record and orders edits: higher means later.
                                    int lineCounter = 0;
                                    while (((currentLine = subtitleReader.readLine()) != null)) {
                                        if (currentLine.isEmpty()) {
                                            continue;
                                        } else {
                                            lineCounter++;
                                        }
                                        // The limit -1 keeps trailing empty fields, so an empty
                                        // last field still counts toward the length check.
                                        String[] arrayStr = currentLine.split(" \\|@\\| ", -1); //空の要素も取得する
                                        if (arrayStr.length == 8) {
                                            String tmpKey = "";
                                            tmpKey = arrayStr[0] + "_" + arrayStr[1];
                                            // Change-record value layout, relied on by the lookup
                                            // below: [0] new body, [1] new text, [2] action
                                            // ("delete", "extra" or other), [3] speed, [4]
                                            // timestamp, [5] order of the line among non-empty
                                            // lines, [6] last field. A later line with the same
                                            // key overwrites an earlier one.
                                            map_file.put(tmpKey, arrayStr[2] + " |@| " + arrayStr[3] + " |@| " + arrayStr[4] + " |@| " + arrayStr[5] + " |@| " + arrayStr[6] + " |@| " + String.valueOf(lineCounter) + " |@| " + arrayStr[7]);
                                        } else if (arrayStr.length == 3) {
                                            has_speed_line = true;
                                            // Three-field lines hold speed and timestamp keyed by
                                            // the raw start field. has_speed_line is declared
                                            // outside the file loop, so once set it stays true for
                                            // the remaining candidate files.
                                            map_file.put(arrayStr[0], arrayStr[1] + " |@| " + arrayStr[2]);
                                        }
                                    }
                                    subtitleReader.close();
                                    captionStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // step 1.1: read memoN.txt records
                        String fileName2 = listFileName.get(i);
                        File directory = new File(StorageUtil.getAppDirectory() + "memo" + memoDir);
                        // Creates the memo folder as a side effect even when no memo file exists.
                        directory.mkdirs();
                        File fileTo = new File(directory, fileName2);
                        if (fileTo.exists()) {
                            InputStream fis = new FileInputStream(fileTo); //source file input stream
                            // charset detection and stream construction
                            String path = directory + "/" + fileName2;
                            FileEncodingDetector charsetDetector = new FileEncodingDetector(path);
                            String charset = charsetDetector.detectCharset();

                            BufferedReader captionReader;
                            if (charset == null) {
                                captionReader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
                            } else {
                                captionReader = new BufferedReader(new InputStreamReader(fis, charset));
                            }//reader from stream

                            String line;
                            while (((line = captionReader.readLine()) != null)) {
                                if (line.isEmpty()) {
                                    continue;
                                }
                                MemoRecord r = new MemoRecord();
                                // read data
                                r.setInterval(i);
                                String[] arrayStr = line.split(" \\|@\\| ", -1); //空の要素も取得する
                                // Lines with fewer than seven fields produce no record.
                                if (arrayStr.length < 7) {
                                } else {
                                    r.setStart(MemoHelper.parseIntOrDefault(arrayStr[0], 0));
                                    r.setEnd(MemoHelper.parseIntOrDefault(arrayStr[1], 0));
                                    r.setLabel(arrayStr[3]);
                                    r.setComment(arrayStr[4]);
                                    r.setBody(arrayStr[5]);
                                    String tmpDiffStart = "";
                                    String tmpDiffEnd = "";
                                    // Start and end are cut to whole seconds by dropping the last
                                    // three digits, so keys match regardless of milliseconds.
                                    // Example: start "12345", end "15800" gives "12" and "15".
                                    // Values of three characters or fewer become "0". A short end
                                    // is "-1" (open end) or start+1.
                                    if (3 < arrayStr[0].length()) {
                                        tmpDiffStart = arrayStr[0].substring(0, arrayStr[0].length() - 3);
                                        if (3 < arrayStr[1].length()) {
                                            tmpDiffEnd = arrayStr[1].substring(0, arrayStr[1].length() - 3);
                                        } else {
                                            if (arrayStr[1].equals("-1")) {
                                                tmpDiffEnd = "-1";
                                            } else {
                                                tmpDiffEnd = String.valueOf(MemoHelper.parseIntOrDefault(tmpDiffStart, 0) + 1);
                                            }
                                        }
                                    } else {
                                        tmpDiffStart = "0";
                                        if (3 < arrayStr[1].length()) {
                                            tmpDiffEnd = arrayStr[1].substring(0, arrayStr[1].length() - 3);
                                        } else {
                                            if (arrayStr[1].equals("-1")) {
                                                tmpDiffEnd = "-1";
                                            } else {
                                                tmpDiffEnd = String.valueOf(MemoHelper.parseIntOrDefault(tmpDiffStart, 0) + 1);
                                            }
                                        }
                                    }

                                    // --- step 1.2: merge tmp.txt updates if present ----------
                                    if (file_header.equals("")) {
                                        r.setSpeed(MemoHelper.parseIntOrDefault(arrayStr[2], 0));
                                        r.setTimestamp(arrayStr[6]);
                                    } else {
                                        if (has_speed_line) {
                                            // The speed-line key uses the raw start in
                                            // milliseconds, not the truncated seconds.
                                            last_key = file_header + arrayStr[0];
                                        }
                                        // Lookup key for this record's change chain. The diff
                                        // line's first two fields joined with "_" must equal
                                        // header + seconds range + "_" + body for a match.
                                        String tmpKey1 = file_header + tmpDiffStart + "_" + tmpDiffEnd + "_" + arrayStr[5];
                                        if (map_file.containsKey(tmpKey1)) {
                                            final String[] map_line = map_file.get(tmpKey1).split(" \\|@\\| ", -1); //空の要素も取得する
                                            String[] newest_line = map_line;
                                            // Follows a chain of edits: each change record's new
                                            // body (field 0) can key a further record for the same
                                            // range. It moves on only while the next record has a
                                            // higher line counter, so it stops at the latest edit;
                                            // 1000 steps is the hard cap. Example: body "a" edited
                                            // to "b" on line 3, then "b" to "c" on line 5,
                                            // resolves to body "c".
                                            for (int j = 0; j < 1000; j++) {
                                                String tmpKey = file_header + tmpDiffStart + "_" + tmpDiffEnd + "_" + newest_line[0];
                                                if (!map_file.containsKey(tmpKey)) {
                                                    break;
                                                }
                                                if (MemoHelper.parseIntOrDefault(newest_line[5], 0) < MemoHelper.parseIntOrDefault(map_file.get(tmpKey).split(" \\|@\\| ", -1)[5], 0)) {
                                                    newest_line = map_file.get(tmpKey).split(" \\|@\\| ", -1);
                                                } else {
                                                    /*
                                                    newest_line が最新tmp
                                                     */
                                                    break;
                                                }
                                            }
                                            // A "delete" action drops the memo line: continue
                                            // skips dedupe and the list entirely.
                                            if (newest_line[2].equals("delete")) {
                                                continue;
                                            }
                                            r.setBody(newest_line[0]);
                                            // "extra" edits replace the comment; any other action
                                            // replaces the label.
                                            if (newest_line[2].equals("extra")) {
                                                r.setComment(newest_line[1]);
                                            } else {
                                                r.setLabel(newest_line[1]);
                                            }
                                            r.setSpeed(MemoHelper.parseIntOrDefault(newest_line[3], 0));
                                            r.setTimestamp(newest_line[4]);
                                        } else {
                                            // With no change record, the speed line for the same
                                            // raw start is used when one exists. Otherwise speed
                                            // and timestamp come from the memo line itself.
                                            if (has_speed_line && map_file.containsKey(last_key)) {
                                                String[] line2 = map_file.get(last_key).split(" \\|@\\| ", -1); //空の要素も取得する
                                                r.setSpeed(MemoHelper.parseIntOrDefault(line2[0], 0));
                                                r.setTimestamp(line2[1]);
                                            } else {
                                                r.setSpeed(MemoHelper.parseIntOrDefault(arrayStr[2], 0));
                                                r.setTimestamp(arrayStr[6]);
                                            }
                                        }
                                    }

                                    // --- step 1.3: dedupe by key and latest timestamp --------
                                    //AB List　で重複のないリストを作成する
                                    if (!map_key.containsKey(tmpDiffStart + "_" + tmpDiffEnd + "_" + r.getBody())) {
                                        int int_tmp = myStrings.size();
                                        map_key.put(tmpDiffStart + "_" + tmpDiffEnd + "_" + r.getBody(), r.getTimestamp() + " |@| " + String.valueOf(int_tmp));
                                        // The index written into the display string is the
                                        // record's position in myStrings. Selection reads it back
                                        // from line 3 instead of using the list position, which
                                        // changes when the list is sorted.
                                        list_memoStr.add(buildMemoLine(r.getStart(), r.getEnd(), r.getBody(), r.getLabel(), int_tmp, file_identifier));
                                        myStrings.add(r);
                                    } else {
                                        //重複がある場合
                                        final String name = map_key.get(tmpDiffStart + "_" + tmpDiffEnd + "_" + r.getBody());

                                        String[] a = name.split(" \\|@\\| ", -1); //空の要素も取得する
                                        // Timestamps are compared as numbers separated by '-'
                                        // (after "--" collapses). If either side has fewer than
                                        // five parts, the existing entry is kept. The empty
                                        // branches also keep it when the new timestamp compares
                                        // older.
                                        String[] b = a[0].replace("--", "-").split("-");
                                        String[] c = r.getTimestamp().replace("--", "-").split("-");

                                        if (b.length < 5) {

                                        } else {
                                            if (c.length < 5) {

                                            } else {
                                                if (MemoHelper.parseIntOrDefault(c[0], 0) < MemoHelper.parseIntOrDefault(b[0], 0)) {

                                                } else if ((MemoHelper.parseIntOrDefault(c[0], 0) == MemoHelper.parseIntOrDefault(b[0], 0))
                                                        && (MemoHelper.parseIntOrDefault(c[1], 0) < MemoHelper.parseIntOrDefault(b[1], 0))) {

                                                } else if ((MemoHelper.parseIntOrDefault(c[1], 0) == MemoHelper.parseIntOrDefault(b[1], 0))
                                                        && (MemoHelper.parseIntOrDefault(c[2], 0) < MemoHelper.parseIntOrDefault(b[2], 0))) {

                                                } else if ((MemoHelper.parseIntOrDefault(c[2], 0) == MemoHelper.parseIntOrDefault(b[2], 0))
                                                        && (MemoHelper.parseIntOrDefault(c[3], 0) < MemoHelper.parseIntOrDefault(b[3], 0))) {

                                                } else if ((MemoHelper.parseIntOrDefault(c[3], 0) == MemoHelper.parseIntOrDefault(b[3], 0))
                                                        && (MemoHelper.parseIntOrDefault(c[4], 0) < MemoHelper.parseIntOrDefault(b[4], 0))) {

                                                } else {
                                                    // The key is truncated to seconds, so the
                                                    // replacement only happens when the raw start in
                                                    // milliseconds matches too. The index keeps its slot
                                                    // so the display line and the record stay aligned.
                                                    if (myStrings.get(MemoHelper.parseIntOrDefault(a[1], 0)).getStart() == r.getStart()) {
                                                        int int_tmp = MemoHelper.parseIntOrDefault(a[1], 0);
                                                        map_key.put(tmpDiffStart + "_" + tmpDiffEnd + "_" + r.getBody(), r.getTimestamp() + " |@| " + String.valueOf(int_tmp));
                                                        myStrings.set(int_tmp, r);
                                                        list_memoStr.set(int_tmp, buildMemoLine(r.getStart(), r.getEnd(), r.getBody(), r.getLabel(), int_tmp, file_identifier));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            //input stream close
                            captionReader.close();
                            fis.close();
                        }
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        if (list_memoStr.size() == 0) {
            return false;
        }
        // Sorts the display strings lexicographically, which orders rows by the "A:hh:mm:ss"
        // prefix. Row positions no longer match recordList indexes after this.
        Collections.sort(list_memoStr);
        final String[] items = list_memoStr.toArray(new String[0]);

        // カスタムタイトル
        View alertview =
                getLayoutInflater().inflate(R.layout.alertdialog_custom_title
                        , (ViewGroup) findViewById(R.id.layout_root));
        TextView textview = (TextView) alertview.findViewById(R.id.title);
        textview.setText(getString(R.string.alertDialog_loadAB_title));
        final StringListAdapter adapter = new StringListAdapter(this, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View view = super.getView(position, convertView, parent);

                TextView textview = (TextView) view.findViewById(R.id.txt);
                // The highlighted row follows pendingSeekIndex, a field that keeps its value
                // across openings of the dialog.
                if (position == pendingSeekIndex) {
                    textview.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.darkYellowNoA));
                } else {
                    textview.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.darkGrayNoA));
                }
                textview.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                return view;
            }
        };

        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        final  List<MemoRecord> recordList = myStrings;
        builder1
                .setCustomTitle(alertview)
                .setSingleChoiceItems(adapter, pendingSeekIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stored before validation, so the delete and edit buttons act on this
                        // row.
                        pendingSeekIndex = which;
                        adapter.notifyDataSetChanged();

                        String memoStrX = items[which];
                        String[] memoArray = memoStrX.split("\n");
                        // Valid rows have four lines, and line 3 is the record index. Shorter rows
                        // ("deleted") are ignored.
                        if (memoArray.length < 4) {
                            return;
                        }

                        {
                            int indexTmp2 = memoArray[0].indexOf("   ");
                            String memoA = "";
                            if (0 < indexTmp2) {
                                memoA = memoArray[0].substring(0, indexTmp2);
                            }
                            // Text before the three spaces is "B:hh:mm:ss", or just "B:" for an
                            // open end, which leaves textB empty.
                            indexTmp2 = memoArray[1].indexOf("   ");
                            String memoB = "";
                            if (0 < indexTmp2) {
                                memoB = memoArray[1].substring(0, indexTmp2);
                            }

                            // Repeat is switched off through its own handler before the new range
                            // is applied.
                            if (buttonRepeat.isChecked()) {
                                buttonRepeat.toggle();
                                togClick_play_repeat(buttonRepeat);
                            }

                            // The loop task is stopped before the bounds change and restarted 100
                            // ms after the seek.
                            handler.removeCallbacks(loopTask);
                            clearAbLoop();

                            // --- apply selected AB range ----------------------------------------
                            abStartMs = recordList.get(MemoHelper.parseIntOrDefault(memoArray[2], 0)).getStart();
                            abEndMs = recordList.get(MemoHelper.parseIntOrDefault(memoArray[2], 0)).getEnd();
                            
                            // 字幕インデックスを時間から事前計算
                            abStartIndex = findCaptionIndex(abStartMs);

                            // Example: 3723000 ms shows as "01:02:03".
                            textA.setText(String.format("%02d:%02d:%02d",
                                    TimeUnit.MILLISECONDS.toHours((long) abStartMs),
                                    TimeUnit.MILLISECONDS.toMinutes((long) abStartMs) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours((long) abStartMs)),
                                    TimeUnit.MILLISECONDS.toSeconds((long) abStartMs) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) abStartMs))
                            ));

                            if (memoB.equals("B:")) {
                                textB.setText("");
                            } else {
                                textB.setText(String.format("%02d:%02d:%02d",
                                        TimeUnit.MILLISECONDS.toHours((long) abEndMs),
                                        TimeUnit.MILLISECONDS.toMinutes((long) abEndMs) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours((long) abEndMs)),
                                        TimeUnit.MILLISECONDS.toSeconds((long) abEndMs) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) abEndMs))
                                ));
                            }

                            // In timeshift mode the seek is offset by shiftStartMs while the
                            // labels keep the unshifted time. Example: A=90000 with shift "30000"
                            // seeks to 60000.
                            if (timeshiftMode){
                                double start_shift_str = abStartMs;
                                if (shiftStartMs.length()>0){
                                    double tmp = MemoHelper.parseIntOrDefault(shiftStartMs,0);
                                    start_shift_str = start_shift_str - tmp ;
                                }
                                player.seekTo((int) start_shift_str);
                            }else{
                                player.seekTo((int) abStartMs);
                            }
                            updateLoadButton();

                            handler.postDelayed(loopTask, 100);
                        }
                    }
                })
                .setPositiveButton(getString(R.string.alertDialog_abList_delete), null)
                .setNeutralButton(getString(R.string.alertDialog_abList_edit), null)
                .setNegativeButton(getString(R.string.alertDialog_common_close), null)
        ;

        alertDialog = builder1.create();

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Timeshift mode lasts only while this dialog is open.
                timeshiftMode=false;
            }
        });
        // Clears FLAG_DIM_BEHIND, so the screen behind the list is not dimmed.
        alertDialog.getWindow().setFlags(
                0
                , WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        alertDialog.show();

        int display_width = getScreenWidth();
        int display_height = getScreenHeight();

        // Portrait uses full width and two thirds of the height. Example: 1080x1920 gives
        // 1080x1280. Landscape uses width and height divided by 1.1.
        if (display_width < display_height) {
            alertDialog.getWindow().setLayout(display_width, (int) ((double) display_height / 1.5));
        } else {
            alertDialog.getWindow().setLayout((int) ((double) display_width / 1.1), (int) ((double) display_height / 1.1));
        }

        alertDialog.getWindow().setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = alertDialog.getWindow().getAttributes();
        // Offset 60 px up from the bottom edge, set by the BOTTOM gravity.
        lp.y = 60;
        alertDialog.getWindow().setAttributes(lp);

        // Buttons exist only after show(). A null click listener would let a tap close the dialog,
        // so it is replaced and deletion happens only on long press.
        Button btnPos = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btnPos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //do nothing on tap
            }
        });

        // 長押しで削除
        btnPos.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // LongTap
                if (items == null) {
                } else if (pendingSeekIndex <= -1 || items.length <= pendingSeekIndex) {
                } else {
                    // pendingSeekIndex is the last tapped row, checked against the array bounds
                    // above.
                    String memoStrX = items[pendingSeekIndex];
                    String[] memoArray = memoStrX.split("\n");
                    if (memoArray.length < 4) {
                        return true;
                    }

                    int index = mediaPath.lastIndexOf('.');
                    if (index < 0) {
                        return true;
                    }

                    // --- build memo file base name -----------------------------------------------------
                    String folder = mediaPath.substring(0, index);    // 例  Movies/test
                    int slash = folder.lastIndexOf('/');                        // 例  test
                    String fileName = folder.substring(slash + 1) + "_" + String.valueOf(lastTapTime);        // 例  3_2400

                    // -------------  diffRecord 拡張ストレージ new diff
                    boolean check_memo = false;
                    // check_memo records whether the deleted record had a body.
                    MemoRecord rec = recordList.get(MemoHelper.parseIntOrDefault(memoArray[2], 0));
                    if (!rec.getBody().equals("")) {
                        check_memo = true;
                    }

                    {

                        // Writes a "delete" change record with the body as both old and new value.
                        // On the next scan the chain lookup finds it and the record is dropped.
                        MemoStorage.writeDiffRecord(fileName,
                                rec.getStart(),
                                rec.getEnd(),
                                rec.getBody(),
                                rec.getBody(),
                                rec.getLabel(),
                                "delete",
                                MemoHelper.parseIntOrDefault(memoArray[3], abMode),
                                check_memo,
                                0,
                                player.isAudio(),
                                0,
                            "");

                        // The row is overwritten rather than removed, so the remaining rows keep
                        // their positions and their embedded record indexes. A "deleted" row has
                        // one line, so later taps and edits on it return early.
                        items[pendingSeekIndex] = "deleted";
                        adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }
        });

        final Button btnNeu = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        // Opens the edit popup for the selected row and hides the list. The list is shown again on
        // cancel, on save, or from onHidden.
        btnNeu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (items == null) {
                } else if (pendingSeekIndex <= -1 || items.length <= pendingSeekIndex) {
                } else {

                    confirmDialog = new PopupDialog();
                    confirmDialog.setListener(new PopupDialog.PopupListener() {
                        @Override
                        public void onShown() {
                            confirmDialog.setExpanded(false);
                            final android.widget.Button buttonCancel1side = (android.widget.Button) confirmDialog.getDialog().findViewById(R.id.btnCancel2sides);
                            final android.widget.Button buttonClear = (android.widget.Button) confirmDialog.getDialog().findViewById(R.id.btnClear);
                            final TextView textStart = (TextView) confirmDialog.getDialog().findViewById(R.id.txStart);
                            final TextView textEnd = (TextView) confirmDialog.getDialog().findViewById(R.id.txEnd);
                            final EditText Q = (EditText) confirmDialog.getDialog().findViewById(R.id.etxQ);
                            final EditText extra = (EditText) confirmDialog.getDialog().findViewById(R.id.etxExtra);
                            final Button buttonSub1ToQnow = (Button) confirmDialog.getDialog().findViewById(R.id.btnSub1ToQnow);
                            final Button buttonSub2ToQnow = (Button) confirmDialog.getDialog().findViewById(R.id.btnSub2ToQnow);
                            final Button buttonSub1ToQstart = (Button) confirmDialog.getDialog().findViewById(R.id.btnSub1ToQstart);
                            final Button buttonSub2ToQstart = (Button) confirmDialog.getDialog().findViewById(R.id.btnSub2ToQstart);
                            buttonSave2side = (Button) confirmDialog.getDialog().findViewById(R.id.btnSave);
                            showOneSideLayout(confirmDialog.getDialog());

                            {

                                String memoStrX = items[pendingSeekIndex];
                                String[] memoArray = memoStrX.split("\n");
                                if (memoArray.length < 4) {
                                    return;
                                }
                                int index = mediaPath.lastIndexOf('.');
                                if (index < 0) {
                                    return;
                                }

                                // --- build memo file base name -----------------------------------------------------
                                String folder = mediaPath.substring(0, index);    // 例  Movies/test
                                int slash = folder.lastIndexOf('/');                        // 例  test
                                String fileName = folder.substring(slash + 1) + "_" + String.valueOf(lastTapTime);        // 例  3_2400

                                // -------------  diffRecord 拡張ストレージ new diff
                                MemoRecord rec = recordList.get(MemoHelper.parseIntOrDefault(memoArray[2], 0));

                                // The original comment decides below whether an "extra" record is
                                // needed.
                                final String originalComment = rec.getComment();
                                extra.setText(originalComment);

                                final boolean check_memo = !rec.getBody().equals("");

                                buttonCancel1side.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        confirmDialog.dismiss();
                                        alertDialog.getWindow().setFlags(
                                                0
                                                , WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                                        alertDialog.show();

                                        PopupHelper.popupVisible = false;
                                    }
                                });

                                buttonSave2side.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        if (confirmDialog.getDialog().isShowing()) {
                                            boolean input_q = false;
                                            if (Q.getText().length() > 0) {
                                                input_q = true;
                                            }

                                            String memoStrX = items[pendingSeekIndex];
                                            String[] memoArray = memoStrX.split("\n");
                                            if (memoArray.length < 4) {
                                                return;
                                            }

                                            int index = mediaPath.lastIndexOf('.');
                                            if (index < 0) {
                                                return;
                                            }

                                            // --- build memo file base name -----------------------------------------------------
                                            String folder = mediaPath.substring(0, index);    // 例  Movies/test
                                            int slash = folder.lastIndexOf('/');                        // 例  test
                                            String fileName = folder.substring(slash + 1) + "_" + String.valueOf(lastTapTime);        // 例  3_2400
                                            MemoRecord rec = recordList.get(MemoHelper.parseIntOrDefault(memoArray[2], 0));
                                            boolean input_q_debug = false;
                                            if (!Q.getText().toString().equals("")) {
                                                input_q_debug = true;
                                            }

                                            // Writes an in-place update only when text presence in
                                            // Q matches the original body (both non-empty or both
                                            // empty). Otherwise the memo is saved as a new record
                                            // and the old one gets a "delete" record.
                                            if ((check_memo && input_q) || ((!check_memo) && (!input_q))) {
                                                MemoStorage.writeDiffRecord(fileName,
                                                        rec.getStart(),
                                                        rec.getEnd(),
                                                        rec.getBody(),
                                                        Q.getText().toString(),
                                                        currentSubText,
                                                        "",
                                                        MemoHelper.parseIntOrDefault(memoArray[3], abMode),
                                                        input_q_debug,
                                                        0,
                                                        player.isAudio(),
                                                        0,
                                                        "");

                                                // A separate "extra" record is written only when the
                                                // comment changed. It is keyed by the new Q text,
                                                // the body the update record above moves the entry
                                                // to.
                                                if (!originalComment.equals(extra.getText().toString())) {
                                                    MemoStorage.writeDiffRecord(fileName,
                                                            rec.getStart(),
                                                            rec.getEnd(),
                                                            Q.getText().toString(),
                                                            Q.getText().toString(),
                                                            extra.getText().toString(),
                                                            "extra",
                                                            MemoHelper.parseIntOrDefault(memoArray[3], abMode),
                                                            input_q_debug,
                                                            0,
                                                            player.isAudio(),
                                                            0,
                                                            "");
                                                }
                                            } else {
                                                // Clears the loop when A is set without B, before
                                                // saving the new record.
                                                if ((!textA.getText().equals("")) && (textB.getText().equals(""))) {
                                                    clearAbLoop();
                                                }

                                                saveMemo(rec.getStart(), currentSubText, Q.getText().toString(), extra.getText().toString());
                                                boolean check_memo = false;
                                                if (!rec.getBody().equals("")) {
                                                    check_memo = true;
                                                }

                                                MemoStorage.writeDiffRecord(fileName,
                                                        rec.getStart(),
                                                        rec.getEnd(),
                                                        rec.getBody(),
                                                        rec.getBody(),
                                                        rec.getLabel(),
                                                        "delete",
                                                        MemoHelper.parseIntOrDefault(memoArray[3], abMode),
                                                        check_memo,
                                                        0,
                                                        player.isAudio(),
                                                        0,
                                                        "");
                                            }

                                            int posX = MemoHelper.parseIntOrDefault(memoArray[2], 0);
                                            // Keeps the in-memory record in stored form: both a
                                            // literal backslash-n and a real newline become "_@_".
                                            // The display replaces "_@_" with a space.
                                            recordList.get(posX).setBody(Q.getText().toString().replace("\\n", "_@_").replace("\n", "_@_"));
                                            recordList.get(posX).setLabel(currentSubText.replace("\\n", "_@_").replace("\n", "_@_"));
                                            recordList.get(posX).setComment(extra.getText().toString().replace("\\n", "_@_").replace("\n", "_@_"));


                                            int a_val = recordList.get(posX).getStart();
                                            int b_val = recordList.get(posX).getEnd();
                                            String memoView = "A:" + String.format("%02d:%02d:%02d",
                                                    TimeUnit.MILLISECONDS.toHours(a_val),
                                                    TimeUnit.MILLISECONDS.toMinutes((long) a_val) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours((long) a_val)),
                                                    TimeUnit.MILLISECONDS.toSeconds((long) a_val) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) a_val)))
                                                    + "   " + recordList.get(posX).getBody().replace("_@_", " ") + "\n" + "B:";
                                            if (b_val == -1) {
                                                memoView = memoView + "";
                                            } else {
                                                memoView = memoView + String.format("%02d:%02d:%02d",
                                                        TimeUnit.MILLISECONDS.toHours(b_val),
                                                        TimeUnit.MILLISECONDS.toMinutes((long) b_val) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours((long) b_val)),
                                                        TimeUnit.MILLISECONDS.toSeconds((long) b_val) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) b_val))
                                                );
                                            }
                                            // Same layout as buildMemoLine, except the fourth line
                                            // is memoArray[3] parsed as a number, with abMode as
                                            // the default.
                                            memoView = memoView + "   " + recordList.get(posX).getLabel().replace("\\n", " ").replace("\n", " ") + "\n" + String.valueOf(posX) + "\n" + MemoHelper.parseIntOrDefault(memoArray[3], abMode);


                                            items[pendingSeekIndex] = memoView;

                                            adapter.notifyDataSetChanged();

                                            confirmDialog.dismiss();

                                            alertDialog.getWindow().setFlags(
                                                    0
                                                    , WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                                            alertDialog.show();

                                            PopupHelper.popupVisible = false;
                                        }
                                    }
                                });

                                final TextView textPopupMode = (TextView) confirmDialog.getDialog().findViewById(R.id.txMode);
                                textPopupMode.setText(getString(R.string.view_popupEditMemo_edit));


                                // The activity itself watches Q, so afterTextChanged switches the
                                // save button label between one and two sides.
                                Q.addTextChangedListener((TextWatcher) activityContext);


                                // Focusing either field expands the popup.
                                Q.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View v, boolean hasFocus) {
                                        if (hasFocus && !confirmDialog.getExpanded()) {
                                            confirmDialog.setExpanded(true);
                                            Q.requestFocus();
                                        }
                                    }
                                });
                                extra.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View v, boolean hasFocus) {
                                        if (hasFocus && !confirmDialog.getExpanded()) {
                                            confirmDialog.setExpanded(true);
                                            extra.requestFocus();
                                        }
                                    }
                                });


                                {
                                    if (items == null) {
                                    } else if (pendingSeekIndex <= -1 || items.length <= pendingSeekIndex) {
                                    } else {
                                        String memoStrY = items[pendingSeekIndex];
                                        String[] memoArray2 = memoStrY.split("\n");
                                        // Fills the start and end labels from the row.
                                        // currentSubText becomes the label after the three spaces
                                        // on the B line and is saved as the label.
                                        if (3 <= memoArray2.length) {
                                            int indexTmp2 = memoArray2[0].indexOf("   ");
                                            textStart.setText("");
                                            if (0 < indexTmp2) {
                                                textStart.setText(memoArray2[0].substring(0, indexTmp2));
                                                Q.setText(recordList.get(MemoHelper.parseIntOrDefault(memoArray2[2], 0)).getBody().replace("_@_", "\n"));
                                            }
                                            indexTmp2 = memoArray2[1].indexOf("   ");
                                            if (0 < indexTmp2) {
                                                textEnd.setText(memoArray2[1].substring(0, indexTmp2));
                                                int pos1 = indexTmp2 + 3;
                                                currentSubText = memoArray2[1].substring(pos1);

                                            }

                                        }
                                    }
                                }


                                // Clear empties extra when it has focus, otherwise Q when visible.
                                buttonClear.setVisibility(View.VISIBLE);
                                buttonClear.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (confirmDialog.getDialog().isShowing()) {
                                            if (extra.isFocused()) {
                                                extra.setText("");
                                            } else if (Q.isShown()) {
                                                Q.setText("");
                                            } else {
                                                extra.setText("");
                                            }
                                        }
                                    }
                                });

                                buttonSub1ToQnow.setText(getString(R.string.view_popupEditMemo_sub1toQ_now));
                                // Caption buttons appear only when there are more than one
                                // caption. "now" copies the caption at subtitleIndex; "start"
                                // copies the caption at abStartIndex.
                                if (captions != null && 1 < captions.length) {
                                    buttonSub1ToQnow.setVisibility(View.VISIBLE);
                                    buttonSub1ToQnow.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (confirmDialog.getDialog().isShowing()) {
                                                if (captions != null && 1 < captions.length) {
                                                    if (captions[subtitleIndex] == null || captions.length <= subtitleIndex) {
                                                    } else {
                                                        if (extra.isFocused()) {
                                                            extra.setText(captions[subtitleIndex].textBuilder);
                                                        } else if (Q.isShown()) {
                                                            Q.setText(captions[subtitleIndex].textBuilder);
                                                        } else {
                                                            extra.setText(captions[subtitleIndex].textBuilder);
                                                        }
                                                    }
                                                }

                                            }
                                        }
                                    });
                                } else {
                                    buttonSub1ToQnow.setVisibility(View.INVISIBLE);
                                }

                                buttonSub2ToQnow.setText(getString(R.string.view_popupEditMemo_sub2toQ_now));
                                if (pendingCaptions != null && 1 < pendingCaptions.length) {
                                    buttonSub2ToQnow.setVisibility(View.VISIBLE);
                                    buttonSub2ToQnow.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (confirmDialog.getDialog().isShowing()) {
                                                if (pendingCaptions != null && 1 < pendingCaptions.length) {
                                                    if (pendingCaptions[subtitleIndex] == null || pendingCaptions.length <= subtitleIndex) {
                                                    } else {
                                                        if (extra.isFocused()) {
                                                            extra.setText(pendingCaptions[subtitleIndex].textBuilder);
                                                        } else if (Q.isShown()) {
                                                            Q.setText(pendingCaptions[subtitleIndex].textBuilder);
                                                        } else {
                                                            extra.setText(pendingCaptions[subtitleIndex].textBuilder);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    });
                                } else {
                                    buttonSub2ToQnow.setVisibility(View.INVISIBLE);
                                }

                                buttonSub1ToQstart.setText(getString(R.string.view_popupEditMemo_sub1toQ_start));
                                if (captions != null && 1 < captions.length) {
                                    buttonSub1ToQstart.setVisibility(View.VISIBLE);
                                    buttonSub1ToQstart.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (confirmDialog.getDialog().isShowing()) {
                                                if (captions != null && 1 < captions.length) {
                                                    if (captions[abStartIndex] == null || captions.length <= abStartIndex) {
                                                    } else {
                                                        if (extra.isFocused()) {
                                                            extra.setText(captions[abStartIndex].textBuilder);
                                                        } else if (Q.isShown()) {
                                                            Q.setText(captions[abStartIndex].textBuilder);
                                                        } else {
                                                            extra.setText(captions[abStartIndex].textBuilder);
                                                        }
                                                    }
                                                }

                                            }
                                        }
                                    });
                                } else {
                                    buttonSub1ToQstart.setVisibility(View.INVISIBLE);
                                }

                                buttonSub2ToQstart.setText(getString(R.string.view_popupEditMemo_sub2toQ_start));
                                if (pendingCaptions != null && 1 < pendingCaptions.length) {
                                    buttonSub2ToQstart.setVisibility(View.VISIBLE);
                                    buttonSub2ToQstart.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (confirmDialog.getDialog().isShowing()) {
                                                if (pendingCaptions != null && 1 < pendingCaptions.length) {
                                                    if (pendingCaptions[abStartIndex] == null || pendingCaptions.length <= abStartIndex) {
                                                    } else {
                                                        if (extra.isFocused()) {
                                                            extra.setText(pendingCaptions[abStartIndex].textBuilder);
                                                        } else if (Q.isShown()) {
                                                            Q.setText(pendingCaptions[abStartIndex].textBuilder);
                                                        } else {
                                                            extra.setText(pendingCaptions[abStartIndex].textBuilder);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    });
                                } else {
                                    buttonSub2ToQstart.setVisibility(View.INVISIBLE);
                                }

                                if (0 < Q.getText().length()) {
                                    if (buttonSave2side != null) {
                                        buttonSave2side.setText(getString(R.string.view_popupEditMemo_save2sides));
                                    }
                                } else {
                                    if (buttonSave2side != null) {
                                        buttonSave2side.setText(getString(R.string.view_popupEditMemo_save1side));
                                    }
                                }
                            }
                        }


                        @Override
                        public void onHidden() {
                            // Only reopens the list if the popup was hidden without going through
                            // cancel or save, which already clear the flag.
                            if (PopupHelper.popupVisible) {
                                if (alertDialog != null) {
                                    alertDialog.getWindow().setFlags(
                                            0
                                            , WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                                    alertDialog.show();
                                }

                                PopupHelper.popupVisible = false;
                            }
                        }
                    });

                    Bundle args = new Bundle();
                    args.putInt("layoutId", R.layout.popup_edit_memo);
                    args.putBoolean("flagOutsideTouchable", true);
                    confirmDialog.setArguments(args);
                    confirmDialog.show(getSupportFragmentManager(), "");
                    // Set after show so onHidden reopens the list only once and resets the flag.
                    PopupHelper.popupVisible = true;

                    {
                        // Hidden rather than dismissed, so the list and its adapter survive the
                        // edit and timeshiftMode is not reset.
                        alertDialog.hide();
                    }
                }
            }
        });

        // 長押しでTimeshiftmode
        btnNeu.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                        // LongTap
                        if (timeshiftMode) {
                            timeshiftMode=false;
                            textview.setText(getString(R.string.alertDialog_loadAB_title));
                        } else {
                            timeshiftMode=true;
                            textview.setText(getString(R.string.alertDialog_loadAB_title_timeshift, shiftStartMs , durationText));
                        }
                return true;
            }
        });

        return true;
    }


    // 短縮文字列生成
    private String buildMemoLine(int a_val, int b_val, String bodyText, String labelText, int index, String suffix) {
        String memoView = "A:" + String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(a_val),
                TimeUnit.MILLISECONDS.toMinutes((long) a_val) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours((long) a_val)),
                TimeUnit.MILLISECONDS.toSeconds((long) a_val) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) a_val)))
                + "   " + bodyText.replace("_@_", " ") + "\n" + "B:";

        if (b_val == -1) {
            memoView = memoView + "";
        } else {
            memoView = memoView + String.format("%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(b_val),
                    TimeUnit.MILLISECONDS.toMinutes((long) b_val) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours((long) b_val)),
                    TimeUnit.MILLISECONDS.toSeconds((long) b_val) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) b_val))
            );

        }
        // The index line is parsed back as a recordList position by the list handlers, so it must
        // stay third.
        memoView = memoView + "   " + labelText.replace("\\n", " ").replace("\n", " ") + "\n" + String.valueOf(index) + "\n" + suffix;
        return memoView;
    }
}
