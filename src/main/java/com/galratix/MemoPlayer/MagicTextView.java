/*
 * Draws the text twice: first the layout's glyphs as an outline in the stroke colour, then the
 * normal filled text on top. Each outline pass borrows the TextView's own paint and restores it
 * afterwards.
 */
package com.galratix.MemoPlayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that draws an outline of the given width and colour around its text, so captions
 * stay readable over video.
 */
public class MagicTextView extends TextView {
	private float strokeWidth = 0;
	private int strokeColor;

	public MagicTextView(Context context) {
		super(context);
	}

	public MagicTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MagicTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setStroke(float width, int color) {
		strokeWidth = width;
		strokeColor = color;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Layout layout = getLayout();
		// With the default width of 0, or before a layout exists, only the plain text is drawn.
		if (strokeWidth > 0 && layout != null) {
			Paint paint = getPaint();
			int color = paint.getColor();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
			paint.setColor(strokeColor);
			canvas.save();
			// Uses the same offset the TextView applies to its text, so the outline lines up with
			// the fill.
			canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
			layout.draw(canvas);
			canvas.restore();
			// The paint is the one super.onDraw uses, so its fill style and colour must be
			// restored here.
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(color);
		}
		super.onDraw(canvas);
	}
}
