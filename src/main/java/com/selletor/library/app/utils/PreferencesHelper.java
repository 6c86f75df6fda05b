/*
 * Holds one process-wide PreferencesUtil for a preferences file, created by the first init call.
 */
package com.selletor.library.app.utils;

import android.content.Context;

public class PreferencesHelper extends PreferencesUtil {

    private static volatile PreferencesHelper instance = null;

    public PreferencesHelper(Context context, String fileName) {
        super(context, fileName);
    }

    /**
     * Later calls return the first instance and ignore their file name; getInstance gives null
     * until init has run.
     */
    public static PreferencesHelper init(Context context, String fileName) {
        synchronized (PreferencesHelper.class) {
            if (instance == null) {
                instance = new PreferencesHelper(context, fileName);
            }
        }
        return instance;
    }

    public static PreferencesHelper getInstance() {
        return instance;
    }

}
