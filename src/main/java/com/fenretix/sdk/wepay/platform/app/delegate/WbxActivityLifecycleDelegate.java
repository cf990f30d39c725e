/*
 * Callback contract for a delegate mixed into a page; each method receives the activity as its
 * first argument instead of the delegate keeping it.
 */
package com.fenretix.sdk.wepay.platform.app.delegate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Activity callbacks forwarded by MixinActivityDelegateHelper to each mixed-in delegate.
 */
public interface WbxActivityLifecycleDelegate {
    /**
     * savedInstanceState is null on a first launch and holds the saved state when the activity is
     * recreated, as in Activity.onCreate.
     */
    void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState);

    void onActivityStarted(@NonNull Activity activity);

    void onActivityResumed(@NonNull Activity activity);

    void onActivityPaused(@NonNull Activity activity);

    void onActivityStopped(@NonNull Activity activity);

    void onActivityDestroyed(@NonNull Activity activity);

    /**
     * This and every callback after it, except onActivitySaveInstanceState, have no counterpart in
     * Application.ActivityLifecycleCallbacks.
     */
    void onActivityFinish(@NonNull Activity activity);

    void onActivityResult(@NonNull Activity activity, int requestCode, int resultCode, @Nullable Intent data);

    void onActivityNewIntent(@NonNull Activity activity, Intent intent);

    void onActivityRestoreInstanceState(@NonNull Activity activity, @NonNull Bundle savedInstanceState);

    void onActivitySaveInstanceState(@NonNull Activity activity, @Nullable Bundle outState);

    void onActivityInitView(@NonNull Activity activity);

    void onActivityInitViewData(@NonNull Activity activity, @Nullable Bundle savedInstanceState);

    void onActivityOverridePendingTransition(@NonNull Activity activity, int enterAnim, int exitAnim);
}
