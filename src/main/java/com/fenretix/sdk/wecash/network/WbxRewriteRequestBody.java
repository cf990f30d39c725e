/*
 * Turns the outgoing JSON body into the string sent, leaving its content unchanged.
 */
package com.fenretix.sdk.wecash.network;

import com.fenretix.volley.oio.ProtectedRequest;
import com.fenretix.volley.oio.RewriteRequestBody;
import com.google.gson.JsonElement;

public class WbxRewriteRequestBody implements RewriteRequestBody {
    @Override
    public String onRequestJsonElement(ProtectedRequest request, JsonElement jsonElement) {
        // The request argument is ignored, and Gson's toString gives compact JSON.
        return jsonElement.toString();
    }
}
