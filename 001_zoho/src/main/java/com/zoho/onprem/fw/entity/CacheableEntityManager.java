/*
 * Puts a cache in front of the database for one entity type. Reads take hits from the CacheAdapter
 * and fill it with entities loaded from the database. Updates, deletes and custom actions write
 * first and then evict the affected ids. Eviction happens at once when no JTA transaction is
 * active; otherwise it waits for the transaction to commit, so a rollback leaves cached entries
 * alone.
 */
package com.zoho.onprem.fw.entity;

import com.zoho.cp.TxMgr;
import com.zoho.onprem.fw.entity.cache.CacheAdapter;
import com.zoho.onprem.fw.entity.converter.ConverterUtils;
import com.zoho.onprem.fw.functions.ThrowableSupplier;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;

final class CacheableEntityManager<ID, E extends Entity<ID>> extends CommonEntityManager<ID, E> {

    private final CacheAdapter<ID, E> cacheAdapter;

    CacheableEntityManager(@Nonnull EntityConfigProvider<ID, E> entityConfigProvider, @Nonnull CacheAdapter<ID, E>
            cacheAdapter) {
        super(entityConfigProvider);
        this.cacheAdapter = cacheAdapter;
    }

    @Nonnull
    private CacheAdapter<ID, E> getCacheAdapter() {
        return cacheAdapter;
    }

    @Override
    protected void updateEntities(@Nonnull Set<ID> idSet, @Nonnull Collection<E> updatedEntities) throws Exception {
        updateEntitiesByIds(idSet, updatedEntities);
        removeEntitiesFromCache(idSet);
    }

    @Override
    protected void deleteEntities(@Nonnull Set<ID> ids) throws Exception {
        deleteEntitiesByIds(ids);
        removeEntitiesFromCache(ids);
    }

    @Override
    @Nonnull
    public List<E> getAll(@Nonnull Set<ID> ids) throws Exception {
        // A copy, so removing cache hits below never alters the caller's set; it is also
        // effectively final, as the lambda requires.
        Set<ID> idSet = new HashSet<>(ids);
        final List<E> eList = new ArrayList<>();
        // Cache access here and in the put below is gated by NullSafeExecutor.executeIfNotPresent
        // on the current transaction. Example: when this block runs for ids {1,2,3} with 2 cached,
        // idSet becomes {1,3} for the database, and the cached entity comes first in the result.
        NullSafeExecutor.executeIfNotPresent(TxMgr.getInstance().getTransaction(), () -> {
            Map<ID, E> idVsEntity = this.getCacheAdapter().getAll(ids);
            idSet.removeAll(idVsEntity.keySet());
            eList.addAll(idVsEntity.values());
        });

        Collection<E> entitiesFromDB = retrieveEntitiesByIds(idSet);
        Class<E> entityClass = this.entityClass();
        NullSafeExecutor.executeIfNotPresent(TxMgr.getInstance().getTransaction(), () -> {
                    // The id of each loaded entity is read reflectively from the id field found in
                    // the class hierarchy and used as its cache key.
                    Field idField = ConverterUtils.findIdFieldInHierarchy(entityClass);
                    entitiesFromDB.forEach(e -> this.getCacheAdapter()
                                                    .put(ConverterUtils.getValue(idField, e), e));
        });
        eList.addAll(entitiesFromDB);
        return eList;
    }
    
    @Override
    protected void preCustomAction(@Nonnull ThrowableSupplier<Set<ID>> idsSupplier) throws Exception {
        // The supplier is evaluated only for its side effects; its ids are ignored here, and
        // eviction uses the ids obtained in postCustomAction.
        idsSupplier.get();
    }
    
    @Override
    protected void postCustomAction(@Nonnull ThrowableSupplier<Set<ID>> idSetSupplier) throws Exception {
        Set<ID> ids = idSetSupplier.get();
        this.removeEntitiesFromCache(ids);
    }

    private void removeEntitiesFromCache(Set<ID> ids) {
        // registerSynchronization declares checked JTA exceptions, which is why the block runs
        // through the unchecked executor.
        CodeBlockExecutor.runAsUnchecked(() -> {
            Transaction transaction = TxMgr.getInstance().getTransaction();
            if (Objects.isNull(transaction)) {
                this.getCacheAdapter().removeAll(ids);
            } else {
                transaction.registerSynchronization(new Synchronization() {

                    @Override
                    public void beforeCompletion() {/** no-op **/}

                    @Override
                    public void afterCompletion(int status) {
                        // Only a commit evicts; after a rollback the database still matches the
                        // cache, so the entries stay.
                        if (status == Status.STATUS_COMMITTED) {
                            CacheableEntityManager.this.getCacheAdapter().removeAll(ids);
                        }
                    }
                });
            }
        });
    }

    @Override
    @Nonnull
    public EntityManagerType getType() {
        return EntityManagerType.CACHEABLE_ENTITY_MANAGER;
    }
}
