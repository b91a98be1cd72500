/*
 * Stand-in for the Optional backport (com.github.dmstocking:support-optional), which no registry
 * serves: the members the app calls, handed on to java.util.Optional.
 */
package com.github.dmstocking.optional.java.util;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class Optional<T> {

    private final java.util.Optional<T> value;

    private Optional(java.util.Optional<T> value) {
        this.value = value;
    }

    public static <T> Optional<T> empty() {
        return new Optional<>(java.util.Optional.empty());
    }

    public static <T> Optional<T> of(T value) {
        return new Optional<>(java.util.Optional.of(value));
    }

    public static <T> Optional<T> ofNullable(T value) {
        return new Optional<>(java.util.Optional.ofNullable(value));
    }

    public T get() {
        return value.get();
    }

    public boolean isPresent() {
        return value.isPresent();
    }

    public T orElse(T other) {
        return value.orElse(other);
    }

    public void ifPresent(Consumer<? super T> consumer) {
        value.ifPresent(consumer);
    }

    /**
     * Unlike java.util.Optional.or, this never throws NullPointerException: a null supplier goes
     * unnoticed when a value is present, and a null from the supplier is returned as is.
     */
    public Optional<T> or(Supplier<? extends Optional<? extends T>> supplier) {
        if (value.isPresent()) {
            return this;
        }
        @SuppressWarnings("unchecked")
        Optional<T> other = (Optional<T>) supplier.get();
        return other;
    }

    public <U> Optional<U> map(Function<? super T, ? extends U> mapper) {
        return new Optional<>(value.map(mapper));
    }
}
