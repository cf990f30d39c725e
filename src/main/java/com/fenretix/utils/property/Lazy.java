/*
 * Holds a value that is computed on the first get by calling the initializer once; SYMBOL.class
 * marks "not yet computed", so a null result still counts as initialized. Double-checked locking
 * on volatile fields, over the caller's lock or this instance, lets only one thread run the
 * initializer. The initializer is then dropped, and dispose runs the optional dispose supplier
 * once and clears the stored value.
 */
package com.fenretix.utils.property;

import com.fenretix.utils.annotation.Description;
import com.fenretix.utils.function.Supplier;

/**
 * 字段属性懒加载
 * 当字段属性触发Getter的时候才会被实例
 */
@Description(lines = {
        "字段属性懒加载",
        "当字段属性触发Getter的时候才会被实例"})
public final class Lazy<T> implements Getter<T> {

    private volatile Object value = SYMBOL.class;
    private volatile Supplier<T> initializer;
    private volatile Supplier<Object> dispose;
    private final Object lock;

    public Lazy(Supplier<T> initializer) {
        this(initializer, null, null);
    }

    public Lazy(Supplier<T> initializer, Supplier<Object> dispose) {
        this(initializer, dispose, null);
    }

    public Lazy(Supplier<T> initializer, Supplier<Object> dispose, Object lock) {
        this.initializer = initializer;
        this.dispose = dispose;
        // A shared lock object makes several instances initialize one at a time.
        this.lock = (lock == null) ? this : lock;
    }

    public void dispose() {
        if (dispose != null) {
            dispose.get();
            dispose = null;
        }
        // After dispose the value is null, not SYMBOL.class, so isInitialized returns true and get
        // returns null without calling any initializer.
        value = null;
        initializer = null;
    }

    @Override
    public T get() {
        if (value != SYMBOL.class) {
            return (T) value;
        } else if (value == SYMBOL.class) {
            synchronized (lock) {
                // Checked again under the lock because another thread may have stored the value
                // while this one was waiting.
                if (value == SYMBOL.class) {
                    value = initializer.get();
                    initializer = null;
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
