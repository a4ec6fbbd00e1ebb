/*
 * Lets the user walk a folder tree built from "::"-separated media paths (for example
 * "::Music::Rock::"), untick folders to deactivate them, and see active/total folder and media
 * counts for each row. onCreate loads saved deactivated prefixes and the last path, derives folder
 * paths from the media list, and builds the rows for the current level. Every row key is
 * currentPath plus the label plus "::", so syncDeactivatedPaths must copy checkbox states into
 * deactivatedPaths and checkedPaths before currentPath changes. refreshRunnable recomputes the
 * counts, and onPause saves everything to default SharedPreferences under keys ending in mode plus
 * Stream, Audio or Video.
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
import java.util.List;

public class playActivityStream_listFolderFilter extends Activity {
	private ListView folderListView;
	private HashSet<String> mediaPathSet;
	private List<FolderLabels> folderItems;
	private FolderAdapter checkAdapter;
	private TextView currentPathView;
	private ProgressDialog progressDialog;
	private Button fileButton;
	private DrawerLayout drawerLayout;
	private ListView drawerListView;
	private TextView listPathView;
	/**
	 * Names of media items lying directly under currentPath, shown in the drawer; a zero length
	 * also hides fileButton.
	 */
	private String[] currentFolderNames;
	private String mode;
	private boolean flagWord;
	/**
	 * Set by buildFolderItems when currentPath has no deeper folder path; callers clear it before
	 * each rebuild.
	 */
	private boolean atTopFolder;
	/**
	 * Prefixes such as "::A::B::" whose rows are unticked; persisted newline-joined, including
	 * prefixes that no longer match any folder.
	 */
	private ArrayList<String> deactivatedPaths = new ArrayList<String>();
	/**
	 * Subset of deactivatedPaths that still prefix at least one folder path; the count updates
	 * read only this list.
	 */
	private ArrayList<String> checkedPaths = new ArrayList<String>();
	private ArrayList<String> fullDeactivatedPaths = new ArrayList<String>();
	private ArrayList<String> mediaPaths = new ArrayList<String>();
	private String[] deactivatedFolders;
	/**
	 * Always starts at "::" and ends in "::" after validation, e.g. "::A::B::" two levels down.
	 */
	private String currentPath;
	/**
	 * Distinct non-null markerPrefix results in first-seen order; folderPathSet mirrors it for
	 * constant-time lookups.
	 */
	ArrayList<String> folderPaths = new ArrayList<String>();
	HashSet<String> folderPathSet = new HashSet<String>();
	private Handler handler = new Handler();
	private boolean flagAudio = false;
	private int streamFlag = 0;
	
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		setContentView(R.layout.my_list_item_single_choice_for_drilldown);
	
		// When the first guide popup is dismissed, a second text tip is shown, anchored on the
		// next-list button.
		ExplainGuide guide = new ExplainGuide(this) {
			@Override
			public void onDismiss() {
				ExplainGuide guide2 = new ExplainGuide(getActivity());
				guide2.showTextTip("tr", "center",
						getString(R.string.explain027_folderfilter_playlist),
						R.id.rlRoot, R.id.btnNextList,
						20, false, 21);
			}
		};
		guide.showPopupImage(R.id.rlRoot,
				R.drawable.explain026_folderfilter_system,
				R.drawable.explain026_folderfilter_system, false,
				26);
		
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		progressDialog = new ProgressDialog(this);
		currentPathView = (TextView) findViewById(R.id.currentPath);
		fileButton = (Button) findViewById(R.id.btnFile);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// A leaf click leaves the drawer open with atTopFolder set; closing it redraws the drawer
		// list for the trimmed path.
		drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {

			@Override
			public void onDrawerClosed(View drawerView) {
				if (atTopFolder) {
					refreshFolderList();
				}
			}

			@Override
			public void onDrawerStateChanged(int newState) {
			}

			@Override
			public void onDrawerOpened(View drawerView) {
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}
		});
		drawerListView = (ListView) findViewById(R.id.left_drawer);
		listPathView = (TextView) findViewById(R.id.ListPath);

		drawerListView
				.setOnItemClickListener(new ListView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						drawerLayout.closeDrawers();
					}

				});
		// mode selects the media source, the count prefix and the preference keys, so it must be
		// read before loadPreferences.
		Intent intent = getIntent();
		mode = intent.getStringExtra("mode");
		flagWord = intent.getBooleanExtra("flagWord", false);

		// Order matters: folder paths need media paths, and both filterCheckedPaths and
		// validateCurrentPath compare against folderPaths.
		loadPreferences();
		loadMediaPaths();
		buildFolderPaths();
		filterCheckedPaths();
		folderItems = new ArrayList<FolderLabels>();
		validateCurrentPath();
		
		buildFolderItems();
		refreshFolderList();

		checkAdapter = new FolderAdapter(this,
				(ArrayList) folderItems) {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The tag holds the row index; an unchanged state is ignored, so the notify, sync
				// and refresh run only on real toggles.
				if (checkAdapter.checkedItems.get((Integer) buttonView.getTag()) != isChecked) {
					checkAdapter.checkedItems.put(
							(Integer) buttonView.getTag(), isChecked);
					checkAdapter.notifyDataSetChanged();
					syncDeactivatedPaths();
					scheduleRefresh();
				}

			}
		};

		folderListView = (ListView) findViewById(R.id.listView);
		folderListView.setAdapter(checkAdapter);
		folderListView.setTextFilterEnabled(true);
		// Must follow setAdapter, since it loops over folderListView.getCount().
		checkItemsForCurrentLevel();
		autoDescend();

		folderListView
				.setOnItemClickListener(new ListView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						FolderLabels tmpTrack = (FolderLabels) folderListView
								.getItemAtPosition(position);
						// Only ticked folders can be entered; an unticked one only shows a toast.
						if (checkAdapter.isChecked(position)) {
							// Sync before extending currentPath, because row keys are built from
							// the path shown now.
							syncDeactivatedPaths();
	
							currentPath = currentPath
									+ folderItems.get(position).getPrimary()
									+ "::";
							// Fills the drawer with items of the clicked folder before
							// buildFolderItems may trim the path back.
							refreshFolderList();
							atTopFolder = false;
							buildFolderItems();
							// atTopFolder here means the clicked folder had no subfolders;
							// buildFolderItems has already trimmed currentPath back, so the rows
							// stay and the drawer opens with its files.
							if (!atTopFolder) {
								checkItemsForCurrentLevel();
								folderListView.setAdapter(checkAdapter);
								autoDescend();
							} else {
								if (drawerLayout.isDrawerOpen(Gravity.LEFT)
										|| (currentFolderNames.length == 0)) {

								} else {
									drawerLayout.openDrawer(Gravity.LEFT);
								}

							}
						} else {
							Toast.makeText(
									getApplicationContext(),
						 getString(R.string.toast_listFolderFilter_isNotChecked,tmpTrack.getPrimary()), Toast.LENGTH_SHORT).show();
						}

					}
				});

	}

	/**
	 * Keeps each deactivated prefix that starts at least one folder path; e.g. "::A::" survives if
	 * "::A::B::" exists, while a prefix matching nothing is left out. The break adds each prefix
	 * at most once.
	 */
	private void filterCheckedPaths() {
		String tmpString = "";
		for (int i = 0; i < deactivatedPaths.size(); i++) {
			tmpString = deactivatedPaths.get(i);
			for (int j = 0; j < folderPaths.size(); j++) {
				String folderString = folderPaths.get(j);
				if (folderString.length() >= tmpString.length()
						&& folderString.substring(0, tmpString.length())
								.equals(tmpString)) {
					checkedPaths.add(deactivatedPaths.get(i));
					break;
				}
			}
		}
		checkedPaths.removeAll(Collections.singleton(null));
	}

	/**
	 * Expands the deactivated prefixes into every folder path they cover; savePreferences stores
	 * the result under the "deactiveFolderFull_" key. fullDeactivatedPaths is cleared first, so
	 * each pause saves only the current deactivations.
	 */
	private void buildFullDeactivatedPaths() {
		String tmpString = "";
		fullDeactivatedPaths.clear();
		// Rebuilds checkedPaths with the same prefix test as filterCheckedPaths when it is empty.
		if (checkedPaths == null || checkedPaths.size() == 0) {

			for (int i = 0; i < deactivatedPaths.size(); i++) {
				tmpString = deactivatedPaths.get(i);
				for (int j = 0; j < folderPaths.size(); j++) {
					String folderString = folderPaths.get(j);
					if (folderString.length() >= tmpString.length()
							&& folderString.substring(0, tmpString.length())
									.equals(tmpString)) {
						checkedPaths.add(deactivatedPaths.get(i));
						break;
					}
				}
			}
		}
		checkedPaths.removeAll(Collections.singleton(null));
		ArrayList<String> checkedSortedDeactivatedPaths = new ArrayList<String>();
		// Sorting puts a parent such as "::A::" before "::A::B::", so the nested test below sees
		// parents first.
		Collections.sort(checkedPaths);
		// keep only paths that are not nested under an already kept path
		for (int i = 0; i < checkedPaths.size(); i++) {
			String checkedPath = checkedPaths.get(i);
			boolean uniquePath = true;
			for (int j = 0; j < checkedSortedDeactivatedPaths.size(); j++) {
				String addedPath = checkedSortedDeactivatedPaths.get(j);
				if (checkedPath.length() > addedPath.length()
						&& checkedPath.substring(0, addedPath.length()).equals(
								addedPath)) {
					uniquePath = false;
					break;
				}
			}
			if (uniquePath) {
				checkedSortedDeactivatedPaths.add(checkedPath);
			}
		}
		String checkedPath = "";
		// Example: kept prefix "::A::" and folder paths "::A::", "::A::B::", "::C::" yield the
		// first two; the break adds each folder at most once.
		for (int j = 0; j < folderPaths.size(); j++) {
			String folderString = folderPaths.get(j);
			for (int i = 0; i < checkedSortedDeactivatedPaths.size(); i++) {
				checkedPath = checkedSortedDeactivatedPaths.get(i);
				if (folderString.length() >= checkedPath.length()
						&& folderString.substring(0, checkedPath.length())
								.equals(checkedPath)) {
					fullDeactivatedPaths.add(folderPaths.get(j));
					break;
				}
			}
		}
	}

	/**
	 * While the level has exactly one row that is not itself a folder path, ticks it and steps
	 * into it, at most 10 times, then schedules a count refresh.
	 */
	private void autoDescend() {
		int tmpCount = 0;
		while (folderItems.size() == 1
				&& !(folderPathSet.contains(currentPath
						+ folderItems.get(0).getPrimary() + "::"))
				&& !atTopFolder && tmpCount < 10) {
			tmpCount++;
			if (!checkAdapter.isChecked(0)) {
				checkAdapter.setChecked(0, true);
				syncDeactivatedPaths();
			}
			currentPath = currentPath + folderItems.get(0).getPrimary()
					+ "::";
			atTopFolder = false;
			buildFolderItems();
			if (atTopFolder) {
				return;
			} else {
				refreshFolderList();
				checkItemsForCurrentLevel();
				folderListView.setAdapter(checkAdapter);
			}
		}
		scheduleRefresh();
	}

	/**
	 * Mirror of autoDescend that climbs up through single-row levels via btnClick_parent, which
	 * itself calls back into this method.
	 */
	private void autoAscendSingle() {
		int tmpCount = 0;
		while (folderItems.size() == 1
				&& !(folderPathSet.contains(currentPath
						+ folderItems.get(0).getPrimary() + "::"))
				&& !atTopFolder && tmpCount < 10) {
			tmpCount++;
			if (!checkAdapter.isChecked(0)) {
				checkAdapter.setChecked(0, true);
				syncDeactivatedPaths();
			}
			btnClick_parent(null);
		}

		scheduleRefresh();
	}

	private void loadPreferences() {
		String flagName = "";
		SharedPreferences myPreference = PreferenceManager
				.getDefaultSharedPreferences(this);
		flagAudio = myPreference.getBoolean("flagAudio", false);
		streamFlag = myPreference.getInt("iFlagStream", 0);

		// Stream wins over the audio flag; e.g. mode "play" with flagAudio set reads
		// "deactiveFolder_playAudio".
		if (streamFlag == 1) {
			flagName = "Stream";
		} else if (flagAudio) {
			flagName = "Audio";
		} else {
			flagName = "Video";
		}
		String preferenceStr = "";
		HashSet<String> myHashSet = new HashSet<String>();
		preferenceStr = myPreference.getString("deactiveFolder_" + mode
				+ flagName, "");
		// Seeding the set with the app's external dir keeps that entry out of deactivatedPaths;
		// blank lines and duplicates are also skipped.
		myHashSet.add(MemoHelper.getAppExternalDir(this));
		if (!preferenceStr.equals("")) {
			deactivatedFolders = preferenceStr.split("\n");
			for (int i = 0; i < deactivatedFolders.length; i++) {
				if (deactivatedFolders[i].trim().equals("")
						|| myHashSet.contains(deactivatedFolders[i])) {

				} else {
					myHashSet.add(deactivatedFolders[i]);
					deactivatedPaths.add(deactivatedFolders[i]);
				}
			}
		}
		currentPath = myPreference.getString("folderFilterCurrentPath_" + mode
				+ flagName, "");
	}

	/**
	 * An empty or one-character path becomes "::"; a restored path that prefixes no folder path
	 * also resets to "::".
	 */
	private void validateCurrentPath() {
		String tmpString = currentPath;
		boolean validSwitch = false;
		if (currentPath == null || currentPath.length() < 2) {
			currentPath = "::";
		}
		for (int i = 0; i < folderPaths.size(); i++) {
			String folderPath = folderPaths.get(i);
			if (folderPath.length() >= tmpString.length()
					&& folderPath.substring(0, tmpString.length()).equals(
							tmpString)) {
				validSwitch = true;
				break;
			}
		}
		if (!validSwitch) {
			currentPath = "::";
		}
	}

	private void savePreferences() {
		String flagName = "";
		if (streamFlag == 1) {
			flagName = "Stream";
		} else if (flagAudio) {
			flagName = "Audio";
		} else {
			flagName = "Video";
		}
		// Must run before writing, since the "Full" key is built from the freshly expanded list.
		buildFullDeactivatedPaths();
		SharedPreferences myPreference = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = myPreference.edit();
		StringBuilder tmpStrBdr = new StringBuilder();
		for (int i = 0; i < deactivatedPaths.size(); i++) {
			if (deactivatedPaths.get(i).trim().equals("")) {
				continue;
			}
			tmpStrBdr.append(deactivatedPaths.get(i)).append("\n");
		}
		editor.putString("deactiveFolder_" + mode + flagName,
				tmpStrBdr.toString());

		StringBuilder fullStrBdr = new StringBuilder();
		for (int i = 0; i < fullDeactivatedPaths.size(); i++) {
			if (fullDeactivatedPaths.get(i).trim().equals("")) {
				continue;
			}
			fullStrBdr.append(fullDeactivatedPaths.get(i)).append("\n");
		}
		editor.putString("deactiveFolderFull_" + mode + flagName,
				fullStrBdr.toString());

		editor.putString("folderFilterCurrentPath_" + mode + flagName,
				currentPath);
		// commit writes synchronously, so the values are stored before onPause returns.
		editor.commit();
		return;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		// Drops a pending count refresh before saving state.
		handler.removeCallbacks(refreshRunnable);
		// Captures the current level's checkboxes, which are otherwise only synced on navigation
		// or toggles.
		syncDeactivatedPaths();
		savePreferences();
	}

	public void loadMediaPaths() {
		if (mode.equals("review")) {
			mediaPaths = UrlEntry.loadEntriesForMemos(flagWord);
		} else {
			mediaPaths = UrlEntry.loadPrefixedTitles();
		}

		// The set is built before nulls are removed, so nulls are stripped from both collections.
		mediaPathSet = new HashSet<String>(mediaPaths);
		mediaPaths.removeAll(Collections.singleton(null));
		mediaPathSet.removeAll(Collections.singleton(null));

	}

	public void buildFolderPaths() {
		for (int i = 0; i < mediaPaths.size(); i++) {
			String currentPathElement = UrlEntry.markerPrefix(mediaPaths
					.get(i));
			if (currentPathElement == null) {
			} else {
				if (!folderPathSet.contains(currentPathElement)) {

					folderPaths.add(currentPathElement);
					folderPathSet.add(currentPathElement);
				}
			}
		}
		folderPaths.removeAll(Collections.singleton(null));
		folderPathSet.removeAll(Collections.singleton(null));
	}

	/**
	 * Cuts the last segment: "::A::B::" has "::" last at 3 in "::A::B", giving "::A::"; "::A::"
	 * gives "::". Paths of length 2 or less are left unchanged.
	 */
	public void trimCurrentPath() {
		if (currentPath.length() > 2) {
			int tmpPos = currentPath.substring(0, (currentPath.length() - 2))
					.lastIndexOf("::");
			currentPath = currentPath.substring(0, (2 + tmpPos));
		}
	}

	public void refreshFolderList() {
		listPathView.setText(getString(
				R.string.view_listFolderFilter_currentPath, currentPath));
		ArrayList<String> currentFolder = new ArrayList<String>();
		for (int i = 0; i < mediaPaths.size(); i++) {
			// indexOf also matches currentPath in the middle of an entry; the mediaPathSet check
			// below confirms the item really sits at currentPath.
			if (-1 < mediaPaths.get(i).indexOf(currentPath)
					&& currentPath.length() < mediaPaths.get(i).length()) { // check
																			// if
																			// currentpath
																			// is
																			// shorter
																			// than
																			// listitem.
				String currentItem = mediaPaths.get(i).substring(
						(currentPath.length()));

				// Entries still containing "::" lie in deeper folders and are skipped, e.g. "B::x"
				// under "::A::".
				if (currentItem.indexOf("::") < 0) {
					currentFolder.add(currentItem);
				}
			}
		}
		currentFolder.removeAll(Collections.singleton(null));
		StringBuilder folderListStrBuilder = new StringBuilder();
		for (int i = 0; i < currentFolder.size(); i++) {
			String currentElement = currentPath + currentFolder.get(i);
			if (mediaPathSet.contains(currentElement)) {
				folderListStrBuilder.append(currentFolder.get(i)).append("\n");
			}
		}

		if (!folderListStrBuilder.toString().equals("")) {
			currentFolderNames = folderListStrBuilder.toString().split("\n");
		} else {
			// Splitting "," yields a zero-length array, which hides fileButton below.
			currentFolderNames = ",".split(",");
		}
		if (currentFolderNames.length == 0) {
			fileButton.setVisibility(View.INVISIBLE);
		} else {
			fileButton.setVisibility(View.VISIBLE);

		}
		TextListAdapter adapter = new TextListAdapter(this, currentFolderNames,
				true);
		drawerListView.setAdapter(adapter);

	}

	/**
	 * Collects the distinct next segment of each folder path longer than currentPath, e.g. "B"
	 * from "::A::B::C::" at "::A::". The first match clears folderItems; with no match the old
	 * rows stay, currentPath is trimmed one level and atTopFolder is set.
	 */
	public void buildFolderItems() {
		int currentLength = currentPath.length();
		HashSet<String> folderSet = new HashSet<String>();
		boolean flagAtTopFolder = true;
		for (int i = 0; i < folderPaths.size(); i++) {
			String cursor = folderPaths.get(i);
			if (cursor.length() > currentLength) {
				String prefixTest = cursor.substring(0, currentLength);
				if (currentPath.equals(prefixTest)) {
					if (flagAtTopFolder) {
						currentPathView.setText(currentPath);
						if (!folderItems.isEmpty()) {
							folderItems.clear();
						}

						flagAtTopFolder = false; // try flagging off after
													// one
													// success.
					}
					cursor = cursor.substring(currentLength);
					if (-1 < cursor.indexOf("::")) {
						cursor = cursor.substring(0, cursor.indexOf("::"));
					}
					if (folderSet.contains(cursor)) {
						continue;
					} else {
						folderSet.add(cursor);
						FolderLabels tmpFolderItem = new FolderLabels();
						tmpFolderItem.setPrimary(cursor);
						tmpFolderItem.setSecondary("?/?");
						folderItems.add(tmpFolderItem);
					}
				}
			}
		}
		if (flagAtTopFolder) {

			trimCurrentPath();
			atTopFolder = true;
			return;
		}
		// A caller that left atTopFolder true also returns before sorting.
		if (atTopFolder) {
			return;
		}
		// Rows are ordered by label so row indexes stay consistent with the adapter's checkedItems
		// keys.
		Collections.sort(folderItems, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				return compareItems((FolderLabels) o1, (FolderLabels) o2);
			}

			public int compareItems(FolderLabels i1, FolderLabels i2) {
				return i1.getPrimary().compareTo(i2.getPrimary());
			}
		});
	}

	/**
	 * Removing before posting with zero delay coalesces several requests into one run on a later
	 * pass of the main loop.
	 */
	public void scheduleRefresh() {
		handler.removeCallbacks(refreshRunnable);
		handler.postDelayed(refreshRunnable, 0);

	}

	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			// Folder counts come first, then media counts; the adapter is notified after each.
			updateFileCounts();

			checkAdapter.notifyDataSetChanged();
			updateMediaCounts();
			checkAdapter.notifyDataSetChanged();

		}
	};

	/**
	 * Sets "F:active/total" on each row: total counts folder paths strictly below
	 * currentPath+label+"::". Example at "::" with row "A", folder paths "::A::B::", "::A::C::",
	 * "::A::C::D::" and deactivated "::A::C::": 3 total, 2 covered, so "F:1/3". An unticked row
	 * shows "F:0/total".
	 */
	public void updateFileCounts() {
		ArrayList<String> checkedFoldPaths = new ArrayList<String>();
		String currentFolderPath;
		String testPathLevel2;
		int level2Length;
		int testCount;
		int currentLength = currentPath.length();

		// Deactivated prefixes under currentPath, stored relative to it, e.g. "A::C::" at "::".
		for (int i = 0; i < checkedPaths.size(); i++) {
			String cursor = checkedPaths.get(i);
			if (cursor.length() >= currentLength) {
				String prefixTest = cursor.substring(0, currentLength);
				if (currentPath.equals(prefixTest)) {
					checkedFoldPaths.add(cursor.substring(currentLength));
				}
			}
		}

		for (int i = 0; i < folderItems.size(); i++) {
			currentFolderPath = folderItems.get(i).getPrimary() + "::";
			level2Length = currentFolderPath.length();
			testPathLevel2 = "";
			testCount = 0;
			// Each folder path covered by a deactivated prefix below this child counts once,
			// however many folders one prefix covers.
			for (int k = 0; k < folderPaths.size(); k++) {
				for (int j = 0; j < checkedFoldPaths.size(); j++) {
					testPathLevel2 = checkedFoldPaths.get(j);
					if ((testPathLevel2.length() > level2Length)
							&& currentFolderPath
									.equals(testPathLevel2.substring(0,
											currentFolderPath.length()))
							&& folderPaths.get(k).startsWith(currentPath + testPathLevel2)) {
						testCount++;
						break;
					}
				}
			}

			currentFolderPath = currentPath + currentFolderPath;
			level2Length = currentFolderPath.length();
			testPathLevel2 = "";
			int folderCount = 0;
			for (int j = 0; j < folderPaths.size(); j++) {
				testPathLevel2 = folderPaths.get(j);
				if ((testPathLevel2.length() > level2Length)
						&& currentFolderPath
								.equals(testPathLevel2.substring(0,
										currentFolderPath.length()))) {
					folderCount++;
				}
			}
			if (checkAdapter.checkedItems.get(i)) {
				folderItems.get(i).setSecondary(
						"F:" + String.valueOf(folderCount - testCount) + "/"
								+ String.valueOf(folderCount));
			} else {
				folderItems.get(i).setSecondary(
						"F:0" + "/" + String.valueOf(folderCount));
			}
		}
	}

	/**
	 * For each row, sets "C:" in review mode, otherwise "M:", as active/total media under that
	 * child. An entry counts as inactive if any deactivated prefix is strictly shorter and matches
	 * it.
	 */
	public void updateMediaCounts() {
		String currentFolderPath;
		ArrayList<String> checkedItems = new ArrayList<String>();
		ArrayList<String> mediaSubPaths = new ArrayList<String>();
		String comparisonValue;
		String testPathLevel2;
		int checkedCount;
		int testCount;
		int level2Length;
		int currentLength = currentPath.length();
		// Relative deactivated prefixes, including a row's own "A::" when unticked, which then
		// makes every media entry under that row inactive.
		for (int i = 0; i < checkedPaths.size(); i++) {
			String cursor = checkedPaths.get(i);
			if (cursor.length() >= currentLength) {
				String prefixTest = cursor.substring(0, currentLength);
				if (currentPath.equals(prefixTest)) {
					checkedItems.add(cursor.substring(currentLength));
				}
			}
		}
		for (int i = 0; i < mediaPaths.size(); i++) {
			String cursor = mediaPaths.get(i);
			if (cursor.length() >= currentLength) {
				String prefixTest = cursor.substring(0, currentLength);
				if (currentPath.equals(prefixTest)) {
					mediaSubPaths.add(cursor.substring(currentLength));
				}
			}
		}
		for (int i = 0; i < folderItems.size(); i++) {
			currentFolderPath = folderItems.get(i).getPrimary() + "::";
			level2Length = currentFolderPath.length();
			testPathLevel2 = "";
			testCount = 0;
			checkedCount = 0;
			comparisonValue = "";
			// Example: row "A", media "A::x" and "A::C::y", deactivated "A::C::" gives testCount
			// 2, checkedCount 1, so "1/2".
			for (int j = 0; j < mediaSubPaths.size(); j++) {
				testPathLevel2 = mediaSubPaths.get(j);
				if ((testPathLevel2.length() > level2Length)
						&& currentFolderPath
								.equals(testPathLevel2.substring(0,
										currentFolderPath.length()))) {
					testCount++;
					comparisonValue = testPathLevel2;
					for (int k = 0; k < checkedItems.size(); k++) {
						String checkedItem = checkedItems.get(k);
						if (comparisonValue.length() > checkedItem.length()) {
							if (checkedItem.equals(comparisonValue.substring(0,
									checkedItem.length()))) {
								checkedCount++;
								break;
							}
						}
					}
				}
			}
			if (mode.equals("review")) {
				folderItems.get(i).setTertiary(
						"C:" + String.valueOf(testCount - checkedCount) + "/"
								+ String.valueOf(testCount));
			} else {
				folderItems.get(i).setTertiary(
						"M:" + String.valueOf(testCount - checkedCount) + "/"
								+ String.valueOf(testCount));
			}
		}

	}

	/**
	 * Sets every row to the toggle's state, then stores it and recounts.
	 */
	public void togClick_alllist(View view) {
		boolean togStatus = ((ToggleButton) view).isChecked();
		int i;
		if (togStatus) {
			for (i = 0; i < folderListView.getCount(); i++) {
				checkAdapter.setChecked(i, true);
			}
		} else {
			for (i = 0; i < folderListView.getCount(); i++) {
				checkAdapter.setChecked(i, false);
			}
		}
		syncDeactivatedPaths();
		scheduleRefresh();
	}

	/**
	 * Does nothing but toast at "::"; otherwise syncs first, since row keys use the path before
	 * trimming.
	 */
	public void btnClick_parent(View view) {
		if (currentPath.length() > 2) {

			syncDeactivatedPaths();
			trimCurrentPath();
			atTopFolder = false;
			buildFolderItems();
			// atTopFolder after a rebuild means the trimmed path had no folders, so the old rows
			// are kept and the toast shows.
			if (!atTopFolder) {

				refreshFolderList();
				checkItemsForCurrentLevel();
				folderListView.setAdapter(checkAdapter);
				autoAscendSingle();
			} else {
				Toast.makeText(getApplicationContext(),
						getString(R.string.toast_listFolderFilter_isTopFolder),
						Toast.LENGTH_SHORT).show();
			}

		} else {
			atTopFolder = true;
			Toast.makeText(getApplicationContext(),
					getString(R.string.toast_listFolderFilter_isTopFolder),
					Toast.LENGTH_SHORT).show();
		}

	}

	public void btnClick_file(View view) {
		refreshFolderList();
		// The drawer opens only when it is closed and the current folder has direct items.
		if (drawerLayout.isDrawerOpen(Gravity.LEFT) || (currentFolderNames.length == 0)) {

		} else {
			drawerLayout.openDrawer(Gravity.LEFT);
		}
	}

	public void btnClick_nextList(View view) {
		Intent intent = null;
		if ((mode.equals("play")) || (mode.equals("sleep"))) {
			intent = new Intent(this, playActivityStream_listPlayList.class);
		} else if (mode.equals("review")) {
			intent = new Intent(this,
					reviewActivityStream_listMemoMediaFilter.class);
		}

		// FLAG_ACTIVITY_NO_HISTORY keeps the started screen out of the back stack.
		intent.putExtra("FlagWord", flagWord);
		intent.putExtra("mode", mode);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open drawer; otherwise a spinner is shown and finish runs on a
		// later loop pass, with onPause dismissing the spinner and saving.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
				drawerLayout.closeDrawer(Gravity.LEFT);
			} else {
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(true);
				progressDialog.show();
				handler.postDelayed(finishRunnable, 0);
			}
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private Runnable finishRunnable = new Runnable() {
		@Override
		public void run() {
			finish();
		}
	};

	/**
	 * Ticks each row unless currentPath+label+"::" appears exactly in deactivatedPaths; deeper
	 * deactivated prefixes leave a row ticked.
	 */
	public void checkItemsForCurrentLevel() {
		HashSet<String> deactivatedPathSet = new HashSet<String>(
				deactivatedPaths);
		int deactivePathsSize = deactivatedPaths.size();
		if (deactivePathsSize < 1) {
			for (int i = 0; i < folderListView.getCount(); i++) {
				checkAdapter.setChecked(i, true);
			}
		} else {
			for (int i = 0; i < folderListView.getCount(); i++) {
				if (!deactivatedPathSet.contains(currentPath
						+ folderItems.get(i).getPrimary() + "::")) {
					checkAdapter.setChecked(i, true);
				} else {
					checkAdapter.setChecked(i, false);
				}
			}
		}
	}

	/**
	 * Writes row states back: a ticked row's key is removed from both lists, an unticked one is
	 * added to both if absent. The sets are snapshots taken on entry, so lookups ignore edits made
	 * during the loop.
	 */
	public void syncDeactivatedPaths() {
		HashSet<String> deactivatedPathsSet = new HashSet<String>(
				deactivatedPaths);
		HashSet<String> checkedPathsSet = new HashSet<String>(checkedPaths);
		for (int i = 0; i < folderListView.getCount(); i++) {
			String currentPathElement = currentPath
					+ folderItems.get(i).getPrimary() + "::";
			if (checkAdapter.isChecked(i)) {
				if (deactivatedPathsSet.contains(currentPathElement)) {
					deactivatedPaths.remove(currentPathElement.trim());
					if (checkedPathsSet.contains(currentPathElement)) {
						checkedPaths.remove(currentPathElement.trim());
					}
				}
			} else {
				if (!deactivatedPathsSet.contains(currentPathElement)) {
					deactivatedPaths.add(currentPathElement.trim());
					if (!checkedPathsSet.contains(currentPathElement)) {
						checkedPaths.add(currentPathElement.trim());
					}
				}
			}
		}
	}

}
