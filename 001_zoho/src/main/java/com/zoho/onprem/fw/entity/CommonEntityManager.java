/*
 * Answers each configuration lookup by delegating to one EntityConfigProvider. That covers the
 * entity class, the add, update, delete and bulk handlers, the database config, and the
 * persistence, transactional executor and value transformation taken from its persistence config.
 * It also lazily creates a single EntityBatchProcessor bound to this manager, which all later
 * callers share.
 */
package com.zoho.onprem.fw.entity;

import com.adventnet.persistence.Persistence;
import com.zoho.onprem.fw.entity.bulk.EntityBatchProcessor;
import com.zoho.onprem.fw.entity.config.TransactionalExecutor;
import com.zoho.onprem.fw.entity.handler.BulkDeleteHandler;
import com.zoho.onprem.fw.entity.handler.BulkSaveHandler;
import com.zoho.onprem.fw.entity.handler.BulkUpdateHandler;
import com.zoho.onprem.fw.entity.handler.BulkUpsertHandler;
import com.zoho.onprem.fw.entity.handler.EntityAdditionHandler;
import com.zoho.onprem.fw.entity.handler.EntityDeletionHandler;
import com.zoho.onprem.fw.entity.handler.EntityUpdateHandler;

import javax.annotation.Nonnull;

abstract class CommonEntityManager<ID, E extends Entity<ID>> extends AbstractEntityManager<ID, E> {
    private final EntityConfigProvider<ID, E> entityConfigProvider;
    /**
     * volatile is needed for the double-checked locking in getBatchProcessor, so the
     * unsynchronized first read never sees a partly constructed processor.
     */
    private volatile EntityBatchProcessor<ID,E> entityBatchProcessor;

    CommonEntityManager(@Nonnull EntityConfigProvider<ID, E> entityConfigProvider) {
        this.entityConfigProvider = entityConfigProvider;
    }

    @Nonnull
    @Override
    public EntityBatchProcessor<ID, E> getBatchProcessor() {
        // The first check skips locking once the processor exists; the second, made under the
        // lock, stops two racing threads from each creating one.
        if (entityBatchProcessor == null) {
            synchronized (this) {
                if (entityBatchProcessor == null) {
                    entityBatchProcessor = EntityBatchProcessor.create(this);
                }
            }
        }
        return entityBatchProcessor;
    }


    @Override
    @Nonnull
    protected final Class<E> entityClass() {
        return entityConfigProvider.getEntityClass();
    }

    @Override
    @Nonnull
    @Deprecated
    protected final EntityAdditionHandler<ID, E> getEntityAdditionHandler() {
        return entityConfigProvider.getEntityAdditionHandler();
    }

    @Override
    @Nonnull
    @Deprecated
    protected final EntityUpdateHandler<ID, E> getEntityUpdateHandler() {
        return entityConfigProvider.getEntityUpdateHandler();
    }

    @Override
    @Nonnull
    @Deprecated
    protected final EntityDeletionHandler<ID, E> getEntityDeletionHandler() {
        return entityConfigProvider.getEntityDeletionHandler();
    }

    @Override
    @Nonnull
    protected final BulkSaveHandler<ID, E> getBulkSaveHandler() {
        return entityConfigProvider.getBulkSaveHandler();
    }

    @Override
    @Nonnull
    protected final BulkUpdateHandler<ID> getBulkUpdateHandler() {
        return entityConfigProvider.getBulkUpdateHandler();
    }

    @Override
    @Nonnull
    protected final BulkUpsertHandler<ID, E> getBulkUpsertHandler() {
        return entityConfigProvider.getBulkUpsertHandler();
    }

    @Override
    @Nonnull
    protected final BulkDeleteHandler<ID> getBulkDeleteHandler() {
        return entityConfigProvider.getBulkDeleteHandler();
    }

    @Override
    @Nonnull
    protected Persistence getPersistence() throws Exception {
        // The persistence config is fetched from the provider on every call rather than kept in a
        // field.
        return entityConfigProvider.getPersistenceConfig().getPersistence();
    }

    @Nonnull
    @Override
    protected TransactionalExecutor getTransactionalExecutor() {
        return entityConfigProvider.getPersistenceConfig().getTransactionalExecutor();
    }

    @Nonnull
    @Override
    protected ValueTransformer getValueTransformer() {
        // The returned transformer reads the persistence config each time it is applied, so it
        // follows whatever the provider returns at that moment.
        return valueTransformContext -> entityConfigProvider.getPersistenceConfig().transformValue(valueTransformContext);
    }

    @Override
    @Nonnull
    protected final DatabaseConfig databaseConfig() {
        return entityConfigProvider.getDatabaseConfig();
    }

    /**
     * Exposes the provider itself to subclasses and same-package code.
     */
    protected EntityConfigProvider<ID,E> getEntityConfigProvider() {
    	return entityConfigProvider;
    }
}
