package com.idlefish.flutterboost;

import com.idlefish.flutterboost.containers.FlutterBoostActivity;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for FlutterBoost's com.idlefish.flutterboost.FlutterBoostPlugin (not served by any
 * registry here), the bridge between native and Dart. With no Dart side in this project, its
 * public methods below onBackPressed are the Dart side's entry points: what a Flutter page would
 * send (push a native or Flutter route, pop one, send an event to native) and what it would hear
 * (the events sent to Flutter, in order, and the back presses handed to it).
 */
public class FlutterBoostPlugin {
    private final FlutterBoostDelegate delegate;
    private final Map<String, List<EventListener>> listeners = new LinkedHashMap<>();
    private final List<Map.Entry<String, Map<String, Object>>> eventsToFlutter = new ArrayList<>();
    /**
     * Request codes handed to native routes count up from here, one per push.
     */
    private int requestCode = 1000;
    private int backPresses;

    FlutterBoostPlugin(FlutterBoostDelegate delegate) {
        this.delegate = delegate;
    }

    void addEventListener(String key, EventListener listener) {
        List<EventListener> list = listeners.get(key);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(key, list);
        }
        list.add(listener);
    }

    /**
     * The arguments are copied as they are at sending time, as the channel would encode them.
     */
    void sendEventToFlutter(String key, Map<String, Object> args) {
        synchronized (eventsToFlutter) {
            eventsToFlutter.add(new AbstractMap.SimpleImmutableEntry<>(key, args == null ? null : new LinkedHashMap<>(args)));
        }
    }

    /**
     * The system back key on a Flutter host: handed to the Dart side, which decides what to pop.
     */
    public void onBackPressed() {
        backPresses++;
    }

    // ---- Dart side entry points ----

    /**
     * A Flutter page opens a native page.
     */
    public void pushNativeRoute(String pageName, Map<String, Object> arguments) {
        if (delegate == null) {
            return;
        }
        requestCode++;
        delegate.pushNativeRoute(new FlutterBoostRouteOptions.Builder()
                .pageName(pageName)
                .arguments(arguments)
                .requestCode(requestCode)
                .build());
    }

    /**
     * A Flutter page opens another Flutter page in a new container with this unique id.
     */
    public void pushFlutterRoute(String pageName, String uniqueId, Map<String, Object> arguments) {
        if (delegate == null) {
            return;
        }
        delegate.pushFlutterRoute(new FlutterBoostRouteOptions.Builder()
                .pageName(pageName)
                .uniqueId(uniqueId)
                .arguments(arguments)
                .build());
    }

    /**
     * A Flutter page closes its container. If the delegate does not close it itself, the
     * container with this unique id finishes, handing the arguments back as its result.
     */
    public void popRoute(String pageName, String uniqueId, Map<String, Object> arguments) {
        if (delegate == null) {
            return;
        }
        boolean handled = delegate.popRoute(new FlutterBoostRouteOptions.Builder()
                .pageName(pageName)
                .uniqueId(uniqueId)
                .arguments(arguments)
                .build());
        if (!handled) {
            FlutterBoostActivity container = FlutterBoost.instance().findContainer(uniqueId);
            if (container != null) {
                container.finishContainer(arguments);
            }
        }
    }

    /**
     * A Flutter page sends an event to native: every listener added for the key hears it, in the
     * order they were added.
     */
    public void sendEventToNative(String key, Map<String, Object> args) {
        List<EventListener> list = listeners.get(key);
        if (list == null) {
            return;
        }
        for (EventListener listener : new ArrayList<>(list)) {
            listener.onEvent(key, args);
        }
    }

    /**
     * Every event sent to Flutter since setup, oldest first, as (key, arguments).
     */
    public List<Map.Entry<String, Map<String, Object>>> eventsSentToFlutter() {
        synchronized (eventsToFlutter) {
            return new ArrayList<>(eventsToFlutter);
        }
    }

    /**
     * How many back presses were handed to the Dart side since setup.
     */
    public int backPressesSentToFlutter() {
        return backPresses;
    }
}
