/*
 * Turns an Entity graph into rows of a DataObject, one row per entity, writing field values into
 * columns and linking parent and child rows through their configured join columns. The base
 * converter calls preConversion, then handleColumnField and the join handlers, then postConversion
 * for each entity. Join handlers convert child entities recursively through convert.
 * DOConversionState carries the current entity's RowJoinParams and its parent's RowJoinParams, and
 * processReferenceEntity saves and restores both around each child so that the parent's row stays
 * current afterwards. When delete cascades are allowed, child rows left out of the entity's
 * collections are removed from the DataObject before the children are written.
 */
package com.zoho.onprem.fw.entity.converter.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.onprem.fw.entity.ConversionStrategy;
import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.ValueTransformer;
import com.zoho.onprem.fw.entity.annotation.AnnotationUtils;
import com.zoho.onprem.fw.entity.converter.AbstractColumnConverter;
import com.zoho.onprem.fw.entity.converter.ConversionState;
import com.zoho.onprem.fw.entity.converter.ConverterParams;
import com.zoho.onprem.fw.entity.converter.ConverterUtils;
import com.zoho.onprem.fw.entity.converter.join.JoinColumnPair;
import com.zoho.onprem.fw.entity.converter.join.JoinParams;
import com.zoho.onprem.fw.entity.converter.join.JoinTable;
import com.zoho.onprem.fw.entity.errorcode.EntityErrorCodes;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * The {@code DOConverter} class is responsible for converting {@link com.zoho.onprem.fw.entity.Entity} objects into
 * {@link com.adventnet.persistence.DataObject} instances, using metadata-driven mapping, support for both single (one-to-one)
 * and multi (one-to-many) joins, and delete cascade handling based on configured conditions.
 *
 */
final class DOConverter extends AbstractColumnConverter<DOConverter.DOConversionState, DataObject> {

    private static final Logger LOGGER = Logger.getLogger(DOConverter.class.getName());

    /**
     * Single shared instance handed out by INSTANCE(); the constructor is private, so
     * per-conversion data lives in DOConversionState rather than in this object.
     */
    private static final DOConverter INSTANCE = DOConverter.create();

    /**
     * Starts a fresh row context for the entity about to be converted, and for nested entities
     * copies join key values between the parent's row and this entity's new row.
     */
    @Override
    protected void preConversion(@Nonnull DOConverter.DOConversionState conversionState, @Nonnull Entity<?> entity, @Nonnull DataObject dataObject) throws Exception {
        // Without clearing, getRowJoinParams would return the previous entity's row and this
        // entity's columns would be written into it.
        conversionState.setCurrentRowJoinParams(null);
        // When getCurrentPos() is greater than 1, previousRowJoinParams holds the parent set by
        // processReferenceEntity. Calling getRowJoinParams here also creates the child row, and
        // its table alias comes from the parent's refTable.
        if (1 < this.getCurrentPos()) {
            this.updateJoinValue(dataObject, conversionState.getPreviousRowJoinParams(), this.getRowJoinParams(conversionState, entity, dataObject));
        }
    }

    /**
     * Writes one field's value into the current entity's row after passing it through the value
     * transformer. A null result becomes an explicit null only for REGULAR columns with skipIfNull
     * false; in every other case the row keeps whatever value it already had.
     */
    @Override
    protected void handleColumnField(@Nonnull ColumnType columnType, @Nonnull Object sourceObject, @Nonnull Field columnField, @Nonnull String columnName, @Nonnull ConverterParams<DOConverter.DOConversionState, DataObject> converterParams, boolean skipIfNull) throws Exception {
        Entity<?> entity = converterParams.getEntity();

        // Creates and caches the row on first use, either by looking it up by id or by building a
        // new one, so every column of one entity lands in the same Row.
        Row currentRow = this.getRowJoinParams(converterParams.getConversionState(), entity, converterParams.getTarget()).getRow();

        Object columnValue = this.getColumnValue(converterParams, columnField, currentRow, sourceObject);
        ValueTransformer valueTransformer = converterParams.getValueTransformer();

        LOGGER.log(Level.FINE, "Handling column. ColumnName: {0}", columnName);

        Object transformedValue = transformValue(columnType, valueTransformer, currentRow.getTableName(), columnName, columnValue);

        // transformedValue is null here in 2 places, either the value was null from start
        // or the value we set by transformValue is null
        // so we are considering both of those cases here.
        if (Objects.isNull(transformedValue)) {
            // For example, a REGULAR column with skipIfNull false clears a stored value, while the
            // same null with skipIfNull true leaves an existing row's value untouched.
            if (columnType == ColumnType.REGULAR && !skipIfNull) {
                currentRow.set(columnName, null);
                LOGGER.log(Level.FINE, "Column value set to null in the current row. ColumnName: {0}", columnName);
            } else {
                LOGGER.log(Level.FINE, "Ignored null value for column {0} (table={1}); " + "write skipped because columnType={2} or skipIfNull={3}", new Object[]{columnName, currentRow.getTableName(), columnType, skipIfNull});
            }

        } else {
            currentRow.set(columnName, transformedValue);
            LOGGER.log(Level.FINE, "Column value successfully set in the current row. ColumnName: {0}", columnName);
        }
    }

