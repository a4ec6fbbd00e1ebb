/* Stand-in for MPAndroidChart 2.x Easing (obfuscated as b; not served here): only names an easing. */
package com.github.mikephil.charting.a;

public class b {

	/** EasingOption. */
	public enum b_2 {
		EaseInBack
	}
}
