/*
 * Registered as a ContentProvider so that its onCreate runs when the app process starts. In the
 * main process only, it registers itself for activity lifecycle callbacks. From those callbacks it
 * keeps a count of started activities, whose changes between 0 and 1 fire ActivityLifecycleMonitor
 * events, and it records the top activity in App. It also passes activity stop and destroy events
 * to LoadingTip. Below API 29 the plain callbacks call their Pre or Post versions, so the counting
 * logic is written only once. The data methods return null or 0.
 */
package com.fenretix.sdk.wecash.app;

import android.app.Activity;
import android.app.ActivityManager;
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

import com.fenretix.sdk.loading.LoadingTip;
import com.fenretix.utils.property.Delegates;

import java.util.List;

public class WeCashActivityLifecycleProvider extends ContentProvider implements Application.ActivityLifecycleCallbacks {
    // Counts started activities; a change between 0 and 1 marks the app entering background or foreground.
    private static final Delegates<Integer> sAppBackgroundDelegate = new Delegates<>(Integer.valueOf(0), (oldValue, newValue) -> {
        if (oldValue.intValue() == 1 && newValue.intValue() == 0) {
            ActivityLifecycleMonitor.getInstance().triggerOnAppBackground();
        } else if (oldValue.intValue() == 0 && newValue.intValue() == 1) {
            ActivityLifecycleMonitor.getInstance().triggerOnAppForeground();
        }
    });

    /**
     * Searches the running process list for the given pid. Returns null if the list is null or no
     * entry matches.
     */
    public static String getProcessName(Context context, int i) {
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = ((ActivityManager) context.getSystemService("activity")).getRunningAppProcesses();
        if (runningAppProcesses == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcesses) {
            if (runningAppProcessInfo.pid == i) {
                return runningAppProcessInfo.processName;
            }
        }
        return null;
    }

    @Override 
    public int delete(@NonNull Uri uri, @Nullable String str, @Nullable String[] strArr) {
        return 0;
    }

    @Override 
    @Nullable
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override 
    @Nullable
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues contentValues) {
        return null;
    }

    @Override 
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {
        // Below API 29, onActivityPreCreated runs straight after this and sets the application
        // again, then records the top activity if none is set.
        if (activity != null) {
            App.get().setApplication(activity.getApplication());
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            onActivityPreCreated(activity, bundle);
        }
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // The top reference is cleared only when it still points to the destroyed activity, so a
        // newer top activity set in onActivityPreResumed is kept.
        LoadingTip.onDestroyActivity(activity);
        if (App.get().getTopActivity() == activity) {
            App.get().setTopActivity(null);
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    /**
     * Decrementing here and incrementing in onActivityPreStarted keeps the count above 0 during a
     * switch between activities. The next page starts before the previous one stops, so 1→2→1
     * fires nothing. Pre/Post callbacks exist only from API 29; below it the plain callbacks call
     * them.
     */
    @Override
    public void onActivityPostStopped(@NonNull Activity activity) {
        Delegates<Integer> delegates = sAppBackgroundDelegate;
        delegates.setValue(Integer.valueOf(delegates.getValue().intValue() - 1));
        LoadingTip.onStopActivity(activity);
    }

    @Override
    public void onActivityPreCreated(@NonNull Activity activity, @Nullable Bundle bundle) {
        if (activity != null) {
            App.get().setApplication(activity.getApplication());
        }
        // The first created activity becomes the top only while none is recorded;
        // onActivityPreResumed later replaces it with whichever activity resumes.
        if (App.get().getTopActivity() == null) {
            App.get().setTopActivity(activity);
        }
    }

    @Override
    public void onActivityPreResumed(@NonNull Activity activity) {
        App.get().setTopActivity(activity);
    }

    @Override
    public void onActivityPreStarted(@NonNull Activity activity) {
        Delegates<Integer> delegates = sAppBackgroundDelegate;
        delegates.setValue(Integer.valueOf(delegates.getValue().intValue() + 1));
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            onActivityPreResumed(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            onActivityPreStarted(activity);
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            onActivityPostStopped(activity);
        }
    }

    @Override
    public boolean onCreate() {
        // The cast relies on the provider's context being the Application instance.
        Application application = (Application) getContext();
        // Callbacks are registered only when the process name equals the package name. A secondary
        // process returns true without tracking anything.
        if (application.getPackageName().equals(getProcessName(application, android.os.Process.myPid()))) {
            App.get().setApplication(application);
            application.registerActivityLifecycleCallbacks(this);
        }
        // Returning true reports that the provider loaded, whichever process it is in.
        return true;
    }

    @Override
    @Nullable
    public Cursor query(@NonNull Uri uri, @Nullable String[] strArr, @Nullable String str, @Nullable String[] strArr2, @Nullable String str2) {
        return null;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues contentValues, @Nullable String str, @Nullable String[] strArr) {
        return 0;
    }
}
