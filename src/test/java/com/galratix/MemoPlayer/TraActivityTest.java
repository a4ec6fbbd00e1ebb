/*
 * Robolectric tests that start TraActivity with an "action" extra and check what each of three
 * actions shows or starts. Each test also checks that the activity is finishing once its page, tip
 * or chooser is done.
 */
package com.galratix.MemoPlayer;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TraActivityTest {

	@Test
	public void infoShowsVersionTipAndClosesWithIt() {
		// The "action" extra picks what TraActivity does, and setup() takes the activity through
		// create, start and resume before the asserts run.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TraActivity.class).putExtra("action", "actionInfo");
		TraActivity activity = Robolectric.buildActivity(TraActivity.class, intent).setup().get();
		// Idling runs the tasks that setup posted to the main looper, so the tip is laid out
		// before the test reads it.
		ShadowLooper.idleMainLooper();

		ViewGroup root = activity.findViewById(R.id.rlRoot);
		// The test assumes the tip is the first child of rlRoot.
		TextView tip = (TextView) root.getChildAt(0);
		assertTrue(tip.getText().toString().contains("Version:1.0"));
		assertFalse(activity.isFinishing());
		tip.performClick();
		assertTrue(activity.isFinishing());
		// Three seconds of looper time let any posted blink steps run. A Duration.ZERO from
		// getNextScheduledTaskTime then means nothing is left queued on the main looper.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()); // the tip's blink ends with it
	}

	@Test
	public void usefulShowsTheUsefulPageAndClosesWithIt() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TraActivity.class).putExtra("action", "actionUseful");
		TraActivity activity = Robolectric.buildActivity(TraActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();

		// The dialog is found by the tag "DialogFragment", so a change of that tag in TraActivity
		// breaks this lookup.
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DialogFragment");
		WebView web = dialog.getDialog().findViewById(R.id.web);
		assertEquals("file:///android_asset/useful.html", shadowOf(web).getLastLoadedUrl());
		// The delimiter "\\A" matches only at the start of input, so next() returns the whole
		// asset as one token.
		assertTrue(new Scanner(activity.getAssets().open("useful.html"), "UTF-8").useDelimiter("\\A").next().contains("MemoPlayer"));
		dialog.dismiss();
		// The dismiss callbacks are posted, and the activity is not finishing until the looper has
		// run them.
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void shareHandsTheStoreLinkToAChooser() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TraActivity.class).putExtra("action", "actionShare");
		// No idling is needed here, because the chooser intent is already recorded by the shadow
		// when setup returns.
		TraActivity activity = Robolectric.buildActivity(TraActivity.class, intent).setup().get();

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// Only the end of the shared text is checked, so any text may come before the store link.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.galratix.MemoPlayer"));
		assertTrue(activity.isFinishing());
	}
}