    /**
     * Because && binds tighter than ||, a modified-time field is stamped with the current time on
     * every conversion. A created-time field is stamped only while the row is not yet in the
     * DataObject, so an existing row keeps its original creation time. All other fields are read
     * from the source object.
     */
    private Object getColumnValue(ConverterParams<DOConverter.DOConversionState, DataObject> converterParams, Field columnField, Row row, Object sourceObject) throws Exception {
        Object value;

        if (AnnotationUtils.isModifiedTime(columnField) || AnnotationUtils.isCreatedTime(columnField) && Objects.isNull(converterParams.getTarget().findRow(row))) {
            value = DbConversionUtils.generateCurrentTimeForField(columnField);
        } else {
            value = ConverterUtils.getValue(columnField, sourceObject);
        }
        return value;
    }

    /**
     * Treats a one-to-one reference as a list of zero or one element, so that deletion and
     * persistence share the collection-based code used for one-to-many joins.
     */
    @Override
    protected void handleSingleElJoin(@Nonnull ConverterParams<DOConverter.DOConversionState, DataObject> converterParams, @Nonnull JoinParams joinParams) throws Exception {
        Entity<?> entity = converterParams.getEntity();
        Field refField = converterParams.getField();
        final Object refEntityObj = ConverterUtils.getValue(refField, entity);
        // An empty list tells handleDeletedRecords that the reference was removed, which sends it
        // into deleteEntireRecords.
        List<?> refEntityList = refEntityObj != null ? List.of(refEntityObj) : List.of();

        // Deletion runs before the children are converted, so the delete criteria act on the rows
        // already held in the DataObject rather than on rows added in this pass.
        this.handleDeletedRecordsIfDeleteAllowed(converterParams, joinParams, refEntityList);

        executeIfPersistAllowed(joinParams.getCascades(), () -> {
            LOGGER.log(Level.FINE, "Handling single-element join operation for entity: {0} and reference field: {1}", new Object[]{entity.getClass().getSimpleName(), refField.getName()});

            NullSafeExecutor.acceptIfPresentSafely(refEntityObj, (nonNullRefEntityObj) -> {
                Class<?> refEntityClass = nonNullRefEntityObj.getClass();
                try {
                    this.processReferenceEntity(converterParams, joinParams, refEntityClass, refEntityList);
                } catch (Throwable e) {
                    // sneakyThrow lets the checked exception from processReferenceEntity escape
                    // the lambda unchanged instead of wrapping it.
                    throw sneakyThrow(e);
                }
            });
        });
    }

