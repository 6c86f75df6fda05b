/*
 * Holds the screen size in pixels, filled in by init. Converts between dp and px, and from a
 * 1280-pixel design height to this screen.
 */
package com.selletor.library.app.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸与单位换算
 */
public class UIUtil {

    /** 设计稿高度（像素） */
    private static final float DESIGN_HEIGHT = 1280f;

    public static int width;
    public static int height;

    public static void init(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds to nearest: 10 dp at density 2.75 gives 27.5 + 0.5,
        // which becomes 28 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static float px2dip(Context context, int px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * 把设计稿上的高度换算成本屏幕的像素
     */
    public static int getTranslateHeight(int designPx) {
        // Scales by the longer screen side, so orientation does not matter. With a long side of
        // 1920 pixels, 100 design px becomes 100 * 1920 / 1280 = 150.
        return height == 0 ? designPx : Math.round(designPx * Math.max(height, width) / DESIGN_HEIGHT);
    }

    private UIUtil() {
    }
}
