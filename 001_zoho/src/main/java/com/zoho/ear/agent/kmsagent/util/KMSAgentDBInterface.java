/*
 * Declares store, update, read and delete on named tables, with filters given as EARCriteria
 * lists; KMSAgentInternalConfiguration loads an implementation by class name, KMSAgentDBUtil by
 * default.
 */
package com.zoho.ear.agent.kmsagent.util;

import java.util.List;
import java.util.Map;

/**
 * <p> Interface to connect specific DB </p>
 **/
public interface KMSAgentDBInterface
{
	public Object storeValue ( String tableName, Map<String,Object> columnValueMap ) throws Exception;

	public int updateValue ( String tableName, Map<String,Object> columnValueMap, List<EARCriteria> criterias ) throws Exception;

	public List<Map<String,Object>> getValue ( String tableName, List<String> columnNames, List<EARCriteria> criterias ) throws Exception;

	public int deleteValue ( String tableName, List<EARCriteria> criterias) throws Exception;
}
