/*
 * Turns an outgoing request JSON into an encrypted body string. When a stored X.509 certificate
 * exists, it adds wallet, device, merchant, version and root fields, handles two marker fields,
 * and encrypts natively: combined pfx-plus-certificate encryption or public-key-only encryption.
 * It leaves state in request headers (needEncryption, appIdentifies, encryptKey and, on failure,
 * terminateOperation), which WbxRewriteResponseBody reads to decide how to treat the response.
 */
package com.fenretix.sdk.wepay.network;

import android.content.Context;
import android.text.TextUtils;

import com.fenretix.crypto.EhkJNI;
import com.fenretix.sdk.tracker.UserBehaviorTrackService;
import com.fenretix.sdk.wepay.WbxSdkConstants;
import com.fenretix.sdk.wepay.kernel.biz.CommonUtils;
import com.fenretix.sdk.wepay.utlis.DebugLogUtils;
import com.fenretix.volley.oio.ProtectedRequest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;

/**
 * WBX @Encrypt request body
 */
final class WbxRewriteRequestBody extends BaseWbxRewriteBody {

    public WbxRewriteRequestBody(Context context) {
        super(context);
    }

    @Override
    public String onRequestJsonElement(ProtectedRequest protectedRequest, JsonElement rawJsonElement) {
        // Without a certificate, the raw JSON text is sent as-is, with none of the added fields
        // and none of the headers set.
        final byte[] x509Bytes = CommonUtils.getKeyStorage().getX509();
        if (null == x509Bytes) {
            return rawJsonElement.toString();
        }
        // Assumes an object root; getAsJsonObject throws otherwise.
        final JsonObject requestObject = rawJsonElement.getAsJsonObject();
        //添加必传字段: walletId
        requestObject.addProperty("walletId", CommonUtils.getKeyStorage().getWallet().getWalletId());
        //添加必传字段: deviceNo
        requestObject.addProperty("deviceNo", CommonUtils.getKeyStorage().getDeviceNumber());
        //添加必传字段: merchantId
        requestObject.addProperty("merchantId", CommonUtils.getKeyStorage().getWallet().getMerchantId());
        //添加必传字段: version
        requestObject.addProperty("version", CommonUtils.getKeyStorage().getVersion());
        //添加必传字段: isRoot
        requestObject.addProperty("isRoot", CommonUtils.getKeyStorage().isRoot());

        // When isDownloadStore is true, the returned body is the marker's own JSON text, "true",
        // not the request object. The fields added above are discarded and no encryption headers
        // are set.
        JsonElement downloadStore = requestObject.get("isDownloadStore");//标记是否下载store
        if (null != downloadStore && downloadStore.getAsBoolean()) {
            requestObject.remove("isDownloadStore");
            return downloadStore.toString();
        }

        //isEncryption 标记位
        JsonElement encryptionMark = requestObject.get("isEncryption");
        // A missing isEncryption counts as false. The marker is removed either way, so it is never
        // part of the encrypted body.
        boolean encryption = null != encryptionMark && encryptionMark.getAsBoolean();
        //丢弃附加字段
        requestObject.remove("isEncryption");

        //数字证书相关接口
        String encodedPath = protectedRequest.uri().getPath();
        // The five certificate endpoints carry appIdentifies in both the body and the headers. The
        // configured value is used, falling back to the app package name when it is empty.
        if ("/wallet/cert/generateCertBySecretKey".equals(encodedPath)
                || "/wallet/cert/generateCert".equals(encodedPath)
                || "/wallet/cert/queryCertList".equals(encodedPath)
                || "/wallet/cert/deleteCertLogic".equals(encodedPath)
                || "/wallet/cert/deleteCert".equals(encodedPath)) {
            String appIdentifies = WbxSdkConstants.GlobalConfig.getAppIdentifies();
            if (TextUtils.isEmpty(appIdentifies)) {
                appIdentifies = getContext().getPackageName();
            }
            // 数字证书类接口增加 appIdentifies 字段
            requestObject.addProperty("appIdentifies", appIdentifies);
            protectedRequest.headers().put("appIdentifies", appIdentifies);
        }

        // Encrypted requests get the same appIdentifies value. A certificate endpoint with
        // encryption set simply writes the same value twice.
        if (encryption) {
            // 需要加密的接口增加 appIdentifies 字段
            String appIdentifies = WbxSdkConstants.GlobalConfig.getAppIdentifies();
            if (TextUtils.isEmpty(appIdentifies)) {
                appIdentifies = getContext().getPackageName();
            }
            requestObject.addProperty("appIdentifies", appIdentifies);
            protectedRequest.headers().put("appIdentifies", appIdentifies);
        }

        //标记是否需要加解密
        protectedRequest.headers().put("needEncryption", String.valueOf(encryption));

        //执行原生加密
        String orgRequestBody = requestObject.toString();
        // When the pfx check fails, even an isEncryption request falls back to public-key
        // encryption, while the needEncryption header still reads "true".
        final Map<String, Object> resultMap;
        boolean pfxRight = CommonUtils.getKeyStorage().checkPfx().isRight();
        if (encryption && pfxRight) {
            resultMap = EhkJNI.bothEncrypt(
                    CommonUtils.getKeyStorage().getPfxBytes(),
                    x509Bytes,
                    CommonUtils.getKeyStorage().getDeviceNumber(),
                    orgRequestBody
            );
        } else {
            resultMap = EhkJNI.pubKeyEncrypt(x509Bytes, orgRequestBody);
        }

        // A native errorCode is reported, and for RSE001000 the cached certificate is cleared
        // before logging the sizes and flags involved.
        if (resultMap.containsKey("errorCode")) {
            UserBehaviorTrackService.point("FAILURE-REQUEST", "请求加密出现错误", null, null, resultMap);
            //特定错误，清除证书缓存
            if ("RSE001000".equalsIgnoreCase((String) resultMap.get("errorCode"))) {
                CommonUtils.getKeyStorage().clearX509Cache();
            }

            DebugLogUtils.e(
                    "WEBOX",
                    String.format(
                            Locale.CHINA,
                            "Request body encrypt error: %s, data length: %d, x509Bytes,len: %d, needEncryption: %b, pfxRight: %b",
                            resultMap, orgRequestBody.length(), x509Bytes.length, encryption, pfxRight),
                    null
            );

            // Tells WbxRewriteResponseBody to skip decryption and verification for this request's
            // response.
            protectedRequest.headers().put("terminateOperation", "1");
        }

        //响应报文加密文用应答密码
        protectedRequest.headers().put("encryptKey", (String) resultMap.get("secret_aes"));

        // The native result's "body" entry is sent in place of the JSON. The secret_aes value
        // stored above in encryptKey is the key later used to decrypt the response.
        return (String) resultMap.get("body");
    }
}
