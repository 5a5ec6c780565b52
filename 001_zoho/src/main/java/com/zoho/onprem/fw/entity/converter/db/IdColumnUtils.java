package com.zoho.onprem.fw.entity.converter.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.AnnotationUtils;
import com.zoho.onprem.fw.entity.converter.ConverterUtils;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collector;

import javax.annotation.Nonnull;

import lombok.SneakyThrows;

/**
 * Static helpers that map an entity's ID to rows, select columns and criteria. The ID is either a
 * single column or an embedded ID spread over several columns.
 */
public class IdColumnUtils {

    private static final Logger LOGGER = Logger.getLogger(IdColumnUtils.class.getName());

    /**
     * Adds ID columns to the provided SelectQuery. This method is used to ensure that the SelectQuery fetches the ID columns of the entity.
     *
     * @param entityClass    a class extending Entity interface, whose ID columns need to be added to the SelectQuery
     * @param tableOrAliasName   the table or alias name in the SelectQuery where the ID columns should be added
     * @param selectQuery    the SelectQuery to which the ID columns will be added
     * @throws Exception if an error occurs while extracting ID column names from the entity class
     */
    public static void addIdColumnsToSelectQuery(@Nonnull Class<? extends Entity<?>> entityClass, @Nonnull String tableOrAliasName, @Nonnull SelectQuery selectQuery) throws Exception {
        // Extract the ID column names from the entity class
        Set<String> idColumns = ConverterUtils.extractIdColumnNames(entityClass);
        LOGGER.log(Level.FINE, "Adding ID columns to SelectQuery for entity class: {0}, ID columns: {1}", new Object[]{entityClass.getName(), idColumns});
        // Add the ID columns to the SelectQuery
        idColumns.forEach(idColumn -> {
            // One select column is added per ID column name, so an embedded ID adds several
            // columns under the same table or alias.
            Column column = Column.getColumn(tableOrAliasName, idColumn);
            selectQuery.addSelectColumn(column);
        });
    }

    /**
     * Extracts and collects the IDs from the given data object.
     *
     * @param <ID>          the type of the ID
     * @param <E>           the class of the entity
     * @param <T>           the collection type
     * @param entityClass   a class extending Entity interface, whose IDs are to be extracted
     * @param dataObject    the data object from which IDs are to be extracted
     * @param tableName     the name of the table to find the rows by
     * @param collector     the collector to use for collecting the IDs into a collection
     * @return the collection of extracted IDs
     */
    @SneakyThrows
    public static <ID, E extends Entity<ID>, T extends Collection<ID>> T extractIdsFromDataObject(@Nonnull Class<E> entityClass, @Nonnull DataObject dataObject, @Nonnull String tableName, @Nonnull Collector<ID, ?, T> collector) {
        // Checked exceptions are rethrown as they are and pass undeclared through @SneakyThrows.
        // Rows whose extracted ID is null are dropped, so the result can hold fewer IDs than the
        // table has rows.
        try {
            // Find the ID field in the entity class hierarchy
            Field idField = ConverterUtils.findIdFieldInHierarchy(entityClass);
            // Get the ID column names
            Set<String> idColumnNames = ConverterUtils.extractIdColumnNames(entityClass);
            // Retrieve the rows from the data object, extract IDs, filter out nulls, and collect the results
            return dataObject.getRowsAsStream(tableName)
                    .map(row -> extractIdFromRowUsingColumnNames(entityClass, idField, row, idColumnNames))
                    .filter(Objects::nonNull)
                    .collect(collector);
        } catch (Exception e) {
            // Rethrow the exception if an error occurs
            throw e;
        }
    }

