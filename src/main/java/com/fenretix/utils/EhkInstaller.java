/*
 * Tracks the app's activities and reports app-level events (boot, foreground, background,
 * termination) to registered AppLifecycleCallbacks. The provider's onCreate stores the Application
 * and registers one shared StackActivityLifecycleCallbacksAdapter. That adapter keeps a stack of
 * live activities for getTopActivity, plus a started-minus-stopped count whose 0→1 and 1→0
 * transitions drive foreground and background. Each activity event goes through one compat method,
 * picked by SDK level. Callback add and remove share the EhkInstaller.class lock with every
 * dispatch block, so they never interleave with a dispatch.
 */
package com.fenretix.utils;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenretix.utils.extentions.ListX;
import com.fenretix.utils.property.Delegates;
import com.fenretix.utils.staruct.ActivityLifecycleCallbacksAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class EhkInstaller extends ContentProvider {

    /**
     * Volatile so getApp on any thread sees the value written in onCreate; it is null until the
     * provider has been created.
     */
    private static volatile Application mApplication;
    private static final StackActivityLifecycleCallbacksAdapter STACK_LIFECYCLE
            = new StackActivityLifecycleCallbacksAdapter();
    private static final List<AppLifecycleCallbacks> APP_LIFECYCLE_CALLBACKS_LIST
            = new ArrayList<>();

    /**
     * Returns the live shared list rather than a copy, so changes made through it bypass the class
     * lock used by add and remove.
     */
    public static List getAppLifecycleCallbacks() {
        return APP_LIFECYCLE_CALLBACKS_LIST;
    }

    /**
     * Static synchronized, so it takes the same EhkInstaller.class lock as the dispatch blocks;
     * null is ignored, and the same callback may be added more than once.
     */
    public static synchronized void addAppLifecycleCallbacks(AppLifecycleCallbacks callbacks) {
        if (callbacks != null) {
            APP_LIFECYCLE_CALLBACKS_LIST.add(callbacks);
        }
    }

    public static Application getApp() {
        return mApplication;
    }

    /**
     * Top of the activity stack, or null before any activity is created or after all have been
     * removed.
     */
    public static Activity getTopActivity() {
        return !StackActivityLifecycleCallbacksAdapter.getStack(STACK_LIFECYCLE).isEmpty()
                ? StackActivityLifecycleCallbacksAdapter.getStack(STACK_LIFECYCLE).peek() : null;
    }

    /**
     * Removes one occurrence; null or unregistered callbacks are ignored.
     */
    public static synchronized void removeAppLifecycleCallbacks(AppLifecycleCallbacks callbacks) {
        if (callbacks != null) {
            APP_LIFECYCLE_CALLBACKS_LIST.remove(callbacks);
        }
    }

    /**
     * The provider serves no data: delete and update report 0 rows, and getType, insert and query
     * return null.
     */
    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        // The cast requires the provider's context to be the Application itself; any other Context
        // type throws ClassCastException here.
        Context context = getContext();
        Application instance = (Application) context;
        synchronized (this) {
            mApplication = instance;
        }
        // The adapter is static, so from here on every activity event in the process feeds the one
        // stack and count.
        instance.registerActivityLifecycleCallbacks(STACK_LIFECYCLE);
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return null;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    public final static class StackActivityLifecycleCallbacksAdapter extends ActivityLifecycleCallbacksAdapter {

        /**
         * Only the resumed and started paths remove earlier copies of an activity before pushing
         * it; the created path skips the push only when the activity is already on top.
         */
        private final Stack<Activity> mStack;

        public static Stack<Activity> getStack(StackActivityLifecycleCallbacksAdapter stackActivityLifecycleCallbacksAdapter) {
            return stackActivityLifecycleCallbacksAdapter.mStack;
        }

        /**
         * Holds the activity whose stop took the count to zero; it is cleared on return to
         * foreground and after termination is reported.
         */
        private final Delegates<Activity> appTerminationMark;
        /**
         * The current started count, paired with the activity that last changed it; the listener
         * compares the old and new pairs.
         */
        private final Delegates<ActivityIndex> appBackgroundDelegate;

        private StackActivityLifecycleCallbacksAdapter() {
            appTerminationMark = new Delegates<>(null);
            appBackgroundDelegate = new Delegates<>(new ActivityIndex(), (old, now) -> {
                // Example: A starts (0→1, foreground), B starts (1→2), A stops (2→1), B stops
                // (1→0, background, mark set to B); steps such as 1→2 or 2→1 fire nothing.
                if (ActivityIndex.getIndex(old) == 1 && ActivityIndex.getIndex(now) == 0) {
                    synchronized (EhkInstaller.class) {
                        // The activity whose stop emptied the count; its destruction before the app
                        // returns to foreground is reported as termination.
                        appTerminationMark.set(ActivityIndex.getActivity(now));
                        AppLifecycleCallbacksAdapter.triggerOnAppBackground(ListX.reversed(getAppLifecycleCallbacks()));
                    }
                } else if (ActivityIndex.getIndex(old) == 0 && ActivityIndex.getIndex(now) == 1) {
                    synchronized (EhkInstaller.class) {
                        appTerminationMark.set(null);
                        AppLifecycleCallbacksAdapter.triggerOnAppForeground(ListX.reversed(getAppLifecycleCallbacks()));
                    }
                }
            });
            mStack = new Stack<>();
        }

        /**
         * Boot is reported whenever the stack is empty at a creation, which covers the first
         * activity and any creation after all activities were removed; only a repeat of the
         * current top is skipped.
         */
        public void compatActivityCreated(@NonNull Activity activity) {
            if (getStack(this).isEmpty()) {
                synchronized (EhkInstaller.class) {
                    AppLifecycleCallbacksAdapter.triggerOnAppBoot(ListX.reversed(getAppLifecycleCallbacks()));
                }
            } else {
                if (getStack(this).peek() == activity) {
                    return;
                }
            }
            getStack(this).push(activity);
        }

        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {
            // Below API 29 the post callbacks drive tracking, and from 29 the pre callbacks do;
            // each override checks the level, so an event is handled by only one of the pair.
            if (Build.VERSION.SDK_INT < 29) {
                compatActivityCreated(activity);
            }
        }

        /**
         * Pops when the activity is on top, otherwise removes every reference to it from inside
         * the stack.
         */
        private void compatActivityDestroyed(Activity activity) {
            if (!getStack(this).isEmpty()) {
                if (getStack(this).peek() == activity) {
                    getStack(this).pop();
                } else {
                    for (Activity ele : ListX.filter(getStack(this), it -> it == activity)) {
                        getStack(this).remove(ele);
                    }
                }
            }

            // Termination fires when this destroy leaves the stack empty, or when the destroyed
            // activity is the marked one, e.g. B above being destroyed while the app stays in
            // background.
            Activity cursor = appTerminationMark.get();
            if (getStack(this).isEmpty() || cursor == activity) {
                appTerminationMark.set(null);
                synchronized (EhkInstaller.class) {
                    AppLifecycleCallbacksAdapter.triggerOnAppTermination(ListX.reversed(getAppLifecycleCallbacks()));
                }
            }
        }


        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
            if (Build.VERSION.SDK_INT < 29) {
                compatActivityDestroyed(activity);
            }
        }


        /**
         * Only finishing activities are removed, so getTopActivity stops returning one on its way
         * out before its destroy arrives; a pause that is not finishing leaves the stack
         * unchanged.
         */
        private void compatActivityPaused(@NonNull Activity activity) {
            if (activity.isFinishing()) {
                if (!getStack(this).isEmpty()) {
                    if (getStack(this).peek() == activity) {
                        getStack(this).pop();
                    } else {
                        for (Activity ele : ListX.filter(getStack(this), it -> it == activity)) {
                            getStack(this).remove(ele);
                        }
                    }
                }
            }
        }


        @Override
        public void onActivityPaused(@NonNull Activity activity) {
            if (Build.VERSION.SDK_INT < 29) {
                compatActivityPaused(activity);
            }
        }

        private void compatActivityResumed(@NonNull Activity activity) {
            // Moves the activity to the top: if it is already the top it returns early, otherwise
            // all its earlier entries are removed before the push.
            if (!getStack(this).isEmpty()) {
                if (getStack(this).peek() == activity) {
                    return;
                }
                for (Activity ele : ListX.filter(getStack(this), it -> it == activity)) {
                    getStack(this).remove(ele);
                }
            }
            getStack(this).push(activity);
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            if (Build.VERSION.SDK_INT < 29) {
                compatActivityResumed(activity);
            }
        }

        private void compatActivityStarted(@NonNull Activity activity) {
            // Adds one per start with no clamp; a new ActivityIndex replaces the old one so the
            // delegate's listener receives both values.
            appBackgroundDelegate.set(new ActivityIndex(ActivityIndex.getIndex(appBackgroundDelegate.get()) + 1, activity));

            if (!getStack(this).isEmpty()) {
                if (getStack(this).peek() == activity) {
                    return;
                }
                for (Activity ele : ListX.filter(getStack(this), it -> it == activity)) {
                    getStack(this).remove(ele);
                }
            }
            getStack(this).push(activity);
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
            if (Build.VERSION.SDK_INT < 29) {
                compatActivityStarted(activity);
            }
        }

        private void compatActivityStopped(@NonNull Activity activity) {
            // Pairs with the increment on start; the stored activity is the one being stopped,
            // which becomes the termination mark when this takes the count from 1 to 0.
            appBackgroundDelegate.set(new ActivityIndex(ActivityIndex.getIndex(appBackgroundDelegate.get()) - 1, activity));
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
            if (Build.VERSION.SDK_INT < 29) {
                compatActivityStopped(activity);
            }
        }

        @Override
        public void onActivityPreCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            if (Build.VERSION.SDK_INT >= 29) {
                compatActivityCreated(activity);
            }
        }

        @Override
        public void onActivityPreDestroyed(@NonNull Activity activity) {
            if (Build.VERSION.SDK_INT >= 29) {
                compatActivityDestroyed(activity);
            }
        }


        @Override
        public void onActivityPrePaused(@NonNull Activity activity) {
            if (Build.VERSION.SDK_INT >= 29) {
                compatActivityPaused(activity);
            }
        }

        @Override
        public void onActivityPreResumed(@NonNull Activity activity) {
            if (Build.VERSION.SDK_INT >= 29) {
                compatActivityResumed(activity);
            }
        }

        @Override
        public void onActivityPreStarted(@NonNull Activity activity) {
            if (Build.VERSION.SDK_INT >= 29) {
                compatActivityStarted(activity);
            }
        }

        @Override
        public void onActivityPreStopped(@NonNull Activity activity) {
            if (Build.VERSION.SDK_INT >= 29) {
                compatActivityStopped(activity);
            }
        }

        /**
         * Immutable pair of the started count and the activity that produced it; the no-argument
         * form is the initial state, zero with no activity.
         */
        public static class ActivityIndex {

            private final int index;
            private final Activity activity;

            public ActivityIndex(int index, Activity activity) {
                this.index = index;
                this.activity = activity;
            }

            public ActivityIndex() {
                this.index = 0;
                this.activity = null;
            }

            public static Activity getActivity(ActivityIndex ele) {
                return ele.activity;
            }

            public static int getIndex(ActivityIndex ele) {
                return ele.index;
            }
        }
    }

}
