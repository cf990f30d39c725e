/*
 * Application that sets up process-wide state: it records the current activity and keeps a
 * weak-reference stack of every created activity. It starts push and text-to-speech when the
 * WeCash web activity is created or started, and registers FlutterBoost with a delegate and named
 * event listeners. The delegate's init callback, run on the first O2O route, restores the
 * environment saved in the "CACHE" preferences and stores the URL whose page, when destroyed, logs
 * the account out. The "onEnvironment" event writes those preferences, and "terminalApp" finishes
 * the stacked activities, then kills the process.
 */
package com.eldemex.lifeshb;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;

import com.fenretix.sdk.wecash.Environment;
import com.fenretix.sdk.wecash.WeCashSDK;
import com.fenretix.sdk.wecash.WeCashWebActivity;
import com.fenretix.utils.AppLifecycleCallbacks;
import com.fenretix.utils.EhkInstaller;
import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.FlutterBoostSetupOptions;
import com.tencent.bugly.crashreport.CrashReport;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

public class App extends Application implements AppLifecycleCallbacks {

    /**
     * Set on every activity creation and cleared on destroy only if it still holds that activity,
     * so resuming an older activity does not update it.
     */
    private static Activity mCurrentActivity;
    private static final HandlerThread THREAD;

    static {
        // Started in the static initializer so getSubLooper has a running thread to ask for its
        // looper as soon as the class is loaded.
        THREAD = new HandlerThread(":J_PUSH_BACKGROUND", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        THREAD.start();
    }

    private static TextToSpeech mTextToSpeech;

    /**
     * Null until a WeCash web activity has been started at least once.
     */
    public static TextToSpeech geTTS() {
        return mTextToSpeech;
    }

    private static Application application;

    /**
     * Assigned in attachBaseContext, which runs before onCreate, so code called during onCreate
     * already sees a non-null value.
     */
    public static Application getApplication() {
        return application;
    }

    public static Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public static Looper getSubLooper() {
        return THREAD.getLooper();
    }

    /**
     * Written by the delegate's init callback and compared in onActivityDestroyed with the
     * destroyed web page's URI string.
     */
    private String wecashUrl;

    /**
     * Pushed on each activity creation and never popped on destroy; only the terminalApp event
     * drains it, and references already cleared yield null and are skipped.
     */
    private final Stack<Reference<Activity>> mStack = new Stack<>();

    private void setupBugly() {
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        application = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setupBugly();
        // Registers this object for the onApp* callbacks at the end of the class, of which only
        // onAppTermination does anything.
        EhkInstaller.addAppLifecycleCallbacks(this);
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            // One field shared by every WeCash web activity; a later creation replaces the object
            // an earlier one started.
            public JPushReportData jPushReportData;

            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                mCurrentActivity = activity;
                mStack.push(new WeakReference<>(activity));
                if (activity instanceof WeCashWebActivity) {
                    JCollectionAuth.setAuth(activity, true);
                    JPushInterface.init(activity);
                    JPushInterface.setSmartPushEnable(activity, true);
                    // The device-token upload starts only while JPushReportData reports it has not
                    // finished.
                    if (!JPushReportData.isFinished()) {
                        Log.e("SHB-APP", "初始化上报极光别称");
                        jPushReportData = new JPushReportData(activity);
                        jPushReportData.uploadMD5DeviceToken();
                    }
                }
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                if (activity instanceof WeCashWebActivity) {
                    Log.e("SHB-APP", "WeCashWebActivity#onStarted");
                    // The engine is rebuilt when there is none, or when it is not speaking and
                    // JPushReceiver.isEmpty() is true, so a start during speech keeps the current
                    // instance. The old one is shut down before being replaced.
                    if (mTextToSpeech == null || (!mTextToSpeech.isSpeaking() && JPushReceiver.isEmpty())) {
                        Log.e("SHB-APP", "初始化TTS");
                        if (mTextToSpeech != null) {
                            mTextToSpeech.shutdown();
                        }
                        // Passing a null listener means no callback reports when the engine is
                        // ready.
                        mTextToSpeech = new TextToSpeech(activity, null);
                        String manufacturer = Build.MANUFACTURER;
                        mTextToSpeech.setPitch(1.0f);
                        // The manufacturer name is compared ignoring case; a match gets rate 0.1,
                        // every other device 1.0, with pitch always 1.0.
                        if ("xiaomi".equalsIgnoreCase(manufacturer)) {
                            mTextToSpeech.setSpeechRate(0.1f);
                        } else {
                            mTextToSpeech.setSpeechRate(1.0f);
                        }
                    }
                }
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                if (activity instanceof WeCashWebActivity) {
                    // Push resume and pause calls are made only for the WeCash web activity,
                    // paired here and in onActivityPaused.
                    JPushInterface.onResume(activity);
                }
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                if (activity instanceof WeCashWebActivity) {
                    JPushInterface.onPause(activity);
                }
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                // The identity check keeps a newer activity recorded if an older one is destroyed
                // later.
                if (mCurrentActivity == activity) {
                    mCurrentActivity = null;
                }
                if (activity instanceof WeCashWebActivity) {
                    if (jPushReportData != null) {
                        jPushReportData.dispose();
                    }
                    WeCashWebActivity weCashWebActivity = (WeCashWebActivity) activity;
                    Uri uri = weCashWebActivity.getUri();
                    // Logout runs only on an exact string match with the URL stored by the init
                    // callback, which holds the URL of the first O2O route. A page opened later
                    // with a different URL, for example with an extra query parameter, does not
                    // clean the account when it closes.
                    if (wecashUrl != null && uri != null && wecashUrl.equals(uri.toString())) {
                        WeCashSDK.INSTANCE.cleanAccount();
                        Log.e("O2O", "onActivityDestroyed.WeCashWebActivity");
                        FlutterBoost.instance().sendEventToFlutter("O2OLogOut", new LinkedHashMap<>());
                    }
                }
            }
        });
        // The environment is null if either saved value is empty: a stored base URL with an empty
        // name still clears it. The callback also stores the route URL in wecashUrl.
        FlutterBoost.instance().setup(this, new FlutterBoostDelegateImpl(o -> {
            SharedPreferences sharedPreferences = getSharedPreferences("CACHE", MODE_PRIVATE);
            String baseUrl = sharedPreferences.getString("baseUrl", "");
            String evnName = sharedPreferences.getString("evnName", "");
            WeCashSDK.INSTANCE.setEnvironment(TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(evnName) ? null : new Environment() {
                @Override
                public String getBaseUrl() {
                    return baseUrl;
                }

                @Override
                public String getName() {
                    return evnName;
                }
            });
            wecashUrl = o;
            JPushInterface.setDebugMode(BuildConfig.DEBUG);
        }), null, new FlutterBoostSetupOptions.Builder().build());
        // Pops from the top of the stack, so activities are finished newest first before the
        // process is killed.
        FlutterBoost.instance().addEventListener("terminalApp", (s, map) -> {
            while (!mStack.isEmpty()) {
                Activity pop = mStack.pop().get();
                if (pop != null) {
                    pop.finish();
                }
            }
            android.os.Process.killProcess(android.os.Process.myPid());
        });
        FlutterBoost.instance().addEventListener("onEnvironment", (s, map) -> {
            // The map key is "envName" but the preference key is "evnName", which is what the init
            // callback reads back. A non-String value makes the cast throw.
            String baseUrl = (String) map.get("baseUrl");
            String evnName = (String) map.get("envName");
            SharedPreferences sharedPreferences = getSharedPreferences("CACHE", MODE_PRIVATE);
            sharedPreferences.edit().putString("baseUrl", baseUrl).apply();
            sharedPreferences.edit().putString("evnName", evnName).apply();
            // The new environment applies at once, while the preference writes only affect the
            // init callback's next read.
            WeCashSDK.INSTANCE.setEnvironment(new Environment() {
                @Override
                public String getBaseUrl() {
                    return baseUrl;
                }

                @Override
                public String getName() {
                    return evnName;
                }
            });
        });
        // The remaining events are handled by their own listener classes.
        FlutterBoost.instance().addEventListener("jumpTofeatchLocation", new LocationEventListener());
        FlutterBoost.instance().addEventListener("jumpToScanPageMethod", new QrScanEventListener());
        FlutterBoost.instance().addEventListener("onSelectMediaImage", new PictureSelectorEventListener());
    }

    @Override
    public void onAppBoot() {

    }

    @Override
    public void onAppForeground() {

    }

    @Override
    public void onAppBackground() {

    }

    @Override
    public void onAppTermination() {
        // Tells the push service the process is ending.
        JPushInterface.onKillProcess(this);
    }
}
