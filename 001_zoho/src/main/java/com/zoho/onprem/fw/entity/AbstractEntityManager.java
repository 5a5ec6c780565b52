package com.zoho.onprem.fw.entity;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.zoho.onprem.fw.entity.config.TransactionalExecutor;
import com.zoho.onprem.fw.entity.converter.ConverterUtils;
import com.zoho.onprem.fw.entity.converter.db.IdColumnUtils;
import com.zoho.onprem.fw.entity.handler.BaseHandler;
import com.zoho.onprem.fw.entity.handler.BulkDeleteHandler;
import com.zoho.onprem.fw.entity.handler.BulkSaveHandler;
import com.zoho.onprem.fw.entity.handler.BulkUpdateHandler;
import com.zoho.onprem.fw.entity.handler.BulkUpsertHandler;
import com.zoho.onprem.fw.entity.handler.EntityAdditionHandler;
import com.zoho.onprem.fw.entity.handler.EntityCustomDeletionHandler;
import com.zoho.onprem.fw.entity.handler.EntityCustomUpdateHandler;
import com.zoho.onprem.fw.entity.handler.EntityDeletionHandler;
import com.zoho.onprem.fw.entity.handler.EntityUpdateHandler;
import com.zoho.onprem.fw.entity.handler.GeneralHandler;
import com.zoho.onprem.fw.entity.handler.UpsertEntry;
import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.functions.ThrowableConsumer;
import com.zoho.onprem.fw.functions.ThrowableSupplier;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Abstract base class for entity managers, providing core functionality for:
 * - Bulk persistence operations (save, update, upsert, delete)
 * - Transaction management
 * - Error handling
 * - Custom operation support through hooks
 * 
 * @param <ID> The type of the entity's identifier
 * @param <E> The type of the entity, must extend Entity<ID>
 */
