package com.fenretix.volley.oio;

import android.net.Uri;

import java.util.Map;

/**
 * The view of a request that the rewriters and the checker get. headers() is the live map.
 */
public interface ProtectedRequest {
    Map<String, String> headers();

    boolean isHttps();

    String method();

    int statusCode();

    Uri uri();
}
