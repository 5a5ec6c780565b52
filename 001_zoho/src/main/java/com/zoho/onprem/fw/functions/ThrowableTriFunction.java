/*
 * A three-argument function returning a result that may throw checked exceptions.
 */
package com.zoho.onprem.fw.functions;

@FunctionalInterface
public interface ThrowableTriFunction<T, U, V, R>
{
	R apply(T pObjT, U pObjU, V pObjV) throws Exception;
}
