/*
 * Defines hooks around updating entities: beforeUpdate receives a supplier of the entities that
 * may throw, afterUpdate and onSuccess get the updated IDs, and onFail gets the error. compose and
 * andThen make one handler from two that forwards each hook to both, with the argument first under
 * compose and second under andThen. Because the result is an EntityUpdateHandler, chains of any
 * length can be built by repeating either call. DefaultHandler has empty hooks and an onFail that
 * always throws an update-failed entity error.
 */
package com.zoho.onprem.fw.entity.handler;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.errorcode.EntityErrorCodes;
import com.zoho.onprem.fw.entity.errorcode.EntityException;
import com.zoho.onprem.fw.functions.ThrowableSupplier;

import java.util.Collection;
import java.util.Set;

@Deprecated
public interface EntityUpdateHandler<ID, E extends Entity<ID>> extends GeneralHandler<ID> {

    EntityUpdateHandler<?, ?> DUMMY_HANDLER = new DefaultHandler<>();

    void beforeUpdate(ThrowableSupplier<Collection<E>> entitiesSupplier) throws Exception;

    void afterUpdate(Set<ID> updatedIds) throws Exception;

    static <ID, E extends Entity<ID>> EntityUpdateHandler<ID, E> getDummyHandler() {
        // Unchecked cast of the stateless default, which never reads an ID or an entity.
        return (EntityUpdateHandler<ID, E>) DUMMY_HANDLER;
    }

    default EntityUpdateHandler<ID, E> compose(EntityUpdateHandler<ID, E> before) {
        EntityUpdateHandler<ID, E> current = this;
        return new EntityUpdateHandler<ID, E>() {
            @Override
            public void beforeUpdate(ThrowableSupplier<Collection<E>> entitiesSupplier) throws Exception {
                // The supplier is handed on as is to both handlers, so each can call it or not.
                TaskErrorProcessor.processTasksWithHandlers(() -> before.beforeUpdate(entitiesSupplier), () -> current.beforeUpdate(entitiesSupplier), before, current);

            }

            @Override
            public void afterUpdate(Set<ID> updatedIds) throws Exception {
                TaskErrorProcessor.processTasksWithHandlers(() -> before.afterUpdate(updatedIds), () -> current.afterUpdate(updatedIds), before, current);
            }

            @Override
            public void onSuccess(Set<ID> updatedIds) {
                // Direct calls with no try/finally: if before.onSuccess throws, current.onSuccess
                // is skipped.
                before.onSuccess(updatedIds);
                current.onSuccess(updatedIds);
            }

            @Override
            public void onFail(Exception exception) throws Exception {
                try {
                    before.onFail(exception);
                } finally {
                    // Being in finally, current.onFail runs even though before.onFail threw; the
                    // later throw, if any, is what the caller receives.
                    current.onFail(exception);
                }
            }

        };

    }

    /**
     * Mirrors compose, ordering this handler ahead of the argument in each hook.
     */
    default EntityUpdateHandler<ID, E> andThen(EntityUpdateHandler<ID, E> after) {
        EntityUpdateHandler<ID, E> current = this;
        return new EntityUpdateHandler<ID, E>() {
            @Override
            public void beforeUpdate(ThrowableSupplier<Collection<E>> entitiesSupplier) throws Exception {
                TaskErrorProcessor.processTasksWithHandlers(() -> current.beforeUpdate(entitiesSupplier), () -> after.beforeUpdate(entitiesSupplier), current, after);

            }

            @Override
            public void afterUpdate(Set<ID> updatedIds) throws Exception {
                TaskErrorProcessor.processTasksWithHandlers(() -> current.afterUpdate(updatedIds), () -> after.afterUpdate(updatedIds), current, after);
            }

            @Override
            public void onSuccess(Set<ID> updatedIds) {
                current.onSuccess(updatedIds);
                after.onSuccess(updatedIds);
            }

            @Override
            public void onFail(Exception exception) throws Exception {
                try {
                    current.onFail(exception);
                } finally {
                    after.onFail(exception);
                }
            }
        };
    }

    class DefaultHandler<ID, E extends Entity<ID>> implements EntityUpdateHandler<ID, E> {

        @Override
        public void onSuccess(Set<ID> updatedIds) {
        }

        @Override
        public void onFail(Exception exception) throws Exception {
            // Example: when a wrapped update-failed error passes through two default handlers, the
            // second sees the matching code and rethrows it as is; a plain runtime exception would
            // instead be wrapped once, as the cause of a new update-failed error.
            if (exception instanceof EntityException && ((EntityException) exception).getErrorCode() == EntityErrorCodes.ENTITY_UPDATE_FAILED.getErrorCode()) {
                throw exception;
            } else {
                throw EntityErrorCodes.ENTITY_UPDATE_FAILED.getError(exception, "Unable to update entity");
            }
        }

        @Override
        public void beforeUpdate(ThrowableSupplier<Collection<E>> entitiesSupplier) throws Exception {

        }

        @Override
        public void afterUpdate(Set<ID> updatedIds) throws Exception {

        }

    }

}
