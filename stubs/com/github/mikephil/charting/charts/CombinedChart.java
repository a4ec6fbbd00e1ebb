/*
 * Stand-in for MPAndroidChart 2.x CombinedChart (not served here): draws the bars, line, axes and
 * legend it is given; no gestures, highlighting or animation.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;
import java.util.Locale;

public class CombinedChart extends View {

	public static final int PAINT_GRID_BACKGROUND = 4;
	private static final int Y_LABEL_COUNT = 6;
	private static final int GRID_COLOR = Color.rgb(160, 160, 160);

	private final YAxis axisLeft = new YAxis();
	private final YAxis axisRight = new YAxis();
	private final XAxis xAxis = new XAxis();
	private final Legend legend = new Legend();
	private final Paint gridBackgroundPaint = new Paint();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;
	private String description = "";
	private boolean drawGridBackground = true;
	private CombinedData data;
	// Content area and x slot width of the current draw.
	private float left, top, right, bottom, slot;

	public CombinedChart(Context context) {
		this(context, null);
	}

	public CombinedChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		gridBackgroundPaint.setStyle(Paint.Style.FILL);
		gridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
		paint.setTextSize(10 * density);
	}

	public void setDescription(String description) {
		this.description = description == null ? "" : description;
		invalidate();
	}

	public YAxis getAxisLeft() {
		return axisLeft;
	}

	public YAxis getAxisRight() {
		return axisRight;
	}

	public XAxis getXAxis() {
		return xAxis;
	}

	public Legend getLegend() {
		return legend;
	}

	public void setDrawGridBackground(boolean draw) {
		drawGridBackground = draw;
		invalidate();
	}

	// This chart has no gestures or highlighting, so the next six switches change nothing.

	public void setTouchEnabled(boolean enabled) {
	}

	public void setPinchZoom(boolean enabled) {
	}

	public void setDoubleTapToZoomEnabled(boolean enabled) {
	}

	public void setHighlightEnabled(boolean enabled) {
	}

	public void setDrawHighlightArrow(boolean enabled) {
	}

	public void setScaleEnabled(boolean enabled) {
	}

	/** Only the grid background paint (4) is offered; other kinds give null. */
	public Paint getPaint(int which) {
		return which == PAINT_GRID_BACKGROUND ? gridBackgroundPaint : null;
	}

	public void setData(CombinedData data) {
		this.data = data;
		invalidate();
	}

	/** Not animated: the chart is simply drawn again at its final state. */
	public void animateY(int durationMillis, Easing.EasingOption easing) {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With no data set, this stub still draws the grid and axes over a range of 0 to 1.
		// MPAndroidChart instead draws its no-data text and nothing else.
		List<String> xVals = data == null ? null : data.getXVals();
		BarData barData = data == null ? null : data.getBarData();
		LineData lineData = data == null ? null : data.getLineData();
		BarDataSet bars = barData == null ? null : barData.getDataSet();
		LineDataSet line = lineData == null ? null : lineData.getDataSet();
		float[] leftRange = range(YAxis.AxisDependency.LEFT, bars, line);
		float[] rightRange = range(YAxis.AxisDependency.RIGHT, bars, line);
		float textSize = paint.getTextSize();
		float pad = 4 * density;

		top = pad + (legend.isEnabled() ? textSize + pad : 0);
		bottom = getHeight() - pad - (xAxis.isDrawLabels() ? textSize + pad : 0);
		left = pad + (showsLabels(axisLeft) ? labelWidth(leftRange) + pad : 0);
		right = getWidth() - pad - (showsLabels(axisRight) ? labelWidth(rightRange) + pad : 0);
		if (right <= left || bottom <= top) {
			return;
		}
		int n = xVals == null || xVals.isEmpty() ? 1 : xVals.size();
		slot = (right - left) / n;

		if (drawGridBackground) {
			canvas.drawRect(left, top, right, bottom, gridBackgroundPaint);
		}

		// Y axes: grid lines of the left axis, axis lines and labels.
		paint.setStrokeWidth(1);
		for (int k = 0; k < Y_LABEL_COUNT; k++) {
			if (axisLeft.isEnabled()) {
				float y = toY(yLabelValue(leftRange, k), leftRange);
				paint.setColor(GRID_COLOR);
				canvas.drawLine(left, y, right, y, paint);
			}
			if (showsLabels(axisLeft)) {
				drawText(canvas, yLabel(leftRange, k), left - pad / 2, toY(yLabelValue(leftRange, k), leftRange) + textSize / 3, axisLeft.getTextColor(), Paint.Align.RIGHT);
			}
			if (showsLabels(axisRight)) {
				drawText(canvas, yLabel(rightRange, k), right + pad / 2, toY(yLabelValue(rightRange, k), rightRange) + textSize / 3, axisRight.getTextColor(), Paint.Align.LEFT);
			}
		}
		paint.setColor(GRID_COLOR);
		if (axisLeft.isEnabled()) {
			canvas.drawLine(left, top, left, bottom, paint);
		}
		if (axisRight.isEnabled()) {
			canvas.drawLine(right, top, right, bottom, paint);
		}
		canvas.drawLine(left, bottom, right, bottom, paint);

		// X axis: grid lines and labels at every step-th slot.
		int step = xLabelStep(xVals);
		for (int i = 0; i < n; i += step) {
			float x = xOf(i);
			if (xAxis.isDrawGridLines()) {
				paint.setColor(GRID_COLOR);
				canvas.drawLine(x, top, x, bottom, paint);
			}
			if (xAxis.isDrawLabels() && xVals != null && i < xVals.size()) {
				drawText(canvas, xVals.get(i), x, bottom + pad - paint.ascent(), xAxis.getTextColor(), Paint.Align.CENTER);
			}
		}

		if (bars != null) {
			float[] r = bars.getAxisDependency() == YAxis.AxisDependency.RIGHT ? rightRange : leftRange;
			float half = slot * 0.85f / 2;
			for (Entry e : bars.getEntries()) {
				if (e.getXIndex() < 0 || e.getXIndex() >= n) {
					continue;
				}
				float x = xOf(e.getXIndex());
				float y = toY(e.getVal(), r);
				float y0 = toY(0, r);
				paint.setColor(bars.getColor());
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(x - half, Math.min(y, y0), x + half, Math.max(y, y0), paint);
				if (barData.isDrawValues()) {
					drawText(canvas, format(e.getVal()), x, Math.min(y, y0) - pad / 2, bars.getColor(), Paint.Align.CENTER);
				}
			}
		}

		if (line != null) {
			float[] r = line.getAxisDependency() == YAxis.AxisDependency.RIGHT ? rightRange : leftRange;
			Path path = new Path();
			boolean first = true;
			for (Entry e : line.getEntries()) {
				if (e.getXIndex() < 0 || e.getXIndex() >= n) {
					continue;
				}
				float x = xOf(e.getXIndex());
				float y = toY(e.getVal(), r);
				if (first) {
					path.moveTo(x, y);
				} else {
					path.lineTo(x, y);
				}
				first = false;
				paint.setColor(line.getColor());
				paint.setStyle(Paint.Style.FILL);
				if (line.isDrawCircles()) {
					canvas.drawCircle(x, y, 3 * density, paint);
				}
				if (lineData.isDrawValues()) {
					drawText(canvas, format(e.getVal()), x, y - pad, line.getColor(), Paint.Align.CENTER);
				}
			}
			paint.setColor(line.getColor());
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(line.getLineWidth() * density);
			canvas.drawPath(path, paint);
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(1);
		}

		if (legend.isEnabled()) {
			float x = left;
			float box = textSize * 0.8f;
			if (bars != null) {
				x = drawLegendEntry(canvas, x, pad, box, bars.getColor(), bars.getLabel());
			}
			if (line != null) {
				drawLegendEntry(canvas, x, pad, box, line.getColor(), line.getLabel());
			}
		}

		if (description.length() > 0) {
			drawText(canvas, description, getWidth() - pad, getHeight() - pad, Color.BLACK, Paint.Align.RIGHT);
		}
	}

	private float drawLegendEntry(Canvas canvas, float x, float y, float box, int color, String label) {
		float textSize = paint.getTextSize();
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y + (textSize - box) / 2, x + box, y + (textSize + box) / 2, paint);
		x += box + 2 * density;
		String text = label == null ? "" : label;
		drawText(canvas, text, x, y - paint.ascent(), legend.getTextColor(), Paint.Align.LEFT);
		return x + paint.measureText(text) + 8 * density;
	}

	private void drawText(Canvas canvas, String text, float x, float y, int color, Paint.Align align) {
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(align);
		canvas.drawText(text, x, y, paint);
	}

	private float xOf(int index) {
		return left + (index + 0.5f) * slot;
	}

	private float toY(float value, float[] range) {
		return bottom - (value - range[0]) / (range[1] - range[0]) * (bottom - top);
	}

	private boolean showsLabels(YAxis axis) {
		return axis.isEnabled() && axis.isDrawLabels();
	}

	/** Shows every slot unless the labels would overlap, when labelsToSkip is not set. */
	private int xLabelStep(List<String> xVals) {
		if (xAxis.getLabelsToSkip() >= 0) {
			return xAxis.getLabelsToSkip() + 1;
		}
		if (xVals == null) {
			return 1;
		}
		float widest = 0;
		for (String s : xVals) {
			widest = Math.max(widest, paint.measureText(s));
		}
		widest += xAxis.getSpaceBetweenLabels() * paint.measureText("h");
		return Math.max(1, (int) Math.ceil(widest / slot));
	}

	/** The axis runs from 0 (or the lowest value, if negative) to the highest value of its data. */
	private static float[] range(YAxis.AxisDependency axis, BarDataSet bars, LineDataSet line) {
		// The range here has no headroom: its top is the highest value itself. MPAndroidChart's y
		// axis by default adds a top space of 10 percent of the range.
		float lo = 0;
		float hi = 0;
		if (bars != null && bars.getAxisDependency() == axis) {
			for (Entry e : bars.getEntries()) {
				lo = Math.min(lo, e.getVal());
				hi = Math.max(hi, e.getVal());
			}
		}
		if (line != null && line.getAxisDependency() == axis) {
			for (Entry e : line.getEntries()) {
				lo = Math.min(lo, e.getVal());
				hi = Math.max(hi, e.getVal());
			}
		}
		if (hi <= lo) {
			hi = lo + 1;
		}
		return new float[] {lo, hi};
	}

	private static float yLabelValue(float[] range, int k) {
		return range[0] + k * (range[1] - range[0]) / (Y_LABEL_COUNT - 1);
	}

	private static String yLabel(float[] range, int k) {
		return format(yLabelValue(range, k));
	}

	private float labelWidth(float[] range) {
		float widest = 0;
		for (int k = 0; k < Y_LABEL_COUNT; k++) {
			widest = Math.max(widest, paint.measureText(yLabel(range, k)));
		}
		return widest;
	}

	private static String format(float value) {
		if (Math.abs(value - Math.round(value)) < 0.005f) {
			return String.valueOf(Math.round(value));
		}
		return String.format(Locale.US, "%.1f", value);
	}
}