    /**
     * Extracts the ID from the specified row using the given ID column names.
     *
     * @param <ID>         the type of the ID
     * @param <E>          the class of the entity
     * @param entityClass  the class of the entity
     * @param idField      the field containing the ID
     * @param row          the row from which the ID is extracted
     * @param idColumnNames the set of ID column names.
     * @return the ID value extracted from the row
     */
    @SneakyThrows
    public static <ID, E extends Entity<ID>> ID extractIdFromRowUsingColumnNames(
            @Nonnull Class<E> entityClass,
            @Nonnull Field idField,
            @Nonnull Row row,
            @Nonnull Set<String> idColumnNames) {
        // For an embedded ID, every name in idColumnNames is read from the row into a fresh
        // instance of the ID field's type.
        try {
            // Check if the ID field is an embedded ID
            if (idField.isAnnotationPresent(AnnotationUtils.getEmbeddedIdClass())) {
                LOGGER.log(Level.FINE, "ID field is an embedded ID for entity class: {0}", entityClass.getName());
                // If it's an embedded ID, create a new instance of the embedded ID class
                Object id = CodeBlockExecutor.getWithUncheckedException(() -> ConverterUtils.newInstance(idField.getType()));
                // Set the values in the new instance
                ConverterUtils.setNewValues(id, extractIdValueMap(idColumnNames, row));
                // The cast is unchecked, so a type mismatch only shows up where the caller uses
                // the ID.
                return (ID) id;
            } else {
                // Only the first name the set yields is read; orElseThrow throws
                // NoSuchElementException when idColumnNames is empty.
                LOGGER.log(Level.FINE, "ID field is a single ID for entity class: {0}", entityClass.getName());
                // If it's a single ID, get the value from the row
                // Use the first ID column name to get the ID value
                String idColumn = idColumnNames.stream().findFirst().orElseThrow();
                // Retrieve the ID value from the row
                return (ID) row.get(idColumn);
            }
        } catch (Exception e) {
            // Rethrow the exception if an error occurs
            throw e;
        }
    }

    /**
     * Sets the ID values in the provided row from the given entity's ID.
     *
     * @param entityClass the class of the entity from which the ID values are to be extracted
     * @param id the entity's ID
     * @param row the row where the ID values are to be set
     * @throws Exception if an error occurs during the extraction process
     */
    public static void setIdValuesInRow(@Nonnull Class<? extends Entity<?>> entityClass, @Nonnull Object id, @Nonnull Row row) throws Exception {
        // Find the ID field in the entity class hierarchy
        Field idField = ConverterUtils.findIdFieldInHierarchy(entityClass);
        // Check if the ID field is an embedded ID
        if (AnnotationUtils.isEmbeddedId(idField)) {
            // If ID is an embeddedId, iterate through its fields
            ConverterUtils.visitIdColumnValues(id, row::set);
        } else {
            // If ID is not an embeddedId, extract the column name and value
            String columnName = ConverterUtils.checkAndGetColumnName(idField);
            // A single ID goes under the one column name taken from the ID field.
            row.set(columnName, id);
        }
    }

    /**
     * Extracts a map of ID column values from the provided row.
     *
     * @param idColumnNames the set of ID column names to be extracted
     * @param row the row containing the ID column values
     * @return a map where the keys are column names and the values are the corresponding ID column values
     */
    public static Map<String, Object> extractIdValueMap(@Nonnull Set<String> idColumnNames, @Nonnull Row row) {
        // Extract the values of the specified columns from the row and return them as a map
        return DbConversionUtils.extractColumnValuesMap(idColumnNames, row);
    }

    /**
     * Extracts criteria from a set of IDs.
     *
     * @param entityClass      the class of the entity from which the IDs are to be extracted
     * @param tableOrAliasName the name of the table or alias to be used in the criteria
     * @param ids              the set of IDs to be used in the criteria
     * @return the criteria based on the provided IDs
     */
    @SneakyThrows
    public static Criteria extractCriteriaFromIds(@Nonnull Class<? extends Entity<?>> entityClass, @Nonnull String tableOrAliasName, @Nonnull Set<?> ids) {
        // Embedded IDs become an OR of per-ID ANDs. For example, (A=1,B=2) and (A=3,B=4) give (A=1
        // AND B=2) OR (A=3 AND B=4). With an empty set this branch returns null, while a single ID
        // gives IN over an empty array.
        try {
            // Find the ID field in the entity class hierarchy
            Field idField = ConverterUtils.findIdFieldInHierarchy(entityClass);
            Criteria finalCriteria;
            if (AnnotationUtils.isEmbeddedId(idField)) {
                // If ID is an embeddedId, iterate through its fields
                finalCriteria = null;
                for (Object id : ids) {
                    // The lambda cannot assign a local variable, so the growing AND chain for this
                    // ID is held in an AtomicReference.
                    AtomicReference<Criteria> criteria = new AtomicReference<>();
                    ConverterUtils.visitIdColumnValues(id, (columnName, value) -> {
                        Criteria childCriteria = new Criteria(new Column(tableOrAliasName, (String) columnName), value, Criteria.EQUAL);
                        criteria.set(Objects.isNull(criteria.get())? childCriteria: criteria.get().and(childCriteria));
                    });
                    finalCriteria = Objects.isNull(finalCriteria)? criteria.get(): finalCriteria.or(criteria.get());
                }
            } else {
                String columnName = ConverterUtils.checkAndGetColumnName(idField);
                // A single-column ID needs just one IN criterion over all the IDs.
                Criteria criteria = new Criteria(new Column(tableOrAliasName, columnName), ids.toArray(), Criteria.IN);
                LOGGER.log(Level.FINE, "Creating criteria for entity class: {0} with IDs: {1}", new Object[]{entityClass.getName(), ids});
                return criteria;
            }
            return finalCriteria;
        } catch (Exception e) {
            // Rethrow the exception if an error occurs
            throw e;
        }
    }

