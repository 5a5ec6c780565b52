/*
 * A two-argument consumer whose body may throw checked exceptions.
 */
package com.zoho.onprem.fw.functions;

@FunctionalInterface
public interface ThrowableBiConsumer<T, U> 
{
	void accept(T inputOne, U inputTwo) throws Exception;
}
