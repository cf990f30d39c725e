/*
 * No-op base for page delegates: it implements all fourteen callbacks with empty bodies, so a
 * subclass overrides only the ones it uses. It is abstract though it declares no abstract method,
 * so it cannot be created by itself. A callback added to the interface needs an empty body here
 * too, or each concrete delegate that does not override it stops compiling.
 */
package com.fenretix.sdk.wepay.platform.app.delegate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Empty implementation of every callback, so delegates override only what they use.
 */
public abstract class WbxActivityLifecycleDelegateAdapter implements WbxActivityLifecycleDelegate {
    /**
     * Overrides need not call super, since every body here is empty.
     */
    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityFinish(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResult(@NonNull Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
    }

    @Override
    public void onActivityNewIntent(@NonNull Activity activity, Intent intent) {
    }

    @Override
    public void onActivityRestoreInstanceState(@NonNull Activity activity, @NonNull Bundle savedInstanceState) {
    }

    /**
     * outState may be null here, so an override must check it before writing state.
     */
    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @Nullable Bundle outState) {
    }

    @Override
    public void onActivityInitView(@NonNull Activity activity) {
    }

    @Override
    public void onActivityInitViewData(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityOverridePendingTransition(@NonNull Activity activity, int enterAnim, int exitAnim) {
    }
}
