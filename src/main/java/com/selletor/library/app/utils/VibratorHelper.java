/*
 * Wraps the system vibrator behind one shared instance created from the first context passed to
 * get.
 */
package com.selletor.library.app.utils;

import android.content.Context;
import android.os.Vibrator;

public class VibratorHelper {
    private static VibratorHelper instance;
    /**
     * Pattern values alternate off and on times in ms: wait 250, vibrate 250, wait 250, vibrate
     * 250.
     */
    public static final long[] VIBRATION_TIME = {250, 250, 250, 250};

    private Vibrator vibrator;

    /**
     * 取消震动
     */
    public void cancel() {
        vibrator.cancel();
    }

    /**
     * 简单震动
     */
    public void simpleVibrate() {
        vibrate(VIBRATION_TIME, false);
    }

    /**
     * 长震动
     */
    public void longVibrate() {
        vibrate(VIBRATION_TIME, true);
    }

    /**
     * 震动多长时间
     * @param milliseconds 震动时长单位(毫秒)
     */
    public void vibrate(long milliseconds) {
        vibrator.vibrate(milliseconds);
    }

    /**
     * 震动
     * @param pattern 震动的模式
     * @param isRepeat 是否是长震动
     */
    public void vibrate(long[] pattern, boolean isRepeat) {
        // Repeat index 1 restarts the pattern from its second value until cancel is called; -1
        // plays it once.
        vibrator.vibrate(pattern, isRepeat ? 1 : -1);
    }

    /**
     * Once the instance exists, later contexts are ignored.
     */
    public static VibratorHelper get(Context context) {
        if (instance == null) {
            instance = new VibratorHelper(context);
        }
        return instance;
    }

    private VibratorHelper(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

}
