package com.galratix.MemoPlayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galratix.MemoPlayer.galratixUtil.StorageUtil;
import com.galratix.MemoPlayer.preference.PreferenceHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * The play list of local media: every medium outside the hidden folders, checked unless the user
 * unchecked it before. Writes playListAudio/ or playListVideo/tmpLastList_&lt;mode&gt;.txt, one
 * media path per line, for playActivity (mode play) and sleepActivity (mode sleep).
 */
public class playActivity_listPlayList extends Activity {
	// PlayListActivity (ローカル版)

	private ListView listView;
	private Button saveListButton;
	private Button loadListButton;
	private ToggleButton selectAllToggle;
	private Activity activity;
	private MediaListAdapter listAdapter;
	private List<String> uncheckedPaths = new ArrayList<String>();
	private ArrayList<String> deactivatedFullFolders = new ArrayList<String>();
	private String mode = "";
	private boolean audioMode = false;
	private String currentFilePath = "";
	private int selectedDialogIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_list_item_single_choice_and_mediafilter);

		// mode ("play" or "sleep") is part of the list file name and of the preference keys, so
		// the two modes keep separate lists and unchecked sets.
		mode = getIntent().getStringExtra("mode");
		activity = this;

		// 非表示フォルダを読んでからメディアを集める
		loadPreferences();
		saveListButton = (Button) findViewById(R.id.btnSaveList);
		selectAllToggle = (ToggleButton) findViewById(R.id.toggleButton);
		loadListButton = (Button) findViewById(R.id.btnLoadList);
		listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// タップしたファイルはチェックして、そこから再生する
				if (!listAdapter.isChecked(position)) {
					listAdapter.setChecked(position, true);
				}
				currentFilePath = listAdapter.getItem(position).path;
				// savePlayList updates uncheckedPaths, so it has to run before savePreferences
				// persists them.
				savePlayList("tmpLastList_" + mode + ".txt");
				PreferenceHelper.putBoolean(activity, "flagLoadFilesChanged", true);
				savePreferences();
				finish();
			}
		});

		// MediaStoreのメディアと、MediaStoreに無いメディアのリスト(data/noMediaStoreList.txt)
		List<MediaItem> items = MediaItem.loadMediaExcluding(this, audioMode, deactivatedFullFolders);
		showItems(items, NoMediaEntry.entriesExcluding(deactivatedFullFolders));
	}

	// MediaStoreに無いメディアを重複なく足し、パス順(フォルダごと)に並べてリストに表示
	private void showItems(List<MediaItem> items, List<NoMediaEntry> noMediaEntries) {
		// Paths already known from MediaStore win: an entry of the no-MediaStore list with the
		// same path is dropped, not listed twice.
		HashSet<String> paths = new HashSet<String>();
		for (int i = 0; i < items.size(); i++) {
			paths.add(items.get(i).path);
		}
		for (int i = 0; i < noMediaEntries.size(); i++) {
			if (!paths.contains(noMediaEntries.get(i).path)) {
				items.add(MediaItem.create(noMediaEntries.get(i).path, noMediaEntries.get(i).duration));
			}
		}
		// Plain String order of the full path keeps each folder's files together, but it is
		// case-sensitive ("B/x" sorts before "a/x").
		Collections.sort(items, new Comparator<MediaItem>() {
			@Override
			public int compare(MediaItem lhs, MediaItem rhs) {
				return lhs.path.compareTo(rhs.path);
			}
		});
		// showItems also runs when a saved list is loaded, so the old adapter's thumbnail thread
		// is stopped before that adapter is replaced.
		if (listAdapter != null && listAdapter.thumbnailThread != null) {
			listAdapter.thumbnailThread.cancel();
		}
		listAdapter = new MediaListAdapter(this, items);
		if (listAdapter.isEmpty()) {
			saveListButton.setVisibility(View.INVISIBLE);
			selectAllToggle.setVisibility(View.INVISIBLE);
		} else {
			saveListButton.setVisibility(View.VISIBLE);
			selectAllToggle.setVisibility(View.VISIBLE);
		}
		updateLoadButtonVisibility();
		// The toast appears only when there is no media and also no saved list to load.
		if (loadListButton.getVisibility() == View.INVISIBLE &&
				saveListButton.getVisibility() == View.INVISIBLE) {
			Toast.makeText(getApplicationContext(), getString(R.string.toast_listPlayList_noMedia),
					Toast.LENGTH_SHORT).show();
		}
		listView.setAdapter(listAdapter);
		// Each new adapter gets its checks from uncheckedPaths, so unchecks survive loading a
		// saved list.
		applyUncheckedState();
	}

	public void btnClick_folderFilter(View v) {
		Intent intent = new Intent(this, playActivity_listFolderFilter.class);
		intent.putExtra("mode", mode);
		// フォルダフィルタは履歴に残さない
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
	}

	public void btnClick_ok(View v) {
		savePlayList("tmpLastList_" + mode + ".txt");
		// OKでは再生中のファイルを指定しない(リストの先頭から)
		currentFilePath = "";
		PreferenceHelper.putBoolean(activity, "flagLoadFilesChanged", true);
		savePreferences();
		finish();
	}

	public void togClick_alllist(View v) {
		boolean on = ((ToggleButton) v).isChecked();
		for (int i = 0; i < listView.getCount(); i++) {
			listAdapter.setChecked(i, on);
		}
	}

	public void btnClick_saveList(View v) {
		final EditText input = new EditText(this);
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.alertDialog_listPlayList_playListNameTitle))
				.setView(input)
				.setPositiveButton(getString(R.string.alertDialog_listPlayList_playListNameOk),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								String fileName = input.getText().toString();
								// 拡張子は.txtにする ("mix.m3u" → "mix.txt", "mix" → "mix.txt")
								int pos = fileName.lastIndexOf(".");
								if (pos != -1) {
									fileName = fileName.substring(0, pos) + ".txt";
								} else {
									fileName = fileName + ".txt";
								}
								if (savePlayList(fileName)) {
									Toast.makeText(getApplicationContext(),
											getString(R.string.toast_listPlayList_save),
											Toast.LENGTH_SHORT).show();
									// A saved list now exists, so Load has something to show.
									loadListButton.setVisibility(View.VISIBLE);
								} else {
									Toast.makeText(getApplicationContext(),
											getString(R.string.toast_listPlayList_noSave),
											Toast.LENGTH_SHORT).show();
								}
							}
						})
				.setNegativeButton(getString(R.string.alertDialog_listPlayList_playListNameCancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Canceled.
							}
						}).show();
	}

	private String listFolder() {
		return audioMode ? "playListAudio" : "playListVideo";
	}

	private void updateLoadButtonVisibility() {
		File[] files = new File(StorageUtil.getAppDirectory() + listFolder()).listFiles();
		// listFiles gives null when the folder is missing or unreadable; that counts as no saved
		// lists.
		List<File> list = (files == null) ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(files));
		int saved = 0;
		for (int i = 0; i < list.size(); i++) {
			String fileName = list.get(i).getName();
			// 最後のリスト(tmpLastList_play/sleep)は保存リストに数えない
			if (!fileName.equals("tmpLastList_play.txt") && !fileName.equals("tmpLastList_sleep.txt")) {
				saved++;
			}
		}
		loadListButton.setVisibility(saved == 0 ? View.INVISIBLE : View.VISIBLE);
	}

	public void btnClick_loadList(View v) {
		// フォルダのファイル名一覧を tmp/forLv.txt に書き、それを読む
		MemoHelper.saveFileListing(listFolder());
		final String[] listFile = StorageUtil.readFileLines("tmp/forLv.txt");
		if (listFile == null || listFile.length < 1) {
			return;
		}
		// -1 means no row is marked when the dialog opens; getView highlights only
		// selectedDialogIndex.
		selectedDialogIndex = -1;
		View layout = getLayoutInflater().inflate(R.layout.alertdialog_custom_title,
				(ViewGroup) findViewById(R.id.layout_root));
		((TextView) layout.findViewById(R.id.title)).setText(getString(R.string.alertDialog_playList_title));
		final TextArrayAdapter adapter = new TextArrayAdapter(this, listFile) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView tv = (TextView) view.findViewById(R.id.txt);
				if (position == selectedDialogIndex) {
					tv.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.darkYellowNoA));
				} else {
					tv.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.darkGrayNoA));
				}
				return view;
			}
		};
		final AlertDialog dialog = new AlertDialog.Builder(this)
				.setCustomTitle(layout)
				.setSingleChoiceItems(adapter, selectedDialogIndex,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// 選んだリストをすぐに読み込む(ダイアログは開いたまま)
								selectedDialogIndex = which;
								// Loading replaces the main list with the chosen list's media,
								// while the dialog stays open for another pick.
								loadPlayList(listFile[which]);
								adapter.notifyDataSetChanged();
							}
						})
				.setPositiveButton(getString(R.string.view_alertDialog_memolist_delete), null)
				.setNegativeButton(getString(R.string.view_alertDialog_memolist_close), null)
				.create();
		// getButton only returns the button once the dialog is shown, so the delete listeners are
		// set after show().
		dialog.show();

		// 削除は長押しのみ
		Button deleteButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		// An empty click listener replaces the dialog's own one, so a short tap neither deletes
		// nor closes the dialog.
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Nothing is deleted until a row has been picked (-1 = none).
				if (-1 < selectedDialogIndex && selectedDialogIndex < listFile.length) {
					File file = new File(StorageUtil.getAppDirectory() + listFolder() + "/" + listFile[selectedDialogIndex]);
					// 行は残して"deleted"と表示(位置がずれない)
					listFile[selectedDialogIndex] = "deleted";
					if (file.exists()) {
						file.delete();
					}
					adapter.notifyDataSetChanged();
					// Deleting the last saved list hides the Load button.
					updateLoadButtonVisibility();
				}
				return true;
			}
		});
	}

	// チェックしたメディアのパスを1行ずつ書く
	private boolean savePlayList(String fileName) {
		StringBuilder data = new StringBuilder();
		// hs mirrors uncheckedPaths for quick lookup. Paths not in the current list keep their
		// state, so unchecks made in the full list survive a save from a shorter loaded list.
		HashSet<String> hs = new HashSet<String>(uncheckedPaths);
		for (int i = 0; i < listView.getCount(); i++) {
			String path = listAdapter.getItem(i).path;
			if (listAdapter.isChecked(i)) {
				data.append(path);
				data.append("\n");
				if (hs.contains(path)) {
					uncheckedPaths.remove(path);
					hs.remove(path);
				}
			} else if (!hs.contains(path)) {
				uncheckedPaths.add(path);
				hs.add(path);
			}
		}
		// With nothing checked, no file is written and the existing one stays as it was.
		if (data.toString().equals("")) {
			Toast.makeText(getApplicationContext(), getString(R.string.toast_listPlayList_noPlayList),
					Toast.LENGTH_LONG).show();
			return false;
		}
		return MemoHelper.writeTextFile(listFolder() + "/" + fileName, data.toString(), false);
	}

	// 保存したリストのメディアを表示
	private void loadPlayList(String fileName) {
		String[] lines = MemoHelper.readTextLines(listFolder() + "/" + fileName);
		if (lines == null) {
			return;
		}
		showItems(MediaItem.loadMediaForPaths(this, audioMode, lines), NoMediaEntry.entriesForPaths(lines));
	}

	private void savePreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = prefs.edit();
		StringBuilder uncheckedString = new StringBuilder();
		for (int i = 0; i < uncheckedPaths.size(); i++) {
			uncheckedString.append(uncheckedPaths.get(i));
			uncheckedString.append("\n");
		}
		// 例: "playPlayListUncheckedAudio"
		edit.putString(mode + "PlayListUnchecked" + (audioMode ? "Audio" : "Video"), uncheckedString.toString());
		edit.putString("aFileMediaPath", currentFilePath);
		// commit writes synchronously, so the values are stored before finish() hands control
		// back.
		edit.commit();
	}

	// チェックを外したパス以外はすべてチェック
	public void applyUncheckedState() {
		HashSet<String> hs = new HashSet<String>(uncheckedPaths);
		for (int i = 0; i < listView.getCount(); i++) {
			listAdapter.setChecked(i, !hs.contains(listAdapter.getItem(i).path));
		}
	}

	private void loadPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		audioMode = prefs.getBoolean("flagAudio", false);
		String st = audioMode ? "Audio" : "Video";
		String savedUnchecked = prefs.getString(mode + "PlayListUnchecked" + st, "");
		if (!savedUnchecked.equals("")) {
			String[] lines = savedUnchecked.split("\n");
			HashSet<String> hs = new HashSet<String>();
			for (int i = 0; i < lines.length; i++) {
				// Each saved path ends in "\n"; blank lines and repeated paths are skipped.
				if (!lines[i].trim().equals("") && !hs.contains(lines[i])) {
					hs.add(lines[i]);
					uncheckedPaths.add(lines[i]);
				}
			}
		}
		// アプリ自身のフォルダは常に除外。フォルダフィルタで隠したフォルダ(末尾"/")も除外
		deactivatedFullFolders.add(MemoHelper.getAppExternalDir(this));
		// For example "deactiveFolderFull_playAudio", one folder per line.
		String savedDeacFullFolders = prefs.getString("deactiveFolderFull_" + mode + st, "");
		if (!savedDeacFullFolders.equals("")) {
			String[] lines = savedDeacFullFolders.split("\n");
			for (int i = 0; i < lines.length; i++) {
				deactivatedFullFolders.add(lines[i]);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Thumbnail loading stops when the screen is left.
		if (listAdapter != null && listAdapter.thumbnailThread != null) {
			listAdapter.thumbnailThread.cancel();
		}
	}
}
