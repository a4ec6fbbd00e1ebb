/* Stand-in for MPAndroidChart 2.x BarDataSet (obfuscated as b; not served here): bar entries with their colour and axis. */
package com.github.mikephil.charting.d;

import android.graphics.Color;

import com.github.mikephil.charting.c.g;

import java.util.List;

public class b {

	private final List<c> entries;
	private final String label;
	private int color = Color.rgb(140, 234, 255);
	private g.a_2 axisDependency = g.a_2.LEFT;

	public b(List<c> entries, String label) {
		this.entries = entries;
		this.label = label;
	}

	/** setColor */
	public void d(int color) {
		this.color = color;
	}

	/** setAxisDependency */
	public void a(g.a_2 dependency) {
		axisDependency = dependency;
	}

	public List<c> getEntries() {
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
}
