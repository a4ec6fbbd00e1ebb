/* Stand-in for MPAndroidChart 2.x Legend (obfuscated as c; not served here): whether and in which colour the legend is drawn. */
package com.github.mikephil.charting.c;

import android.graphics.Color;

public class c {

	/** LegendPosition; the only one here, and where CombinedChart draws the legend. */
	public enum c_2 {
		ABOVE_CHART_LEFT
	}

	private boolean enabled = true;
	private int textColor = Color.BLACK;

	/** setEnabled */
	public void c(boolean enabled) {
		this.enabled = enabled;
	}

	/** setPosition */
	public void a(c_2 position) {
	}

	/** setTextColor */
	public void a(int color) {
		textColor = color;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int getTextColor() {
		return textColor;
	}
}
