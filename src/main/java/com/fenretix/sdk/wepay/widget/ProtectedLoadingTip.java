package com.fenretix.sdk.wepay.widget;

import android.app.Activity;

/**
 * The loading tip as pages see it: one loading dialog per activity, shown and hidden by activity
 * or for groups of live activities.
 */
public interface ProtectedLoadingTip {

    void show(Activity activity);

    void show(int flags, Class<? extends Activity>[] excludeClassList);

    void showForSdkActivity();

    void show(Class<? extends Activity>[] excludeClassList);

    void show();

    void hide(Activity activity);

    void hideNonSdkActivity();

    void hide(int flags, Class<? extends Activity>[] excludeClassList);

    void hide(Class<? extends Activity>[] excludeClassList);

    void hide();

    boolean isShowing(Activity activity);
}
