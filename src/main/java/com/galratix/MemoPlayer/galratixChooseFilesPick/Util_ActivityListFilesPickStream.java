/*
 * Shows entry titles that use "::" as a path separator as a drill-down folder list, lets the user
 * check files in the current folder, and writes the checked ones as playlist text files for
 * stream, audio or video play. onCreate reads the saved folder and mode flags from preferences,
 * loads titles and their ids through UrlEntry, then runs buildFolderPaths, validatePath,
 * buildItems and addFileItems in that order. buildItems clears items and adds folders, and
 * addFileItems appends the files, so every rebuild calls the two as a pair. The fields
 * currentPath, entries, knownPaths, folderPaths, urlMap, items and adapter carry state between
 * handlers, and refreshRunnable fills the count labels later through scheduleRefresh. A
 * "tmpLastList_" file in the Pick folder holds the last checked set and is read back on the next
 * start.
 */
package com.galratix.MemoPlayer.galratixChooseFilesPick;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galratix.MemoPlayer.preference.PreferenceHelper;
import com.galratix.MemoPlayer.R;
import com.galratix.MemoPlayer.UrlEntry;
import com.galratix.MemoPlayer.adapter.MemoListAdapter;
import com.galratix.MemoPlayer.galratixUtil.StorageUtil;
import com.galratix.MemoPlayer.state.PopupHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

// 再生リスト（ストリーミング）用のフォルダーツリー

public class Util_ActivityListFilesPickStream extends Activity {

    /**
     * Written to the aFileMediaPath preference by savePrefs; the play button sets it to the chosen
     * item's id, and btnClick_ok clears it to empty before finishing.
     */
    private String mediaPath = ""; 
    private boolean flagWord = false;

    /**
     * Folder path shown in the list, kept ending in "::", for example "::Music::Live::"; a file's
     * full title is currentPath plus a name without "::".
     */
    private String currentPath;
    private ArrayList<String> entries = new ArrayList<String>();  // マーカータイトルの先頭::で仕分け

    /**
     * Rows shown by adapter: folder items from buildItems first, then file items from
     * addFileItems, each group sorted by title.
     */
    private List<FileItem> items;
    private YoutubeFileAdapter adapter;
    private ListView listView;
    private ToggleButton toggleAll;
    private TextView currentPathView;
    private Button loadButton, saveButton;

    /**
     * Set copy of entries; addFileItems accepts a child only when currentPath plus its name is one
     * of these full titles.
     */
    private HashSet<String> knownPaths;
    /**
     * Distinct folder prefixes in first-seen order, with folderPathSet used for quick duplicate
     * checks; both are rebuilt by buildFolderPaths.
     */
    ArrayList<String> folderPaths = new ArrayList<>();
    HashSet<String> folderPathSet = new HashSet<>();
    
    /**
     * streamMode 1 takes precedence over audioMode; together they pick the "Stream", "Audio" or
     * "Video" suffix and the playListStream, playListAudio or playListVideo folders used
     * throughout.
     */
    private boolean audioMode = false;
    private int streamMode = 0;

    /**
     * Intent extra "play", "sleep" or "review"; it selects the titles loaded, the popup behaviour,
     * the save targets and the preference key of the saved folder.
     */
    private String mode = "";

    private Activity activity;                            // ビューの呼び出し用
    private PopupHelper popupHelper;                      // ポップアップ

    private ProgressDialog progressDialog; 					// プログレスダイアログ

    /**
     * Set by showItemPopup: selectedKey is the full title without its leading "::" and
     * selectedValue is that title's id from urlMap; the rename popup shows both.
     */
    private String selectedKey = "";
    private String selectedValue = "";
    private EditText nameEdit; 								// 名前編集用

    /**
     * Row chosen in the load dialog, -1 when none; it drives the highlight and the long-press
     * delete.
     */
    private int selectedIndex = -1;							// 読み込みダイアログで選択中の項目
    /**
     * Filled by loadData from UrlEntry.loadEntries; lookups use currentPath plus a name with its
     * first two characters removed.
     */
    private HashMap<String, String> urlMap = new HashMap<>();	// タイトル→URL

    private Handler handler = new Handler();
    /**
     * Posted with a 100 ms delay once the rename popup has become focusable and been shown again,
     * so the keyboard is requested after the popup is back on screen; removeCallbacks before each
     * post leaves only one pending request.
     */
    private Runnable showKeyboard = new Runnable() {
        @Override
        public void run() {
            // キーボードを表示する
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(nameEdit, 0);
        }
    };

    @Override
    protected void onCreate(Bundle instance) {

        super.onCreate(instance);

        setContentView						(R.layout.util_list_single_choice_for_drilldown_files_pick_stream);
        // プログレスダイアログを閉じる
        if(progressDialog!=null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        activity = this;
        Intent intent = getIntent();
        // mode drives nearly every branch below; flagWord only matters for the review title set in
        // loadData.
        mode = intent.getStringExtra("mode");
        flagWord = intent.getBooleanExtra("flagWord", false);

        progressDialog = new ProgressDialog(this);

		currentPathView = (TextView) 		findViewById(R.id.currentPath);
		toggleAll		 = (ToggleButton) 	findViewById(R.id.togAllList);

		loadButton 		 = (Button) 		findViewById(R.id.btnLoadList);
		saveButton       = (Button) 		findViewById(R.id.btnSaveList);

		// 設定を読み込み ------------------------------------------------------------------------------
        loadPrefs									();

		// loadPrefs has already set currentPath and the mode flags; loadData now fills urlMap and
		// entries, which buildFolderPaths, validatePath and both item builders read.
		loadData									();

		// items must exist before buildItems, which only clears and fills it.
		items = new ArrayList<>						();
		
		// タイトルからフォルダ名を集める
		buildFolderPaths									();
		
		// データの読み込み -------------------------------------------------------------------------
		validatePath								();
		
		// validatePath runs before the first build so a saved folder that no title starts with
		// falls back to the root rather than showing an empty list.
		buildItems									();
		
		// ファイル項目を追加する
		addFileItems								();
        
		// リストのセットアップ -------------------------------------------------------------------------
		adapter = new YoutubeFileAdapter(this, (ArrayList) items) {
			  
			  @Override
			  public View getView(int position, View convertView, ViewGroup parent) {
				  View v = super.getView(position, convertView, parent);
				  
				  // In review mode the row checkbox uses a cross drawable; play and sleep keep the
				  // adapter's own look.
				  if(mode.equals("play") || mode.equals("sleep")) {
				  }
				  else if(mode.equals("review")) {
						CheckBox ckb  = (CheckBox) v.findViewById(R.id.checkbox);
						ckb.setButtonDrawable(R.drawable.my_checkbox_peke);
				  }
				  return v;
			  }
		      // Every check change refreshes the counts and button visibility through
		      // updateButtons.
		      @Override
		      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	  super.onCheckedChanged(buttonView, isChecked);
					updateButtons();
		      }
		      
			  @Override
			  public boolean isEnabled(int position) {
			    
			    // In review mode only folder rows are enabled, so file rows can't be tapped while
			    // folders can still be opened.
			    if(mode.equals("review")) {
			    	if(((FileItem) listView.getItemAtPosition(position)).getFolder()) {
			    		return true;
			    	}
			    	return false;
			    }
			    return super.isEnabled(position);
			  }
		};
		
		//listview読み込み
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);

