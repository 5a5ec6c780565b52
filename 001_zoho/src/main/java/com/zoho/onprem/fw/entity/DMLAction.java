package com.zoho.onprem.fw.entity;

/**
 * to performs a DML action
 *
 */
public enum DMLAction
{
	/**
	 * for Insert Operation.
	 */
	CREATE,
	/**
	 * for Update Operation.
	 */
	UPDATE,
	/**
	 * 
	 * INSERT OR UPDATE
 	 */
	UPSERT,

    /**
     * for Delete Operation.
     */
	DELETE
}
