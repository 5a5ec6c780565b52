/*
 * Sends each update, delete and multi-id read straight to the by-id operations inherited from
 * CommonEntityManager, adding no handling of its own, and reports its type as the non-cacheable
 * kind.
 */
package com.zoho.onprem.fw.entity;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

class NonCacheableEntityManager<ID, E extends Entity<ID>> extends CommonEntityManager<ID, E> {

    /**
     * Constructor for NonCacheableEntityManager.
     *
     * @param entityConfigProvider The entity configuration provider
     */
    NonCacheableEntityManager(@Nonnull EntityConfigProvider<ID, E> entityConfigProvider) {
        super(entityConfigProvider);
    }

    @Override
    protected void updateEntities(@Nonnull Set<ID> idSet, @Nonnull Collection<E> updatedEntities) throws Exception {
        // Both the id set and the updated entities are handed on unchanged to the inherited by-id
        // update.
        updateEntitiesByIds(idSet, updatedEntities);
    }

    @Override
    protected void deleteEntities(@Nonnull Set<ID> ids) throws Exception {
        // Deletion goes through the inherited by-id removal with the same id set.
        deleteEntitiesByIds(ids);
    }

    @Override
    @Nonnull
    public List<E> getAll(@Nonnull Set<ID> ids) throws Exception {
        // The db call is made through retrieveEntitiesByIds() for this type
        return retrieveEntitiesByIds(ids);
    }

    @Override
    @Nonnull
    public EntityManagerType getType() {
        return EntityManagerType.NON_CACHEABLE_ENTITY_MANAGER;
    }
}
