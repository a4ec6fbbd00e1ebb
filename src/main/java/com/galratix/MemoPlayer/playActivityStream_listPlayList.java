/*
 * Shows the stored media entries as a sorted, checkable list so the user can choose which ones to
 * play. Checked rows can be saved to a temporary or named text file, and saved lists can be loaded
 * back or deleted. Rows can be renamed or removed through popups. The list adapter, the ListView
 * and uncheckedPaths are shared by every handler. uncheckedPaths is restored from
 * SharedPreferences in onCreate, updated by savePlayList and written back by savePreferences just
 * before the activity finishes. Each file and preference key is chosen by the Intent's "mode"
 * extra ("sleep" or "play") and by the media kind: Stream, Audio or Video.
 */
package com.galratix.MemoPlayer;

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
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galratix.MemoPlayer.preference.PreferenceHelper;
import com.galratix.MemoPlayer.galratixUtil.StorageUtil;
import com.galratix.MemoPlayer.state.PopupHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * The media kind picks one of three storage folders: playListStream when streamMode is 1,
 * otherwise playListAudio or playListVideo according to audioMode. Every save, load, listing and
 * delete follows the same rule.
 */
public class playActivityStream_listPlayList extends Activity {

	private ListView listView;
	private ProgressDialog progressDialog;
	private Button saveListButton;
	private Button loadListButton;
	private ToggleButton selectAllToggle;
	private PopupHelper popup;
	/**
	 * Filled by UrlEntry.loadEntries with deactivatedFullFolders as its argument.
	 * refreshListRunnable copies it into MediaItems and then clears it, so each caller reloads it
	 * before posting that runnable.
	 */
	private List<UrlEntry> playListEntries;
	private Activity activity;
	private YoutubeListAdapter listAdapter;
	/**
	 * Paths the user left unchecked. When the list is built, every row whose path matches one
	 * exactly is shown unchecked. The list is restored per mode and media kind in loadPreferences
	 * and persisted in savePreferences.
	 */
	private List<String> uncheckedPaths = new ArrayList<String>();
	private ArrayList<String> deactivatedFolders = new ArrayList<String>();
	/**
	 * Passed to UrlEntry.loadEntries. loadPreferences puts the app's external directory first,
	 * then the saved lines.
	 */
	private ArrayList<String> deactivatedFullFolders = new ArrayList<String>();
	/**
	 * Zero still posts the first list build to a later message-loop pass, after onCreate has
	 * returned.
	 */
	private static final int FETCH_DELAY = 0;
	/**
	 * Milliseconds to wait after a new adapter is attached before the rows are repainted by
	 * invalidateViewsRunnable.
	 */
	private static final int FETCH_DELAY_LONG = 500;
	private Handler handler = new Handler();
	/**
	 * Read from the launching Intent. It must not be null, because equals is called on it. Values
	 * other than "sleep" or "play" skip the temporary save and the unchecked-path preference.
	 */
	private String mode = "";
	private boolean audioMode = false;
	private int streamMode = 0;
	private String selectedPath = "";
	private String selectedTitle = "";
	/**
	 * Written to the "aFileMediaPath" preference. A row click sets it to that row's path, and the
	 * OK button clears it to "".
	 */
	private String currentFilePath = "";
	/**
	 * Rebuilds the whole list. It converts the entries to MediaItems, sorts them, installs a new
	 * adapter and click handler, updates button visibility and reapplies the checked state.
	 */
	private Runnable refreshListRunnable = new Runnable() {
		@Override
		public void run() {
			// Each entry's id becomes the item path and its title is kept. The 0 passed in is not
			// used anywhere else here.
			List<MediaItem> items = new ArrayList<>();
			for (int i = 0; i < playListEntries.size(); i++) {
				items.add(MediaItem.createWithTitle(playListEntries.get(i).youtubeId, 0, playListEntries.get(i).title));
			}
			// Cleared once copied, so running this runnable again without reloading
			// playListEntries would build an empty list.
			playListEntries.clear();
			final Comparator<MediaItem> mediaComparator = new Comparator<MediaItem>() {

				@Override
				public int compare(MediaItem lhs, MediaItem rhs) {
					// Titles containing "::" are filed under folders. When only one side has a
					// folder, that side gets "::" prefixed. Since ':' (0x3A) sorts below letters,
					// "Music::song" vs "apple" compares "::Music::song" with "apple" and the
					// folder item comes first. A plain title starting with a digit, such as
					// "0intro", still sorts ahead of it.
					if (lhs.title.contains("::")) {
						if (rhs.title.contains("::")) {
							return lhs.title.compareTo(rhs.title);
						} else {
							// Prefixing only the side with a folder keeps the comparison
							// symmetric: comparing (a, b) and (b, a) uses the same transformed
							// strings with sides swapped.
							return ("::" + lhs.title).compareTo(rhs.title);
						}
					} else {
						if (rhs.title.contains("::")) {
							return lhs.title.compareTo("::" + rhs.title);
						} else {
							return lhs.title.compareTo(rhs.title);
						}
					}
				}

			};
			Collections.sort(items, mediaComparator);
			// Construct the new master adapter
			listAdapter = new YoutubeListAdapter(activity,
					items) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					TextView tvAdapter = (TextView) view.findViewById(R.id.title);
					TextView tvAdapterPath = (TextView) view.findViewById(R.id.path);
					// Splits a folder title for display. For "Rock::Live::Track1", lastSeparator
					// is 10, so the path line gets " ::Rock::Live::" appended and the title shows
					// "Track1". A title ending in "::", such as "A::", splits to one part because
					// trailing empty strings are dropped, so it is shown unchanged.
					String[] listFolders = tvAdapter.getText().toString().split("::");
					int lastSeparator = tvAdapter.getText().toString().lastIndexOf("::");
					if (1 < listFolders.length) {
						tvAdapterPath.setText(tvAdapterPath.getText() + " ::" + tvAdapter.getText().toString().substring(0, lastSeparator + 2));
						tvAdapter.setText(listFolders[listFolders.length - 1]);
					}
					return view;
				}
			};
			// With no rows there is nothing to save or select, so both controls are hidden.
			if (listAdapter.isEmpty() == true) {
				saveListButton.setVisibility(View.INVISIBLE);
				selectAllToggle.setVisibility(View.INVISIBLE);
			} else {
				saveListButton.setVisibility(View.VISIBLE);
				selectAllToggle.setVisibility(View.VISIBLE);
			}
			updateLoadButtonVisibility();
			// The "no media" toast appears only when there are neither rows nor saved lists to
			// load.
			if (loadListButton.getVisibility() == View.INVISIBLE &&
					saveListButton.getVisibility() == View.INVISIBLE) {
				Toast.makeText(getApplicationContext(), getString(R.string.toast_listPlayList_noMedia),
						Toast.LENGTH_SHORT).show();
			}
			// Looked up here and not in onCreate because this runnable is what first attaches the
			// adapter.
			listView = (ListView) findViewById(R.id.listView);
			listView.setAdapter(listAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
					// Clicking a row always leaves it checked before the row popup opens. The
					// row's path and title are stored in fields that the popup's handlers read
					// later.
					if (!listAdapter.isChecked(position)) {
						listAdapter.setChecked(position, true);
					}
					currentFilePath =  listAdapter.getItem(position).path;
					selectedPath =  listAdapter.getItem(position).path;
					selectedTitle =  listAdapter.getItem(position).title;
					popup = new PopupHelper(activity);
					View ll = activity.getLayoutInflater().inflate(
							R.layout.popup_edit_onplaylist, null);
					final Button btnPlay = (Button) ll
							.findViewById(R.id.btnPlay);
					final Button btnRename = (Button) ll
							.findViewById(R.id.btnRename);
					final Button btnDelete = (Button) ll
							.findViewById(R.id.btnDelete);
					btnPlay.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (popup.getPopupWindow().isShowing()) {
								popup.getPopupWindow().dismiss();
								PopupHelper.popupVisible = false;
							}
							// Play saves the checked rows to the mode's temporary list, flags the
							// change, persists unchecked paths and currentFilePath, shows a
							// spinner, then finishes. It is the same sequence as btnClick_ok,
							// except that currentFilePath keeps the clicked row's path.
							if (mode.equals("sleep")) {
								savePlayList("tmpLastList_sleep.txt");
							} else if (mode.equals("play")) {
								savePlayList("tmpLastList_play.txt");
							}
							PreferenceHelper.putBoolean(activity,
									"flagLoadFilesChanged", true);
							savePreferences();

							progressDialog
									.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							progressDialog.setCancelable(true);
							progressDialog.show();
							handler.postDelayed(finishRunnable, 0);
						}

					});
					btnRename.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (popup.getPopupWindow().isShowing()) {
								popup.getPopupWindow().dismiss();
								PopupHelper.popupVisible = false;
							}
							// The row popup has just been dismissed, and a new PopupHelper
							// replaces the popup field, so later dismiss calls and the back key
							// act on the rename popup.
							popup = new PopupHelper(activity);

							View ll = activity.getLayoutInflater().inflate(
									R.layout.popup_edit_url, null);
							Button btnCancel = (Button) ll
									.findViewById(R.id.btnCancel);
							Button btnSeparator = (Button) ll
									.findViewById(R.id.btnSeparator);
							Button btnSave = (Button) ll
									.findViewById(R.id.btnSave);
							final EditText nameTxt = (EditText) ll
									.findViewById(R.id.etxName);
							final EditText pathTxt = (EditText) ll
									.findViewById(R.id.etxURL);

							btnCancel.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									if (popup.getPopupWindow().isShowing()) {
										popup.getPopupWindow().dismiss();
										PopupHelper.popupVisible = false;
									}
								}

							});
							btnSeparator.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									// Selection start can lie after end when text is selected
									// backwards, so min and max order the range before replacing
									// it. With no selection both are the cursor, and "::" is
									// simply inserted.
									int start = nameTxt.getSelectionStart();
									int end = nameTxt.getSelectionEnd();

									// Replace the current selection with the folder separator
									nameTxt.getText().replace(Math.min(start, end),
											Math.max(start, end), "::");
								}

							});
							nameTxt.setOnFocusChangeListener(new OnFocusChangeListener() {

								@Override
								public void onFocusChange(View v, boolean hasFocus) {
									// On first focus the popup is made focusable and re-shown at
									// full root size so the keyboard can type into it. The
									// isFocusable check makes this happen once per popup.
									if (hasFocus) {
										if (!popup.isFocusable()) {
											popup.setFocusable(true);
											popup.setSize(getScreenHeight(), getScreenWidth(),
													getScreenHeight(), getScreenWidth());
											popup.showAtGravity(Gravity.BOTTOM);
											nameTxt.requestFocus();
											nameTxt.setMaxHeight(getScreenHeight() / 3);
											popup.setShowDialogOnDismiss(true);
										}
									}
								}

							});
							// Prefilled with the full title, including any "::" folder prefix, so
							// the user edits the folder as well.
							nameTxt.setText(selectedTitle);
							pathTxt.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
								}

							});
							pathTxt.setOnFocusChangeListener(new OnFocusChangeListener() {

								@Override
								public void onFocusChange(View v, boolean hasFocus) {
									if (hasFocus) {
										if (!popup.isFocusable()) {
											popup.setFocusable(true);
											popup.setSize(getScreenHeight(), getScreenWidth(),
													getScreenHeight(), getScreenWidth());
											popup.showAtGravity(Gravity.BOTTOM);
											pathTxt.requestFocus();
											pathTxt.setMaxHeight(getScreenHeight() / 3);
											popup.setShowDialogOnDismiss(true);
										}
									}
								}

							});
							// The path is the key passed to UrlEntry.updateEntry, so it is shown
							// but made non-focusable and non-clickable.
							pathTxt.setText(selectedPath);
							pathTxt.setFocusable(false);
							pathTxt.setClickable(false);
							pathTxt.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.zero));

							btnSave.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									// An empty name is refused with a toast, and the popup stays
									// open.
									if (nameTxt.getText().toString().equals("")) {
										Toast.makeText(getApplicationContext(),
												getString(R.string.view_popupEditURL_toastPutName),
												Toast.LENGTH_SHORT).show();
									} else {
										if (popup.getPopupWindow().isShowing()) {
											popup.getPopupWindow().dismiss();
											PopupHelper.popupVisible = false;
										}
										// Renames the entry under its path, with false as the
										// third argument. The list is then reloaded and one
										// refresh is posted; removing any pending refresh first
										// keeps a single rebuild queued.
										UrlEntry.updateEntry(pathTxt.getText().toString(), nameTxt
												.getText().toString(), false);
										playListEntries = UrlEntry
												.loadEntries(deactivatedFullFolders);
										handler.removeCallbacks(refreshListRunnable);
										handler.postDelayed(refreshListRunnable, 10);
									}
								}

							});

							popup.setContentView(ll);
							popup.setGravity(Gravity.BOTTOM);
							popup.setPortraitHeightRatio(0.5);
							popup.showWhenLaidOut(R.id.rlRoot);
							PopupHelper.popupVisible = true;
						}

					});
					// Removal requires a long press. The entry for selectedPath is updated with a
					// null title and true as the third argument, then the list is reloaded and
					// rebuilt.
					btnDelete.setOnLongClickListener(new OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							if (popup.getPopupWindow().isShowing()) {
								popup.getPopupWindow().dismiss();
								PopupHelper.popupVisible = false;
							}
							UrlEntry.updateEntry(selectedPath, null, true);
							playListEntries = UrlEntry.loadEntries(deactivatedFullFolders);
							handler.removeCallbacks(refreshListRunnable);
							handler.postDelayed(refreshListRunnable, 10);
							return true;
						}

					});

					// The row popup is centred on screen and takes half the height in portrait.
					popup.setContentView(ll);
					popup.setGravity(Gravity.CENTER_HORIZONTAL
							| Gravity.CENTER_VERTICAL);
					popup.setPortraitHeightRatio(0.5);
					popup.showWhenLaidOut(R.id.rlRoot);
					PopupHelper.popupVisible = true;

				}
			});
			// Repaint is delayed so the new adapter's rows are drawn after the list has been laid
			// out.
			handler.postDelayed(invalidateViewsRunnable, FETCH_DELAY_LONG);
			// Restores the saved unchecked state onto the fresh rows. With no unchecked paths,
			// every row ends checked.
			applyUncheckedState();
			if (uncheckedPaths.isEmpty()) {
				for (int i = 0; i < listView.getCount(); i++) {
					listAdapter.setChecked(i, true);
				}
			}
			listAdapter.notifyDataSetChanged();
		}
	};
	/**
	 * Forces every visible row to redraw after the data has been attached.
	 */
	private Runnable invalidateViewsRunnable = new Runnable() {
		@Override
		public void run() {
			listAdapter.notifyDataSetChanged();
			listView.invalidateViews();
		}
	};
	/**
	 * Row highlighted and targeted for deletion in the load dialog. -1 means no row has been
	 * chosen yet.
	 */
	private int selectedDialogIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_list_item_single_choice_and_mediafilter);

		Intent intent = getIntent();
		mode = intent.getStringExtra("mode");

		activity = this;
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = new ProgressDialog(this);

		loadPreferences();
		playListEntries = UrlEntry.loadEntries(deactivatedFullFolders);
		saveListButton = (Button) findViewById(R.id.btnSaveList);
		selectAllToggle = (ToggleButton) findViewById(R.id.toggleButton);
		loadListButton = (Button) findViewById(R.id.btnLoadList);
		handler.removeCallbacks(refreshListRunnable);
		handler.postDelayed(refreshListRunnable, FETCH_DELAY);
	}

	@Override
	protected void onResume() {
		super.onResume();

		updateLoadButtonVisibility();

		if (loadListButton.getVisibility() == View.INVISIBLE &&
				saveListButton.getVisibility() == View.INVISIBLE) {
			Toast.makeText(getApplicationContext(), getString(R.string.toast_listPlayList_noMedia),
					Toast.LENGTH_SHORT).show();
		}
		// Dismissing the first guide image chains to a second text tip anchored on the root
		// layout.
		ExplainGuide guide = new ExplainGuide(this) {
			@Override
			public void onDismiss() {
				ExplainGuide guide2 = new ExplainGuide(getActivity());
				guide2.showTextTip("4m", "center", getString(R.string.explain029_playlist_startplaying), R.id.rlRoot, R.id.rlRoot, 20, true, 29);
			}
		};
		guide.showPopupImage(R.id.rlRoot, R.drawable.explain028_playlist_system, R.drawable.explain028_playlist_system, false, 28);
	}

	/**
	 * The folder filter screen receives the same mode. FLAG_ACTIVITY_NO_HISTORY keeps it out of
	 * the back stack.
	 */
	public void btnClick_folderFilter(View v) {
		Intent intent = new Intent(this, playActivityStream_listFolderFilter.class);
		intent.putExtra("mode", mode);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
	}

	/**
	 * Saves the mode's temporary list and persists state like the row Play button. It clears
	 * currentFilePath first, so "aFileMediaPath" is stored empty.
	 */
	public void btnClick_ok(View v) {
		if (mode.equals("sleep")) {
			savePlayList("tmpLastList_sleep.txt");
		} else if (mode.equals("play")) {
			savePlayList("tmpLastList_play.txt");
		}
		currentFilePath =  "";
		PreferenceHelper.putBoolean(activity, "flagLoadFilesChanged", true);
		savePreferences();

		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(true);
		progressDialog.show();
		handler.postDelayed(finishRunnable, 0);

	}

	/**
	 * Only the checked flags change here. uncheckedPaths is brought up to date later, when
	 * savePlayList walks the rows.
	 */
	public void togClick_alllist(View v) {
		boolean on = ((ToggleButton) v).isChecked();
		if (on) {
			for (int i = 0; i < listView.getCount(); i++) {
				listAdapter.setChecked(i, true);
			}
		} else {
			for (int i = 0; i < listView.getCount(); i++) {
				listAdapter.setChecked(i, false);
			}
		}
	}

	/**
	 * Asks for a list name and saves the checked rows under it in the current media folder.
	 */
	public void btnClick_saveList(View v) {
		final EditText input = new EditText(this);
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.alertDialog_listPlayList_playListNameTitle))
				.setView(input)
				.setPositiveButton(getString(R.string.alertDialog_listPlayList_playListNameOk),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								String fileName = input.getText().toString();
								// Any extension becomes ".txt". For example "my.list" becomes
								// "my.txt", "a.b.c" becomes "a.b.txt", "road" becomes "road.txt",
								// and empty input becomes ".txt".
								int pos =  fileName.lastIndexOf(".");
								if (pos != -1) {
									fileName = fileName.substring(0, pos) + ".txt";
								} else {
									fileName = fileName + ".txt";
								}
								if (savePlayList(fileName)) {
									Toast.makeText(getApplicationContext(),
											getString(R.string.toast_listPlayList_save),
											Toast.LENGTH_SHORT).show();
									// A successful save means at least one named list now exists,
									// so loading becomes possible.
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

	/**
	 * Shows the load button only when the current media folder holds a file other than the two
	 * temporary lists.
	 */
	private void updateLoadButtonVisibility(){
		List<String> listHistory = new ArrayList<String>();
		File dirFile;
		if (streamMode == 1) {
			dirFile = new File(StorageUtil.getAppDirectory() + "playListStream");
		} else {
			if (audioMode) {
				dirFile = new File(StorageUtil.getAppDirectory() + "playListAudio");
			} else {
				dirFile = new File(StorageUtil.getAppDirectory() + "playListVideo");
			}
		}
		File[] filesHistory = dirFile.listFiles();
		List<File> list;
		// listFiles returns null when the folder is missing or unreadable, and this is treated as
		// empty.
		if (filesHistory == null) {
			list = new ArrayList<File>();
		} else {
			list = new ArrayList<File>(Arrays.asList(filesHistory));
		}
		for (int i = 0; i < list.size(); i++) {
			String fileName = list.get(i).getName();
			if (!fileName.equals("tmpLastList_play.txt")
					&& !fileName.equals("tmpLastList_sleep.txt"))
				listHistory.add(fileName);
		}
		if (listHistory.size() == 0) {
			loadListButton.setVisibility(View.INVISIBLE);
		} else {
			loadListButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Opens a single-choice dialog of the saved lists in the current media folder. Picking a row
	 * loads it at once, and a long press on the delete button removes the picked file.
	 */
	public void btnClick_loadList(View v) {
		final String[] listFile;
		if (streamMode == 1) {
			MemoHelper.saveFileListing("playListStream");
		} else {
			if (audioMode) {
				MemoHelper.saveFileListing("playListAudio");
			} else {
				MemoHelper.saveFileListing("playListVideo");
			}
		}
		// The names are read back from "tmp/forLv.txt" after saveFileListing has been called for
		// the chosen folder. A null or empty result opens no dialog.
		listFile = StorageUtil.readFileLines("tmp/forLv.txt");
		if (listFile == null || listFile.length < 1) {
			return;
		}
		selectedDialogIndex = -1;
		AlertDialog.Builder builder = null;
		View layout = getLayoutInflater().inflate(
				R.layout.alertdialog_custom_title,
				(ViewGroup) findViewById(R.id.layout_root));
		TextView tv = (TextView) layout.findViewById(R.id.title);
		tv.setText(getString(R.string.alertDialog_playList_title));
		// The picked row is drawn in dark yellow and all others in dark gray. notifyDataSetChanged
		// after each pick moves the highlight.
		final TextArrayAdapter adapter = new TextArrayAdapter(this, listFile) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView tv = (TextView) view.findViewById(R.id.txt);
				if (position == selectedDialogIndex) {
					tv.setBackgroundColor(
							ContextCompat.getColor(getApplicationContext(), R.color.darkYellowNoA));
				} else {
					tv.setBackgroundColor(
							ContextCompat.getColor(getApplicationContext(), R.color.darkGrayNoA));
				}
				return view;
			}
		};
		builder = new AlertDialog.Builder(this);
		builder.setCustomTitle(layout)
				.setCustomTitle(layout)
				.setSingleChoiceItems(adapter, selectedDialogIndex,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Loading happens on every pick and the dialog stays open, so the
								// user can try several lists before closing it.
								selectedDialogIndex = which;
								String choiceKey = listFile[which];
								loadPlayList(choiceKey);
								adapter.notifyDataSetChanged();
							}
						})
				.setPositiveButton(getString(R.string.alertDialog_abList_delete), null)
				.setNegativeButton(getString(R.string.alertDialog_common_close), null);
		final AlertDialog dialog = builder.create();
		dialog.show();

		// Deleting a play list needs a long press; a plain click does nothing
		Button deleteButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}

		});
		deleteButton.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Deletes only when a row has been picked within range. The row's text becomes
				// "deleted" so the list shows the removal without rebuilding the array. The file
				// is resolved with the same folder rule that saved it.
				if (listFile != null
						&& -1 < selectedDialogIndex && selectedDialogIndex < listFile.length) {
					String fileName = listFile[selectedDialogIndex];
					listFile[selectedDialogIndex] = "deleted";

					File file;
					if (streamMode == 1) {
						file = new File(StorageUtil.getAppDirectory() + "playListStream/" + fileName);
					} else if (audioMode) {
						file = new File(StorageUtil.getAppDirectory() + "playListAudio/" + fileName);
					} else {
						file = new File(StorageUtil.getAppDirectory() + "playListVideo/" + fileName);
					}
					if (file.exists()) {
						file.delete();
					}
					adapter.notifyDataSetChanged();
					// Deleting the last named list hides the load button.
					updateLoadButtonVisibility();
				}
				return true;
			}

		});
	}

	/**
	 * Writes each checked row as "path |@| title" plus a newline, for example "/m/a.mp3 |@|
	 * Rock::a". In the same pass it syncs uncheckedPaths: checked rows are removed from it and
	 * unchecked rows are added. hs mirrors the list for constant-time lookups. It returns false,
	 * with a toast, when no row is checked.
	 */
	private boolean savePlayList(String fileName) {
		StringBuilder data = new StringBuilder();
		HashSet<String> hs = new HashSet<String>(uncheckedPaths);
		for (int i = 0; i < listView.getCount(); i++) {
			if (listAdapter.isChecked(i)) {
				data.append(listAdapter.getItem(i).path);
				data.append(" |@| ");
				data.append(listAdapter.getItem(i).title);
				data.append("\n");
				if (hs.contains(listAdapter.getItem(i).path)) {
					uncheckedPaths.remove(listAdapter.getItem(i).path.trim());
					hs.remove(listAdapter.getItem(i).path.trim());
				}
			} else {
				if (!hs.contains(listAdapter.getItem(i).path)) {
					uncheckedPaths.add(listAdapter.getItem(i).path.trim());
					hs.add(listAdapter.getItem(i).path.trim());
				}
			}
		}
		if (data.toString() != null) {
			if (data.toString().equals("")) {
				Toast.makeText(getApplicationContext(), getString(R.string.toast_listPlayList_noPlayList),
						Toast.LENGTH_LONG).show();
				return false;
			} else {
				// The folder follows the media kind. The result of writeTextFile becomes this
				// method's result.
				if (streamMode == 1) {
					return MemoHelper.writeTextFile(
							"playListStream/" + fileName, data.toString(), false);
				} else {
					if (audioMode) {
						return MemoHelper.writeTextFile(
								"playListAudio/" + fileName, data.toString(), false);
					} else {
						return MemoHelper.writeTextFile(
								"playListVideo/" + fileName, data.toString(), false);
					}
				}
			}
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.toast_listPlayList_noPlayList),
					Toast.LENGTH_LONG).show();
			return false;
		}
	}

	/**
	 * Replaces the list with a saved file's rows, sorted with the same folder-aware order as
	 * refreshListRunnable.
	 */
	private void loadPlayList(String fileName) {
		String[] lines;
		if (streamMode == 1) {
			lines = MemoHelper.readTextLines("playListStream/" + fileName);
		} else {
			if (audioMode) {
				lines = MemoHelper.readTextLines("playListAudio/" + fileName);
			} else {
				lines = MemoHelper.readTextLines("playListVideo/" + fileName);
			}
		}
		// A list file that is gone (a row deleted in the dialog) loads nothing.
		if (lines == null) {
			return;
		}
		List<MediaItem> items = new ArrayList<>();
		int i;
		for (i = 0; i < lines.length; i++) {
			// Limit -1 keeps trailing empty fields, so "p |@| " gives ["p", ""] and loads with an
			// empty title. Lines with no separator, or with two or more, such as "p |@| a |@| b",
			// are skipped.
			if (lines[i].split(" \\|@\\| ", -1).length == 2) {
				items.add(MediaItem.createWithTitle(lines[i].split(" \\|@\\| ", -1)[0], 0,
						lines[i].split(" \\|@\\| ", -1)[1]));
			}
		}
		final Comparator<MediaItem> mediaComparator = new Comparator<MediaItem>() {

			@Override
			public int compare(MediaItem lhs, MediaItem rhs) {
				if (lhs.title.contains("::")) {
					if (rhs.title.contains("::")) {
						return lhs.title.compareTo(rhs.title);
					} else {
						return ("::" + lhs.title).compareTo(rhs.title);
					}
				} else {
					if (rhs.title.contains("::")) {
						return lhs.title.compareTo("::" + rhs.title);
					} else {
						return lhs.title.compareTo(rhs.title);
					}
				}
			}

		};
		Collections.sort(items, mediaComparator);
		listAdapter.clear();
		// The click listener installed by refreshListRunnable stays on this ListView and reads the
		// listAdapter field, so it acts on this new adapter.
		listAdapter = new YoutubeListAdapter(this, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView tvAdapter = (TextView) view.findViewById(R.id.title);
				TextView tvAdapterPath = (TextView) view.findViewById(R.id.path);
				String[] listFolders = tvAdapter.getText().toString().split("::");
				int lastSeparator = tvAdapter.getText().toString().lastIndexOf("::");
				if (1 < listFolders.length) {
					tvAdapterPath.setText(tvAdapterPath.getText() + " ::" + tvAdapter.getText().toString().substring(0, lastSeparator + 2));
					tvAdapter.setText(listFolders[listFolders.length - 1]);
				}
				return view;
			}
		};
		if (listAdapter.isEmpty() == true) {
			saveListButton.setVisibility(View.INVISIBLE);
			selectAllToggle.setVisibility(View.INVISIBLE);
		} else {
			saveListButton.setVisibility(View.VISIBLE);
			selectAllToggle.setVisibility(View.VISIBLE);
		}
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(listAdapter);
		handler.postDelayed(invalidateViewsRunnable, FETCH_DELAY_LONG);
		// Loaded rows start checked unless their path is in uncheckedPaths.
		applyUncheckedState();
		if (uncheckedPaths.isEmpty()) {
			for (i = 0; i < listView.getCount(); i++) {
				listAdapter.setChecked(i, true);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
			case Activity.RESULT_OK:
				// Only an OK result with request code 123 loads a list, named by the
				// "key.StringData" extra.
				if (requestCode == 123) {
					loadPlayList(data.getExtras().getString("key.StringData"));
				}
				break;
		}
	}

	/**
	 * Stores uncheckedPaths one per line under a key built from mode and media kind, for example
	 * "sleepPlayListUncheckedAudio". It also stores currentFilePath as "aFileMediaPath". commit
	 * writes synchronously, so the values are saved before the posted finish runs.
	 */
	private void savePreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
				this);
		String st = "";
		if (streamMode == 1) {
			st = "Stream";
		} else {
			if (audioMode) {
				st = "Audio";
			} else {
				st = "Video";
			}
		}
		SharedPreferences.Editor edit = prefs.edit();
		StringBuilder uncheckedString = new StringBuilder();
		for (int i = 0; i < uncheckedPaths.size(); i++) {
			uncheckedString.append(uncheckedPaths.get(i));
			uncheckedString.append("\n");
		}
		String tmpUnchecked = uncheckedString.toString();
		if (mode.equals("sleep")) {
			edit.putString("sleepPlayListUnchecked" + st, tmpUnchecked);
		} else if (mode.equals("play")) {
			edit.putString("playPlayListUnchecked" + st, tmpUnchecked);
		}

		edit.putString("aFileMediaPath" , currentFilePath);
		edit.commit();
	}

	/**
	 * Every row is checked first, then unchecked if its path equals any saved path exactly. Cost
	 * grows with rows times saved paths.
	 */
	public void applyUncheckedState() {
		int i;
		for (i = 0; i < listView.getCount(); i++) {
			listAdapter.setChecked(i, true);
			for (int i2 = 0; i2 < uncheckedPaths.size(); i2++) {
				if (listAdapter.getItem(i).path.equals(uncheckedPaths.get(i2))) {
					listAdapter.setChecked(i, false);
				}
			}
		}
	}

	/**
	 * Must run once, after mode is set. Its lists are appended to, so a second call would
	 * duplicate entries.
	 */
	private void loadPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
				this);
		audioMode = prefs.getBoolean("flagAudio", false);
		// streamMode 1 takes precedence over audioMode when the media kind suffix is chosen.
		streamMode = prefs.getInt("iFlagStream", 0);
		String st = "";
		if (streamMode == 1) {
			st = "Stream";
		} else {
			if (audioMode) {
				st = "Audio";
			} else {
				st = "Video";
			}
		}
		String savedUnchecked = "";
		if (mode.equals("sleep")) {
			savedUnchecked = prefs.getString("sleepPlayListUnchecked" + st, "");
		} else if (mode.equals("play")) {
			savedUnchecked = prefs.getString("playPlayListUnchecked" + st, "");
		}
		if (!savedUnchecked.equals("")) {
			String[] lines = savedUnchecked.split("\n");
			HashSet<String> hs = new HashSet<String>();
			for (int i = 0; i < lines.length; i++) {
				// Blank lines and repeated paths are dropped while restoring, so "a\n\na\nb"
				// yields [a, b].
				if (!lines[i].trim().equals("") && !hs.contains(lines[i])) {
					hs.add(lines[i]);
					uncheckedPaths.add(lines[i]);
				}
			}
		}
		// For example, mode "play" with video gives the key "deactiveFolder_playVideo". A saved
		// value is split on newlines, after the app's external directory has been added first.
		String savedDeacFolders = prefs.getString("deactiveFolder_" + mode + st, "");
		deactivatedFolders.add(MemoHelper.getAppExternalDir(this));
		if (!savedDeacFolders.equals("")) {
			String[] lines = savedDeacFolders.split("\n");
			for (int i = 0; i < lines.length; i++) {
				deactivatedFolders.add(lines[i]);
			}
		}
		String savedDeacFullFolders = prefs.getString("deactiveFolderFull_" + mode + st, "");
		deactivatedFullFolders.add(MemoHelper.getAppExternalDir(this));
		if (!savedDeacFullFolders.equals("")) {
			String[] lines = savedDeacFullFolders.split("\n");
			for (int i = 0; i < lines.length; i++) {
				deactivatedFullFolders.add(lines[i]);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes any open popup. With none open it shows the spinner and posts finish.
		// In both cases the key is consumed here without reaching super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (PopupHelper.popupVisible) {
				popup.dismissAll();
				PopupHelper.popupVisible = false;
			} else {
				progressDialog
						.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(true);
				progressDialog.show();
				if (popup != null && popup.getPopupWindow().isShowing()) {
					popup.getPopupWindow().dismiss();
				}
				handler.postDelayed(finishRunnable, 0);
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Posted rather than called directly, so finish() runs on a later message-loop pass after the
	 * current handler returns.
	 */
	private Runnable finishRunnable = new Runnable() {
		@Override
		public void run() {
			finish();
		}
	};

	/**
	 * Pending finish and repaint messages are removed so they cannot run against a paused
	 * activity. The adapter's fetch thread is cancelled as well.
	 */
	public void onPause() {
		super.onPause();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (listAdapter != null && listAdapter.fetchThread != null) {
			listAdapter.fetchThread.cancel();
		}
		handler.removeCallbacks(finishRunnable);
		handler.removeCallbacks(invalidateViewsRunnable);
	}

	@SuppressWarnings("deprecation")
	private int getScreenWidth() {
		RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.rlRoot);
		if (rootLayout == null) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
				return display.getWidth();  // deprecated
			} else {
				Point size = new Point();
				display.getSize(size);
				return size.x;
			}
		} else {
			return rootLayout.getWidth();
		}
	}

	@SuppressWarnings("deprecation")
	private int getScreenHeight() {
		RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.rlRoot);
		if (rootLayout == null) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
				return display.getHeight();  // deprecated
			} else {
				Point size = new Point();
				display.getSize(size);
				return size.y;
			}
		} else {
			return rootLayout.getHeight();
		}
	}
}
