/*
 * Runs as a ContentProvider so Android creates it at app start, before Application.onCreate, and
 * uses that moment to store the application context and register for activity lifecycle events.
 * The first created activity whose class is in the list returned by notRequiredScreenAdaptList
 * starts both track services, once per process thanks to a static flag. The provider's data
 * methods are empty stubs that return null or 0.
 */
package com.fenretix.sdk.tracker.kernel;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenretix.sdk.tracker.NetworkBehaviorTrackService;
import com.fenretix.sdk.tracker.UserBehaviorTrackService;
import com.fenretix.sdk.wepay.kernel.api.ServiceManager;
import com.fenretix.sdk.wepay.utlis.PLogUtil;
import com.fenretix.utils.extentions.ListX;
import com.fenretix.utils.extentions.ObjectX;

/**
 * <pre>
 * {@link UserBehaviorTrackService} 和 {@link NetworkBehaviorTrackService} 的统一注册开关，
 * 同时保存 Application 上下文供整个收集器使用
 * </pre>
 */
public class TrackInstaller extends ContentProvider implements Application.ActivityLifecycleCallbacks {

    /**
     * Set in onCreate and null before that; BaseBehaviorUploadPolicy.getContext returns this
     * value.
     */
    private static Context applicationContext;
    /**
     * Static, so the start happens only once per process, however many activities are created.
     */
    private static boolean isLaunchActivity = false;

    public static Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * Finds this process's name by matching its pid against the running app processes, returning
     * "-404" when none matches.
     */
    private String getCurrentProcessName() {
        ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : manager.getRunningAppProcesses()) {
            int pid = android.os.Process.myPid();
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return "-404";
    }

    @Override
    public boolean onCreate() {
        // Returning false without a context leaves applicationContext null and registers no
        // callbacks.
        if (ObjectX.isNull(getContext())) return false;
        else {
            applicationContext = getContext().getApplicationContext();
            ((Application) applicationContext).registerActivityLifecycleCallbacks(this);
            return true;
        }
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // The provider serves no data; every query, insert, update and delete is a no-op.
        return null;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    /**
     * from ActivityLifecycleCallbacks#onActivityCreated
     * 会有多次执行的情况，所以采用isLaunchActivity对于执行进行控制
     */
    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        // Compares classes by identity, so a subclass of a listed activity does not match;
        // unlisted activities never start the services.
        if (!ListX.any(ServiceManager.getBizApi().notRequiredScreenAdaptList(), it -> it == activity.getClass()))
            return;
        if (!isLaunchActivity) {
            PLogUtil.i("### Start Track Services ###");
            UserBehaviorTrackService.start(applicationContext);
            NetworkBehaviorTrackService.start(applicationContext);
            // Set after both starts, so a later listed activity in this process skips them.
            isLaunchActivity = true;
        }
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
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {

    }
}