    /**
     * Converts every entity in a collection-valued reference. All elements are written using the
     * join table chosen by the class of the first element.
     */
    @Override
    protected void handleMultiElJoin(@Nonnull ConverterParams<DOConverter.DOConversionState, DataObject> converterParams, @Nonnull JoinParams joinParams) throws Exception {
        Entity<?> entity = converterParams.getEntity();
        Field refField = converterParams.getField();
        // A null field becomes an empty list, which handleDeletedRecords treats the same way as a
        // collection with no entries.
        Collection<?> refEntities = (Collection)NullSafeExecutor.tryGet(ConverterUtils.getValue(refField, entity), (refEntityObj) -> {
            return (Collection)ConverterUtils.typecastAndGet(Collection.class, refEntityObj);
        }).orElse(List.of());


        this.handleDeletedRecordsIfDeleteAllowed(converterParams, joinParams, refEntities);

        executeIfPersistAllowed(joinParams.getCascades(), () -> {
            LOGGER.log(Level.FINE, "Handling multi-element join operation for entity: {0} and reference field: {1}", new Object[]{entity.getClass().getSimpleName(), refField.getName()});

            // Only the first element is looked at here, to get the class that
            // findJoinTableForRefEntity matches against; processReferenceEntity then iterates the
            // whole collection.
            NullSafeExecutor.acceptIfPresentSafely(NullSafeExecutor.tryGet(refEntities, (nonNullRefEntities) -> {
                return (Object)nonNullRefEntities.stream().findFirst().orElse(null);
            }).orElse((Object) null), (refEntity) -> {
                Class<?> refEntityClass = refEntity.getClass();
                try {
                    this.processReferenceEntity(converterParams, joinParams, refEntityClass, refEntities);
                } catch (Throwable e) {
                    throw sneakyThrow(e);
                }
            });
        });
    }

    /**
     * Records the join on the parent's RowJoinParams and then converts each child recursively. The
     * child's table alias (getTableName) and the join-value copying (updateJoinValue) both read
     * joinParams and refTable from that parent entry.
     */
    private void processReferenceEntity(ConverterParams<DOConverter.DOConversionState, DataObject> converterParams, JoinParams joinParams, Class<?> refEntityClass, Collection<?> refEntities) throws Exception {
        JoinTable joinTable = this.findJoinTableForRefEntity(joinParams, refEntityClass);
        DOConverter.DOConversionState conversionState = converterParams.getConversionState();
        DOConverter.RowJoinParams rowJoinParams = this.getRowJoinParams(conversionState, converterParams.getEntity(), converterParams.getTarget());
        rowJoinParams.setJoinParams(joinParams);
        rowJoinParams.setRefTable(joinTable);

        // Each child is cast to Entity, so an element that is not an Entity fails here.
        for (Object refEntityObj : refEntities) {
            Entity<?> refEntity = (Entity)ConverterUtils.typecastAndGet(Entity.class, refEntityObj);
            // Saves both state slots and makes the parent the child's previous entry.
            // preConversion then clears the current slot, so the child gets its own row.
            DOConverter.RowJoinParams previous = conversionState.getPreviousRowJoinParams();
            DOConverter.RowJoinParams current = conversionState.getCurrentRowJoinParams();
            conversionState.setPreviousRowJoinParams(current);

            LOGGER.log(Level.FINE, "Processing reference entity: {0} for conversion", refEntity.getClass().getSimpleName());
            this.convert(refEntity, converterParams.getTarget(), converterParams.getValueTransformer());
            LOGGER.log(Level.FINE, "Reference entity conversion completed successfully. Reference Entity: {0}", refEntity.getClass().getSimpleName());

            // Restores the parent as current and the grandparent as previous. postConversion of
            // the child sets previous to null, and without this restore the parent's remaining
            // columns and joins would lose their context.
            conversionState.setCurrentRowJoinParams(current);
            conversionState.setPreviousRowJoinParams(previous);
        }

        LOGGER.log(Level.FINE, "Join operation completed successfully for entity: {0}", converterParams.getEntity().getClass().getSimpleName());
    }

    /**
     * Runs handleDeletedRecords only when the join's cascades permit deletes.
     */
    private void handleDeletedRecordsIfDeleteAllowed(ConverterParams<DOConverter.DOConversionState, DataObject> converterParams, JoinParams joinParams, Collection<?> refEntityList) throws Exception {
        executeIfDeleteAllowed(joinParams.getCascades(), () -> {
            this.handleDeletedRecords(converterParams, joinParams, refEntityList);
        });
    }

