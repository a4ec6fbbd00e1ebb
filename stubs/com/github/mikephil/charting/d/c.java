/* Stand-in for MPAndroidChart 2.x BarEntry (obfuscated as c; not served here): one bar value at an x index. */
package com.github.mikephil.charting.d;

public class c extends o {

	public c(float val, int xIndex) {
		super(val, xIndex);
	}
}
