/*
 * Callback taking three values and returning nothing, unlike Consumer1 with no veto.
 */
package com.fenretix.utils.function;

public interface Consumer2<A, B, C> {
    void accept(A a, B b, C c);
}
