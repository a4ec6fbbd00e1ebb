package com.galratix.MemoPlayer;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TraActivityTest {

	@Test
	public void infoShowsVersionTipAndClosesWithIt() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TraActivity.class).putExtra("action", "actionInfo");
		TraActivity activity = Robolectric.buildActivity(TraActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();

		ViewGroup root = activity.findViewById(R.id.rlRoot);
		TextView tip = (TextView) root.getChildAt(0);
		assertTrue(tip.getText().toString().contains("Version:1.0"));
		assertFalse(activity.isFinishing());
		tip.performClick();
		assertTrue(activity.isFinishing());
	}
}
