/*
 * Defines the callbacks around a bulk delete: preDeleteAll receives a supplier of the ids,
 * postDeleteAll follows it, and BaseHandler's onSuccess or onFail closes the operation. compose
 * and andThen chain two handlers into a new one that forwards each callback to both, in a fixed
 * order. DefaultHandler is the no-op end of such a chain; its only behaviour is turning a failure
 * into an ENTITY_DELETION_FAILED EntityException. getDummyHandler hands out one shared instance of
 * it.
 */
package com.zoho.onprem.fw.entity.handler;

import com.zoho.onprem.fw.entity.errorcode.EntityErrorCodes;
import com.zoho.onprem.fw.entity.errorcode.EntityException;
import com.zoho.onprem.fw.functions.ThrowableSupplier;

import java.util.Set;

import javax.annotation.Nonnull;

public interface BulkDeleteHandler<ID> extends BaseHandler {

    /**
     * One DefaultHandler shared by every caller, held with a wildcard type; getDummyHandler
     * returns it with a usable ID type.
     */
    BulkDeleteHandler<?> DUMMY_HANDLER = new DefaultHandler<>();

    /**
     * The ids come as a supplier that may throw; a composed handler passes the very same supplier
     * object to both of its handlers.
     */
    void preDeleteAll(@Nonnull ThrowableSupplier<Set<ID>> idSetSupplier) throws Exception;

    void postDeleteAll() throws Exception;


    /**
     * Returns a new handler in which the given before handler goes first in every callback and
     * this handler second.
     */
    default BulkDeleteHandler<ID> compose(@Nonnull BulkDeleteHandler<ID> before) {
        BulkDeleteHandler<ID> current = this;
        return new BulkDeleteHandler<ID>() {
            @Override
            public void preDeleteAll(@Nonnull ThrowableSupplier<Set<ID>> idSetSupplier) throws Exception {
                // Hands both tasks and both handlers to TaskErrorProcessor, with before's task and
                // before listed first.
                TaskErrorProcessor.processTasksWithHandlers(
                        () -> before.preDeleteAll(idSetSupplier),
                        () -> current.preDeleteAll(idSetSupplier),
                        before,
                        current
                );
            }

            @Override
            public void postDeleteAll() throws Exception {
                TaskErrorProcessor.processTasksWithHandlers(
                        before::postDeleteAll,
                        current::postDeleteAll,
                        before,
                        current
                );
            }

            @Override
            public void onSuccess() {
                // onSuccess declares no exception, so if before's call throws at run time, this
                // handler's onSuccess is not reached.
                before.onSuccess();
                current.onSuccess();
            }

            @Override
            public void onFail(@Nonnull Exception exception) throws Exception {
                // The finally runs this handler's onFail even when before's throws; if both throw,
                // the exception from this handler's call is the one that propagates.
                try {
                    before.onFail(exception);
                } finally {
                    current.onFail(exception);
                }
            }
        };
    }

    /**
     * Mirror of compose: this handler goes first and after second in every callback, including
     * onFail's try/finally.
     */
    default BulkDeleteHandler<ID> andThen(@Nonnull BulkDeleteHandler<ID> after) {
        BulkDeleteHandler<ID> current = this;
        return new BulkDeleteHandler<ID>() {
            @Override
            public void preDeleteAll(@Nonnull ThrowableSupplier<Set<ID>> idSetSupplier) throws Exception {
                TaskErrorProcessor.processTasksWithHandlers(
                        () -> current.preDeleteAll(idSetSupplier),
                        () -> after.preDeleteAll(idSetSupplier),
                        current,
                        after
                );
            }

            @Override
            public void postDeleteAll() throws Exception {
                TaskErrorProcessor.processTasksWithHandlers(
                        current::postDeleteAll,
                        after::postDeleteAll,
                        current,
                        after
                );
            }

            @Override
            public void onSuccess() {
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
     * Terminal handler whose hooks do nothing; since onFail never returns normally, a chain ending
     * in it always finishes failure handling by throwing.
     */
    class DefaultHandler<ID> implements BulkDeleteHandler<ID> {

        @Override
        public void preDeleteAll(@Nonnull ThrowableSupplier<Set<ID>> idSetSupplier) throws Exception {

        }

        @Override
        public void postDeleteAll() throws Exception {

        }

        @Override
        public void onSuccess() {

        }

        @Override
        public void onFail(@Nonnull Exception exception) throws Exception {
            // An exception already carrying ENTITY_DELETION_FAILED is rethrown unchanged rather
            // than wrapped again. Any other exception, such as an SQLException, becomes the cause
            // of a new ENTITY_DELETION_FAILED EntityException.
            if (exception instanceof EntityException && ((EntityException) exception).getErrorCode() == EntityErrorCodes.ENTITY_DELETION_FAILED.getErrorCode()) {
                //noinspection ProhibitedExceptionThrown
                throw exception;
            }
            //noinspection ProhibitedExceptionThrown
            throw EntityErrorCodes.ENTITY_DELETION_FAILED.getError(exception, "Unable to bulk delete entities");
        }
    }

    /**
     * Unchecked cast of the one shared instance; DefaultHandler never reads the supplier, so the
     * chosen ID type has no effect at run time.
     */
    @SuppressWarnings("unchecked")
    static <ID> BulkDeleteHandler<ID> getDummyHandler() {
        return (BulkDeleteHandler<ID>) DUMMY_HANDLER;
    }
}