    /**
     * Removes child rows that are no longer referenced. A parent row that is not yet in the
     * DataObject has no stored children, so nothing is done for it.
     */
    private void handleDeletedRecords(ConverterParams<DOConverter.DOConversionState, DataObject> converterParams, JoinParams joinParams, Collection<?> refEntityList) throws Exception {
        Entity<?> entity = converterParams.getEntity();
        DataObject dataObject = converterParams.getTarget();
        DOConverter.DOConversionState conversionState = converterParams.getConversionState();
        DOConverter.RowJoinParams rowJoinParams = this.getRowJoinParams(conversionState, entity, dataObject);
        Row currentRow = rowJoinParams.getRow();

        if (Objects.nonNull(dataObject.findRow(currentRow))) {
            // Null entries are skipped. The first non-null entry decides whether there is anything
            // left to keep and which join table applies.
            Object refEntityObj = refEntityList.stream().filter(Objects::nonNull).findFirst().orElse(null);
            if (Objects.isNull(refEntityObj)) {
                // No remaining child means every row linked to this parent in the join's table is
                // deleted.
                this.deleteEntireRecords(conversionState, joinParams, dataObject, entity);
            } else {
                Class<? extends Entity<?>> castedClass = (Class<? extends Entity<?>>) refEntityObj.getClass();
                this.deleteRowsNotInReferenceList(conversionState, joinParams, dataObject, entity, castedClass, refEntityList);
            }
        }
    }

    /**
     * Deletes all rows linked to the parent in the first join table whose reference table is
     * present in the DataObject. The break means at most one table is purged even when several
     * join tables are configured.
     */
    private void deleteEntireRecords(DOConverter.DOConversionState conversionState, JoinParams joinParams, DataObject dataObject, Entity<?> entity) throws Exception {

        for (JoinTable joinTable : joinParams.getJoinTables()) {
            String refTableName = joinTable.getRefTableName();
            if (dataObject.containsTable(refTableName)) {
                LOGGER.log(Level.FINE, "Deleting entire records from table: {0}", new Object[]{refTableName});

                Criteria deleteCriteria = this.generateDeleteCriteriaByJoinColumns(conversionState, joinTable, refTableName, entity, dataObject);
                this.deleteRows(dataObject, refTableName, deleteCriteria, joinTable.isDeleteRecursively());
                break;
            }
        }


    }

    /**
     * ANDs one equality per join column pair, comparing the reference column with the parent row's
     * local value. For example, pairs DEPT_ID to DEPT_ID and ORG_ID to ORG_ID, with local values 5
     * and 9, give DEPT_ID = 5 AND ORG_ID = 9 on the reference table. If the pair list is empty,
     * the result stays null.
     */
    private Criteria generateDeleteCriteriaByJoinColumns(DOConverter.DOConversionState conversionState, JoinTable joinTable, String refTableName, Entity<?> entity, DataObject dataObject) throws Exception {
        Criteria deleteCriteria = null;

        for (JoinColumnPair jColPair : joinTable.getJoinColumnPairs()) {
            Object localRef = this.getRowJoinParams(conversionState, entity, dataObject).getRow().get(jColPair.getLocalColumn());
            // A null local key cannot identify the children, so the conversion fails instead of
            // building a criterion on null.
            if (Objects.isNull(localRef)) {
                throw EntityErrorCodes.ENTITY_NULL_VALUE_IN_JOIN_COLUMN.getError("Null value found in local join column: " + jColPair.getLocalColumn() + " of entity: " + entity.getClass().getSimpleName());
            }

            Column refColumn = Column.getColumn(refTableName, jColPair.getRefColumn());
            Criteria newCriteria = new Criteria(refColumn, localRef, QueryConstants.EQUAL);
            deleteCriteria = Objects.isNull(deleteCriteria) ? newCriteria : deleteCriteria.and(newCriteria);
        }

        return deleteCriteria;
    }

    /**
     * Recursive deletion goes through deleteRows; otherwise deleteRowsIgnoreFK is used, as chosen
     * by the join table's isDeleteRecursively flag.
     */
    private void deleteRows(DataObject dataObject, String tableOrAliasName, Criteria deleteCriteria, boolean deleteRecursively) throws Exception {
        if (deleteRecursively) {
            LOGGER.log(Level.FINE, "Deleting rows recursively from table: {0} with criteria: {1}", new Object[]{tableOrAliasName, deleteCriteria});
            dataObject.deleteRows(tableOrAliasName, deleteCriteria);
        } else {
            LOGGER.log(Level.FINE, "Deleting rows ignoring foreign key constraints from table: {0} with criteria: {1}", new Object[]{tableOrAliasName, deleteCriteria});
            dataObject.deleteRowsIgnoreFK(tableOrAliasName, deleteCriteria);
        }

    }

