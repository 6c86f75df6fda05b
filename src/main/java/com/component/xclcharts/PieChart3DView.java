/*
 * Draws a pie chart with a shaded edge that gives it depth, plus a list of labels below it, from
 * the PieData slices added by setData. onDraw sizes a flattened oval to fit both the pie and the
 * labels. It then paints the slices DEPTH + 1 times, each layer one pixel lower and darker, ending
 * with the full-colour top face. A selected slice is pushed out along its middle angle.
 */
package com.component.xclcharts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import org.xclcharts.chart.PieData;

import java.util.ArrayList;
import java.util.List;

/**
 * A pie with a shaded edge that gives it depth; a selected slice is pulled out, and each slice's
 * label is written under the pie.
 */
public class PieChart3DView extends View {

	/**
	 * Pixels of edge thickness; also used as the top margin and as how far a selected slice moves
	 * out.
	 */
	private static final int DEPTH = 12;
	private final List<PieData> data = new ArrayList<PieData>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PieChart3DView(Context context) {
		super(context);
	}

	public PieChart3DView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void removeAllData() {
		data.clear();
	}

	public void setData(PieData slice) {
		data.add(slice);
	}

	public List<PieData> getData() {
		return data;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 14 dp converted to pixels; at density 2 this is 28.
		float textSize = 14 * getResources().getDisplayMetrics().density;
		// Each label takes 1.5 text heights: three slices at density 2 reserve 28 * 1.5 * 3 = 126
		// px.
		float labels = textSize * 1.5f * data.size();
		// The pie fits the smaller of the width and the height left after the labels, minus the
		// edge on both sides.
		float size = Math.min(getWidth(), getHeight() - labels) - 2 * DEPTH;
		if (size <= 0) {
			return;
		}
		float left = (getWidth() - size) / 2;
		// The oval's height is 0.7 of its width, which makes the pie look tilted.
		RectF oval = new RectF(left, DEPTH, left + size, DEPTH + size * 0.7f);
		// Layers are painted from the bottom (layer DEPTH) up to the top (layer 0), so each layer
		// covers the one below and only the rim of the lower ones shows.
		for (int layer = DEPTH; layer >= 0; layer--) {
			// Slices start at -90 degrees, which is 12 o'clock, and run clockwise.
			float start = -90;
			for (PieData slice : data) {
				// A slice's percentage maps to degrees: 25 gives a 90 degree sweep.
				float sweep = (float) (slice.getPercentage() * 360 / 100);
				float shift = slice.getSelected() ? DEPTH : 0;
				double middle = Math.toRadians(start + sweep / 2);
				RectF r = new RectF(oval);
				// Moving along the slice's middle angle pulls it away from the centre; the layer
				// number adds a downward shift.
				r.offset((float) (Math.cos(middle) * shift), (float) (Math.sin(middle) * shift) + layer);
				int color = slice.getSliceColor();
				// The layers below the top face use three quarters of each channel, so a red of
				// 200 becomes 150.
				paint.setColor(layer == 0 ? color : Color.rgb(Color.red(color) * 3 / 4, Color.green(color) * 3 / 4, Color.blue(color) * 3 / 4));
				canvas.drawArc(r, start, sweep, true, paint);
				start += sweep;
			}
		}
		paint.setTextSize(textSize);
		// The labels start below the oval, its edge and a margin.
		float y = oval.bottom + 2 * DEPTH + textSize;
		for (PieData slice : data) {
			paint.setColor(slice.getSliceColor());
			canvas.drawText(slice.getLabel(), left, y, paint);
			y += textSize * 1.5f;
		}
	}
}
