package com.selletor.library.app.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast 信息提示辅助类 该类中包含一些Toast信息显示的快捷方法
 *
 */
public class TipsUtils {

    /**
     * 通过Toast显示信息
     * 默认持续时间为{@link android.widget.Toast#LENGTH_SHORT}
     *
     * @param context     上下文
     * @param msg 显示提示信息
     */
    public static void toast(Context context, String msg) {
        // Uses the short duration.
        toast(context, msg, Toast.LENGTH_SHORT);
    }

    /**
     * 通过Toast显示信息
     * 默认持续时间为{@link android.widget.Toast#LENGTH_SHORT}
     *
     * @param context     上下文
     * @param textId 显示提示信息资源的id
     */
    public static void toast(Context context, int textId) {
        toast(context, textId, Toast.LENGTH_SHORT);
    }

    /**
     * 通过Toast显示信息 自定义持续时间
     *
     * @param context     上下文
     * @param textId 显示提示信息资源的id
     * @param duration  持续时间
     */
    public static void toast(Context context, int textId, int duration) {
        // The int overloads treat the value as a string resource id, not as text.
        toast(context, context.getResources().getString(textId), duration);
    }

    /**
     * 通过Toast显示信息 自定义持续时间
     *
     * @param context     上下文
     * @param msg 显示提示信息
     * @param duration  持续时间
     */
    public static void toast(Context context, String msg, int duration) {
        // Every toast message is also written to the debug log.
        DebugLog.i("Toast:" + msg);
        Toast toast = Toast.makeText(context, msg, duration);
        toast.show();
    }

}