abstract class AbstractEntityManager<ID, E extends Entity<ID>> 
    extends EntityPersistenceManager<ID, E> implements EntityManager<ID, E> {

    //BEGIN: BULK OPERATIONS

    /**
     * Persists a collection of entities with the provided handler.
     * 
     * @param entities The collection of entities to save
     * @param saveHandler Handler for pre/post save operations
     * @throws Exception If an error occurs during the save operation
     */
    @Override
    public final void saveAll(@Nonnull Collection<E> entities, @Nonnull BulkSaveHandler<ID, E> saveHandler) throws Exception {
        // Identity check against the shared dummy: the dummy means "no caller handler", so only
        // the manager's handler is used. Any other handler is composed with the manager's.
        BulkSaveHandler<ID, E> availableBulkSaveHandler = BulkSaveHandler.getDummyHandler() == saveHandler
                ? getBulkSaveHandler()
                : getBulkSaveHandler().compose(saveHandler);

        executeInTransactionSafely(availableBulkSaveHandler, () -> {
            availableBulkSaveHandler.preSaveAll(entities);
            // Memoizing means the post hook can call the supplier repeatedly and get one shared
            // result.
            ThrowableSupplier<List<E>> memoizeIdListSupplier = ThrowableSupplier.memoize(
                    saveEntitiesAndGetSupplier(entities));
            availableBulkSaveHandler.postSaveAll(memoizeIdListSupplier);
        });
    }

    /**
     * Updates all provided entities using their associated IDs.
     * 
     * @param updatedEntities The collection of entities to update
     * @param updateHandler Handler for pre/post update operations
     * @throws Exception If an error occurs during the update operation
     */
    @Override
    public final void updateAll(@Nonnull Collection<E> updatedEntities, @Nonnull BulkUpdateHandler<ID> updateHandler) throws Exception {
        // When the caller passes the manager's own handler, it is used alone rather than composed
        // with itself.
        BulkUpdateHandler<ID> availableBulkUpdateHandler = getBulkUpdateHandler() == updateHandler
                ? getBulkUpdateHandler()
                : getBulkUpdateHandler().compose(updateHandler);

        executeInTransactionSafely(availableBulkUpdateHandler, () -> {
            // IDs are gathered inside the transaction, so a null ID raises NullPointerException
            // that goes to handleError and onFail instead of the caller. Duplicate IDs collapse in
            // the set, while updateEntities still receives every entity.
            Set<ID> idSet = updatedEntities.stream()
                    .map(ConverterUtils::getIdValue)
                    .map(id -> Objects.requireNonNull(id, "Entity ID cannot be null for update operation"))
                    .collect(Collectors.toSet());
            // The set is already computed here; the supplier only hands the same instance to the
            // hook.
            ThrowableSupplier<Set<ID>> memoizeIdSetSupplier = ThrowableSupplier.memoize(() -> idSet);
            availableBulkUpdateHandler.preUpdateAll(memoizeIdSetSupplier);
            updateEntities(idSet, updatedEntities);
            availableBulkUpdateHandler.postUpdateAll();
        });
    }

    /**
     * Upserts (insert or update) the provided collection of entities.
     * 
     * @param entities The collection of entities to upsert
     * @param upsertHandler Handler for pre/post upsert operations
     * @throws Exception If an error occurs during the upsert operation
     */
    @Override
    public void upsertAll(@Nonnull Collection<E> entities, @Nonnull BulkUpsertHandler<ID, E> upsertHandler) throws Exception {
        BulkUpsertHandler<ID, E> availableBulkUpsertHandler = BulkUpsertHandler.getDummyHandler() == upsertHandler
                ? getBulkUpsertHandler()
                : getBulkUpsertHandler().compose(upsertHandler);

        executeInTransactionSafely(availableBulkUpsertHandler, () -> {
            availableBulkUpsertHandler.preUpsertAll(entities);
            // Memoizing means postUpsertAll can call the supplier more than once and get one
            // shared result.
            ThrowableSupplier<List<UpsertEntry<ID>>> memoizeUpsertEntrySetSupplier = ThrowableSupplier.memoize(
                    performUpsertAndGetSupplier(entities));
            availableBulkUpsertHandler.postUpsertAll(memoizeUpsertEntrySetSupplier);
        });
    }

    /**
     * Deletes all entities with the provided IDs.
     * 
     * @param ids The set of IDs to delete
     * @param deleteHandler Handler for pre/post delete operations
     * @throws Exception If an error occurs during the delete operation
     */
    @Override
    public final void deleteAll(@Nonnull Set<ID> ids, @Nonnull BulkDeleteHandler<ID> deleteHandler) throws Exception {
        BulkDeleteHandler<ID> availableBulkDeleteHandler = BulkDeleteHandler.getDummyHandler() == deleteHandler
                ? getBulkDeleteHandler()
                : getBulkDeleteHandler().compose(deleteHandler);

        executeInTransactionSafely(availableBulkDeleteHandler, () -> {
            // The caller's set is passed through unchanged; an empty set still runs the hooks and
            // deleteEntities.
            ThrowableSupplier<Set<ID>> memoizeIdSetSupplier = ThrowableSupplier.memoize(() -> ids);
            availableBulkDeleteHandler.preDeleteAll(memoizeIdSetSupplier);
            deleteEntities(ids);
            availableBulkDeleteHandler.postDeleteAll();
        });
    }
    /**
     * Updates multiple records in the database based on the provided update query
     * and custom update handler.
     *
     * <p>
     * This method performs a bulk update operation using the specified
     * {@link ThrowableConsumer} to modify entity data and a
     * {@link BulkUpdateHandler} for custom update behavior. The method returns the
     * number of updated records.
     * </p>
     *
     *
     * @param consumer        The consumer function that defines the update operation
     *                        to be performed on the entities.
     * @param updateHandler   A custom handler for defining specific update logic,
     *                        composed with the default update handler.
     *
     * @return The number of records successfully updated.
     * @throws Exception If an error occurs during the update process.
     */
    @Override
    public final int updateByQuery(@Nonnull ThrowableConsumer<UpdateQuery> consumer, @Nonnull BulkUpdateHandler<ID> updateHandler) throws Exception {
        // This starts as an empty set rather than null, so the isEmpty check below is valid when
        // no hook ever pulled the ids.
        AtomicReference<Set<ID>> idsRef = new AtomicReference<>(Set.of());
        final String tableName = resolveTableName();
        UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
        // The consumer runs before any transaction is opened. An exception here goes straight to
        // the caller, bypassing handleError and onFail.
        consumer.accept(updateQuery);

        ThrowableSupplier<Set<ID>> memoizeIdSetSupplier = ThrowableSupplier.memoize( () -> {
            try {
                // The ids are selected with the same criteria and joins as the update query, so
                // the hooks see the rows the query is about to touch.
                Set<ID>ids=extractIdsFromQuery(selectQuery -> {
                    NullSafeExecutor.acceptIfPresent(updateQuery.getCriteria(), selectQuery::setCriteria);
                    updateQuery.getJoins().forEach(selectQuery::addJoin);
                });
                idsRef.set(ids);
                return idsRef.get();
            } catch (Throwable t) {
                // Rethrows the original exception so it reaches the transaction and handleError
                // with its real type rather than wrapped.
                throw sneakyThrow(t);
            }
        });
        BulkUpdateHandler<ID> availableBulkUpdateHandler = getBulkUpdateHandler() == updateHandler
                ? getBulkUpdateHandler()
                : getBulkUpdateHandler().compose(updateHandler);
        return executeInTransactionSafelyWithResult(availableBulkUpdateHandler, ()->{
            try {
                // preCustomAction runs before the handler's pre hook. Either may be the first to
                // trigger the ID select.
                preCustomAction(memoizeIdSetSupplier);
                availableBulkUpdateHandler.preUpdateAll(memoizeIdSetSupplier);
                // idsRef is filled only if preCustomAction or preUpdateAll actually called the
                // memoized supplier. If neither did, the set stays empty and the update runs with
                // the caller's criteria alone. Otherwise the query is narrowed to exactly the ids
                // the hooks saw.
                if (!idsRef.get().isEmpty()){
                    Criteria criteria = buildCriteriaForIds(tableName,idsRef.get());
                    Criteria updateCriteria = updateQuery.getCriteria();
                    updateCriteria = Objects.isNull(updateCriteria) ? criteria : updateCriteria.and(criteria);
                    updateQuery.setCriteria(updateCriteria);
                }
                int count = executeUpdate(updateQuery);
                availableBulkUpdateHandler.postUpdateAll();
                // postCustomAction runs after the handler's post hook, still inside the
                // transaction.
                postCustomAction(memoizeIdSetSupplier);
                return count;
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        },0);
    }

    @Override
    public int deleteByQuery(@Nonnull ThrowableConsumer<DeleteQuery> consumer, @Nonnull BulkDeleteHandler<ID> deleteHandler) throws Exception {
        AtomicReference<Set<ID>> idsRef = new AtomicReference<>(Set.of());
        final String tableName = resolveTableName();
        DeleteQuery deleteQuery = new DeleteQueryImpl(tableName);
        // As with updateByQuery, a consumer failure here escapes directly, outside the transaction
        // and the handler callbacks.
        consumer.accept(deleteQuery);

        ThrowableSupplier<Set<ID>> memoizeIdSetSupplier = ThrowableSupplier.memoize( () -> {
            try {
                Set<ID>ids = extractIdsFromQuery(selectQuery -> {
                    NullSafeExecutor.acceptIfPresent(deleteQuery.getCriteria(), selectQuery::setCriteria);
                    deleteQuery.getJoins().forEach(selectQuery::addJoin);
                });
                idsRef.set(ids);
                return idsRef.get();
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        });
        BulkDeleteHandler<ID> availableDeleteUpdateHandler = BulkDeleteHandler.getDummyHandler() == deleteHandler
                ? getBulkDeleteHandler()
                : getBulkDeleteHandler().compose(deleteHandler);
        return executeInTransactionSafelyWithResult(availableDeleteUpdateHandler, ()->{
            try {
                preCustomAction(memoizeIdSetSupplier);
                availableDeleteUpdateHandler.preDeleteAll(memoizeIdSetSupplier);
                // This mirrors updateByQuery. The delete is narrowed to the fetched ids only when
                // a pre hook pulled them through the memoized supplier.
                if (!idsRef.get().isEmpty()){
                    Criteria criteria = buildCriteriaForIds(tableName,idsRef.get());
                    Criteria deleteCriteria = deleteQuery.getCriteria();
                    deleteCriteria = Objects.isNull(deleteCriteria) ? criteria : deleteCriteria.and(criteria);
                    deleteQuery.setCriteria(deleteCriteria);
                }
                int count = executeDelete(deleteQuery);
                availableDeleteUpdateHandler.postDeleteAll();
                // postCustomAction runs after the handler's post hook, still inside the
                // transaction.
                postCustomAction(memoizeIdSetSupplier);
                return count;
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        },0);
    }

    /**
     * Runs the block in a transaction and notifies the handler of success or failure.
     * Failures are passed to {@link #handleError(Exception)} and not rethrown.
     */
    private void executeInTransactionSafely(BaseHandler callBack, ThrowableBlockExecutor executor) throws Exception {
        // Failures are swallowed: handleError runs first, and onFail runs even if handleError
        // throws. An exception from onSuccess is also caught here, so the handler can get
        // onSuccess followed by onFail.
        try {
            getTransactionalExecutor().withTransaction(executor);
            // onSuccess runs only after withTransaction returns normally.
            callBack.onSuccess();
        } catch (Exception e) {
            try {
                handleError(e);
            } finally {
                callBack.onFail(e);
            }
        }
    }

    /**
     * Runs the supplier in a transaction and notifies the handler of success or failure.
     * On failure the default value is returned.
     */
    private <T> T executeInTransactionSafelyWithResult(BaseHandler callBack, ThrowableSupplier<T> supplier, T defaultValue) throws Exception {
        // This behaves like executeInTransactionSafely, but a caught failure yields defaultValue.
        // With the 0 passed by the query methods, a failed update and an update that matched no
        // rows return the same count.
        try {
            T result = getTransactionalExecutor().withTransaction(supplier);
            callBack.onSuccess();
            return result;
        } catch (Exception e) {
            try {
                handleError(e);
            } finally {
                callBack.onFail(e);
            }
            return defaultValue;
        }
    }

    /**
     * Hook method called before performing custom operations.
     * 
     * @param idsSupplier Supplier for the IDs of affected entities
     * @throws Exception If an error occurs in the pre-action hook
     */
    protected void preCustomAction(@Nonnull ThrowableSupplier<Set<ID>> idsSupplier) throws Exception {

    }

    /**
     * Hook method called after performing custom operations.
     * 
     * @param idSetSupplier Supplier for the IDs of affected entities
     * @throws Exception If an error occurs in the post-action hook
     */
    protected void postCustomAction(@Nonnull ThrowableSupplier<Set<ID>> idSetSupplier) throws Exception {

    }


    //END: bulk operations

    //BEGIN: GETTERS

    /**
     * Returns the bulk save handler to be used for save operations.
     * 
     * @return The bulk save handler
     */
    @Nonnull
    protected abstract BulkSaveHandler<ID, E> getBulkSaveHandler();

    /**
     * Returns the bulk update handler to be used for update operations.
     * 
     * @return The bulk update handler
     */
    @Nonnull
    protected abstract BulkUpdateHandler<ID> getBulkUpdateHandler();

    /**
     * Returns the bulk upsert handler to be used for upsert operations.
     * 
     * @return The bulk upsert handler
     */
    @Nonnull
    protected abstract BulkUpsertHandler<ID, E> getBulkUpsertHandler();

    /**
     * Returns the bulk delete handler to be used for delete operations.
     * 
     * @return The bulk delete handler
     */
    @Nonnull
    protected abstract BulkDeleteHandler<ID> getBulkDeleteHandler();

    /**
     * Returns the transactional executor to be used for executing operations in transactions.
     * 
     * @return The transactional executor
     */
    @Nonnull
    protected abstract TransactionalExecutor getTransactionalExecutor();
    //END: GETTERS

    /**
     * Hook method for custom error handling.
     * 
     * @param e The exception that occurred
     */
    protected void handleError(@Nonnull Exception e) {}

    //BEGIN: Abstract methods
    /**
     * Updates the provided entities using their IDs.
     * 
     * @param idSet Set of entity IDs
     * @param updatedEntities The entities to update
     * @throws Exception If an error occurs during the update
     */
    protected abstract void updateEntities(@Nonnull Set<ID> idSet, @Nonnull Collection<E> updatedEntities) throws Exception;

    /**
     * Deletes entities with the provided IDs.
     * 
     * @param ids Set of entity IDs to delete
     * @throws Exception If an error occurs during deletion
     */
    protected abstract void deleteEntities(@Nonnull Set<ID> ids) throws Exception;
    //END:  Abstract methods

    // BEGIN: DEPRECATED METHODS
    
    /**
     * @deprecated Use {@link #saveAll(Collection, BulkSaveHandler)} instead
     */
    @Deprecated
    @Override
    @Nonnull
    public final Set<ID> addAll(@Nonnull Collection<E> entities, @Nonnull EntityAdditionHandler<ID,E> handler) throws Exception {
        EntityAdditionHandler<ID,E> entityAdditionHandler = EntityAdditionHandler.getDummyHandler() == handler
                ? getEntityAdditionHandler()
                : getEntityAdditionHandler().compose(handler);

        return performAddWithErrorHandling(entityAdditionHandler, () -> {
            try {
                entityAdditionHandler.beforeAdd(entities);
                // The ids come from saveEntitiesAndFetchIds and are both passed to afterAdd and
                // returned as the transaction result handed to onSuccess.
                Set<ID> idList = saveEntitiesAndFetchIds(entities);
                entityAdditionHandler.afterAdd(idList);
                return idList;
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        });
    }

    /**
     * @deprecated Use {@link #updateAll(Collection, BulkUpdateHandler)} instead
     */
    @Deprecated
    @Override
    public final void updateAll(@Nonnull Collection<E> updatedEntities, @Nonnull EntityUpdateHandler<ID,E> handler) throws Exception {
        EntityUpdateHandler<ID,E> entityUpdateHandler = EntityUpdateHandler.getDummyHandler() == handler
                ? getEntityUpdateHandler()
                : getEntityUpdateHandler().compose(handler);

        executeAndHandleError(entityUpdateHandler, ()->{
            try {
                Set<ID> idSet = updatedEntities.stream()
                        .map(ConverterUtils::getIdValue)
                        .map(id -> Objects.requireNonNull(id, "Entity ID cannot be null for update operation"))
                        .collect(Collectors.toSet());
                // The before hook gets the entities themselves through a supplier, while the after
                // hook and onSuccess get the collected id set.
                entityUpdateHandler.beforeUpdate(()->updatedEntities);
                updateEntities(idSet, updatedEntities);
                entityUpdateHandler.afterUpdate(idSet);
                return idSet;
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        });
    }

    /**
     * @deprecated Use {@link #deleteAll(Set, BulkDeleteHandler)} instead
     */
    @Deprecated
    @Override
    public final void deleteAll(@Nonnull Set<ID> ids, @Nonnull EntityDeletionHandler<ID,E> handler) throws Exception {
        EntityDeletionHandler<ID,E> entityDeletionHandler = EntityDeletionHandler.getDummyHandler() == handler
                ? getEntityDeletionHandler()
                : getEntityDeletionHandler().compose(handler);
        AtomicReference<Collection<E>> entitySetRef = new AtomicReference<>();
        // getAll(ids) runs only inside this supplier, so the entities are loaded only when
        // beforeDelete asks for them, and the result is kept in entitySetRef.
        ThrowableSupplier<Collection<E>> supplier = ()-> NullSafeExecutor.orElseGetSafely(entitySetRef.get(),()->{
            try {
                entitySetRef.set(getAll(ids));
                return entitySetRef.get();
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        });
        executeAndHandleError(entityDeletionHandler, () -> {
            try {
                entityDeletionHandler.beforeDelete(supplier);
                deleteEntities(ids);
                entityDeletionHandler.afterDelete(ids);
                return ids;
            } catch (Throwable t) {//NOSONAR
                throw sneakyThrow(t);
            }
        });
    }

    /**
     * @deprecated Use {@link #updateByQuery(ThrowableConsumer, BulkUpdateHandler)} instead
     */
    @Deprecated
    @Override
    public final int customUpdate(@Nonnull Set<ID> ids, @Nonnull ThrowableConsumer<UpdateQuery> consumer, @Nonnull EntityCustomUpdateHandler<ID> handler) throws Exception {
        // Only onSuccess and onFail of this composed handler are reached through
        // executeAndHandleError. The before and after hooks of the custom handler are called
        // directly in the body below.
        EntityUpdateHandler<ID,E> entityUpdateHandler = EntityCustomUpdateHandler.getDummyHandler() == handler
                ? getEntityUpdateHandler()
                : getEntityUpdateHandler().compose(createEntityUpdateHandlerFromCustomHandler(handler,ids));
        final String tableName=resolveTableName();
        UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
        // The ID criteria is set before the consumer runs, so the consumer may replace or extend
        // it.
        updateQuery.setCriteria(this.buildCriteriaForIds(resolveTableName(),ids));
        consumer.accept(updateQuery);
        // Holds the count out of the lambda; it stays 0 when the transaction fails.
        AtomicInteger updatedCount = new AtomicInteger(0);
        executeAndHandleError(entityUpdateHandler,()->{
            try {
                handler.beforeUpdate(ids);
                int count =executeUpdate(updateQuery);
                updatedCount.set(count);
                // postCustomAction gets the fixed id set passed by the caller.
                postCustomAction(()->ids);
                handler.afterUpdate(ids);
                // The returned value is what executeAndHandleError passes to onSuccess, so
                // onSuccess receives null here.
                return null;
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        });
        return updatedCount.get();
    }

    /**
     * Helper method to convert EntityCustomUpdateHandler to EntityUpdateHandler.
     * 
     * @deprecated Part of the deprecated API
     */
    @Deprecated
    private EntityUpdateHandler<ID,E> createEntityUpdateHandlerFromCustomHandler(EntityCustomUpdateHandler<ID> handler, Set<ID> ids){
        return new EntityUpdateHandler<ID,E>() {
            @Override
            public void beforeUpdate(ThrowableSupplier<Collection<E>> entitiesSupplier) throws Exception {
                handler.beforeUpdate(ids);
            }

            @Override
            public void afterUpdate(Set<ID> updatedIds) throws Exception {
                handler.afterUpdate(updatedIds);
            }

            @Override
            public void onSuccess(Set<ID> updatedIds) {
                handler.onSuccess(updatedIds);
            }

            @Override
            public void onFail(Exception exception) throws Exception {
                handler.onFail(exception);
            }
        };
    }

    /**
     * @deprecated Use {@link #deleteByQuery(ThrowableConsumer, BulkDeleteHandler)} instead
     */
    @Deprecated
    @Override
    public final int customDelete(@Nonnull Set<ID> ids, @Nonnull ThrowableConsumer<DeleteQuery> consumer, @Nonnull EntityCustomDeletionHandler<ID> handler) throws Exception {
        final String tableName=resolveTableName();
        DeleteQuery deleteQuery = new DeleteQueryImpl(tableName);
        consumer.accept(deleteQuery);
        return doCustomDelete(tableName, deleteQuery, handler, ids);
    }

    /**
     * @deprecated Use {@link #deleteByQuery(ThrowableConsumer, BulkDeleteHandler)} instead
     */
    @Deprecated
    @Override
    public int customDelete(@Nonnull ThrowableConsumer<DeleteQuery> consumer, @Nonnull EntityCustomDeletionHandler<ID> handler) throws Exception {
        final String tableName=resolveTableName();
        final Class<E> entityClass = entityClass();
        DeleteQuery deleteQuery = new DeleteQueryImpl(tableName);
        consumer.accept(deleteQuery);
        // The consumer's criteria is reused to select the ID columns, so the handlers receive the
        // ids of the rows the delete would hit.
        DataObject dataObject=this.customSelect(selectQuery->{
            NullSafeExecutor.acceptIfPresent(deleteQuery.getCriteria(), selectQuery::setCriteria);
            IdColumnUtils.addIdColumnsToSelectQuery(entityClass,tableName,selectQuery);
        });
        Set<ID> ids = IdColumnUtils.extractIdsFromDataObject(entityClass,dataObject,tableName,Collectors.toSet());
        // With no matching rows, the method returns 0 without opening a transaction or calling any
        // handler.
        if(ids.isEmpty()) {
            return 0;
        }
        return doCustomDelete(tableName, deleteQuery, handler, ids);
    }

    /**
     * Helper method for custom delete operations.
     * 
     * @deprecated Part of the deprecated API
     */
    @Deprecated
    private int doCustomDelete(String tableName, DeleteQuery deleteQuery, EntityCustomDeletionHandler<ID> handler, Set<ID> ids) throws Exception {
        // This replaces any criteria the consumer set, so which rows go is decided by the ids
        // alone.
        deleteQuery.setCriteria(this.buildCriteriaForIds(tableName,ids));
        EntityDeletionHandler<ID,E> entityDeletionHandler = EntityCustomDeletionHandler.getDummyHandler() == handler
                ? getEntityDeletionHandler()
                : getEntityDeletionHandler().compose(createEntityDeletionHandlerFromCustomHandler(handler,ids));
        AtomicInteger deletedCount = new AtomicInteger(0);
        executeAndHandleError(entityDeletionHandler,()->{
            try {
                entityDeletionHandler.beforeDelete(()->getAll(ids));
                int count =executeDelete(deleteQuery);
                deletedCount.set(count);
                // postCustomAction gets the fixed id set, not a lazily selected one.
                postCustomAction(()->ids);
                entityDeletionHandler.afterDelete(ids);
                return null;
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        });
        return deletedCount.get();
    }

    /**
     * Helper method to convert EntityCustomDeletionHandler to EntityDeletionHandler.
     * 
     * @deprecated Part of the deprecated API
     */
    @Deprecated
    private EntityDeletionHandler<ID,E> createEntityDeletionHandlerFromCustomHandler(EntityCustomDeletionHandler<ID> handler, Set<ID> ids){
        return new EntityDeletionHandler<ID,E>() {
            @Override
            public void beforeDelete(ThrowableSupplier<Collection<E>> entitiesSupplier) throws Exception {
                handler.beforeDelete(ids);
            }

            @Override
            public void afterDelete(Set<ID> deletedIds) throws Exception {
                handler.afterDelete(deletedIds);
            }

            @Override
            public void onSuccess(Set<ID> deletedIds) {
                handler.onSuccess(deletedIds);
            }

            @Override
            public void onFail(Exception exception) throws Exception {
                handler.onFail(exception);
            }
        };
    }

    /**
     * Returns the entity addition handler.
     * 
     * @deprecated Part of the deprecated API
     */
    @Deprecated
    @Nonnull
    protected abstract EntityAdditionHandler<ID,E> getEntityAdditionHandler();

    /**
     * Returns the entity deletion handler.
     * 
     * @deprecated Part of the deprecated API
     */
    @Deprecated
    @Nonnull
    protected abstract EntityDeletionHandler<ID,E> getEntityDeletionHandler();

    /**
     * Returns the entity update handler.
     * 
     * @deprecated Part of the deprecated API
     */
    @Deprecated
    @Nonnull
    protected abstract EntityUpdateHandler<ID,E> getEntityUpdateHandler();

    /**
     * Executes an operation in a transaction and notifies the handler of success or failure.
     * 
     * @deprecated Part of the deprecated API
     */
    @Deprecated
    private void executeAndHandleError(GeneralHandler<ID> callBack, ThrowableSupplier<Set<ID>> supplier) throws Exception {
        AtomicReference<Set<ID>> atomicReference = new AtomicReference<>();
        try {
            // The supplier's set is stored only after the transaction returns. handleError
            // therefore receives null when the transaction fails, and the set when only onSuccess
            // throws.
            Set<ID> idSet = this.getTransactionalExecutor().withTransaction(supplier);
            atomicReference.set(idSet);
            callBack.onSuccess(atomicReference.get());
        } catch (Exception e) {
            try {
                handleError(e,atomicReference.get());
            } finally {
                callBack.onFail(e);
            }
        }
    }

    /**
     * Performs an add operation with error handling.
     * 
     * @deprecated Part of the deprecated API
     */
    @Deprecated
    private Set<ID> performAddWithErrorHandling(EntityAdditionHandler<ID,E> handler, ThrowableSupplier<Set<ID>> supplier) throws Exception {
        // As in executeAndHandleError, the reference is set only after a successful transaction,
        // so handleError gets null ids when the transaction itself failed.
        AtomicReference<Set<ID>> atomicReference = new AtomicReference<>();
        try {
            Set<ID> list = this.getTransactionalExecutor().withTransaction(supplier);
            atomicReference.set(list);
            handler.onSuccess(atomicReference.get());
        } catch (Exception e) {
            try {
                handleError(e,atomicReference.get());
            } finally {
                handler.onFail(e);
            }
        }
        // A failed add returns an empty set instead of null.
        return NullSafeExecutor.getOrDefault(atomicReference.get(), Set.of());
    }
    /**
     * Hook method for custom error handling.
     * 
     * @deprecated Part of the deprecated API
     */
    @Deprecated
    protected void handleError(Exception e, Collection<ID> ids){

    }
    //END: DEPRECATED METHODS

    /**
     * Rethrows any throwable without wrapping it, bypassing checked exception declarations.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable, checked or not, leaves
        // unwrapped. The RuntimeException return type only lets callers write "throw
        // sneakyThrow(t)" inside lambdas that cannot declare checked exceptions.
        throw (T) thrown;
    }
}
