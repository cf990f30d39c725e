/*
 * A single shared instance holds the Application and the current top Activity. The Activity is
 * held through a SoftReference, so the garbage collector may clear it and getTopActivity may
 * return null. setTopActivity replaces the reference each time it is called.
 */
package com.fenretix.sdk.wecash.app;

import android.app.Activity;
import android.app.Application;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;

public class App {
    private Application application;
    private Reference<Activity> refCurrentActivity = new SoftReference<>(null);

    public static App get() {
        return Helper.INSTANCE;
    }

    public Application getApplication() {
        return this.application;
    }

    public Activity getTopActivity() {
        return this.refCurrentActivity.get();
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public void setTopActivity(Activity activity) {
        this.refCurrentActivity = new SoftReference<>(activity);
    }

    public static final class Helper {
        private static final App INSTANCE = new App();

        private Helper() {
        }
    }
}
