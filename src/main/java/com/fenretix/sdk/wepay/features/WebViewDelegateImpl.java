/*
 * Holds one WebView for an activity and configures it. setWebView applies fixed settings and a
 * user agent, and loadUrl adjusts file and JavaScript access for each URL before loading it. Every
 * setter and load is ignored until setWebView has received a non-null view. onActivityDestroyed
 * drops the references, after which calls are ignored again.
 */
package com.fenretix.sdk.wepay.features;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenretix.sdk.wepay.kernel.biz.CommonUtils;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxActivityLifecycleDelegateAdapter;

import java.util.Locale;
import java.util.Map;

public class WebViewDelegateImpl extends WbxActivityLifecycleDelegateAdapter
        implements WebViewDelegate {

    private WebView webView;
    private Activity mActivity;


    @Override
    public void loadUrl(String url) {
        if (webView != null) {
            WebSettings webSettings = webView.getSettings();
            webSettings.setAllowFileAccess(false);
            // 禁止执行 file:// 协议的 js
            webSettings.setJavaScriptEnabled(url.startsWith("file://") != true);
            webView.loadUrl(url);
        }
    }

    @Override
    public void loadUrl(String url, Map<String, String> headers) {
        if (webView != null) {
            WebSettings webSettings = webView.getSettings();
            webSettings.setAllowFileAccess(false);
            // 禁止执行 file:// 协议的 js
            webSettings.setJavaScriptEnabled(url.startsWith("file://") != true);
            // Same per-URL settings as the one-argument form; the headers are sent with this
            // request.
            webView.loadUrl(url, headers);
        }
    }


    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        mActivity = activity;
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        webView = null;
        mActivity = null;
    }

    @Override
    public void setWebChromeClient(WebChromeClient webChromeClient) {

        if (webView != null) {
            webView.setWebChromeClient(webChromeClient);
        }
    }

    @Override
    public void setWebView(WebView webView) {
        // A null view is ignored and keeps any WebView set before.
        if (webView == null) {
            return;
        }

        this.webView = webView;
        this.webView.requestFocus();
        WebSettings settings = this.webView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setSavePassword(false);
        settings.setLoadWithOverviewMode(true);
        String userAgent = settings.getUserAgentString();
        // Appends a marker to the default agent, giving "<default agent> WEBOX/<version>", with
        // the version taken from CommonUtils key storage.
        String fullAgent = String.format(Locale.CHINA, "%s WEBOX/%s", userAgent, CommonUtils.getKeyStorage().getVersion());
        settings.setUserAgentString(fullAgent);
        // Pages are always fetched from the network, never from the cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setSupportMultipleWindows(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Lets the WebView decide, per resource type, whether http content may load inside an
        // https page.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        CookieManager cookieManager = CookieManager.getInstance();
        // Third-party cookies are accepted for this WebView only.
        cookieManager.setAcceptThirdPartyCookies(this.webView, true);
        this.webView.getSettings().setBlockNetworkImage(false);
    }

    @Override
    public void setWebViewClient(WebViewClient webViewClient) {
        if (webView != null) {
            webView.setWebViewClient(webViewClient);
        }
    }

}
