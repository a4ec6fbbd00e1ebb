/* Stand-in for MPAndroidChart 2.x XAxis (not served here): how the x labels and grid lines are drawn. */
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class XAxis {

	/** The only position here, and where CombinedChart draws the labels. */
	public enum XAxisPosition {
		BOTTOM
	}

	private boolean drawGridLines = true;
	private boolean drawLabels = true;
	private int labelsToSkip = -1;
	private int spaceBetweenLabels = 4;
	private int textColor = Color.BLACK;

	public void setDrawGridLines(boolean draw) {
		drawGridLines = draw;
	}

	/** A negative count lets the chart choose from the label widths. */
	public void setLabelsToSkip(int count) {
		labelsToSkip = count;
	}

	/**
	 * Ignored; labels stay at the bottom, while MPAndroidChart puts them on top by default.
	 */
	public void setPosition(XAxisPosition position) {
	}

	public void setDrawLabels(boolean draw) {
		drawLabels = draw;
	}

	/** In characters; used when the chart chooses the labels to skip. */
	public void setSpaceBetweenLabels(int characters) {
		spaceBetweenLabels = characters;
	}

	public void setTextColor(int color) {
		textColor = color;
	}

	public boolean isDrawGridLines() {
		return drawGridLines;
	}

	public boolean isDrawLabels() {
		return drawLabels;
	}

	public int getLabelsToSkip() {
		return labelsToSkip;
	}

	public int getSpaceBetweenLabels() {
		return spaceBetweenLabels;
	}

	public int getTextColor() {
		return textColor;
	}
}