    /**
     * Keeps the children whose ids appear in the reference list and deletes the parent's other
     * children in the join table. The ids are gathered only after the children's join columns have
     * been checked against the parent's keys.
     */
    private void deleteRowsNotInReferenceList(DOConverter.DOConversionState conversionState, JoinParams joinParams, DataObject dataObject, Entity<?> entity, Class<? extends Entity<?>> refEntityClass, Collection<?> refEntityList) throws Exception {
        JoinTable joinTable = this.findJoinTableForRefEntity(joinParams, refEntityClass);
        String refTableName = joinTable.getRefTableName();
        // If the reference table was never loaded into the DataObject, there are no rows to
        // delete.
        if (!dataObject.containsTable(refTableName)) {
            LOGGER.log(Level.FINE, "DataObject does not contain table: {0}; skipping deleteRowsNotInReferenceList", new Object[]{refTableName});
        } else {
            LOGGER.log(Level.FINE, "Evaluating rows to delete (not present in reference list) for table: {0}", new Object[]{refTableName});

            Map<String, Object> referenceColumnValueMap =  this.buildReferenceColumnValueMap(conversionState, joinTable, entity, dataObject);
            Set<?> refEntityIds = this.extractRefEntityIds(refEntityList, referenceColumnValueMap, refTableName, refEntityClass);
            // An empty set happens when every child lacks an id, for example children that were
            // never stored; then no existing row is kept and all of the parent's children are
            // deleted.
            if (refEntityIds.isEmpty()) {
                LOGGER.log(Level.FINE, "No referenced child IDs found; deleting all rows for table: {0}", new Object[]{refTableName});
                this.deleteRows(dataObject, refTableName, this.generateDeleteCriteriaByJoinColumns(conversionState, joinTable, refTableName, entity, dataObject), joinTable.isDeleteRecursively());
            } else {
                Criteria baseDeleteCriteria = this.generateDeleteCriteriaByJoinColumns(conversionState, joinTable, refTableName, entity, dataObject);
                Criteria idCriteria = IdColumnUtils.extractCriteriaFromIds(refEntityClass, refTableName, refEntityIds);
                // For example, with parent key DEPT_ID 5, stored children 3, 7 and 8, and list ids
                // {3, 7}, the criteria NOT(id in {3,7}) AND DEPT_ID = 5 delete only row 8.
                Criteria deleteCriteria = idCriteria.negate().and(baseDeleteCriteria);
                LOGGER.log(Level.FINE, "Deleting {0} orphan child row(s) from table: {1}", new Object[]{refEntityIds.size(), refTableName});
                this.deleteRows(dataObject, refTableName, deleteCriteria, joinTable.isDeleteRecursively());
            }
        }
    }

    /**
     * Matches on exact class equality and returns the first hit. A subclass of a configured entity
     * class finds no JoinTable and raises an invalid-join-configuration error.
     */
    private JoinTable findJoinTableForRefEntity(JoinParams joinParams, Class<?> refEntityClass) throws Exception {
        for (JoinTable joinTable : joinParams.getJoinTables()) {
            if (joinTable.getEntityClass().equals(refEntityClass)) {
                return joinTable;
            }
        }

        throw EntityErrorCodes.ENTITY_INVALID_JOIN_CONFIGURATION.getError("No JoinTable found for reference entity class: " + refEntityClass.getSimpleName());
    }

    /**
     * Maps each join's reference column name to the parent row's local value, for example
     * {DEPT_ID: 5}. extractRefEntityIds checks the children against this map. A null local value
     * raises a runtime error.
     */
    private Map<String, Object> buildReferenceColumnValueMap(DOConverter.DOConversionState conversionState, JoinTable joinTable, Entity<?> entity, DataObject dataObject) throws Exception {
        Map<String, Object> refColumnVsValue = new HashMap();
        Row localRow = this.getRowJoinParams(conversionState, entity, dataObject).getRow();

        for (JoinColumnPair pair : joinTable.getJoinColumnPairs()) {
            Object localValue = localRow.get(pair.getLocalColumn());
            if (Objects.isNull(localValue)) {
                throw EntityErrorCodes.ENTITY_NULL_VALUE_IN_JOIN_COLUMN.getRuntimeError("Null value found in local join column: " + pair.getLocalColumn() + " of entity: " + entity.getClass().getSimpleName());
            }
            refColumnVsValue.put(pair.getRefColumn(), localValue);
        }

        return refColumnVsValue;
    }

