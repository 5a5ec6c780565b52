package com.zoho.onprem.fw.entity.converter.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.zoho.onprem.fw.entity.ConversionStrategy;
import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.ValueTransformer;
import com.zoho.onprem.fw.entity.converter.AbstractColumnConverter;
import com.zoho.onprem.fw.entity.converter.ConversionState;
import com.zoho.onprem.fw.entity.converter.ConverterParams;
import com.zoho.onprem.fw.entity.converter.ConverterUtils;
import com.zoho.onprem.fw.entity.converter.join.JoinColumnPair;
import com.zoho.onprem.fw.entity.converter.join.JoinParams;
import com.zoho.onprem.fw.entity.converter.join.JoinTable;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * DefaultSelectQueryConverter - A converter for entity-to-SelectQuery transformation that extends
 * the base AbstractColumnConverter to provide SelectQuery-specific functionality.
 * 
 * <p>This converter is responsible for transforming entity objects into SelectQuery objects
 * for database queries, handling:</p>
 * <ul>
 *   <li>Column mapping from entity fields to SelectQuery columns</li>
 *   <li>Join operations between related tables</li>
 *   <li>Table alias management for complex queries</li>
 * </ul>
 * 
 * <p>The converter uses a conversion state to track:</p>
 * <ul>
 *   <li>Previous join types for building join chains</li>
 *   <li>Table alias names for avoiding naming conflicts</li>
 *   <li>Alias-to-column mappings for field access</li>
 * </ul>
 * 
 * <p>It supports both single and multi-element joins, automatically building
 * the appropriate SELECT and JOIN clauses in the SelectQuery.</p>
 * 
 * @see AbstractColumnConverter
 * @see SelectQuery
 * @see ConversionStrategy
 * @see QueryConversionState
 */
abstract class DefaultSelectQueryConverter extends AbstractColumnConverter<DefaultSelectQueryConverter.QueryConversionState, SelectQuery> {

	/** Logger instance for logging select query conversion operations */
	private final static Logger LOGGER = Logger.getLogger(DefaultSelectQueryConverter.class.getName());

	/**
	 * QueryConversionState - State class for tracking conversion-specific data during
	 * the entity-to-SelectQuery conversion process.
	 * 
	 * <p>This state class maintains:</p>
	 * <ul>
	 *   <li>Previous join type for building join chains</li>
	 *   <li>Table alias name for the current conversion context</li>
	 *   <li>Mapping between field aliases and SelectQuery columns</li>
	 * </ul>
	 * 
	 * <p>The state is passed through the conversion chain to maintain
	 * context across nested conversions and join operations.</p>
	 */
	protected static class QueryConversionState extends ConversionState {

		/** The previous join type used in nested join operations */
		private Integer previousJoinType;
		/** The current table alias name for avoiding naming conflicts */
		private String tableAliasName;
		/** Mapping between field aliases and SelectQuery columns */
		private final Map<String, Column> aliasToColumnMap = new HashMap<>();

		/**
		 * Sets the previous join type for building join chains.
		 * 
		 * @param previousJoinType the join type to set
		 */
		private void setPreviousJoinType(Integer previousJoinType) {
			this.previousJoinType = previousJoinType;
		}
		
		/**
		 * Sets the current table alias name.
		 * 
		 * @param tableAliasName the table alias name to set
		 */
		private void setTableAliasName(String tableAliasName) {
			this.tableAliasName = tableAliasName;
		}

		/**
		 * Gets the previous join type.
		 * 
		 * @return the previous join type
		 */
		Integer getPreviousJoinType() {
			return this.previousJoinType;
		}

		/**
		 * Gets the current table alias name.
		 * 
		 * @return the table alias name
		 */
		String getTableAliasName() {
			return this.tableAliasName;
		}

		/**
		 * Gets the mapping between field aliases and SelectQuery columns.
		 * 
		 * @return the alias-to-column mapping
		 */
		Map<String, Column> getAliasToColumnMap() {
			// Returned live, not copied, so entries added through it stay in this state for the
			// rest of the conversion.
			return this.aliasToColumnMap;
		}
	}

	/**
	 * Returns the column value unchanged; no transformation is applied
	 * when building a SelectQuery.
	 * 
	 * @param columnType the type of the column
	 * @param valueTransformer the transformer (not used)
	 * @param tableName the source table name
	 * @param columnName the source column name
	 * @param columnValue the column value
	 * @return the column value unchanged
	 */
	@Override
	protected Object transformValue(@Nonnull final ColumnType columnType,
									@Nonnull final ValueTransformer valueTransformer,
									@Nonnull final String tableName,
									@Nonnull final String columnName,
									@Nonnull final Object columnValue) {
		// Default implementation returns the value unchanged
		return columnValue;
	}

