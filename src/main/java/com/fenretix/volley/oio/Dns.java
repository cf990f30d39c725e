package com.fenretix.volley.oio;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

/**
 * Resolves a host name; the request URL's host is replaced by the first address given.
 */
public interface Dns {
    List<InetAddress> lookup(String host) throws UnknownHostException;

    default void onRewriteUrlException(Exception e) {
    }
}
