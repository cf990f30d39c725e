package com.fenretix.volley.oio;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Sees every connection before it is used.
 */
public interface OIOHurlStack {
    void onProxyConnection(HttpURLConnection connection) throws IOException;
}
