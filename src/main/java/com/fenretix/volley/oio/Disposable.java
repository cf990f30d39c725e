package com.fenretix.volley.oio;

/**
 * Something that can be released.
 */
public interface Disposable {
    void dispose();

    boolean isDispose();
}
