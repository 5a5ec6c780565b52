/*
 * A one-argument consumer whose body may throw checked exceptions.
 */
package com.zoho.onprem.fw.functions;

@FunctionalInterface
public interface ThrowableConsumer<T> 
{
	void accept(T input) throws Exception;
}
