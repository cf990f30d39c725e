/*
 * Reports WebView size changes to page script. The listener registers itself for global layout
 * passes when it is constructed. Each pass measures the view height minus the status bar and the
 * height of the window's visible frame. Both values are sent in dp, and only when either differs
 * from the last report.
 */
package com.fenretix.sdk.wecash;

import android.graphics.Rect;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import com.fenretix.utils.extentions.AndroidX;

import java.util.Locale;

public class HeightVisibleChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public int lastHeight = 0;
    public int lastVisibleHeight = 0;
    private WebView webview;
    private int statusBarHeight;

    public HeightVisibleChangeListener(WebView webview) {
        this.webview = webview;
        this.webview.getViewTreeObserver().addOnGlobalLayoutListener(this);

        // Looks up the platform status bar dimension by name; its pixel size is subtracted from
        // every measured view height.
        int resourceId = this.webview.getResources().getIdentifier("status_bar_height", "dimen", "android");
        this.statusBarHeight = this.webview.getResources().getDimensionPixelSize(resourceId);
    }

    @Override
    public void onGlobalLayout() {
        Rect rect = new Rect();
        Rect rect2 = new Rect();

        webview.getWindowVisibleDisplayFrame(rect);
        webview.getHitRect(rect2);

        int height = rect2.bottom - rect2.top - this.statusBarHeight;
        int visibleHeight = rect.bottom - rect.top;

        // Both values start at 0, so the first nonzero layout always reports; e.g. a hit rect
        // spanning 0..2340 with an 80px bar gives a height of 2260.
        if (height != lastHeight || lastVisibleHeight != visibleHeight) {
            lastHeight = height;
            lastVisibleHeight = visibleHeight;

            int dpHeight = AndroidX.px2dp(webview.getContext(), height);
            int dpWebHeight = AndroidX.px2dp(webview.getContext(), visibleHeight);
            String script = String.format(Locale.CHINA, "javascript:onChangedScreenHeight('%d' , '%d')", dpHeight, dpWebHeight);
            Log.i("WECASH", script);
            webview.loadUrl(script);
        }
    }
}
