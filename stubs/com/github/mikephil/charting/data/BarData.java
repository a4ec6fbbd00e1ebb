/* Stand-in for MPAndroidChart 2.x BarData (not served here): one bar data set over the x labels. */
package com.github.mikephil.charting.data;

import java.util.List;

public class BarData {

	private final BarDataSet dataSet;
	private boolean drawValues = true;

	/** The chart takes its x labels from the CombinedData. */
	public BarData(List<String> xVals, BarDataSet dataSet) {
		this.dataSet = dataSet;
	}

	public void setDrawValues(boolean draw) {
		drawValues = draw;
	}

	public BarDataSet getDataSet() {
		return dataSet;
	}

	public boolean isDrawValues() {
		return drawValues;
	}
}
