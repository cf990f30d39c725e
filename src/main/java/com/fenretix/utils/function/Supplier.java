/*
 * Produces a T on demand without declaring any checked exception.
 */
package com.fenretix.utils.function;

public interface Supplier<T> {
    T get();
}
