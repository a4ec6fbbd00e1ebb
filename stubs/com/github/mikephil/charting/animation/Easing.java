/* Stand-in for MPAndroidChart 2.x Easing (not served here): only names an easing. */
package com.github.mikephil.charting.animation;

public class Easing {

	public enum EasingOption {
		/**
		 * Only EaseInBack here; MPAndroidChart names many more easings.
		 */
		EaseInBack
	}
}
