package com.fenretix.sdk.wepay.kernel.installer;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenretix.sdk.wepay.BuildConfig;
import com.fenretix.sdk.wepay.domain.bean.CardBean;
import com.fenretix.sdk.wepay.kernel.biz.CommonUtils;
import com.fenretix.sdk.wepay.kernel.biz.KeyStorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runtime context of the wallet SDK: the application context, the stack of live activities with
 * their lifecycle events, the two background task threads and a few values shared between pages.
 * <p>
 * Declared in the manifest as a content provider, so the system creates it when the process
 * starts, before any activity; it serves no data.
 */
public class WbxContext extends ContentProvider {

    private static final String SDK_PACKAGE = "com.fenretix.sdk.wepay.";

    private static volatile WbxContext sInstance;

    private Context mApplicationContext;
    /**
     * Live activities, the top one last. An activity moves to the top when it is created, started
     * or resumed, and leaves when it is destroyed or pauses while finishing.
     */
    private final LinkedList<Activity> mActivityStack = new LinkedList<>();
    private final List<OnTopContextListener> mTopContextListeners = new CopyOnWriteArrayList<>();
    private final List<OnAppRunListener> mAppRunListeners = new CopyOnWriteArrayList<>();
    private int mStartedCount;

    private Handler mEhkTaskHandler;
    private Handler mEhkTaskLoaderHandler;

    private volatile CardBean mCacheCardBean;
    private volatile Object mResultObject;
    private volatile boolean mReselectBindCard;

    public static WbxContext getInstance() {
        return sInstance;
    }

    @Override
    public boolean onCreate() {
        mApplicationContext = getContext().getApplicationContext();
        ((Application) mApplicationContext).registerActivityLifecycleCallbacks(new LifecycleCallbacks());
        sInstance = this;
        return true;
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }

    //region activity stack
    private synchronized void moveToTop(Activity activity) {
        mActivityStack.remove(activity);
        mActivityStack.addLast(activity);
    }

    private synchronized void remove(Activity activity) {
        mActivityStack.remove(activity);
    }

    private synchronized List<Activity> snapshot() {
        return new ArrayList<>(mActivityStack);
    }

    /**
     * The top live activity, or null when there is none.
     */
    public synchronized Activity peekActivity() {
        return mActivityStack.isEmpty() ? null : mActivityStack.getLast();
    }

    /**
     * The activity just below the top one, or null.
     */
    public synchronized Activity peekSecondActivity() {
        return mActivityStack.size() < 2 ? null : mActivityStack.get(mActivityStack.size() - 2);
    }

    /**
     * The topmost live activity of exactly this class, or null.
     */
    public Activity findActivity(Class<?> clazz) {
        List<Activity> activities = snapshot();
        Collections.reverse(activities);
        for (Activity activity : activities) {
            if (activity.getClass() == clazz) {
                return activity;
            }
        }
        return null;
    }

    /**
     * The live activities whose class is one of the given classes.
     */
    public List<Activity> findActivityList(Class<?>[] classes) {
        List<Class<?>> include = Arrays.asList(classes);
        List<Activity> result = new ArrayList<>();
        for (Activity activity : snapshot()) {
            if (include.contains(activity.getClass())) {
                result.add(activity);
            }
        }
        return result;
    }

    /**
     * The live activities whose class is not one of the excluded classes. The callers pass 0 as
     * flags, which selects every activity.
     */
    public List<Activity> findActivityList(Class<?>[] excludes, int flags) {
        List<Class<?>> exclude = excludes == null ? Collections.emptyList() : Arrays.asList(excludes);
        List<Activity> result = new ArrayList<>();
        for (Activity activity : snapshot()) {
            if (!exclude.contains(activity.getClass())) {
                result.add(activity);
            }
        }
        return result;
    }

    /**
     * The live activities of the wallet SDK (classes of its package).
     */
    public List<Activity> getSdkActivityList() {
        List<Activity> result = new ArrayList<>();
        for (Activity activity : snapshot()) {
            if (activity.getClass().getName().startsWith(SDK_PACKAGE)) {
                result.add(activity);
            }
        }
        return result;
    }

