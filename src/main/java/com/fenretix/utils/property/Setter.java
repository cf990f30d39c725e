/*
 * Adds writing through set, plus a deprecated setValue, to Getter.
 */
package com.fenretix.utils.property;

public interface Setter<T> extends Getter<T> {

    void set(T value);

    @Deprecated
    void setValue(T value);
}
