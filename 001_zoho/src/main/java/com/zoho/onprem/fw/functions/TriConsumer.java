/*
 * A three-argument consumer whose accept method may throw checked exceptions.
 */
package com.zoho.onprem.fw.functions;

@FunctionalInterface
public interface TriConsumer<T, U, V> 
{
	void accept(T pObjT, U pObjU, V pObjV) throws Exception;
}
