/* Stand-in for Google Consent SDK (not served here): no form can be shown, so loading reports an error. */
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public class ConsentForm {

	private final ConsentFormListener listener;

	private ConsentForm(Builder builder) {
		listener = builder.listener;
	}

	public void load() {
		if (listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onConsentFormError("not available");
			}
		});
	}

	public void show() {
	}

	public static class Builder {

		private ConsentFormListener listener;

		/**
		 * The context and privacy policy URL are ignored; the real builder keeps them for the
		 * form.
		 */
		public Builder(Context context, URL privacyPolicyUrl) {
		}

		public Builder withListener(ConsentFormListener listener) {
			this.listener = listener;
			return this;
		}

		/** The form is never shown here, so the offered options change nothing. */
		public Builder withPersonalizedAdsOption() {
			return this;
		}

		public Builder withNonPersonalizedAdsOption() {
			return this;
		}

		public ConsentForm build() {
			return new ConsentForm(this);
		}
	}
}
