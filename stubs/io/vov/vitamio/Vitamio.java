/* Stand-in for Vitamio (not served here): nothing to unpack, playback goes to android.media.MediaPlayer. */
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {

	private Vitamio() {
	}

	public static boolean isInitialized(Context context) {
		return true;
	}
}