    /**
     * Collects the non-null ids of the child entities. When the child class also maps some of the
     * join's reference columns, it first requires each child's values in those columns to equal
     * the parent's values.
     */
    private Set<Object> extractRefEntityIds(Collection<?> refEntityList, Map<String, Object> referenceColumnValueMap, String refTableName, Class<? extends Entity<?>> refEntityClass) {
        Collection<Entity<?>> casted = (Collection)ConverterUtils.typecastAndGet(Collection.class, refEntityList);
        Set<String> configuredColumns = ConverterUtils.extractColumnNames(refEntityClass);
        // Only the reference columns that the child class itself maps can be compared; the other
        // join columns exist only in the table.
        Set<String> commonColumns = (Set)referenceColumnValueMap.keySet().stream().filter(configuredColumns::contains).collect(Collectors.toUnmodifiableSet());
        if (commonColumns.isEmpty()) {
            LOGGER.log(Level.FINE, "No common join columns found between local and reference entity: {0} for table: {1}; skipping join column value validation", new Object[]{refEntityClass.getSimpleName(), refTableName});
            // With no shared column there is nothing to validate, so the ids are simply gathered
            // and null ids are dropped.
            return (Set)casted.stream().map(ConverterUtils::getIdValue).filter(Objects::nonNull).collect(Collectors.toUnmodifiableSet());
        } else {
            LOGGER.log(Level.FINE, "Validating join column values for referenced entity: {0} for table: {1} using common columns: {2}", new Object[]{refEntityClass.getSimpleName(), refTableName, commonColumns});
            Set<Object> refIds = new HashSet();

            for (Entity<?> refEntity : casted) {
                Object childId = ConverterUtils.getIdValue(refEntity);
                // Children without an id are skipped both for validation and for the kept set, so
                // they never protect an existing row from deletion.
                if (Objects.isNull(childId)) {
                    continue;
                }

                Map<String, Object> childMap = ConverterUtils.extractColumnValueMap(commonColumns, refEntity);
                // For example, with parent DEPT_ID 5, a child holding DEPT_ID 6 throws an
                // invalid-graph-state error, while a child holding DEPT_ID 5 and id 3 adds 3.
                boolean allMatch = childMap.entrySet().stream().allMatch((e) -> {
                    return Objects.equals(e.getValue(), referenceColumnValueMap.get(e.getKey()));
                });
                if (!allMatch) {
                    throw EntityErrorCodes.ENTITY_INVALID_GRAPH_STATE.getRuntimeError("Mismatched join column values found in referenced entity: " + refEntityClass.getSimpleName() + " for table: " + refTableName);
                }

                refIds.add(childId);
            }

            LOGGER.log(Level.FINE, "Extracted {0} referenced child ID(s) for table: {1} (EntityClass: {2})", new Object[]{refIds.size(), refTableName, refEntityClass.getSimpleName()});
            return refIds;
        }
    }

    /**
     * Finishes the entity's row. It copies join values with the parent once more, now that the
     * entity's own columns are written, and then adds the row to the DataObject or updates the
     * existing one.
     */
    @Override
    protected void postConversion(@Nonnull DOConverter.DOConversionState conversionState, @Nonnull Entity<?> entity, @Nonnull DataObject dataObject) throws Exception {
        LOGGER.log(Level.FINE, "Performing post-processing for entity: {0}", entity.getClass().getSimpleName());
        DOConverter.RowJoinParams currentRowJoin = this.getRowJoinParams(conversionState, entity, dataObject);
        // Runs after handleColumnField, so key values set from the entity's own fields can also
        // flow to or from the parent row before the row is stored.
        this.updateJoinValue(dataObject, conversionState.getPreviousRowJoinParams(), currentRowJoin);

        Row row = currentRowJoin.getRow();
        // findRow returns null for a row that is not yet present, which decides between addRow and
        // updateRow.
        if (Objects.isNull(dataObject.findRow(row))) {
            LOGGER.log(Level.FINE, "Adding a new row for entity: {0}", entity.getClass().getSimpleName());
            dataObject.addRow(row);
        } else {
            LOGGER.log(Level.FINE, "Updating the existing row for entity: {0}", entity.getClass().getSimpleName());
            dataObject.updateRow(row);
        }
        // Clears the parent link once this entity is done; processReferenceEntity restores the
        // real value when the entity was a child.
        conversionState.setPreviousRowJoinParams(null);
    }

