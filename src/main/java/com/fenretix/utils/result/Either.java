/*
 * Result type whose instances are Left or Right, each holding one value that may be null. Its
 * methods branch on the runtime subclass with instanceof and read the value through the static
 * unwrap helpers. flatMap and map return a Left unchanged and apply the function only to a Right's
 * value. equals and hashCode compare only values on the same side, so a Left holding 1 never
 * equals a Right holding 1.
 */
package com.fenretix.utils.result;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenretix.utils.annotation.Description;
import com.fenretix.utils.function.Consumer;
import com.fenretix.utils.function.Function;

@Description(lines = {
        "Represents a value of one of two possible types (a disjoint union).",
        "Instances of [Either] are either an instance of [Left] or [Right].",
        "FP Convention dictates that [Left] is used for 'failure'",
        "and [Right] is used for 'success'."
})
public abstract class Either<L, R> {

    // A Left is ignored, and checker is not called.
    public void doIfRight(Consumer<R> checker) {
        if (this instanceof Right) {
            checker.accept(Right.unwrap(((Right<L, R>) this)));
        }
    }

    // Only the function for this side runs; null is returned only for a subclass other than Left
    // or Right.
    public <T> T either(Function<L, T> left, Function<R, T> right) {
        if (this instanceof Left) {
            return left.apply(Left.unwrap(((Left<L, R>) this)));
        }
        if (this instanceof Right) {
            return right.apply(Right.unwrap(((Right<L, R>) this)));
        }
        return null;
    }

    // Left and Right are distinct final classes, so at most one consumer runs.
    public void either(Consumer<L> left, Consumer<R> right) {
        if (this instanceof Left) {
            left.accept(Left.unwrap(((Left<L, R>) this)));
        }
        if (this instanceof Right) {
            right.accept(Right.unwrap(((Right<L, R>) this)));
        }
    }

    public boolean isRight() {
        return this instanceof Right;
    }

    public boolean isLeft() {
        return this instanceof Left;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this instanceof Left) {
            // Compares the wrapped value with another Left's wrapped value. A null wrapped value
            // equals only a null wrapped value.
            if (!(obj instanceof Left)) return false;
            Object other = Left.unwrap((Left<?, ?>) obj);
            return (Left.unwrap(((Left<L, R>) this)) != null) ? Left.unwrap(((Left<L, R>) this)).equals(other) : other == null;
        }
        if (this instanceof Right) {
            if (!(obj instanceof Right)) return false;
            Object other = Right.unwrap((Right<?, ?>) obj);
            return (Right.unwrap(((Right<L, R>) this)) != null) ? Right.unwrap(((Right<L, R>) this)).equals(other) : other == null;
        }
        return super.equals(obj);
    }

    @Description(lines = {
            "Credits to Jordan Smith -> https://blog.example/kotlins-nothing-type-946de7d464fb",
            "Composes 2 functions"
    })
    public static <A, B, C> Function<A, C> c(final Function<A, B> f, final Function<B, C> g) {
        return new Function<A, C>() {
            @Override
            public C apply(A a) {
                return g.apply(f.apply(a));
            }
        };
    }

    public static <T, L, R> Either<L, T> flatMap(Either<L, R> either, Function<R, Either<L, T>> func) {
        if (either instanceof Left) {
            // The Left is returned itself through a raw cast, because its right type is never
            // read.
            return (Left) either;
        } else if (either instanceof Right) {
            return func.apply(Right.unwrap(((Right<L, R>) either)));
        }
        return null;
    }

    public static <T, L, R> Either<L, T> map(Either<L, R> either, Function<R, T> func) {
        // func is composed with either::right, which wraps its result in a new Right; so
        // map(Right(2), x -> x * 10) gives Right(20), while a Left comes back as it was.
        return flatMap(either, c(func, either::right));
    }

    @Override
    public int hashCode() {
        if (this instanceof Left) {
            // Uses the wrapped value's hash, or 0 when the wrapped value is null.
            return (Left.unwrap(((Left<L, R>) this)) != null) ? Left.unwrap(((Left<L, R>) this)).hashCode() : 0;
        } else if (this instanceof Right) {
            return (Right.unwrap(((Right<L, R>) this)) != null) ? Right.unwrap(((Right<L, R>) this)).hashCode() : 0;
        }
        return super.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        if (this instanceof Left) {
            // The side is named before the value, so a Right holding 5 prints as "Either.Right:
            // 5".
            return "Either.Left: " + Left.unwrap((Left<L, R>) this);
        } else if (this instanceof Right) {
            return "Either.Right: " + Right.unwrap((Right<L, R>) this);
        }
        return super.toString();
    }

    // Uses the receiver only to fix the other type parameter; it builds a new Left from the
    // argument.
    public <T> Left<T, R> left(T value) {
        return new Left<>(value);
    }

    // Builds a new Right from the argument; the receiver's own value is not read.
    public <T> Right<L, T> right(T value) {
        return new Right<>(value);
    }

    public static final class Left<L, R> extends Either<L, R> {
        private final L value;

        public Left(L value) {
            this.value = value;
        }

        public L getValue() {
            return value;
        }

        /**
         * Static counterpart of getValue, used by the branches in Either.
         */
        public static <L, R> L unwrap(Left<L, R> wrapper) {
            return wrapper.value;
        }
    }

    public static final class Right<L, R> extends Either<L, R> {
        private final R value;

        public Right(R value) {
            this.value = value;
        }

        public R getValue() {
            return value;
        }

        /**
         * Static counterpart of getValue, used by the branches in Either.
         */
        public static <L, R> R unwrap(Right<L, R> wrapper) {
            return wrapper.value;
        }
    }

}
