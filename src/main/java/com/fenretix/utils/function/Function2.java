/*
 * Three-argument function that produces an R from A, B and C.
 */
package com.fenretix.utils.function;

public interface Function2<A, B, C, R> {
    R apply(A a, B b, C c);
}
