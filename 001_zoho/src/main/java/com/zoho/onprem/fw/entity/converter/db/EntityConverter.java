package com.zoho.onprem.fw.entity.converter.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.onprem.fw.entity.ConversionStrategy;
import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.converter.AbstractColumnConverter;
import com.zoho.onprem.fw.entity.converter.ConversionState;
import com.zoho.onprem.fw.entity.converter.ConverterParams;
import com.zoho.onprem.fw.entity.converter.ConverterUtils;
import com.zoho.onprem.fw.entity.converter.join.JoinColumnPair;
import com.zoho.onprem.fw.entity.converter.join.JoinParams;
import com.zoho.onprem.fw.entity.converter.join.JoinTable;
import com.zoho.onprem.fw.functions.ThrowableConsumer;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import org.jetbrains.annotations.NotNull;

/**
 * EntityConverter - A converter for database-to-entity transformation that extends
 * the base AbstractColumnConverter to provide database-specific functionality.
 * 
 * <p>This converter is responsible for transforming database rows (DataObject) into
 * entity objects, handling:</p>
 * <ul>
 *   <li>Column mapping from database columns to entity fields</li>
 *   <li>Join operations between related tables</li>
 *   <li>Value transformation during the conversion process</li>
 *   <li>Nested object conversion for joined entities</li>
 * </ul>
 * 
 * <p>The converter uses a conversion state to maintain context between field
 * conversions and join operations, ensuring proper handling of related data.</p>
 * 
 * @see AbstractColumnConverter
 * @see DataObject
 * @see ConversionStrategy
 */
final class EntityConverter extends AbstractColumnConverter<EntityConverter.EntityConversionState, DataObject> {

	/** Logger instance for logging entity conversion operations */
	private static final Logger LOGGER = Logger.getLogger(EntityConverter.class.getName());

	/** Singleton instance of EntityConverter */
	private static final EntityConverter INSTANCE = create();

	/** Thread-local storage for ID value mapping during conversion */
	private static final ThreadLocal<Map<String, Object>> ID_VALUE_MAP = new ThreadLocal<>();

	/** 
	 * EntityConversionState - State class for tracking conversion-specific data during
	 * the entity conversion process.
	 * 
	 * <p>This state class maintains the current row being processed, which is used
	 * for handling join operations and nested object conversions.</p>
	 */
	protected static class EntityConversionState extends ConversionState {

		/** The current row being processed during conversion */
		private Row currentRow;

		/**
		 * Sets the current row being processed.
		 * 
		 * @param currentRow the current database row
		 */
		private void setCurrentRow(Row currentRow) {
			this.currentRow = currentRow;
		}

		/**
		 * Gets the current row being processed.
		 * 
		 * @return the current database row
		 */
		private Row getCurrentRow() {
			return this.currentRow;
		}
	}
	
	/**
	 * Gets the singleton instance of EntityConverter with ID value mapping.
	 * 
	 * @param idValueMap the map containing ID column values for criteria building
	 * @return the EntityConverter instance
	 */
	static EntityConverter getInstance(@Nonnull final Map<String, Object> idValueMap) {
		// The map is held per thread because INSTANCE is shared. convert must run on this same
		// thread after this call, because getRow reads the map to locate the top-level row. The
		// map is stored, not copied.
		ID_VALUE_MAP.set(idValueMap);
		return INSTANCE;
	}
	
	/**
	 * Private method to get the singleton instance and clear ID value mapping.
	 * 
	 * @return the EntityConverter instance
	 */
	private static EntityConverter getInstance() {
		// Clears the calling thread's ID map. The nested conversion started from
		// processReferenceEntity gets its row from the conversion state instead.
		ID_VALUE_MAP.remove();
		return INSTANCE;
	}

	/**
	 * Handles conversion of column fields from database rows to entity fields.
	 * 
	 * @param columnType the type of column being processed
	 * @param sourceObject the source object containing the field
	 * @param columnField the field to be populated
	 * @param columnName the name of the column in the database
	 * @param converterParams the converter parameters containing conversion context
	 * @param skipIfNull whether to skip null values
	 * @throws Exception if conversion fails
	 */
	@Override
	protected void handleColumnField(@Nonnull final ColumnType columnType, 
									@Nonnull final Object sourceObject,
									@Nonnull final Field columnField, 
									@Nonnull final String columnName,
									@Nonnull final ConverterParams<EntityConversionState, DataObject> converterParams, 
									final boolean skipIfNull) throws Exception {
		// If no row is found, the field keeps whatever value it already had.
		NullSafeExecutor.acceptIfPresentSafely(getRow(converterParams),
				row -> _handleColumnField(columnType, sourceObject, columnField, columnName, converterParams, row));
	}

