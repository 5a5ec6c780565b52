/*
 * Maps entity objects to table rows and back, and runs the reads and writes of an entity manager
 * through a persistence layer. Writes turn entities into a data object with the entity-to-DO
 * converter and hand it to add or update, while reads build a select query, fetch a data object
 * and map each row of the entity's table back to a new entity. Queries built through
 * createSelectQuery always get the entity's default criteria ANDed in last, but customSelect and
 * executeCustomSelect start from a bare table query without them. Every database call passes
 * through callWithDatabaseContext or executeWithDatabaseContext, which pick the configured
 * database when one is set. Subclasses supply the entity class, database config, persistence and
 * value transformer.
 */
package com.zoho.onprem.fw.entity;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.onprem.fw.entity.base.EntityQuerySpec;
import com.zoho.onprem.fw.entity.converter.Converter;
import com.zoho.onprem.fw.entity.converter.ConverterFactory;
import com.zoho.onprem.fw.entity.converter.ConverterUtils;
import com.zoho.onprem.fw.entity.converter.db.IdColumnUtils;
import com.zoho.onprem.fw.entity.errorcode.EntityErrorCodes;
import com.zoho.onprem.fw.entity.handler.UpsertEntry;
import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.functions.ThrowableConsumer;
import com.zoho.onprem.fw.functions.ThrowableFunction;
import com.zoho.onprem.fw.functions.ThrowableSupplier;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

/**
 * An abstract base class that provides persistence management for entities.
 * It handles the conversion of entity objects to data objects and facilitates
 * database operations such as add, update etc.,
 */
abstract class EntityPersistenceManager<ID, E extends Entity<ID>> implements  EntityManager<ID, E> {

    private static final Logger LOGGER = Logger.getLogger(EntityPersistenceManager.class.getName());

    /**
     * Starts a select query on the entity's table and lets the select query converter fill it in
     * from the given entity instance and the value transformer; createSelectQuery is the only
     * caller.
     */
    private final ThrowableFunction<Entity<?>, SelectQuery> selectQueryCreator = entity -> {
        String tableName = resolveTableName();
        Table table = Table.getTable(tableName);
        SelectQuery selectQuery = new SelectQueryImpl(table);
        ConverterFactory.INSTANCE().getSelectQueryConverter().convert(entity, selectQuery, getValueTransformer());
        return selectQuery;
    };

    /**
     * The add runs right away, but rows are mapped back to entities only when the supplier is
     * invoked; any mapping failure is rethrown from get() unchanged.
     */
    @Nonnull
    protected ThrowableSupplier<List<E>> saveEntitiesAndGetSupplier(@Nonnull Collection<E> entities) throws Exception {

        DataObject dataObject = saveEntitiesAndGetDataObject(entities);

        return () -> {

            try {

                return extractEntitiesFromDataObject(dataObject);
            } catch (Throwable ex) {

                throw sneakyThrow(ex);
            }
        };
    }

    private List<E> extractEntitiesFromDataObject(DataObject dataObject) throws Exception {

        String tableName = resolveTableName();
        Set<String> idColumnNames = ConverterUtils.extractIdColumnNames(entityClass());
        List<E> entityList = new ArrayList<>();

        // Each row is mapped against the whole data object, keyed by that row's id values, so the
        // list keeps the order of getRowsAsStream.
        dataObject.getRowsAsStream(tableName).forEach(row -> entityList.add(mapRowToEntity(dataObject, row, idColumnNames, entityClass())));

        return entityList;
    }

    @Deprecated
    @Nonnull
    protected Set<ID> saveEntitiesAndFetchIds(@Nonnull Collection<E> entities) throws Exception {

        DataObject dataObject = saveEntitiesAndGetDataObject(entities);
        Class<E> entityClass = entityClass();
        String tableName = resolveTableName();

        return IdColumnUtils.extractIdsFromDataObject(entityClass, dataObject, tableName, Collectors.toSet());
    }

    /**
     * An empty collection throws ENTITY_ADDITION_FAILED before anything is written; otherwise all
     * entities are converted into one data object and stored with a single add call, and that same
     * object is returned.
     */
    private DataObject saveEntitiesAndGetDataObject(@Nonnull Collection<E> entities) throws Exception {

        if (!entities.isEmpty()) {

            DataObject dataObject = new WritableDataObject();

            for (E entity : entities) {

                ((Converter<DataObject>) ConverterFactory.INSTANCE().getEntityToDOConverter()).convert(entity, dataObject, getValueTransformer());
            }

            LOGGER.log(Level.FINE, "Retrieving Data from Database for Entity class -> {0}", entityClass());

            executeWithDatabaseContext(() -> getPersistence().add(dataObject));

            LOGGER.log(Level.FINE, "Successfully Retrieved data object for Entity class -> {0}", entityClass());

            return dataObject;
        }

        throw EntityErrorCodes.ENTITY_ADDITION_FAILED.getError("No entities provided to persist");
    }

