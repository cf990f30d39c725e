/*
 * Declares the hooks WeCashWebActivity calls on the object that owns a page's JavaScript bridge,
 * and the Intent extra keys its launchers share. The activity calls onBindWebJsInterface once
 * after loadUrl. On each main-page start it calls onPagePush and then onPageForeground, and it
 * calls onPageShow on finish and resume. Pause and stop bring onPageHide and onPageBackground, and
 * onDestroy comes last.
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
import com.fenretix.utils.function.Blocker;

/**
 * Web JS Interface
 */
public interface WebJSInterface {

    /**
     * Prefix that makes a string passed to WebView.loadUrl run as script.
     */
    String JS_TAG = "javascript:";

    /**
     * Parcelable Uri of the page; the activity's onCreate reads it without a null check.
     */
    String KEY_REQUEST_URI = "WE_CASH_WEB_REQUEST_URI";
    /**
     * Integer list that the activity only carries through save and restore.
     */
    String KEY_REQUEST_CODE_LIST = "WE_CASH_WEB_REQUEST_CODE_LIST";
    /**
     * Request string handed to onBindWebJsInterface and onPagePush.
     */
    String KEY_REQUEST_PARAMS = "WE_CASH_WEB_REQUEST_PARAMS";
    /**
     * Boolean flags that read back as false when absent.
     */
    String KEY_REQUEST_OS_TITLE_BAR = "WE_CASH_USE_OS_TITLE_BAR";
    String KEY_REQUEST_OS_BACK_PRESSED = "WE_CASH_USE_OS_BACK_PRESSED";
    String KEY_RESULT_PARAMS = "WE_CASH_WEB_RESULT_PARAMS";

    String interfaceThumbName();

    String interfaceName();

    WebView getWebView();

    Activity getActivity();

    /* Web Js Interface */

    void onInitJavaScriptInterface(@NonNull WeCashWebActivity webActivity, ApiService apiService);

    /* Web Page */

    void onBindWebJsInterface(@NonNull WeCashWebActivity webActivity, @NonNull WebView webView, Uri uri, String requestParams);

    /**
     * Returning true commits the implementer to invoking filePathCallback.
     */
    boolean onShowFileChooser(@NonNull WeCashWebActivity webActivity, WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);

    void onPageForeground(@NonNull WeCashWebActivity webActivity, @NonNull WebView webView);

    void onPageShow(@NonNull WeCashWebActivity webActivity, @NonNull WebView webView);

    void onPageHide(@NonNull WeCashWebActivity webActivity, @NonNull WebView webView);

    void onPageBackground(@NonNull WeCashWebActivity webActivity, @NonNull WebView webView);

    void onPagePush(@NonNull WeCashWebActivity webActivity, @NonNull WebView webView, Uri uri, String requestParams);

    /* Activity */

    void onBackPressed(@NonNull WeCashWebActivity webActivity, @NonNull WebView webView, Blocker back);

    /**
     * Receives every result except the scanner's 7743 code, which the activity handles itself.
     */
    void onActivityResult(@NonNull WeCashWebActivity webActivity, @NonNull WebView webView, int requestCode, int resultCode, @Nullable Intent data);

    void onAppForeground(@NonNull WeCashWebActivity webActivity, @NonNull WebView webView);

    void onAppBackground(@NonNull WeCashWebActivity webActivity, @NonNull WebView webView);

    /**
     * Called after the activity's own super.onDestroy.
     */
    void onDestroy(@NonNull WeCashWebActivity webActivity, @NonNull WebView webView);

    /**
     * The activity calls this only when its WebView exists.
     */
    void onPermissionRequest(@NonNull WeCashWebActivity webActivity, WebView webView, PermissionRequest permissionRequest);
}
