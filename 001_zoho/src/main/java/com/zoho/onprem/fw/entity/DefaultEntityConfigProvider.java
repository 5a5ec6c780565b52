/*
 * Adapts an EntityManagerConfig into an EntityConfigProvider, reading the entity class,
 * persistence settings, handler suppliers and database config from it. Each handler getter asks
 * the config's supplier for the user handler and chains it with andThen to one of two internal
 * handlers built once in the constructor. The deprecated add, update and delete getters chain to
 * EntityDMLActionHandler, and the bulk save, update, upsert and delete getters chain to
 * EntityDMLActionHandlerNew. Both internal handlers share the config's validator and exception
 * handler suppliers.
 */
package com.zoho.onprem.fw.entity;

import com.zoho.onprem.fw.entity.config.PersistenceConfig;
import com.zoho.onprem.fw.entity.error.ExceptionHandler;
import com.zoho.onprem.fw.entity.handler.BulkDeleteHandler;
import com.zoho.onprem.fw.entity.handler.BulkSaveHandler;
import com.zoho.onprem.fw.entity.handler.BulkUpdateHandler;
import com.zoho.onprem.fw.entity.handler.BulkUpsertHandler;
import com.zoho.onprem.fw.entity.handler.EntityAdditionHandler;
import com.zoho.onprem.fw.entity.handler.EntityDeletionHandler;
import com.zoho.onprem.fw.entity.handler.EntityUpdateHandler;
import com.zoho.onprem.fw.entity.validator.EntityValidator;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;

import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * Note: This class is not meant to be publicly exposed as it is used internally within Interface just
 * to maintain the hierarchy.
 */
final class DefaultEntityConfigProvider<ID, E extends Entity<ID>> implements EntityConfigProvider<ID, E> {

    private final EntityManagerConfig<ID, E> entityManagerConfig;
    /**
     * Built once and shared by every handler returned from the deprecated add, update and delete
     * getters.
     */
    private final EntityDMLActionHandler<ID, E> dmlActionHandler;
    /**
     * Built once and shared by every bulk handler; it alone receives getEntitiesByIds, which it
     * uses to load entities by ID for update and delete validation.
     */
    private final EntityDMLActionHandlerNew<ID, E> newDmlActionHandler;

    /**
     * getEntitiesByIds goes only to the bulk handler, because the bulk update and delete hooks
     * receive ID sets rather than entities.
     */
    DefaultEntityConfigProvider(@Nonnull EntityManagerConfig<ID, E> entityManagerConfig, @Nonnull Function<Set<ID>, List<E>> getEntitiesByIds) {
        this.entityManagerConfig = entityManagerConfig;
        Supplier<EntityValidator<ID, E>> validatorSupplier = entityManagerConfig.getEntityValidatorSupplier();
        Supplier<ExceptionHandler> exceptionHandlerSupplier = entityManagerConfig.getExceptionHandlerSupplier();
        dmlActionHandler = EntityDMLActionHandler.create(validatorSupplier, exceptionHandlerSupplier);
        newDmlActionHandler = EntityDMLActionHandlerNew.create(validatorSupplier, exceptionHandlerSupplier, getEntitiesByIds);
    }

    @Nonnull
    @Override
    public Class<E> getEntityClass() {
        return entityManagerConfig.getEntityClass();
    }

    /**
     * @deprecated use {@link #getBulkSaveHandler()} instead. In case {@link #getBulkSaveHandler()} is implemented,
     * then part of this code won't work correctly.
     */
    @Deprecated
    @Nonnull
    @Override
    public EntityAdditionHandler<ID, E> getEntityAdditionHandler() {
        // The config's supplier is called on every invocation, so each returned chain wraps
        // whatever handler that supplier yields at that moment.
        return entityManagerConfig.getEntityAdditionHandlerSupplier().get().andThen(dmlActionHandler);
    }

    /**
     * @deprecated use {@link #getBulkUpdateHandler()} instead. In case {@link #getBulkUpdateHandler()} is implemented,
     * then part of this code won't work correctly.
     */
    @Deprecated
    @Nonnull
    @Override
    public EntityUpdateHandler<ID, E> getEntityUpdateHandler() {
        return entityManagerConfig.getEntityUpdateHandlerSupplier().get().andThen(dmlActionHandler);
    }

    /**
     * @deprecated use {@link #getBulkDeleteHandler()} instead. In case {@link #getBulkDeleteHandler()} is implemented,
     * then part of this code won't work correctly.
     */
    @Deprecated
    @Nonnull
    @Override
    public EntityDeletionHandler<ID, E> getEntityDeletionHandler() {
        return entityManagerConfig.getEntityDeletionHandlerSupplier().get().andThen(dmlActionHandler);
    }

    @Nonnull
    @Override
    public PersistenceConfig getPersistenceConfig() {
        return entityManagerConfig.getPersistenceConfig();
    }

    @Nonnull
    @Override
    public BulkSaveHandler<ID, E> getBulkSaveHandler() {
        // Chained with andThen to the bulk internal handler, which adds CREATE validation in
        // preSaveAll and passes failures to the exception handler in onFail.
        return entityManagerConfig.getBulkSaveHandlerSupplier().get().andThen(newDmlActionHandler);
    }

    @Nonnull
    @Override
    public BulkUpdateHandler<ID> getBulkUpdateHandler() {
        return entityManagerConfig.getBulkUpdateHandlerSupplier().get().andThen(newDmlActionHandler);
    }

    @Nonnull
    @Override
    public BulkUpsertHandler<ID, E> getBulkUpsertHandler() {
        return entityManagerConfig.getBulkUpsertHandlerSupplier().get().andThen(newDmlActionHandler);
    }

    @Nonnull
    @Override
    public BulkDeleteHandler<ID> getBulkDeleteHandler() {
        return entityManagerConfig.getBulkDeleteHandlerSupplier().get().andThen(newDmlActionHandler);
    }

    @Nonnull
    @Override
    public DatabaseConfig getDatabaseConfig() {
        // When tryGet yields no value, this falls back to the shared default whose data source and
        // database names are null.
        return NullSafeExecutor
                .tryGet(entityManagerConfig.getDbConfigSupplier(), Supplier::get)
                .orElseGet(DatabaseConfig::getDefault);
    }
}
