package io.flutter.embedding.android;

/**
 * Stand-in for Flutter's embedding class io.flutter.embedding.android.FlutterActivityLaunchConfigs
 * (not served by any registry here): only the background mode the code passes.
 */
public class FlutterActivityLaunchConfigs {

    /**
     * Whether the Flutter page is drawn over an opaque or a see-through window.
     */
    public enum BackgroundMode {
        opaque,
        transparent
    }
}
