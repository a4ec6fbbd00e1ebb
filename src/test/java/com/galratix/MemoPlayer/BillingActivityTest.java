package com.galratix.MemoPlayer;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The options screen on the real billing library: with no store on the device nothing is offered and nothing granted. */
@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {

	@Test
	public void withoutAStoreNoTierIsShownAndNoneGranted() throws Exception {
		billingActivity billing = Robolectric.buildActivity(billingActivity.class).setup().get();
		Host.settle();

		assertEquals("", ((TextView) billing.findViewById(R.id.txYourOptionList)).getText().toString());
		assertEquals(View.INVISIBLE, billing.findViewById(R.id.ll1).getVisibility());
		assertEquals(View.INVISIBLE, billing.findViewById(R.id.ll2).getVisibility());
		assertFalse(billing.billing.isPremium() || billing.billing.isPlus());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(billing).getBoolean("isPremium", false));
	}
}
