package com.fenretix.volley.oio;

import com.google.gson.JsonElement;

/**
 * Parses and checks a response body before it is turned into the entity; a thrown exception
 * fails the request.
 */
public interface ResponseBodyChecker {
    JsonElement beforeResponseJson(ProtectedRequest request, String body) throws Exception;

    JsonElement bodyConvert(JsonElement element) throws Exception;
}
