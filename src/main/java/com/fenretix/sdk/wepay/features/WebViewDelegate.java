package com.fenretix.sdk.wepay.features;

import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

/**
 * Activity delegate that sets up and loads a page's WebView.
 */
public interface WebViewDelegate {

    void setWebView(WebView webView);

    void setWebViewClient(WebViewClient webViewClient);

    void setWebChromeClient(WebChromeClient webChromeClient);

    void loadUrl(String url);

    void loadUrl(String url, Map<String, String> headers);
}
