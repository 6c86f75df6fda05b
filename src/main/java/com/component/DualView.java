/*
 * Lays out two equal SurfaceViews in a horizontal row inside a LinearLayout. The whole view is
 * hidden until setDualView(true). Callers take each surface through its getter and attach their
 * own holder callbacks.
 */
package com.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Two previews side by side, shown only in dual mode.
 */
public class DualView extends LinearLayout {

	private final SurfaceView left;
	private final SurfaceView right;
	private boolean dual;

	public DualView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		left = new SurfaceView(context);
		right = new SurfaceView(context);
		// A width of 0 with weight 1 on both gives each view half the row.
		addView(left, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		addView(right, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		// The view starts hidden, so it takes no space until dual mode is chosen.
		setDualView(false);
	}

	public boolean getDualView() {
		return dual;
	}

	public void setDualView(boolean dual) {
		this.dual = dual;
		// GONE hides the view and removes it from layout, so the single preview keeps the whole
		// area.
		setVisibility(dual ? View.VISIBLE : View.GONE);
	}

	/** Each preview gets the given size. */
	public void setImageSize(int width, int height) {
		// Both views get the same fixed size; requestLayout below applies it.
		left.getLayoutParams().width = width;
		left.getLayoutParams().height = height;
		right.getLayoutParams().width = width;
		right.getLayoutParams().height = height;
		requestLayout();
	}

	public void setPaddingLeft(int padding) {
		// Only the left padding changes; the other three sides keep their current values.
		setPadding(padding, getPaddingTop(), getPaddingRight(), getPaddingBottom());
	}

	public SurfaceView getViewLeft() {
		return left;
	}

	public SurfaceView getViewRight() {
		return right;
	}
}
