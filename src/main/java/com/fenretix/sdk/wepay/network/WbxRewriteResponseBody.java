/*
 * Reverses the request-side encryption on responses, using the headers WbxRewriteRequestBody left
 * on the request. Terminated requests and a missing certificate are reported and handed to the
 * base class unchanged. If needEncryption is true and the stored wallet matches the request's
 * merchant and wallet IDs, the "data" field is decrypted natively; otherwise the whole JSON is
 * signature-verified with the public key. Native error codes end in certificate deletion,
 * reporting or a WbxResultException, while a usable result is parsed back into the JSON returned
 * to the caller.
 */
package com.fenretix.sdk.wepay.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.fenretix.crypto.EhkJNI;
import com.fenretix.sdk.wepay.kernel.api.ServiceManager;
import com.fenretix.sdk.wepay.kernel.biz.bo.WalletPairBO;
import com.fenretix.sdk.wepay.kernel.biz.CommonUtils;
import com.fenretix.sdk.wepay.platform.exception.ErrorCode;
import com.fenretix.sdk.wepay.utlis.DebugLogUtils;
import com.fenretix.utils.extentions.MapX;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.extentions.StringX;
import com.fenretix.volley.oio.ProtectedRequest;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

/**
 * WBX @Decrypt response body
 */
final class WbxRewriteResponseBody extends BaseWbxRewriteBody {

    public WbxRewriteResponseBody(Context context) {
        super(context);
    }

