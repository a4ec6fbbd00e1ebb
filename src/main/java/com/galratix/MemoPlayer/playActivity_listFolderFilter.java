/*
 * Lets the user choose which media folders to hide for a given mode, by browsing a folder tree
 * built from media file paths. onCreate reads the hidden folders and the last position from
 * SharedPreferences (keys combine mode and Audio/Video). It then gathers media paths, reduces them
 * to folder paths and builds the child-folder rows for currentPath. Each checkbox change updates
 * the hidden lists through syncDeactivatedFromChecks and schedules a recount of visible/total
 * folders and files. Moving between folders rebuilds the rows with buildChildItems and re-applies
 * checks with syncCheckStates, and chains with a single child are passed through automatically.
 * onPause saves the hidden list, an expanded list of every media folder under a hidden one, and
 * the current path.
 */
package com.galratix.MemoPlayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import org.apache.commons.io.FilenameUtils;

public class playActivity_listFolderFilter extends Activity {
	/**
	 * Names of the media files directly in currentPath, shown in the drawer; a zero-length array
	 * when there are none, which hides the file button and keeps the drawer shut.
	 */
	private String[] currentFileNames;
	private ArrayList<String> deactivatedFolders = new ArrayList<String>();		// 非表示フォルダ
	private ArrayList<String> deactivatedWithMedia = new ArrayList<String>();	// 非表示フォルダ(メディアを含むもの)
	/**
	 * Rebuilt from scratch on every save; holds each media folder path that lies under a kept
	 * hidden entry.
	 */
	private ArrayList<String> deactivatedFullPaths = new ArrayList<String>();	// 非表示フォルダの集約版
	private ArrayList<String> mediaPaths = new ArrayList<String>();	// メディアのパス
	ArrayList<String> folderPaths = new ArrayList<String>();		// メディアのフォルダパス
	/**
	 * Kept in step with folderPaths and used for fast tests of whether a path is itself a media
	 * folder; folder paths end with a separator.
	 */
	HashSet<String> folderPathSet = new HashSet<String>();			// 上記のセット版
	private String[] deactivatedFolderNames;
	private HashSet<String> mediaPathSet;		// メディアパスのセット
	private Handler handler = new Handler();
	private boolean audioMode = false;

	private String currentPath;
	/**
	 * Set by buildChildItems when the folder it was asked to list has no child folders (it has
	 * already moved currentPath up), or by btnClick_parent at the root; callers clear it before
	 * each move.
	 */
	private boolean atTopFolder;
	private boolean flagWord;
	private boolean flagSleep;
	private String mode;

