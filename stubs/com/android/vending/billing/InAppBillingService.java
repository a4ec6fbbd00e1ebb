/*
 * Stand-in for the Play Store's in-app billing service (com.android.vending, not on this host),
 * which the real Play Billing library 4.0.0 binds to. The library sees it as its own AIDL
 * interface play_billing.zzd (IInAppBillingService). Billing is supported; it offers the app's
 * three products at fixed prices; nothing is owned (unpaid) unless a test's own call to
 * addPurchaseForTest makes a purchase; nothing can be bought here.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.internal.play_billing.zzd;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InAppBillingService extends Binder implements zzd {

	private static final int OK = 0;
	private static final int BILLING_UNAVAILABLE = 3;

	/** productId, title, price, price in micros (yen) */
	private static final String[][] CATALOGUE = {
			{"001_plus", "Plus", "¥250", "250000000"},
			{"002_premium", "Premium", "¥600", "600000000"},
			{"003_premium_from_plus", "Premium for Plus users", "¥350", "350000000"},
	};

	private static final List<String> purchased = new CopyOnWriteArrayList<>();

	public InAppBillingService() {
		attachInterface(this, "com.android.vending.billing.IInAppBillingService");
	}

	/** For tests only: the user owns this product (bought and acknowledged). */
	public static void addPurchaseForTest(String sku) {
		purchased.add(sku);
	}

	/** For tests only: the user owns nothing again. */
	public static void resetForTest() {
		purchased.clear();
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	/** isBillingSupported: every API version and type. */
	@Override
	public int zzb(int apiVersion, String packageName, String type) {
		return OK;
	}

	/** getSkuDetails (extra params): DETAILS_LIST holds the asked products found in the catalogue. */
	@Override
	public Bundle zzl(int apiVersion, String packageName, String type, Bundle skus, Bundle extraParams) {
		ArrayList<String> details = new ArrayList<>();
		for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
			for (String[] item : CATALOGUE) {
				if (!item[0].equals(sku) || !"inapp".equals(type)) continue;
				details.add(json("productId", item[0], "type", "inapp", "title", item[1], "description", item[1],
						"price", item[2], "price_amount_micros", Long.parseLong(item[3]), "price_currency_code", "JPY"));
			}
		}
		Bundle answer = response(OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	/** getPurchases (extra params): the products a test has made owned, in one page. */
	@Override
	public Bundle zzj(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
		ArrayList<String> items = new ArrayList<>();
		ArrayList<String> data = new ArrayList<>();
		ArrayList<String> signatures = new ArrayList<>();
		if ("inapp".equals(type)) {
			for (String sku : purchased) {
				items.add(sku);
				data.add(json("orderId", "GPA.test-" + sku, "packageName", packageName, "productId", sku,
						"purchaseTime", 0L, "purchaseState", 0, "purchaseToken", "token-" + sku, "acknowledged", true));
				// Empty, unlike the Play Store, which signs each purchase's JSON data.
				signatures.add("");
			}
		}
		Bundle answer = response(OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	/** acknowledgePurchase (extra params). */
	@Override
	public Bundle zzd(int apiVersion, String packageName, String purchaseToken, Bundle extraParams) {
		// Any token is acknowledged here; the Play Store answers an error for a token it does not
		// know.
		return response(OK);
	}

	/** getBuyIntent (extra params): nothing can be bought here. */
	@Override
	public Bundle zzg(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
		// Always code 3, unlike the Play Store, which answers OK with a BUY_INTENT that starts the
		// purchase flow.
		Bundle answer = response(BILLING_UNAVAILABLE);
		answer.putString("DEBUG_MESSAGE", "No purchases on this host.");
		return answer;
	}

	// The older and other calls: the library does not make them to a service supporting every version.
	@Override public int zza(int apiVersion, String packageName, String purchaseToken) { return BILLING_UNAVAILABLE; }
	@Override public int zzc(int apiVersion, String packageName, String type, Bundle extraParams) { return BILLING_UNAVAILABLE; }
	@Override public Bundle zze(int apiVersion, String packageName, String purchaseToken, Bundle extraParams) { return response(BILLING_UNAVAILABLE); }
	@Override public Bundle zzf(int apiVersion, String packageName, String sku, String type, String developerPayload) { return response(BILLING_UNAVAILABLE); }
	@Override public Bundle zzh(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) { return response(BILLING_UNAVAILABLE); }
	@Override public Bundle zzi(int apiVersion, String packageName, String type, String continuationToken) { return response(BILLING_UNAVAILABLE); }
	@Override public Bundle zzk(int apiVersion, String packageName, String type, Bundle skus) { return response(BILLING_UNAVAILABLE); }
	@Override public Bundle zzm(int apiVersion, String packageName, String sku, String type, Bundle extraParams) { return response(BILLING_UNAVAILABLE); }

	private static Bundle response(int code) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", code);
		return answer;
	}

	private static String json(Object... pairs) {
		try {
			JSONObject object = new JSONObject();
			for (int i = 0; i < pairs.length; i += 2) object.put((String) pairs[i], pairs[i + 1]);
			return object.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
