/*
 * Defines the callbacks around a bulk upsert. preUpsertAll gets the entity collection and
 * postUpsertAll a supplier of UpsertEntry results, and BaseHandler's onSuccess or onFail then
 * closes the operation. compose and andThen join two handlers into one that calls both for each
 * callback, the first in order shown by which method built it. DefaultHandler is an empty end of
 * the chain that treats either the addition or the update failure code as already reported and
 * maps everything else to ENTITY_UPDATE_FAILED. A single instance of it is shared through
 * getDummyHandler.
 */
package com.zoho.onprem.fw.entity.handler;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.errorcode.EntityErrorCodes;
import com.zoho.onprem.fw.entity.errorcode.EntityException;
import com.zoho.onprem.fw.functions.ThrowableSupplier;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

public interface BulkUpsertHandler<ID, E extends Entity<ID>> extends BaseHandler {

    /**
     * One shared DefaultHandler with wildcard types; getDummyHandler is the typed way to get it.
     */
    BulkUpsertHandler<?, ?> DUMMY_HANDLER = new DefaultHandler<>();

    /**
     * The same collection object is given to both handlers of a chained pair, so the second sees
     * any change the first makes.
     */
    void preUpsertAll(@Nonnull Collection<E> entityList) throws Exception;

    /**
     * Results come as a supplier of UpsertEntry values that may throw when read, and chained
     * handlers share the one supplier.
     */
    void postUpsertAll(@Nonnull ThrowableSupplier<List<UpsertEntry<ID>>> upsertEntryListSupplier) throws Exception;


    /**
     * Returns a handler in which before runs first and this handler second, callback by callback.
     */
    default BulkUpsertHandler<ID, E> compose(@Nonnull BulkUpsertHandler<ID, E> before) {
        BulkUpsertHandler<ID, E> current = this;
        return new BulkUpsertHandler<ID, E>() {
            @Override
            public void preUpsertAll(@Nonnull Collection<E> entityList) throws Exception {
                // TaskErrorProcessor receives both tasks and both handlers in before-then-current
                // order and decides how an error in either is handled.
                TaskErrorProcessor.processTasksWithHandlers(
                        () -> before.preUpsertAll(entityList),
                        () -> current.preUpsertAll(entityList),
                        before,
                        current
                );
            }

            @Override
            public void postUpsertAll(@Nonnull ThrowableSupplier<List<UpsertEntry<ID>>> upsertEntryListSupplier) throws Exception {
                TaskErrorProcessor.processTasksWithHandlers(
                        () -> before.postUpsertAll(upsertEntryListSupplier),
                        () -> current.postUpsertAll(upsertEntryListSupplier),
                        before,
                        current
                );
            }

            @Override
            public void onSuccess() {
                // Plain sequential calls: if before.onSuccess throws an unchecked exception, this
                // handler's onSuccess does not run.
                before.onSuccess();
                current.onSuccess();
            }

            @Override
            public void onFail(@Nonnull Exception exception) throws Exception {
                // The finally guarantees this handler's onFail is called even when before's
                // throws; with two exceptions, the one thrown here replaces before's.
                try {
                    before.onFail(exception);
                } finally {
                    current.onFail(exception);
                }
            }
        };
    }

    /**
     * As compose, with this handler leading and after following in each callback.
     */
    default BulkUpsertHandler<ID, E> andThen(@Nonnull BulkUpsertHandler<ID, E> after) {
        BulkUpsertHandler<ID, E> current = this;
        return new BulkUpsertHandler<ID, E>() {
            @Override
            public void preUpsertAll(@Nonnull Collection<E> entityList) throws Exception {
                TaskErrorProcessor.processTasksWithHandlers(
                        () -> current.preUpsertAll(entityList),
                        () -> after.preUpsertAll(entityList),
                        current,
                        after
                );
            }

            @Override
            public void postUpsertAll(@Nonnull ThrowableSupplier<List<UpsertEntry<ID>>> upsertEntryListSupplier) throws Exception {
                TaskErrorProcessor.processTasksWithHandlers(
                        () -> current.postUpsertAll(upsertEntryListSupplier),
                        () -> after.postUpsertAll(upsertEntryListSupplier),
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
     * Terminal handler with empty hooks whose onFail always throws, so a chain ending here never
     * swallows a failure.
     */
    class DefaultHandler<ID, E extends Entity<ID>> implements BulkUpsertHandler<ID, E> {

        @Override
        public void preUpsertAll(@Nonnull Collection<E> entityList) throws Exception {

        }

        @Override
        public void postUpsertAll(@Nonnull ThrowableSupplier<List<UpsertEntry<ID>>> upsertedListSupplier) throws Exception {

        }

        @Override
        public void onSuccess() {

        }

        @Override
        public void onFail(@Nonnull Exception exception) throws Exception {
            //noinspection ProhibitedExceptionThrown
            if (exception instanceof EntityException entityException && (entityException.getErrorCode() == EntityErrorCodes.ENTITY_ADDITION_FAILED.getErrorCode() || entityException.getErrorCode() == EntityErrorCodes.ENTITY_UPDATE_FAILED.getErrorCode())) {
                // An EntityException coded ENTITY_ADDITION_FAILED or ENTITY_UPDATE_FAILED passes
                // through unchanged, since an upsert may fail on either path. Anything else, for
                // instance a NullPointerException, is wrapped as the cause of an
                // ENTITY_UPDATE_FAILED EntityException with the message "Unable to bulk upsert
                // entities".
                throw exception;
            }
            //noinspection ProhibitedExceptionThrown
            throw EntityErrorCodes.ENTITY_UPDATE_FAILED.getError(exception, "Unable to bulk upsert entities");
        }
    }

    /**
     * Unchecked cast of the shared wildcard instance; DefaultHandler never uses the entities or
     * the supplier, so its type arguments have no run-time effect.
     */
    @SuppressWarnings("unchecked")
    static <ID, E extends Entity<ID>> BulkUpsertHandler<ID, E> getDummyHandler() {
        return (BulkUpsertHandler<ID, E>) DUMMY_HANDLER;
    }
}
