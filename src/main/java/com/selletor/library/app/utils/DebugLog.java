/*
 * Writes info and error logs only while isDebug is true, tagging each with the simple class name
 * of the caller.
 */
package com.selletor.library.app.utils;

import android.util.Log;

/**
 * 调试日志，标签为调用者的类名
 */
public class DebugLog {

    public static boolean isDebug = true;

    private static String tag() {
        // Index 0 is tag, 1 is i or e, and 2 is the method that called them. Nested classes keep
        // their $ suffix in the tag.
        StackTraceElement caller = new Throwable().getStackTrace()[2];
        String name = caller.getClassName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    public static void i(String message) {
        if (isDebug) {
            Log.i(tag(), String.valueOf(message));
        }
    }

    public static void e(String message) {
        if (isDebug) {
            Log.e(tag(), String.valueOf(message));
        }
    }

    private DebugLog() {
    }
}