    /**
     * Needs both non-empty ids and non-empty entities; an empty id set fails in
     * buildCriteriaForIds.
     */
    protected final void updateEntitiesByIds(@Nonnull Set<ID> ids, @Nonnull Collection<E> entities) throws Exception {

        if (entities.isEmpty()) {

            throw EntityErrorCodes.ENTITY_UPDATE_FAILED.getError("No entities provided to update");
        }

        LOGGER.log(Level.FINE, "Updating entities in the Database for Entity class -> {0}", entityClass());

        applyUpdatesAndFetchDataObject(ids, entities, (dataObject) -> {

            // Runs before the entities are converted in, so the size counts only rows already in
            // the database; for example, 3 entities but 2 matching rows gives 2 != 3 and the
            // update is aborted with nothing written.
            if (dataObject.size(resolveTableName()) != entities.size()) {

                throw EntityErrorCodes.ENTITY_UPDATE_FAILED.getError("Mismatch in entities to be updated and existing entities in database");
            }
        });
    }

    @Nonnull
    protected ThrowableSupplier<List<UpsertEntry<ID>>> performUpsertAndGetSupplier(@Nonnull Collection<E> entities) throws Exception {

        if (entities.isEmpty()) {

            throw EntityErrorCodes.ENTITY_UPSERT_FAILED.getError("No entities provided to upsert");
        }

        Class<E> entityClass = entityClass();

        LOGGER.log(Level.FINE, "Performing upsert operation for Entity class -> {0}", entityClass);

        // Entities whose id is null are left out of the id set, and equal ids collapse into one
        // entry.
        Set<ID> idSet = entities.stream().map(ConverterUtils::getIdValue).filter(Objects::nonNull).collect(Collectors.toSet());

        // The no-op consumer skips the row-count check that updateEntitiesByIds applies.
        DataObject dataObject = applyUpdatesAndFetchDataObject(idSet, entities, (DataObject dataObj) -> {});

        return () -> {

            try {

                String tableName = resolveTableName();
                List<Row> addedRows = new ArrayList<>();

                // Added rows are collected first so each row in the result can be marked as newly
                // added (true) or already present (false) by the contains check below.
                dataObject.getAddedRows(tableName).forEachRemaining(addedRows::add);

                Field idField = ConverterUtils.findIdFieldInHierarchy(entityClass);
                Set<String> idColumnNames = ConverterUtils.extractIdColumnNames(entityClass);

                return dataObject.getRowsAsStream(tableName).map(row -> {

                    ID id = IdColumnUtils.extractIdFromRowUsingColumnNames(entityClass, idField, row, idColumnNames);

                    return UpsertEntry.create(id, addedRows.contains(row));
                }).collect(Collectors.toList());
            } catch (Throwable ex) {

                throw sneakyThrow(ex);
            }
        };
    }

    /**
     * Order matters: fetch the existing rows, let the consumer check or reject them, merge the
     * entities into that fetched object, then persist it with update. A consumer that throws
     * leaves the database untouched.
     */
    private DataObject applyUpdatesAndFetchDataObject(Set<ID> ids, Collection<E> entities,
                                                      ThrowableConsumer<DataObject> consumer) throws Exception {

        SelectQuery selectQuery = createSelectQuery((sQuery) -> {

            String tableName = resolveTableName();
            Criteria criteria = buildCriteriaForIds(tableName, ids);

            sQuery.setCriteria(criteria);
        });

        String tableName = resolveTableName();
        Criteria criteria = buildCriteriaForIds(tableName, ids);

        // ANDs the id criteria onto whatever the query holds after createSelectQuery merged in the
        // entity's default criteria.
        mergeCriteria(selectQuery, criteria);

        DataObject dataObject = executeSelectQuery(selectQuery);

        consumer.accept(dataObject);

        for (E entity : entities) {

            ConverterFactory.INSTANCE().getEntityToDOConverter().convert(entity, dataObject, getValueTransformer());
        }

        LOGGER.log(Level.FINE, "Updating Data to Database for Entity class -> {0}", entityClass());

        executeWithDatabaseContext(() -> getPersistence().update(dataObject));

        LOGGER.log(Level.FINE, "Successfully Updated data to Database for Entity class -> {0}", entityClass());

        return dataObject;
    }

