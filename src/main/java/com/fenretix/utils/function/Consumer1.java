package com.fenretix.utils.function;

/**
 * A Function1 whose result is unused; as a veto it accepts every value.
 */
public interface Consumer1<A, B> extends Function1<A, B, Boolean> {
    void accept(A a, B b);

    @Override
    default Boolean apply(A a, B b) {
        accept(a, b);
        return true;
    }
}
