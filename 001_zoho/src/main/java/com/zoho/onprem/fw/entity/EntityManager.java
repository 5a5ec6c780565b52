package com.zoho.onprem.fw.entity;

import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.zoho.onprem.fw.entity.bulk.EntityBatchProcessor;
import com.zoho.onprem.fw.entity.handler.BulkDeleteHandler;
import com.zoho.onprem.fw.entity.handler.BulkSaveHandler;
import com.zoho.onprem.fw.entity.handler.BulkUpdateHandler;
import com.zoho.onprem.fw.entity.handler.BulkUpsertHandler;
import com.zoho.onprem.fw.entity.handler.DeleteHandler;
import com.zoho.onprem.fw.entity.handler.EntityAdditionHandler;
import com.zoho.onprem.fw.entity.handler.EntityCustomDeletionHandler;
import com.zoho.onprem.fw.entity.handler.EntityCustomUpdateHandler;
import com.zoho.onprem.fw.entity.handler.EntityDeletionHandler;
import com.zoho.onprem.fw.entity.handler.EntityUpdateHandler;
import com.zoho.onprem.fw.entity.handler.SaveHandler;
import com.zoho.onprem.fw.entity.handler.UpdateHandler;
import com.zoho.onprem.fw.entity.handler.UpsertEntry;
import com.zoho.onprem.fw.entity.handler.UpsertHandler;
import com.zoho.onprem.fw.functions.ThrowableConsumer;
import com.zoho.onprem.fw.functions.ThrowableSupplier;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Write operations on top of ROEntityManager. Every single-entity or single-id overload wraps its
 * argument in a one-element List or Set and calls the bulk method, so only the bulk methods hold
 * real behaviour. A null argument fails in List.of/Set.of with NullPointerException before any DB
 * work.
 */
public interface EntityManager<ID, E extends Entity<ID>> extends ROEntityManager<ID, E> {

    /**
     * Creates the given {@code entity} in DB. this will also assign an ID for the entity
     * @param entity an entity object which contains data that must be inserted into the DB
     * @throws Exception
     * @return an ID object of the newly created entity
     */
    @Deprecated
    default @Nonnull ID add(@Nonnull E entity) throws Exception {
        // The dummy handler stands in for "no pre/post processing", so implementations always
        // receive a handler and never null.
        return add(entity, EntityAdditionHandler.getDummyHandler());
    }

    /**
     * Creates the given {@code entity} in DB. This also assign an ID for the entity
     * @param entity an entity object which contains data that must be inserted into the DB
     * @param entityAdditionHandler to specify the pre and post pocessing to execute before and after inserting the data into DB.
     * @throws Exception
     * @return an ID object of the newly created entity
     */
    @Deprecated
    default @Nonnull ID add(@Nonnull E entity, @Nonnull EntityAdditionHandler<ID, E> entityAdditionHandler) throws Exception {
        // Wraps the entity in a one-element list and returns the first ID of the returned set. If
        // the implementation returns an empty set, orElseThrow raises NoSuchElementException, so a
        // single add either yields an ID or throws.
        return this.addAll(List.of(entity), entityAdditionHandler).stream().findFirst().orElseThrow();
    }

    /**
     * To create multiple record at once. This also assign IDs for the entity
     * @param entities collection of entity objects
     * @throws Exception
     * @return list of ID objects of the newly created entities
     */
    @Deprecated
    default @Nonnull Set<ID> addAll(@Nonnull Collection<E> entities) throws Exception {
        // Same as addAll with a handler, minus any pre/post processing.
        return addAll(entities, EntityAdditionHandler.getDummyHandler());
    }

    /**
     * To create multiple record at once. This also assign IDs for the entity
     * @param entities collection of entity objects
     * @param entityAdditionHandler to specify the pre and post pocessing to execute before and after inserting the data into DB.
     * @return list of ID objects of the newly created entities
     * @throws Exception
     */
    @Deprecated
    @Nonnull Set<ID> addAll(@Nonnull Collection<E> entities, @Nonnull EntityAdditionHandler<ID, E> entityAdditionHandler) throws Exception;

