/*
 * Defines hooks run before and after deleting entities known only by their IDs, plus the onSuccess
 * and onFail outcome callbacks inherited from GeneralHandler. compose and andThen wrap two
 * handlers into one that forwards each call to both, with the argument's call first for compose
 * and second for andThen. DefaultHandler leaves every hook empty, and its onFail reports any error
 * as a deletion failure. A single shared instance of it is the dummy returned for every ID type.
 */
package com.zoho.onprem.fw.entity.handler;

import com.zoho.onprem.fw.entity.errorcode.EntityErrorCodes;
import com.zoho.onprem.fw.entity.errorcode.EntityException;

import java.util.Set;

@Deprecated
public interface EntityCustomDeletionHandler<ID> extends GeneralHandler<ID> {

    EntityCustomDeletionHandler<?> DUMMY_HANDLER = new DefaultHandler<>();

    void beforeDelete(Set<ID> ids) throws Exception;

    void afterDelete(Set<ID> ids) throws Exception;

    static <ID> EntityCustomDeletionHandler<ID> getDummyHandler() {
        // Unchecked cast; the default handler holds no state and never uses an ID, so sharing one
        // instance across types works.
        return (EntityCustomDeletionHandler<ID>) DUMMY_HANDLER;
    }

    default EntityCustomDeletionHandler<ID> compose(EntityCustomDeletionHandler<ID> before) {
        EntityCustomDeletionHandler<ID> current = this;
        return new EntityCustomDeletionHandler<ID>() {
            @Override
            public void beforeDelete(Set<ID> ids) throws Exception {
                TaskErrorProcessor.processTasksWithHandlers(() -> before.beforeDelete(ids), () -> current.beforeDelete(ids), before, current);
            }

            @Override
            public void afterDelete(Set<ID> ids) throws Exception {
                TaskErrorProcessor.processTasksWithHandlers(() -> before.afterDelete(ids), () -> current.afterDelete(ids), before, current);
            }

            // Runs before first; a runtime exception from it skips current.onSuccess, since
            // nothing guards these two calls.
            @Override
            public void onSuccess(Set<ID> ids) {
                before.onSuccess(ids);
                current.onSuccess(ids);
            }

            @Override
            public void onFail(Exception exception) throws Exception {
                // The finally keeps current.onFail reachable when before.onFail throws; if current
                // throws as well, its exception is the one the caller sees.
                try {
                    before.onFail(exception);
                } finally {
                    current.onFail(exception);
                }
            }

        };
    }

    default EntityCustomDeletionHandler<ID> andThen(EntityCustomDeletionHandler<ID> after) {
        EntityCustomDeletionHandler<ID> current = this;
        return new EntityCustomDeletionHandler<ID>() {
            @Override
            public void beforeDelete(Set<ID> ids) throws Exception {
                TaskErrorProcessor.processTasksWithHandlers(() -> current.beforeDelete(ids), () -> after.beforeDelete(ids), current, after);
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

    class DefaultHandler<ID> implements EntityCustomDeletionHandler<ID> {
        @Override
        public void onSuccess(Set<ID> ids) {
        }

        @Override
        public void onFail(Exception exception) throws Exception {
            // Rethrows a deletion-failed entity error as is, so a chain of default handlers wraps
            // the cause only once; other exceptions become the cause of a fresh deletion-failed
            // error.
            if (exception instanceof EntityException && ((EntityException) exception).getErrorCode() == EntityErrorCodes.ENTITY_DELETION_FAILED.getErrorCode()) {
                throw exception;
            } else {
                throw EntityErrorCodes.ENTITY_DELETION_FAILED.getError(exception, "Unable to delete entity");
            }
        }

        @Override
        public void beforeDelete(Set<ID> ids) throws Exception {

        }

        @Override
        public void afterDelete(Set<ID> ids) throws Exception {

        }

    }

}
