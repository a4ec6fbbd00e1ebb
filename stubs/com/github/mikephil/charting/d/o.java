/* Stand-in for MPAndroidChart 2.x Entry (obfuscated as o; not served here): one value at an x index. */
package com.github.mikephil.charting.d;

public class o {

	private final float val;
	private final int xIndex;

	public o(float val, int xIndex) {
		this.val = val;
		this.xIndex = xIndex;
	}

	public float getVal() {
		return val;
	}

	public int getXIndex() {
		return xIndex;
	}
}
