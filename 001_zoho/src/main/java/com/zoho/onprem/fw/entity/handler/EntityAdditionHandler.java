/*
 * Defines hooks around adding entities: beforeAdd sees the entities about to be added, afterAdd
 * and onSuccess get the resulting IDs, and onFail gets the error. Each ID hook has a deprecated
 * Set form and a List form whose default copies the list into a HashSet and calls the Set form, so
 * an implementation may override either one. compose and andThen merge two handlers so each hook
 * reaches both, in an order set by which method built them. DefaultHandler is a no-op except for
 * onFail, which raises an addition-failed entity error.
 */
package com.zoho.onprem.fw.entity.handler;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.errorcode.EntityErrorCodes;
import com.zoho.onprem.fw.entity.errorcode.EntityException;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Deprecated
public interface EntityAdditionHandler<ID, E extends Entity<ID>> {

    EntityAdditionHandler<?, ?> DUMMY_HANDLER = new DefaultHandler<>();

    @Deprecated
    void onSuccess(Set<ID> ids);

    /**
     * The copy drops duplicates and order, so [3, 1, 3] arrives as {1, 3}; a null list throws
     * NullPointerException from the HashSet constructor.
     */
    default void onSuccess(List<ID> ids) {
        onSuccess(new HashSet<>(ids));
    }

    void onFail(Exception exception) throws Exception;

    void beforeAdd(Collection<E> entities) throws Exception;

    @Deprecated
    void afterAdd(Set<ID> ids) throws Exception;
    
    default void afterAdd(List<ID> entities) throws Exception {
        afterAdd(new HashSet<>(entities));
    }

    static <ID, E extends Entity<ID>> EntityAdditionHandler<ID, E> getDummyHandler() {
        // Unchecked cast of the shared instance; DefaultHandler ignores its type arguments.
        return (EntityAdditionHandler<ID, E>) DUMMY_HANDLER;
    }

    /**
     * Returns a handler in which the argument's call comes first, both when handed to
     * TaskErrorProcessor and in the direct onSuccess and onFail calls.
     */
    default EntityAdditionHandler<ID, E> compose(EntityAdditionHandler<ID, E> before) {
        EntityAdditionHandler<ID, E> current = this;
        return new EntityAdditionHandler<ID, E>() {
            @Override
            public void beforeAdd(Collection<E> entities) throws Exception {
                TaskErrorProcessor.processTasksWithHandlers(() -> before.beforeAdd(entities), () -> current.beforeAdd(entities), before, current);
            }

            @Override
            public void afterAdd(Set<ID> ids) throws Exception {
                TaskErrorProcessor.processTasksWithHandlers(() -> before.afterAdd(ids), () -> current.afterAdd(ids), before, current);
            }

            // Both List overloads are overridden so the list reaches each inner handler unchanged,
            // and each inner handler then decides whether to turn it into a set.
            @Override
            public void afterAdd(List<ID> ids) throws Exception {
                TaskErrorProcessor.processTasksWithHandlers(() -> before.afterAdd(ids), () -> current.afterAdd(ids), before, current);
            }

            @Override
            public void onSuccess(Set<ID> ids) {
                before.onSuccess(ids);
                current.onSuccess(ids);
            }

            @Override
            public void onSuccess(List<ID> ids) {
                before.onSuccess(ids);
                current.onSuccess(ids);
            }

            @Override
            public void onFail(Exception exception) throws Exception {
                // The try/finally lets current.onFail run after before.onFail throws; when both
                // throw, only current's exception leaves this method.
                try {
                    before.onFail(exception);
                } finally {
                    current.onFail(exception);
                }
            }

        };

    }

    /**
     * Mirror of compose: this handler's call comes first and the argument's second.
     */
    default EntityAdditionHandler<ID, E> andThen(EntityAdditionHandler<ID, E> after) {
        EntityAdditionHandler<ID, E> current = this;
        return new EntityAdditionHandler<ID, E>() {
            @Override
            public void beforeAdd(Collection<E> entities) throws Exception {
                TaskErrorProcessor.processTasksWithHandlers(() -> current.beforeAdd(entities), () -> after.beforeAdd(entities), current, after);
            }

            @Override
            public void afterAdd(Set<ID> ids) throws Exception {
                TaskErrorProcessor.processTasksWithHandlers(() -> current.afterAdd(ids), () -> after.afterAdd(ids), current, after);
            }

            @Override
            public void afterAdd(List<ID> ids) throws Exception {
                TaskErrorProcessor.processTasksWithHandlers(() -> current.afterAdd(ids), () -> after.afterAdd(ids), current, after);
            }

            @Override
            public void onSuccess(Set<ID> ids) {
                current.onSuccess(ids);
                after.onSuccess(ids);
            }

            @Override
            public void onSuccess(List<ID> ids) {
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

    /**
     * Used through the shared DUMMY_HANDLER; it overrides the List forms too, so those calls end
     * here instead of going through the Set forms.
     */
    class DefaultHandler<ID, E extends Entity<ID>> implements EntityAdditionHandler<ID, E> {

        @Override
        public void onSuccess(Set<ID> ids) {
        }

        @Override
        public void onSuccess(List<ID> ids) {
        }

        @Override
        public void onFail(Exception exception) throws Exception {
            // Already-converted errors pass through untouched, and any other exception is wrapped
            // as the cause of a new addition-failed error, so stacked default handlers yield one
            // layer of wrapping.
            if (exception instanceof EntityException && ((EntityException) exception).getErrorCode() == EntityErrorCodes.ENTITY_ADDITION_FAILED.getErrorCode()) {
                throw exception;
            } else {
                throw EntityErrorCodes.ENTITY_ADDITION_FAILED.getError(exception, "Unable to add entity");
            }
        }

        @Override
        public void beforeAdd(Collection<E> entities) throws Exception {

        }

        @Override
        public void afterAdd(Set<ID> ids) throws Exception {

        }

        @Override
        public void afterAdd(List<ID> ids) throws Exception {

        }

    }

}
