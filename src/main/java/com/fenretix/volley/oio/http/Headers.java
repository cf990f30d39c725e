/*
 * Retained at runtime and placed on methods, so reflection over an API method can read its fixed
 * header lines.
 */
package com.fenretix.volley.oio.http;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Request headers, each written "Name:value".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Headers {
    String[] value();
}