    @Override
    @Nonnull
    protected Class<DOConverter.DOConversionState> conversionStateClass() {
        return DOConverter.DOConversionState.class;
    }

    /**
     * Copies join key values between the parent row and a child row. This happens only when both
     * entries exist, the parent carries JoinParams, and at least one of the two rows is not yet in
     * the DataObject, so a pair of rows that are both already stored is never changed.
     */
    private void updateJoinValue(DataObject dataObject, RowJoinParams localRowJoinParams, RowJoinParams refRowJoinParams) throws Exception {
        if (!Objects.isNull(localRowJoinParams) && !Objects.isNull(refRowJoinParams)) {
            NullSafeExecutor.acceptIfPresentSafely(localRowJoinParams.getJoinParams(), (joinParams) -> {
                Row localRow = localRowJoinParams.getRow();
                Row refRow = refRowJoinParams.getRow();
                if (Objects.isNull(dataObject.findRow(localRow)) || Objects.isNull(dataObject.findRow(refRow))) {
                    this.updateJoinValueByJoinParams(localRowJoinParams.getRow(), refRowJoinParams.getRow(), joinParams);
                }

            });
        }
    }

    /**
     * For every pair of every join table, fills whichever side is null from the other side. For
     * example, parent DEPT_ID 5 and child null gives the child 5; parent null and child 5 gives
     * the parent 5. When both values are set or both are null, nothing changes.
     */
    private void updateJoinValueByJoinParams(Row localRow, Row refRow, JoinParams localJoinParams) {
        for (JoinTable joinTable : localJoinParams.getJoinTables()) {
            for (JoinColumnPair joinColumnPair : joinTable.getJoinColumnPairs()) {
                String localColumn = joinColumnPair.getLocalColumn();
                String refColumn = joinColumnPair.getRefColumn();
                Object localValue = localRow.get(localColumn);
                Object refValue = refRow.get(refColumn);
                if (Objects.nonNull(localValue) && Objects.isNull(refValue)) {
                    refRow.set(refColumn, localValue);
                    continue;
                }

                if (Objects.isNull(localValue) && Objects.nonNull(refValue)) {
                    localRow.set(localColumn, refValue);
                }
            }
        }

    }