    /**
     * Update the given {@code entity} in DB
     * @param entity the entity object which contains data that must be updated into the DB
     * @param entityUpdateHandler to specify the pre and post pocessing to execute before and after updating the data.
     * @throws Exception
     */
    @Deprecated
    default void update(@Nonnull E entity, @Nonnull EntityUpdateHandler<ID, E> entityUpdateHandler) throws Exception {
        // List.of rejects a null entity with NullPointerException before the update starts.
        updateAll(List.of(entity), entityUpdateHandler);
    }

    /**
     * Update the given {@code entity} in DB
     * @param entities the entity objects which contains data that must be updated into the DB
     * @param entityUpdateHandler to specify the pre and post pocessing to execute before and after updating the data.
     * @throws Exception
     */
    @Deprecated
    void updateAll(@Nonnull Collection<E> entities, @Nonnull EntityUpdateHandler<ID, E> entityUpdateHandler) throws Exception;

    /**
     * Delete the corresponding object from the DB based on the given {@code objectID}
     * @param objectID
     * @param entityDeletionHandler
     * @throws Exception
     */
    @Deprecated
    default void delete(@Nonnull ID objectID, @Nonnull EntityDeletionHandler<ID, E> entityDeletionHandler) throws Exception {
        // Set.of rejects a null id with NullPointerException.
        deleteAll(Set.of(objectID), entityDeletionHandler);
    }

    /**
     * Delete the corresponding objects from the DB based on the given set of {@code objectIDs}
     * @param objectIDs
     * @param entityDeletionHandler
     * @throws Exception
     */
    @Deprecated
    void deleteAll(@Nonnull Set<ID> objectIDs, @Nonnull EntityDeletionHandler<ID, E> entityDeletionHandler) throws Exception;

    /**
     * Single-id form: the id becomes a one-element set. The returned count comes from the
     * set-based overload.
     */
    @Deprecated
    default int customUpdate(@Nonnull ID id, @Nonnull ThrowableConsumer<UpdateQuery> querySetter) throws Exception {
        return customUpdate(Set.of(id), querySetter);
    }

    /**
     * No handler given, so the dummy custom-update handler is used.
     */
    @Deprecated
    default int customUpdate(@Nonnull Set<ID> ids, @Nonnull ThrowableConsumer<UpdateQuery> querySetter) throws Exception {
        return customUpdate(ids, querySetter, EntityCustomUpdateHandler.getDummyHandler());
    }

    /**
     * Single-id form with a handler; forwards to the set-based overload.
     */
    @Deprecated
    default int customUpdate(@Nonnull ID id, @Nonnull ThrowableConsumer<UpdateQuery> querySetter, @Nonnull EntityCustomUpdateHandler<ID> entityCustomUpdateHandler) throws Exception {
        return customUpdate(Set.of(id), querySetter, entityCustomUpdateHandler);
    }

    /**
     * querySetter fills in the UpdateQuery. The int result is the count reported by the
     * implementation.
     */
    @Deprecated
    int customUpdate(@Nonnull Set<ID> ids, @Nonnull ThrowableConsumer<UpdateQuery> querySetter, @Nonnull EntityCustomUpdateHandler<ID> entityCustomUpdateHandler) throws Exception;

    /**
     * Single-id form; the id becomes a one-element set.
     */
    @Deprecated
    default int customDelete(@Nonnull ID id, @Nonnull ThrowableConsumer<DeleteQuery> querySetter) throws Exception {
        return customDelete(Set.of(id), querySetter);
    }

    /**
     * No handler given, so the dummy custom-deletion handler is used.
     */
    @Deprecated
    default int customDelete(@Nonnull Set<ID> ids, @Nonnull ThrowableConsumer<DeleteQuery> querySetter) throws Exception {
        return customDelete(ids, querySetter, EntityCustomDeletionHandler.getDummyHandler());
    }

