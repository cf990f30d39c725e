package com.fenretix.volley.oio;

import java.util.Map;

/**
 * Headers put on every request of the client.
 */
public interface RewriteHeader {
    Map<String, String> getHeaders();
}
