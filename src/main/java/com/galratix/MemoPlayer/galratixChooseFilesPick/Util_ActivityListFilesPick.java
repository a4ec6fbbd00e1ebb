/*
 * Lets the user browse folders that hold known media files, tick files and turn the ticked set
 * into text playlists of full paths, one per line. Known paths are collected once into allFiles
 * and knownPaths, and their parent directories into folderPaths. Each navigation step rebuilds the
 * shared items list from these: refreshList adds the subfolders one level below currentPath,
 * addEntriesForCurrentFolder then appends the known files in it, and the adapter is attached
 * again. Folder and media counts are filled in later by refreshTask through the handler. The mode
 * extra (play, sleep or review) decides which playlist files are written, whether a file tap
 * closes the screen and whether file rows can be tapped at all. The browsing folder and the picked
 * file are stored in default shared preferences on pause, and the folder is read back in onCreate.
 */
package com.galratix.MemoPlayer.galratixChooseFilesPick;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galratix.MemoPlayer.MediaItem;
import com.galratix.MemoPlayer.NoMediaEntry;
import com.galratix.MemoPlayer.R;
import com.galratix.MemoPlayer.adapter.MemoListAdapter;
import com.galratix.MemoPlayer.preference.PreferenceHelper;
import com.galratix.MemoPlayer.galratixUtil.StorageUtil;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class Util_ActivityListFilesPick extends Activity {
    /**
     * Full path of the file last tapped; btnClick_ok resets it to empty, and savePreferences
     * stores it under aFileMediaPath except in review mode.
     */
    private String mediaPath = "";
    private ProgressDialog progressDialog;
    /**
     * Holds the same paths as allFiles as a set, so addEntriesForCurrentFolder can test each
     * directory entry quickly; built in loadFileLists.
     */
    private HashSet<String> knownPaths;
    /**
     * From the flagWord extra; in review mode without flagSleep it picks which memo set
     * loadFileLists reads.
     */
    private boolean wordFlag;
    /**
     * Folder being browsed, kept ending in a slash; "/" means the top of the tree.
     */
    private String currentPath;
    /**
     * From the flagSleep extra; in review mode it makes loadFileLists merge the memo sets for both
     * flag values.
     */
    private boolean sleepFlag;
    private ListView listView;
    private VideoFileAdapter adapter;
    private TextView pathView;
    private Handler handler=new Handler();
    /**
     * Rows for the current folder: folder rows sorted by title, then file rows sorted by title.
     * Cleared and refilled in place by refreshList and addEntriesForCurrentFolder.
     */
    private ArrayList<FileItem> items;
    private ToggleButton allToggle;
    private Activity activity;
    private Button loadButton;
    private Button saveButton;
    /**
     * Every path the picker may show, filled by loadFileLists; buildFolderList,
     * validateCurrentPath and updateMediaCounts all scan it by string prefix.
     */
    private ArrayList<String> allFiles = new ArrayList<>();
    /**
     * Distinct parent directories of allFiles, each ending in a separator as
     * FilenameUtils.getFullPath returns them; folderSet only guards against adding one twice.
     */
    ArrayList<String> folderPaths = new ArrayList<>();
    HashSet<String> folderSet = new HashSet<>();
    private boolean audioMode = false;  //false=video , true=audio
    /**
     * Value of the mode extra; the code compares it with "play", "sleep" and "review" and also
     * puts it into preference keys and playlist file names.
     */
    private String mode = "";
    /**
     * Row picked in the load dialog, or -1 when none; the dialog adapter highlights this row and
     * the delete long press acts on it.
     */
    private int selectedIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.util_list_single_choice_for_drilldown_files_pick);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        activity = this;

        Intent intent = getIntent();
        mode = intent.getStringExtra("mode");
        wordFlag = intent.getBooleanExtra("flagWord", false);
        sleepFlag = intent.getBooleanExtra("flagSleep", false);

        progressDialog = new ProgressDialog(this);

        pathView = (TextView) findViewById(R.id.currentPath);
        allToggle = (ToggleButton) findViewById(R.id.togAllList);
        loadButton = (Button) findViewById(R.id.btnLoadList);
        saveButton = (Button) findViewById(R.id.btnSaveList);
        // Order matters: loadPreferences sets audioMode and currentPath, loadFileLists needs
        // audioMode to choose video or audio paths, and buildFolderList and validateCurrentPath
        // both need allFiles filled.
        loadPreferences();
        loadFileLists();

        // items must exist before refreshList, which clears and fills it.
        items = new ArrayList<FileItem>();
        buildFolderList();
        // Example: a saved path of /sdcard/Old/ with no known file under it becomes "/", so the
        // list starts from the top-level folders.
        validateCurrentPath();
        refreshList();
        addEntriesForCurrentFolder();


         adapter = new VideoFileAdapter(this,items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);

                // In review mode the row checkbox gets the my_checkbox_peke drawable; play and
                // sleep keep the default look.
                if (mode.equals("play") || mode.equals("sleep")) {
                    //何もしない
                } else {
                    if (mode.equals("review")) {
                        ((CheckBox) row.findViewById(R.id.checkbox)).setButtonDrawable(R.drawable.my_checkbox_peke);
                    }
                }
                return row;
            }

            @Override
            public boolean isEnabled(int position) {
                // In review mode only folder rows are enabled, so taps on file rows never reach
                // the click listener below and review never closes from a tap.
                if (mode.equals("review")) {
                    FileItem file = (FileItem) listView.getItemAtPosition(position);
                    if (file.getFolder()) {
                        return true;
                    }
                    return false;
                }
                return super.isEnabled(position);
            }
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ticking a box changes the counts that decide whether Save and OK are shown, so
                // the buttons are refreshed here.
                super.onCheckedChanged(buttonView, isChecked);
                updateStatus();
            }
        };   //アダプターを指定して



        listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(true);

        // After the first build, descend through chains of single folders and start with every row
        // ticked.
        autoEnterSingleFolder();
        checkAllItems();
        updateStatus();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                //フォルダがクリックされた
                if (((FileItem) listView.getItemAtPosition(position)).getFolder()) {
                    // Folder titles hold one path segment, so appending the title and a slash
                    // gives the child path, e.g. /sdcard/ plus Movies gives /sdcard/Movies/.
                    currentPath += items.get(position).getTitle() + "/";
                    refreshList();
                    addEntriesForCurrentFolder();
                    // The adapter is set again after items was rebuilt so the list view reloads
                    // the new rows.
                    listView.setAdapter(adapter);
                    adapter.replaceFiles(items);
                    autoEnterSingleFolder();            //中身が一つのフォルダなら中に入る
                    checkAllItems();
                    updateStatus();
                //ファイル
                } else {
                    // The tapped file is ticked first so the playlists written below include it.
                    if (!(adapter.isChecked(position))) {
                        adapter.setChecked(position,true);
                    }
                    mediaPath = currentPath + items.get(position).getTitle();
                    //ファイルが変わったことを伝える
                    PreferenceHelper.putBoolean(activity,"flagLoadFilesChanged",true);
                    String strAV = "Video";
                    if (audioMode) {strAV = "Audio";}

                    // Play and sleep each write two copies of the ticked files: one to the player
                    // folder under a fixed name, and one to the Pick folder with the Audio or
                    // Video suffix, which onCreate reads back next time.
                    if (mode.equals("sleep")) {
                        savePlaylist("tmpLastList_sleep.txt",true);
                        savePlaylist("tmpLastList_sleep_"+strAV +".txt",false);
                    }
                    else if (mode.equals("play")) {
                        savePlaylist("tmpLastList_play.txt",true);
                        savePlaylist("tmpLastList_play_"+strAV +".txt",false);
                    }
                    // Review stays open after a tap; play and sleep close the screen, and onPause
                    // then stores mediaPath.
                    if (!(mode.equals("review"))) {
                        finish();
                    }
                }

                updateStatus();
            }
        });

        String strAV = "Video";
        if (audioMode) {strAV = "Audio";}


        // Restores the last ticked set for this mode and media type, e.g.
        // tmpLastList_play_Video.txt from the Pick folder; if it yields no lines, loadPlaylist
        // returns without changing the list.
        loadPlaylist("tmpLastList_"+mode+"_"+strAV +".txt");

    }    //end onCreate()

    /**
     * Refreshes Load from the saved playlists and Save and OK from the ticks; review mode then
     * hides Load and Save again, since both updates may have shown them.
     */
    private void updateStatus() {
        updateLoadButton();
        updateChosenStatus();
        if (mode.equals("review")) {
            loadButton.setVisibility(View.INVISIBLE);
            saveButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Handler for the select-all toggle: ticks or unticks every row, folders included, to match
     * the toggle state.
     */
    public void togClick_allList(View view) {
        boolean on = ((ToggleButton) view).isChecked();
        if (on) {
            for (int i = 0;i<listView.getCount();i++) {
                adapter.setChecked(i,true);
            }
        } else {
            for (int i = 0;i<listView.getCount();i++) {
                adapter.setChecked(i,false);
            }
        }
        updateStatus();
    }

    /**
     * Ticks every row and makes sure the toggle shows on; when it was off, toggle() switches it
     * and togClick_allList runs the same ticking again, as a tap would.
     */
    private void checkAllItems() {
        for (int i=0;i<listView.getCount();i++) {
            adapter.setChecked(i,true);
        }
        //トグルがOFFならONにして全選択する
        allToggle = (ToggleButton) findViewById(R.id.togAllList);
        if (!(allToggle.isChecked())) {
            allToggle.toggle();
            togClick_allList(allToggle);
        }
    }


    /**
     * Asks for a name and saves the ticked files to the Pick folder, where the load dialog looks;
     * the Load button is shown after a successful save.
     */
    public void btnClick_saveList(View view) {
        final EditText input = new EditText(this);

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.alertDialog_listPlayList_playListNameTitle))
                .setView(input)
                .setPositiveButton(getString(R.string.alertDialog_listPlayList_playListNameOk),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String fileName = input.getText().toString();
                                // The text after the last dot is swapped for txt: "morning.m3u"
                                // becomes "morning.txt", "a.b.c" becomes "a.b.txt", and "morning"
                                // becomes "morning.txt".
                                int pos = fileName.lastIndexOf('.');
                                if (pos != -1) {
                                    fileName = fileName.substring(0, pos) + ".txt";
                                } else {
                                    fileName += ".txt";
                                }
                                if (savePlaylist(fileName,false)) {
                                    Toast.makeText(getApplicationContext(),getString(R.string.toast_listPlayList_save),Toast.LENGTH_SHORT).show();
                                    loadButton.setVisibility(View.VISIBLE);
                                } else {
                                    Toast.makeText(getApplicationContext(),getString(R.string.toast_listPlayList_noSave),Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                )
                .setNegativeButton(getString(R.string.alertDialog_listPlayList_playListNameCancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // ダイアログをキャンセルする時
                            }
                        })
                .show();
    }

    /**
     * Shows Load only when the Pick folder for the current media type holds at least one file
     * whose name lacks tmpLastList_, so the automatic last-selection files alone do not count as
     * saved playlists.
     */
    private void updateLoadButton() {
        List<String> savedLists = new ArrayList<String>();
        String dirPath = "";
        if (audioMode) {dirPath = StorageUtil.getAppDirectory() + "playListAudioPick";}
        else {dirPath = StorageUtil.getAppDirectory() + "playListVideoPick";}

        List<File> listFile = null;
        File[] files = new File(dirPath).listFiles();
        // listFiles returns null when the folder does not exist or cannot be read; that case
        // counts as no saved lists.
        if (files == null) { listFile = new ArrayList<File>(); }
        else { listFile = new ArrayList<File>(Arrays.asList(files)); }

        for (int i=0; i<listFile.size(); i++) {
            String fileName = listFile.get(i).getName();
            if (!fileName.contains("tmpLastList_")) {
                savedLists.add(fileName);
            }
        }

        if (savedLists.size() == 0) {
            loadButton.setVisibility(View.INVISIBLE);
        } else {
            loadButton.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Counts file rows and ticked file rows; folder rows never count. With no files the status
     * text and select-all toggle are hidden, and with nothing ticked Save and OK are hidden.
     */
    private void updateChosenStatus() {
        int fileCount = 0;
        int checkCount = 0;
        for (int i = 0;i<listView.getCount();i++) {
            if (!(adapter.getItem(i).getFolder())) {
                fileCount++;
                if (adapter.isChecked(i)) {
                    checkCount++;
                }
            }
        }
        if (fileCount == 0) {
            TextView textView = (TextView) findViewById(R.id.txtChosenStatus);
            textView.setVisibility(View.INVISIBLE);
            allToggle.setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.txtChosenStatus).setVisibility(View.VISIBLE);
            allToggle.setVisibility(View.VISIBLE);
        }
        if (checkCount == 0) {
            saveButton.setVisibility(View.INVISIBLE);
            findViewById(R.id.btnOk).setVisibility(View.INVISIBLE);
        } else {
            saveButton.setVisibility(View.VISIBLE);
            findViewById(R.id.btnOk).setVisibility(View.VISIBLE);
        }
    }

    /**
     * With toPlayerList set to true, the list goes to playListAudio or playListVideo. With it false, it
     * goes to the matching ...Pick folder, which is the only place the load dialog reads from.
     * Only checked files are written, one full path per line.
     */
    private boolean savePlaylist(String fileName,boolean toPlayerList) {
        // Each line is the row's folder path plus its title, e.g. /sdcard/Music/ plus a.mp3 gives
        // /sdcard/Music/a.mp3.
        StringBuilder sb = new StringBuilder();
        //一応再度確認
        for (int i = 0;i<listView.getCount();i++) {
            if (!(adapter.getItem(i).getFolder())) {
                if (adapter.isChecked(i)) {
                    sb.append(adapter.getItem(i).getPath() + adapter.getItem(i).getTitle());
                    sb.append("\n");
                }
            }
        }

        // With nothing ticked a toast is shown and no file is written, so an earlier playlist with
        // the same name keeps its content.
        if (sb.toString().equals("")) {
            Toast.makeText(getApplicationContext(),getString(R.string.toast_listPlayList_noPlayList),Toast.LENGTH_LONG).show();
            return false;
        }
        if (audioMode) {
            // Audioの時
            if (toPlayerList) {
                // A failed write makes the whole call return false, which btnClick_saveList
                // reports with a toast.
                if (!(StorageUtil.writeTextFile("playListAudio/" + fileName, sb.toString(), false))) {
                    return false;
                }
            } else {
                if (!(StorageUtil.writeTextFile("playListAudioPick/" + fileName, sb.toString(), false))) {
                    return false;
                }
            }
        } else {
            //Videoの時
            if (toPlayerList) {
                if (!(StorageUtil.writeTextFile("playListVideo/" + fileName, sb.toString(), false))) {
                    return false;
                }
            } else {
                if (!(StorageUtil.writeTextFile("playListVideoPick/" + fileName, sb.toString(), false))) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Shows the saved playlists of the Pick folder in a single-choice dialog. saveFileListing is
     * called for that folder and the names are then read from tmp/forLv.txt; each line is used as
     * a file name inside the Pick folder.
     */
    public void btnClick_loadList(View view) {
        if (audioMode) {
            StorageUtil.saveFileListing("playListAudioPick");
        } else {
            StorageUtil.saveFileListing("playListVideoPick");
        }
        final String[] lines = StorageUtil.readFileLines("tmp/forLv.txt");

        // With no names there is nothing to show, so no dialog opens.
        if (lines == null || lines.length < 1) {
            return;
        }
        // No row starts highlighted, and -1 also makes setSingleChoiceItems preselect nothing.
        selectedIndex = -1;

        View titleView = getLayoutInflater().inflate(R.layout.alertdialog_custom_title,(ViewGroup) findViewById(R.id.layout_root));
        TextView title = (TextView) titleView.findViewById(R.id.title);
        title.setText(getString(R.string.alertDialog_playList_title));
        final MemoListAdapter listAdapter = new MemoListAdapter(this,lines) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                TextView txt = (TextView) row.findViewById(R.id.txt);

                // The chosen row is drawn on dark yellow, the rest on dark gray.
                if (position == selectedIndex) {
                    txt.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.darkYellowNoA));
                } else {
                    txt.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.darkGrayNoA));
                }
                return row;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(titleView)
                .setSingleChoiceItems(listAdapter,selectedIndex,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int which) {
                        // Picking a row loads it at once, so the list behind the dialog already
                        // shows that selection; the dialog stays open for more picks or a delete.
                        selectedIndex = which;
                        String fileName = lines[which];
                        loadPlaylist(fileName);
                        listAdapter.notifyDataSetChanged();     //selectedInedexをもとにした処理のため
                    }
                })
                .setPositiveButton(getString(R.string.view_alertDialog_memolist_delete), null)
                .setNegativeButton(getString(R.string.view_alertDialog_memolist_close), null)
        ;
        AlertDialog alertDialogLong = builder.create();
        alertDialogLong.show();

        // The positive button acts as delete. Giving it a click listener after show() replaces the
        // dialog's own handler, so a short tap neither closes the dialog nor deletes; only a long
        // press deletes.
        Button btnPositiveDelete = alertDialogLong.getButton(AlertDialog.BUTTON_POSITIVE);
        btnPositiveDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        btnPositiveDelete.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (lines == null) { return true; }
                // Nothing is deleted until a row has been picked; selectedIndex must be a valid
                // index into lines.
                if (!(-1 < selectedIndex && selectedIndex < lines.length)) { return true; }
                String fileName = lines[selectedIndex];
                // The entry in lines is overwritten with "deleted" before the file is removed and
                // the adapter is told to redraw.
                lines[selectedIndex] = "deleted";
                String dirPath = "";
                if (audioMode) {
                    dirPath = StorageUtil.getAppDirectory() + "playListAudioPick";

                } else {
                    dirPath = StorageUtil.getAppDirectory() + "playListVideoPick";
                }
                String path = dirPath + "/" + fileName;
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
                listAdapter.notifyDataSetChanged();
                // Deleting the last saved playlist hides the Load button.
                updateLoadButton();
                updateChosenStatus();
                return true;
            }
        });
    }

    /**
     * Moves to the folder of the playlist's first line and ticks the rows whose name appears
     * anywhere in the playlist; every other row, folders included, is unticked. Example: a first
     * line of /sdcard/Music/a.mp3 makes /sdcard/Music/ the current folder.
     */
    private void loadPlaylist(String fileName) {
        String[] lines = null;
        if (audioMode) {
            lines = StorageUtil.readFileLines("playListAudioPick/"+fileName);
        } else {
            lines = StorageUtil.readFileLines("playListVideoPick/"+fileName);
        }

        if (lines == null       ||
                lines.length == 0) {
            return;
        }
        currentPath = FilenameUtils.getFullPath(lines[0]);
        refreshList();
        addEntriesForCurrentFolder();
        listView.setAdapter(adapter);

        // Rows are matched by file name alone, so the set holds names, not full paths, and
        // repeated names collapse into one entry.
        HashSet<String> playlistFileSet = new HashSet<>();
        for (int i=0; i<lines.length; i++) {
            String title = FilenameUtils.getName(lines[i]);
            if (!(playlistFileSet.contains(title))) {
                playlistFileSet.add(title);
            }
        }

        for (int i=0; i<adapter.getCount(); i++) {
                if (playlistFileSet.contains(adapter.getItem(i).getTitle())) {
                    adapter.setChecked(i,true);
                } else {
                    adapter.setChecked(i,false);
                }
        }
        adapter.replaceFiles(items);

        updateStatus();
        // Counts for the rebuilt rows are filled in once the current work finishes.
        scheduleRefresh();
    }



    /**
     * Fills allFiles with the paths this mode may show. Review reads memo paths: with sleepFlag
     * the sets for both flag values are merged with repeats dropped, otherwise wordFlag picks one
     * set. Play and sleep take all media paths for the current media type plus the paths from
     * NoMediaEntry.listNoMediaPaths.
     */
    public void loadFileLists() {
        ArrayList<String> specialFiles = new ArrayList<>();

        if (mode.equals("review")) {
            if (sleepFlag) {
                allFiles.clear();
                HashSet<String> seenTemp = new HashSet<>();
                ArrayList<String> sleep_mediaPathA = MediaItem.listMemoPaths(this,audioMode,false);
                ArrayList<String> sleep_mediaPathB = MediaItem.listMemoPaths(this,audioMode, true);

                for (int i=0;i<sleep_mediaPathA.size();i++) {
                    String path = sleep_mediaPathA.get(i);
                    if(!(seenTemp.contains(path))) {
                        allFiles.add(path);
                        seenTemp.add(path);
                    }
                }
                for (int i=0;i<sleep_mediaPathB.size();i++) {
                    String path = sleep_mediaPathB.get(i);
                    if(!(seenTemp.contains(path))) {
                        allFiles.add(path);
                        seenTemp.add(path);
                    }
                }

                ArrayList<String> sleep_memoPathA = NoMediaEntry.listPathsWithMemos(audioMode,false);
                ArrayList<String> sleep_memoPathB = NoMediaEntry.listPathsWithMemos(audioMode,true);

                // The same set is reused for the memo lists, so it is cleared first; repeats are
                // dropped within these lists here, and the merge with allFiles follows below.
                seenTemp.clear();
                for (int i=0;i<sleep_memoPathA.size();i++) {
                    String path = sleep_memoPathA.get(i);
                    if(!(seenTemp.contains(path))) {
                        specialFiles.add(path);
                        seenTemp.add(path);
                    }
                }
                for (int i=0;i<sleep_memoPathB.size();i++) {
                    String path = sleep_memoPathB.get(i);
                    if(!(seenTemp.contains(path))) {
                        specialFiles.add(path);
                        seenTemp.add(path);
                    }
                }
                seenTemp.clear();
            } else {
                allFiles = MediaItem.listMemoPaths(this, audioMode, wordFlag); //復習リストと復習モードが同じフラグ
                specialFiles = NoMediaEntry.listPathsWithMemos(audioMode, wordFlag);
            }
        } else {
            allFiles = MediaItem.listMediaPaths(this, audioMode);
            specialFiles = NoMediaEntry.listNoMediaPaths();
        }

        // Extra paths from NoMediaEntry are appended only when not already present, so allFiles
        // stays free of duplicates. knownPaths mirrors allFiles for fast lookups in
        // addEntriesForCurrentFolder.
        knownPaths = new HashSet<>(allFiles);
        for (int i=0; i<specialFiles.size(); i++) {
            String extraPath = specialFiles.get(i);
            if (!knownPaths.contains(specialFiles.get(i))) {
                allFiles.add(extraPath);
                knownPaths.add(extraPath);
            }
        }

        //nullを取り除く
        allFiles.removeAll(Collections.singleton(null));
        knownPaths.removeAll(Collections.singleton(null));
    }


    /**
     * Goes down while the current level shows exactly one row and that row is a folder, at most 10
     * levels, so a path where each level holds only one subfolder opens at the first level with
     * more than one row or with a file. Counts are refreshed once at the end.
     */
    private void autoEnterSingleFolder() {
        for (int i=0;i<10;i++) {
            if(items.size() != 1 || items.get(0).getFolder() != true) {
                break;
            }
            currentPath += items.get(0).getTitle() + "/";
            refreshList();
            addEntriesForCurrentFolder();
            listView.setAdapter(adapter);
            adapter.replaceFiles(items);
            checkAllItems();
            updateStatus();
        }
        scheduleRefresh();
    }

    /**
     * Goes up while the level shows only one row, that row is a folder and currentPath is not "/",
     * at most 10 steps, so the user does not stop on a level whose only choice is the folder just
     * left.
     */
    private void backOutOfSingleFolder() {
        for (int i = 0;i<10;i++) {
            if (!(items.size() == 1 && !(currentPath.equals("/")) && items.get(0).getFolder() == true)) {
                break;
            }
            btnClick_parent(null);
        }
        scheduleRefresh();
    }

    /**
     * Reads the media type and the saved browsing folder. The key joins mode and Audio or Video,
     * e.g. folderFilterCurrentPath_FilesPick_playVideo, so each combination remembers its own
     * folder.
     */
    private void loadPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        audioMode = preferences.getBoolean("flagAudio",false);
        String strAV;
        if (audioMode) {
            strAV = "Audio";
        } else {
            strAV = "Video";
        }
        currentPath = preferences.getString("folderFilterCurrentPath_FilesPick_"+mode+strAV, Environment.getExternalStorageDirectory().getAbsolutePath());
        // A saved "/" is replaced by the storage root, so the picker opens inside external storage
        // rather than at the top.
        if (currentPath.equals("/")) {
            currentPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        }
        // The default storage path has no trailing slash, e.g. /sdcard becomes /sdcard/;
        // refreshList and the prefix checks rely on that slash.
        String indexStr = currentPath.substring(currentPath.length()-1);
        if (indexStr.equals("/")) {
        }
        else {
            currentPath += "/";
        }
    }

 /**
  * Collects each distinct parent directory of allFiles in first-seen order; getFullPath keeps the
  * trailing separator, e.g. /sdcard/Music/a.mp3 gives /sdcard/Music/.
  */
 public void buildFolderList() {
     for (int i=0; i<allFiles.size(); i++) {
         String folderPath = FilenameUtils.getFullPath(allFiles.get(i));
         if ((folderPath != null) && (!(folderSet.contains(folderPath)))) {
             folderPaths.add(folderPath);
             folderSet.add(folderPath);
         }
     }
     folderPaths.removeAll(Collections.singleton(null));
     folderSet.removeAll(Collections.singleton(null));
 }


    /**
     * Replaces items with one folder row per distinct child name one level below currentPath,
     * sorted by title. A directory counts only if it is longer than currentPath and starts with
     * it: with currentPath /sdcard/, the entry /sdcard/Music/Live/ yields the row Music, and
     * /sdcard/ itself yields none.
     */
    public void refreshList() {
        int pathLength = currentPath.length();
        String cpStr;        //currentPath.subString()
        HashSet<String> folderTemp = new HashSet<>(); //次のフォルダ入れ子を記録

        if (!items.isEmpty()) {items.clear();}

        pathView.setText(currentPath);

        for (int i = 0; i < folderPaths.size(); i++) {

            //ヌルはsubString()されないため落ちる
            cpStr = folderPaths.get(i);

            if (cpStr.length() > pathLength) {
                //フォルダパス先頭がかかっている
                if (currentPath.equals(cpStr.substring(0, pathLength))) {
                    cpStr = cpStr.substring(pathLength);
                    // Entries from getFullPath end in a separator, so the remainder keeps a slash
                    // to cut at, e.g. Music/Live/ becomes Music.
                    cpStr = cpStr.substring(0, cpStr.indexOf("/"));

                    //次の階層だけとる
                    if (!folderTemp.contains(cpStr)) {
                            folderTemp.add(cpStr);
                            FileItem item = new FileItem();
                            item.setTitle(cpStr);
                            item.setFolder(true);
                            // Placeholder status until updateFolderCounts replaces it.
                            item.setStatus("?/?");
                            item.setPath("");
                            items.add(item);
                    }
                }
            }
        }//for(サイズ)

        //アルファベット順にソート
        Collections.sort(items, new Comparator<FileItem>() {
            @Override
            public int compare(FileItem lhs, FileItem rhs) {
                return lhs.getTitle().compareTo(rhs.getTitle());
            }
        });

    }

    /**
     * Keeps currentPath only if at least one known file path starts with it; otherwise browsing
     * starts at "/". The scan stops at the first match.
     */
    private void validateCurrentPath() {
        String currentDir = currentPath;
        if ((currentPath == null) || (currentPath.length() < 2)) {
            currentPath = "/";
        }

        int evidenceCount = 0;
        for(int i=0;i<allFiles.size(); i++) {
            String f = allFiles.get(i);
            if ((f.length() >= currentDir.length()) && (f.substring(0, currentDir.length()).equals(currentDir))) {
                evidenceCount++;
                break;
            }
        }

        if (evidenceCount == 0) {
        //適切なファイルを含むパスではないため、初期化
            currentPath = "/";
        }
    }

    /**
     * Runs from onPause; commit() writes synchronously, so the values are stored when the call
     * returns.
     */
    private void savePreferences()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();

        String strAV;
        if (audioMode) {
            strAV = "Audio";
        } else {
            strAV = "Video";
        }

        // Review never stores a picked file, so a path saved earlier under aFileMediaPath is left
        // as it was.
        if (!"review".equals(mode)) {
            editor.putString("aFileMediaPath", mediaPath);
        }
        editor.putString("folderFilterCurrentPath_FilesPick_"+mode+strAV,currentPath);

        editor.commit();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
        // A pending count refresh is dropped so it does not run while paused.
        handler.removeCallbacks(refreshTask);
        savePreferences();
    }


    /**
     * Cuts the last segment and keeps the slash before it: /sdcard/Music/ becomes /sdcard/, and
     * /sdcard/ becomes /. A currentPath of "/" has length 1 and is left unchanged.
     */
    public void goToParentFolder() {
        int index = currentPath.length();
        if (index > 1) {
            index = currentPath.substring(0, index-1).lastIndexOf("/");
            currentPath = currentPath.substring(0, index+1);
        }
    }

    //refreshList()でフォルダは更新され、次にここでファイルを追加
    public void addEntriesForCurrentFolder() {
        // Lists the names in currentPath and keeps only those whose full path is known, so other
        // files in the folder never appear; the file rows are sorted by title and appended after
        // the folder rows that refreshList left in items.
        ArrayList<String> list = StorageUtil.listFileNames(currentPath);
        list.removeAll(Collections.singleton(null));
        List<FileItem> temp = new ArrayList<FileItem>();

        for (int i = 0; i<list.size(); i++) {
            //mediaListから
            if (knownPaths.contains(currentPath + list.get(i))) {
                FileItem item = new FileItem();
                item.setTitle(list.get(i));
                item.setFolder(false);
                item.setPath(currentPath);	//ディレクトリのパス
                temp.add(item);
            }
        }   //for()
        //アルファベット順にソート
        Collections.sort(temp, new Comparator<FileItem>() {
            @Override
            public int compare(FileItem lhs, FileItem rhs) {
                return lhs.getTitle().compareTo(rhs.getTitle());
            }
        });

        items.addAll(temp);

    }

    /**
     * Confirms the ticked set without picking one file: mediaPath is cleared so onPause stores an
     * empty path. Play and sleep write the player list and the Pick copy as a file tap does;
     * review writes only the Pick copy and sets flagReviewMemoPick.
     */
    public void btnClick_ok(View view) {
        mediaPath = "";

        PreferenceHelper.putBoolean(activity,"flagLoadFilesChanged",true);
        String strAV = "Video";
        if (audioMode) {strAV = "Audio";}

        if (mode.equals("sleep")) {
            savePlaylist("tmpLastList_sleep.txt", true);
            savePlaylist("tmpLastList_sleep_"+strAV +".txt",false);
        }
        else if (mode.equals("play")) {
            savePlaylist("tmpLastList_play.txt", true);
            savePlaylist("tmpLastList_play_"+strAV +".txt",false);
        } else  {
            savePlaylist("tmpLastList_review_"+strAV +".txt",false);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("flagReviewMemoPick",true);
            editor.commit();
        }
        finish();
    }

    /**
     * Jumps to the storage root, climbs while that level shows only a single folder, and ticks
     * every row.
     */
    public void btnClick_sd(View view) {
    //ルートへ
        currentPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        refreshList();
        addEntriesForCurrentFolder();
        listView.setAdapter(adapter);

        backOutOfSingleFolder();
        checkAllItems();
        updateStatus();
    }

    public void btnClick_parent(View view) {
        //rootのみ無視する
        if (currentPath.length() > 1) {
            goToParentFolder();
            refreshList();
            addEntriesForCurrentFolder();
            listView.setAdapter(adapter);
            adapter.replaceFiles(items);
            backOutOfSingleFolder();
            checkAllItems();
            updateStatus();
        }
    }


    /**
     * Removes any queued run before posting, so several calls in one pass lead to a single count
     * refresh; with delay 0 it runs after the current work on the main thread returns.
     */
    public void scheduleRefresh() {
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 0);
    }


    /**
     * Fills folder statuses first and media details second, notifying the adapter after each so
     * each half shows as soon as it is set.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            updateFolderCounts();
            adapter.notifyDataSetChanged();
            updateMediaCounts();
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * For each row, counts folderPaths entries that are longer than currentPath plus the row title
     * and a slash and start with it. With rows under /sdcard/, entries /sdcard/Music/Live/ and
     * /sdcard/Music/Old/ give Music a count of 2, while /sdcard/Music/ itself is not longer and is
     * not counted. File rows are scanned too but keep their status.
     */
    public void updateFolderCounts() {
        int folderCount;

        for (int i = 0; i < items.size(); i++) {
            String strName =    items.get(i).getTitle()+ "/";
            String path = currentPath + strName;

            int pLength = path.length();
            folderCount = 0;

            for (int j = 0; j < folderPaths.size(); j++) {
                String folderStr = folderPaths.get(j);
                if (folderStr.length() > pLength) {
                    if (path.equals(folderStr.substring(0, pLength))) {
                        folderCount++;
                    }
                }
            }//for (パスFORリスト)
            if (items.get(i).getFolder()) {
                items.get(i).setStatus(getString(R.string.view_txtActivityListFilesPick_folder,folderCount));
            }
        }//for(サイズ)
    }

    /**
     * Counts known media files at any depth below each row. browseFiles holds allFiles paths
     * relative to currentPath, e.g. Music/Live/a.mp3 under /sdcard/, and the row Music counts
     * every relative path that starts with Music/ and is longer. Every row, file rows included,
     * gets a detail text for the current media type.
     */
    public void updateMediaCounts() {
        ArrayList<String> browseFiles = new ArrayList<>();
        int mediaListSize;
        int pathLength = currentPath.length();
        String str;        //currentPath.subString()


        for (int i=0; i<allFiles.size(); i++) {
            str = allFiles.get(i);

            if (str.length() >= pathLength) {
                //フォルダパス先頭がかかっている
                if (currentPath.equals(str.substring(0, pathLength))) {
                    //currentPathまでの相対パスをリスト化
                    browseFiles.add(str.substring(pathLength));
                }
            }
        }

        for (int i = 0; i < items.size(); i++) {
            String strName =    items.get(i).getTitle()+ "/";
            str = strName;
            mediaListSize = 0;

            int nameLength = str.length();

            for (int j = 0; j < browseFiles.size(); j++) {
                String folderStr = browseFiles.get(j);

                if (folderStr.length() > nameLength) {
                    if (str.equals(folderStr.substring(0,nameLength))) {
                        mediaListSize++;
                    }
                }
            }//for (パスFORリスト)

            if (audioMode) {
                items.get(i).setDetail(getString(R.string.view_txtActivityListFilesPick_audio,mediaListSize));
            } else {
                items.get(i).setDetail(getString(R.string.view_txtActivityListFilesPick_video,mediaListSize));
            }
        }//for(サイズ)
    }//updateMediaCounts()

}//end class
