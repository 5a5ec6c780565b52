/*
 * Defines hooks run before and after updating entities given by ID, together with the onSuccess
 * and onFail callbacks from GeneralHandler, which here receive the updated IDs. compose(before)
 * and andThen(after) each produce a handler that forwards every call to two handlers: the argument
 * first for compose, and this handler first for andThen. DefaultHandler does nothing in the hooks
 * and raises an update-failed entity error from onFail; its shared instance serves as the dummy.
 */
package com.zoho.onprem.fw.entity.handler;

import com.zoho.onprem.fw.entity.errorcode.EntityErrorCodes;
import com.zoho.onprem.fw.entity.errorcode.EntityException;

import java.util.Set;

@Deprecated
public interface EntityCustomUpdateHandler<ID> extends GeneralHandler<ID> {

    EntityCustomUpdateHandler<?> DUMMY_HANDLER = new DefaultHandler<>();

    void beforeUpdate(Set<ID> ids) throws Exception;

    void afterUpdate(Set<ID> updatedIds) throws Exception;

    static <ID> EntityCustomUpdateHandler<ID> getDummyHandler() {
        // Unchecked cast of the shared default; it works for any ID because the default never
        // touches an ID.
        return (EntityCustomUpdateHandler<ID>) DUMMY_HANDLER;
    }

    default EntityCustomUpdateHandler<ID> compose(EntityCustomUpdateHandler<ID> before) {
        EntityCustomUpdateHandler<ID> current = this;
        return new EntityCustomUpdateHandler<ID>() {
            @Override
            public void beforeUpdate(Set<ID> ids) throws Exception {
                // Both tasks and both handlers go to TaskErrorProcessor, with before's task ahead
                // of current's.
                TaskErrorProcessor.processTasksWithHandlers(() -> before.beforeUpdate(ids), () -> current.beforeUpdate(ids), before, current);
            }

            @Override
            public void afterUpdate(Set<ID> updatedIds) throws Exception {
                TaskErrorProcessor.processTasksWithHandlers(() -> before.afterUpdate(updatedIds), () -> current.afterUpdate(updatedIds), before, current);
            }

            @Override
            public void onSuccess(Set<ID> updatedIds) {
                before.onSuccess(updatedIds);
                current.onSuccess(updatedIds);
            }

            @Override
            public void onFail(Exception exception) throws Exception {
                try {
                    before.onFail(exception);
                } finally {
                    current.onFail(exception);
                }
            }

        };

    }

    /**
     * Reverse of compose: x.andThen(y) orders calls the same way as y.compose(x).
     */
    default EntityCustomUpdateHandler<ID> andThen(EntityCustomUpdateHandler<ID> after) {
        EntityCustomUpdateHandler<ID> current = this;
        return new EntityCustomUpdateHandler<ID>() {
            @Override
            public void beforeUpdate(Set<ID> ids) throws Exception {
                TaskErrorProcessor.processTasksWithHandlers(() -> current.beforeUpdate(ids), () -> after.beforeUpdate(ids), current, after);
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
                // The finally block still calls after.onFail when current.onFail throws, as the
                // default always does; a second throw overrides the first.
                try {
                    current.onFail(exception);
                } finally {
                    after.onFail(exception);
                }
            }

        };
    }

    class DefaultHandler<ID> implements EntityCustomUpdateHandler<ID> {
        @Override
        public void onSuccess(Set<ID> updatedIds) {
        }

        @Override
        public void onFail(Exception exception) throws Exception {
            // Only an EntityException whose code equals the update-failed code is rethrown
            // unchanged; for example, an EntityException with another code is still wrapped as the
            // cause of a new update-failed error.
            if (exception instanceof EntityException && ((EntityException) exception).getErrorCode() == EntityErrorCodes.ENTITY_UPDATE_FAILED.getErrorCode()) {
                throw exception;
            } else {
                throw EntityErrorCodes.ENTITY_UPDATE_FAILED.getError(exception, "Unable to update entity");
            }
        }

        @Override
        public void beforeUpdate(Set<ID> ids) throws Exception {

        }

        @Override
        public void afterUpdate(Set<ID> updatedIds) throws Exception {

        }

    }

}
