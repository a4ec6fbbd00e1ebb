/*
 * Lists the memo files for the current media type (audio or video, from preferences) whose media
 * is still found, lets the user choose which of them take part in review, and stores the names
 * left unchecked in preferences. onCreate reads the intent flags and preferences, then
 * loadMemoFiles keeps only the files whose name suffix fits the word, sleep and player settings.
 * buildItems then drops any file whose base name has no entry in the media map. The rows are
 * sorted by title and their checks are set from uncheckedNames, and positions in items, memoFiles
 * order aside, must stay aligned with the adapter's check positions. Tapping a row opens
 * showMemoPicker, which reads that memo file and an optional diff file and shows the merged memo
 * lines in a dialog. The check button saves the choice and closes the screen.
 */
package com.galratix.MemoPlayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galratix.MemoPlayer.galratixUtil.StorageUtil;
import com.galratix.MemoPlayer.preference.PreferenceHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class reviewActivity_listMemoMediaFilter extends Activity {
    /**
     * Row positions here match indexes into items, because the adapter wraps that same list.
     */
    ListView listView;

    private ToggleButton toggleAll;
    /**
     * Keeps each row's checked state by position, not by item, so the order of items must not
     * change after syncChecks.
     */
    MemoItemAdapter adapter;
    /**
     * Used to post finishRunnable, so finish() runs on a later pass of the main looper, after the
     * spinner has been shown.
     */
    private Handler handler = new Handler();

    /**
     * Taken from the intent extra "FlagWord"; it selects the "_memoWord..." files in loadMemoFiles
     * instead of the plain "_memo..." ones.
     */
    protected boolean flagWord;
    /**
     * When true, both plain and word memo files pass the word test in loadMemoFiles.
     */
    private boolean flagSleep;
    /**
     * Read from the preference "flagAudio"; mediaType() derives the folder name and every
     * preference key suffix from it.
     */
    private boolean audioMode = false;
    /**
     * The number before the first ':' of the choosePlayer preference, or 2 if it does not parse;
     * it only filters files when cardPlayer is 1.
     */
    private int playerFilter;
    /**
     * The number before the first ':' of the chooseCardPlayer preference, or 0 if it does not
     * parse; the value 1 turns on filtering by playerFilter.
     */
    private int cardPlayer;
    /**
     * Null until loadMemoFiles reaches buildItems, so it stays null when loadMemoFiles finishes
     * early. showMemoPicker declares a local array with the same name.
     */
    List<MemoItem> items;

    // チェックなしリスト
    List<String> uncheckedNames = new ArrayList<>();
    /**
     * Always starts with the app external directory, followed by the lines of the
     * deactiveFolder_review preference.
     */
    private ArrayList<String> deactivatedFolders = new ArrayList<>();
    /**
     * Always starts with the app external directory, followed by the lines of the
     * deactiveFolderFull_review preference; loadMediaMap passes it to both map builders.
     */
    protected ArrayList<String> deactivatedFullPaths = new ArrayList<>();
    /**
     * After buildItems it holds exactly the files that produced items, in directory order rather
     * than title order.
     */
    List<File> memoFiles;
    /**
     * Shown as a spinner just before closing, and dismissed in onPause.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds this activity for the PreferenceHelper call in btnClick_multi_check.
     */
    private Activity activity;
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.my_list_item_multiple_choice);
        activity = this;
        if (progressDialog != null &&
                progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        progressDialog = new ProgressDialog(this);

        Intent intent = getIntent();
        // The extra keys here are capitalised, while btnClick_folderFilter sends lowercase keys to
        // the other activity.
        flagWord = intent.getBooleanExtra("FlagWord", false);
        flagSleep = intent.getBooleanExtra("FlagSleep", false);
        // Must run before loadMemoFiles, which reads mediaType(), playerFilter, cardPlayer and
        // deactivatedFullPaths.
        loadPreferences();

        listView = (ListView) findViewById(R.id.listView);

        toggleAll = (ToggleButton) findViewById(R.id.toggleButton);

        // If every file is filtered out, this calls finish() and leaves items null, and the check
        // below then stops the setup. An empty or missing folder instead gives an empty items list
        // and an empty screen.
        loadMemoFiles();
        if (items == null) return;
        // ソートする
        Collections.sort(items, new Comparator() {
            public int compare(Object o1, Object o2) {
                MemoItem object1 = (MemoItem) o1;
                MemoItem object2 = (MemoItem) o2;

                return compareItems(object1, object2);
            }

            public int compareItems(MemoItem object1, MemoItem object2) {
                return object1.getTitle().compareTo(object2.getTitle());
            }
        });
        // The cast holds because buildItems fills the ArrayList that loadMemoFiles creates.
        adapter = new MemoItemAdapter(this,
                (ArrayList<MemoItem>) items);
        listView.setAdapter(adapter);

        // A tap only opens the memo lines of that file and does not change its check.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListView listView = (ListView) parent;

                MemoItem item = (MemoItem) listView.getItemAtPosition(position);
                listView.setSelected(true);
                showMemoPicker(item.getFileName());
            }
        });

        // Applies the stored unchecked names to the freshly built rows.
        syncChecks();
        //uncheckedNamesがあるということは何かしらのフィルタがかかっているということなので
        //フィルタがない場合はチェックをすべてつける
        if (uncheckedNames.isEmpty()) {
            for (int i = 0; i < listView.getCount(); i++) {
                adapter.setChecked(i, true);
            }
        }
        // The select-all toggle is hidden when no memo has matching media.
        if (adapter.isEmpty()) {
            toggleAll.setVisibility(View.INVISIBLE);
        } else {
            toggleAll.setVisibility(View.VISIBLE);
        }
    }

    //全チェックボタン
    public void togClick_alllist(View v) {
        // The button's new state is applied to every row. Nothing is saved until
        // btnClick_multi_check runs.
        boolean isChecked = ((ToggleButton) v).isChecked();
        if (isChecked) {
            for (int i = 0; i < listView.getCount(); i++) {
                adapter.setChecked(i, true);
            }
        } else {
            for (int i = 0; i < listView.getCount(); i++) {
                adapter.setChecked(i, false);
            }
        }
    }

    /**
     * Opens the folder filter in "review" mode and passes on the current flags. With NO_HISTORY,
     * that screen is not kept on the back stack once it is left, while this activity stays open
     * underneath.
     */
    public void btnClick_folderFilter(View v) {
        Intent intent = new Intent(this, playActivity_listFolderFilter.class);
        intent.putExtra("mode", "review");
        intent.putExtra("flagWord", flagWord);
        intent.putExtra("flagSleep", flagSleep);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }

    /**
     * Brings uncheckedNames in line with the rows. A checked row drops its name and an unchecked
     * row adds it, so [a] with a checked and b unchecked becomes [b]. Names of files not listed
     * now are left untouched, so their filter survives a change of flags or folders.
     */
    public void btnClick_multi_check(View v) {
        //unchecedNamesの削除のための補助
        HashSet<String> uncheckedHashSet = new HashSet<String>(uncheckedNames);
        // チェックが外れているNamesリストのUpdate
        for (int i = 0; i < listView.getCount(); i++) {
            if (adapter.isChecked(i)) {
                //unchedHashSetに登録してあるuncheckedNames削除
                if (uncheckedHashSet.contains(items.get(i).getFileName())) {
                    uncheckedNames.remove(items.get(i).getFileName().trim());
                    uncheckedHashSet.remove(items.get(i).getFileName().trim());
                }
            } else {
                //unchedHashSetに登録してないuncheckedNamesは追加
                if (!uncheckedHashSet.contains(items.get(i).getFileName())) {
                    uncheckedNames.add(items.get(i).getFileName().trim());
                    uncheckedHashSet.add(items.get(i).getFileName().trim());
                }
            }
        }

        // Stores true under "flagLoadFilesChanged" before the new list is written.
        PreferenceHelper.putBoolean(activity, "flagLoadFilesChanged", true);
        //flagReviewMemoPickはオフにする
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        // Writes false under the key from pickFlagKey. commit() writes synchronously, so the value
        // is stored before the screen closes.
        editor.putBoolean(pickFlagKey(), false);
        editor.commit();
        // Persists the updated names under the key for the current media type.
        saveUnchecked();
        // Shows a cancelable spinner, then posts the finish, as the back key also does.
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.show();
        handler.postDelayed(finishRunnable, 0);
    }

    /**
     * Joins the names with a newline after each one, so ["a.txt"," ","b.txt"] is stored as
     * "a.txt\nb.txt\n". loadPreferences splits on "\n", and String.split drops the trailing empty
     * piece. An empty list is stored as "", which loadPreferences reads as no names.
     */
    private void saveUnchecked() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        String mediaType = mediaType();
        SharedPreferences.Editor editor = prefs.edit();
        String uncheckedString = "";
        for (int i = 0; i < uncheckedNames.size(); i++) {
            // Blank entries are skipped, so they are never written back.
            if (uncheckedNames.get(i).trim().equals("")) continue;
            uncheckedString = uncheckedString + uncheckedNames.get(i) + "\n";
        }
        editor.putString("mediaFilterUnchecked" + mediaType, uncheckedString);
        editor.commit();
    }


    /**
     * Sets every row from scratch: names in uncheckedNames become unchecked and all others
     * checked. Matching uses the exact file name, and it assumes items and adapter positions are
     * in the same order.
     */
    public void syncChecks() {
        //unchedNamesのチェック外しのための補助作業
        HashSet<String> uncheckedHashSet = new HashSet<String>(uncheckedNames);
        // uncheckedNamesに含まれるものはチェックを外し、それ以外はチェックする
        for (int i = 0; i < listView.getCount(); i++) {
            if (uncheckedHashSet.contains(items.get(i).getFileName())) {
                adapter.setChecked(i, false);
            } else {
                adapter.setChecked(i, true);
            }
        }
    }

    private void loadPreferences() {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Read first, because mediaType() and so every key below depend on it.
        audioMode = pref.getBoolean("flagAudio", false);
        String mediaType = mediaType();
        //アンチェックメディア
        String uncheckedNamesString = pref.getString("mediaFilterUnchecked" + mediaType, "");
        uncheckedNames.clear();
        if (!uncheckedNamesString.equals("")) {
            String[] uncheckedNamesStringArray = uncheckedNamesString.split("\n");
            for (int i = 0; i < uncheckedNamesStringArray.length; i++) {
                uncheckedNames.add(uncheckedNamesStringArray[i]);
            }
        }
        //選択されているPlayer
        String choosePlayerString = pref.getString("choosePlayer" + mediaType, this.getString(R.string.preference_default_choosePlayer));
        if (!choosePlayerString.equals("")) {
            String[] choosePlayerStringArray = choosePlayerString.split(":");
            playerFilter = MemoHelper.parseIntOrDefault(choosePlayerStringArray[0], 2);
        }
        //選択されているカードプレイヤー
        String chooseCardPlayerString = pref.getString("chooseCardPlayer" + mediaType, this.getString(R.string.preference_default_chooseCardPlayer));
        if (!chooseCardPlayerString.equals("")) {
            String[] chooseCardPlayerStringArray = chooseCardPlayerString.split(":");
            cardPlayer = MemoHelper.parseIntOrDefault(chooseCardPlayerStringArray[0], 0);
        }

        //deactivatedFolder
        String deactiveFolderString = pref.getString("deactiveFolder_review" + mediaType, "");
        deactivatedFolders.clear();
        // The app external directory is added even when the preference is empty, so it is always
        // the first entry.
        deactivatedFolders.add(MemoHelper.getAppExternalDir(this));
        if (!deactiveFolderString.equals("")) {
            String[] deactiveFolderStringArray = deactiveFolderString.split("\n");
            for (int i = 0; i < deactiveFolderStringArray.length; i++) {
                deactivatedFolders.add(deactiveFolderStringArray[i]);
            }
        }

        String deactiveFullFolderString = pref.getString("deactiveFolderFull_review" + mediaType, "");
        deactivatedFullPaths.clear();
        // As above, so the app external directory is always the first entry here too.
        deactivatedFullPaths.add(MemoHelper.getAppExternalDir(this));
        if (!deactiveFullFolderString.equals("")) {
            String[] deactivedFullFolderStringArray = deactiveFullFolderString.split("\n");
            for (int i = 0; i < deactivedFullFolderStringArray.length; i++) {
                deactivatedFullPaths.add(deactivedFullFolderStringArray[i]);
            }
        }
    }

    public void loadMemoFiles() {
        // Reads the folder "memoAudio" or "memoVideo" under the app directory. listFiles() returns
        // null for a missing folder, which is treated as an empty list.
        String memoFolder = StorageUtil.getAppDirectory() + "memo" + mediaType();
        File memoDir = new File(memoFolder);
        File[] memoList = memoDir.listFiles();
        if (memoList == null) {
            memoFiles = new ArrayList<>();
        } else {
            memoFiles = new ArrayList<>(Arrays.asList(memoList));
        }
        for (int i = 0; i < memoFiles.size(); i++) {
            // The suffix starts at the last underscore, so "clip_120_memoWithPlayer1.txt" gives
            // "_memoWithPlayer1.txt".
            int index = memoFiles.get(i).getName().lastIndexOf('_');
            String tmpString = "";
            if (index != -1) {
                tmpString = memoFiles.get(i).getName().substring(index);
            }

            // A file is kept only if its suffix is one of the six known ones. Plain memos also
            // need !flagWord or flagSleep, word memos need flagWord or flagSleep, and the player
            // digit must equal playerFilter unless cardPlayer is not 1. With both flags false,
            // cardPlayer 1 and playerFilter 2, "_memoWithPlayer2.txt" is kept, while
            // "_memoWithPlayer0.txt" and "_memoWordWithPlayer2.txt" are removed.
            if ( index == -1 ||
                    !(
                            (tmpString.equals("_memoWithPlayer0.txt") && (!flagWord || flagSleep) && (playerFilter == 0 || cardPlayer != 1)) ||
                                    (tmpString.equals("_memoWithPlayer1.txt") && (!flagWord || flagSleep) && (playerFilter == 1 || cardPlayer != 1)) ||
                                    (tmpString.equals("_memoWithPlayer2.txt") && (!flagWord || flagSleep) && (playerFilter == 2 || cardPlayer != 1)) ||
                                    (tmpString.equals("_memoWordWithPlayer0.txt") && (flagWord || flagSleep) && (playerFilter == 0 || cardPlayer != 1)) ||
                                    (tmpString.equals("_memoWordWithPlayer1.txt") && (flagWord || flagSleep) && (playerFilter == 1 || cardPlayer != 1)) ||
                                    (tmpString.equals("_memoWordWithPlayer2.txt") && (flagWord || flagSleep) && (playerFilter == 2 || cardPlayer != 1)))) {
                // Stepping i back makes the element that shifted into slot i get checked on the
                // next pass.
                memoFiles.remove(i);
                i--;
                // The toast and close happen only when a removal empties the list, never when the
                // folder was already empty. Its text depends on the card player and player
                // settings.
                if (memoFiles.size() == 0) {
                    if (cardPlayer != 1) {
                        Toast.makeText(getApplicationContext(), this.getString(R.string.toast_listPlayList_noMemo), Toast.LENGTH_LONG).show();
                    } else {
                        if (playerFilter == 0) {
                            Toast.makeText(getApplicationContext(), this.getString(R.string.toast_listPlayList_noMemoPlayer0), Toast.LENGTH_LONG).show();
                        } else if (playerFilter == 1) {
                            Toast.makeText(getApplicationContext(), this.getString(R.string.toast_listPlayList_noMemoPlayer1), Toast.LENGTH_LONG).show();
                        } else if (playerFilter == 2) {
                            Toast.makeText(getApplicationContext(), this.getString(R.string.toast_listPlayList_noMemoPlayer2), Toast.LENGTH_LONG).show();
                        }
                    }
                    // Returns before items is created, which lets onCreate detect the early close.
                    finish();
                    return;
                }
            }
        }

        // Every name left here contains '_', which buildItems relies on when it cuts the base
        // name.
        items = new ArrayList<>();
        buildItems();
    }

    /** Memo folder "memo" + this and the suffix of the media-type keys. */
    protected String mediaType() {
        return audioMode ? "Audio" : "Video";
    }

    /** Pref that tells the review to take the picked media instead of this filter. */
    protected String pickFlagKey() {
        return "flagReviewMemoPick";
    }

    /** "<media base name>_<duration>" to media path for the media outside the deactivated folders. */
    protected HashMap<String, String> loadMediaMap() {
        HashMap<String, String> mediaMap = MediaItem.mapByNameAndDuration(this, audioMode, deactivatedFullPaths);
        mediaMap.putAll(NoMediaEntry.mapNoMediaKeys(deactivatedFullPaths));
        return mediaMap;
    }

    /**
     * The base name is the text before the last underscore, so "clip_120_memoWithPlayer1.txt"
     * looks up "clip_120". A file without a map entry is removed from memoFiles, so memoFiles and
     * items end with the same length and order.
     */
    public void buildItems() {
        HashMap<String, String> mediaMap = loadMediaMap();
        for (int i = 0; i < memoFiles.size(); i++) {
            int index = memoFiles.get(i).getName().lastIndexOf('_');
            String memoName = memoFiles.get(i).getName().substring(0, index);
            if (mediaMap.containsKey(memoName)) {
                String title = mediaMap.get(memoName);
                MemoItem memoItem = new MemoItem();
                memoItem.setFileName(memoFiles.get(i).getName());
                memoItem.setTitle(title);
                items.add(memoItem);
            } else {
                //mediaMapにデータがなければfor文のindexを一つ戻してデータを消す
                memoFiles.remove(i);
                i--;
            }
        }
    }

    /* バックキー処理 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen without saving, so check changes made since opening are lost
        // unless the check button was pressed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.show();
            handler.postDelayed(finishRunnable, 0);
            // Returning false after posting the finish keeps the default back handling from
            // running here.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        // Dismisses the spinner before the activity goes away, so its window is not left attached
        // to a finishing activity.
        super.onPause();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * One row of the list: the memo file name and the title looked up from the media map.
     */
    public class MemoItem {
        private String fileName;
        private String title;

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    /**
     * Starts at -1, meaning no preselected row. The dialog stores the last tapped position here,
     * and the next dialog preselects that position even for another file.
     */
    private int selectedIndex = -1;

    /**
     * Builds one text entry per memo card of the given file, applying edits from its diff file and
     * keeping one card per start, end and body. It then shows the entries sorted in a
     * single-choice dialog, or a toast when there are none.
     */
    public void showMemoPicker(String item) {
        String[] items = null;
        List<String> strings = new ArrayList<>();
        FileEncodingDetector fed = null;

        String mediaType = mediaType();

        // Only a storage state of mounted with write access reads anything. Read-only or unmounted
        // storage leaves strings empty, which leads to the toast below.
        String es = Environment.getExternalStorageState();
        List<String> memoFileNames = new ArrayList<String>();
        // The loop below handles a list of names, but here it only ever holds the tapped file.
        memoFileNames.add(item);
        HashMap<String, String> diffMap = new HashMap<String, String>();
        HashMap<String, String> diffIndexMap = new HashMap<String, String>();
        String diffKey = "";
        String tmpFolder = StorageUtil.getAppDirectory() + "tmp";
        List<MemoRecord> memoCards = new ArrayList<>();

        InputStream diffIs;
        InputStream stream = null;
        BufferedReader diffReader;
        BufferedReader r;
        String currentLine;

        boolean mExternalStorageAvailable;
        boolean mExternalStorageWriteable;
        boolean diffIndexing = false;

        if (Environment.MEDIA_MOUNTED.equals(es)) {
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(es)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
        // 外部ストレージが書き込み可能に設定されている場合
        if (mExternalStorageAvailable && mExternalStorageWriteable) {
            for (int idx = 0; idx < memoFileNames.size(); idx++) {
                diffMap.clear();
                diffIndexMap.clear();
                // The diff file for "x.txt" is "tmp/diffVideo_x.txt", or "diffAudio_" in audio
                // mode.
                File file_diff = new File(tmpFolder + "/diff" + mediaType + "_" + memoFileNames.get(idx));
                int indexDot = memoFileNames.get(idx).lastIndexOf('.');
                // The player number is the text between "WithPlayer" and the extension, so
                // "clip_120_memoWithPlayer1.txt" gives "1". The suffix filter in loadMemoFiles
                // ensures listed names contain both parts.
                String playerNumberString = memoFileNames.get(idx).substring(0, indexDot).split("WithPlayer")[1];
                // This stays "" when there is no diff file, and the card code below uses that to
                // tell the two cases apart.
                String memoprefix = "";
                //diffMemoがあるときだけ処理する
                if (file_diff.exists() && indexDot >= 0) {
                    // For example "clip_120_memoWithPlayer1_"; it prefixes every diff key built
                    // below.
                    memoprefix = memoFileNames.get(idx).substring(0, indexDot) + "_";

                    diffMap.clear();
                    try {
                        diffIs = new FileInputStream(file_diff);
                        // Uses the detected charset, or UTF-8 when detection returns null.
                        String enc = new FileEncodingDetector(file_diff.getPath()).detectCharset();
                        if (enc == null) {
                            diffReader = new BufferedReader(new InputStreamReader(diffIs, "UTF-8"));
                        } else {
                            diffReader = new BufferedReader(new InputStreamReader(diffIs, enc));
                        }
                        // Counts non-empty lines from 1. The count is stored in each 8-field entry
                        // at value position 5 so later lines can be recognised.
                        int index = 0;
                        while ((currentLine = diffReader.readLine()) != null) {
                            if (currentLine.isEmpty()) {
                                continue;
                            }
                            index++;
                            // The fields are separated by " |@| ", and the limit of -1 keeps
                            // trailing empty fields.
                            String[] splitData = currentLine.split(" \\|@\\| ", -1);
                            // The key is field0_field1 and the value is fields 2 to 6, the line
                            // count, then field 7. Read back, value position 0 is the body, 1 a
                            // label or comment, 2 the kind such as "delete" or "extra", 3 the
                            // speed, 4 the timestamp and 5 the line count. A later line with the
                            // same key replaces an earlier one.
                            if (splitData.length == 8) {
                                diffMap.put(splitData[0] + "_" + splitData[1], splitData[2] + " |@| " + splitData[3] + " |@| " + splitData[4] + " |@| " + splitData[5] + " |@| " + splitData[6] + " |@| " + String.valueOf(index) +
                                        " |@| " + splitData[7]);
                            } else if (splitData.length == 3) {
                                diffIndexing = true;
                                diffMap.put(splitData[0], splitData[1] + " |@| " + splitData[2]);
                            }
                        }
                        diffReader.close();
                        diffIs.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    String f = memoFileNames.get(idx);

                    File root = new File(StorageUtil.getAppDirectory() + "memo" + mediaType);
                    // Creates the memo folder if it is absent. A missing file then skips reading,
                    // leaving strings empty.
                    root.mkdirs();
                    final File file = new File(root, f);
                    if (file.exists()) {
                        String startTime;
                        String endTime;
                        stream = new FileInputStream(file);

                        fed = new FileEncodingDetector(root + "/" + f);
                        String enc = fed.detectCharset();
                        if (enc == null) {
                            r = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                        } else {
                            r = new BufferedReader(new InputStreamReader(stream, enc));
                        }

                        while ((currentLine = r.readLine()) != null) {
                            if (currentLine.isEmpty()) {
                                continue;
                            }
                            MemoRecord memoCard = new MemoRecord();
                            memoCard.setInterval(idx);
                            // The position this card will take if it is appended; it is also shown
                            // in the entry text.
                            int indexMemo = memoCards.size();
                            String[] splitData = currentLine.split(" \\|@\\| ", -1);

                            // Fields are read as 0 start ms, 1 end ms, 2 speed, 3 label, 4
                            // comment, 5 body and 6 timestamp. Lines with fewer than 7 fields are
                            // skipped.
                            if (splitData.length >= 7) {
                                memoCard.setStart(MemoHelper.parseIntOrDefault(splitData[0], 0));
                                memoCard.setEnd(MemoHelper.parseIntOrDefault(splitData[1], 0));

                                memoCard.setLabel(splitData[3]);
                                memoCard.setComment(splitData[4]);
                                memoCard.setBody(splitData[5]);

                                // Dropping the last three characters turns millisecond text into
                                // whole seconds, so a start of "125400" with an end of "900" gives
                                // "125" and "126". A start of "500" with an end of "800" gives "0"
                                // and "1", and an end of "-1" is kept as is.
                                if (3 < splitData[0].length()) {
                                    startTime = splitData[0].substring(0, splitData[0].length() - 3);
                                    if (3 < splitData[1].length()) {
                                        endTime = splitData[1].substring(0, splitData[1].length() - 3);
                                    } else if (splitData[1].equals("-1")) {
                                        endTime = "-1";
                                    } else {
                                        endTime = String.valueOf(MemoHelper.parseIntOrDefault(startTime, 0) + 1);
                                    }
                                } else {
                                    startTime = "0";
                                    if (3 < splitData[1].length()) {
                                        endTime = splitData[1].substring(0, splitData[1].length() - 3);
                                    } else if (splitData[1].equals("-1")) {
                                        endTime = "-1";
                                    } else {
                                        endTime = "1";
                                    }
                                }
                                // For example "clip_120_memoWithPlayer1_125_126_hello"; it must
                                // match a diff key made from field0_field1.
                                diffKey = memoprefix + startTime + "_" + endTime + "_" + splitData[5];
                                //diffmapにkeyが登録されているかさぐる
                                boolean diffMapContainsKey = diffMap.containsKey(diffKey);
                                //diffファイルがないとき
                                if (memoprefix.equals("")) {
                                    memoCard.setSpeed(MemoHelper.parseIntOrDefault(splitData[2], 0));
                                    memoCard.setTimestamp(splitData[6]);
                                } else {
                                    //diffmapにkeyが登録されているとき
                                    if (diffMapContainsKey) {
                                        // Follows a chain of edits. The edited body forms the next
                                        // key, and that entry is taken only if its line count at
                                        // position 5 is higher, meaning it appears later in the
                                        // diff file. The chain stops at 1000 steps, so a cycle
                                        // cannot loop forever.
                                        String[] diffSplitData = diffMap.get(diffKey).split(" \\|@\\| ", -1);
                                        for (int step = 0; step < 1000; step++) {
                                            String diffKeyTemp = memoprefix + startTime + "_" + endTime + "_" + diffSplitData[0];
                                            boolean diffMapContainsKeyTemp = diffMap.containsKey(diffKeyTemp);

                                            if (diffMapContainsKeyTemp) {
                                                int timeStampOfCurrentDiff = MemoHelper.parseIntOrDefault(diffSplitData[5], 0);
                                                int timeStampOfRegisteredTemp = MemoHelper.parseIntOrDefault(diffMap.get(diffKeyTemp).split(" \\|@\\| ", -1)[5], 0);
                                                if (timeStampOfCurrentDiff < timeStampOfRegisteredTemp) {
                                                    diffSplitData = diffMap.get(diffKeyTemp).split(" \\|@\\| ", -1);
                                                } else {
                                                    break;
                                                }
                                            } else {
                                                //timeStampに重複がないときここでbuild中断
                                                break;
                                            }
                                        }
                                        // deleteのdiffはカードを追加しない
                                        if (diffSplitData[2].equals("delete")) {
                                            // A delete drops the card before it reaches memoCards
                                            // or strings.
                                            continue;
                                        }
                                        // The edit always replaces the body. Kind "extra" replaces
                                        // the comment, and any other kind replaces the label.
                                        memoCard.setBody(diffSplitData[0]);
                                        if (diffSplitData[2].equals("extra")) {
                                            memoCard.setComment(diffSplitData[1]);
                                        } else {
                                            memoCard.setLabel(diffSplitData[1]);
                                        }

                                        memoCard.setSpeed(MemoHelper.parseIntOrDefault(diffSplitData[3], 0));
                                        memoCard.setTimestamp(diffSplitData[4]);
                                        //diffmapにkeyが登録されていないとき
                                    } else {
                                        //diffindexingのときは
                                        if (diffIndexing && diffMap.containsKey(memoprefix + splitData[0])) {
                                            String[] diffSplitData = diffMap.get(memoprefix + splitData[0]).split(" \\|@\\| ", -1);
                                            memoCard.setSpeed(MemoHelper.parseIntOrDefault(diffSplitData[0], 0));
                                            memoCard.setTimestamp(diffSplitData[1]);
                                        } else {
                                            memoCard.setSpeed(MemoHelper.parseIntOrDefault(splitData[2], 0));
                                            memoCard.setTimestamp(splitData[6]);
                                        }
                                    }
                                }
                                // Cards are deduplicated by start second, end second and final
                                // body. The first card with a key is appended, and its timestamp
                                // and index are recorded for later comparison.
                                if (!diffIndexMap.containsKey(startTime + "_" + endTime + "_" + memoCard.getBody())) {
                                    diffIndexMap.put(startTime + "_" + endTime + "_" + memoCard.getBody(), memoCard.getTimestamp() + " |@| " + String.valueOf(indexMemo));
                                    memoCards.add(memoCard);
                                    strings.add(memoFormatString(
                                            memoCard.getEnd(),
                                            memoCard.getStart(),
                                            memoCard.getBody(),
                                            memoCard.getLabel(),
                                            indexMemo,
                                            playerNumberString
                                    ));
                                } else {
                                    //diffIndexMapから現在のロードしているメモカードの一番最新のタイムスタンプを持つメモカードを見つける
                                    int indexNumber;
                                    String timeStamp = diffIndexMap.get(startTime + "_" + endTime + "_" + memoCard.getBody());

                                    // Both timestamps turn "--" into "-" and are split on "-".
                                    // With a stored "3-4-5-6-7", a new "3-4-9-0-0" wins at field
                                    // 2, a new "3-2-9-9-9" loses at field 1, and equal stamps also
                                    // win. If either stamp has fewer than 5 parts, or the new
                                    // first field is smaller, the new card is dropped.
                                    String[] exStampString = timeStamp.split(" \\|@\\| ", -1)[0].replace("--", "-").split("-");
                                    String[] stampString = memoCard.getTimestamp().replace("--", "-").split("-");
                                    // 先頭の数字が登録済み以上のときだけ置き換える。上の次元がすべて等しく、その次元で小さくなっていれば登録済みのものを残す
                                    if ((exStampString.length >= 5) && (stampString.length >= 5)
                                            && MemoHelper.parseIntOrDefault(stampString[0], 0) >= MemoHelper.parseIntOrDefault(exStampString[0], 0)) {
                                        if (MemoHelper.parseIntOrDefault(stampString[0], 0) == MemoHelper.parseIntOrDefault(exStampString[0], 0)
                                                && MemoHelper.parseIntOrDefault(stampString[1], 0) < MemoHelper.parseIntOrDefault(exStampString[1], 0)) {
                                            continue;
                                        }
                                        if (MemoHelper.parseIntOrDefault(stampString[0], 0) == MemoHelper.parseIntOrDefault(exStampString[0], 0)
                                                && MemoHelper.parseIntOrDefault(stampString[1], 0) == MemoHelper.parseIntOrDefault(exStampString[1], 0)
                                                && MemoHelper.parseIntOrDefault(stampString[2], 0) < MemoHelper.parseIntOrDefault(exStampString[2], 0)) {
                                            continue;
                                        }
                                        if (MemoHelper.parseIntOrDefault(stampString[0], 0) == MemoHelper.parseIntOrDefault(exStampString[0], 0)
                                                && MemoHelper.parseIntOrDefault(stampString[1], 0) == MemoHelper.parseIntOrDefault(exStampString[1], 0)
                                                && MemoHelper.parseIntOrDefault(stampString[2], 0) == MemoHelper.parseIntOrDefault(exStampString[2], 0)
                                                && MemoHelper.parseIntOrDefault(stampString[3], 0) < MemoHelper.parseIntOrDefault(exStampString[3], 0)) {
                                            continue;
                                        }
                                        if (MemoHelper.parseIntOrDefault(stampString[0], 0) == MemoHelper.parseIntOrDefault(exStampString[0], 0)
                                                && MemoHelper.parseIntOrDefault(stampString[1], 0) == MemoHelper.parseIntOrDefault(exStampString[1], 0)
                                                && MemoHelper.parseIntOrDefault(stampString[2], 0) == MemoHelper.parseIntOrDefault(exStampString[2], 0)
                                                && MemoHelper.parseIntOrDefault(stampString[3], 0) == MemoHelper.parseIntOrDefault(exStampString[3], 0)
                                                && MemoHelper.parseIntOrDefault(stampString[4], 0) < MemoHelper.parseIntOrDefault(exStampString[4], 0)) {
                                            continue;
                                        }

                                        // 　とはいえ同じ場所から始まるメモカードじゃないとダメ
                                        if (memoCards.get(MemoHelper.parseIntOrDefault(timeStamp.split(" \\|@\\| ", -1)[1],0)).getStart() == memoCard.getStart()) {
                                            indexNumber = MemoHelper.parseIntOrDefault(timeStamp.split(" \\|@\\| ", -1)[1], 0);
                                            diffIndexMap.put(startTime + "_" + endTime + "_" + memoCard.getBody(),
                                                    memoCard.getTimestamp() + " |@| " + String.valueOf(indexNumber));
                                            // Replacing in place keeps memoCards and strings at
                                            // the same indexes as recorded in diffIndexMap.
                                            memoCards.set(indexNumber, memoCard);
                                            strings.set(indexNumber, memoFormatString(
                                                    memoCard.getEnd(),
                                                    memoCard.getStart(),
                                                    memoCard.getBody(),
                                                    memoCard.getLabel(),
                                                    indexNumber,
                                                    playerNumberString
                                            ));
                                        }
                                    }
                                }
                            }
                        }
                        r.close();
                        stream.close();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // When no card was built, a short toast appears and no dialog opens.
        if (strings.size() == 0) {
            Toast.makeText(getApplicationContext(), this.getString(R.string.toast_lisetMemoMediaFilter_noMemo), Toast.LENGTH_SHORT).show();
            return;
        } else {
            // Every entry starts with "A:hh:mm:ss" zero-padded, so text order puts entries by
            // start time and then by body. After sorting, dialog positions no longer match card
            // indexes, but each entry still carries its index as text.
            Collections.sort(strings);
            items = strings.toArray(new String[0]);
        }

        View common_dialog_title = getLayoutInflater().inflate(R.layout.alertdialog_custom_title,
                (ViewGroup) findViewById(R.id.layout_root));
        TextView title = (TextView) common_dialog_title.findViewById(R.id.title);
        title.setText(this.getString(R.string.alertDialog_loadAB_title));

        // Forces white text on dark gray for every row, whatever the base adapter sets.
        TextArrayAdapter files_adapter = new TextArrayAdapter(this, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view.findViewById(R.id.txt);
                tv.setBackgroundColor(ContextCompat.getColor(reviewActivity_listMemoMediaFilter.this.getApplicationContext(),
                        R.color.darkGrayNoA));
                tv.setTextColor(ContextCompat.getColor(reviewActivity_listMemoMediaFilter.this.getApplicationContext(),
                        R.color.white));
                return view;
            }
        };
        // The dialog only records the tapped position in selectedIndex and offers a close button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setCustomTitle(common_dialog_title)
                .setSingleChoiceItems(files_adapter, selectedIndex,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int n) {
                                selectedIndex = n;
                            }
                        })
                .setNegativeButton(this.getString(R.string.alertDialog_common_close), null);
        AlertDialog loadList = builder.create();
        loadList.show();
    }

    /**
     * Builds a four-line entry: "A:hh:mm:ss   body", "B:hh:mm:ss   label", the index and the
     * player number. For example, a start of 3725000 ms gives "01:02:05". Note that the end is the
     * first argument.
     */
    private String memoFormatString(int end, int start, String body,
                                    String label, int index, String player) {
        String menu_str = "A:" + String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(start),
                TimeUnit.MILLISECONDS.toMinutes(start)
                        - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS
                        .toHours(start)),
                TimeUnit.MILLISECONDS.toSeconds(start)
                        - TimeUnit.MINUTES
                        .toSeconds(TimeUnit.MILLISECONDS.toMinutes(start)));

        // "_@_" in a body is shown as a space.
        body = body.replace("_@_", " ");
        menu_str += "   " + body + "\nB:";
        // An end of -1 leaves the "B:" line without a time.
        if (end == -1) {
            menu_str += "";
        } else {
            menu_str += String.format("%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(end),
                    TimeUnit.MILLISECONDS.toMinutes(end)
                            - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS
                            .toHours(end)),
                    TimeUnit.MILLISECONDS.toSeconds(end)
                            - TimeUnit.MINUTES
                            .toSeconds(TimeUnit.MILLISECONDS.toMinutes(end)));
        }
        menu_str += "   "
                + label.replace("\\n", " ").replace("\n", " ")
                + "\n" + String.valueOf(index) + "\n" + player;
        return menu_str;
    }

    /**
     * Keeps checks in a SparseBooleanArray keyed by row position. The checkbox listener writes
     * user taps back into it, so the state survives view recycling.
     */
    public class MemoItemAdapter extends ArrayAdapter<MemoItem> implements
            CompoundButton.OnCheckedChangeListener {

        private LayoutInflater inflater;
        private SparseBooleanArray checkedItems;

        public MemoItemAdapter(Context context,
                               ArrayList<MemoItem> items) {
            super(context, 0, items);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The size is only the starting capacity, so every position reads as unchecked until
            // set.
            checkedItems = new SparseBooleanArray(items.size());
        }

        /**
         * Inflates a row once and keeps its views in a ViewHolder tag, so recycled rows skip the
         * findViewById calls.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_memo, null);
                CheckBox checkBox = (CheckBox) convertView
                        .findViewById(R.id.checkbox);
                TextView memoFileName = (TextView) convertView
                        .findViewById(R.id.memoFileName);
                TextView mediaPath = (TextView) convertView
                        .findViewById(R.id.mediaPath);
                holder = new ViewHolder();
                holder.checkBox = checkBox;
                holder.nameView = memoFileName;
                holder.pathView = mediaPath;
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The tag is updated before setChecked. If the listener already on a recycled box
            // fires, it writes the value just read into the new position, which leaves the state
            // unchanged.
            holder.checkBox.setTag(position);
            holder.checkBox.setChecked(checkedItems.get(position, false));
            holder.checkBox.setOnCheckedChangeListener(this);
            holder.checkBox.setChecked(isChecked(position));

            MemoItem memoItem = getItem(position);
            holder.nameView.setText(memoItem.getFileName());
            holder.pathView.setText(memoItem.getTitle());
            holder.nameView.setTextColor(Color.GREEN);
            holder.pathView.setTextColor(Color.LTGRAY);
            return convertView;
        }

        public boolean isChecked(int position) {
            // Positions never set read as false.
            return checkedItems.get(position, false);
        }

        public void setChecked(int position, boolean isChecked) {
            checkedItems.put(position, isChecked);
            // Each call asks the list to redraw, so loops over all rows redraw once per row.
            notifyDataSetChanged();
        }

        public class ViewHolder {
            CheckBox checkBox;
            TextView nameView;
            TextView pathView;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The tag holds the row position set in getView, so a tap updates that row's entry.
            checkedItems.put((Integer) buttonView.getTag(), isChecked);
        }
    }
}
