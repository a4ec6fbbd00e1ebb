/* Stand-in for MPAndroidChart 2.x LineData (not served here): one line data set over the x labels. */
package com.github.mikephil.charting.data;

import java.util.List;

public class LineData {

	private final LineDataSet dataSet;
	private boolean drawValues = true;

	/** The chart takes its x labels from the CombinedData. */
	public LineData(List<String> xVals, LineDataSet dataSet) {
		this.dataSet = dataSet;
	}

	public void setDrawValues(boolean draw) {
		drawValues = draw;
	}

	public LineDataSet getDataSet() {
		return dataSet;
	}

	public boolean isDrawValues() {
		return drawValues;
	}
}
