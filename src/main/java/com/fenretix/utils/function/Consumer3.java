/*
 * Callback that takes four values in order and returns nothing.
 */
package com.fenretix.utils.function;

public interface Consumer3<A, B, C, D> {
    void accept(A a, B b, C c, D d);
}
