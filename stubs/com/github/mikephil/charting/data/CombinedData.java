/* Stand-in for MPAndroidChart 2.x CombinedData (not served here): x labels with optional bar and line data. */
package com.github.mikephil.charting.data;

import java.util.List;

public class CombinedData {

	private final List<String> xVals;
	private BarData barData;
	private LineData lineData;

	public CombinedData(List<String> xVals) {
		this.xVals = xVals;
	}

	public void setData(BarData barData) {
		this.barData = barData;
	}

	public void setData(LineData lineData) {
		this.lineData = lineData;
	}

	public List<String> getXVals() {
		return xVals;
	}

	public BarData getBarData() {
		return barData;
	}

	public LineData getLineData() {
		return lineData;
	}
}
