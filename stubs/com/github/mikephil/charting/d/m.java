/* Stand-in for MPAndroidChart 2.x CombinedData (obfuscated as m; not served here): x labels with optional bar and line data. */
package com.github.mikephil.charting.d;

import java.util.List;

public class m {

	private final List<String> xVals;
	private a_2 barData;
	private p lineData;

	public m(List<String> xVals) {
		this.xVals = xVals;
	}

	/** setData for bars */
	public void a(a_2 barData) {
		this.barData = barData;
	}

	/** setData for the line */
	public void a(p lineData) {
		this.lineData = lineData;
	}

	public List<String> getXVals() {
		return xVals;
	}

	public a_2 getBarData() {
		return barData;
	}

	public p getLineData() {
		return lineData;
	}
}
