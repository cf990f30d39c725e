package com.fenretix.sdk.tracker.kernel;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.fenretix.sdk.tracker.UserBehaviorTrackService;
import com.fenretix.sdk.tracker.kernel.db.TrackSQLit;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Objects;

/**
 * The handler and thread are static, so they are shared by every subclass and every startService
 * call.
 */
public abstract class BaseTrackService extends Service {

    private static Handler handler;

    private static HandlerThread handlerThread;

    private static Reference<Context> mRefContext;

    public static Reference<Context> getReferenceContext() {
        return mRefContext;
    }

    private static void disposeHandler() {
        if (handler != null) handler.removeCallbacksAndMessages(null);
    }

    /**
     * Checks on a background thread whether the target service is already running and,
     * if it is not, starts it from the main thread.
     *
     * @param context   context used to query and start the service
     * @param targetCls target service
     */
    public static void startService(Context context, @NonNull Class<?> targetCls) {
        // Drops any check still queued from an earlier call, so only the latest request runs.
        disposeHandler();
        if (handlerThread == null) {
            // The thread is created once and reused for later calls; nothing here quits it.
            handlerThread = new HandlerThread(new StringBuilder(":").append(targetCls.getCanonicalName()).toString(), android.os.Process.THREAD_PRIORITY_BACKGROUND);
            handlerThread.start();
        }
        if (handler == null) handler = new Handler(handlerThread.getLooper());
        handler.post(() -> {
            /*** - step1： judge ensure target service whether is running into current device */
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo info : activityManager.getRunningServices(Integer.MAX_VALUE)) {
                // Stops the scan if the background thread is no longer alive.
                if (!handlerThread.isAlive()) return;
                // the target service is already running
                if (Objects.equals(targetCls.getCanonicalName(), info.service.getClassName())) {
                    disposeHandler(); // release
                    return;
                }
            }

            // The scan stays on the background thread; only the start itself is posted to the main
            // looper.
            new Handler(Looper.getMainLooper()).post(() -> {
                /*** - step2： start the service on the main thread */
                try {
                    context.startService(new Intent(context, targetCls));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    disposeHandler();
                }
            });
        });
    }

    /**
     * Keeps a soft reference to the user behavior service and opens the track database.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Only UserBehaviorTrackService is stored, through a soft reference, so
        // getReferenceContext may return null before that service is created or after the
        // reference is cleared.
        if (this instanceof UserBehaviorTrackService)
            mRefContext = new SoftReference<>(this);
        TrackSQLit.INSTANCE.onCreate(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TrackSQLit.INSTANCE.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent.
        return START_STICKY;
    }
}
