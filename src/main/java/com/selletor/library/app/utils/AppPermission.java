/*
 * Decides whether a time-limited grant is still valid by comparing the current time with a
 * computed deadline.
 */
package com.selletor.library.app.utils;

import java.util.Calendar;

public class AppPermission {
    /**
     * 是否有权限使用
     * @param validityYear 授权日期的年
     * @param validityMonth 授权日期的月
     * @param validityDay 授权日期的日
     * @param useDay 授权使用具体天数
     * @return 是否有权限
     */
    public static boolean isHavePermission(int validityYear, int validityMonth, int validityDay,int useDay) {
        boolean havePermission = false;
        // A zero or negative day count always means no permission. The month is 1-based here and
        // shifted to Calendar's 0-based month. With useDay 30, the deadline is 23:59:59 on the
        // thirtieth day after the grant day.
        if (useDay > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(validityYear, validityMonth - 1, validityDay);
            calendar.set(Calendar.HOUR_OF_DAY, 23);// 时
            calendar.set(Calendar.MINUTE, 59);// 分
            calendar.set(Calendar.SECOND, 59);// 秒
            calendar.add(Calendar.DAY_OF_YEAR, useDay);
            if (System.currentTimeMillis() <= calendar.getTimeInMillis()) {
                havePermission = true;
            }
        }
        return havePermission;
    }

    public static boolean isNoPermission(int validityYear, int validityMonth, int validityDay,int useDay) {
        return !isHavePermission(validityYear,validityMonth,validityDay,useDay);
    }

    private AppPermission(){}
}