    /**
     * Extracts criteria from a DataObject.
     *
     * @param entityClass      the class of the entity from which the IDs are to be extracted
     * @param dataObject       the data object to extract IDs from
     * @return the criteria created from the IDs in the DataObject
     * @throws Exception if an error occurs while extracting ID column names
     */
    public static Criteria extractCriteriaFromDataObject(@Nonnull Class<? extends Entity<?>> entityClass, @Nonnull DataObject dataObject, @Nonnull String tableOrAliasName) throws Exception {
        // Extract the ID column names from the entity class
        Set<String> idColumnNames = ConverterUtils.extractIdColumnNames(entityClass);
        // Initialize a map to hold the ID values
        Map<String, List<Object>> idMap = new HashMap<>();
        // tableOrAliasName is used both to read rows from the DataObject and as the criteria
        // table. Each column's list gets one entry per row, nulls included, so lists stay
        // index-aligned. For example, rows (A=1,B=2),(A=3,B=4) give {A:[1,3], B:[2,4]}.
        dataObject.getRowsAsStream(tableOrAliasName).forEach(row -> {
            idColumnNames.forEach(idColumnName -> {
                if (!idMap.containsKey(idColumnName)) {
                    idMap.put(idColumnName, new ArrayList<>());
                }
                List<Object> idValues = idMap.get(idColumnName);
                idValues.add(row.get(idColumnName));
            });
        });
        Criteria criteria = DbConversionUtils.buildCriteriaFromColumnListMap(tableOrAliasName, idMap);
        LOGGER.log(Level.FINE, "Creating criteria for entity class: {0} with ID map: {1}", new Object[]{entityClass.getName(), idMap});
        return criteria;
    }

    /**
     * Checks if the ID column values of the given entity match the values in the provided row.
     *
     * @param entity the entity whose ID column values are to be checked
     * @param row the row containing the values to be matched against the entity's ID column values
     * @return true if all ID column values of the entity match the corresponding values in the row, false otherwise
     */
    @SneakyThrows
    public static boolean hasMatchingIdColumnValues(@Nonnull Entity<?> entity, @Nonnull Row row) {
        // The visitor cannot return a result, so a mismatch is signalled by throwing, and the
        // catch recognizes it by message prefix. The text at the throw and the check below must
        // stay identical. A null row value counts as a mismatch even when the entity's value is
        // also null.
        try {
            // Visit each ID column value of the entity
            ConverterUtils.visitIdColumnValues(entity, (columnName, value) -> {
                // Retrieve the corresponding value from the row using the column name
                Object rowValue = row.get(columnName);
                // Throw an exception if the row value is null or does not match the entity's value
                if (Objects.isNull(rowValue) || !Objects.equals(value, rowValue)) {
                    throw new RuntimeException("ID column value mismatch for column: " + columnName + ", expected: " + value + ", found: " + rowValue);
                }
            });
        } catch (Exception e) {
            // If an exception is caught and its message indicates a mismatch, return false
            if (e.getMessage() != null && e.getMessage().contains("ID column value mismatch for column:")) {
                // Any other exception, such as a failure while visiting, is rethrown rather than
                // turned into false.
                return false;
            }
            // Rethrow the exception if it's not related to a column value mismatch
            throw e;
        }
        // If no exceptions are thrown, all ID column values match, return true
        return true;
    }

    // Private constructor to prevent instantiation
    private IdColumnUtils() {}
}
