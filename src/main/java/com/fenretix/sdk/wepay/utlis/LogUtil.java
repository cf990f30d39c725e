package com.fenretix.sdk.wepay.utlis;

import android.util.Log;

import com.fenretix.sdk.wepay.WbxSdkConstants;

/**
 * Log lines of the SDK's background parts; printed only in debug mode.
 */
public final class LogUtil {

    private static final String TAG = "WBX";

    private LogUtil() {
    }

    public static void d(String msg) {
        if (WbxSdkConstants.GlobalConfig.isDebug()) {
            Log.d(TAG, msg);
        }
    }

    public static void w(String msg) {
        if (WbxSdkConstants.GlobalConfig.isDebug()) {
            Log.w(TAG, msg);
        }
    }
}
