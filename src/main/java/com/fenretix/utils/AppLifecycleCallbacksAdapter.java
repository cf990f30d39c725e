package com.fenretix.utils;

import java.util.List;

/**
 * Delivers one app lifecycle event to every callback of a list, in list order; null entries are
 * skipped.
 */
public class AppLifecycleCallbacksAdapter {

    public static void triggerOnAppBoot(List<AppLifecycleCallbacks> callbacks) {
        for (AppLifecycleCallbacks c : callbacks) {
            if (c != null) c.onAppBoot();
        }
    }

    public static void triggerOnAppForeground(List<AppLifecycleCallbacks> callbacks) {
        for (AppLifecycleCallbacks c : callbacks) {
            if (c != null) c.onAppForeground();
        }
    }

    public static void triggerOnAppBackground(List<AppLifecycleCallbacks> callbacks) {
        for (AppLifecycleCallbacks c : callbacks) {
            if (c != null) c.onAppBackground();
        }
    }

    public static void triggerOnAppTermination(List<AppLifecycleCallbacks> callbacks) {
        for (AppLifecycleCallbacks c : callbacks) {
            if (c != null) c.onAppTermination();
        }
    }
}