    /**
     * The caller's consumer shapes the query and default criteria are added after it; a result
     * that lacks the entity's table yields an empty set rather than an error.
     */
    @Nonnull
    protected final Set<ID> extractIdsFromQuery(@Nonnull Consumer<SelectQuery> consumer) throws Exception {

        String tableName = resolveTableName();

        SelectQuery selectQuery = createSelectQuery(consumer::accept);

        DataObject dataObject = executeSelectQuery(selectQuery);

        if (dataObject.containsTable(tableName)) {

            Class<E> entityClass = entityClass();

            return IdColumnUtils.extractIdsFromDataObject(entityClass, dataObject, tableName, Collectors.toSet());
        }

        return Set.of();
    }

    protected final void deleteEntitiesByIds(@Nonnull Set<ID> ids) throws Exception {

        // An empty id set throws here, before anything is deleted; rows are removed by criteria
        // with no prior fetch.
        Criteria criteria = buildCriteriaForIds(resolveTableName(), ids);

        LOGGER.log(Level.FINE, "Deleting Data from the Database for Entity class -> {0}", entityClass());

        executeWithDatabaseContext(() -> getPersistence().delete(criteria));

        LOGGER.log(Level.FINE, "Successfully deleted data from Database for Entity class -> {0}", entityClass());
    }

    /**
     * Builds a criteria for entity identifiers.
     *
     * @param tableOrAliasName the table or alias name the criteria refers to
     * @param ids the set of entity IDs to include in the criteria
     * @return the constructed criteria
     * @throws Exception if no IDs are provided or the criteria creation fails
     */
    protected final Criteria buildCriteriaForIds(@Nonnull String tableOrAliasName, @Nonnull Set<ID> ids) throws Exception {

        // An empty set is rejected, so callers never issue an unrestricted query or delete by
        // accident.
        if (ids.isEmpty()) {

            throw EntityErrorCodes.ENTITY_ID_IS_NOT_PROVIDED.getError("No entity identifiers provided.");
        }

        return IdColumnUtils.extractCriteriaFromIds(entityClass(), tableOrAliasName, ids);
    }

    /**
     * An empty id set returns an empty list without querying; otherwise the id criteria are passed
     * to getAllByCriteria.
     */
    @Nonnull
    protected final List<E> retrieveEntitiesByIds(@Nonnull Set<ID> ids) throws Exception {

        if (!ids.isEmpty()) {

            Criteria criteria = CodeBlockExecutor.getWithUncheckedException(() -> {

                try {

                   return buildCriteriaForIds(resolveTableName(), ids);
                } catch (Throwable ex) {

                    throw sneakyThrow(ex);
                }
            });

            return getAllByCriteria(criteria);
        }

        return List.of();
    }

    /**
     * A fresh entity instance drives the query shape. Default criteria are merged after the
     * caller's consumer, so a consumer calling setCriteria cannot drop them; they are ANDed with
     * whatever it set.
     */
    private SelectQuery createSelectQuery(ThrowableConsumer<SelectQuery> consumer) throws Exception {

        Entity<?> entity = createNewInstance();
        SelectQuery selectQuery = selectQueryCreator.apply(entity);

        consumer.accept(selectQuery);

        applyDefaultCriteriaIfPresent(entity, selectQuery);

        return selectQuery;
    }

    private void applyDefaultCriteriaIfPresent(Entity<?> entity, SelectQuery selectQuery) throws Exception {

        if (entity instanceof EntityQuerySpec) {

            // getDeclaredMethod is used because getDefaultCriteria may not be public, so access is
            // opened for the call and closed again in the finally block even when the invoke
            // fails.
            Method method = EntityQuerySpec.class.getDeclaredMethod("getDefaultCriteria");

            try {

                method.setAccessible(true);
                @SuppressWarnings("unchecked") Optional<Criteria> criteriaOptional = (Optional<Criteria>) method.invoke(entity);

                // An empty Optional leaves the query unchanged.
                criteriaOptional.ifPresent(criteria -> mergeCriteria(selectQuery, criteria));
            } finally {

                method.setAccessible(false);
            }
        }
    }

    /**
     * With existing criteria C and new criteria D the query ends up as C AND D; with no existing
     * criteria, D alone.
     */
    private void mergeCriteria(SelectQuery selectQuery, Criteria criteria) {

        Criteria existingCriteria = selectQuery.getCriteria();

        if (Objects.nonNull(existingCriteria)) {

            selectQuery.setCriteria(existingCriteria.and(criteria));
        } else {

            selectQuery.setCriteria(criteria);
        }
    }

