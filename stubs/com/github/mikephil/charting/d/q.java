/* Stand-in for MPAndroidChart 2.x LineDataSet (obfuscated as q; not served here): line entries with their look and axis. */
package com.github.mikephil.charting.d;

import android.graphics.Color;

import com.github.mikephil.charting.c.g;

import java.util.List;

public class q {

	private final List<o> entries;
	private final String label;
	private int color = Color.rgb(140, 234, 255);
	private g.a_2 axisDependency = g.a_2.LEFT;
	private float lineWidth = 1f;
	private boolean drawCircles = true;

	public q(List<o> entries, String label) {
		this.entries = entries;
		this.label = label;
	}

	/** setAxisDependency */
	public void a(g.a_2 dependency) {
		axisDependency = dependency;
	}

	/** setColor */
	public void d(int color) {
		this.color = color;
	}

	/** setLineWidth, in dp. */
	public void a(float width) {
		lineWidth = width;
	}

	/** setDrawCircles */
	public void c(boolean draw) {
		drawCircles = draw;
	}

	public List<o> getEntries() {
		return entries;
	}

	public String getLabel() {
		return label;
	}

	public int getColor() {
		return color;
	}

	public g.a_2 getAxisDependency() {
		return axisDependency;
	}

	public float getLineWidth() {
		return lineWidth;
	}

	public boolean isDrawCircles() {
		return drawCircles;
	}
}
