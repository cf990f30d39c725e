/*
 * Provides the shared pass-through behaviour and failure reporting for the wallet's request and
 * response body rewriters. The request side sends the JSON element's text and the response side
 * returns the element unchanged. Subclasses override one or both directions and call pointReport
 * to record a failed answer as a FAILURE-RESPONSE point, tagged with the request uri, merchant id
 * and wallet id.
 */
package com.fenretix.sdk.wepay.network;

import android.content.Context;

import com.fenretix.sdk.tracker.UserBehaviorTrackService;
import com.fenretix.sdk.wepay.platform.exception.ErrorCode;
import com.fenretix.volley.oio.ProtectedRequest;
import com.fenretix.volley.oio.RewriteRequestBody;
import com.fenretix.volley.oio.RewriteResponseBody;
import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the wallet's body rewriters: both directions pass the body through unchanged unless a
 * subclass overrides them, and problems are recorded as behaviour points.
 */
abstract class BaseWbxRewriteBody implements RewriteRequestBody, RewriteResponseBody {

    /**
     * Kept for subclasses through getContext; WbxNetworkImpl passes the application context.
     */
    private final Context context;

    BaseWbxRewriteBody(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public String onRequestJsonElement(ProtectedRequest protectedRequest, JsonElement rawJsonElement) {
        // Gson's toString on a JsonElement gives its compact JSON text, which becomes the body
        // that is sent.
        return rawJsonElement.toString();
    }

    @Override
    public JsonElement onResponseJson(ProtectedRequest protectedRequest, JsonElement jsonElement) throws Exception {
        return jsonElement;
    }

    /**
     * Shorthand for the full form with no extra keys.
     */
    void pointReport(ProtectedRequest protectedRequest, String label, String merchantId, String walletId) {
        pointReport(protectedRequest, label, merchantId, walletId, null);
    }

    void pointReport(ProtectedRequest protectedRequest, String label, String merchantId, String walletId,
                     Map<String, ?> extra) {
        Map<String, Object> params = new HashMap<>();
        // String.valueOf turns a null uri into the text null instead of failing.
        params.put("url", String.valueOf(protectedRequest.uri()));
        params.put("merchantId", merchantId);
        params.put("walletId", walletId);
        // Extra keys go in after the fixed ones, so an extra key named url, merchantId or walletId
        // overwrites them.
        if (extra != null) {
            params.putAll(extra);
        }
        UserBehaviorTrackService.point("FAILURE-RESPONSE", label, params);
    }

    void pointReport(ProtectedRequest protectedRequest, ErrorCode code, String merchantId, String walletId) {
        Map<String, Object> extra = new HashMap<>();
        // The code's description becomes the label and its enum name goes in as errorCode, so the
        // two always travel together.
        extra.put("errorCode", code.name());
        pointReport(protectedRequest, code.getDesc(), merchantId, walletId, extra);
    }
}
