/*
 * Page-stack bridge for page script. It forwards host lifecycle events (app and page background
 * and foreground, show, hide and push) to JS functions of the same name. It also lets the page
 * open new pages for a result, close itself with a result, and switch screenshot blocking on or
 * off. Request codes opened from a page are recorded in the host intent's
 * WE_CASH_WEB_REQUEST_CODE_LIST extra, and onActivityResult forwards only results whose code is in
 * that list to onPageCallbackResult. The finishPage variants return a result code and an optional
 * params string to the opener through the WE_CASH_WEB_RESULT_PARAMS extra.
 */
package com.fenretix.sdk.wecash;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenretix.utils.extentions.ListX;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.function.Blocker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 页面堆栈服务
 */
@SuppressWarnings("unused")
final class PageStackServiceJsImpl extends BaseWebJsInterface {
    /**
     * Only stored here and read back by the page through isAllowTapBack; nothing in this class
     * acts on it.
     */
    private boolean allowTapBack = true;

    private static String jsString(String value) {
        return JSONObject.quote(String.valueOf(value)).replace("%", "\\u0025");
    }

    private void finishPageDelegate(int resultCode, String resultParams) {
        Activity activity = getActivity();
        if(activity != null) {
            // 关闭当前页面
            Intent intent = new Intent();
            // The opener reads this extra back in its own onActivityResult and passes it on to its
            // page.
            intent.putExtra("WE_CASH_WEB_RESULT_PARAMS", resultParams);
            activity.setResult(resultCode, intent);
            activity.finish();
        }
    }

    @Override
    public String interfaceName() {
        return "androidWecashPageStackService";
    }

    @Override
    public String interfaceThumbName() {
        return "ANPageStack";
    }

    @JavascriptInterface
    public boolean isAllowTapBack() {
        return allowTapBack;
    }

    @Override
    public void onActivityResult(@NonNull WeCashWebActivity host, @NonNull WebView webView, int requestCode, int resultCode, @Nullable Intent data) {
        // Only codes recorded by startNewPage or startNewPage2 are forwarded; e.g. after opening
        // with code 7, a RESULT_OK result calls onPageCallbackResult('7','-1',"...").
        ArrayList<Integer> requestCodeList = host.getIntent().getIntegerArrayListExtra("WE_CASH_WEB_REQUEST_CODE_LIST");

        if(ListX.any(requestCodeList, it -> it == requestCode)) {
            // The params extra is read when data is present, with "" given as the fallback.
            String result = ObjectX.safeRun(data, it -> it.getStringExtra("WE_CASH_WEB_RESULT_PARAMS"), "");
            webView.loadUrl(String.format(Locale.CHINA, "javascript:onPageCallbackResult('%d','%d',%s)", requestCode, resultCode, jsString(result)));
        }
    }

    @Override
    public void onAppBackground(@NonNull WeCashWebActivity host, @NonNull WebView webView) {
        webView.loadUrl("javascript:onAppBackground()");
    }

    @Override
    public void onAppForeground(@NonNull WeCashWebActivity host, @NonNull WebView webView) {
        webView.loadUrl("javascript:onAppForeground()");
    }

    @Override
    public void onBackPressed(@NonNull WeCashWebActivity host, @NonNull WebView webView, Blocker blocker) {
        // evaluateJavascript yields the JS return value as JSON text, so only a boolean true (text
        // "true") triggers the blocker; a returned string "true" arrives quoted and does not.
        webView.evaluateJavascript("javascript:onFinishPageCallback()", it -> {
            // 页面返回true时才执行默认返回
            if(Boolean.parseBoolean(it)) {
                ObjectX.safeRun(blocker, Blocker::block);
            }
        });
    }

    @Override
    public void onDestroy(@NonNull WeCashWebActivity host, @NonNull WebView webView) {
        super.onDestroy(host, webView);
    }

    @Override
    public void onPageBackground(@NonNull WeCashWebActivity host, @NonNull WebView webView) {
        // The current page URL is passed as a quoted literal built by jsString; the show and hide
        // hooks use the same pattern.
        webView.loadUrl(String.format(Locale.CHINA, "javascript:onPageBackground(%s)", jsString(webView.getUrl())));
    }

    @Override
    public void onPageForeground(@NonNull WeCashWebActivity host, @NonNull WebView webView) {
        webView.loadUrl(String.format(Locale.CHINA, "javascript:onPageForeground(%s)", jsString(webView.getUrl())));
    }

    @Override
    public void onPageHide(@NonNull WeCashWebActivity host, @NonNull WebView webView) {
        webView.loadUrl(String.format(Locale.CHINA, "javascript:onPageHide(%s)", jsString(webView.getUrl())));
    }

    @Override
    public void onPagePush(@NonNull WeCashWebActivity host, @NonNull WebView webView, Uri uri, String requestParams) {
        // A null uri is sent as an empty string, and a null requestParams becomes the literal
        // "null".
        webView.loadUrl(String.format(Locale.CHINA, "javascript:onPagePush(%s,%s)", jsString(uri != null ? uri.toString() : ""), jsString(requestParams)));
    }

