package com.zoho.bilabs.fw.util.transformer;

import javax.annotation.Nonnull;

/**
 * An abstract {@link Transformer} that validates its input before performing a transformation.
 * 
 * <p>Implementations must define the {@link #validate(Object)} method which determines if the input is valid.
 * If validation passes, the input is returned as-is. Otherwise, an {@link IllegalArgumentException} is thrown.
 * </p>
 * 
 * @param I The type of the input to be validated and transformed.
 */
public abstract class ValidationTransformer<I> implements Transformer<I, I> {
	
	/**
	 * Transforms the given input if it passes validation.
	 * 
	 * @param input the value to transform; must not be null.
	 * @return the original input if validation passes; never null.
	 * @throws Exception if any error occurs during validation.
	 * @throws IllegalArgumentException if validation fails.
	 */
	@Override
	@Nonnull
	public final I transform(@Nonnull I input) throws Exception {
		// Exceptions thrown inside validate propagate as they are; only a false result becomes an
		// IllegalArgumentException.
		if(validate(input)) {
			return input;
		}
		// The input is joined into the message by string concatenation, so the rejected value
		// appears in the exception text.
		throw new IllegalArgumentException("Input validation failed: " + input);
	}
	
	/**
	 * Validates the given input.
     *
     * @param input the value to validate; must not be null.
     * @return true if the input is valid; false otherwise
     * @throws Exception if any error occurs during validation
     */
    protected abstract boolean validate(@Nonnull I input) throws Exception;
}
