/*
 * Two-argument function; Consumer1 implements it and always returns true after accepting.
 */
package com.fenretix.utils.function;

public interface Function1<A, B, R> {
    R apply(A a, B b);
}
