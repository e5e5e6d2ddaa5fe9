/*
 * Application subclass whose onCreate only defers to the platform, holding public static fields
 * shared process-wide.
 */
package com.norlarix.myapps.droidwallet;

import android.app.Application;

public class DroidWallet extends Application {
    public static boolean TESTING = false;
    public static long onPauseTime = 0, onResumeTime = 0;

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
