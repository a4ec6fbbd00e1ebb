/* Stand-in for MPAndroidChart 2.x BarDataSet (not served here): bar entries with their colour and axis. */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;

import java.util.List;

public class BarDataSet {

	private final List<BarEntry> entries;
	private final String label;
	private int color = Color.rgb(140, 234, 255);
	private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;

	public BarDataSet(List<BarEntry> entries, String label) {
		// A null list is kept as null in this stub, whereas MPAndroidChart replaces it with an
		// empty list.
		this.entries = entries;
		this.label = label;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setAxisDependency(YAxis.AxisDependency dependency) {
		axisDependency = dependency;
	}

	public List<BarEntry> getEntries() {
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
}
