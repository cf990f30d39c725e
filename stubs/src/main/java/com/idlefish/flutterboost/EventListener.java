package com.idlefish.flutterboost;

import java.util.Map;

/**
 * Stand-in for FlutterBoost's com.idlefish.flutterboost.EventListener (not served by any registry
 * here): hears an event the Dart side sends to native under a key.
 */
public interface EventListener {
    void onEvent(String key, Map<String, Object> args);
}
