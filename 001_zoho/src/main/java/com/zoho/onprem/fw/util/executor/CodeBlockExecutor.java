package com.zoho.onprem.fw.util.executor;

import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.functions.ThrowableConsumer;
import com.zoho.onprem.fw.functions.ThrowableSupplier;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

/**
 * Utility class for executing code blocks with exception handling.
 * This class provides methods to execute code blocks that may throw exceptions,
 * allowing for cleaner and more concise code without the need for repetitive
 * try-catch blocks.
 */
public class CodeBlockExecutor {

    private static final Logger LOGGER = Logger.getLogger(CodeBlockExecutor.class.getName());

    /**
     * Executes a code block silently, logging any exceptions that occur.
     *
     * @param executor The code block to execute.
     */
    public static void executeSilently(ThrowableBlockExecutor executor) {
        // Only Exception is caught, so Errors still propagate. Failures are logged at INFO.
        try {
            executor.execute();
        } catch (Exception e) {
            printTrace(e);
        }
    }

    /**
     * Executes a code block that returns a value, logging any exceptions that occur.
     *
     * @param supplier The code block to execute.
     * @param <T>      The type of the value returned by the code block.
     * @return The value returned by the code block, or null if an exception occurred.
     */
    @Nullable
    public static <T> T executeSilently(ThrowableSupplier<T> supplier) {
        try {
            return supplier.get();
        } catch (Exception e) {
            // A null return cannot be told apart from a block that returned null.
            printTrace(e);
            return null;
        }
    }

    /**
     * Executes a code block and treats any checked exception as an unchecked one. Useful when a method or
     * lambda throws a checked exception that we can be sure it will never be thrown.
     *
     * @param executor The code block to execute.
     */
    @SneakyThrows
    public static void runAsUnchecked(ThrowableBlockExecutor executor) {
        // The checked exception is rethrown as it is, not wrapped. Callers cannot name it in a
        // catch clause, because the compiler sees no checked throw.
        executor.execute();
    }

    /**
     * Executes a code block that returns a value, treating any checked exception as an unchecked one.
     *
     * @param supplier The code block to execute.
     * @param <T>      The type of the value returned by the code block.
     * @return The value returned by the code block.
     */
    @SneakyThrows
    public static <T> T getWithUncheckedException(ThrowableSupplier<T> supplier) {
        return supplier.get();
    }

    /**
     * Executes an action for each element in a collection, propagating any exceptions that occur during the
     * execution of the action.
     *
     * @param elements The collection of elements to iterate over.
     * @param consumer The action to perform on each element.
     * @param <T>      The type of the elements in the collection.
     * @throws Exception If an exception occurs while executing the action on any element.
     */
    public static <T> void forEachSafely(Collection<T> elements, ThrowableConsumer<T> consumer) throws Exception {
        // Stops at the first failure. Elements before it have already been processed.
        for (T element : elements) {
            consumer.accept(element);
        }
    }

    /**
     * Executes an action for each element in a collection, logging any exceptions that occur.
     *
     * @param elements The collection of elements to iterate over.
     * @param consumer The action to perform on each element.
     * @param <T>      The type of the elements in the collection.
     */
    public static <T> void forEachSilently(Collection<T> elements, ThrowableConsumer<T> consumer) {
        for (T element : elements) {
            try {
                // A failure on one element is logged, and iteration moves on to the next.
                consumer.accept(element);
            } catch (Exception e) {
                printTrace(e);
            }
        }
    }

    /**
     * Executes an action for each element in a collection, treating any checked exception as an unchecked one.
     *
     * @param elements The collection of elements to iterate over.
     * @param consumer The action to perform on each element.
     * @param <T>      The type of the elements in the collection.
     */
    @SneakyThrows
    public static <T> void forEachUnchecked(Collection<T> elements, ThrowableConsumer<T> consumer) {
        for (T element : elements) {
            // Stops at the first failure like forEachSafely, but without a throws clause.
            consumer.accept(element);
        }
    }

    private static void printTrace(Exception e) {
        LOGGER.log(Level.INFO, "Error occurred during the execution of a code block", e);
    }

    private CodeBlockExecutor() {
    }
}