		listView.setTextFilterEnabled(true);

		// Order matters: autoEnterSingleFolder may move currentPath down, checkAllItems then
		// checks every row of the level finally shown, and updateButtons counts them.
		autoEnterSingleFolder();
		checkAllItems();
		updateButtons();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// クリック時のイベント ----------------------------------------------
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// Opening a folder appends its name plus "::" to currentPath, so "::" and "Music"
            	// give "::Music::"; folders and files are rebuilt for that level, single-folder
            	// levels are skipped downward, and all rows are checked.
            	if(((FileItem) listView.getItemAtPosition(position)).getFolder()) {

            		currentPath = currentPath + items.get(position).getTitle() + "::";
					buildItems();		
					addFileItems();
                    // The adapter is set again and handed the rebuilt list so it shows the new
                    // level.
                    listView.setAdapter(adapter);
					
					adapter.replaceFiles((ArrayList) items);

					autoEnterSingleFolder();
                    checkAllItems();

					updateButtons();									
            	}
            	else if(mode.equals("sleep") || mode.equals("play")) {
					// File rows open the play, rename and delete popup only in play and sleep
					// modes.
					showItemPopup(position);
            	}
				
				updateButtons();
            }
        });

		// Restores the checked set saved by btnClick_ok or the play button, for example
		// "tmpLastList_play_Audio.txt"; it runs last, so it overrides the all-checked state and
		// may move currentPath to the saved list's folder.
		String strM = "Video";
		if(streamMode == 1) {
			strM = "Stream";
		} else if(audioMode) {
			strM = "Audio";
		}
		loadListFile("tmpLastList_" + mode + "_" + strM + ".txt");
		// ---------------------------------------------------------------------------------------
	}

	/**
	 * Refreshes the load button and the status views; in review mode the load and save buttons are
	 * then hidden whatever those updates chose.
	 */
	private void updateButtons() {
		updateLoadButton ();
		updateStatusViews();		
		if(mode.equals("review")) {
			loadButton.setVisibility(View.INVISIBLE);
			saveButton.setVisibility(View.INVISIBLE);			
		}
	}
	
	/**
	 * Rebuilds everything after a rename or delete changed the stored entries, keeping the user's
	 * checks. Checked file titles are remembered first, and rows of the rebuilt level are checked
	 * again by matching title.
	 */
	private void reloadItems() {
		HashSet<String> set = new HashSet<>();

		for(int i=0;i<listView.getCount();i++) {
        	if(!adapter.getItem(i).getFolder() ) {
        		if(adapter.isChecked(i)) {
            		set.add(adapter.getItem(i).getTitle());
            	}
        	}  
        }
		// If the new name holds "::", its last part is also remembered so the renamed item stays
		// checked, e.g. "Live::Intro" adds "Intro".
		if(nameEdit != null && nameEdit.getText().toString().contains("::")) {
			String[] strs = nameEdit.getText().toString().split("::");
			set.add(strs[strs.length-1]);
		}
		
		// データの読み込み -------------------------------------------------------------------------
		loadData									();
		
		items = new ArrayList<>						();
		// タイトルからフォルダ名を集める
		buildFolderPaths									();
		validatePath								();
		buildItems									();
		// ファイル項目を追加する
		addFileItems								();

		// This adapter overrides only onCheckedChanged; reloadItems is reached only from the
		// popup, which opens only in play and sleep modes, where the review overrides from
		// onCreate have no effect.
		adapter = new YoutubeFileAdapter(this, (ArrayList) items) {
		      @Override
		      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	  super.onCheckedChanged(buttonView, isChecked);
					updateButtons();
		      }
		};
		listView.setAdapter(adapter);
		
		// Rows are matched by title only, so a folder sharing a remembered title is checked too.
		for(int i=0;i<adapter.getCount();i++) {
			if(set.contains(adapter.getItem(i).getTitle())) {
				adapter.setChecked(i, true);
			} else {
				adapter.setChecked(i, false);							
			}
		}
		adapter.replaceFiles((ArrayList) items);	
		
		updateButtons();					
	}
	
	/**
	 * Checks the tapped row, then opens a popup for it only when currentPath plus its title starts
	 * with "::" and the rest is a key of urlMap. For example "::Music::" and "Song" give
	 * selectedKey "Music::Song"; the play, rename and delete buttons act on that entry.
	 */
	private void showItemPopup(int position){
		// 項目が選択されていなければチェックする
		if(!adapter.isChecked(position)){
			adapter.setChecked(position, true);
		}
		
		String title = currentPath + items.get(position).getTitle();
		
		// 先頭が::の場合のみ表示する
		if(2 < title.length()){
			// Titles of two characters or fewer, and titles not starting with "::", return here
			// with the row checked but no popup.
			if(title.substring(0,2).equals("::")) {
			} else {
				return;
			}
		} else {
			return;
		}

		selectedKey = title.substring(2);
		
		if(urlMap.containsKey(selectedKey)){
			// At least two characters are needed after "::"; a one-character key found in urlMap
			// still gets no popup.
			if(3 < title.length()){
				
				selectedValue = urlMap.get(selectedKey);	// マップに登録されていればメモリから取り出す
				// mediaPath is set here so savePrefs, called from the play button, stores this
				// item's id.
				mediaPath = selectedValue;
        		popupHelper = new PopupHelper(this.activity);

                LayoutInflater inflater = this.activity.getLayoutInflater();
                View rootView = inflater.inflate(R.layout.popup_edit_onplaylist,null);

                Button btnPlay 		= (Button)rootView.findViewById(R.id.btnPlay);
                Button btnRename 		= (Button)rootView.findViewById(R.id.btnRename);
                
                // 削除はロングタップで行う
                Button btnDelete 	= (Button)rootView.findViewById(R.id.btnDelete);

                // 再生ボタンを押したときのイベントの登録
                btnPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	// ポップアップ画面を閉じる
                        if(popupHelper.getPopupWindow().isShowing()){
                        	popupHelper.getPopupWindow().dismiss();																// ポップアップを閉じる
                            PopupHelper.popupVisible = false;
                        }
                        
                        // Play saves the checked set twice: tmpLastList_<mode>.txt in the mode's
                        // playList folder and tmpLastList_<mode>_<suffix>.txt in its Pick folder,
                        // the second being what onCreate reads back next time.
                        String strM = "Video";
                		if(streamMode == 1) {
                			strM = "Stream";
                		} else if(audioMode) {
                			strM = "Audio";
                		}
                		if(mode.equals("sleep")) {
                			saveList("tmpLastList_sleep.txt",true);
                			saveList("tmpLastList_sleep_" + strM + ".txt",false);
                		} else if(mode.equals("play")) {
                			saveList("tmpLastList_play.txt",true);
                			saveList("tmpLastList_play_" + strM + ".txt",false);
                		}
                		// flagLoadFilesChanged is set before finishing, and savePrefs writes
                		// mediaPath and currentPath with commit before the method returns.
                		PreferenceHelper.putBoolean(activity, "flagLoadFilesChanged", true);
        				savePrefs();
        				
        				// The spinner shows while the activity finishes; onPause dismisses it.
        				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        				progressDialog.setCancelable(true);
        				progressDialog.show();
        				
        				finish();
                    }
                });

                //リネームボタンを押したときのイベントの登録
                btnRename.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	// ポップアップ画面を閉じる
                        if(popupHelper.getPopupWindow().isShowing()){
                        	popupHelper.getPopupWindow().dismiss();																// ポップアップを閉じる
                            PopupHelper.popupVisible = false;
                        }
                        
                        // 名前の変更------------------------------------------------------------------------------

                        // ポップアップを生成
                    	popupHelper = new PopupHelper(Util_ActivityListFilesPickStream.this.activity);

                        // 生成したレイアウトインフレータを取得
                        LayoutInflater inflater = Util_ActivityListFilesPickStream.this.activity.getLayoutInflater();
                        // ポップアップのUIとして、layout popup_edit_url の内容を参照
                        View rootView = inflater.inflate(R.layout.popup_edit_url, null);


                        // ポップアップ中のコントロールに対してイベントを設定
                        Button btn_Cancel = (Button) rootView.findViewById(R.id.btnCancel);
                        Button btn_Separator = (Button) rootView.findViewById(R.id.btnSeparator);
                        Button btn_Save = (Button) rootView.findViewById(R.id.btnSave);

                        // nameEdit is a field so reloadItems can read the new name after Save.
                        nameEdit = (EditText)rootView.findViewById(R.id.etxName);
                        final EditText urlEdit = (EditText)rootView.findViewById(R.id.etxURL);

                        btn_Cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (popupHelper.getPopupWindow().isShowing()) {
                                    popupHelper.getPopupWindow().dismiss(); // ポップアップを閉じる
                                    PopupHelper.popupVisible = false;
                                }
                            }
                        });

                        // 区切りボタンを押したときのイベントの登録
                        btn_Separator.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // 選択範囲を区切り文字に置き換える
                                int start = nameEdit.getSelectionStart();
                                // Replaces the selection with "::", or inserts it at the cursor
                                // when nothing is selected; min and max handle a selection made
                                // right to left.
                                int end = nameEdit.getSelectionEnd();
                                nameEdit.getText().replace(Math.min(start, end),
                                        Math.max(start, end), "::");

                            }
                        });

                        // On first focus the popup becomes focusable and is shown again at the
                        // bottom, sized from screenHeight and screenWidth, so the keyboard can
                        // type into it; the isFocusable check makes this happen once per popup.
                        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (hasFocus) {
                                    if (!popupHelper.isFocusable()) {
                                        popupHelper.setFocusable(true);
                                        popupHelper.setSize(screenHeight(), screenWidth(), screenHeight(), screenWidth());
                                        popupHelper.showAtGravity(Gravity.BOTTOM);
                                        nameEdit.requestFocus();
                                        nameEdit.setMaxHeight(screenHeight() / 3);
                                        popupHelper.setShowDialogOnDismiss(true);
                                        handler.removeCallbacks(showKeyboard);
                                        handler.postDelayed(showKeyboard, 100);
                                    }
                                }
                            }
                        });


                        nameEdit.setText(selectedKey);


                        urlEdit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });

                        urlEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (hasFocus) {
                                    if (!popupHelper.isFocusable()) {
                                        popupHelper.setFocusable(true);
                                        popupHelper.setSize(screenHeight(), screenWidth(), screenHeight(), screenWidth());
                                        popupHelper.showAtGravity(Gravity.BOTTOM);
                                        urlEdit.requestFocus();
                                        urlEdit.setMaxHeight(screenHeight() / 3);
                                        popupHelper.setShowDialogOnDismiss(true);
                                    }
                                }
                            }
                        });

                    	urlEdit.setText(selectedValue); // 編集は不可能にする

                        urlEdit.setFocusable(false);
                        urlEdit.setClickable(false);
                        urlEdit .setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.zero));

                        // An empty name only shows a toast and keeps the popup open; otherwise
                        // UrlEntry.updateEntry is called with the shown id, the new name and
                        // false, and the list is rebuilt.
                        btn_Save.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            	if(nameEdit.getText().toString().equals("")){
			                    	Toast.makeText(getApplicationContext(), getString(R.string.view_popupEditURL_toastPutName), Toast.LENGTH_SHORT).show();                            		
                            	} else {
                            		// ポップアップ画面を閉じる
                                    if(popupHelper.getPopupWindow().isShowing()){
                                    	popupHelper.getPopupWindow().dismiss();																// ポップアップを閉じる
                                        PopupHelper.popupVisible = false;
                                    }

                                    UrlEntry.updateEntry(urlEdit.getText().toString(), nameEdit.getText().toString(), false);

									reloadItems();
                            	}
                            }
                        });
                        
                        // The rename popup replaces the item popup in popupHelper and sits at the
                        // bottom with a portrait height ratio of 0.5.
                        popupHelper.setContentView(rootView);//contentViewをセット
                        popupHelper.setGravity(Gravity.BOTTOM);
                        popupHelper.setPortraitHeightRatio(0.5);
                        popupHelper.showWhenLaidOut(R.id.rlRoot);
                        PopupHelper.popupVisible = true;
                    }
                });


                // 削除ボタン（ロングタップ）のイベントの登録
                btnDelete.setOnLongClickListener(new View.OnLongClickListener() {
                    // Delete needs a long press; it calls UrlEntry.updateEntry with the id, a null
                    // name and true, then rebuilds the list.
                    @Override
                    public boolean onLongClick(View v) {
                    	// 削除-----------------------------------------------------------------------
                    	// ポップアップ画面を閉じる
                        if(popupHelper.getPopupWindow().isShowing()){
                        	popupHelper.getPopupWindow().dismiss();																// ポップアップを閉じる
                            PopupHelper.popupVisible = false;
                        }
                        
                        // 項目からの削除
						UrlEntry.updateEntry(selectedValue, null, true);

						reloadItems();

						// Returning true consumes the long press.
						return true;
                    }
                });

                // The item popup is centred; PopupHelper.popupVisible is a static flag set on each
                // show and cleared on each dismiss in this class.
                popupHelper.setContentView(rootView);//contentViewをセット
                popupHelper.setGravity(Gravity.CENTER);
                popupHelper.setPortraitHeightRatio(0.5);
                popupHelper.showWhenLaidOut(R.id.rlRoot);
                PopupHelper.popupVisible = true;
			}
		}		
	}	
	
	/**
	 * Sets every row, folders included, to the toggle's state, then refreshes the buttons.
	 */
	public void togClick_allList(View view) {
		boolean on = ((ToggleButton) view).isChecked();
		if (on) {
			for(int i=0;i<listView.getCount();i++) {
				adapter.setChecked(i, true);
			}				
		} else {
			for(int i=0;i<listView.getCount();i++) {
				adapter.setChecked(i, false);
			}							
		}
		
		updateButtons();
	}

	/**
	 * Checks all rows and makes sure the toggle shows on; toggling it also calls togClick_allList,
	 * which checks the rows again and refreshes the buttons. A toggle already on is left alone.
	 */
	private void checkAllItems() {
		for(int i=0;i<listView.getCount();i++) {
			adapter.setChecked(i, true);
		}
		toggleAll = (ToggleButton) findViewById(R.id.togAllList);
		if(toggleAll.isChecked() == false) {
			toggleAll.toggle();
			togClick_allList(toggleAll);
		}		
	}
	
	/**
	 * Asks for a list name and saves the checked files into the mode's Pick folder. Any extension
	 * becomes .txt: "mix.m3u" gives "mix.txt", "mix" gives "mix.txt", and ".a" gives ".txt"
	 * because its only dot is at index 0.
	 */
	public void btnClick_saveList(View view) {
		
		final EditText text    	= new EditText	(this);
		new AlertDialog.Builder	(this)
		.setTitle					(this.getString(R.string.alertDialog_listPlayList_playListNameTitle))
		.setView					(text)
		.setPositiveButton			(this.getString(R.string.alertDialog_listPlayList_playListNameOk), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int whichButton) {
				
				String fileName = text.getText().toString();
				
				// 拡張子を.txtにする
				int index = fileName.lastIndexOf('.');
				if(index != -1) {
					fileName = fileName.substring(0, index) + ".txt";
				} else {
					fileName += ".txt";
				}
				
				boolean saved = saveList(fileName,false);

				// After a successful save the load button is shown, since a saved list now exists.
				if (saved){ //保存に成功
					Toast.makeText(getApplicationContext(), getString(R.string.toast_listPlayList_save), Toast.LENGTH_SHORT).show();
					loadButton.setVisibility(View.VISIBLE);
				}
				else {
					Toast.makeText(getApplicationContext(), getString(R.string.toast_listPlayList_noSave), Toast.LENGTH_SHORT).show();
					
				}
			}
		})
		.setNegativeButton(this.getString(R.string.alertDialog_listPlayList_playListNameCancel), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
		.show();
	}
	
	/**
	 * Shows the load button only when the mode's Pick folder holds a file whose name lacks
	 * "tmpLastList_", so the automatic last-list files don't count as saved lists. A null from
	 * listFiles is treated as an empty folder.
	 */
	private void updateLoadButton() {

		List<String> projectList 	= new ArrayList<>();
		
		String dir = "";
		if(streamMode == 1) {
			dir = StorageUtil.getAppDirectory() + "playListStreamPick";
		} else if(audioMode){
			dir = StorageUtil.getAppDirectory() + "playListAudioPick";
		} else {
			dir = StorageUtil.getAppDirectory() + "playListVideoPick";
		}
		
		File currentFolder = new File(dir);
		File[] files = currentFolder.listFiles();
		List<File> fList;
		if(files == null) {
			fList = new ArrayList<>						();
		} else {
			fList		= new ArrayList<File>		(Arrays.asList(files));
		}
		
		for(int i=0;i<fList.size();i++) {
			String title = fList.get(i).getName();
			if(title.contains("tmpLastList_") == false) {
				projectList.add(title);
			}
		}
		
		if(projectList.size() == 0) {
			loadButton.setVisibility(View.INVISIBLE);
		} else {
			loadButton.setVisibility(View.VISIBLE);
		}		
	}
	
	/**
	 * Counts file rows only: with no files the status text and the toggle are hidden, and with
	 * none checked the save and OK buttons are hidden.
	 */
	private void updateStatusViews() {
		
		int nChosen = 0;
		int nAll = 0;
		for(int i=0;i<listView.getCount();i++) {
        	if(!adapter.getItem(i).getFolder() ) {
        		nAll++;
        		if(adapter.isChecked(i)) {
        			nChosen++;
        		}
        	}
        }
		if(nAll == 0) {
			((TextView) findViewById(R.id.txtChosenStatus)).setVisibility(View.INVISIBLE);
			toggleAll.setVisibility(View.INVISIBLE);
		} else {
			((TextView) findViewById(R.id.txtChosenStatus)).setVisibility(View.VISIBLE);
			toggleAll.setVisibility(View.VISIBLE);			
		}
		if(nChosen==0) {
			saveButton.setVisibility(View.INVISIBLE);
			(findViewById(R.id.btnOk)).setVisibility(View.INVISIBLE);
		} else {
			saveButton.setVisibility(View.VISIBLE);
			(findViewById(R.id.btnOk)).setVisibility(View.VISIBLE);			
		}
	}
	
	/**
	 * Writes one line per checked file row found in urlMap, as "<id> |@| <full title>". For path
	 * "::Music::" and title "Song" the key is "::Music::Song", the lookup id "Music::Song". Rows
	 * missing from urlMap, or with a key of three characters or fewer, are skipped.
	 */
	private boolean saveList(String fileName, boolean defaultFolder) {
		
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<listView.getCount();i++) {
        	if(!adapter.getItem(i).getFolder() ) {
        		if(adapter.isChecked(i)) {
            		
    				String key = adapter.getItem(i).getPath() + adapter.getItem(i).getTitle();
            		
            		String id = key.substring(2);
            		
            		if(urlMap.containsKey(id)){
            			if(3 < key.length()){
            				sb.append(urlMap.get(id));
							sb.append(" |@| ");
            			}
            			else continue;
            		}            		
            		else continue;
            		
            		sb.append(key);
            		sb.append("\n");        			
        		}
        	}        	
        }
		
		// No matching rows means nothing is written: a toast is shown and false returned, so
		// callers see the save as failed.
		if(sb.toString() == null || sb.toString().equals("")) {
        	Toast.makeText(getApplicationContext(), this.getString(R.string.toast_listPlayList_noPlayList), Toast.LENGTH_LONG).show();
			return false;
		}
		// defaultFolder picks playListStream, playListAudio or playListVideo instead of the
		// matching Pick folder; the result of StorageUtil.writeTextFile is returned as it is.
		if(streamMode == 1) {
			if(defaultFolder){
				return StorageUtil.writeTextFile("playListStream/" + fileName, sb.toString(), false);
			}		
			else {
				return StorageUtil.writeTextFile("playListStreamPick/" + fileName, sb.toString(), false);
			}		
		} else if(audioMode){
			if(defaultFolder){
				return StorageUtil.writeTextFile("playListAudio/" + fileName, sb.toString(), false);
			}		
			else {
				return StorageUtil.writeTextFile("playListAudioPick/" + fileName, sb.toString(), false);
			}		
		} else {
			if(defaultFolder){
				return StorageUtil.writeTextFile("playListVideo/" + fileName, sb.toString(), false);
			}		
			else {
				return StorageUtil.writeTextFile("playListVideoPick/" + fileName, sb.toString(), false);
			}		
		}
	}

	
	/**
	 * Opens a dialog of the lists in the mode's Pick folder, whose names are the lines of
	 * tmp/forLv.txt read right after StorageUtil.saveFileListing runs for that folder. Tapping a
	 * name loads it at once and keeps the dialog open; the positive button deletes only on long
	 * press. Nothing opens when no lines are read.
	 */
	public void btnClick_loadList(View view) {

		if(streamMode == 1) {
			StorageUtil.saveFileListing("playListStreamPick");	
		} else if(audioMode){
			StorageUtil.saveFileListing("playListAudioPick");
		} else {
			StorageUtil.saveFileListing("playListVideoPick");
		}
		
		String lines [] = StorageUtil.readFileLines("tmp/forLv.txt");
		if (lines == null || lines.length < 1) {
			return;
		}
		
		// Reset so no row is highlighted when the dialog opens.
		selectedIndex = -1;
		
	    AlertDialog.Builder alertDialogBuilder;
		
	      // アラートダイアログのタイトルを作成
	      LayoutInflater inflater = getLayoutInflater();
	      View customView = inflater.inflate(R.layout.alertdialog_custom_title,(ViewGroup) findViewById(R.id.layout_root));
	      TextView title = (TextView) customView.findViewById(R.id.title);
	      title.setText(this.getString(R.string.alertDialog_playList_title));

			// アラートダイアログのアダプタは独自に作る
			MemoListAdapter lvAdapter = new MemoListAdapter(this, lines) {
				// The row at selectedIndex is drawn in dark yellow, every other row in dark gray.
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					TextView text = (TextView) view.findViewById(R.id.txt);
					if (position == selectedIndex) {
						text.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.darkYellowNoA));
					} else {
						text.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.darkGrayNoA));
					}
					return view;
				}
			};
		
	      // メッセージダイアログの設定
	      alertDialogBuilder = new AlertDialog.Builder(this);

	      // カスタムタイトトルをアラートダイアログに設定
	      alertDialogBuilder.setCustomTitle(customView).setCustomTitle(customView)
			.setSingleChoiceItems(
				lvAdapter,
				selectedIndex,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Loading happens on each tap, and notifyDataSetChanged redraws the
						// highlight for the new selection.
						selectedIndex = which;

						// 選択後の要素番号を取得・処理
						String selectedText = lines[which];
						
						loadListFile(selectedText);
						
						lvAdapter.notifyDataSetChanged();
					}
				}
			)
			.setPositiveButton(this.getString(R.string.view_alertDialog_memolist_delete), null) // リスナーは表示後に設定する

			// Cancel
			.setNegativeButton(this.getString(R.string.view_alertDialog_memolist_close), null);

	      // アラートダイアログ インスタンスを生成
	      final AlertDialog dialog = alertDialogBuilder.create();

	    // The positive button exists only after show, so its listeners are replaced here; the
	    // empty click listener stops a tap from closing the dialog.
	    dialog.show();

	    // ここでダイアログのボタンを取得します
	    Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            
        // タップではダイアログを閉じない
	    button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 空にする
			}
        });
	    // Long press deletes the selected list file from the Pick folder, marks its entry in lines
	    // as "deleted", redraws the list and refreshes the load button and status views. With no
	    // selection nothing happens.
	    button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // ロングタップで選択中のリストを削除する
            	if(lines != null && (-1 < selectedIndex && selectedIndex < lines.length)) {
    				String title = lines[selectedIndex];
    				lines[selectedIndex] = "deleted";

					String strPath = "";
    				if(streamMode == 1) {
						strPath = StorageUtil.getAppDirectory() + "playListStreamPick/" + title;
					} else if(audioMode){
						strPath = StorageUtil.getAppDirectory() + "playListAudioPick/" + title;
					} else {
						strPath = StorageUtil.getAppDirectory() + "playListVideoPick/" + title;						
					}
    				File file = new File(strPath);
    				if(file.exists()) {
    					file.delete();
    				}
                    lvAdapter.notifyDataSetChanged();
        			updateLoadButton();
        			updateStatusViews();
            	}

                return true; // ロングタップイベントを処理する
			}
        });	
	
	}
	
	/**
	 * Reads a list from the mode's Pick folder and applies it: the first line's title gives the
	 * folder, e.g. "id |@| ::Music::Song" sets currentPath to "::Music::". Every line's last title
	 * part is collected, rows whose title is in that set are checked and all others unchecked. A
	 * missing or empty file changes nothing.
	 */
	private void loadListFile(String selectedText) {
		
	    String fileName = ""; 
		
		if(streamMode == 1) {
			fileName = "playListStreamPick/" + selectedText;
		} else if(audioMode){
			fileName = "playListAudioPick/" + selectedText;
		} else {
			fileName = "playListVideoPick/" + selectedText;		
		}
	    
		String [] lines = StorageUtil.readFileLines(fileName);

		// データが空の場合には何もしない
		if(lines == null || lines.length == 0) return;
		
		// 正常に読み込まれたのでリストを絞り込み、表示もそれに合わせる---
		
		// １行目でパスを取得して更新する
		String firstLine = lines[0];
    	String [] titlePath;
        // The -1 limit keeps empty trailing parts, so only a line with exactly one " |@| "
        // separator yields a path.
        titlePath = firstLine.split(" \\|@\\| ",-1);
		int k = 0;
		String path = "";
		if(titlePath.length==2) {
			path = titlePath[1];
			k = path.lastIndexOf("::");			
			// A path without "::" leaves currentPath as it was.
			if(-1 < k) {
				currentPath = path.substring(0,k+2);
			}
		}
		// Only the items are rebuilt; folderPaths and entries stay as loaded and the new path is
		// not validated.
		buildItems									();
		addFileItems								();
        
        listView.setAdapter(adapter);
		
		HashSet<String> set = new HashSet<>();
		for(int i=0;i<lines.length;i++) {
			// A line that fails the format adds an empty string to the set.
			String tmp = "";
			titlePath = lines[i].split(" \\|@\\| ",-1);
			if(titlePath.length==2) {
				path = titlePath[1];
				k = path.lastIndexOf("::");			
				if(-1 < k) {
					tmp = path.substring(k+2);
				}
			}
			if(!set.contains(tmp)) {
				set.add(tmp);
			}
		}
		
		for(int i=0;i<adapter.getCount();i++) {
			if(set.contains(adapter.getItem(i).getTitle())) {
				adapter.setChecked(i, true);
			} else {
				adapter.setChecked(i, false);							
			}
		}
		adapter.replaceFiles((ArrayList) items);	
		
		updateButtons();
		// Counts are refreshed after the current message so they use the rebuilt items.
		scheduleRefresh();
	}
	
	// ---------------------------------------------------------------------------------------
	
    public void loadData() {
		// urlMap maps each entry's title to its youtubeId, cleared first so removed entries don't
		// linger.
		List<UrlEntry> urlDataList = UrlEntry.loadEntries(null);
		urlMap.clear();
		for(int i=0;i<urlDataList.size();i++) {
			urlMap.put(urlDataList.get(i).title, urlDataList.get(i).youtubeId);
		}

    	// Review mode takes titles from loadEntriesForMemos with flagWord, other modes from
    	// loadPrefixedTitles; knownPaths copies them before nulls are removed from both.
    	if(mode.equals("review")) {
			entries = UrlEntry.loadEntriesForMemos(flagWord);
    	} else {
    		entries = UrlEntry.loadPrefixedTitles();
    	}    	
    	knownPaths = new HashSet<>(entries);
		entries.removeAll(Collections.singleton(null));
		knownPaths.removeAll(Collections.singleton(null));
    }

    /**
     * Descends while the level shows exactly one item and it is a folder, at most 10 levels; a
     * root holding only "Music", which holds only "Live", ends at "::Music::Live::". Each step
     * rebuilds, rechecks and refreshes like a folder tap, and counts are refreshed once at the
     * end.
     */
    private void autoEnterSingleFolder() {
        // フォルダ１個だけの場合にはフォルダ内に入る
        int maxLoop = 10;
        int countLoop = 0;
        while(items.size() == 1 && items.get(0).getFolder() && countLoop < maxLoop) {
            countLoop++;
            currentPath = currentPath + items.get(0).getTitle() + "::";
            buildItems();
            addFileItems();
            listView.setAdapter(adapter);
            adapter.replaceFiles((ArrayList) items);

            checkAllItems();
            updateButtons();
        };
        scheduleRefresh();
    }

    /**
     * Climbs while the level is not the root and shows only one folder, since such a level offers
     * just that one way down. btnClick_parent calls this method again, so the climb nests one call
     * per level, each with its own counter of up to 10.
     */
    private void goUpWhileSingle() {
        Integer maxLoop = 10; // 無限ループを防ぐ為に必要
        int countLoop = 0;
        while((items.size() == 1)
                && ( currentPath.equals("::") == false)
                && items.get(0).getFolder()
                && countLoop < maxLoop) {

            countLoop++;

            btnClick_parent(null);
        };
        scheduleRefresh();
    }

	/**
	 * Reads the mode flags and the folder saved for this mode and type under a key such as
	 * "folderFilterCurrentPath_FilesPick_playAudio", with the root "::" as default. A path lacking
	 * the trailing separator gets one: "::Music" becomes "::Music::".
	 */
	private void loadPrefs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		streamMode = prefs.getInt					("iFlagStream", 0);
		audioMode = prefs.getBoolean				("flagAudio", false);

		String strM = "Video";
		if(streamMode == 1) {
			strM = "Stream";
		} else if(audioMode) {
			strM = "Audio";
		}

        currentPath = prefs.getString("folderFilterCurrentPath_FilesPick_" + mode + strM, "::");		// 現在表示中のパス
        if(currentPath.substring(currentPath.length()-2).equals("::") == false) {
            currentPath += "::";
        }
	}
	
	///// タイトル文字列の読み込み
	public void buildFolderPaths() {
		// 読み直しの度に作り直す（無くなったフォルダを残さない）
		folderPaths.clear();
		folderPathSet.clear();
		// Reads entries, so loadData must run first; buildItems and updateFolderCounts then read
		// the result.
		for(int i=0;i<entries.size();i++) {
			String title = entries.get(i);
			// Entries that have no marker prefix are skipped. folderPathSet keeps folderPaths free of
			// duplicates while folderPaths keeps the order in which prefixes were first seen.
			String prefix = UrlEntry.markerPrefix(title);
			if(prefix == null) continue;
			if(folderPathSet.contains(prefix) == false) {
				folderPaths.add(prefix);
				folderPathSet.add(prefix);
			}
		}
		folderPaths.removeAll(Collections.singleton(null));
		folderPathSet.removeAll(Collections.singleton(null));
	};
	
	/**
	 * Fills items with the folders directly under currentPath, taken from folderPaths, and shows
	 * the path in the header. A set keeps one row per name: "::A::B::C::" and "::A::B::D::" both
	 * give "B" at "::A::". Each folder starts with status "?/?" until updateFolderCounts replaces
	 * it. The list is cleared first, so addFileItems must follow to add the files.
	 */
	public void buildItems() {
		
		int currentPathLengthInt = currentPath.length();
		int i;
		String folderPath;
		
		HashSet<String> set = new HashSet<>();
		
		if(!items.isEmpty()) {
			items.clear						();
		}	
		
		currentPathView.setText(currentPath);
		
		// -------------------------------------------------------------------------------------------
		
		for(i=0;i<folderPaths.size();i++) {
			folderPath = folderPaths.get(i);

			// Only folder paths strictly longer than currentPath that start with it are considered,
			// and every one is expected to hold another "::" after the prefix. For example, with
			// currentPath "::A::" and folder path "::A::B::", rest is "B::" and the folder name is "B".
			if(folderPath.length() > currentPathLengthInt && currentPath.equals(folderPath.substring(0, currentPathLengthInt))) {
				
				String rest = folderPath.substring(currentPathLengthInt);
				// indexOf returns -1 when the rest has no "::", and substring(0, -1) then throws.
				// The folderPaths list only holds marker prefixes from markerPrefix, which this code
				// relies on to keep that trailing separator.
				String folderName = rest.substring(0, rest.indexOf("::"));

				if(!set.contains(folderName)) {
					set.add(folderName);

					FileItem fileItem = new FileItem			();
					
					fileItem.setTitle 		(folderName);
					fileItem.setFolder 	    (true);
					fileItem.setStatus  	("?/?");
					fileItem.setPath    	("");					
					
					items.add				(fileItem);
				}				
			}
		}
		
	    //sort --------------------------------------------
	    Collections.sort(items, new Comparator<FileItem>() {            
	        // String.compareTo orders by character code, so capitals sort before lowercase.
	        public int compare(FileItem img1, FileItem img2) {
	            return img1.getTitle().compareTo(img2.getTitle());
	        }            
	    });		    
	}

    /**
     * Keeps currentPath only if at least one entry starts with it, otherwise returns to the root;
     * a saved "::Old::" that no title starts with becomes "::".
     */
    private void validatePath() {
        // 有効なパスのチェック
        String savedPath = this.currentPath;
        // The null and short-path check runs after savedPath has been captured. The prefix loop below
        // still uses the old value, so a null currentPath throws there before the reset to "::"
        // can matter.
        if (this.currentPath == null || this.currentPath.length() < 2) {
            this.currentPath = "::";
        }

        boolean isValid = false;
        for (int i = 0; i < entries.size(); i++) {
            String entry = entries.get(i);
            // An entry shorter than the path can't start with it and is skipped before substring.
            if (entry.length() < savedPath.length()) continue;
            if (entry.substring(0, savedPath.length()).equals(savedPath)) {
                isValid = true;
                break;
            }
        }
        if (isValid == false) {
            this.currentPath = "::";
        }
    }
	
	/**
	 * Stores the chosen media path and the current folder under the per-mode key that loadPrefs
	 * reads, using commit so both are written before the method returns.
	 */
	private void savePrefs() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		
		String strM = "Video";
		if(streamMode == 1) {
			strM = "Stream";
		} else if(audioMode) {
			strM = "Audio";
		}
		
        prefsEditor.putString						("aFileMediaPath", mediaPath);							// 選択したメディアのパス
        prefsEditor.putString						("folderFilterCurrentPath_FilesPick_" + mode + strM, currentPath);  // 現在表示中のフォルダ階層の状態

        prefsEditor.commit							();
	}

	 @Override
	 public void onPause() {
	        super.onPause();
	        // プログレスダイアログを解除
	        if(progressDialog!=null && progressDialog.isShowing()) {
	        	progressDialog.dismiss();
	        }
	        // The pending count refresh is dropped and the state saved, so leaving the activity by
	        // any route that pauses it, including finish from OK or play, stores currentPath.
	        handler.removeCallbacks(refreshRunnable); // まだ実行待ちの更新を取り消し
	        savePrefs();
	    }

	/**
	 * Drops the last folder: "::A::B::" loses its final "::" to give "::A::B", the last "::" is
	 * then at index 3, and cutting after it gives "::A::". The root "::" is left unchanged.
	 */
	public void goParent() {
		// 上の階層に移動
        if(currentPath.length() > 2) {
            currentPath = currentPath.substring(0, currentPath.length() - 2);
            int k = currentPath.lastIndexOf("::");
            currentPath = currentPath.substring(0, k + 2);
        }
	}
    
    /**
     * Appends the files directly under currentPath. indexOf accepts the path anywhere in an entry,
     * but the knownPaths check rebuilds currentPath plus the remaining name and finds it only when
     * the entry really begins with currentPath. A remaining name with "::" lies deeper and is
     * skipped. Each file keeps currentPath as its path and takes its id from urlMap under the full
     * title minus its first two characters, e.g. "::A::Song" looks up "A::Song".
     */
    public void addFileItems() {

		int i;

    	List<String> childNames = new ArrayList						<>();
    	
		//指定したパスの子となっているファイルを全て取得し、アイテムに補填する
		for(i=0;i<entries.size();i++) {
	        if((-1 < entries.get(i).indexOf(currentPath)) && (currentPath.length() < entries.get(i).length())) {

				String childName = entries.get(i).substring(currentPath.length());
	        	//直下の子のみ取得
				if(childName.indexOf("::") < 0) {	 
					childNames.add(childName);
				}
	        }
		}					
		
		childNames.removeAll(Collections.singleton(null));	
		
		List<FileItem> fileItems = new ArrayList						<>();		
		
		for(i=0;i<childNames.size();i++) {

			if(knownPaths.contains(currentPath + childNames.get(i)) == false) {
				continue; // 未登録ファイルは表示しない
			}
						
			FileItem fileItem 	= new FileItem			();
			
			fileItem.setTitle 	(childNames.get(i));
			fileItem.setFolder  (false);
			fileItem.setPath    (currentPath);
			
    		String key = currentPath + childNames.get(i);
    		String id = key.substring(2);
    		
    		// Files with no id in urlMap are still listed, just without a url.
    		if(urlMap.containsKey(id)){
    			if(3 < key.length()){
    				fileItem.setUrl(urlMap.get(id));
    			}

    		}
    		
    		fileItems.add(fileItem);
		}
		
        //sort --------------------------------------------
        Collections.sort(fileItems, new Comparator<FileItem>() {            
            public int compare(FileItem img1, FileItem img2) {
                return img1.getTitle().compareTo(img2.getTitle());
            }            
        });	
		// Files go after the folders from buildItems, each group sorted on its own.
		items.addAll					(fileItems);		
    }  

	/**
	 * Saves the checked set and closes. Play and sleep save to both the mode's playList folder and
	 * its Pick folder; review saves only to the Pick folder and sets flagReviewMemoPickStream.
	 * mediaPath is cleared first so savePrefs in onPause stores an empty media path.
	 */
	public void btnClick_ok(View view) {

        mediaPath = "";
		PreferenceHelper.putBoolean(activity, "flagLoadFilesChanged", true);
		
		String strM = "Video";
		if(streamMode == 1) {
			strM = "Stream";
		} else if(audioMode) {
			strM = "Audio";
		}
		
		if(mode.equals("sleep")) {
			saveList("tmpLastList_sleep.txt",true);
			saveList("tmpLastList_sleep_" + strM + ".txt",false);
		} else if(mode.equals("play")) {
			saveList("tmpLastList_play.txt",true);
			saveList("tmpLastList_play_" + strM + ".txt",false);			
		} else {
			saveList("tmpLastList_review_" + strM + ".txt", false); 
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor prefsEditor2 = prefs.edit();
			prefsEditor2.putBoolean("flagReviewMemoPickStream", true);
			prefsEditor2.commit();
		}

		finish();
	}

    /**
     * Moves one level up and rebuilds, keeps climbing while the level shows only one folder, then
     * rechecks every row. Nothing happens at the root. view isn't read, which lets goUpWhileSingle
     * pass null.
     */
    public void btnClick_parent(View view) {
        if(currentPath.length() > 2){

        	goParent();

        	// 上の階層に移動
        	buildItems();
        	addFileItems();

            listView.setAdapter(adapter);

            adapter.replaceFiles((ArrayList) items);

            // フォルダが1つだけの場合はさらに上に移動する
            goUpWhileSingle();

            checkAllItems();
            updateButtons();
        }
    }

	/**
	 * Removing a pending run before posting merges several calls into one refresh, and the zero
	 * delay defers it until after the current message, when the adapter holds the rebuilt items.
	 */
	public void scheduleRefresh() {
		handler.removeCallbacks(refreshRunnable);
		handler.postDelayed(refreshRunnable, 0);
	}

	/** 各フォルダの配下にあるフォルダ数を計算し、フォルダの状態欄に表示する */
	public void updateFolderCounts(){
		// For each row, counts the folderPaths strictly longer than currentPath plus title plus
		// "::" that begin with it, at any depth. With currentPath "::" and folder "A", the paths
		// "::A::", "::A::B::" and "::A::B::C::" give 2, since "::A::" itself is not longer.
		for(int i=0;i < items.size(); i++){
			String targetPath = items.get(i).getTitle() + "::";
			targetPath = currentPath + targetPath;
			int targetPathLength = targetPath.length();
			int itemCount = 0;
			for(int j=0;j<folderPaths.size();j++){
				String entry = folderPaths.get(j);
				if(targetPathLength < entry.length() ){
					if(targetPath.equals(entry.substring(0, targetPathLength))){
						itemCount++;
					}
				}
			}
			// Only folders show this count. It is the number of folder paths under the folder, not
			// the number of files.
			if(items.get(i).getFolder()) {
				items.get(i).setStatus(getString(R.string.view_txtActivityListFilesPick_folder, itemCount));
			}
		}
	}

	/** 各アイテムについて、その配下にある項目数を計算し、詳細表示に設定する */
	public void updateCountLabels() {
		// Every row, files included, gets a count covering all depths: with trimmed entries "A::x"
		// and "A::B::y", a row titled "A" gets 2. The wording is chosen by streamMode first, then
		// audioMode.
		ArrayList<String> subPaths = new ArrayList<>();
		int basePathLength = currentPath.length();
		for (int p = 0; p < entries.size(); p++) {
			String entry = entries.get(p);
			// Entries are first trimmed to the part after currentPath. Each item is then counted
			// against the subPaths that start with "title::".
			if (entry.length() < basePathLength) continue;
			if (currentPath.equals(entry.substring(0, basePathLength))) {
				subPaths.add(entry.substring(basePathLength)); // basePath以降を保存
			}
		}

		for (int i = 0; i < items.size(); i++) {
			String targetPath = items.get(i).getTitle() + "::";
			int targetPathLength = targetPath.length();
			int itemCount = 0;
			for (int p = 0; p < subPaths.size(); p++) {
				String entry = subPaths.get(p);
				if (targetPathLength < entry.length()) {
					if (targetPath.equals(entry.substring(0, targetPathLength))) {
						itemCount++;
					}
				}
			}
			if (streamMode == 1) {
				items.get(i).setDetail(getString(R.string.view_txtActivityListFilesPick_stream, itemCount));
			} else if (audioMode) {
				items.get(i).setDetail(getString(R.string.view_txtActivityListFilesPick_audio, itemCount));
			} else {
				items.get(i).setDetail(getString(R.string.view_txtActivityListFilesPick_video, itemCount));
			}
		}
	}

	/**
	 * Runs through handler: folder counts first, then entry counts, each followed by
	 * notifyDataSetChanged so the rows redraw.
	 */
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			// 件数などを更新
			updateFolderCounts();
			adapter.notifyDataSetChanged();
			updateCountLabels();
			adapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Uses the root layout's current width when that view exists, else the display width; below
	 * HONEYCOMB_MR2 Display.getWidth is used, since getSize isn't available there.
	 */
	private int screenWidth() {

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = null;
		RelativeLayout rlRoot = (RelativeLayout) findViewById(R.id.rlRoot);

		if (rlRoot == null) {

			d = wm.getDefaultDisplay();

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
				return d.getWidth();
			} else {
				Point point = new Point();
				d.getSize(point);
				return point.x;
			}
		} else {
			return rlRoot.getWidth();
		}
	}

	/**
	 * Same lookup as screenWidth, for the height; the popups take their size from it and cap the
	 * edit fields at a third of it.
	 */
	private int screenHeight () {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = null;
		RelativeLayout rlRoot = (RelativeLayout) findViewById(R.id.rlRoot);

		if (rlRoot == null) {

			d = wm.getDefaultDisplay();

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {

				return d.getHeight();

			} else {

				Point point = new Point();
				d.getSize(point);

				return point.y;
			}
		} else {
			return rlRoot.getHeight();
		}
	}	
}
