package com.zoho.onprem.fw.entity;

import com.zoho.onprem.fw.entity.config.PersistenceConfig;
import com.zoho.onprem.fw.entity.handler.BulkDeleteHandler;
import com.zoho.onprem.fw.entity.handler.BulkSaveHandler;
import com.zoho.onprem.fw.entity.handler.BulkUpdateHandler;
import com.zoho.onprem.fw.entity.handler.BulkUpsertHandler;
import com.zoho.onprem.fw.entity.handler.EntityAdditionHandler;
import com.zoho.onprem.fw.entity.handler.EntityDeletionHandler;
import com.zoho.onprem.fw.entity.handler.EntityUpdateHandler;

import javax.annotation.Nonnull;

/**
 * <p align="left">
 * An Entity Configuration provider which provides the required configurations and its handlers
 * for a domain entity.
 *
 * @param <ID> - The type of Identifier for the entity
 * @param <E>  - The type of the entity
 */
interface EntityConfigProvider<ID, E extends Entity<ID>> {

    /**
     * Gives the entity class associated with this provider.
     */
    @Nonnull
    Class<E> getEntityClass();

    /**
     * Gives the EntityAdditionHandler.
     *
     * @deprecated use {@link EntityConfigProvider#getBulkSaveHandler()} instead. In case
     * {@link EntityConfigProvider#getBulkSaveHandler()} is implemented, then part of this code won't work correctly.
     */
    @SuppressWarnings("unchecked")
    @Deprecated
    @Nonnull
    default EntityAdditionHandler<ID, E> getEntityAdditionHandler() {
        // Unchecked cast of a shared dummy handler to this provider's type parameters.
        return (EntityAdditionHandler<ID, E>) EntityAdditionHandler.getDummyHandler();
    }

    /**
     * Gives the EntityUpdateHandler.
     *
     * @deprecated use {@link EntityConfigProvider#getBulkUpdateHandler()} instead. In case
     * {@link EntityConfigProvider#getBulkUpdateHandler()} is implemented, then part of this code won't work correctly.
     */
    @SuppressWarnings("unchecked")
    @Deprecated
    @Nonnull
    default EntityUpdateHandler<ID, E> getEntityUpdateHandler() {
        return (EntityUpdateHandler<ID, E>) EntityUpdateHandler.getDummyHandler();
    }

    /**
     * Gives the EntityDeletionHandler.
     *
     * @deprecated use {@link EntityConfigProvider#getBulkDeleteHandler()} instead. In case
     * {@link EntityConfigProvider#getBulkDeleteHandler()} is implemented, then part of this code won't work correctly.
     */
    @SuppressWarnings("unchecked")
    @Deprecated
    @Nonnull
    default EntityDeletionHandler<ID, E> getEntityDeletionHandler() {
        return (EntityDeletionHandler<ID, E>) EntityDeletionHandler.getDummyHandler();
    }

    /**
     * Gives the PersistenceConfig, even if it is not overridden, default persistence config.
     */
    @SuppressWarnings("unchecked")
    @Nonnull
    default PersistenceConfig getPersistenceConfig() {
        // Used whenever an implementation supplies no persistence settings of its own.
        return PersistenceConfig.DEFAULT;
    }

    @SuppressWarnings("unchecked")
    @Nonnull
    default BulkSaveHandler<ID, E> getBulkSaveHandler() {
        return (BulkSaveHandler<ID, E>) BulkSaveHandler.getDummyHandler();
    }

    @SuppressWarnings("unchecked")
    @Nonnull
    default BulkUpdateHandler<ID> getBulkUpdateHandler() {
        // No cast is needed here, because update and delete handlers are typed only by ID.
        return BulkUpdateHandler.getDummyHandler();
    }

    @SuppressWarnings("unchecked")
    @Nonnull
    default BulkUpsertHandler<ID, E> getBulkUpsertHandler() {
        return (BulkUpsertHandler<ID, E>) BulkUpsertHandler.getDummyHandler();
    }

    @SuppressWarnings("unchecked")
    @Nonnull
    default BulkDeleteHandler<ID> getBulkDeleteHandler() {
        return BulkDeleteHandler.getDummyHandler();
    }

    @Nonnull
    default DatabaseConfig getDatabaseConfig() {
        // Null data source and database names, meaning no explicit database context.
        return DatabaseConfig.getDefault();
    }
}
