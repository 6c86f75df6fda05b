/*
 * Turns a horizontal scroll view into a swipe row whose hidden right panel is revealed by dragging
 * left. The measure step sizes the first inner panel to the screen width and the second to the
 * offset, so the scroll range equals the offset. Move events record the drag direction, and on
 * release the row snaps fully open or back to zero in that direction.
 */
package com.selletor.library.app.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;


@SuppressLint("NewApi")
public class ListScrollItem extends HorizontalScrollView {

    private int mLeftPadding;// 待滚动的偏移距离
    private int mScreenWidth;// 屏幕的宽度
    private float lastX;// 前一个位置X

    private LinearLayout view;
    private ViewGroup layoutLeft;
    private ViewGroup layoutRight;
    private boolean isOpening;
    private boolean willScrollNormal;// 是否将要返回无滚动状态

    private void init() {

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        mScreenWidth = outMetrics.widthPixels;
        // Offset is one sixth of the screen width, in pixels like the width. With a 1080 px
        // screen, it is 180 px.
        mLeftPadding = mScreenWidth / 6;// 偏移是六分之一屏幕宽度

        this.setOverScrollMode(View.OVER_SCROLL_NEVER);
        setScrollBarSize(0);
        setFocusable(false);
        setFocusableInTouchMode(false);

    }

    public ListScrollItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ListScrollItem(Context context) {
        super(context);
        init();
    }

    public ListScrollItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ViewGroup getLayoutRight() {
        return layoutRight;
    }

    public ViewGroup getLayoutLeft() {
        return layoutLeft;
    }

    public int getLeftPadding() {
        return mLeftPadding;
    }

    /**
     * A new offset sets the right panel width and the open position at the next measure and snap;
     * nothing here lays the view out again.
     */
    public void setLeftPadding(int leftPadding) {
        this.mLeftPadding = leftPadding;
    }

    /**
     * Focus is refused whatever the argument, so the calls in init and any later call keep the row
     * unfocusable.
     */
    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(false);
    }

    /**
     * Any offset above zero counts as open, a partial drag included.
     */
    public boolean isOpen() {
        return this.getScrollX() > 0;
    }

    public void setItemNormal() {
        this.smoothScrollTo(0, 0);
    }

    public void setItemScroll() {
        this.smoothScrollTo(mLeftPadding, 0);
    }

    /**
     * Expects the single child to be a LinearLayout with at least two ViewGroup children; the
     * widths are written before super.onMeasure so this same measure pass uses them.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        this.view = (LinearLayout) this.getChildAt(0);
        layoutLeft = (ViewGroup) view.getChildAt(0);
        layoutLeft.getLayoutParams().width = mScreenWidth;
        layoutRight = (ViewGroup) view.getChildAt(1);
        layoutRight.getLayoutParams().width = mLeftPadding;

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning true without calling super skips the scroll view's own release handling such
        // as fling, so the smooth snap below is the only motion. Both branches snap by the last
        // drag direction: opening goes to the offset, otherwise to zero.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (willScrollNormal) {
                if (isOpening) {
                    setItemScroll();
                } else {
                    setItemNormal();
                }
            } else {
                if (isOpening) {
                    setItemScroll();
                } else {
                    setItemNormal();
                }
            }

            return true;
        }

        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            int scrollX = this.getScrollX();
            if (scrollX > 5 && scrollX < mLeftPadding / 2) {
                willScrollNormal = false;
            } else if (scrollX < mLeftPadding - 5 && scrollX > mLeftPadding / 2) {
                willScrollNormal = true;
            }

            // Direction changes only when the position moved; equal values leave it as it was.
            // With a 180 px offset, moving from 40 to 55 marks opening, so release scrolls to 180.
            if (scrollX > lastX) {
                if (lastX != scrollX)
                    isOpening = true;
            } else {
                if (lastX != scrollX)
                    isOpening = false;
            }
            lastX = scrollX;
        }

        return super.onTouchEvent(ev);
    }

}
