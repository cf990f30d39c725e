/*
 * Like Supplier, but get may throw any checked exception to its caller.
 */
package com.fenretix.utils.function;

public interface SupplierOrThrows<T> {
    T get() throws Exception;
}
