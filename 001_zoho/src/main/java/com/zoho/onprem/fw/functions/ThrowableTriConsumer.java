package com.zoho.onprem.fw.functions;

/**
 * A three-argument consumer whose accept may throw checked exceptions.
 */
@FunctionalInterface
public interface ThrowableTriConsumer<T, U, V> 
{
	/**
	* Accept.
	* 
	* @param pObjT
	* 	     the value of pObjT
	* 
	* @param pObjU
	*       the value of pObjU
	* 
	* @param pObjV
	*       the value of pObjV
	* 
	* @Throws
	*        Exception
	*/
	void accept(T pObjT, U pObjU, V pObjV) throws Exception;
}
