/*
 * Passes each response's JSON body through untouched to the caller.
 */
package com.fenretix.sdk.wecash.network;

import com.fenretix.volley.oio.ProtectedRequest;
import com.fenretix.volley.oio.RewriteResponseBody;
import com.google.gson.JsonElement;

public class WbxRewriteResponseBody implements RewriteResponseBody {
    @Override
    public JsonElement onResponseJson(ProtectedRequest request, JsonElement jsonElement) throws Exception {

        // Nothing is unwrapped or checked here, so this method never throws.
        return jsonElement;
    }
}
