/*
 * Exposes wallet-payment calls to page JavaScript, under a long and a short interface name. Most
 * methods pass their arguments straight through to the static WalletPay API. evoke runs a payment
 * flow on the UI thread and registers a result listener. That listener turns each result into JSON
 * and sends it back by running the page's onEvokeCallbackResult function through loadUrl. The
 * listener unregisters itself once a final result is delivered.
 */
package com.fenretix.sdk.wecash;

import android.app.Activity;
import android.util.Pair;
import android.webkit.JavascriptInterface;

import com.fenretix.sdk.wepay.interfaces.AuthType;
import com.fenretix.sdk.wepay.interfaces.OnEvokeResultListenerAdapter;
import com.fenretix.sdk.wepay.interfaces.PayAuthType;
import com.fenretix.sdk.wepay.interfaces.Status;
import com.fenretix.sdk.wepay.interfaces.WalletPay;
import com.fenretix.utils.extentions.MapX;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Locale;
import java.util.Map;

final class WeboxPayServiceJsImpl extends BaseWebJsInterface {

    /**
     * The JSON goes inside a single-quoted JS string, which takes one level of backslashes away.
     */
    private static String jsString(String json) {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again. For example, a'b becomes a\'b, and a\b becomes a\\b.
        return json.replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override
    public String interfaceName() {
        return "androidWecashWeboxPayService";
    }

    @Override
    public String interfaceThumbName() {
        return "ANWbxPay";
    }

    @JavascriptInterface
    public String getSdkVersion() {
        return WalletPay.getSdkVersion();
    }

    @JavascriptInterface
    public void setEnvironment(String value) {
        WalletPay.setEnvironment(value);
    }

    @JavascriptInterface
    public void setRandomKeyboard(boolean value) {
        WalletPay.setRandomKeyboard(value);
    }

    @JavascriptInterface
    public void setDefaultValidatePasswordType(String value) {
        // The string is mapped through PayAuthType.toEnum before the SDK sees it.
        WalletPay.setDefaultValidatePasswordType(PayAuthType.toEnum(value));
    }

    @JavascriptInterface
    public void setColor(String backGroundColor, String horizontalLineColor, String buttonBackgroundColor, String buttonTextColor) {
        WalletPay.setColor(backGroundColor, horizontalLineColor, buttonBackgroundColor, buttonTextColor);
    }

    /**
     * JavaScript interface calls arrive off the UI thread, so the flow is posted with
     * runOnUiThread. Without an activity the call is silently dropped, and no result is sent back.
     */
    @JavascriptInterface
    public void evoke(String funcName, String version, String param, String value) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(() -> {
            if (activity.isFinishing()) {
                return;
            }

            // The requested type is kept, so the listener can tell a follow-up APP_PAY result
            // apart from the access request that started it.
            final AuthType targetAuthType = AuthType.toEnum(value);
            WalletPay.evoke(funcName, version, param, targetAuthType, new OnEvokeResultListenerAdapter() {
                // Gives Gson the Map<String, Object> type when serialising respMap.
                private final Type mType = new TypeToken<Map<String, Object>>() {
                }.getType();

                @Override
                public void onEvokeResult(AuthType authType, Status status, String eMessage) {
                    // If the WebView is gone, the listener unregisters itself and the result is
                    // discarded.
                    if (WeboxPayServiceJsImpl.this.getWebView() == null) {
                        WalletPay.removeOnEvokeResultListener(this);
                        return;
                    }

                    final Map<String, Object> respMap = MapX.toMap(new Pair<>("status", status), new Pair<>("authType", authType), new Pair<>("cause", eMessage));
                    // Final step of a pay-code request. The SDK result object's text is parsed as
                    // a JSON object, wrapped in a one-element array (or left as an empty array if
                    // there is no result object), and sent as a JSON string under responseJson.
                    if (targetAuthType == AuthType.ACCESS_OWN_PAYCODE && authType == AuthType.APP_PAY) {
                        WalletPay.removeOnEvokeResultListener(this);

                        final Object resultObject = WalletPay.getResultObject();

                        final JsonArray arr = new JsonArray();
                        if (resultObject != null) {
                            final JsonObject responseJson = new JsonParser().parse(resultObject.toString()).getAsJsonObject();
                            arr.add(responseJson);
                        }

                        respMap.putAll(MapX.toMap(new Pair<>("responseJson", new Gson().toJson(arr))));

                        final String dataJson = new Gson().toJson(respMap, mType);
                        WeboxPayServiceJsImpl.this.getWebView().loadUrl(String.format(Locale.CHINA, "javascript:onEvokeCallbackResult('%s')", jsString(dataJson)));
                    } else if (authType == AuthType.ACCESS_OWN_PAYCODE && status == Status.CANCEL) {
                        WalletPay.removeOnEvokeResultListener(this);

                        final Object responseJson = WalletPay.getResultObject();

                        respMap.putAll(MapX.toMap(new Pair<>("responseJson", responseJson == null ? "" : responseJson.toString())));

                        final String dataJson = new Gson().toJson(respMap, mType);
                        WeboxPayServiceJsImpl.this.getWebView().loadUrl(String.format(Locale.CHINA, "javascript:onEvokeCallbackResult('%s')", jsString(dataJson)));
                    } else if (authType == AuthType.ACCESS_OWN_PAYCODE && status != Status.SUCCESS) {
                        WalletPay.removeOnEvokeResultListener(this);

                        final String dataJson = new Gson().toJson(respMap, mType);
                        WeboxPayServiceJsImpl.this.getWebView().loadUrl(String.format(Locale.CHINA, "javascript:onEvokeCallbackResult('%s')", jsString(dataJson)));
                    } else if (authType == AuthType.ACCESS_CARDlIST && status != Status.SUCCESS) {
                        WalletPay.removeOnEvokeResultListener(this);

                        final String dataJson = new Gson().toJson(respMap, mType);
                        WeboxPayServiceJsImpl.this.getWebView().loadUrl(String.format(Locale.CHINA, "javascript:onEvokeCallbackResult('%s')", jsString(dataJson)));
                    } else if (authType == AuthType.ACCESS_SAFETY && status != Status.SUCCESS) {
                        WalletPay.removeOnEvokeResultListener(this);

                        final String dataJson = new Gson().toJson(respMap, mType);
                        WeboxPayServiceJsImpl.this.getWebView().loadUrl(String.format(Locale.CHINA, "javascript:onEvokeCallbackResult('%s')", jsString(dataJson)));
                    } else if (authType == AuthType.ACCESS_OWN_PAYCODE || authType == AuthType.ACCESS_CARDlIST || authType == AuthType.ACCESS_SAFETY) {
                        return;
                    } else {
                        // Any other auth type is treated as final, whatever its status.
                        WalletPay.removeOnEvokeResultListener(this);

                        final String dataJson = new Gson().toJson(respMap, mType);
                        WeboxPayServiceJsImpl.this.getWebView().loadUrl(String.format(Locale.CHINA, "javascript:onEvokeCallbackResult('%s')", jsString(dataJson)));
                    }
                }
            }, String.valueOf(System.currentTimeMillis()));
        });
    }

    @JavascriptInterface
    public void deleteCert(String userId, String appId) {
        // Passed straight to WalletPay with no thread switch.
        WalletPay.deleteCert(userId, appId);
    }
}
