/*
 * Stand-in for Google Consent SDK (not served here): the user is outside the EEA and the status
 * is kept for the life of the process.
 */
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {

	private static ConsentInformation instance;

	private volatile ConsentStatus consentStatus = ConsentStatus.UNKNOWN;

	private ConsentInformation() {
	}

	public static synchronized ConsentInformation getInstance(Context context) {
		if (instance == null) {
			instance = new ConsentInformation();
		}
		return instance;
	}

	/** Answers with the stored status on the main looper; no server is asked. */
	public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
		// The publisher ids are ignored; the real SDK sends them to its server.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onConsentInfoUpdated(consentStatus);
			}
		});
	}

	public boolean isRequestLocationInEeaOrUnknown() {
		return false;
	}

	public ConsentStatus getConsentStatus() {
		return consentStatus;
	}

	public void setConsentStatus(ConsentStatus consentStatus) {
		this.consentStatus = consentStatus;
	}
}
