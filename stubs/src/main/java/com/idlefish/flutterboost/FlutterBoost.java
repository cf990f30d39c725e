package com.idlefish.flutterboost;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.idlefish.flutterboost.containers.FlutterBoostActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for FlutterBoost's com.idlefish.flutterboost.FlutterBoost (not served by any registry
 * here). There is no Flutter engine: setup keeps the app's delegate in a fresh plugin, whose
 * methods are also the Dart side's entry points (see FlutterBoostPlugin), and follows the
 * activities of the application to answer currentActivity().
 */
public class FlutterBoost {

    /**
     * Id under which setup caches the shared engine; containers attach to it.
     */
    public static final String ENGINE_ID = "flutter_boost_default_engine";

    private static final FlutterBoost INSTANCE = new FlutterBoost();

    /**
     * Told when setup is done (the real one hands over the started engine).
     */
    public interface Callback {
        void onStart();
    }

    private FlutterBoostPlugin plugin = new FlutterBoostPlugin(null);
    private Application application;
    private Application.ActivityLifecycleCallbacks activityTracker;
    private Activity topActivity;
    private final List<Activity> liveActivities = new ArrayList<>();

    private FlutterBoost() {
    }

    public static FlutterBoost instance() {
        return INSTANCE;
    }

    /**
     * Starts FlutterBoost for this application: a new plugin (no listeners, no events yet) bound
     * to the delegate, and activity tracking on this application only.
     */
    public void setup(Application application, FlutterBoostDelegate delegate, Callback callback, FlutterBoostSetupOptions options) {
        if (this.application != null) {
            this.application.unregisterActivityLifecycleCallbacks(activityTracker);
        }
        topActivity = null;
        liveActivities.clear();
        plugin = new FlutterBoostPlugin(delegate);
        this.application = application;
        activityTracker = new ActivityTracker();
        application.registerActivityLifecycleCallbacks(activityTracker);
        if (callback != null) {
            callback.onStart();
        }
    }

    public FlutterBoostPlugin getPlugin() {
        return plugin;
    }

    /**
     * The activity on top: the last one created, started or resumed, until it is destroyed.
     */
    public Activity currentActivity() {
        return topActivity;
    }

    public void addEventListener(String key, EventListener listener) {
        plugin.addEventListener(key, listener);
    }

    public void sendEventToFlutter(String key, Map<String, Object> args) {
        plugin.sendEventToFlutter(key, args);
    }

    /**
     * The live Flutter container with this unique id, or null.
     */
    FlutterBoostActivity findContainer(String uniqueId) {
        for (Activity activity : liveActivities) {
            if (activity instanceof FlutterBoostActivity
                    && ((FlutterBoostActivity) activity).getUniqueId().equals(uniqueId)) {
                return (FlutterBoostActivity) activity;
            }
        }
        return null;
    }

    private class ActivityTracker implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            liveActivities.add(activity);
            topActivity = activity;
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
            topActivity = activity;
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            topActivity = activity;
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
            liveActivities.remove(activity);
            if (topActivity == activity) {
                topActivity = null;
            }
        }
    }
}
