/*
 * Defines the callbacks for a bulk update. preUpdateAll receives a supplier of the ids being
 * updated, postUpdateAll runs afterwards, and BaseHandler's onSuccess or onFail ends the
 * operation. A handler can be chained ahead of another with compose or after another with andThen;
 * each returns a new handler forwarding every callback to both. DefaultHandler's single behaviour
 * is to convert failures into ENTITY_UPDATE_FAILED, and one shared instance of it comes from
 * getDummyHandler.
 */
package com.zoho.onprem.fw.entity.handler;

import com.zoho.onprem.fw.entity.errorcode.EntityErrorCodes;
import com.zoho.onprem.fw.entity.errorcode.EntityException;
import com.zoho.onprem.fw.functions.ThrowableSupplier;

import java.util.Set;

import javax.annotation.Nonnull;

public interface BulkUpdateHandler<ID> extends BaseHandler {

    /**
     * One shared DefaultHandler under a wildcard type, reached in typed form through
     * getDummyHandler.
     */
    BulkUpdateHandler<?> DUMMY_HANDLER = new DefaultHandler<>();

    /**
     * The id set is supplied lazily through a supplier that may throw; both handlers of a chained
     * pair get the same supplier.
     */
    void preUpdateAll(@Nonnull ThrowableSupplier<Set<ID>> idSetSupplier) throws Exception;

    void postUpdateAll() throws Exception;


    /**
     * Produces a handler where the argument runs before this one in every callback.
     */
    default BulkUpdateHandler<ID> compose(@Nonnull BulkUpdateHandler<ID> before) {
        BulkUpdateHandler<ID> current = this;
        return new BulkUpdateHandler<ID>() {
            @Override
            public void preUpdateAll(@Nonnull ThrowableSupplier<Set<ID>> idSetSupplier) throws Exception {
                // Hands TaskErrorProcessor the two tasks and the two handlers, before's pair
                // first, leaving how a failure in either is dealt with to it.
                TaskErrorProcessor.processTasksWithHandlers(
                        () -> before.preUpdateAll(idSetSupplier),
                        () -> current.preUpdateAll(idSetSupplier),
                        before,
                        current
                );
            }

            @Override
            public void postUpdateAll() throws Exception {
                TaskErrorProcessor.processTasksWithHandlers(
                        before::postUpdateAll,
                        current::postUpdateAll,
                        before,
                        current
                );
            }

            @Override
            public void onSuccess() {
                before.onSuccess();
                current.onSuccess();
            }

            @Override
            public void onFail(@Nonnull Exception exception) throws Exception {
                // Whatever before.onFail does, the finally still calls this handler's onFail; if
                // both throw, only the latter exception escapes.
                try {
                    before.onFail(exception);
                } finally {
                    current.onFail(exception);
                }
            }
        };
    }

    /**
     * The reverse of compose: this handler leads and the argument follows in every callback.
     */
    default BulkUpdateHandler<ID> andThen(@Nonnull BulkUpdateHandler<ID> after) {
        BulkUpdateHandler<ID> current = this;
        return new BulkUpdateHandler<ID>() {
            @Override
            public void preUpdateAll(@Nonnull ThrowableSupplier<Set<ID>> idSetSupplier) throws Exception {
                TaskErrorProcessor.processTasksWithHandlers(
                        () -> current.preUpdateAll(idSetSupplier),
                        () -> after.preUpdateAll(idSetSupplier),
                        current,
                        after
                );
            }

            @Override
            public void postUpdateAll() throws Exception {
                TaskErrorProcessor.processTasksWithHandlers(
                        current::postUpdateAll,
                        after::postUpdateAll,
                        current,
                        after
                );
            }

            @Override
            public void onSuccess() {
                // Called in sequence without protection, so an unchecked exception from the first
                // stops the second.
                current.onSuccess();
                after.onSuccess();
            }

            @Override
            public void onFail(@Nonnull Exception exception) throws Exception {
                try {
                    current.onFail(exception);
                } finally {
                    after.onFail(exception);
                }
            }
        };
    }


    /**
     * No-op terminal handler; onFail always ends by throwing, so it never absorbs a failure.
     */
    class DefaultHandler<ID> implements BulkUpdateHandler<ID> {

        @Override
        public void preUpdateAll(@Nonnull ThrowableSupplier<Set<ID>> idSupplier) throws Exception {

        }

        @Override
        public void postUpdateAll() throws Exception {

        }

        @Override
        public void onSuccess() {

        }

        @Override
        public void onFail(@Nonnull Exception exception) throws Exception {
            // Rethrows an exception already coded ENTITY_UPDATE_FAILED unchanged, compared by
            // identity with the enum's single code object. For example, an IllegalStateException
            // is wrapped instead, becoming the cause of an ENTITY_UPDATE_FAILED EntityException
            // with the message "Unable to bulk update entities".
            if (exception instanceof EntityException && ((EntityException) exception).getErrorCode() == EntityErrorCodes.ENTITY_UPDATE_FAILED.getErrorCode()) {
                //noinspection ProhibitedExceptionThrown
                throw exception;
            }
            //noinspection ProhibitedExceptionThrown
            throw EntityErrorCodes.ENTITY_UPDATE_FAILED.getError(exception, "Unable to bulk update entities");
        }
    }

    /**
     * Unchecked cast of the shared instance; DefaultHandler ignores the supplier, so the ID type
     * is never exercised.
     */
    @SuppressWarnings("unchecked")
    static <ID> BulkUpdateHandler<ID> getDummyHandler() {
        return (BulkUpdateHandler<ID>) DUMMY_HANDLER;
    }
}
