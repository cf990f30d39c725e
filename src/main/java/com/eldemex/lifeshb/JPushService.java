/*
 * Extends JCommonService with no overrides; its static block logs once when the class is loaded.
 */
package com.eldemex.lifeshb;

import android.util.Log;

import cn.jpush.android.service.JCommonService;

public class JPushService extends JCommonService {
    public static final String TAG = "SHB-JPushService";

    static {
        Log.e(TAG, ">>> JPushReceiver <<<");
    }
}
