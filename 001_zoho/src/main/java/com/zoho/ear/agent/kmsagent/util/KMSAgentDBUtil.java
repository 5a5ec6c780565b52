/*
 * Implements the table operations over the persistence layer fetched from EARInternalConfiguration
 * on every call, building one Row, UpdateQuery, SelectQuery or DeleteQuery per request. Update and
 * select share the same filter loop: each EARCriteria becomes a Criteria on the table's column and
 * all are joined with AND, while a null or blank value becomes an IS NULL test instead. Delete
 * joins its filters the same way but without that IS NULL substitution. Apart from the logger, no
 * state is kept between calls.
 */
package com.zoho.ear.agent.kmsagent.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.ear.common.util.EARInternalConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p> KMS Agent DB Interface using Persistence layer </p>
 * 
 **/

public class KMSAgentDBUtil implements KMSAgentDBInterface
{
	private static final Logger LOGGER = Logger.getLogger(KMSAgentDBUtil.class.getName());

	/**
	 * Copies every map entry into one new row and writes it through update; only for
	 * KMS_KeyPairStore does it read KEYID back from the first returned row, so every other table
	 * yields null.
	 */
	@Override
	public Object storeValue ( String tableName, Map<String,Object> columnValueMap) throws Exception
	{
		Object keyId = null;
		Persistence per = EARInternalConfiguration.getPersistence();
		Row r = new Row(tableName);
		for(Map.Entry<String, Object> entry : columnValueMap.entrySet())
		{
			r.set(entry.getKey(),entry.getValue());
		}
		DataObject d=new WritableDataObject();
		d.addRow(r);
		DataObject dao = per.update(d);
		if(tableName.equals("KMS_KeyPairStore"))
		{
			keyId = (long)dao.getFirstRow("KMS_KeyPairStore").get("KEYID");
		}
		return keyId;
	}

	@Override
	public int updateValue ( String tableName, Map<String,Object> columnValues, List<EARCriteria> criteries ) throws Exception
	{
		Persistence per = EARInternalConfiguration.getPersistence();
		UpdateQueryImpl impl = new UpdateQueryImpl(tableName);
		if ( criteries != null )
		{
			Criteria combinedCriteria = null;
			for(EARCriteria entry : criteries)
			{
				Criteria c = null;
				// A value that is null or whose toString is only whitespace, such as " ", is
				// matched with IS NULL and its comparator is ignored.
				if(entry.getCriteriaValue() == null || entry.getCriteriaValue().toString().trim().isEmpty())
					c = new Criteria(Column.getColumn(tableName, entry.getColumn()),QueryConstants.NullComparators.IS_NULL);
				else
					c = new Criteria(Column.getColumn(tableName, entry.getColumn()),entry.getCriteriaValue(),EARCriteria.getComparatorValue(entry.getComparator()),false);
				// The first criteria starts the chain and each later one is ANDed on, so [a, b, c]
				// gives (a AND b) AND c.
				if ( combinedCriteria == null )
				{
					combinedCriteria = c;
					continue;
				}
				combinedCriteria = combinedCriteria.and( c );
			}

			// An empty list leaves combinedCriteria null, so no criteria is set and the update
			// carries no filter, just as when null is passed.
			if ( combinedCriteria != null )
				((UpdateQuery) impl).setCriteria( combinedCriteria );
		}
		for(Map.Entry<String, Object> entry : columnValues.entrySet())
		{
			((UpdateQuery) impl).setUpdateColumn(entry.getKey(),entry.getValue());
		}
		int updatedRows = per.update((UpdateQuery) impl);
		LOGGER.log(Level.FINE, "Updated {0} rows in table {1} with column values {2} where {3} = {4}", new Object[]{updatedRows, tableName, columnValues, criteries});
		return updatedRows;
	}

	@Override
	public List<Map<String,Object>>  getValue ( String tableName, List<String> columnNames, List<EARCriteria> criteries ) throws Exception
	{
		List<Map<String,Object>> queryResult = new ArrayList<Map<String,Object>>();
		Persistence per = null;
		Iterator it = null;
		per = EARInternalConfiguration.getPersistence();
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		// Selects all columns; the columnNames argument only decides which values are copied into
		// each result map.
		query.addSelectColumn(Column.getColumn(tableName, "*"));
		if ( criteries != null )
		{
			Criteria combinedCriteria = null;
			for(EARCriteria entry : criteries)
			{
				Criteria c = null;
				if(entry.getCriteriaValue() == null || entry.getCriteriaValue().toString().trim().isEmpty())
					c = new Criteria(Column.getColumn(tableName, entry.getColumn()),QueryConstants.NullComparators.IS_NULL);
				else
					c = new Criteria(Column.getColumn(tableName, entry.getColumn()),entry.getCriteriaValue(),EARCriteria.getComparatorValue(entry.getComparator()),false);
				if ( combinedCriteria == null )
				{
					combinedCriteria= c;
					continue;
				}
				combinedCriteria = combinedCriteria.and( c );
			}

			if ( combinedCriteria != null )
				query.setCriteria( combinedCriteria );		
		}
		DataObject dataObject = per.get(query);
		// Each matching row becomes a new HashMap holding only the requested columnNames, added in
		// the order the rows are iterated; no match gives an empty list.
		it = dataObject.getRows(tableName);
		while(it.hasNext())
		{
			Row r = ((Row) it.next());
			Map<String,Object> row = new HashMap<String,Object>();
			for(String columnName : columnNames)
			{
				row.put(columnName, r.get(columnName));
			}
			queryResult.add(row);
		}
		return queryResult;
	}

	@Override
	public int deleteValue ( String tableName, List<EARCriteria> criteries) throws Exception
	{
		Iterator it = null;
		Persistence per = EARInternalConfiguration.getPersistence();
		DeleteQueryImpl query = new DeleteQueryImpl(Table.getTable(tableName));
		Criteria combinedCriteria = null;
		// A null or empty list leaves the delete without criteria; unlike update and select, a
		// null value is passed straight into the comparison rather than turned into IS NULL.
		if ( criteries != null && ! criteries.isEmpty() )
		{
			for( EARCriteria entry : criteries )
			{
				Criteria c = new Criteria( Column.getColumn(tableName, entry.getColumn() ), entry.getCriteriaValue(), EARCriteria.getComparatorValue( entry.getComparator() ), false );
				combinedCriteria = combinedCriteria == null ? c : combinedCriteria.and( c );
			}
			query.setCriteria( combinedCriteria );
		}
		int count = per.delete(query);
		return count;
	}
}
