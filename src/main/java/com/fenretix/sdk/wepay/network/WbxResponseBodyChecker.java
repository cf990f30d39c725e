/*
 * Screens response JSON for business error codes in two stages, throwing WbxResultException when
 * the request failed. beforeResponseJson parses the raw body string and, when the
 * certificate-invalid code EJ0000998 is present, disables certificate use, may prompt the user to
 * reinstall, and then throws. bodyConvert derives an effective code from "code" or "errorCode"
 * plus the status fields, rewrites a fixed set of codes to success, deletes the stored certificate
 * on EJ0000998, and throws for any remaining non-200 code. A static flag, set by
 * handleUrlFiltering and exposed through isShowAlert, keeps this code from opening a second
 * reinstall dialog while one is already open.
 */
package com.fenretix.sdk.wepay.network;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Pair;

import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.kernel.api.ServiceManager;
import com.fenretix.sdk.wepay.kernel.biz.EvokeCode;
import com.fenretix.sdk.wepay.kernel.biz.CommonUtils;
import com.fenretix.sdk.wepay.kernel.installer.WbxContext;
import com.fenretix.sdk.wepay.platform.Alert2ChooseDialog;
import com.fenretix.sdk.wepay.platform.exception.ErrorCode;
import com.fenretix.sdk.wepay.utlis.DebugLogUtils;
import com.fenretix.sdk.wepay.utlis.PLogUtil;
import com.fenretix.utils.extentions.MapX;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.extentions.StringX;
import com.fenretix.volley.oio.ProtectedRequest;
import com.fenretix.volley.oio.ResponseBodyChecker;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;


/**
 * HTTP 响应报文检查器，业务系统错误码在这里处理
 */
public class WbxResponseBodyChecker implements ResponseBodyChecker {
    /**
     * Set to true when a reinstall dialog is about to open, and back to false by the confirm or
     * cancel listener. getAndSet lets only one caller win the false-to-true switch, even across
     * threads.
     */
    private static final AtomicBoolean ATOMIC_SHOW_ALERT_FLAG = new AtomicBoolean(false);//是否正在显示异常弹窗

    /**
     * 遇到数字证书异常时，排除几个关键位置
     *
     * @param protectedRequest 受保护请求
     * @param error            错误
     */
    private void handleUrlFiltering(final ProtectedRequest protectedRequest, final String error) {
        // Everything here is wrapped so that a failure, for example in reading the URI or showing
        // the dialog, is only printed; the caller then goes on to throw its own result exception.
        try {
            //不处理这些特定的接口
            String encodedPath = protectedRequest.uri().getPath();
            // These six paths are matched exactly against the URI path, so a query string does not
            // matter. For them no dialog appears, but the caller still disables the certificate
            // and throws.
            if ("/wallet/cert/deleteCertLogic".equals(encodedPath)
                    || "/wallet/cert/queryCertList".equals(encodedPath)
                    || "/wallet/agreement/query".equals(encodedPath)
                    || "/wallet/agreement/confirm".equals(encodedPath)
                    || "/wallet/paycode/authSource".equals(encodedPath)
                    || "/clientToken/validateAndQueryInfo".equals(encodedPath)) {
                return;
            }

            // A dialog needs a live Activity. With no Activity, or one that is finishing, nothing
            // is shown and the flag is left as it was.
            final Activity activity = WbxContext.getInstance().peekActivity();
            if (null != activity && !activity.isFinishing()) {
                //如果已经有弹窗，则不再弹出
                if (ATOMIC_SHOW_ALERT_FLAG.getAndSet(true)) return;

                //弹窗
                activity.runOnUiThread(() -> new Alert2ChooseDialog()
                        .setOnConfirmClickListener(text -> {
                            // The merchant and wallet IDs come from the headers of the request
                            // that failed, and the current time in milliseconds is passed as the
                            // last argument of the evoke call.
                            String walletId = protectedRequest.headers().get("walletId");
                            String merchantId = protectedRequest.headers().get("merchantId");
                            ServiceManager.getHideApi().evoke(merchantId, walletId, "", EvokeCode.INSTALL_CERT, String.valueOf(System.currentTimeMillis()));
                            // Clearing the flag after the evoke call lets a later certificate
                            // error show the dialog again.
                            ATOMIC_SHOW_ALERT_FLAG.set(false);
                        })
                        .setOnCancleClickListener(text -> ATOMIC_SHOW_ALERT_FLAG.set(false))
                        .showMessage(
                                activity,
                                activity.getString(R.string.wbx_sdk_cert_error_need_redownload_for_services),
                                "取消",
                                "确定"
                        ));
            }
        } catch (Exception pretty) {
            // The exception is swallowed. Only its stack trace is printed.
            pretty.printStackTrace();
        }
    }

    /**
     * True while a reinstall dialog opened by handleUrlFiltering has not yet been confirmed or
     * cancelled.
     */
    public static boolean isShowAlert() {
        return ATOMIC_SHOW_ALERT_FLAG.get();
    }