    @Nonnull
    @Override
    public Stream<E> streamByQueryOptions(@Nonnull EntityQueryOptions queryOptions) throws Exception {

        Class<E> entityClass = entityClass();

        LOGGER.log(Level.FINE, "Fetching stream of entities for Entity class -> {0} by select query", entityClass);

        // EntityQueryUtil builds the options into the query handed to it, and default criteria are
        // ANDed on afterwards.
        SelectQuery selectQuery = createSelectQuery((sQuery) -> EntityQueryUtil.buildSelectQuery(entityClass, queryOptions, () -> sQuery));
        DataObject dataObject = executeSelectQuery(selectQuery);

        String tableName = resolveTableName();
        Set<String> idColumnNames = ConverterUtils.extractIdColumnNames(entityClass);

        // The full result is already loaded into the data object; only the row-to-entity mapping
        // is deferred until the stream is consumed.
        return dataObject.getRowsAsStream(tableName).map(row -> mapRowToEntity(dataObject, row, idColumnNames, entityClass));
    }

    /**
     * Any failure from get is rethrown unchanged through sneakyThrow so it passes out of the
     * supplier lambda.
     */
    private DataObject executeSelectQuery(SelectQuery selectQuery) throws Exception {

        LOGGER.log(Level.FINE, "Retrieving data object for Entity class -> {0} by select query", entityClass());

        DataObject dataObject = callWithDatabaseContext(() -> {

            try {

                return getPersistence().get(selectQuery);
            } catch (Throwable exception) {

                throw sneakyThrow(exception);
            }
        });

        LOGGER.log(Level.FINE, "Successfully retrieved data object for Entity class -> {0} by select query", entityClass());

        return dataObject;
    }

    /**
     * The DO-to-entity converter is built from this row's id values and reads from the whole data
     * object. Failures are rethrown unchecked so this can be used inside stream lambdas.
     */
    private E mapRowToEntity(DataObject dataObject, Row row, Set<String> idColumnNames, Class<E> entityClass) {

        try {

            E entity = ConverterUtils.newInstance(entityClass);
            ConverterFactory.INSTANCE().getDOToEntityConverter(IdColumnUtils.extractIdValueMap(idColumnNames, row)).convert(entity, dataObject, getValueTransformer());

            return entity;
        } catch (Throwable ex) {

            throw sneakyThrow(ex);
        }
    }

    /**
     * Runs through customSelect, so the entity's default criteria are not applied; only the given
     * criteria restrict the rows.
     */
    @Override
    public boolean isExists(@Nonnull Criteria criteria) throws Exception {

        String tableName = resolveTableName();

        LOGGER.log(Level.FINE, "Checking existence of entities for Entity class -> {0} by select query", entityClass());

        DataObject dataObject = customSelect((selectQuery) -> {

            Entity<?> entity = createNewInstance();
            ConverterFactory.INSTANCE().getJoinOnlySelectQueryConverter().convert(entity, selectQuery);
            Set<String> idColumnNames = ConverterUtils.extractIdColumnNames(entityClass());
            // For an entity with several id columns any one of them is enough to detect a row; an
            // entity with none throws NoSuchElementException here.
            String idColumnName = idColumnNames.stream().findAny().orElseThrow();

            selectQuery.addSelectColumn(Column.getColumn(tableName, idColumnName));
            // The range keeps the fetch small, since one row is enough to answer.
            selectQuery.setRange(new Range(0, 1));
            // setCriteria replaces any criteria the join-only converter may have set on the query.
            selectQuery.setCriteria(criteria);
        });

        LOGGER.log(Level.FINE, "Successfully checked existence of entities for Entity class -> {0} by select query", entityClass());

        // containsTable guards against a result with no rows for the table, where size alone would
        // not be asked.
        return dataObject.containsTable(tableName) && dataObject.size(tableName) > 0;
    }

    /**
     * Counts every row of the table through executeCustomSelect, without default criteria. The
     * AtomicInteger only serves as a holder the lambda can write to.
     */
    @Override
    public int getCount() throws Exception {

        String tableName = resolveTableName();
        AtomicInteger count = new AtomicInteger(0);

        LOGGER.log(Level.FINE, "Retrieving total count for Entity class -> {0} by select query", entityClass());

        executeCustomSelect(selectQuery -> selectQuery.addSelectColumn(Column.getColumn(tableName, "*", "count").count()),
                dataSet -> {

                    // Moves to the single result row; getValue(1) reads the first column, counted
                    // from 1.
                    dataSet.next();

                    Object value = dataSet.getValue(1);

                    // Going through String.valueOf accepts whatever numeric type the driver
                    // returns, e.g. a Long 42 becomes "42" and then 42; a count beyond int range
                    // makes parseInt throw NumberFormatException.
                    count.set(Integer.parseInt(String.valueOf(value)));
                });

        LOGGER.log(Level.FINE, "Successfully retrieved total count for Entity class -> {0} by select query", entityClass());

        return count.get();
    }

