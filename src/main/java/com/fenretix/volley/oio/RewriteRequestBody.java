package com.fenretix.volley.oio;

import com.google.gson.JsonElement;

/**
 * Turns the request body into the string that is sent.
 */
public interface RewriteRequestBody {
    String onRequestJsonElement(ProtectedRequest request, JsonElement jsonElement);
}
