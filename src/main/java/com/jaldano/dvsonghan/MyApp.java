/*
 * Application subclass that adds nothing beyond the platform's default startup.
 */
package com.jaldano.dvsonghan;

import android.app.Application;

public class MyApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