	/**
	 * Internal method to handle column field conversion.
	 * 
	 * @param columnType the type of column being processed
	 * @param parentObjectOfColumn the parent object containing the field
	 * @param columnField the field to be populated
	 * @param columnName the name of the column in the database
	 * @param converterParams the converter parameters
	 * @param row the database row containing the data
	 * @throws Exception if conversion fails
	 */
	private void _handleColumnField(final ColumnType columnType, 
									final Object parentObjectOfColumn,
									final Field columnField, final String columnName,
									final ConverterParams<EntityConversionState, DataObject> converterParams, 
									final Row row) throws Exception {
		
		LOGGER.log(Level.FINE, "Handling column field conversion for field: {0} in Object: {1}", 
				new Object[] { columnField.getName(), converterParams.getEntity().getClass().getSimpleName() });
		
		// Columns are read by name from the current row, which is the reference row during nested
		// conversions.
		final Object value = row.get(columnName);
		final Object transformedValue = transformValue(columnType, converterParams.getValueTransformer(), row.getTableName(), columnName, value);
		ConverterUtils.setValue(columnField, parentObjectOfColumn, transformedValue);
		
		LOGGER.log(Level.FINE, "Column field conversion completed successfully for field: {0} in Object: {1}",
				new Object[] { columnField.getName(), converterParams.getEntity().getClass().getSimpleName() });
	}

	/**
	 * Handles single-element join operations during database-to-entity conversion.
	 * 
	 * @param converterParams the converter parameters containing conversion context
	 * @param joinParams the join parameters defining the join relationship
	 * @throws Exception if conversion fails
	 */
	@Override
	protected void handleSingleElJoin(@Nonnull final ConverterParams<EntityConversionState, DataObject> converterParams, @Nonnull final JoinParams joinParams) throws Exception {
		// Execute join operation only if select operations are allowed by the column filter
		executeIfSelectAllowed(joinParams.getCascades(), () -> {
			final Field entityField = converterParams.getField();
			final DataObject dataObject = converterParams.getTarget();
			
			LOGGER.log(Level.FINE, "Handling single-element join operation for field: {0} in entity: {1}", 
					new Object[] { entityField.getName(), converterParams.getEntity().getClass().getSimpleName() });
			
			// Get the current row from the source data
			final Row currRow = getRow(converterParams);
			
			// Use the first join table present in the DataObject to find the matching reference row
			findJoinAndExecute(joinParams.getJoinTables(), converterParams, joinTable -> {
				// Only one reference row is taken. If none matches the criteria, the field is left
				// unchanged.
				NullSafeExecutor.acceptIfPresentSafely(dataObject.getRow(joinTable.getRefTableName(), getCriteria(joinTable, currRow)), refRow -> {
					final Class<? extends Entity<?>> refEntityClass = joinTable.getEntityClass();
					final Entity<?> refEntity = ConverterUtils.newInstance(refEntityClass);
					
					LOGGER.log(Level.FINE, "Processing single-element join for field: {0}", new Object[] { entityField.getName() });
					
					// Process the reference entity recursively
					processReferenceEntity(converterParams.getConversionState(), refRow, refEntity, dataObject);
					
					// Set the reference entity in the current entity
					final Entity<?> entity = converterParams.getEntity();
					ConverterUtils.setValue(entityField, entity, refEntity);
					
					LOGGER.log(Level.FINE, "Single-element join operation completed successfully for field: {0} in entity: {1}",
							new Object[] { entityField.getName(), entity.getClass().getSimpleName() });
				});
			});
		});
	}
	
