/*
 * Works like Lazy, computing the value on the first get and guarding it with the same marker and
 * locking, but its initializer and dispose action may throw checked exceptions. A failing
 * initializer is rethrown as IllegalArgumentException, and it is cleared either way, so it runs at
 * most once. A failing dispose action is only printed, and the stored value and initializer are
 * still cleared.
 */
package com.fenretix.utils.property;

import com.fenretix.utils.annotation.Description;
import com.fenretix.utils.function.SupplierOrThrows;

/**
 * 字段属性懒加载
 * 与Lazy一样，但是增加了异常抛出处理
 * 当字段属性触发Getter的时候才会被实例
 */
@Description(lines = {
        "字段属性懒加载",
        "与Lazy一样，但是增加了异常抛出处理",
        "当字段属性触发Getter的时候才会被实例",
})
public final class LazyOrThrows<T> implements Getter<T> {

    private volatile Object value = SYMBOL.class;
    private volatile SupplierOrThrows<T> initializer;
    private SupplierOrThrows<Object> dispose;
    private final Object lock;

    public LazyOrThrows(SupplierOrThrows<T> initializer) {
        this(initializer, null, null);
    }

    public LazyOrThrows(SupplierOrThrows<T> initializer, SupplierOrThrows<Object> dispose) {
        this(initializer, dispose, null);
    }

    public LazyOrThrows(SupplierOrThrows<T> initializer, SupplierOrThrows<Object> dispose, Object lock) {
        this.initializer = initializer;
        this.dispose = dispose;
        this.lock = (lock == null) ? this : lock;
    }

    public void dispose() {
        try {
            // The field is read once into a local, so the check and the call see the same object.
            SupplierOrThrows<Object> dispose = this.dispose;
            if (dispose != null) {
                dispose.get();
                this.dispose = null;
            }
        } catch (Exception e) {
            // On failure this.dispose is left set, so isDispose stays false even though value and
            // initializer are cleared by finally.
            e.printStackTrace();
        } finally {
            value = null;
            initializer = null;
        }
    }

    @Override
    public T get() {
        if (value != SYMBOL.class) {
            return (T) value;
        } else if (value == SYMBOL.class) {
            synchronized (lock) {
                if (value == SYMBOL.class) {
                    try {
                        value = initializer.get();
                    } catch (Exception e) {
                        // The checked cause is wrapped so get can keep the plain Getter signature.
                        throw new IllegalArgumentException(e);
                    } finally {
                        // The initializer is cleared whether it succeeded or threw, so it is never
                        // called a second time.
                        initializer = null;
                    }
                }
            }
        }
        return (T) value;
    }

    @Override
    public T getValue() {
        return get();
    }

    public boolean isDispose() {
        return dispose == null && value == null && initializer == null;
    }

    public boolean isInitialized() {
        return value != SYMBOL.class;
    }

    public static final class SYMBOL {
        private SYMBOL() {
        }
    }
}
