/*
 * Opens the manual list, taps a topic and pages through its three-image viewer dialog: by tapping
 * the first page, then with Next, until the left button reads Back. Close then removes the dialog,
 * and the topic's row turns gray.
 */
package com.galratix.MemoPlayer;

import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.galratix.MemoPlayer.dialog.ImageViewerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The manual: a topic's image pages page through (by the page itself or Next) and close. */
@RunWith(RobolectricTestRunner.class)
public class ManualListTest {

	@Test
	public void imagePagesPageThroughAndClose() throws Exception {
		manual_list manual = Robolectric.buildActivity(manual_list.class).setup().get();
		assertTrue(Host.tap("Memos and spaced repetition"));
		Host.settle();
		ImageViewerDialog viewer = manual.getViewer();
		ViewPager pager = viewer.getViewPager();
		assertEquals(3, pager.getAdapter().getCount());

		// FragmentPagerAdapter tags its page fragments "android:switcher:<pager id>:<position>";
		// tapping the view of page 0 moves the pager to page 1.
		viewer.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0").getView().performClick();
		Host.settle();
		assertEquals(1, pager.getCurrentItem());
		assertTrue(Host.tap("Next"));
		Host.settle();
		assertEquals(2, pager.getCurrentItem());
		assertEquals("Back", ((TextView) viewer.getView().findViewById(R.id.text_left)).getText().toString());
		assertTrue(Host.tap("Close"));
		Host.settle();

		assertFalse(viewer.isAdded());
		assertFalse(Host.texts().contains("Next"));
		// A topic that has been viewed is drawn in the gray colour resource.
		assertEquals(manual.getResources().getColor(R.color.gray, null), textColorOf(manual, "Memos and spaced repetition"));
	}

	/**
	 * Only rows currently attached to the list are searched. When the text is not found,
	 * TRANSPARENT is returned so that the color check fails.
	 */
	private static int textColorOf(manual_list manual, String text) {
		android.widget.ListView list = manual.findViewById(R.id.listView);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView row = list.getChildAt(i).findViewById(R.id.txt);
			if (row.getText().toString().equals(text)) return row.getCurrentTextColor();
		}
		return Color.TRANSPARENT;
	}
}
