/*
 * Wraps one private SharedPreferences file. putString uses apply, which updates memory at once and
 * writes to disk in the background, so getString sees the new value immediately.
 */
package com.selletor.library.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 对SharedPreferences的简单封装，值保存在指定名字的文件中
 */
public class PreferencesUtil {

    protected final SharedPreferences preferences;

    public PreferencesUtil(Context context, String fileName) {
        preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }
}
