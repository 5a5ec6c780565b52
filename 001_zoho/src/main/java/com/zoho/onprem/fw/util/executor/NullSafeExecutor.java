package com.zoho.onprem.fw.util.executor;

import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.functions.ThrowableConsumer;
import com.zoho.onprem.fw.functions.ThrowableFunction;
import com.zoho.onprem.fw.functions.ThrowableSupplier;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Utility class for null-safe operations.
 */
public class NullSafeExecutor {

    /**
     * Performs the given action on the value if it is not null.
     *
     * @param <T>      the type of the value.
     * @param value    The value to be accepted, can be null.
     * @param consumer The consumer action to be performed if the value is not null.
     */
    public static <T> void acceptIfPresent(T value, Consumer<T> consumer) {
        if (Objects.nonNull(value)) {
            // The consumer is only used when value is non-null, so it may itself be null when
            // value is null.
            consumer.accept(value);
        }
    }

    /**
     * Performs the given action on the value if it is not null. Uses a {@link ThrowableConsumer}, so the action may
     * throw checked exceptions.
     *
     * @param <T>      the type of the value.
     * @param value    The value to be accepted, can be null.
     * @param consumer The consumer action to be performed if the value is not null.
     */
    public static <T> void acceptIfPresentSafely(T value, ThrowableConsumer<T> consumer) throws Exception {
        if (Objects.nonNull(value)) {
            // Checked exceptions from the consumer propagate unchanged.
            consumer.accept(value);
        }
    }

    /**
     * Performs the given operation if the value is null.
     *
     * @param <T>      the type of the value.
     * @param value    The value to be checked for nullability.
     * @param executor The operation to be performed if the value is null.
     */
    public static <T> void executeIfNotPresent(T value, Runnable executor) {
        if (Objects.isNull(value)) {
            // Runs only when value is null. A non-null value does nothing.
            executor.run();
        }
    }

    /**
     * Performs the given operation if the value is null. Uses a {@link ThrowableBlockExecutor}, so the operation may
     * throw checked exceptions.
     *
     * @param <T>      the type of the value.
     * @param value    The value to be checked for nullability.
     * @param executor The operation to be performed if the value is null.
     */
    public static <T> void executeIfNotPresentSafely(T value, ThrowableBlockExecutor executor) throws Exception {
        if (Objects.isNull(value)) {
            // Exceptions from the executor propagate unchanged.
            executor.execute();
        }
    }

    /**
     * Attempts to apply the given function to the input object if it is not null. If the input object is null, returns
     * an empty Optional.
     *
     * @param <T>      the type of the input object.
     * @param <R>      the type of the result of the function.
     * @param object   The input object to which the function will be applied.
     * @param function The function to be applied to the input object.
     * @return An Optional containing the result of the function, or an empty Optional if the input is null.
     */
    public static <T, R> Optional<R> tryGet(T object, Function<T, R> function) {
        if (Objects.isNull(object)) {
            return Optional.empty();
        }
        // Because of ofNullable, a function returning null also gives empty. An empty result
        // therefore does not show whether the input was null.
        return Optional.ofNullable(function.apply(object));
    }

    /**
     * Attempts to apply the given function to the input object if it is not null. If the input object is null, returns
     * an empty Optional. Uses a {@link ThrowableFunction}, so the function may throw checked exceptions.
     *
     * @param <T>      the type of the input object.
     * @param <R>      the type of the result of the function.
     * @param object   The input object to which the function will be applied.
     * @param function The function to be applied to the input object.
     * @return An Optional containing the result of the function, or an empty Optional if the input is null.
     */
    public static <T, R> Optional<R> tryGetSafely(T object, ThrowableFunction<T, R> function) throws Exception {
        if (Objects.isNull(object)) {
            return Optional.empty();
        }
        // Same empty rules as tryGet. Exceptions from the function propagate.
        return Optional.ofNullable(function.apply(object));
    }

    /**
     * Returns the value if it is not null, otherwise returns the default value.
     *
     * @param <T>          the type of the value.
     * @param object       The value to be checked for nullability.
     * @param defaultValue The default value to be returned if the value is null.
     * @return The value if it is not null, otherwise the default value.
     */
    public static <T> T getOrDefault(T object, T defaultValue) {
        if (Objects.nonNull(object)) {
            return object;
        }
        // The caller evaluates defaultValue before the call, even when it goes unused, and it may
        // itself be null.
        return defaultValue;
    }

    /**
     * Returns the value if it is not null, otherwise returns the result produced by the supplier.
     *
     * @param <T>      the type of the value.
     * @param object   The value to be checked for nullability.
     * @param supplier The supplier to provide the default value if the first value is null.
     * @return The value if it is not null, otherwise the result produced by the supplier.
     */
    public static <T> T orElseGet(T object, Supplier<T> supplier) {
        if (Objects.nonNull(object)) {
            return object;
        }
        // The supplier runs only when object is null, and its result may be null.
        return supplier.get();
    }

    /**
     * Returns the value if it is not null, otherwise returns the result produced by the supplier. Uses a
     * {@link ThrowableSupplier}, so the supplier may throw checked exceptions.
     *
     * @param <T>      the type of the value.
     * @param object   The value to be checked for nullability.
     * @param supplier The supplier to provide the default value if the first value is null.
     * @return The value if it is not null, otherwise the result produced by the supplier.
     */
    public static <T> T orElseGetSafely(T object, ThrowableSupplier<T> supplier) throws Exception {
        if (Objects.nonNull(object)) {
            return object;
        }
        // Exceptions from the supplier propagate unchanged.
        return supplier.get();
    }

    /**
     * Static helpers only, so the class cannot be instantiated.
     */
    private NullSafeExecutor() {
    }
}
