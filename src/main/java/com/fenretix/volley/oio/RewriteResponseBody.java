package com.fenretix.volley.oio;

import com.google.gson.JsonElement;

/**
 * Rewrites the parsed response body before it is turned into the entity.
 */
public interface RewriteResponseBody {
    JsonElement onResponseJson(ProtectedRequest request, JsonElement jsonElement) throws Exception;
}
