/* Stand-in for AppLovin SDK (not served here): only records the user's consent flag. */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {

	private static volatile boolean hasUserConsent;

	private AppLovinPrivacySettings() {
	}

	public static void setHasUserConsent(boolean consent, Context context) {
		hasUserConsent = consent;
	}
}