    @Override
    public void onPageShow(@NonNull WeCashWebActivity host, @NonNull WebView webView) {
        webView.loadUrl(String.format(Locale.CHINA, "javascript:onPageShow(%s)", jsString(webView.getUrl())));
    }

    /**
     * 禁止截屏
     */
    @JavascriptInterface
    public void disabledScreenShot() {
        Activity activity = getActivity();
        if(activity == null || activity.isFinishing()) return;
        // JS interface methods are not called on the UI thread, so the window flag change is
        // posted to it; finishing activities are skipped.
        activity.runOnUiThread(() -> activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE));
    }

    /**
     * 结束当前页面
     * 此方法将结束当前页面
     */
    @JavascriptInterface
    public void finishPage() {
        finishPageDelegate(Activity.RESULT_OK, null);
    }

    /**
     * 结束当前页面
     * 此方法将结束当前页面
     *
     * @param resultCode 结果代码值
     */
    @JavascriptInterface
    public void finishPage(int resultCode) {
        finishPageDelegate(resultCode, null);
    }

    /**
     * 结束当前页面
     * 此方法将结束当前页面
     *
     * @param resultCode 结果代码值
     */
    @JavascriptInterface
    public void finishPage(int resultCode, String resultParams) {
        finishPageDelegate(resultCode, resultParams);
    }

    /**
     * 恢复截屏
     */
    @JavascriptInterface
    public void recoveryScreenShot() {
        Activity activity = getActivity();
        if(activity == null || activity.isFinishing()) return;
        activity.runOnUiThread(() -> activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE));
    }

    /**
     * 设置操作栏是否允许响应返回操作
     *
     * @param allow 是否允许
     */
    @JavascriptInterface
    public void setAllowTapBack(boolean allow) {
        this.allowTapBack = allow;
    }

    /**
     * 推送新页面，并记录请求码
     */
    @JavascriptInterface
    public void startNewPage(String uriStr, int requestCode, String requestParams) {
        Activity activity = getActivity();
        if(activity == null) return;

        // Codes are kept in the host's own intent extras so onActivityResult can later pick out
        // page-opened results; the list is written back so a newly created list is stored, and a
        // code is never added twice.
        ArrayList<Integer> requestCodeList = activity.getIntent().getIntegerArrayListExtra("WE_CASH_WEB_REQUEST_CODE_LIST");
        Integer req = ListX.find(requestCodeList, it -> it == requestCode);
        if(req == null) {
            if(requestCodeList == null) requestCodeList = new ArrayList<>();

            requestCodeList.add(requestCode);
            activity.getIntent().putExtra("WE_CASH_WEB_REQUEST_CODE_LIST", requestCodeList);
        }

        // The page is launched whether or not the code was already recorded.
        WeCashWebActivity.toHereWithJsonStrForResult(activity, Uri.parse(uriStr), requestParams, requestCode);
    }

    /**
     * 推送新页面
     *
     * @param requestParamsJsonStr 请求参数（JSON）
     */
    @JavascriptInterface
    public void startNewPage2(String requestParamsJsonStr) {
        Log.d("WECASH", String.format("startNewPage2 >>> params = %s", requestParamsJsonStr));
        Activity activity = getActivity();
        if(activity == null) return;
        // Null or empty JSON does nothing.
        if(TextUtils.isEmpty(requestParamsJsonStr)) return;

        try {
            Type mapType = new TypeToken<LinkedHashMap<String, Object>>() {
            }.getType();
            Map<String, Object> rawMap = new Gson().fromJson(requestParamsJsonStr, mapType);

            // Gson 将数字解析为 Double，需转换为 Integer
            Object rawRequestCode = rawMap.get("requestCode");
            // Gson maps JSON numbers to Double, so 7 arrives as 7.0 and becomes 7, and a
            // fractional 7.9 is truncated to 7; a missing key gives null, and the page is opened
            // without recording a code.
            Integer requestCode = rawRequestCode instanceof Number
                    ? Integer.valueOf(((Number) rawRequestCode).intValue())
                    : (Integer) rawRequestCode;
            if(requestCode != null) {
                ArrayList<Integer> requestCodeList = activity.getIntent().getIntegerArrayListExtra("WE_CASH_WEB_REQUEST_CODE_LIST");
                Integer req = ListX.find(requestCodeList, it -> it.equals(requestCode));
                if(req == null) {
                    if(requestCodeList == null) requestCodeList = new ArrayList<>();

                    requestCodeList.add(requestCode);
                    activity.getIntent().putExtra("WE_CASH_WEB_REQUEST_CODE_LIST", requestCodeList);
                }
            }

            // The remaining fields are cast directly; a wrong type or any other failure throws
            // into the catch below, which only prints the stack trace, so the page receives no
            // error.
            Uri uri = Uri.parse((String) rawMap.get("uri"));
            // Both flags are null when their keys are absent and are passed on as null.
            Boolean usePlatformTitleBar = (Boolean) rawMap.get("usePlatformTitleBar");
            Boolean usePlatformBackPressed = (Boolean) rawMap.get("usePlatformBackPressed");
            String requestParams = (String) rawMap.get("requestParams");
            WeCashWebActivity.toHereWithJsonStrForResult(activity, uri, usePlatformTitleBar, usePlatformBackPressed, requestParams, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