    /**
     * Single-id form with a handler; forwards to the set-based overload.
     */
    @Deprecated
    default int customDelete(@Nonnull ID id, @Nonnull ThrowableConsumer<DeleteQuery> querySetter, @Nonnull EntityCustomDeletionHandler<ID> entityCustomDeletionHandler) throws Exception {
        return customDelete(Set.of(id), querySetter, entityCustomDeletionHandler);
    }

    /**
     * querySetter fills in the DeleteQuery for the given ids. The result is the count reported by
     * the implementation.
     */
    @Deprecated
    int customDelete(@Nonnull Set<ID> ids, @Nonnull ThrowableConsumer<DeleteQuery> querySetter, @Nonnull EntityCustomDeletionHandler<ID> entityCustomDeletionHandler) throws Exception;

    /**
     * Takes no ids, so only the criteria set by querySetter limit what is deleted.
     */
    @Deprecated
    default int customDelete(@Nonnull ThrowableConsumer<DeleteQuery> querySetter) throws Exception {
        return customDelete(querySetter, EntityCustomDeletionHandler.getDummyHandler());
    }

    /**
     * Id-less form with a handler. The scope of the delete comes entirely from querySetter.
     */
    @Deprecated
    int customDelete(@Nonnull ThrowableConsumer<DeleteQuery> querySetter, @Nonnull EntityCustomDeletionHandler<ID> entityCustomDeletionHandler) throws Exception;

    /**
     * To create or update the given {@code entity} in DB
     * @param entity
     * @throws Exception
     */
    default void save(@Nonnull E entity) throws Exception {
        // Create-or-update through the bulk path with the dummy handler.
        saveAll(List.of(entity));
    }

    /**
     * To create or update the given {@code entity} in DB
     * @param entity
     * @param saveHandler
     * @throws Exception
     */
    default void save(@Nonnull E entity, @Nonnull SaveHandler<ID, E> saveHandler) throws Exception {
        // Adapts the single-entity SaveHandler to the bulk interface. Each bulk callback forwards
        // to its single-entity counterpart.
        saveAll(Set.of(entity), new BulkSaveHandler<>() {
            @Override
            public void onSuccess() {
                saveHandler.onSuccess();
            }

            @Override
            public void onFail(@Nonnull Exception ex) throws Exception {
                saveHandler.onFail(ex);
            }

            @Override
            public void preSaveAll(final Collection<E> entityList) throws Exception {
                // The collection is expected to hold the one entity passed in. An empty collection
                // makes orElseThrow throw NoSuchElementException.
                saveHandler.preSave(entityList.stream().findFirst().orElseThrow());
            }

            @Override
            public void postSaveAll(final ThrowableSupplier<List<E>> entityListSupplier) throws Exception {
                // Passes a supplier rather than a value, so the bulk list is fetched only if the
                // handler calls it. get(0) throws IndexOutOfBoundsException when that list is
                // empty.
                saveHandler.postSave(() -> entityListSupplier.get().get(0));
            }
        });
    }

    /**
     * To create or update the given {@code entities} in DB
     * @param entities
     * @throws Exception
     */
    default void saveAll(@Nonnull Collection<E> entities) throws Exception {
        // No handler given, so the dummy bulk save handler is used.
        saveAll(entities, BulkSaveHandler.getDummyHandler());
    }

    /**
     * To create or update the given {@code entities} in DB
     * @param entities
     * @param bulkSaveHandler
     * @throws Exception
     */
    void saveAll(@Nonnull Collection<E> entities, @Nonnull BulkSaveHandler<ID, E> bulkSaveHandler) throws Exception;

