/* Stand-in for MPAndroidChart 2.x LineData (obfuscated as p; not served here): one line data set over the x labels. */
package com.github.mikephil.charting.d;

import java.util.List;

public class p {

	private final q dataSet;
	private boolean drawValues = true;

	/** The chart takes its x labels from the combined data (m). */
	public p(List<String> xVals, q dataSet) {
		this.dataSet = dataSet;
	}

	/** setDrawValues */
	public void a(boolean draw) {
		drawValues = draw;
	}

	public q getDataSet() {
		return dataSet;
	}

	public boolean isDrawValues() {
		return drawValues;
	}
}
