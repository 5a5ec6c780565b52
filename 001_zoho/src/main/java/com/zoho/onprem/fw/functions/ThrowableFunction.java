package com.zoho.onprem.fw.functions;

/**
 * Like Function, but apply may throw checked exceptions.
 */
@FunctionalInterface
public interface ThrowableFunction<T, R>
{
	R apply(T input) throws Exception;
}
