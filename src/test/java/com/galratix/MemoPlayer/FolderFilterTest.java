/*
 * Checks the folder filter of the local play list on real files: Movies with a.mp4 and b.mp4, and
 * Clips with c.mp4, each created before Host.mount scans the tree into its media rows. start
 * reaches the filter the way a user does: it builds the play list, calls btnClick_folderFilter and
 * builds the filter from the intent that call started. The first test hides Clips and follows the
 * result through the row status, a toast, the file drawer, the saved preferences and a rebuilt
 * play list. The second writes a hidden nested folder into the preferences before opening the
 * filter and checks the status of its parent.
 */
package com.galratix.MemoPlayer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The folder filter of the local play list: hidden folders leave the play list. */
@RunWith(RobolectricTestRunner.class)
public class FolderFilterTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private String root;
	/**
	 * These are the app's default preferences, the same store the activities read and write.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Before
	public void setUp() throws Exception {
		// The root ends in a slash because the saved folder paths and the shown current path both
		// end in one.
		root = folder.getRoot().getAbsolutePath() + "/";
		// Files must exist before Host.mount, because mount scans the tree only once; a file made
		// later has no media row.
		LocalListsTest.video(new File(root + "Movies/a.mp4"), 60000);
		LocalListsTest.video(new File(root + "Movies/b.mp4"), 61000);
		LocalListsTest.video(new File(root + "Clips/c.mp4"), 62000);
		Host.mount(folder.getRoot());
	}

	/** The filter as the play list opens it. */
	private static ActivityController<playActivity_listFolderFilter> start() {
		Intent list = new Intent(RuntimeEnvironment.getApplication(), playActivity_listPlayList.class).putExtra("mode", "play");
		playActivity_listPlayList playList = Robolectric.buildActivity(playActivity_listPlayList.class, list).setup().get();
		playList.btnClick_folderFilter(null);
		Intent intent = shadowOf(playList).getNextStartedActivity();
		ActivityController<playActivity_listFolderFilter> controller = Robolectric.buildActivity(playActivity_listFolderFilter.class, intent).setup();
		// This runs the work posted during setup, so the list rows exist before the tests read
		// them.
		ShadowLooper.idleMainLooper();
		return controller;
	}

	/**
	 * getChildAt counts only the children on screen, so this reads rows that are visible.
	 */
	private static String row(ListView list, int position, int id) {
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
	}

	@Test
	public void hiddenFolderIsSavedAndLeavesThePlayList() {
		ActivityController<playActivity_listFolderFilter> controller = start();
		playActivity_listFolderFilter filter = controller.get();
		ListView list = filter.findViewById(R.id.listView);
		assertEquals(root, ((TextView) filter.findViewById(R.id.currentPath)).getText().toString());
		// Rows come in name order: Clips, then Movies, then Series in the second test.
		assertEquals("Clips", row(list, 0, R.id.name));
		assertEquals("M:1/1", row(list, 0, R.id.status2));

		// Clicking the checkbox hides Clips, and its status text changes at once.
		list.getChildAt(0).findViewById(R.id.checkbox).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("F:0/0", row(list, 0, R.id.status));
		// Clicking a hidden folder only shows this toast; the folder is not opened.
		list.performItemClick(null, 0, 0);
		assertEquals("Clips is hidden; check it to open it", ShadowToast.getTextOfLatestToast());

		// an open folder without subfolders shows its files in the drawer
		list.performItemClick(null, 1, 0);
		DrawerLayout drawer = filter.findViewById(R.id.drawer_layout);
		// the drawer slides in as frames are drawn
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
		// Thirty passes of 20 ms give 600 ms of clock. Drawing the root on each pass lets the
		// drawer animation advance to fully open.
		for (int i = 0; i < 30; i++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			filter.findViewById(R.id.rlRoot).draw(canvas);
		}
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
		ListView files = filter.findViewById(R.id.left_drawer);
		// The files are compared as sets, because the order of a.mp4 and b.mp4 in the drawer is
		// not checked.
		assertEquals(new HashSet<>(Arrays.asList("a.mp4", "b.mp4")), new HashSet<>(Arrays.asList(files.getItemAtPosition(0), files.getItemAtPosition(1))));

		filter.btnClick_nextList(null);
		Intent next = shadowOf(filter).getNextStartedActivity();
		assertEquals(playActivity_listPlayList.class.getName(), next.getComponent().getClassName());
		assertEquals("play", next.getStringExtra("mode"));
		// each pause saves the hidden folders once
		controller.pause().resume().pause();
		assertEquals(root + "Clips/\n", prefs.getString("deactiveFolder_playVideo", null));
		assertEquals(root + "Clips/\n", prefs.getString("deactiveFolderFull_playVideo", null));

		// The play list is built from the intent the filter started, so it reads the preferences
		// just saved. Only Movies' two files remain.
		playActivity_listPlayList playList = Robolectric.buildActivity(playActivity_listPlayList.class, next).setup().get();
		ListView media = playList.findViewById(R.id.listView);
		assertEquals(2, media.getCount());
		assertEquals(root + "Movies/a.mp4", ((MediaItem) media.getItemAtPosition(0)).path);
	}

	@Test
	public void hiddenFolderCountsEachFolderBelowIt() throws Exception {
		// Series/s1 holds two subfolders with a file each, and Series/s2 holds a file directly.
		LocalListsTest.video(new File(root + "Series/s1/p/e1.mp4"), 63000);
		LocalListsTest.video(new File(root + "Series/s1/q/e2.mp4"), 64000);
		LocalListsTest.video(new File(root + "Series/s2/e3.mp4"), 65000);
		// Mount is called again so the three new files join the media rows that the first mount
		// built.
		Host.mount(folder.getRoot());
		// The value is committed before start, so the filter finds s1 hidden when it is created.
		prefs.edit().putString("deactiveFolder_playVideo", root + "Series/s1/\n").commit();
		ListView list = start().get().findViewById(R.id.listView);
		assertEquals("Series", row(list, 2, R.id.name));
		assertEquals("F:1/3", row(list, 2, R.id.status));
	}
}
