package cn.jiguang.api.utils;

import android.content.Context;

/**
 * Stand-in for JCore's cn.jiguang.api.utils.JCollectionAuth (the Android client is not served by
 * any registry here): whether the user consented to the push SDK collecting data. Until consent
 * is given (it is assumed unless refused), JPushInterface.init registers nothing.
 */
public class JCollectionAuth {
    /**
     * Same preferences and key as JPushInterface reads.
     */
    private static final String PREFS = "jpush_stand_in";
    private static final String KEY_AUTH = "collection_auth";

    public static void setAuth(Context context, boolean auth) {
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_AUTH, auth).apply();
    }
}
