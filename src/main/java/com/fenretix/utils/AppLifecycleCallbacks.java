package com.fenretix.utils;

/**
 * App-wide lifecycle, reported by EhkInstaller from the activity callbacks.
 */
public interface AppLifecycleCallbacks {

    /**
     * The first activity is created (again, once all earlier ones are gone).
     */
    void onAppBoot();

    /**
     * The started-activity count goes from 0 to 1.
     */
    void onAppForeground();

    /**
     * The started-activity count goes from 1 to 0.
     */
    void onAppBackground();

    /**
     * The last tracked activity, or the one that sent the app to background, is destroyed.
     */
    void onAppTermination();
}