	/**
	 * Finds the first join table that has rows in the DataObject and executes the consumer function for it.
	 * 
	 * @param joinTables collection of join tables to process
	 * @param converterParams the converter parameters
	 * @param consumer the function to execute for the matching join table
	 * @throws Exception if execution fails
	 */
	private void findJoinAndExecute(final Collection<JoinTable> joinTables, 
									final ConverterParams<EntityConversionState, DataObject> converterParams,
									final ThrowableConsumer<JoinTable> consumer) throws Exception {
		// Join tables are tried in collection order, and only the first with any rows in the
		// DataObject is used; the rest are skipped. The test is whether that table has rows at
		// all, not whether one matches the current parent. If none has rows, the consumer never
		// runs and the field keeps its value.
		for (final JoinTable joinTable : joinTables) {
			final DataObject dataObject = converterParams.getTarget();
			final String refTableAliasName = joinTable.getRefTableName();
			final int size = dataObject.size(refTableAliasName);
			if (0 < size) {
				LOGGER.log(Level.FINE, "Found join table {0} in DataObject", joinTable.getRefTableName());
				consumer.accept(joinTable);
				break;
			}
		}
	}

	/**
	 * Handles multi-element join operations during database-to-entity conversion.
	 * 
	 * @param converterParams the converter parameters containing conversion context
	 * @param joinParams the join parameters defining the join relationship
	 * @throws Exception if conversion fails
	 */
	@Override
	protected void handleMultiElJoin(@Nonnull final ConverterParams<EntityConversionState, DataObject> converterParams, @Nonnull final JoinParams joinParams) throws Exception {
		// Execute join operation only if select operations are allowed by the column filter
		executeIfSelectAllowed(joinParams.getCascades(), () -> {
			final Field entityField = converterParams.getField();
			
			LOGGER.log(Level.FINE, "Handling multi-element join operation for field: {0} in entity: {1}",
					new Object[] { entityField.getName(), converterParams.getEntity().getClass().getSimpleName() });
			
			findJoinAndExecute(joinParams.getJoinTables(), converterParams, joinTable -> {
				final Class<? extends Entity<?>> refEntityClass = joinTable.getEntityClass();
				final DataObject dataObject = converterParams.getTarget();
				
				LOGGER.log(Level.FINE, "Processing multi-element join for field: {0}.", entityField.getName());
				
				// Get the current row from the source data
				final Row currRow = getRow(converterParams);

				// Process each reference entity for the current row
				final List<Entity<?>> refEntities = new ArrayList<>();
				// Rows are matched by the current row's local column values. Each matched row
				// becomes one new entity, converted in iteration order.
				final Iterator<Row> refRows = dataObject.getRows(joinTable.getRefTableName(), getCriteria(joinTable, currRow));
				// With no match, refEntities stays empty and the field is set to null, not to an
				// empty list, which replaces any earlier value.
				while (refRows.hasNext()) {
					final Row refRow = refRows.next();
					final Entity<?> refEntity = ConverterUtils.newInstance(refEntityClass);
					processReferenceEntity(converterParams.getConversionState(), refRow, refEntity, dataObject);
					refEntities.add(refEntity);
				}
				
				// Set the list of reference entities in the current entity
				ConverterUtils.setValue(entityField, converterParams.getEntity(), refEntities.isEmpty() ? null : refEntities);
				
				LOGGER.log(Level.FINE, "Multi-element join operation completed successfully for field: {0} in entity: {1}",
						new Object[] { entityField.getName(), converterParams.getEntity().getClass().getSimpleName() });
			});
		});
	}

	/**
	 * Builds criteria for joining tables based on the current row and join configuration.
	 * 
	 * @param joinTable the join table configuration
	 * @param currRow the current row data
	 * @return criteria for the join operation
	 */
	private Criteria getCriteria(final JoinTable joinTable, final Row currRow) {
		// Each join column pair adds an equality between the reference column, qualified by the
		// reference alias, and the parent row's local column value. The pairs are ANDed. A join
		// table with no pairs yields null.
		Criteria criteria = null;
		
		// Build criteria from join column pairs
		for (final JoinColumnPair joinColumnPair : joinTable.getJoinColumnPairs()) {
			final Object localValue = currRow.get(joinColumnPair.getLocalColumn());
			final String refColumn = joinColumnPair.getRefColumn();
			final Column column = Column.getColumn(joinTable.getRefTableName(), refColumn);
			
			// Combine criteria with AND operator
			if (Objects.isNull(criteria)) {
				criteria = new Criteria(column, localValue, QueryConstants.EQUAL);
			} else {
				criteria = criteria.and(column, localValue, QueryConstants.EQUAL);
			}
		}
		
		return criteria;
	}
	