    /**
     * Update the given {@code entity} in DB
     * @param entity
     * @throws Exception
     */
    default void update(@Nonnull E entity) throws Exception {
        // Resolves to the one-argument updateAll, which then applies the dummy bulk handler.
        updateAll(Set.of(entity));
    }

    /**
     * Update the given {@code entity} in DB
     * @param entity
     * @param updateHandler
     * @throws Exception
     */
    default void update(@Nonnull E entity, @Nonnull UpdateHandler<ID> updateHandler) throws Exception {
        // Adapts the single-entity UpdateHandler to BulkUpdateHandler callbacks.
        this.updateAll(List.of(entity), new BulkUpdateHandler<>() {
            @Override
            public void preUpdateAll(final ThrowableSupplier<Set<ID>> idSupplier) throws Exception {
                // Keeps the id lookup lazy: the bulk id set is fetched only when the handler asks
                // for the id. An empty set throws NoSuchElementException.
                updateHandler.preUpdate(() -> idSupplier.get().stream().findFirst().orElseThrow());
            }

            @Override
            public void postUpdateAll() throws Exception {
                updateHandler.postUpdate();
            }

            @Override
            public void onSuccess() {
                updateHandler.onSuccess();
            }

            @Override
            public void onFail(@Nonnull Exception ex) throws Exception {
                updateHandler.onFail(ex);
            }
        });
    }

    /**
     * Update the given {@code entities} in DB
     * @param entities
     * @throws Exception
     */
    default void updateAll(@Nonnull Collection<E> entities) throws Exception {
        // No handler given, so the dummy bulk update handler is used.
        updateAll(entities, BulkUpdateHandler.getDummyHandler());
    }

    /**
     * Update the given {@code entities} in DB
     * @param entities
     * @param bulkUpdateHandler
     * @throws Exception
     */
    void updateAll(@Nonnull Collection<E> entities, @Nonnull BulkUpdateHandler<ID> bulkUpdateHandler) throws Exception;

    /**
     * Update the entity using the query
     * @param querySetter
     * @return total count of entities updated
     * @throws Exception
     */
    default int updateByQuery(@Nonnull ThrowableConsumer<UpdateQuery> querySetter) throws Exception {
        // The result is the number of entities the query updated, as reported by the
        // implementation.
        return updateByQuery(querySetter, BulkUpdateHandler.getDummyHandler());
    }

    /**
     * Update the entity using the query
     * @param querySetter
     * @param bulkUpdateHandler
     * @return total count of entities updated
     */
    int updateByQuery(@Nonnull ThrowableConsumer<UpdateQuery> querySetter, @Nonnull BulkUpdateHandler<ID> bulkUpdateHandler) throws Exception;

    /**
     * Adds the {@code entity} if not already present or else updates the exisitng entity in DB
     * @param entity
     * @throws Exception
     */
    default void upsert(@Nonnull E entity) throws Exception {
        // Insert-or-update with the dummy single-entity upsert handler.
        upsert(entity, UpsertHandler.getDummyHandler());
    }

    /**
     * Adds the {@code entity} if not already present or else updates the exisitng entity in DB
     * @param entity
     * @param upsertHandler
     * @throws Exception
     */
    default void upsert(@Nonnull E entity, @Nonnull UpsertHandler<ID, E> upsertHandler) throws Exception {
        // Adapts UpsertHandler to BulkUpsertHandler for a one-element list.
        upsertAll(List.of(entity), new BulkUpsertHandler<>() {
            @Override
            public void preUpsertAll(final Collection<E> entityList) throws Exception {
                // An empty collection makes orElseThrow throw NoSuchElementException.
                upsertHandler.preUpsert(entityList.stream().findFirst().orElseThrow());
            }

            @Override
            public void postUpsertAll(final ThrowableSupplier<List<UpsertEntry<ID>>> upsertEntryListSupplier) throws Exception {
                // Lazy like the save adapter: the entry list is fetched only when the handler
                // reads it. get(0) throws IndexOutOfBoundsException on an empty list.
                upsertHandler.postUpsert(() -> upsertEntryListSupplier.get().get(0));
            }

            @Override
            public void onSuccess() {
                upsertHandler.onSuccess();
            }

            @Override
            public void onFail(@Nonnull Exception ex) throws Exception {
                upsertHandler.onFail(ex);
            }
        });
    }

