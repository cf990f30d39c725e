/*
 * Holds one volatile value with overridable hooks: set asks beforeChange, stores the new value
 * only if that returns true, then calls afterChange with the old and new values. By default every
 * write is accepted and nothing is reported.
 */
package com.fenretix.utils.property;

class ObservableProperty<T> implements Setter<T> {
    private volatile T value;

    public ObservableProperty(T value) {
        this.value = value;
    }

    @Override
    public T get() {
        return this.value;
    }

    @Override
    public T getValue() {
        return get();
    }

    public void afterChange(T oldValue, T newValue) {
    }

    public boolean beforeChange(T oldValue, T newValue) {
        return true;
    }

    /**
     * Synchronized on this instance, so writes and hook calls never overlap.
     */
    @Override
    public synchronized void set(T value) {
        T oldValue = this.value;
        if (!beforeChange(oldValue, (value))) return;
        this.value = (value);
        afterChange(oldValue, (value));
    }

    @Override
    public void setValue(T obj) {
        set(obj);
    }
}
