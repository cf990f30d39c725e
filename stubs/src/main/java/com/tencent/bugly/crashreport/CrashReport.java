package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Bugly's com.tencent.bugly.crashreport.CrashReport. The served AAR
 * com.tencent.bugly:crashreport:4.1.9.3 was tried under Robolectric: init runs, but its crash
 * handler then takes every uncaught exception of any thread, runs logcat, looks up its upload
 * host over DNS and ends the JVM. So this plain stand-in reports nothing anywhere.
 */
public class CrashReport {
    private static final String TAG = "CrashReport";

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        if (isDebug) {
            Log.d(TAG, "crash reporting for " + appId + " is not sent anywhere");
        }
    }
}