    /**
     * The live activities outside the wallet SDK, such as the host's.
     */
    public List<Activity> getNonSdkActivityList() {
        List<Activity> result = new ArrayList<>();
        for (Activity activity : snapshot()) {
            if (!activity.getClass().getName().startsWith(SDK_PACKAGE)) {
                result.add(activity);
            }
        }
        return result;
    }

    /**
     * Finishes every live activity of the given classes.
     */
    public void finishActivity(Class<?>... classes) {
        for (Activity activity : findActivityList(classes)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
    //endregion

    //region listeners
    public void registerTopContextListener(OnTopContextListener listener) {
        if (listener != null && !mTopContextListeners.contains(listener)) {
            mTopContextListeners.add(listener);
        }
    }

    public void unregisterTopContextListener(OnTopContextListener listener) {
        mTopContextListeners.remove(listener);
    }

    public void registerAppRunListener(OnAppRunListener listener) {
        if (listener != null && !mAppRunListeners.contains(listener)) {
            mAppRunListeners.add(listener);
        }
    }

    public void unregisterAppRunListener(OnAppRunListener listener) {
        mAppRunListeners.remove(listener);
    }
    //endregion

    //region task threads
    /**
     * Thread for the SDK's background work (key store, pay codes, image coding).
     */
    public synchronized Handler getEhkTaskHandler() {
        if (mEhkTaskHandler == null) {
            mEhkTaskHandler = newHandler("EHK_TASK");
        }
        return mEhkTaskHandler;
    }

    /**
     * Thread that waits for the results of work posted to the task thread, so neither the UI nor
     * the task thread blocks.
     */
    public synchronized Handler getEhkTaskLoaderHandler() {
        if (mEhkTaskLoaderHandler == null) {
            mEhkTaskLoaderHandler = newHandler("EHK_TASK_LOADER");
        }
        return mEhkTaskLoaderHandler;
    }

    private static Handler newHandler(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return new Handler(thread.getLooper());
    }
    //endregion

    public KeyStorage getKeyStorage() {
        return CommonUtils.getKeyStorage();
    }

    /**
     * Window flag for the password and pay-code pages: FLAG_SECURE (no screenshots) when the
     * build asks for it.
     */
    public int getFlagSecure() {
        return BuildConfig.SECURE_WINDOW_FLAG ? WindowManager.LayoutParams.FLAG_SECURE : 0;
    }

    public CardBean getCacheCardBean() {
        return mCacheCardBean;
    }

    public void setCacheCardBean(CardBean cardBean) {
        this.mCacheCardBean = cardBean;
    }

    public Object getResultObject() {
        return mResultObject;
    }

    public void setResultObject(Object resultObject) {
        this.mResultObject = resultObject;
    }

    public boolean isReselectBindCard() {
        return mReselectBindCard;
    }

    public void setReselectBindCard(boolean reselectBindCard) {
        this.mReselectBindCard = reselectBindCard;
    }

    private final class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            moveToTop(activity);
            for (OnTopContextListener listener : mTopContextListeners) {
                listener.onActivityCreated(activity);
            }
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
            moveToTop(activity);
            if (mStartedCount++ == 0) {
                for (OnAppRunListener listener : mAppRunListeners) {
                    listener.onAppForeground();
                }
            }
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            moveToTop(activity);
            for (OnTopContextListener listener : mTopContextListeners) {
                listener.onActivityResumed(activity);
            }
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
            if (activity.isFinishing()) {
                remove(activity);
            }
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
            for (OnTopContextListener listener : mTopContextListeners) {
                listener.onActivityStopped(activity);
            }
            if (mStartedCount > 0 && --mStartedCount == 0) {
                for (OnAppRunListener listener : mAppRunListeners) {
                    listener.onAppBackground();
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
            remove(activity);
            for (OnTopContextListener listener : mTopContextListeners) {
                listener.onActivityDestroyed(activity);
            }
        }
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return null;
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
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }
}
