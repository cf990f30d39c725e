/*
 * Default base for JS bridge objects attached to the web host, where every lifecycle hook does
 * nothing except the ones that keep state. onBindWebJsInterface stores the host activity and
 * WebView, onDestroy clears them, and onInitJavaScriptInterface stores the API service, so
 * getActivity and getWebView return null before binding and after destruction. The permission
 * helpers wrap a request code, a resource list and an outcome into JSON and pass it to the page's
 * onPermissionRequestCallback on the UI thread.
 */
package com.fenretix.sdk.wecash;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenretix.sdk.wecash.network.ApiService;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.function.Blocker;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings("unused")
abstract class BaseWebJsInterface implements WebJSInterface {
    /**
     * Held only between bind and destroy, so subclasses must null-check the getters.
     */
    private WeCashWebActivity mActivity;
    private WebView mWebView;
    private ApiService mApiService;

    @Override
    public Activity getActivity() {
        return this.mActivity;
    }

    public ApiService getApiService() {
        return mApiService;
    }

    @Override
    public WebView getWebView() {
        return this.mWebView;
    }

    @Override
    public void onActivityResult(@NonNull WeCashWebActivity host, @NonNull WebView webView, int requestCode, int resultCode, @Nullable Intent data) {

    }

    @Override
    public void onAppBackground(@NonNull WeCashWebActivity host, @NonNull WebView webView) {

    }

    @Override
    public void onAppForeground(@NonNull WeCashWebActivity host, @NonNull WebView webView) {

    }

    @Override
    public void onBackPressed(@NonNull WeCashWebActivity host, @NonNull WebView webView, Blocker blocker) {
    }

    @Override
    public void onBindWebJsInterface(@NonNull WeCashWebActivity host, @NonNull WebView webView, Uri uri, String requestParams) {
        this.mActivity = host;
        this.mWebView = webView;
    }

    @Override
    public void onDestroy(@NonNull WeCashWebActivity host, @NonNull WebView webView) {
        // Cleared so the bridge keeps no reference to a destroyed activity or WebView; the shown
        // subclasses call super before their own cleanup.
        this.mWebView = null;
        this.mActivity = null;
    }

    @Override
    public void onInitJavaScriptInterface(@NonNull WeCashWebActivity host, ApiService apiService) {
        this.mApiService = apiService;
    }

    @Override
    public void onPageBackground(@NonNull WeCashWebActivity host, @NonNull WebView webView) {

    }

    @Override
    public void onPageForeground(@NonNull WeCashWebActivity host, @NonNull WebView webView) {

    }

    @Override
    public void onPageHide(@NonNull WeCashWebActivity host, @NonNull WebView webView) {

    }

    @Override
    public void onPagePush(@NonNull WeCashWebActivity host, @NonNull WebView webView, Uri uri, String requestParams) {

    }


    @Override
    public void onPageShow(@NonNull WeCashWebActivity host, @NonNull WebView webView) {

    }

    @Override
    public void onPermissionRequest(@NonNull WeCashWebActivity host, WebView webView, PermissionRequest request) {

    }

    public void onPermissionRequestCallback(WebView webView, Map<String, Object> params) {
        // With no WebView, as after onDestroy, the result is dropped.
        if(webView == null) return;

        // The map is serialized as a JSON object literal and spliced in as the call's argument,
        // e.g. onPermissionRequestCallback({"requestCode":3,"resources":[...],"result":"GRANT"}).
        String script = String.format("javascript:onPermissionRequestCallback(%s)", new JSONObject(params).toString());
        // Posted to the UI thread so callers on any thread can use it.
        AndroidX.runOnUiThread(() -> webView.loadUrl(script));
    }

    /**
     * The three helpers differ only in the result string: DENIED, GRANT or NEVER.
     */
    public void onPermissionRequestDeniedCallback(WebView webView, int requestCode, List<String> resources) {
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();

        params.put("requestCode", requestCode);
        params.put("resources", resources);
        params.put("result", "DENIED");

        onPermissionRequestCallback(webView, params);
    }

    public void onPermissionRequestGrantCallback(WebView webView, int requestCode, List<String> resources) {
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();

        params.put("requestCode", requestCode);
        params.put("resources", resources);
        params.put("result", "GRANT");

        onPermissionRequestCallback(webView, params);
    }

    public void onPermissionRequestNeverCallback(WebView webView, int requestCode, List<String> resources) {
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();

        params.put("requestCode", requestCode);
        params.put("resources", resources);
        params.put("result", "NEVER");

        onPermissionRequestCallback(webView, params);
    }

    @Override
    public boolean onShowFileChooser(@NonNull WeCashWebActivity host, WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // Returns false by default, leaving the file chooser request unhandled by this bridge.
        return false;
    }
}
