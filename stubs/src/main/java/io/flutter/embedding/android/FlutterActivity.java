package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;

/**
 * Stand-in for Flutter's embedding io.flutter.embedding.android.FlutterActivity (not served by any
 * registry here). There is no Flutter engine: the activity shows a plain view naming the Flutter
 * page it hosts, and the Dart side is driven through the FlutterBoost stand-in.
 */
public class FlutterActivity extends Activity {

    /**
     * Intent extra naming the first Flutter route, as in the real embedding.
     */
    protected static final String EXTRA_INITIAL_ROUTE = "route";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView page = new TextView(this);
        page.setText(getInitialRoute());
        setContentView(page);
    }

    /**
     * Id of the engine, cached beforehand, that this activity attaches to; null to build its own.
     */
    @Nullable
    public String getCachedEngineId() {
        return null;
    }

    /**
     * The Flutter page this activity shows first: the "route" extra, else "/".
     */
    public String getInitialRoute() {
        String route = getIntent() != null ? getIntent().getStringExtra(EXTRA_INITIAL_ROUTE) : null;
        return route != null ? route : "/";
    }
}
