/*
 * A two-argument function that may throw checked exceptions, with a bridge to the standard
 * BiFunction.
 */
package com.zoho.onprem.fw.functions;

import java.util.Objects;
import java.util.function.BiFunction;

@FunctionalInterface
public interface ThrowableBiFunction<T, U, R> 
{
	R apply(T inputOne,U inputTwo) throws Exception;
	
	/**
	 * This wraps the given function, not this one, and rethrows any Exception it raises as a
	 * RuntimeException that carries it as the cause.
	 */
	default <V> BiFunction<T, U, V> toFunction(ThrowableBiFunction<T, U, V> afterApply)
	{
		Objects.requireNonNull(afterApply);
		BiFunction<T, U, V> lObjFunction;
		
		lObjFunction = (pInputOne, pInputTwo) -> 
		{
			V lVal = null;
			try
			{
				lVal = afterApply.apply(pInputOne, pInputTwo);
			}
			catch(Exception e)
			{
				throw new RuntimeException(e);
			}
			return lVal;
			
		};
		
		return lObjFunction;
	}
}
