/* Stand-in for MPAndroidChart 2.x Legend (not served here): whether and in which colour the legend is drawn. */
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class Legend {

	/** The only position here, and where CombinedChart draws the legend. */
	public enum LegendPosition {
		ABOVE_CHART_LEFT
	}

	private boolean enabled = true;
	private int textColor = Color.BLACK;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Ignored here; MPAndroidChart moves the legend.
	 */
	public void setPosition(LegendPosition position) {
	}

	public void setTextColor(int color) {
		textColor = color;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int getTextColor() {
		return textColor;
	}
}
