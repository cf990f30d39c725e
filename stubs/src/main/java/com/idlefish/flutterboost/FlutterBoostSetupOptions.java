package com.idlefish.flutterboost;

/**
 * Stand-in for FlutterBoost's com.idlefish.flutterboost.FlutterBoostSetupOptions (not served by
 * any registry here): the code builds it with no settings, so it carries none.
 */
public class FlutterBoostSetupOptions {

    private FlutterBoostSetupOptions() {
    }

    public static class Builder {

        public FlutterBoostSetupOptions build() {
            return new FlutterBoostSetupOptions();
        }
    }
}
