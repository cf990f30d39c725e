/*
 * Contract for a named server environment that exposes its base URL.
 */
package com.fenretix.sdk.wecash;

public interface Environment {
    String getName();

    String getBaseUrl();
}
