/*
 * Formats a millisecond time with the given pattern in the default locale. A new SimpleDateFormat
 * is made per call because that class is not thread-safe.
 */
package com.selletor.library.app.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期格式化
 */
public class DateUtil {

    public static String getStringTime(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    private DateUtil() {
    }
}
