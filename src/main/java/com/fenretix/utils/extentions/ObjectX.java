package com.fenretix.utils.extentions;

import com.fenretix.utils.function.Consumer;
import com.fenretix.utils.function.Function;
import com.fenretix.utils.function.Supplier;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ObjectX {

    /**
     * Runs consumer with self when neither is null.
     */
    public static <T> void safeRun(T self, Consumer<T> consumer) {
        if (self != null && consumer != null) {
            consumer.accept(self);
        }
    }

    /**
     * Null when self is null or the function throws.
     */
    public static <T, R> R safeRun(T self, Function<T, R> function) {
        return safeRun(self, function, null);
    }

    /**
     * defValue when self is null, the function throws or it returns null.
     */
    public static <T, R> R safeRun(T self, Function<T, R> function, R defValue) {
        if (self == null) return defValue;
        try {
            R r = function.apply(self);
            return r != null ? r : defValue;
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * Converts self, then hands the result to then; nothing runs past a null.
     */
    public static <T, R> void safeConvert(T self, Function<T, R> convert, Consumer<R> then) {
        if (self == null) return;
        R r = convert.apply(self);
        if (r != null) {
            then.accept(r);
        }
    }

    public static <T, R, V> V safeConvert(T self, Function<T, R> convert, Function<R, V> then) {
        if (self == null) return null;
        R r = convert.apply(self);
        return r != null ? then.apply(r) : null;
    }

    /**
     * Waits for the future without limit. defValue when it fails, is interrupted or gives null.
     */
    public static <T> T get(Future<T> future, T defValue) {
        try {
            T t = future.get();
            return t != null ? t : defValue;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defValue;
    }

    /**
     * As get(future, defValue), waiting at most timeout. A future that times out is left running.
     */
    public static <T> T get(Future<T> future, T defValue, long timeout, TimeUnit unit) {
        try {
            T t = future.get(timeout, unit);
            return t != null ? t : defValue;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defValue;
    }

    /**
     * Closes each AutoCloseable and destroys each Process; nulls are skipped and failures ignored.
     */
    public static void autoClose(Object... closeables) {
        if (closeables == null) return;
        for (Object o : closeables) {
            try {
                if (o instanceof AutoCloseable) {
                    ((AutoCloseable) o).close();
                } else if (o instanceof Process) {
                    ((Process) o).destroy();
                }
            } catch (Exception ignored) {
            }
        }
    }

    public static <T> T elif(boolean condition, Supplier<T> then, Supplier<T> otherwise) {
        return condition ? then.get() : otherwise.get();
    }

    public static boolean isNull(Object o) {
        return o == null;
    }
}
