/*
 * Serves as the single JavaScript-bridge hub for the SDK's web activity: it configures the WebView
 * and its settings, owns a fixed, ordered set of service binders, and fans every activity and page
 * lifecycle event out to each of them. The binders share one network service, which is built
 * lazily from an HTTP client on the first bind. When binding, each binder receives that service
 * and is registered with the WebView under two names. On destroy, the binders are notified first,
 * and then the service and its client are disposed.
 */
package com.fenretix.sdk.wecash;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenretix.sdk.wecash.app.App;
import com.fenretix.sdk.wecash.network.ApiService;
import com.fenretix.sdk.wecash.network.WbxRewriteRequestBody;
import com.fenretix.sdk.wecash.network.WbxRewriteResponseBody;
import com.fenretix.utils.function.Blocker;
import com.fenretix.utils.property.LazyOrThrows;
import com.android.volley.DefaultRetryPolicy;
import com.fenretix.volley.oio.OIO;

import java.util.LinkedHashMap;
import java.util.Map;

final class WebProxy implements WebJSInterface {

    /**
     * Built only on first getValue. Volley's DefaultRetryPolicy here means a 20000 ms initial
     * timeout, one retry and a backoff multiplier of 1.0, so the retry also waits 20000 ms.
     */
    private final LazyOrThrows<OIO> oio = new LazyOrThrows<>(() -> new OIO
            .Builder(App.get().getApplication())
            .baseUrl(WeCashSDK.INSTANCE.getEnvironment().getBaseUrl())
            .rewriteRequestBody(new WbxRewriteRequestBody())
            .rewriteResponseBody(new WbxRewriteResponseBody())
            .retryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F))
            .build()
    );

    /**
     * Depends on oio, so the first getValue here also builds the client. The proxy instance itself
     * is passed into create.
     */
    private final LazyOrThrows<ApiService> apiService = new LazyOrThrows<>(() -> oio.getValue().create(ApiService.class, WebProxy.this));

    /**
     * LinkedHashMap keeps insertion order, so every fan-out below calls the binders in the order
     * they are put here. The map is keyed by class, so there is one instance per binder type.
     */
    private final Map<Class<?>, WebJSInterface> mBinderMap = new LinkedHashMap<Class<?>, WebJSInterface>() {
        {
            put(SystemUiServiceJsImpl.class, new SystemUiServiceJsImpl());
            put(LocationServiceJsImpl.class, new LocationServiceJsImpl());
            put(PeripheralServiceJsImpl.class, new PeripheralServiceJsImpl());
            put(PlatformServiceJsImpl.class, new PlatformServiceJsImpl());
            put(UnionPayServiceJsImpl.class, new UnionPayServiceJsImpl());
            put(WeboxPayServiceJsImpl.class, new WeboxPayServiceJsImpl());
            put(PageStackServiceJsImpl.class, new PageStackServiceJsImpl());
        }
    };

    /**
     * A null WebView is ignored. Scrollbars and the overscroll glow are switched off.
     */
    public static void initWebView(WebView webView) {
        if (webView == null) {
            return;
        }

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollbarOverlay(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    public static void setWebSettings(Context context, WebSettings webSettings) {
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSaveFormData(false);
        // Appends the app details to the platform's default agent; for a package "a.b" the result
        // ends in ";appVersion:1.1.1;bundleID:a.b;devicesType:android".
        webSettings.setUserAgentString(String.format("%s;appVersion:%s;bundleID:%s;devicesType:android",
                webSettings.getUserAgentString(), "1.1.1", context.getPackageName()));
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSavePassword(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSupportZoom(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    }

    /**
     * Here the proxy only dispatches and is never passed to addJavascriptInterface itself, so its
     * name, activity and WebView accessors return null; the registered names come from each
     * binder.
     */
    @Override
    public String interfaceName() {
        return null;
    }

    @Override
    public String interfaceThumbName() {
        return null;
    }

    @Nullable
    @Override
    public Activity getActivity() {
        return null;
    }

    @Nullable
    @Override
    public WebView getWebView() {
        return null;
    }

    @Override
    public void onDestroy(@NonNull WeCashWebActivity activity, @NonNull WebView webView) {
        // Binders are notified before disposal, so they can still use the service while tearing
        // down. The service is disposed before the client it was created from, and the isDispose
        // checks keep a second onDestroy from disposing again.
        if (null != webView) {
            for (final WebJSInterface wjsi : mBinderMap.values()) {
                wjsi.onDestroy(activity, webView);
            }
        }

        if (!apiService.isDispose()) {
            apiService.dispose();
        }

        if (!oio.isDispose()) {
            oio.dispose();
        }
    }

    /**
     * Like the other lifecycle forwards below, this skips a null WebView and calls every binder in
     * map order; no binder can stop the others from being called.
     */
    @Override
    public void onPageForeground(@NonNull WeCashWebActivity activity, @NonNull WebView webView) {
        if (webView == null) {
            return;
        }

        for (final WebJSInterface wjsi : mBinderMap.values()) {
            wjsi.onPageForeground(activity, webView);
        }
    }

    @Override
    public void onPageBackground(@NonNull WeCashWebActivity activity, @NonNull WebView webView) {
        if (webView == null) {
            return;
        }

        for (final WebJSInterface wjsi : mBinderMap.values()) {
            wjsi.onPageBackground(activity, webView);
        }
    }

    @Override
    public void onAppForeground(@NonNull WeCashWebActivity activity, @NonNull WebView webView) {
        if (webView == null) {
            return;
        }

        for (final WebJSInterface wjsi : mBinderMap.values()) {
            wjsi.onAppForeground(activity, webView);
        }
    }

    @Override
    public void onAppBackground(@NonNull WeCashWebActivity activity, @NonNull WebView webView) {
        if (webView == null) {
            return;
        }

        for (final WebJSInterface wjsi : mBinderMap.values()) {
            wjsi.onAppBackground(activity, webView);
        }
    }

    @Override
    public void onPageShow(@NonNull WeCashWebActivity activity, @NonNull WebView webView) {
        if (webView == null) {
            return;
        }

        for (final WebJSInterface wjsi : mBinderMap.values()) {
            wjsi.onPageShow(activity, webView);
        }
    }

    @Override
    public void onPageHide(@NonNull WeCashWebActivity activity, @NonNull WebView webView) {
        if (webView == null) {
            return;
        }

        for (final WebJSInterface wjsi : mBinderMap.values()) {
            wjsi.onPageHide(activity, webView);
        }
    }

    @Override
    public void onPagePush(@NonNull WeCashWebActivity activity, @NonNull WebView webView, Uri uri, String pageParam) {
        if (webView == null) {
            return;
        }

        for (final WebJSInterface wjsi : mBinderMap.values()) {
            wjsi.onPagePush(activity, webView, uri, pageParam);
        }
    }

    @Override
    @SuppressLint("JavascriptInterface")
    public void onBindWebJsInterface(@NonNull WeCashWebActivity activity, @NonNull WebView webView, Uri uri, String pageParam) {
        // apiService.getValue is asked on every pass; if building it throws, the stack trace is
        // printed and that binder is initialised with a null service. Initialisation happens even
        // without a WebView, but JS registration and the binder's own bind step need one.
        for (final WebJSInterface wjsi : mBinderMap.values()) {
            ApiService service = null;
            try {
                service = apiService.getValue();
            } catch (Exception e) {
                e.printStackTrace();
            }

            wjsi.onInitJavaScriptInterface(activity, service);

            if (null != webView) {
                // Each binder is registered twice, under its long name and its short name, so page
                // scripts can reach the same object through either global.
                webView.addJavascriptInterface(wjsi, wjsi.interfaceName());
                webView.addJavascriptInterface(wjsi, wjsi.interfaceThumbName());
                wjsi.onBindWebJsInterface(activity, webView, uri, pageParam);
            }
        }
    }

    /**
     * Every binder receives the same blocker instance.
     */
    @Override
    public void onBackPressed(@NonNull WeCashWebActivity activity, @NonNull WebView webView, Blocker blocker) {
        if (webView == null) {
            return;
        }

        for (final WebJSInterface wjsi : mBinderMap.values()) {
            wjsi.onBackPressed(activity, webView, blocker);
        }
    }


    /**
     * Empty, because this proxy passes the service to each binder inside onBindWebJsInterface.
     */
    @Override
    public void onInitJavaScriptInterface(@NonNull WeCashWebActivity activity, ApiService apiService) {
    }

    @Override
    public void onActivityResult(@NonNull WeCashWebActivity activity, @NonNull WebView webView, int requestCode, int resultCode, @Nullable Intent data) {
        if (webView == null) {
            return;
        }

        for (final WebJSInterface wjsi : mBinderMap.values()) {
            wjsi.onActivityResult(activity, webView, requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onShowFileChooser(@NonNull WeCashWebActivity activity, WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        boolean flag = false;

        if (webView == null) {
            return flag;
        }

        for (final WebJSInterface wjsi : mBinderMap.values()) {
            // The non-short-circuit | calls every binder even after one has already returned true;
            // the result is true if any binder claimed the chooser.
            flag = flag | wjsi.onShowFileChooser(activity, webView, filePathCallback, fileChooserParams);
        }

        return flag;
    }

    @Override
    public void onPermissionRequest(@NonNull WeCashWebActivity activity, WebView webView, PermissionRequest request) {
        if (webView == null) {
            return;
        }

        for (final WebJSInterface wjsi : mBinderMap.values()) {
            wjsi.onPermissionRequest(activity, webView, request);
        }
    }


    /**
     * Returns the live map, so changes made by callers alter which binders receive later events.
     */
    public Map<Class<?>, WebJSInterface> getBinderMap() {
        return mBinderMap;
    }
}
