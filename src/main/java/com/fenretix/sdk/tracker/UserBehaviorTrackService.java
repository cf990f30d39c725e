/*
 * Provides static entry points that send user-behaviour tracking commands to a bound service that
 * runs this class. Each overload of point fills the next missing argument with null and ends in
 * the five-argument form. That form captures the caller's location, binds, and inside the
 * connection callback builds a PointInfo with upload category 1 when the tracker is enabled. Every
 * command binds afresh and runs its action only after the connection reports it is connected, so
 * nothing happens when the application context is null.
 */
package com.fenretix.sdk.tracker;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.fenretix.sdk.tracker.kernel.BaseTrackService;
import com.fenretix.sdk.tracker.kernel.OnServiceConnectionListener;
import com.fenretix.sdk.tracker.kernel.TrackInstaller;
import com.fenretix.sdk.tracker.kernel.user.UserBehaviorTrackBinder;
import com.fenretix.sdk.tracker.kernel.user.UserBehaviorTrackServiceConnection;
import com.fenretix.utils.StackTraceUtils;
import com.fenretix.utils.function.Consumer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class UserBehaviorTrackService extends BaseTrackService {

    /**
     * Failure points put the caught Throwable into the exception map; it is stored as its text.
     */
    private static final Gson K_GSON = new GsonBuilder().registerTypeHierarchyAdapter(Throwable.class,
            (JsonSerializer<Throwable>) (throwable, type, context) -> new JsonPrimitive(String.valueOf(throwable))).create();

    /**
     * BIND_AUTO_CREATE starts the service if it is not running. block runs from onConnected with
     * the live connection, and the disconnect callback does nothing.
     */
    private static void bindTrackService(Consumer<UserBehaviorTrackServiceConnection> block) {
        Context context = TrackInstaller.getApplicationContext();
        if (context != null) {
            context.bindService(new Intent(context, UserBehaviorTrackService.class),
                    new UserBehaviorTrackServiceConnection(new OnServiceConnectionListener<UserBehaviorTrackServiceConnection>() {
                        @Override
                        public void onConnected(UserBehaviorTrackServiceConnection connection) {
                            block.accept(connection);
                        }

                        @Override
                        public void onDisconnected(UserBehaviorTrackServiceConnection connection) {

                        }
                    }), BIND_AUTO_CREATE);
        }
    }

    public static void clearRecord() {
        bindTrackService(UserBehaviorTrackServiceConnection::clearRecord);
    }

    /**
     * walletId and force are passed unchanged to the connection's deleteRecord once it connects.
     */
    public static void deleteWallet(String walletId, boolean force) {
        bindTrackService((connection) -> connection.deleteRecord(walletId, force));
    }

    /**
     * For example, point("login") reaches the full form as point(null, "login", null, null, null),
     * and each null map is then stored as "{}".
     */
    public static void point(String event) {
        point(null, event);
    }

    public static void point(String source, String event) {
        point(source, event, null);
    }

    public static void point(String source, String event, Map<String, ?> paramsValue) {
        point(source, event, paramsValue, null);
    }

    public static void point(String source, String event, Map<String, ?> paramsValue, Map<String, ?> returnValue) {
        point(source, event, paramsValue, returnValue, null);
    }

    public static void point(String source, String event, Map<String, ?> paramsValue, Map<String, ?> returnValue, Map<String, ?> exception) {
        // The location is taken here, before binding, because block runs later from the connection
        // callback rather than on the caller's stack. The three class names passed are the
        // tracker's own classes.
        String methodAndLineLocation = StackTraceUtils.getMethod(new HashSet<>(Arrays.asList(
                PointInfo.class.getCanonicalName(),
                UserBehaviorTrackService.class.getCanonicalName(),
                UserBehaviorTrackServiceConnection.class.getCanonicalName()
        )), null);

        bindTrackService(connection -> {
            // When the tracker is disabled, nothing is built or sent, and the event is dropped.
            if (connection.isEnableTracker()) {
                // Each of the three maps goes to its own slot: params, return and exception, each
                // "{}" when null. A Throwable inside the exception map is stored as its text
                // through K_GSON.
                PointInfo pointInfo = new PointInfo(source, event,
                        K_GSON.toJson(paramsValue == null ? new HashMap<>() : paramsValue),
                        K_GSON.toJson(returnValue == null ? new HashMap<>() : returnValue),
                        K_GSON.toJson(exception == null ? new HashMap<>() : exception),
                        1);

                pointInfo.setMethod(methodAndLineLocation);
                connection.point(pointInfo);
            }
        });
    }

    public static void refreshConfigOfTracker() {
        bindTrackService(UserBehaviorTrackServiceConnection::refreshConfigOfTracker);
    }

    public static void start(Context context) {
        BaseTrackService.startService(context, UserBehaviorTrackService.class);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns a new UserBehaviorTrackBinder.
        return new UserBehaviorTrackBinder();
    }
}
