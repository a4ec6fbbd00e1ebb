/* Stand-in for MPAndroidChart 2.x BarData (obfuscated as a_2; not served here): one bar data set over the x labels. */
package com.github.mikephil.charting.d;

import java.util.List;

public class a_2 {

	private final b dataSet;
	private boolean drawValues = true;

	/** The chart takes its x labels from the combined data (m). */
	public a_2(List<String> xVals, b dataSet) {
		this.dataSet = dataSet;
	}

	/** setDrawValues */
	public void a(boolean draw) {
		drawValues = draw;
	}

	public b getDataSet() {
		return dataSet;
	}

	public boolean isDrawValues() {
		return drawValues;
	}
}