	/**
	 * Handles the conversion of a column field by adding it to the SelectQuery's SELECT clause.
	 * 
	 * <p>This method adds the specified column to the SELECT clause of the SelectQuery,
	 * using the appropriate table name (either alias or actual table name).</p>
	 * 
	 * @param columnType the type of the column being processed
	 * @param sourceObject the source entity object
	 * @param colField the field being converted
	 * @param columnName the name of the column
	 * @param converterParams the current converter parameters
	 * @param skipIfNull whether to skip processing if the column value is null
	 */
	@Override
	protected void handleColumnField(@Nonnull final ColumnType columnType, 
									@Nonnull final Object sourceObject,
									@Nonnull final Field colField, 
									@Nonnull final String columnName,
									@Nonnull final ConverterParams<QueryConversionState, SelectQuery> converterParams, 
									final boolean skipIfNull) {
		// Get the conversion state which holds the table alias name
		QueryConversionState converterContext = converterParams.getConversionState();
		
		// Determine the table name to use: table alias name or actual table name
		String tableName = NullSafeExecutor.getOrDefault(converterContext.getTableAliasName(), converterParams.getActualTableName());
		
		// The alias is set only while a referenced entity is converted inside handleJoinColumn. At
		// the top level it is null and the actual table name is used. The field's value and
		// skipIfNull play no part: every column field is selected.
		LOGGER.log(Level.FINE, "Adding column {0} from table {1} to the SELECT clause of the SelectQuery", new Object[] { columnName, tableName });
		
		// Add the column to the SELECT clause
		addSelectColumn(converterContext, converterParams.getTarget(), tableName, columnName);
		
		LOGGER.log(Level.FINE, "Column field conversion completed successfully. Column: {0}, Table: {1}", new Object[] { columnName, tableName });
	}

	/**
	 * Handles conversion of a single-element join by adding all join columns to the SelectQuery.
	 * 
	 * <p>This method delegates to handleJoinColumnIfSelectAllowed to add the join columns
	 * if the select column filter allows it.</p>
	 * 
	 * @param converterParams the converter parameters
	 * @param joinParams the join parameters
	 * @throws Exception if processing fails
	 */
	@Override
	protected void handleSingleElJoin(@Nonnull final ConverterParams<QueryConversionState, SelectQuery> converterParams, @Nonnull final JoinParams joinParams) throws Exception {
		// Single- and multi-element joins build the same JOIN and SELECT clauses. How many
		// elements a join has only matters when rows are read back into entities.
		handleJoinColumnIfSelectAllowed(converterParams, joinParams);
	}

	/**
	 * Handles conversion of a multi-element join by adding all join columns to the SelectQuery.
	 * 
	 * <p>This method delegates to handleJoinColumnIfSelectAllowed to add the join columns
	 * if the select column filter allows it.</p>
	 * 
	 * @param converterParams the converter parameters
	 * @param joinParams the join parameters
	 * @throws Exception if processing fails
	 */
	@Override
	protected void handleMultiElJoin(@Nonnull final ConverterParams<QueryConversionState, SelectQuery> converterParams, @Nonnull final JoinParams joinParams) throws Exception {
		handleJoinColumnIfSelectAllowed(converterParams, joinParams);
	}

	/**
	 * Handles join column processing if select operations are allowed by the column filter.
	 * 
	 * <p>This method uses executeIfSelectAllowed to check if the current context
	 * allows select operations before processing the join columns.</p>
	 * 
	 * @param converterParams the converter parameters
	 * @param joinParams the join parameters
	 * @throws Exception if processing fails
	 */
	private void handleJoinColumnIfSelectAllowed(final ConverterParams<QueryConversionState, SelectQuery> converterParams, final JoinParams joinParams) throws Exception {
		// Execute join column processing only if select operations are allowed
		executeIfSelectAllowed(joinParams.getCascades(), () -> {
			handleJoinColumn(converterParams, joinParams);
		});
	}

