/*
 * Lets page JavaScript set the status bar color and icon style and query bar sizes in dp. Calls
 * that change the window are posted to the UI thread, because bridge methods are invoked off it.
 * Safe-area insets are captured once, by a task posted to the decor view after binding; until that
 * task runs, getSafeArea falls back to the status and navigation bar heights from AndroidX.
 */
package com.fenretix.sdk.wecash;

import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.fenretix.utils.extentions.AndroidX;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class SystemUiServiceJsImpl extends BaseWebJsInterface {

    /**
     * System bar insets in pixels; null until the task posted in onBindWebJsInterface has run.
     */
    private Insets safeAreaInsets;

    @Override
    public String interfaceName() {
        return "androidWecashSystemUiService";
    }

    @Override
    public String interfaceThumbName() {
        return "ANSysui";
    }

    @JavascriptInterface
    public void setSystemUIBackground(String color) {
        AndroidX.runOnUiThread(() -> {
            // Empty or unparseable colors, for which parseColor throws IllegalArgumentException,
            // are ignored and the bar keeps its current color.
            if (color == null || color.isEmpty()) {
                return;
            }
            int parsedColor;
            try {
                parsedColor = Color.parseColor(color);
            } catch (IllegalArgumentException e) {
                return;
            }
            // setStatusBarColor only takes effect when system bar backgrounds are drawn and
            // translucent status is cleared, so both flags are set first.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getActivity().getWindow().setStatusBarColor(parsedColor);
        });
    }

    @JavascriptInterface
    public void setSystemUITextStyle(@OverlayStyle int style) {
        AndroidX.runOnUiThread(() -> {
            switch (style) {
                case OverlayStyle.LIGHT:
                    // Light status bar icons need API 23, so older devices keep their current
                    // style.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        return;
                    }
                    // LIGHT asks for dark icons on a light bar while still laying out full screen;
                    // DART sets the same layout flags plus LAYOUT_STABLE without the light flag,
                    // and any other value does nothing.
                    getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    break;
                case OverlayStyle.DART:
                    getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    break;
            }
        });
    }

    @JavascriptInterface
    public int getNavigationBarHeight() {
        // The 50 dp is a fixed value converted to px and back, not measured from the window.
        return AndroidX.px2dp(getActivity(), AndroidX.dp2px(getActivity(), 50.0F));
    }

    @JavascriptInterface
    public String getSafeArea() {
        Map<String, Object> result = new HashMap<>();
        // Insets are in pixels and are converted to dp, the same as the helper fallbacks.
        result.put("top", AndroidX.px2dp(getActivity(), safeAreaInsets != null ? safeAreaInsets.top : AndroidX.getStatusBarHeight(getActivity())));
        result.put("bottom", AndroidX.px2dp(getActivity(), safeAreaInsets != null ? safeAreaInsets.bottom : AndroidX.getNavigationBarHeight(getActivity())));

        return new JSONObject(result).toString();
    }

    @Override
    public void onBindWebJsInterface(@NonNull WeCashWebActivity activity, @NonNull WebView webview, Uri uri, String navigationBarColor) {
        super.onBindWebJsInterface(activity, webview, uri, navigationBarColor);
        // edge to edge适配
        activity.getWindow().getDecorView().post(() -> {
            WindowInsetsCompat rootWindowInsets = ViewCompat.getRootWindowInsets(activity.findViewById(android.R.id.content));
            safeAreaInsets = rootWindowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        });
    }

    /**
     * Limits setSystemUITextStyle to 0 (LIGHT) or 1 (DART) only for lint checks; the bridge itself
     * accepts any int.
     */
    @IntDef({OverlayStyle.LIGHT, OverlayStyle.DART})
    public @interface OverlayStyle {

        int LIGHT = 0;

        int DART = 1;
    }
}