    /**
     * Adds the {@code entities} if not already present or else updates the exisitng entities in DB
     * @param entities
     * @throws Exception
     */
    default void upsertAll(@Nonnull Collection<E> entities) throws Exception {
        // No handler given, so the dummy bulk upsert handler is used.
        upsertAll(entities, BulkUpsertHandler.getDummyHandler());
    }

    /**
     * Adds the {@code entities} if not already present or else updates the exisitng entities in DB
     * @param entities
     * @param bulkUpsertHandler
     * @throws Exception
     */
    void upsertAll(@Nonnull Collection<E> entities, @Nonnull BulkUpsertHandler<ID, E> bulkUpsertHandler) throws Exception;

    /**
     * Delete the entity corresponding to the {@code id}
     * @param id
     * @throws Exception
     */
    default void delete(@Nonnull ID id) throws Exception {
        // Single id becomes a one-element set. A null id throws NullPointerException.
        deleteAll(Set.of(id));
    }

    /**
     * Delete the entity corresponding to the {@code id}
     * @param id
     * @param deleteHandler
     * @throws Exception
     */
    default void delete(@Nonnull ID id, @Nonnull DeleteHandler<ID> deleteHandler) throws Exception {
        // Adapts DeleteHandler to BulkDeleteHandler for a single id.
        deleteAll(Set.of(id), new BulkDeleteHandler<>() {
            @Override
            public void onSuccess() {
                deleteHandler.onSuccess();
            }

            @Override
            public void onFail(@Nonnull Exception ex) throws Exception {
                deleteHandler.onFail(ex);
            }

            @Override
            public void preDeleteAll(final ThrowableSupplier<Set<ID>> idSetSupplier) throws Exception {
                // The id set is fetched only when the handler reads the id. An empty set throws
                // NoSuchElementException.
                deleteHandler.preDelete(() -> idSetSupplier.get().stream().findFirst().orElseThrow());
            }

            @Override
            public void postDeleteAll() throws Exception {
                deleteHandler.postDelete();
            }
        });
    }

    /**
     * Delete the entities corresponding to the {@code ids}
     * @param ids
     * @throws Exception
     */
    default void deleteAll(@Nonnull Set<ID> ids) throws Exception {
        // No handler given, so the dummy bulk delete handler is used.
        deleteAll(ids, BulkDeleteHandler.getDummyHandler());
    }

    /**
     * Delete the entities corresponding to the {@code ids}
     * @param ids
     * @param bulkDeleteHandler
     * @throws Exception
     */
    void deleteAll(@Nonnull Set<ID> ids, @Nonnull BulkDeleteHandler<ID> bulkDeleteHandler) throws Exception;

    /**
     * delete the entity using the query
     * @param querySetter
     * @return total count of entities deleted
     */
    default int deleteByQuery(@Nonnull ThrowableConsumer<DeleteQuery> querySetter) throws Exception {
        // The result is the number of entities the query deleted, as reported by the
        // implementation.
        return deleteByQuery(querySetter, BulkDeleteHandler.getDummyHandler());
    }

    /**
     * delete the entity using the query
     * @param querySetter
     * @param bulkDeleteHandler
     * @return total count of entities deleted
     */
    int deleteByQuery(@Nonnull ThrowableConsumer<DeleteQuery> querySetter, @Nonnull BulkDeleteHandler<ID> bulkDeleteHandler) throws Exception;

    /**
     * Declared non-null, so callers need no null check before batching.
     */
    @Nonnull EntityBatchProcessor<ID, E> getBatchProcessor();

}
