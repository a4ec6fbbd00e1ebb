/* Stand-in for MPAndroidChart 2.x LineDataSet (not served here): line entries with their look and axis. */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;

import java.util.List;

public class LineDataSet {

	private final List<Entry> entries;
	private final String label;
	private int color = Color.rgb(140, 234, 255);
	private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
	private float lineWidth = 1f;
	private boolean drawCircles = true;

	public LineDataSet(List<Entry> entries, String label) {
		this.entries = entries;
		this.label = label;
	}

	public void setAxisDependency(YAxis.AxisDependency dependency) {
		axisDependency = dependency;
	}

	public void setColor(int color) {
		this.color = color;
	}

	/** In dp. */
	public void setLineWidth(float width) {
		// The width is stored as given in this stub, unlike MPAndroidChart, which clamps it to
		// 0.2–10 and converts it to pixels.
		lineWidth = width;
	}

	public void setDrawCircles(boolean draw) {
		drawCircles = draw;
	}

	public List<Entry> getEntries() {
		return entries;
	}

	public String getLabel() {
		return label;
	}

	public int getColor() {
		return color;
	}

	public YAxis.AxisDependency getAxisDependency() {
		return axisDependency;
	}

	public float getLineWidth() {
		return lineWidth;
	}

	public boolean isDrawCircles() {
		return drawCircles;
	}
}
