/*
 * Defines the callbacks around a bulk save of entities. preSaveAll sees the entity collection
 * before the save, postSaveAll receives a supplier of the resulting list, and BaseHandler's
 * onSuccess or onFail ends the operation. compose and andThen combine two handlers into one that
 * forwards each callback to both; the only difference between them is which handler goes first.
 * DefaultHandler does nothing except map failures to ENTITY_ADDITION_FAILED, and one instance of
 * it is shared through getDummyHandler.
 */
package com.zoho.onprem.fw.entity.handler;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.errorcode.EntityErrorCodes;
import com.zoho.onprem.fw.entity.errorcode.EntityException;
import com.zoho.onprem.fw.functions.ThrowableSupplier;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

public interface BulkSaveHandler<ID, E extends Entity<ID>> extends BaseHandler {

    /**
     * Single shared no-op handler with wildcard types; callers get a typed view of it from
     * getDummyHandler.
     */
    BulkSaveHandler<?, ?> DUMMY_HANDLER = new DefaultHandler<>();

    /**
     * The collection itself is passed, not a copy, so in a composed handler any change made by the
     * first handler is what the second one sees.
     */
    void preSaveAll(@Nonnull Collection<E> entityList) throws Exception;

    /**
     * The saved list arrives through a supplier that may throw, and composed handlers both receive
     * the same supplier object.
     */
    void postSaveAll(@Nonnull ThrowableSupplier<List<E>> entityListSupplier) throws Exception;

    /**
     * Wraps this handler so that before runs ahead of it in each of the four callbacks.
     */
    default BulkSaveHandler<ID, E> compose(@Nonnull BulkSaveHandler<ID, E> before) {
        BulkSaveHandler<ID, E> current = this;
        return new BulkSaveHandler<ID, E>() {
            @Override
            public void preSaveAll(@Nonnull Collection<E> entityList) throws Exception {
                // Both tasks and both handlers go to TaskErrorProcessor with before's pair first;
                // how failures between them are routed is decided there.
                TaskErrorProcessor.processTasksWithHandlers(
                        () -> before.preSaveAll(entityList),
                        () -> current.preSaveAll(entityList),
                        before,
                        current
                );
            }

            @Override
            public void postSaveAll(@Nonnull ThrowableSupplier<List<E>> entityListSupplier) throws Exception {
                TaskErrorProcessor.processTasksWithHandlers(
                        () -> before.postSaveAll(entityListSupplier),
                        () -> current.postSaveAll(entityListSupplier),
                        before,
                        current
                );
            }

            @Override
            public void onSuccess() {
                // No try/finally here: an unchecked exception from before.onSuccess skips this
                // handler's onSuccess.
                before.onSuccess();
                current.onSuccess();
            }

            @Override
            public void onFail(@Nonnull Exception exception) throws Exception {
                // this handler's onFail runs even if before's throws; when both throw, Java's
                // finally rules let this handler's exception win and before's is dropped.
                try {
                    before.onFail(exception);
                } finally {
                    current.onFail(exception);
                }
            }
        };
    }

    /**
     * Same wiring as compose with the roles swapped: this handler first, after second.
     */
    default BulkSaveHandler<ID, E> andThen(@Nonnull BulkSaveHandler<ID, E> after) {
        BulkSaveHandler<ID, E> current = this;
        return new BulkSaveHandler<ID, E>() {
            @Override
            public void preSaveAll(@Nonnull Collection<E> entityList) throws Exception {
                TaskErrorProcessor.processTasksWithHandlers(
                        () -> current.preSaveAll(entityList),
                        () -> after.preSaveAll(entityList),
                        current,
                        after
                );
            }

            @Override
            public void postSaveAll(@Nonnull ThrowableSupplier<List<E>> entityListSupplier) throws Exception {
                // The same supplier instance is passed to both handlers.
                TaskErrorProcessor.processTasksWithHandlers(
                        () -> current.postSaveAll(entityListSupplier),
                        () -> after.postSaveAll(entityListSupplier),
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
     * Terminal handler with empty hooks; its onFail always throws, so failure handling through a
     * chain that ends here cannot complete quietly.
     */
    class DefaultHandler<ID, E extends Entity<ID>> implements BulkSaveHandler<ID, E> {

        @Override
        public void preSaveAll(@Nonnull Collection<E> entityList) throws Exception {
        }

        @Override
        public void postSaveAll(@Nonnull ThrowableSupplier<List<E>> entityListSupplier) throws Exception {
        }

        @Override
        public void onSuccess() {

        }

        @Override
        public void onFail(@Nonnull Exception exception) throws Exception {
            // The == test works because each EntityErrorCodes constant keeps one EntityErrorCode
            // object. A matching ENTITY_ADDITION_FAILED exception is rethrown as is; anything else
            // becomes the cause of a fresh one with the message "Unable to save entities".
            if (exception instanceof EntityException && ((EntityException) exception).getErrorCode() == EntityErrorCodes.ENTITY_ADDITION_FAILED.getErrorCode()) {
                //noinspection ProhibitedExceptionThrown
                throw exception;
            }
            //noinspection ProhibitedExceptionThrown
            throw EntityErrorCodes.ENTITY_ADDITION_FAILED.getError(exception, "Unable to save entities");
        }
    }

    /**
     * Casts the wildcard instance to the requested types without a check; DefaultHandler never
     * touches an entity or the supplier, so the types are not used at run time.
     */
    @SuppressWarnings("unchecked")
    static <ID, E extends Entity<ID>> BulkSaveHandler<ID, E> getDummyHandler() {
        return (BulkSaveHandler<ID, E>) DUMMY_HANDLER;
    }
}
