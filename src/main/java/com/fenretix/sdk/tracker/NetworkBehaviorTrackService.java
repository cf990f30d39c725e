/*
 * Provides static entry points that send network-behaviour tracking commands to a bound service
 * that runs this class. Each call binds afresh through bindTrackService, and its action runs only
 * after the connection reports it is connected, so every command is asynchronous and is silently
 * skipped when no application context is available. point records the caller's location first.
 * Then, inside the callback, it builds a PointInfo tagged with upload category 2 and passes it to
 * the connection only when the tracker is enabled.
 */
package com.fenretix.sdk.tracker;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.fenretix.sdk.tracker.kernel.BaseTrackService;
import com.fenretix.sdk.tracker.kernel.OnServiceConnectionListener;
import com.fenretix.sdk.tracker.kernel.TrackInstaller;
import com.fenretix.sdk.tracker.kernel.net.NetworkBehaviorTrackBinder;
import com.fenretix.sdk.tracker.kernel.net.NetworkBehaviorTrackServiceConnection;
import com.fenretix.utils.StackTraceUtils;
import com.fenretix.utils.function.Consumer;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class NetworkBehaviorTrackService extends BaseTrackService {

    private static final Gson K_GSON = new Gson();

    /**
     * BIND_AUTO_CREATE creates the service if it is not running, and block then runs from
     * onConnected with the live connection. A null context skips the bind, so block is never
     * called. A disconnect does nothing.
     */
    private static void bindTrackService(Consumer<NetworkBehaviorTrackServiceConnection> block) {
        Context context = TrackInstaller.getApplicationContext();
        if (context != null) {
            context.bindService(new Intent(context, NetworkBehaviorTrackService.class),
                    new NetworkBehaviorTrackServiceConnection(new OnServiceConnectionListener<NetworkBehaviorTrackServiceConnection>() {
                        @Override
                        public void onConnected(NetworkBehaviorTrackServiceConnection connection) {
                            block.accept(connection);
                        }

                        @Override
                        public void onDisconnected(NetworkBehaviorTrackServiceConnection connection) {

                        }
                    }), BIND_AUTO_CREATE);
        }
    }

    public static void clearRecord() {
        bindTrackService(NetworkBehaviorTrackServiceConnection::clearRecord);
    }

    /**
     * walletId and force are passed unchanged to the connection's deleteRecord once it connects.
     */
    public static void deleteWallet(String walletId, boolean force) {
        bindTrackService((connection) -> connection.deleteRecord(walletId, force));
    }

    public static void point(String event, Map<String, ?> paramsValue) {
        // The location is taken here, before binding, because block runs later from the connection
        // callback rather than on the caller's stack. The three class names passed are the
        // tracker's own classes.
        String methodAndLineLocation = StackTraceUtils.getMethod(new HashSet<>(Arrays.asList(
                PointInfo.class.getCanonicalName(),
                NetworkBehaviorTrackService.class.getCanonicalName(),
                NetworkBehaviorTrackServiceConnection.class.getCanonicalName()
        )), null);

        bindTrackService(connection -> {
            if (connection.isEnableTracker()) {
                // Network points have no source, and params and return are stored as the empty
                // JSON object "{}". The caller's map fills the exception slot, or "{}" when the
                // map is null.
                PointInfo pointInfo = new PointInfo(null, event,
                        K_GSON.toJson(new HashMap<>()),
                        K_GSON.toJson(new HashMap<>()),
                        K_GSON.toJson(paramsValue == null ? new HashMap<>() : paramsValue),
                        2);

                pointInfo.setMethod(methodAndLineLocation);
                connection.point(pointInfo);
            }
        });
    }

    public static void refreshConfigOfTracker() {
        bindTrackService(NetworkBehaviorTrackServiceConnection::refreshConfigOfTracker);
    }

    public static void start(Context context) {
        BaseTrackService.startService(context, NetworkBehaviorTrackService.class);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns a new NetworkBehaviorTrackBinder.
        return new NetworkBehaviorTrackBinder();
    }
}