	/**
	 * Processes a reference entity by recursively converting it and updating the conversion state.
	 * 
	 * @param conversionState the current conversion state
	 * @param refRow the reference row data
	 * @param refEntity the reference entity to populate
	 * @param dataObject the data object containing the reference data
	 * @throws Exception if conversion fails
	 */
	private void processReferenceEntity(final EntityConversionState conversionState, final Row refRow, final Entity<?> refEntity, final DataObject dataObject) throws Exception {
		// Save current row and set the reference row for recursive conversion
		final Row current = conversionState.getCurrentRow();
		// With the reference row in place, getRow in the nested conversion returns it instead of
		// looking up the top-level row. getInstance() below also clears the ID map, so the nested
		// conversion must not need it.
		conversionState.setCurrentRow(refRow);
		
		// Recursively convert the reference entity
		getInstance().convert(refEntity, dataObject);
		
		// postConversion clears the current row at the end of each conversion. The parent row is
		// put back below so the parent's remaining fields and joins read from it again.
		LOGGER.log(Level.FINE, "Reference entity conversion completed successfully. Entity: {0}", refEntity.getClass().getSimpleName());
		
		// Restore the previous current row
		conversionState.setCurrentRow(current);
	}

	/**
	 * Gets the current row, looking it up in the DataObject by the ID value map if none is set yet.
	 * 
	 * @param converterParams the converter parameters
	 * @return the current row, or null if not found
	 * @throws Exception if row retrieval fails
	 */
	private Row getRow(final ConverterParams<EntityConversionState, DataObject> converterParams) throws Exception {
		final EntityConversionState conversionState = converterParams.getConversionState();
		// A row already held in the state is used as is. The ID lookup only runs before the
		// top-level entity's row is known, and its result is stored so later fields reuse it.
		return NullSafeExecutor.orElseGetSafely(conversionState.getCurrentRow(), () -> {
			final String tableName = converterParams.getActualTableName();
			final Map<String, Object> value = ID_VALUE_MAP.get();
			// The ID map keys are column names of the entity's own table, each matched by equality
			// and ANDed together. If getInstance(map) has not set a map on this thread, the null
			// map throws NullPointerException here.
			final Criteria criteria = DbConversionUtils.buildCriteriaFromColumnValueMap(tableName, value);
			final Row row = converterParams.getTarget().getRow(tableName, criteria);
			conversionState.setCurrentRow(row);
			return row;
		});
	}

	/**
	 * Returns the conversion strategy for database-to-entity conversion.
	 * 
	 * @return the DATABASE_TO_ENTITY conversion strategy
	 */
	@Override
	@Nonnull
	protected ConversionStrategy getConversionStrategy() {
		return ConversionStrategy.DATABASE_TO_ENTITY;
	}
	
	/**
	 * Performs post-conversion cleanup operations.
	 * 
	 * @param conversionState the current conversion state
	 * @param entity the entity being converted
	 * @param dataObject the data object containing the source data
	 */
	@Override
	protected void postConversion(@Nonnull final EntityConversionState conversionState, @Nonnull final Entity<?> entity, @Nonnull final DataObject dataObject) {
		// Clear the current row reference
		conversionState.setCurrentRow(null);
		
		// Remove ID value mapping when the conversion at position 1 completes
		if (getCurrentPos() == 1) {
			// Conversions at any other position leave the thread's ID map in place.
			ID_VALUE_MAP.remove();
		}
	}
	
	/**
	 * Handles conversion failure by clearing the ID value mapping.
	 * 
	 * @param conversionState the current conversion state
	 * @param entity the entity being converted
	 * @param target the target data object
	 */
	@Override
	protected void onFail(@NotNull EntityConversionState conversionState, @NotNull Entity<?> entity, @NotNull DataObject target) {
		// Remove ID value mapping on conversion failure
		ID_VALUE_MAP.remove();
	}

	/**
	 * Returns the class type for the conversion state.
	 * 
	 * @return the EntityConversionState class
	 */
	@Override
	@Nonnull
	protected Class<EntityConversionState> conversionStateClass() {
		return EntityConversionState.class;
	}

	/**
	 * Private constructor to enforce singleton pattern.
	 */
	private EntityConverter() {
	}

	/**
	 * Creates a new EntityConverter instance.
	 * 
	 * @return a new EntityConverter instance
	 */
	private static EntityConverter create() {
		return new EntityConverter();
	}
}
