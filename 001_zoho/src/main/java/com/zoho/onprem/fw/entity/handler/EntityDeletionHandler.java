/*
 * Defines hooks around deleting entities: beforeDelete is given a supplier of the entities that
 * may throw, and afterDelete receives the IDs, alongside GeneralHandler's onSuccess and onFail.
 * compose and andThen join two handlers into one that calls both in each hook, the only difference
 * being whose call comes first. The same supplier object goes to both handlers in the joined
 * beforeDelete, and each handler may call get on it separately. DefaultHandler ignores every hook
 * and turns failures into deletion-failed entity errors.
 */
package com.zoho.onprem.fw.entity.handler;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.errorcode.EntityErrorCodes;
import com.zoho.onprem.fw.entity.errorcode.EntityException;
import com.zoho.onprem.fw.functions.ThrowableSupplier;

import java.util.Collection;
import java.util.Set;

@Deprecated
public interface EntityDeletionHandler<ID, E extends Entity<ID>> extends GeneralHandler<ID> {

    EntityDeletionHandler<?, ?> DUMMY_HANDLER = new DefaultHandler<>();

    void beforeDelete(ThrowableSupplier<Collection<E>> entitiesSupplier) throws Exception;

    void afterDelete(Set<ID> ids) throws Exception;

    static <ID, E extends Entity<ID>> EntityDeletionHandler<ID, E> getDummyHandler() {
        // Unchecked cast; DefaultHandler never calls the supplier or reads an ID, so one instance
        // fits every type pair.
        return (EntityDeletionHandler<ID, E>) DUMMY_HANDLER;
    }

    default EntityDeletionHandler<ID, E> compose(EntityDeletionHandler<ID, E> before) {
        EntityDeletionHandler<ID, E> current = this;
        return new EntityDeletionHandler<ID, E>() {
            @Override
            public void beforeDelete(ThrowableSupplier<Collection<E>> entitiesSupplier) throws Exception {
                // Both lambdas capture the same entitiesSupplier; before's call is passed to
                // TaskErrorProcessor first, along with both handlers.
                TaskErrorProcessor.processTasksWithHandlers(() -> before.beforeDelete(entitiesSupplier), () -> current.beforeDelete(entitiesSupplier), before, current);

            }

            @Override
            public void afterDelete(Set<ID> ids) throws Exception {
                TaskErrorProcessor.processTasksWithHandlers(() -> before.afterDelete(ids), () -> current.afterDelete(ids), before, current);
            }

            @Override
            public void onSuccess(Set<ID> ids) {
                before.onSuccess(ids);
                current.onSuccess(ids);
            }

            @Override
            public void onFail(Exception exception) throws Exception {
                // current.onFail sits in finally so it runs even after before.onFail throws; when
                // both throw, current's exception is the one propagated.
                try {
                    before.onFail(exception);
                } finally {
                    current.onFail(exception);
                }
            }

        };

    }

    /**
     * Same as compose with the roles swapped: this handler's call comes first and the argument's
     * second.
     */
    default EntityDeletionHandler<ID, E> andThen(EntityDeletionHandler<ID, E> after) {
        EntityDeletionHandler<ID, E> current = this;
        return new EntityDeletionHandler<ID, E>() {
            @Override
            public void beforeDelete(ThrowableSupplier<Collection<E>> entitiesSupplier) throws Exception {
                TaskErrorProcessor.processTasksWithHandlers(() -> current.beforeDelete(entitiesSupplier), () -> after.beforeDelete(entitiesSupplier), current, after);

            }

            @Override
            public void afterDelete(Set<ID> ids) throws Exception {
                TaskErrorProcessor.processTasksWithHandlers(() -> current.afterDelete(ids), () -> after.afterDelete(ids), current, after);
            }

            @Override
            public void onSuccess(Set<ID> ids) {
                current.onSuccess(ids);
                after.onSuccess(ids);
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

    class DefaultHandler<ID, E extends Entity<ID>> implements EntityDeletionHandler<ID, E> {

        @Override
        public void onSuccess(Set<ID> ids) {
        }

        @Override
        public void onFail(Exception exception) throws Exception {
            // A deletion-failed EntityException is rethrown unchanged, avoiding a second wrap when
            // default handlers are stacked; any other exception becomes the cause of a new
            // deletion-failed error.
            if (exception instanceof EntityException && ((EntityException) exception).getErrorCode() == EntityErrorCodes.ENTITY_DELETION_FAILED.getErrorCode()) {
                throw exception;
            } else {
                throw EntityErrorCodes.ENTITY_DELETION_FAILED.getError(exception, "Unable to delete entity");
            }
        }

        @Override
        public void beforeDelete(ThrowableSupplier<Collection<E>> entitiesSupplier) throws Exception {

        }

        @Override
        public void afterDelete(Set<ID> ids) throws Exception {

        }

    }

}
