package com.idlefish.flutterboost;

/**
 * Stand-in for FlutterBoost's com.idlefish.flutterboost.FlutterBoostDelegate (not served by any
 * registry here): the app's answer to the Dart side opening and closing pages.
 */
public interface FlutterBoostDelegate {

    void pushNativeRoute(FlutterBoostRouteOptions options);

    void pushFlutterRoute(FlutterBoostRouteOptions options);

    /**
     * True when the delegate closed the page itself; false lets FlutterBoost close the container
     * whose unique id the options carry.
     */
    boolean popRoute(FlutterBoostRouteOptions options);
}
