/*
 * Single-argument mapping that turns a T into an R result.
 */
package com.fenretix.utils.function;

public interface Function<T, R> {
    R apply(T t);
}