    /**
     * Returns the cached current entry, or builds one through createRowJoinParams, which also
     * stores it as current.
     */
    private DOConverter.RowJoinParams getRowJoinParams(DOConverter.DOConversionState conversionState, Entity<?> entity, DataObject dataObject) throws Exception {
        return (DOConverter.RowJoinParams)NullSafeExecutor.orElseGetSafely(conversionState.getCurrentRowJoinParams(), () -> {
            try {
                return this.createRowJoinParams(conversionState, entity, dataObject);
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        });
    }

    /**
     * Builds the Row for an entity under the table alias from getTableName. An entity with an id
     * reuses the matching row already in the DataObject, if there is one, so the conversion
     * updates that row instead of duplicating it.
     */
    private DOConverter.RowJoinParams createRowJoinParams(DOConverter.DOConversionState conversionState, Entity<?> entity, DataObject dataObject) throws Exception {
        String tableAliasName = this.getTableName(conversionState, entity);

        Row row;
        Object id = ConverterUtils.getIdValue(entity);
        // A null id always produces a new row; nothing in the DataObject is searched.
        if (Objects.nonNull(id)) {
            Class<Entity<?>> entityClass = (Class<Entity<?>>) entity.getClass();
            Criteria criteria = IdColumnUtils.extractCriteriaFromIds(entityClass, tableAliasName, Set.of(id));
            row = (Row)NullSafeExecutor.orElseGetSafely(dataObject.getRow(tableAliasName, criteria), () -> {
                try {
                    return this.createRow(entity, tableAliasName);
                } catch (Throwable e) {
                    throw sneakyThrow(e);
                }
            });

            // Writes the id into the row whether it was found or newly created, so a new row
            // carries the entity's key.
            IdColumnUtils.setIdValuesInRow(entityClass, id, row);


        } else {
            row = this.createRow(entity, tableAliasName);
        }

        DOConverter.RowJoinParams rowJoinParams = DOConverter.RowJoinParams.create(row);
        conversionState.setCurrentRowJoinParams(rowJoinParams);
        return rowJoinParams;
    }

    /**
     * The row uses the entity's own table name as its real table and a possibly different alias,
     * such as a join's reference table name.
     */
    private Row createRow(Entity<?> entity, String tableAliasName) throws Exception {
        String actualTableName = ConverterUtils.getTableName(entity.getClass());
        return new Row(actualTableName, tableAliasName);
    }

    /**
     * For a child being converted, the parent's refTable gives the alias used in the DataObject;
     * otherwise the entity class's own table name is used.
     */
    private String getTableName(DOConverter.DOConversionState conversionState, Entity<?> entity) throws Exception {
        DOConverter.RowJoinParams previousRJParams = conversionState.getPreviousRowJoinParams();
        if (Objects.nonNull(previousRJParams) && Objects.nonNull(previousRJParams.getRefTable())) {
            JoinTable refTable = previousRJParams.getRefTable();
            return refTable.getRefTableName();
        } else {
            return ConverterUtils.getTableName(entity.getClass());
        }
    }

    /**
     * Marks this converter as the entity-to-database direction.
     */
    @Override
    @Nonnull
    protected ConversionStrategy getConversionStrategy() {
        return ConversionStrategy.ENTITY_TO_DATABASE;
    }

    private DOConverter() {
    }

    private static DOConverter create() {
        return new DOConverter();
    }

    static DOConverter INSTANCE() {
        return INSTANCE;
    }

    // Rethrows a checked exception from inside a lambda without wrapping it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds the two row contexts that link a child's conversion to its parent's.
     * currentRowJoinParams is null between entities until getRowJoinParams fills it.
     */
    protected static class DOConversionState extends ConversionState {
        private DOConverter.RowJoinParams currentRowJoinParams;
        private DOConverter.RowJoinParams previousRowJoinParams;

        private void setCurrentRowJoinParams(DOConverter.RowJoinParams currentRowJoinParams) {
            this.currentRowJoinParams = currentRowJoinParams;
        }

        private void setPreviousRowJoinParams(DOConverter.RowJoinParams previousRowJoinParams) {
            this.previousRowJoinParams = previousRowJoinParams;
        }

        private DOConverter.RowJoinParams getCurrentRowJoinParams() {
            return this.currentRowJoinParams;
        }

        private DOConverter.RowJoinParams getPreviousRowJoinParams() {
            return this.previousRowJoinParams;
        }
    }

    /**
     * Pairs one entity's Row with the join currently being processed for that entity. Only the row
     * is fixed; joinParams and refTable are set by processReferenceEntity and remain null for an
     * entity whose joins have not yet been handled.
     */
    private static class RowJoinParams {
        private final Row row;
        /**
         * Read by updateJoinValue when this entry acts as the parent, to know which column pairs
         * to copy.
         */
        private JoinParams joinParams;
        /**
         * Read by getTableName when this entry acts as the parent, to give the child row its table
         * alias.
         */
        private JoinTable refTable;

        public Row getRow() {
            return this.row;
        }

        public JoinParams getJoinParams() {
            return this.joinParams;
        }

        public JoinTable getRefTable() {
            return this.refTable;
        }

        private RowJoinParams(Row row) {
            this.row = row;
        }

        private static DOConverter.RowJoinParams create(Row row) {
            return new DOConverter.RowJoinParams(row);
        }

        public void setJoinParams(JoinParams joinParams) {
            this.joinParams = joinParams;
        }

        public void setRefTable(JoinTable refTable) {
            this.refTable = refTable;
        }
    }
}
