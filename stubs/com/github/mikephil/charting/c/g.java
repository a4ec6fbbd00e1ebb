/* Stand-in for MPAndroidChart 2.x YAxis (obfuscated as g; not served here): whether the axis and its labels are drawn. */
package com.github.mikephil.charting.c;

import android.graphics.Color;

public class g {

	/** AxisDependency: which y axis a data set is scaled to. */
	public enum a_2 {
		LEFT,
		RIGHT
	}

	private boolean enabled = true;
	private boolean drawLabels = true;
	private int textColor = Color.BLACK;

	/** setEnabled */
	public void c(boolean enabled) {
		this.enabled = enabled;
	}

	/** setDrawLabels */
	public void a(boolean draw) {
		drawLabels = draw;
	}

	/** setTextColor */
	public void a(int color) {
		textColor = color;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isDrawLabels() {
		return drawLabels;
	}

	public int getTextColor() {
		return textColor;
	}
}
