package com.zoho.onprem.fw.entity.converter.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * Utility class for database-related conversions and operations.
 * 
 * This class provides static utility methods for handling database operations
 * such as generating current time values, extracting column values from rows,
 * and building criteria. These methods are used by the entity-database conversion
 * framework to perform common database-related tasks.
 * 
 * The class has a private constructor to prevent instantiation.
 * 
 */
class DbConversionUtils {
	
	/** Logger instance for logging database conversion utility operations */
	private static final Logger LOGGER = Logger.getLogger(DbConversionUtils.class.getName());
	
	/**
	 * Generates the current time value for a given field based on its type.
	 * 
	 * Supported types:
	 * - Long/long: Returns current time in milliseconds
	 * - Timestamp: Returns current timestamp
	 * - Date: Returns current date
	 * 
	 * @param field the field for which to generate current time
	 * @return the current time value appropriate for the field type
	 * @throws IllegalArgumentException if the field type is not supported
	 */
	public static Object generateCurrentTimeForField(@Nonnull final Field field) {
		// Types are matched by identity, not by assignability. A field declared as a subclass of
		// Date, such as java.sql.Date, matches none of these branches and fails below. With ==,
		// testing Timestamp before Date does not change the result.
		if(field.getType() == Long.class || field.getType() == long.class) {
			// Returned boxed as Long for both the wrapper and the primitive field type.
			return System.currentTimeMillis();
		} else if(field.getType() == Timestamp.class) {
			return new Timestamp(System.currentTimeMillis());
		} else if(field.getType() == Date.class) {
			return new Date(System.currentTimeMillis());
		}
		throw new IllegalArgumentException("Unsupported type for current time: " + field.getType().getName());
	}
	
	/**
	 * Extracts column values from a Row and creates a map of column name to value.
	 * 
	 * @param columnNames set of column names to extract
	 * @param row the database row to extract values from
	 * @return a map containing column names and their corresponding values
	 */
	public static Map<String, Object> extractColumnValuesMap(@Nonnull final Set<String> columnNames, @Nonnull final Row row) {
		// Every requested name gets a key, even when the row gives null for it. An empty set gives
		// an empty map.
		final Map<String, Object> columnValueMap = new HashMap<>();
		columnNames.forEach(columnName -> {
			columnValueMap.put(columnName, row.get(columnName));
		});
		return columnValueMap;
	}
	
	/**
	 * Extracts column values from multiple Row objects and creates a map of column name to values list.
	 * 
	 * @param columnNames set of column names to extract
	 * @param rows collection of database rows to extract values from
	 * @return a map containing column names and their corresponding values list
	 */
	public static Map<String, List<Object>> extractColumnValueListMap(@Nonnull final Set<String> columnNames, @Nonnull final Collection<Row> rows) {
		// Keys are only created inside the row loop. An empty rows collection therefore gives an
		// empty map, not empty lists, and buildCriteriaFromColumnListMap then returns null.
		final Map<String, List<Object>> columnValueSetMap = new HashMap<>();
		
		columnNames.forEach(columnName -> {
			// Lists are aligned by position: index i of every list comes from the same row, in the
			// collection's iteration order, and duplicates are kept. Example: rows {ID=1, NAME=a}
			// and {ID=2, NAME=b} give ID=[1, 2] and NAME=[a, b].
			rows.forEach(row -> columnValueSetMap.computeIfAbsent(columnName, k -> new ArrayList<>()).add(row.get(columnName)));
		});
		
		return columnValueSetMap;
	}
	
	/**
	 * Builds a Criteria object from a map of column names to value lists.
	 * 
	 * This method creates a compound criteria, combined with AND, where each column
	 * must match one of the values in its corresponding list (comparison type 8).
	 * 
	 * @param tableOrAliasName the table or alias name to use in the criteria
	 * @param columnNameValuesMap map of column names to lists of values
	 * @return a Criteria object representing the conditions, or null if the map is empty
	 */
	public static Criteria buildCriteriaFromColumnListMap(@Nonnull final String tableOrAliasName,
														  @Nonnull final Map<String, List<Object>> columnNameValuesMap) {
		Criteria criteria = null;
		// Conditions follow the map's iteration order. The first starts the chain and each later
		// one is ANDed to it. An empty map leaves criteria null. A null value list throws
		// NullPointerException at toArray.
		for(final Map.Entry<String, List<Object>> entry : columnNameValuesMap.entrySet()) {
			final String columnName = entry.getKey();
			final List<Object> columnValue = entry.getValue();
			criteria = Objects.isNull(criteria) ? new Criteria(Column.getColumn(tableOrAliasName, columnName), columnValue.toArray(), QueryConstants.IN) :
					criteria.and(new Criteria(Column.getColumn(tableOrAliasName, columnName), columnValue.toArray(), 8));
		}
		LOGGER.log(Level.FINE, "Extracted criteria from ID map: {0}", criteria);
		return criteria;
	}
	
	/**
	 * Builds a Criteria object from a map of column names to values.
	 * 
	 * This method creates a compound criteria, combined with AND, where each column
	 * is compared with its corresponding value (comparison type 0).
	 * 
	 * @param tableOrAliasName the table or alias name to use in the criteria
	 * @param columnNameValuesMap map of column names to their values
	 * @return a Criteria object representing the conditions, or null if the map is empty
	 */
	public static Criteria buildCriteriaFromColumnValueMap(@Nonnull final String tableOrAliasName,
														   @Nonnull final Map<String, Object> columnNameValuesMap) {
		Criteria criteria = null;
		// Same chaining as above, with one value per column. An empty map returns null, which
		// EntityConverter.getRow passes on to DataObject.getRow.
		for(final Map.Entry<String, Object> entry : columnNameValuesMap.entrySet()) {
			final String columnName = entry.getKey();
			final Object columnValue = entry.getValue();
			criteria = Objects.isNull(criteria) ? new Criteria(Column.getColumn(tableOrAliasName, columnName), columnValue, QueryConstants.EQUAL) :
					criteria.and(new Criteria(Column.getColumn(tableOrAliasName, columnName), columnValue, 0));
		}
		LOGGER.log(Level.FINE, "Extracted criteria from ID map: {0}", criteria);
		return criteria;
	}
	
	/**
	 * Private constructor to prevent instantiation.
	 * 
	 * This class has only static methods, so it should not be instantiated.
	 */
	private DbConversionUtils() {
	}
}