    @Override
    public JsonElement beforeResponseJson(final ProtectedRequest protectedRequest, final String bodyStr) throws Exception {
        // Throws if bodyStr is not valid JSON or its root is not an object. That exception
        // propagates out of this method.
        JsonObject body = new JsonParser().parse(bodyStr).getAsJsonObject();
        if (body.has("code")) {
            String code = body.get("code").getAsString();
            if (ErrorCode.EJ0000998.name().equals(code)) {//数字证书失效
                // The message is built from cause, error and errorMessage, in that order of
                // arguments. Each is read through safeRun with a null default, so a missing field
                // yields null rather than throwing.
                String error = StringX.or(
                        ObjectX.safeRun(body.get("cause"), JsonElement::getAsString, null),
                        StringX.or(
                                ObjectX.safeRun(body.get("error"), JsonElement::getAsString, null),
                                ObjectX.safeRun(body.get("errorMessage"), JsonElement::getAsString, null)
                        ));
                //禁用加密场景
                CommonUtils.getKeyStorage().setEnableCert(false);
                //针对关键接口处理
                handleUrlFiltering(protectedRequest, error);
                //接口返回数字证书异常
                throw new WbxResultException(code, MapX.toMap(new Pair<>("error", error)));
            }
        }
        // Any other code, and a body with no code at all, passes through as the parsed object.
        return body;
    }

    @Override
    public JsonElement bodyConvert(JsonElement element) throws Exception {
        // Throws if the element is not a JSON object.
        JsonObject jsonObject = element.getAsJsonObject();
        //需要透传的字段
        Map<String, String> passThroughField = new HashMap<>();

        // The effective code is "code" if non-empty, otherwise "errorCode", otherwise "200". For
        // example, {"errorCode":"EJ0000302","status":"FAIL"} gives code "EJ0000302".
        String code = ObjectX.safeRun(jsonObject.get("code"), JsonElement::getAsString, "");
        if (TextUtils.isEmpty(code)) {
            code = ObjectX.safeRun(jsonObject.get("errorCode"), JsonElement::getAsString, "200");
        }

        //转换规则
        String status = ObjectX.safeRun(jsonObject.get("status"), JsonElement::getAsString, StringX.empty());
        String safeStatus = ObjectX.safeRun(jsonObject.get("safeStatus"), JsonElement::getAsString, "");
        String orderStatus = ObjectX.safeRun(jsonObject.get("orderStatus"), JsonElement::getAsString, "");

        // Success needs all of the following: code "200", status SUCCESS (case-insensitive), and
        // safeStatus and orderStatus each empty or SUCCESS. Trace: code "200" with orderStatus
        // "PROCESSING" enters this branch, but code stays "200", so the check below does not
        // throw.
        if (!("200".equals(code) && "SUCCESS".equalsIgnoreCase(status)
                && (TextUtils.isEmpty(safeStatus) || "SUCCESS".equalsIgnoreCase(safeStatus))
                && (TextUtils.isEmpty(orderStatus) || "SUCCESS".equalsIgnoreCase(orderStatus)))) {
            if (!TextUtils.isEmpty(code)) {
                ErrorCode typedCode = ErrorCode.toEnum(code);
                // These nine codes are rewritten to "200". The response then passes the final
                // check and is returned as a normal body instead of an exception.
                if (typedCode == ErrorCode.EJ0000518//chain to 200
                        || typedCode == ErrorCode.EJ0000302
                        || typedCode == ErrorCode.EJ0000120
                        || typedCode == ErrorCode.EJ0000121
                        || typedCode == ErrorCode.EJ0000312
                        || typedCode == ErrorCode.EJ0000410
                        || typedCode == ErrorCode.EJ0000169
                        || typedCode == ErrorCode.EJ0000025
                        || typedCode == ErrorCode.EJ0000020) {
                    code = "200";
                } else if (typedCode == ErrorCode.EJ0000998) {
                    //数字证书异常情况，则直接删除证书
                    Map<String, Object> deleted = CommonUtils.getKeyStorage().deleteCer(CommonUtils.getKeyStorage().getWallet());
                    // Logs the map returned by deleteCer. The code itself stays EJ0000998, so the
                    // response is still thrown below.
                    DebugLogUtils.e(
                            new StringBuilder("数字证书出现问题，进行删除操作, Result = ")
                                    .append(deleted.toString())
                                    .toString()
                    );
                }
            } else {
                // Re-reads errorCode with the same "200" default used above.
                code = ObjectX.safeRun(jsonObject.get("errorCode"), JsonElement::getAsString, "200");
            }
        }
        // Only non-empty message, errorMessage, error and cause values are collected, and they
        // travel inside the thrown exception. For example, {"code":"X","message":"m","error":""}
        // passes only message.
        String message = ObjectX.safeRun(jsonObject.get("message"), JsonElement::getAsString, StringX.empty());
        if (!TextUtils.isEmpty(message)) {
            passThroughField.put("message", message);
        }

        String errMsg = ObjectX.safeRun(jsonObject.get("errorMessage"), JsonElement::getAsString, StringX.empty());
        if (!TextUtils.isEmpty(errMsg)) {
            passThroughField.put("errorMessage", errMsg);
        }

        String error = ObjectX.safeRun(jsonObject.get("error"), JsonElement::getAsString, StringX.empty());
        if (!TextUtils.isEmpty(error)) {
            passThroughField.put("error", error);
        }

        String cause = ObjectX.safeRun(jsonObject.get("cause"), JsonElement::getAsString, StringX.empty());
        if (!TextUtils.isEmpty(cause)) {
            passThroughField.put("cause", cause);
        }

        // Any code other than "200" is logged as a warning and thrown together with the
        // pass-through fields.
        if (!"200".equals(code)) {
            WbxResultException exception = new WbxResultException(code, passThroughField);
            PLogUtil.w("服务器拒绝执行请求", exception);
            throw exception;
        }

        // The same object that came in is returned unchanged.
        return jsonObject;
    }
}