    @Override
    public JsonElement onResponseJson(final ProtectedRequest protectedRequest, final JsonElement jsonElement) throws Exception {
        // orEmpty turns missing headers into empty strings, so the comparisons below never see
        // null.
        String merchantIdFromRequest = StringX.orEmpty(protectedRequest.headers().get("merchantId"));
        String walletIdFromRequest = StringX.orEmpty(protectedRequest.headers().get("walletId"));
        String requestIdFromRequest = StringX.orEmpty(protectedRequest.headers().get("requestId"));
        String terminateOperation = StringX.orEmpty(protectedRequest.headers().get("terminateOperation"));

        // "1" is written by the request side when encryption failed, so this response is neither
        // decrypted nor verified.
        if ("1".equals(terminateOperation)) {
            pointReport(
                    protectedRequest,
                    "响应报文被终止继续执行",
                    merchantIdFromRequest,
                    walletIdFromRequest,
                    MapX.toMap(
                            new Pair<>("requestId", requestIdFromRequest),//向前对齐请求期间添加字段
                            new Pair<>("terminateOperation", terminateOperation)
                    )
            );
            return super.onResponseJson(protectedRequest, jsonElement);
        }

        // Without a certificate neither decryption nor verification can run.
        final byte[] x509Bytes = CommonUtils.getKeyStorage().getX509();
        if (null == x509Bytes) {
            //此种情况下直接回调给业务层处理
            pointReport(
                    protectedRequest,
                    "响应报文出现公钥空指针错误",
                    merchantIdFromRequest,
                    walletIdFromRequest,
                    MapX.toMap(new Pair<>("requestId", requestIdFromRequest))//向前对齐请求期间添加字段
            );
            return super.onResponseJson(protectedRequest, jsonElement);
        }

        //是否需要响应解密
        String needEncryption = protectedRequest.headers().get("needEncryption");
        final Map<String, Object> resultMap;//解密的结果数据依赖于'pfx'文件
        // Decryption needs three things: the header parses as true, and the stored wallet equals
        // the request's merchant and wallet pair. For example, needEncryption "true" with headers
        // naming another wallet takes the verify path instead.
        final boolean decrypt = !TextUtils.isEmpty(needEncryption)
                && Boolean.parseBoolean(needEncryption)
                && CommonUtils.getKeyStorage()
                .getWallet()
                .equals(merchantIdFromRequest, walletIdFromRequest);
        // The verify path serialises the whole element back to text and checks its signature with
        // the certificate alone.
        if (decrypt) {
            String encryptKey = StringX.orEmpty(protectedRequest.headers().get("encryptKey"));
            boolean pfxRight = CommonUtils.getKeyStorage().checkPfx().isRight();

            //若约定好的应答加密文字段不存在则默认解密异常
            if (TextUtils.isEmpty(encryptKey) || null == jsonElement || !pfxRight) {
                DebugLogUtils.e(
                        String.format(
                                "%s -> AES decryption failed， Native method returns 'null'.",
                                protectedRequest.uri().toString()
                        )
                );

                pointReport(
                        protectedRequest,
                        "响应报文头部缺少解密密码或返回体是空",
                        merchantIdFromRequest,
                        walletIdFromRequest
                );

                //清除数字证书
                ServiceManager.getBizApi().deleteCer(new WalletPairBO(merchantIdFromRequest, walletIdFromRequest));
                CommonUtils.getKeyStorage().setEnableCert(false);

                // If the pfx is fine, the failure lies in the key or the body, giving EM1000404; a
                // bad pfx gives EM0000998.
                ErrorCode errorCode = pfxRight ? ErrorCode.EM1000404 : ErrorCode.EM0000998;
                throw new WbxResultException(
                        errorCode.name(),
                        MapX.toMap(new Pair<>("error", errorCode.getDesc()))
                );
            }

            // The ciphertext is expected as a string in "data". If it is missing, an empty string
            // is passed to the native call.
            JsonElement element = jsonElement.getAsJsonObject().get("data");
            String encryptedData = ObjectX.safeRun(element, JsonElement::getAsString, StringX.empty());
            resultMap = EhkJNI.decrypt(
                    CommonUtils.getKeyStorage().getPfxBytes(),
                    x509Bytes,
                    CommonUtils.getKeyStorage().getDeviceNumber(),
                    encryptKey,
                    encryptedData);
        } else {
            //验签: 非对称验签，需要使用公钥验签
            String content = new Gson().toJson(jsonElement);
            //执行原生验签
            resultMap = EhkJNI.verify(x509Bytes, content);
        }

        // An absent errorCode is looked up as an empty string. The checks below treat
        // ErrorCode.NONE as success.
        ErrorCode code = ErrorCode.toEnum(
                resultMap.containsKey("errorCode") ? (String) resultMap.get("errorCode") : ""
        );

        //证书异常则清除数字证书
        if (code.isCertError()) {
            // Certificate errors are handled like a missing key: the certificate is deleted and
            // disabled, and the exception carries the code's name.
            DebugLogUtils.e(String.format("%s -> %s", protectedRequest.uri().toString(), code.getDesc()));
            pointReport(protectedRequest, code, merchantIdFromRequest, walletIdFromRequest);
            //清除数字证书
            ServiceManager.getBizApi().deleteCer(new WalletPairBO(merchantIdFromRequest, walletIdFromRequest));
            CommonUtils.getKeyStorage().setEnableCert(false);

            throw new WbxResultException(
                    code.name(),
                    MapX.toMap(new Pair<>("error", code.getDesc()))
            );
        }

        // A signature failure is reported and thrown with a null code, and the certificate is
        // kept.
        if (code == ErrorCode.RSE020004) {//验签失败
            DebugLogUtils.e(String.format("%s -> %s", protectedRequest.uri().toString(), code.getDesc()));
            pointReport(protectedRequest, code, merchantIdFromRequest, walletIdFromRequest);
            //此种情况下直接回调给业务层处理
            throw new WbxResultException(
                    null,
                    MapX.toMap(new Pair<>("error", "验签失败"))
            );
        }

        // Any other non-NONE code is reported and thrown with a null code and that code's
        // description.
        if (code != ErrorCode.NONE) {
            pointReport(protectedRequest, code, merchantIdFromRequest, walletIdFromRequest);
            throw new WbxResultException(
                    null,
                    MapX.toMap(new Pair<>("error", code.getDesc()))
            );
        }

        // A body that is missing, not a string, or empty makes the base class handle the original
        // element.
        Object content = resultMap.get("body");
        if (!(content instanceof String) || TextUtils.isEmpty((String) content)) {
            //让父类逻辑看着办
            return super.onResponseJson(protectedRequest, jsonElement);
        }

        // Parse failures are only printed, and the method then falls back to the base class below.
        JsonObject jsonObject = null;
        try {
            //将数据还原
            jsonObject = new JsonParser().parse((String) content).getAsJsonObject();
        } catch (Exception pretty) {
            pretty.printStackTrace();
        }

        if (null == jsonObject) {
            //让父类逻辑看着办
            return super.onResponseJson(protectedRequest, jsonElement);
        }

        //验签标记检查, 透传
        JsonElement statusElement = jsonObject.get("status");
        // Only a SUCCESS status requires the native verify flag to be "true". For example, status
        // "FAIL" is returned without checking verify.
        if (statusElement != null && !statusElement.isJsonNull() && "SUCCESS".equalsIgnoreCase(statusElement.getAsString())) {
            Object verify = resultMap.get("verify");
            if (null == verify || !Boolean.parseBoolean((String) verify)) {
                throw new WbxResultException(null, MapX.toMap(new Pair<>("error", "验签失败")));
            }
        }

        // The decrypted or verified object replaces the response the server sent.
        return jsonObject;
    }
}