    /**
     * Starts from a bare query on the entity's table with no converter and no default criteria, so
     * the consumer must add whatever columns and criteria it needs.
     */
    @Nonnull
    @Override
    public final DataObject customSelect(@Nonnull ThrowableConsumer<SelectQuery> consumer) throws Exception {

        String tableName = resolveTableName();
        Table table = Table.getTable(tableName);
        SelectQuery selectQuery = new SelectQueryImpl(table);

        consumer.accept(selectQuery);

        return callWithDatabaseContext(() -> {

            try {

                return getPersistence().get(selectQuery);
            } catch (Throwable ex) {

                throw sneakyThrow(ex);
            }
        });
    }

    @Override
    public final void executeCustomSelect(@Nonnull ThrowableConsumer<SelectQuery> queryConsumer,
                                          @Nonnull ThrowableConsumer<DataSet> resultSetConsumer) throws Exception {

        String tableName = resolveTableName();
        Table table = Table.getTable(tableName);
        SelectQuery query = new SelectQueryImpl(table);

        queryConsumer.accept(query);

        executeWithDatabaseContext(() -> {

            // The data set and connection close as soon as the consumer returns, so the consumer
            // must read everything it needs before returning and must not keep the DataSet.
            try (Connection connection = RelationalAPI.getInstance().getConnection();
                    DataSet dataSet = RelationalAPI.getInstance().executeQuery(query, connection)) {

                resultSetConsumer.accept(dataSet);
            }
        });
    }

    /**
     * Returns the int that the persistence update call yields, run inside the configured database
     * context.
     */
    protected final int executeUpdate(@Nonnull UpdateQuery updateQuery) throws Exception {

        return callWithDatabaseContext(() -> {

            try {

                return getPersistence().update(updateQuery);
            } catch (Throwable ex) {

                throw sneakyThrow(ex);
            }
        });
    }

    /**
     * Returns the int that the persistence delete call yields, run inside the configured database
     * context.
     */
    protected final int executeDelete(@Nonnull DeleteQuery deleteQuery) throws Exception {

        return callWithDatabaseContext(() -> {

            try {

                return getPersistence().delete(deleteQuery);
            } catch (Throwable ex) {

                throw sneakyThrow(ex);
            }
        });
    }

    /**
     * Switches context only when both the database name and the data source name are set; with a
     * name but a null data source, for example, the action runs directly in the current context.
     */
    protected <T> T callWithDatabaseContext(@Nonnull ThrowableSupplier<T> action) throws Exception {

        DatabaseConfig dbConfig = databaseConfig();

        if (Objects.nonNull(dbConfig.getDatabaseName()) && Objects.nonNull(dbConfig.getDataSourceName())) {

            return DbContextInvoker.supply(dbConfig, action);
        }

        return action.get();
    }

    /**
     * Same routing rule as callWithDatabaseContext, for actions that return nothing.
     */
    protected void executeWithDatabaseContext(@Nonnull ThrowableBlockExecutor action) throws Exception {

        DatabaseConfig dbConfig = databaseConfig();

        if (Objects.nonNull(dbConfig.getDatabaseName()) && Objects.nonNull(dbConfig.getDataSourceName())) {

            DbContextInvoker.run(dbConfig, action);
        } else {

            action.execute();
        }
    }

    /**
     * Needs the entity class to be instantiable through ConverterUtils.newInstance; used for query
     * building and the default-criteria lookup.
     */
    private E createNewInstance() throws Exception {

        return ConverterUtils.newInstance(entityClass());
    }

    /**
     * Drives table resolution, id column lookup and instance creation throughout this class.
     */
    @Nonnull
    protected abstract Class<E> entityClass();

    @Nonnull
    protected abstract DatabaseConfig databaseConfig();

    @Nonnull
    protected abstract Persistence getPersistence() throws Exception;

    @Nonnull
    protected abstract ValueTransformer getValueTransformer();

    /**
     * Overridable; every query, id criteria and row lookup here goes through this name, so an
     * override changes all of them together.
     */
    protected String resolveTableName() throws Exception {

        return ConverterUtils.getTableName(entityClass());
    }

    /**
     * Rethrows the given throwable without requiring it to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {

        throw (T) thrown;
    }
}
