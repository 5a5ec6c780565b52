package com.zoho.bilabs.fw.util.transformer;

import javax.annotation.Nonnull;

/**
 * Represents an operation that transforms an input value of type {@code I} into an output value of type {@code O}.
 *
 * <p>This interface is similar to {@link java.util.function.Function}, but it declares that the
 * {@link #transform(Object)} method can throw checked exceptions.</p>
 *
 * <p>It also provides two default methods to chain transformers:
 * <ul>
 *     <li>{@link #followedBy(Transformer)}: Returns a new transformer that applies this transformer first,
 *         then applies the provided next transformer to the result.</li>
 *     <li>{@link #precededBy(Transformer)}: Returns a new transformer that applies the provided previous transformer first,
 *         then applies this transformer to the result.</li>
 * </ul>
 * </p>
 *
 *Usage Example:
 * <pre>{@code
 * Transformer<String, Integer> toLength = s -> s.length();
 * Transformer<Integer, String> toString = n -> "Length:" + n;
 * Transformer<String, String> composed = toLength.followedBy(toString);
 * String result = composed.transform("Hello");
 * // result is "Length:5"
 * }</pre>
 *
 * @param I the type of the input to the operation
 * @param O the type of the output of the operation
 */
@FunctionalInterface
public interface Transformer<I, O> {

    /**
     * Transforms the given input value into an output value.
     *
     * @param input the value to transform; must not be null
     * @return the resulting transformed value; never null
     * @throws Exception if an error occurs during transformation
     */
    @Nonnull O transform(@Nonnull I input) throws Exception;    

    /**
     * Returns a composed transformer that applies this transformer first and then applies {@code after} to its result.
     *
     * @param after the transformer to apply after this transformer
     * @return a composed transformer that transforms from type {@code I} to type {@code V}
     */
    @Nonnull default <V> Transformer<I, V> followedBy(@Nonnull Transformer<O, V> after) {
        // This transformer runs first and after receives its result; nothing runs until the
        // composed transformer is called. If either step throws, the exception propagates
        // unwrapped, and after is never called when this step fails.
        return (I input) -> after.transform(transform(input));
    }
    
    /**
     * Returns a composed transformer that applies the given {@code before} transformer first and then applies this transformer to its result.
     *
     * @param before the transformer to apply before this transformer
     * @return a composed transformer that transforms from type {@code V} to type {@code O}
     */
    @Nonnull default <V> Transformer<V, O> precededBy(@Nonnull Transformer<V,I> before) {
    	// The mirror of followedBy: before runs first and this transformer gets its output. A
    	// failure in before stops the chain before this transformer runs.
    	return (V input) -> transform(before.transform(input));
    }
}
