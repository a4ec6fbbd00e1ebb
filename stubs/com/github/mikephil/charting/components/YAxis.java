/* Stand-in for MPAndroidChart 2.x YAxis (not served here): whether the axis and its labels are drawn. */
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class YAxis {

	/** Which y axis a data set is scaled to. */
	public enum AxisDependency {
		LEFT,
		RIGHT
	}

	private boolean enabled = true;
	private boolean drawLabels = true;
	private int textColor = Color.BLACK;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setDrawLabels(boolean draw) {
		drawLabels = draw;
	}

	public void setTextColor(int color) {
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
