/*
 * A single shared instance holds one OnAppListener and forwards background and foreground events
 * to it through ObjectX.safeRun. A new listener set with setOnAppListener replaces the previous
 * one. The instance is created when Helper is first used.
 */
package com.fenretix.sdk.wecash.app;

import com.fenretix.utils.extentions.ObjectX;

public final class ActivityLifecycleMonitor {
    private OnAppListener mOnAppListener;

    public static ActivityLifecycleMonitor getInstance() {
        return Helper.INSTANCE;
    }

    public void setOnAppListener(OnAppListener onAppListener) {
        this.mOnAppListener = onAppListener;
    }

    public void triggerOnAppBackground() {
        ObjectX.safeRun(this.mOnAppListener, OnAppListener::onAppBackground);
    }

    public void triggerOnAppForeground() {
        ObjectX.safeRun(this.mOnAppListener, OnAppListener::onAppForeground);
    }

    public static final class Helper {
        private static final ActivityLifecycleMonitor INSTANCE = new ActivityLifecycleMonitor();

        private Helper() {
        }
    }

    public interface OnAppListener {
        void onAppBackground();

        void onAppForeground();
    }
}
