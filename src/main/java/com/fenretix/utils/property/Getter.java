/*
 * Read access to a value through get, plus a deprecated getValue.
 */
package com.fenretix.utils.property;

public interface Getter<T> {

    T get();

    @Deprecated
    T getValue();
}
