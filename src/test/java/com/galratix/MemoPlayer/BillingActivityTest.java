/*
 * Checks what the billing activity shows and saves for an unpaid user and for a user who already
 * owns premium. Before each test, Host.mount mounts storage on a temporary folder, calls
 * InAppBillingService.resetForTest and binds a new service for the store package, so every test
 * starts with no purchases. The first test taps Buy and expects nothing to change. The second adds
 * a purchase before the activity is built.
 */
package com.galratix.MemoPlayer;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The options screen on the real billing library and the device's store: the tier and prices it answers with. */
@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {

	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	@Before
	public void mount() {
		Host.mount(temporaryFolder.getRoot());
	}

	@Test
	public void unpaidUserSeesTheFreeTierWithBothOffersAndBuyingGrantsNothing() throws Exception {
		// setup runs create, start and resume. settle then runs 2 s of posted and delayed
		// main-looper work, so the tier and price texts are filled in before they are read.
		billingActivity billing = Robolectric.buildActivity(billingActivity.class).setup().get();
		Host.settle();

		assertEquals("Your option: free", text(billing, R.id.txYourOptionList));
		assertEquals("¥250", text(billing, R.id.txPriceRecommended));
		assertEquals("¥600", text(billing, R.id.txPriceFull));
		assertEquals(View.VISIBLE, billing.findViewById(R.id.ll1).getVisibility());
		assertEquals(View.VISIBLE, billing.findViewById(R.id.ll2).getVisibility());

		// the store sells nothing here: the buy buttons leave the user unpaid
		assertTrue(Host.tap("Buy"));
		Host.settle();
		assertEquals("Your option: free", text(billing, R.id.txYourOptionList));
		// Both the flags in memory and the saved isPremium and isPlus preferences must stay false
		// after the tap.
		assertFalse(billing.billing.isPremium() || billing.billing.isPlus());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(billing).getBoolean("isPremium", false));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(billing).getBoolean("isPlus", false));
	}

	@Test
	public void ownedPremiumShowsThePremiumTierAndIsSaved() throws Exception {
		// The purchase is added before the activity exists, so it is already owned when the
		// activity first asks the store.
		InAppBillingService.addPurchaseForTest("002_premium");
		billingActivity billing = Robolectric.buildActivity(billingActivity.class).setup().get();
		Host.settle();

		assertEquals("Your option: Premium", text(billing, R.id.txYourOptionList));
		assertEquals(View.INVISIBLE, billing.findViewById(R.id.ll1).getVisibility());
		assertEquals(View.INVISIBLE, billing.findViewById(R.id.ll2).getVisibility());
		// texts gathers every shown window, the last toast and all notifications, so this message
		// may appear in any of them.
		assertTrue(Host.texts().contains(billing.getString(R.string.view_billing_youAreFull)));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(billing).getBoolean("isPremium", false));
	}

	private static String text(billingActivity billing, int id) {
		return ((TextView) billing.findViewById(id)).getText().toString();
	}
}