	/**
	 * Handles the processing of join columns by building the appropriate JOIN clauses
	 * in the SelectQuery and recursively converting related entities.
	 * 
	 * <p>This method performs the following operations:</p>
	 * <ul>
	 *   <li>Creates join clauses between local and reference tables</li>
	 *   <li>Manages table aliases to avoid naming conflicts</li>
	 *   <li>Determines join types (INNER/LEFT) based on nullability and the previous join type</li>
	 *   <li>Recursively converts reference entities</li>
	 * </ul>
	 * 
	 * @param converterParams the converter parameters
	 * @param joinParams the join parameters
	 * @throws Exception if processing fails
	 */
	private void handleJoinColumn(final ConverterParams<QueryConversionState, SelectQuery> converterParams, final JoinParams joinParams) throws Exception {
		final Collection<JoinTable> joinTables = joinParams.getJoinTables();
		final SelectQuery selectQuery = converterParams.getTarget();
		final QueryConversionState conversionState = converterParams.getConversionState();
		
		LOGGER.log(Level.FINE, "Handling join columns. Entity Class: {0}", converterParams.getEntity().getClass().getSimpleName());
		
		// Get the local table name and its current alias
		final String localTableName = joinParams.getLocalTable();
		// With no alias set, as at the top level, the local table's own name qualifies its columns
		// and the join.
		final String localTableAliasName = NullSafeExecutor.getOrDefault(conversionState.getTableAliasName(), localTableName);
		
		// Determine join type: LEFT JOIN (1) if the previous join was LEFT or the join is nullable, INNER JOIN (2) otherwise
		final int joinType = (conversionState.getPreviousJoinType() != null && conversionState.previousJoinType == 1) ? 1 : (joinParams.isNullable() ? 1 : 2);
		
		// Save the previous join type for building join chains
		final Integer preJoinType = conversionState.getPreviousJoinType();
		// Set before the loop so the recursive convert calls see this join as their previous one.
		// The saved value is put back after the loop, so the caller's other joins are decided
		// against the caller's own join type, not this one.
		conversionState.setPreviousJoinType(joinType);

		// Process each join table
		for(final JoinTable joinTable : joinTables) {
			final Class<? extends Entity<?>> refEntityClass = joinTable.getEntityClass();
			final String refTableName = ConverterUtils.getTableName(refEntityClass);
			// An empty ref table name means the referenced table's own name doubles as its alias.
			// A non-empty one lets the same table appear under different names in one query.
			final String refTableAliasName = joinTable.getRefTableName().isEmpty() ? refTableName : joinTable.getRefTableName();
			
			LOGGER.log(Level.FINE, "Adding join clause to SelectQuery. Local Table: {0}, Reference Table: {1}, Join Type: {2}", new Object[] { localTableName, refTableAliasName, (joinType == 1) ? "LEFT JOIN" : "INNER JOIN" });
			
			// Collect join columns for the join clause
			final List<String> localColumns = new ArrayList<>();
			final List<String> refColumns = new ArrayList<>();

			// Process each join column pair and add columns to SELECT clause
			for(final JoinColumnPair joinColumnPair : joinTable.getJoinColumnPairs()) {
				// Local and reference columns are added in the same order, so position i of both
				// arrays forms one equality pair of the join.
				localColumns.add(joinColumnPair.getLocalColumn());
				refColumns.add(joinColumnPair.getRefColumn());
				
				// Add join columns to the SELECT clause
				addSelectColumn(conversionState, selectQuery, localTableAliasName, joinColumnPair.getLocalColumn());
				// Both sides of every pair are selected, so the fetched rows carry the values
				// EntityConverter.getCriteria reads from the parent row and matches against the
				// child table.
				addSelectColumn(conversionState, selectQuery, refTableAliasName, joinColumnPair.getRefColumn());
			}

			// Create and add the join clause to the SelectQuery
			final Join join = new Join(localTableName, refTableName, localColumns.toArray(new String[] {}), refColumns.toArray(new String[] {}), localTableAliasName, refTableAliasName, joinType);
			selectQuery.addJoin(join);

			// Create instance of the reference entity and recursively convert it
			final Entity<?> refEntity = ConverterUtils.newInstance(refEntityClass);
			LOGGER.log(Level.FINE, "Converting reference entity: {0}.", refEntity.getClass().getSimpleName());
			
			// Set the reference table alias and convert the reference entity
			conversionState.setTableAliasName(refTableAliasName);
			// The nested conversion qualifies its columns with the reference alias. Its own joins
			// run through this method again and take their local alias from this value.
			convert(refEntity, selectQuery);
			// Restored to the resolved local alias rather than the prior raw value. An alias that
			// was null becomes localTableName for the remaining join tables and fields.
			conversionState.setTableAliasName(localTableAliasName);
		}
		
		// Restore the previous join type for other join operations
		conversionState.setPreviousJoinType(preJoinType);

		LOGGER.log(Level.FINE, "Join column conversion completed successfully for entity: {0}.", converterParams.getEntity().getClass().getSimpleName());
	}

	/**
	 * Adds the given column of the given table or alias to the SelectQuery.
	 * 
	 * @param conversionState the current conversion state
	 * @param selectQuery the query to add the column to
	 * @param tableName the table or alias name
	 * @param columnName the column name
	 */
	abstract protected void addSelectColumn(@Nonnull final QueryConversionState conversionState,
											@Nonnull final SelectQuery selectQuery, 
											@Nonnull final String tableName, 
											@Nonnull final String columnName);

	/**
	 * Returns the conversion strategy for QUERY operations.
	 * 
	 * @return QUERY conversion strategy
	 */
	@Override
	@Nonnull
	protected ConversionStrategy getConversionStrategy() {
		return ConversionStrategy.QUERY;
	}

	/**
	 * Returns the class of the QueryConversionState for conversion state management.
	 * 
	 * @return QueryConversionState class
	 */
	@Override
	@Nonnull
	protected Class<QueryConversionState> conversionStateClass() {
		return QueryConversionState.class;
	}

}
