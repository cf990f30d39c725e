package com.eldemex.lifeshb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenretix.sdk.wecash.WeCashSDK;
import com.fenretix.sdk.wepay.WbxSdkConstants;
import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.FlutterBoostPlugin;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.server.LocalServers;

/**
 * The program's start under Robolectric, shared by {@link Launcher} and the job tests: the local servers, the
 * manifest's content providers acquired as Android does at process start (Robolectric has already created App from
 * the manifest), MainActivity launched; then the Flutter side is played through the FlutterBoost stand-in's plugin.
 */
public final class AppStart {

    private static LocalServers servers;

    private AppStart() {
    }

    /**
     * The local wallet and merchant servers, started once for this JVM; the wallet hosts resolve to them.
     */
    public static synchronized LocalServers servers() throws Exception {
        if (servers == null) {
            servers = LocalServers.start();
            Runtime.getRuntime().addShutdownHook(new Thread(servers::stop));
        }
        LocalServers local = servers;
        WbxSdkConstants.Http.setDns(local::resolve);
        return local;
    }

    /**
     * Creates every content provider the manifest declares, by asking for its authority, and makes each declared
     * service bindable with its own binder, as Android does for the app's process; returns the authorities.
     */
    public static List<String> acquireProviders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> acquired = new ArrayList<>();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_SERVICES);
        for (ServiceInfo service : info.services) {
            Class<? extends Service> type = Class.forName(service.name).asSubclass(Service.class);
            Intent intent = new Intent(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                    Robolectric.buildService(type, intent).create().get().onBind(intent));
        }
        ProviderInfo[] providers = info.providers;
        for (ProviderInfo provider : providers) {
            for (String authority : provider.authority.split(";")) {
                // the provider stays created when the client is let go
                try (ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(authority)) {
                    acquired.add(authority);
                }
            }
        }
        return acquired;
    }

    /**
     * Servers, providers, then the launcher activity, as a tap on the app's icon starts it.
     */
    static MainActivity start() throws Exception {
        newProcess();
        servers();
        acquireProviders();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = (MainActivity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        idle();
        return main;
    }

    /**
     * Robolectric makes a new App for each test but keeps the classes loaded: the statics a real process would start
     * with are set back.
     */
    private static void newProcess() throws Exception {
        setStatic(FlutterBoostDelegateImpl.class, "isInitCompleted", false);
        setStatic(JPushReportData.class, "FINISHED", false);
        Field queue = JPushReceiver.class.getDeclaredField("QUEUE");
        queue.setAccessible(true);
        ((List<?>) queue.get(null)).clear();
        Field account = WeCashSDK.class.getDeclaredField("accountInfo");
        account.setAccessible(true);
        account.set(WeCashSDK.INSTANCE, null);
        WeCashSDK.INSTANCE.setEnvironment(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * The Flutter side: what a Dart page would call.
     */
    static FlutterBoostPlugin dart() {
        return FlutterBoost.instance().getPlugin();
    }

    /**
     * The last event sent to Flutter under this key, or null.
     */
    static Map<String, Object> lastEvent(String key) {
        Map<String, Object> last = null;
        for (Map.Entry<String, Map<String, Object>> event : dart().eventsSentToFlutter()) {
            if (key.equals(event.getKey())) {
                last = event.getValue();
            }
        }
        return last;
    }

    /**
     * Event keys that native listens to, in the order they were added.
     */
    @SuppressWarnings("unchecked")
    static List<String> registeredEvents() throws Exception {
        Field listeners = FlutterBoostPlugin.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        return new ArrayList<>(((Map<String, ?>) listeners.get(dart())).keySet());
    }

    /**
     * Runs the activity the app started last, from its intent, up to resumed.
     */
    static <T extends Activity> ActivityController<T> launchStarted(Class<T> type) {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started == null || !type.getName().equals(started.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getName() + " to be started, was " + started);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, started).setup();
        idle();
        return controller;
    }

    /**
     * The activity this one started for a result, with its request code.
     */
    static ShadowActivity.IntentForResult startedForResult(Activity opener) {
        ShadowActivity.IntentForResult started = shadowOf(opener).getNextStartedActivityForResult();
        if (started == null) {
            throw new AssertionError("nothing was started for a result");
        }
        return started;
    }

    /**
     * The finished child's result, handed back to the activity that started it.
     */
    static void returnResult(Activity opener, Intent started, Activity child) {
        shadowOf(opener).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds (background threads and the local servers answer in real
     * time); fails after 15 s.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * The texts shown on the activity's screen, top to bottom.
     */
    static List<String> screen(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
