/* Stand-in for AppLovin SDK (not served here): there is no network to initialise. */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {

	private AppLovinSdk() {
	}

	/**
	 * Empty here, unlike AppLovin, which starts up the SDK.
	 */
	public static void initializeSdk(Context context) {
	}
}