	private FolderAdapter checkAdapter;
	private ArrayList<FolderLabels> folderItems;		// リスト表示項目
	private Button fileButton;
	private DrawerLayout drawerLayout;
	private ListView folderListView;
	private ListView drawerListView;
	private TextView currentPathView;				// 現在のパスview
	private TextView listPathView;					// ドロワーのパス表示
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_list_item_single_choice_for_drilldown);

		// 解説の表示
		new ExplainGuide(this){
			@Override
			public void onDismiss() {
		        String segment = getString(R.string.explain027_folderfilter_playlist);
				new ExplainGuide(getActivity()).showTextTip("tr", "center", segment, R.id.rlRoot, R.id.btnNextList, 20, false, 21);
			}
		}.showPopupImage(R.id.rlRoot, R.drawable.explain026_folderfilter_system, R.drawable.explain026_folderfilter_system, false, 26);
		 

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = new ProgressDialog(this);
		currentPathView = (TextView)findViewById(R.id.currentPath);
		fileButton = (Button)findViewById(R.id.btnFile);

		drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		drawerLayout.addDrawerListener(new DrawerListener());
		drawerListView = (ListView)findViewById(R.id.left_drawer);
		listPathView = (TextView)findViewById(R.id.ListPath);
		drawerListView.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				drawerLayout.closeDrawers();
				return;
			}
		});

		// The mode extra must be read before loadPreferences, because the preference keys include
		// it; preferences in turn supply audioMode, which loadMediaLists needs.
		Intent intent = getIntent();
		mode = intent.getStringExtra("mode");
		flagWord = intent.getBooleanExtra("flagWord", false);
		flagSleep = intent.getBooleanExtra("flagSleep", false);

		loadPreferences();
		loadMediaLists();
		buildFolderPaths();		// フォルダパス一覧の作成

		// Must run after buildFolderPaths, since it keeps only hidden entries that prefix some
		// media folder path.
		findDeactivatedWithMedia();

		folderItems = new ArrayList<FolderLabels>();

		// 現在のパスが存在しない場合は起点に戻す
		validateCurrentPath();

		// アイテムの作成
		buildChildItems();

		// ドロワーのリストを作成
		refreshFileList();

		// リストにアダプタを登録する.
		checkAdapter = new FolderAdapter(this, folderItems) {
			// チェック切り替え時に非表示配列を更新
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Acts only on a real change, so rebinding rows after notifyDataSetChanged does
				// not set off another sync and refresh.
				if (checkAdapter.checkedItems.get((Integer)buttonView.getTag()) != isChecked) {
					checkAdapter.checkedItems.put((Integer)buttonView.getTag(), isChecked);
					checkAdapter.notifyDataSetChanged();
					// チェックに関する処理
					syncDeactivatedFromChecks();
					scheduleRefresh();
				}
			}
		};
		folderListView = (ListView) findViewById(R.id.listView);
		folderListView.setAdapter(checkAdapter);
		folderListView.setTextFilterEnabled(true);
		syncCheckStates();
		autoDescendSingle();

		// リストをタップされたらフォルダを移動
		folderListView.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				FolderLabels item = (FolderLabels) folderListView.getItemAtPosition(position);
				// 選択にあたり「有効フォルダ」に登録されているか判定
				if (checkAdapter.isChecked(position)) {
					// チェックの変更を非表示配列に反映
					syncDeactivatedFromChecks();
					// Entering a folder first lists its files in the drawer; if buildChildItems
					// then finds no subfolders it moves currentPath back up and sets atTopFolder,
					// so the drawer opens on the tapped folder's files instead.
					currentPath = currentPath + folderItems.get(position).getPrimary() + "/";
					refreshFileList();
					atTopFolder = false;
					buildChildItems();
					if (atTopFolder) {
						// ドロワーを開く (ただし、ファイルが一つも無い場合はスルー)
						if (!drawerLayout.isDrawerOpen(Gravity.LEFT) && 0 != currentFileNames.length) {
							drawerLayout.openDrawer(Gravity.LEFT);
						}
					} else {
						syncCheckStates();
						folderListView.setAdapter(checkAdapter);
						autoDescendSingle();
					}
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.toast_listFolderFilter_isNotChecked, item.getPrimary()), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	// メディアを含むフォルダに掛かる非表示フォルダのみを抽出する。
	private void findDeactivatedWithMedia() {
		// Appends to deactivatedWithMedia without clearing it, so it is meant to run once per
		// load. An entry counts when it is a string prefix of at least one media folder path.
		// Example: hidden "/a/" matches "/a/b/", while hidden "/x/" with no media under it is
		// dropped.
		for (int iii=0; iii<deactivatedFolders.size(); iii++) {			// 非表示フォルダ数ループ
			String lnFL = deactivatedFolders.get(iii);
			for (int iiii=0; iiii<folderPaths.size(); iiii++) {			// フォルダ数ループ
				String lnF = folderPaths.get(iiii);
				int lenf = lnF.length();
				int lenFL = lnFL.length();
				if (lenf >= lenFL && lnF.substring(0, lenFL).equals(lnFL)) {
					deactivatedWithMedia.add(deactivatedFolders.get(iii));
					break;
				}
			}
		}
		deactivatedWithMedia.removeAll(Collections.singleton(null));
	}

	// 非表示フォルダのフルパス群の作成・但し非表示フォルダを集約する。
	private void buildDeactivatedFullPaths() {
		// 保存の度に作り直す
		deactivatedFullPaths.clear();
		// 得られる非表示フォルダwithMedia
		if (deactivatedWithMedia == null || deactivatedWithMedia.size() == 0) {
			findDeactivatedWithMedia();
		}
		deactivatedWithMedia.removeAll(Collections.singleton(null));
		ArrayList<String> considerableFolder = new ArrayList<String>();
		Collections.sort(deactivatedWithMedia);
		for (int iii=0; iii<deactivatedWithMedia.size(); iii++) {
			String lnCFL = deactivatedWithMedia.get(iii);
			boolean flgHit = true;
			for (int iiii=0; iiii<considerableFolder.size(); iiii++) {
				String lnCF = considerableFolder.get(iiii);
				int lenCFL = lnCFL.length();
				int lenCF  = lnCF.length();
				// Strictly longer only, so an identical entry is not treated as nested under
				// itself.
				if (lenCFL > lenCF && lnCFL.substring(0, lenCF).equals(lnCF)) {
					flgHit = false;
					break;
				}
			}
			if (flgHit) {
				considerableFolder.add(lnCFL);
			}
		}
		for (int iii=0; iii<folderPaths.size(); iii++) {			// フォルダ数ループ
			String lnF = folderPaths.get(iii);
			for (int iiii=0; iiii<considerableFolder.size(); iiii++) {
				String lnCF = considerableFolder.get(iiii);
				int lenf  = lnF.length();
				int lenCF = lnCF.length();
				if (lenf >= lenCF && lnF.substring(0, lenCF).equals(lnCF)) {
					deactivatedFullPaths.add(folderPaths.get(iii));
					break;
				}
			}
		}
	}

	// フォルダが一つしか無い場合、自動的に次のフォルダに移動させる。
	private void autoDescendSingle() {
		// Descends while there is exactly one child that is not itself a media folder, for at most
		// ten steps. The lone child is force-checked first so the path taken never leads into a
		// hidden folder. Returns early, without a refresh, if a step finds no children.
		for (int iii = 0; folderItems.size() == 1 &&
			!folderPathSet.contains(currentPath + folderItems.get(0).getPrimary() + "/") && !atTopFolder; iii++) {
			if (iii >= 10) {
				break;
			}
			if (!checkAdapter.isChecked(0)) {
				checkAdapter.setChecked(0, true);
				syncDeactivatedFromChecks();
			}
			currentPath = currentPath + folderItems.get(0).getPrimary() + "/";
			atTopFolder = false;
			buildChildItems();
			if (atTopFolder) {
				return;
			}
			refreshFileList();
			syncCheckStates();
			folderListView.setAdapter(checkAdapter);
		}
		scheduleRefresh();
	}
	// フォルダが一つしか無い場合、自動的に親フォルダに移動させる。
	private void autoAscendSingle() {
		// Climbs through btnClick_parent while the parent view also has one non-media child.
		// btnClick_parent calls back into this method, so the climb continues through nested calls
		// until the condition fails or the root is reached.
		for (int iii = 0; folderItems.size() == 1 &&
			!folderPathSet.contains(currentPath + folderItems.get(0).getPrimary() + "/") && !atTopFolder; iii++) {
			if (iii >= 10) {
				break;
			}
			if (!checkAdapter.isChecked(0)) {
				checkAdapter.setChecked(0, true);
				syncDeactivatedFromChecks();
			}
			btnClick_parent(null);
		}
		scheduleRefresh();
	}
	
	// 設定読み込み
	private void loadPreferences() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

		audioMode = preferences.getBoolean("flagAudio", false);
		String addPath = ((audioMode) ? "Audio" : "Video");
		// Seeded with the app's own external directory, so a stored entry equal to it is never
		// loaded as hidden; blank and duplicate lines are skipped too.
		HashSet<String> setFolders = new HashSet<String>();
		String readFolders = preferences.getString("deactiveFolder_" + mode + addPath, "");
		setFolders.add(MemoHelper.getAppExternalDir(this));
		if (!readFolders.equals("")) {
			deactivatedFolderNames = readFolders.split("\n");
			for(int i = 0; i < deactivatedFolderNames.length; i++){
				if ( !deactivatedFolderNames[i].trim().equals("") && !setFolders.contains(deactivatedFolderNames[i])) {
					setFolders.add(deactivatedFolderNames[i]);
					deactivatedFolders.add(deactivatedFolderNames[i]);
				}
			}
		}
		// Defaults to an empty string, which validateCurrentPath turns into "/".
		currentPath = preferences.getString("folderFilterCurrentPath_" + mode + addPath, "");
	}

	// 現在のパスが存在しなければトップフォルダに戻す
	private void validateCurrentPath() {
		// Captured before the short-path reset. An empty saved path gives length 0, which matches
		// every folder, so the result stays "/". A non-empty path survives only if some media
		// folder path starts with it.
		String basePath = currentPath;		// ベースパス
		if (null == currentPath || currentPath.length() < 2) {
			currentPath = "/";
		}
		int lenPath = basePath.length();	// 親パスの長さ
		boolean flagExist = false;			// 存在フラグ
		for (int iii=0; iii<folderPaths.size(); iii++) {	// フォルダ数ループ
			String path = folderPaths.get(iii);
			int lenf = path.length();
			if (lenf >= lenPath && path.substring(0, lenPath).equals(basePath)) {
				flagExist = true;
				break;
			}
		}
		if (!flagExist) {
			currentPath = "/";	// トップフォルダに戻す
		}
	}

	// プリファレンス保存
	private void savePreferences() {
		String strOut = "";
		String addPath = ((audioMode) ? "Audio" : "Video");
		// Recomputed here so the expanded list matches the hidden list being written; each list is
		// stored as newline-terminated lines, and commit writes synchronously.
		buildDeactivatedFullPaths();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editPref = preferences.edit();
		for(int i = 0; i < deactivatedFolders.size(); i++){
			if ( !deactivatedFolders.get(i).trim().equals("")) {
				strOut += deactivatedFolders.get(i) + "\n";
			}
		}
		editPref.putString("deactiveFolder_" + mode + addPath, strOut);
		strOut = "";
		for(int i = 0; i < deactivatedFullPaths.size(); i++){
			if ( !deactivatedFullPaths.get(i).trim().equals("")) {
				strOut += deactivatedFullPaths.get(i) + "\n";
			}
		}
		editPref.putString("deactiveFolderFull_" + mode + addPath, strOut);
		editPref.putString("folderFilterCurrentPath_" + mode + addPath, currentPath);
		editPref.commit();
	}

	// 一時停止時にチェック状態を保存
	public void onPause(){
		super.onPause();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// Drops any pending recount before saving, so counts are not recomputed as the activity
		// pauses.
		handler.removeCallbacks(refreshRunnable);
		syncDeactivatedFromChecks();
		savePreferences();
	}
	
	// メディアリストの作成
	public void loadMediaLists() {
		ArrayList<String> mediaPaths2 = new ArrayList<String>();
		// Review mode lists memo-bearing paths; with flagSleep both variants of the third argument
		// are merged, keeping first-seen order and dropping duplicates. Other modes list all media
		// plus the paths from NoMediaEntry.listNoMediaPaths.
		if (mode.equals("review")) {
			if (flagSleep) {
				// 2種類のファイルパスを重複なくまとめる。
				mediaPaths.clear();
				HashSet<String> pathSet = new HashSet<String>();
				ArrayList<String> memoPath1 = MediaItem.listMemoPaths(this, audioMode, false);
				ArrayList<String> memoPath2 = MediaItem.listMemoPaths(this, audioMode, true);
				for (int iii=0; iii<memoPath1.size(); iii++) {
					String nextMP = memoPath1.get(iii);
					if (pathSet.contains(nextMP)) {
						continue;
					}
					mediaPaths.add(nextMP);
					pathSet.add(nextMP);
				}
				for (int iii=0; iii<memoPath2.size(); iii++) {
					String nextMP = memoPath2.get(iii);
					if (pathSet.contains(nextMP)) {
						continue;
					}
					mediaPaths.add(nextMP);
					pathSet.add(nextMP);
				}
				memoPath1 = NoMediaEntry.listPathsWithMemos(audioMode, false);
				memoPath2 = NoMediaEntry.listPathsWithMemos(audioMode, true);
				pathSet.clear();
				for (int iii=0; iii<memoPath1.size(); iii++) {
					String nextMP = memoPath1.get(iii);
					if (pathSet.contains(nextMP)) {
						continue;
					}
					mediaPaths2.add(nextMP);
					pathSet.add(nextMP);
				}
				for (int iii=0; iii<memoPath2.size(); iii++) {
					String nextMP = memoPath2.get(iii);
					if (pathSet.contains(nextMP)) {
						continue;
					}
					mediaPaths2.add(nextMP);
					pathSet.add(nextMP);
				}
				pathSet.clear();
			} else {
				mediaPaths = MediaItem.listMemoPaths(this, audioMode, flagWord);
				mediaPaths2 = NoMediaEntry.listPathsWithMemos(audioMode, flagWord);
			}
		} else {
			mediaPaths = MediaItem.listMediaPaths(this, audioMode);
			mediaPaths2 = NoMediaEntry.listNoMediaPaths();
		}

		// 上記と同じリストを作成
		mediaPathSet = new HashSet<String>(mediaPaths);
		// Appends the second source after the first, skipping anything already present, so
		// mediaPaths and mediaPathSet stay identical in content.
		for (int iii=0; iii<mediaPaths2.size(); iii++) {
			String pathStr = mediaPaths2.get(iii);
			if (!mediaPathSet.contains(pathStr)) {
				mediaPaths.add(pathStr);
				mediaPathSet.add(pathStr);
			}
		}
		mediaPaths.removeAll(Collections.singleton(null));
		mediaPathSet.removeAll(Collections.singleton(null));
	}

	// フォルダパス一覧を作成
	public void buildFolderPaths() {
		// フォルダのリストと同じリストも作っておく
		for (int iii=0; iii<mediaPaths.size(); iii++) {
			// FilenameUtils.getFullPath keeps the trailing separator, so every folder path ends
			// with "/", the form that all prefix tests and currentPath rely on.
			String nextPath = FilenameUtils.getFullPath(mediaPaths.get(iii));
			if (nextPath != null && !folderPathSet.contains(nextPath)) {
				folderPaths.add(nextPath);
				folderPathSet.add(nextPath);
			}
		}
		folderPaths.removeAll(Collections.singleton(null));
		folderPathSet.removeAll(Collections.singleton(null));
	}

	// 親フォルダに移動
	public void goToParentPath() {
		// Strips the last segment. Example: "/a/b/" drops its final "/" to "/a/b", the last "/" is
		// at index 2, and the result is "/a/". "/" is left as is.
		int lenPath = currentPath.length();
		if (lenPath > 1) {
			String tmpPath = currentPath.substring(0, lenPath - 1);
			lenPath = tmpPath.lastIndexOf("/");
			currentPath = currentPath.substring(0, lenPath + 1);
		}
	}

	// ドロワーのリストの表示更新
	public void refreshFileList() {
		listPathView.setText(getString(R.string.view_listFolderFilter_currentPath, currentPath));
		ArrayList<String> fileNames = MemoHelper.listFileNames(currentPath);
		fileNames.removeAll(Collections.singleton(null));
		StringBuilder fileStr = new StringBuilder();
		for (int iii=0; iii<fileNames.size(); iii++) {	// ファイル数ループ
	        // Only names that are known media paths are shown, so other files in the directory are
	        // left out.
	        if (mediaPathSet.contains(currentPath + fileNames.get(iii))) {
	        	fileStr.append(fileNames.get(iii));
	        	fileStr.append("\n");
	        }
		}
		if (!fileStr.toString().equals("")) {
			currentFileNames = fileStr.toString().split("\n");
		} else {
			currentFileNames = new String[0];		// ファイル無しは空配列にする
		}

		// ファイルがひとつも無い場合、ドロワーは表示しない。
		if (0 == currentFileNames.length) {
			fileButton.setVisibility(View.INVISIBLE);
		} else {
			fileButton.setVisibility(View.VISIBLE);
		}

		// リストにアダプタを登録する.
		TextListAdapter arrayAdapter = new TextListAdapter(this, currentFileNames, true);
		drawerListView.setAdapter(arrayAdapter);
	}

	// アイテムの作成
	public void buildChildItems() {
		// Collects the first path segment below currentPath from each media folder strictly deeper
		// than it. Example: currentPath "/a/" with "/a/b/x/", "/a/b/" and "/a/c/" gives rows "b"
		// and "c". The "?/?" placeholder is replaced when the scheduled recount runs.
		int lenPath = currentPath.length();	// 親パスの長さ
		HashSet<String> childFolderNames = new HashSet<String>();
		boolean flgNohit = true;
		for (int iii=0; iii<folderPaths.size(); iii++) {	// フォルダ数ループ
			String path = folderPaths.get(iii);
			int lenf = path.length();
			if (lenf > lenPath && currentPath.equals(path.substring(0, lenPath))) {
				if (flgNohit) {
					currentPathView.setText(currentPath);
					// Old rows are cleared only once a child is found, so with no children the
					// previous rows stay on screen while the path moves up.
					if (!folderItems.isEmpty()) {
						folderItems.clear();
					}
					flgNohit = false;		// 少なくとも子フォルダ一つは存在している
				}
				String name = path.substring(lenPath);
				name = name.substring(0, name.indexOf("/"));
				if (!childFolderNames.contains(name)) {
					childFolderNames.add(name);
					FolderLabels mi = new FolderLabels();
					mi.setPrimary(name);
					mi.setSecondary("?/?");
					folderItems.add(mi);
				}
			}
		}
		if (flgNohit) {
			goToParentPath();
			atTopFolder = true;
			return;			// 親フォルダへ抜ける
		}
		// Skips sorting when the caller left atTopFolder set; the navigation paths reset it before
		// calling.
		if (atTopFolder) {
			return;
		}
		Collections.sort(folderItems, new Comparator<FolderLabels>() {
			public int compare(FolderLabels t1, FolderLabels t2) {
				return compareByName(t1, t2);
			}
			public int compareByName(FolderLabels t1, FolderLabels t2) {
				return t1.getPrimary().compareTo(t2.getPrimary());
			}
		});
	}

	/**
	 * Posting with zero delay runs the recount on the main thread after the current event, and
	 * removing first collapses a burst of changes into one run.
	 */
	public void scheduleRefresh() {
		handler.removeCallbacks(refreshRunnable);
		handler.postDelayed(refreshRunnable, 0);
	}

	private Runnable refreshRunnable = new Runnable() {
		public void run() {
			// Each count pass rewrites the row labels, so the adapter is notified after each pass.
			updateFileCounts();
			checkAdapter.notifyDataSetChanged();
			updateMediaCounts();
			checkAdapter.notifyDataSetChanged();
		}
	};

	// ファイル(フォルダ含む)数の算出
	public void updateFileCounts() {
		ArrayList<String> printPaths = new ArrayList<String>();
		int lenPath = currentPath.length();	// 親パスの長さ
		// Hidden entries under currentPath, made relative; an entry equal to currentPath becomes
		// an empty string.
		for (int iii=0; iii<deactivatedWithMedia.size(); iii++) {	// 非表示リスト(フォルダ)数ループ
			String path = deactivatedWithMedia.get(iii);		// 非表示リスト(フォルダ)の取り出し
			int lenf = path.length();
			if (lenf >= lenPath && currentPath.equals(path.substring(0, lenPath))) {
				printPaths.add(path.substring(lenPath));
			}
		}
		for (int iii=0; iii<folderItems.size(); iii++) {
			String nextName = folderItems.get(iii).getPrimary() + "/";
			int lennext = nextName.length();
			int splitCount = 0;		// 分割数
			// splitCount counts the media folders that hidden entries strictly under this child
			// cover, each once, so a child that is itself hidden is not subtracted twice.
			for (int iiiii=0; iiiii<folderPaths.size(); iiiii++) {
				for (int iiii=0; iiii<printPaths.size(); iiii++) {
					String path = printPaths.get(iiii);
					int lenf = path.length();
					if (lenf > lennext && nextName.equals(path.substring(0, lennext))
							&& folderPaths.get(iiiii).startsWith(currentPath + path)) {
						splitCount++;
						break;
					}
				}
			}
			// Counts media folders strictly below the child, not the child folder itself. Example:
			// child "b/" under "/a/" with "/a/b/x/", "/a/b/y/" and "/a/b/y/z/", and "/a/b/y/"
			// hidden, gives fileCount 3 and splitCount 2, shown as "F:1/3".
			int fileCount = 0;		// ファイル数
			String nextPath = currentPath + nextName;
			int lennextpath = nextPath.length();
			for (int iiii=0; iiii<folderPaths.size(); iiii++) {
				String path = folderPaths.get(iiii);
				int lenf = path.length();
				if (lenf > lennextpath && nextPath.equals(path.substring(0, lennextpath))) {
					fileCount++;
				}
			}
			// An unchecked child shows zero visible folders whatever lies inside it.
			if (checkAdapter.checkedItems.get(iii)) {
				folderItems.get(iii).setSecondary("F:" + String.valueOf(fileCount - splitCount) + "/" + String.valueOf(fileCount));
			} else {
				folderItems.get(iii).setSecondary("F:0/" + String.valueOf(fileCount));				
			}
		}
	}

	// メディア(ファイルのみ)数の算出
	public void updateMediaCounts() {
		ArrayList<String> printPaths = new ArrayList<String>();
		ArrayList<String> mPrintPaths = new ArrayList<String>();
		int lenPath = currentPath.length();	// 親パスの長さ
		for (int iii=0; iii<deactivatedWithMedia.size(); iii++) {	// 非表示リスト(フォルダ)数ループ
			String path = deactivatedWithMedia.get(iii);	// 非表示リスト(フォルダ)の取り出し
			int lenf = path.length();
			if (lenf >= lenPath && currentPath.equals(path.substring(0, lenPath))) {
				printPaths.add(path.substring(lenPath));
			}
		}
		for (int iii=0; iii<mediaPaths.size(); iii++) {	// メディアリスト数ループ
			String path = mediaPaths.get(iii);			// メディアリストの取り出し
			int lenf = path.length();
			if (lenf >= lenPath && currentPath.equals(path.substring(0, lenPath))) {
				mPrintPaths.add(path.substring(lenPath));
			}
		}
		
		for (int iii=0; iii<folderItems.size(); iii++) {
			String nextName = folderItems.get(iii).getPrimary() + "/";
			int lennext = nextName.length();
			int splitCount = 0;		// 分割数
			int mediaCount = 0;		// メディアファイル数
			// A file counts as hidden when any hidden entry under currentPath is a strict prefix
			// of it, including the child itself. A hidden child therefore shows "0/n", and a
			// hidden currentPath, whose relative entry is empty, marks every file hidden.
			for (int iiii=0; iiii<mPrintPaths.size(); iiii++) {
				String mpath = mPrintPaths.get(iiii);
				int lenmf = mpath.length();
				if (lenmf > lennext && nextName.equals(mpath.substring(0, lennext))) {
					mediaCount++;
					for (int j=0; j<printPaths.size(); j++) {		// フォルダ数ループ
						String lpath = printPaths.get(j);
						int lenlpath = lpath.length();
						if (lenmf > lenlpath && lpath.equals(mpath.substring(0, lenlpath))) {
							splitCount++;
							break;
						}
					}
				}
			}
			if (mode.equals("review")) {
				folderItems.get(iii).setTertiary("C:" + String.valueOf(mediaCount - splitCount) + "/" + String.valueOf(mediaCount));
			} else {
				folderItems.get(iii).setTertiary("M:" + String.valueOf(mediaCount - splitCount) + "/" + String.valueOf(mediaCount));
			}
		}
	}

	// 全指定ボタンをタップされた
	public void togClick_alllist(View v) {
		// Applies the toggle's state to every row shown, then saves it to the hidden lists and
		// recounts.
		boolean stateChecked = ((ToggleButton)v).isChecked();
		if(stateChecked){
			for(int i = 0; i < folderListView.getCount(); i++){
				checkAdapter.setChecked(i, true);
			}
		}else{
			for(int i = 0; i < folderListView.getCount(); i++){
				checkAdapter.setChecked(i, false);
			}
		}
		syncDeactivatedFromChecks();
		scheduleRefresh();
	}

	// 上へボタンをタップされた
	public void btnClick_parent(View v) {
		// Syncs checks before leaving, because the rows about to be rebuilt are the only record of
		// unsaved check changes for this level.
		if (currentPath.length() > 1) {
			syncDeactivatedFromChecks();
			goToParentPath();
			atTopFolder = false;
			buildChildItems();
			if (atTopFolder) {
				Toast.makeText(getApplicationContext(), getString(R.string.toast_listFolderFilter_isTopFolder), Toast.LENGTH_SHORT).show();
			} else {
				refreshFileList();
				syncCheckStates();
				folderListView.setAdapter(checkAdapter);
				autoAscendSingle();
			}
		} else {
			atTopFolder = true;
			Toast.makeText(getApplicationContext(), getString(R.string.toast_listFolderFilter_isTopFolder), Toast.LENGTH_SHORT).show();
		}
	}

	// ドロワー開閉ボタンをタップされた
	public void btnClick_file(View v) {
		refreshFileList();
		if (!drawerLayout.isDrawerOpen(Gravity.LEFT) && 0 != currentFileNames.length) {
			drawerLayout.openDrawer(Gravity.LEFT);
		}
	}

	// 次へボタンが押された場合
	public void btnClick_nextList(View v) {
		Intent intent = null;
		// play and sleep go to the playlist screen and review goes to the memo media filter.
		// NO_HISTORY keeps the next screen out of the back stack.
		if (mode.equals("play") || mode.equals("sleep")) {
			intent = new Intent(this, playActivity_listPlayList.class);
		} else if (mode.equals("review")) {
			intent = new Intent(this, reviewActivity_listMemoMediaFilter.class);
			intent.putExtra("FlagSleep", flagSleep);
		}
		intent.putExtra("FlagWord", flagWord);
		intent.putExtra("mode", mode);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
	}

	// 端末のキーが押された
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open drawer first; otherwise a spinner is shown and finish is posted, so
		// the spinner can appear while onPause saves.
		if(keyCode ==  KeyEvent.KEYCODE_BACK){
			if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
				//  ドロワーを閉じる
				drawerLayout.closeDrawer(Gravity.LEFT);
			} else {
				// 進行中ダイアログの表示
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(true);
				progressDialog.show();
				// activityの終了
				handler.postDelayed(finishRunnable, 0);
			}
			return false;		// 親のメソッドを呼び出さずfalseを返す
		}
		return super.onKeyDown(keyCode, event);		// その他のキー押下
	}

	// 終了用ルナブル
	private Runnable finishRunnable = new Runnable() {
		public void run() {
			finish();
		}
	};

	/**********************************************************
	 * ドロワーリスナー
	 *********************************************************/
	private class DrawerListener implements DrawerLayout.DrawerListener{
		@Override
		public void onDrawerStateChanged(int newState) {
		}

		@Override
		public void onDrawerOpened(View drawerView) {
		}

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
		}

		@Override
		public void onDrawerClosed(View drawerView) {
			// After entering a folder with no subfolders, the drawer showed that folder's files
			// while currentPath had already moved back up, so on close the list is rebuilt for
			// currentPath.
			if (atTopFolder) {
				refreshFileList();
			}
		}
	}


	/******************************************
	 * deactivatedWithMedia から チェック状態をセット
	 *****************************************/
	public void syncCheckStates(){
		// 対象フォルダの状況を判定
		HashSet<String> deactivatedSet = new HashSet<String>(deactivatedWithMedia);
		// With no hidden entries every row is checked; otherwise a row is unchecked exactly when
		// its full path, with trailing "/", is in deactivatedWithMedia.
		if (deactivatedWithMedia.size() < 1) {
			// 登録フォルダが存在しない場合、すべてをtrueにセット
			for(int i = 0; i < folderListView.getCount(); i++){
				checkAdapter.setChecked(i, true);
			}
		} else {
			for(int i = 0; i < folderListView.getCount(); i++){
				String folderStr = currentPath + folderItems.get(i).getPrimary() + "/";
				if (!deactivatedSet.contains(folderStr)) {
					checkAdapter.setChecked(i, true);
				} else {
					checkAdapter.setChecked(i, false);
				}
			}
		}
	}
	
	/******************************************
	 * リスト表とwithMediaリスト連動・チェックに関する非表示フォルダ配列更新
	 *****************************************/
	public void syncDeactivatedFromChecks(){
		// The sets are snapshots taken before the loop. An unchecked row is added to both lists
		// when deactivatedFolders lacks it, and a checked row is removed from both when
		// deactivatedFolders has it. deactivatedWithMedia is changed only together with
		// deactivatedFolders.
		HashSet<String> deactivatedSet = new HashSet<String>(deactivatedFolders);			// Loadしたリスト
		HashSet<String> deactivatedSet2 = new HashSet<String>(deactivatedWithMedia);		// Loadしたリスト
		for(int i = 0; i < folderListView.getCount(); i++){
			String lastPath = currentPath + folderItems.get(i).getPrimary() + "/";
			if(!checkAdapter.isChecked(i)){
				if (!deactivatedSet.contains(lastPath)) {
					deactivatedFolders.add(lastPath.trim());
					if (!deactivatedSet2.contains(lastPath)) {
						deactivatedWithMedia.add(lastPath.trim());
					}
				}
			} else {
				if (deactivatedSet.contains(lastPath)) {
					deactivatedFolders.remove(lastPath.trim());
					if (deactivatedSet2.contains(lastPath)) {
						deactivatedWithMedia.remove(lastPath.trim());
					}
				}
			}
		}
		return;
	}

}
