package com.fenretix.utils.function;

/**
 * A Function whose result is unused. Extending Function makes this the more specific overload, so
 * a lambda such as {@code it -> it.run()} picks the Consumer form where both are offered.
 */
public interface Consumer<T> extends Function<T, Object> {
    void accept(T t);

    @Override
    default Object apply(T t) {
        accept(t);
        return null;
    }
}
