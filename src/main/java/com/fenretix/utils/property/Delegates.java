/*
 * Wraps a value in an anonymous ObservableProperty whose beforeChange hook is the given vetoable
 * function and whose afterChange hook is the given observable consumer, keeping the base hooks
 * when either is null. Every read and write, including the deprecated getValue and setValue, goes
 * to that one property, so a write is checked, then stored, then reported, all inside the
 * property's synchronized set.
 */
package com.fenretix.utils.property;

import com.fenretix.utils.annotation.Description;
import com.fenretix.utils.function.Consumer1;
import com.fenretix.utils.function.Function1;
import com.fenretix.utils.function.Supplier;

import java.util.Objects;

/**
 * 字段属Setter选择处理器
 * 可以在字段写入前/后进行额外逻辑处理
 * 写入前：根据条件可允许/拒绝写入
 * 写入后：写入后根据条件可以触发其它逻辑
 */
@Description(lines = {
        "字段属Setter选择处理器",
        "可以在字段写入前/后进行额外逻辑处理",
        "写入前：根据条件可允许/拒绝写入",
        "写入后：写入后根据条件可以触发其它逻辑",
})
public class Delegates<T> implements Setter<T> {

    // The only state of this class; it owns the value and the two hooks.
    private final ObservableProperty<T> observableProperty;

    public Delegates(T value) {
        this(value, null, null);
    }

    public Delegates(T value, Consumer1<T, T> observable) {
        this(value, null, observable);
    }

    public Delegates(T value, Function1<T, T, Boolean> vetoable) {
        this(value, vetoable, null);
    }

    public Delegates(T value, Function1<T, T, Boolean> vetoable, Consumer1<T, T> observable) {
        // A null vetoable keeps the base beforeChange, which accepts every write, and a null
        // observable keeps the base afterChange, which does nothing. Example: value 5 with
        // vetoable (o, n) -> n > 0 refuses set(-1), so get still returns 5 and observable is not
        // called.
        observableProperty = new ObservableProperty<T>(value) {
            @Override
            public boolean beforeChange(T oldValue, T newValue) {
                return vetoable != null ? vetoable.apply(oldValue, newValue) : super.beforeChange(oldValue, newValue);
            }

            @Override
            public void afterChange(T oldValue, T newValue) {
                if (observable != null) observable.accept(oldValue, newValue);
                else super.afterChange(oldValue, newValue);
            }
        };
    }

    public Delegates(Supplier<T> initialValue, Function1<T, T, Boolean> vetoable, Consumer1<T, T> observable) {
        // The supplier is called once, here, and its result becomes the fixed starting value; it
        // is never called again.
        Objects.requireNonNull(initialValue, "initialValue cannot be 'null'.");
        observableProperty = new ObservableProperty<T>(initialValue.get()) {
            @Override
            public boolean beforeChange(T oldValue, T newValue) {
                return vetoable != null ? vetoable.apply(oldValue, newValue) : super.beforeChange(oldValue, newValue);
            }

            @Override
            public void afterChange(T oldValue, T newValue) {
                if (observable != null) observable.accept(oldValue, newValue);
                else super.afterChange(oldValue, newValue);
            }
        };
    }

    @Override
    public T get() {
        return observableProperty.get();

    }

    @Override
    public T getValue() {
        return get();

    }

    @Override
    public void set(T value) {
        // The veto check, the store and the notification run as one synchronized step in
        // ObservableProperty.set.
        observableProperty.set(value);

    }

    @Override
    public void setValue(T value) {
        set(value);

    }
}
