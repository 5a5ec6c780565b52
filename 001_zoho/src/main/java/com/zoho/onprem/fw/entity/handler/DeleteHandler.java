/*
 * Defines hooks run around deleting one entity. preDelete gets the ID lazily through a supplier
 * that may throw, and postDelete takes no arguments; onSuccess and onFail come from BaseHandler.
 * compose and andThen chain two handlers into one, differing only in which handler's call comes
 * first. Because the result is again a DeleteHandler, chains can be extended further.
 * DefaultHandler does nothing in the hooks and turns any failure into a deletion-failed entity
 * error; one shared instance of it is the dummy for every ID type.
 */
package com.zoho.onprem.fw.entity.handler;

import com.zoho.onprem.fw.entity.errorcode.EntityErrorCodes;
import com.zoho.onprem.fw.entity.errorcode.EntityException;
import com.zoho.onprem.fw.functions.ThrowableSupplier;

import javax.annotation.Nonnull;

public interface DeleteHandler<ID> extends BaseHandler {
    /**
     * Shared stateless instance; getDummyHandler hands it out under any ID type.
     */
    DeleteHandler<?> DUMMY_HANDLER = new DefaultHandler<>();

    void preDelete(@Nonnull ThrowableSupplier<ID> idSupplier) throws Exception;

    void postDelete() throws Exception;

    /**
     * Returns a handler that puts the argument's call ahead of this one's in every hook, so
     * a.andThen(b) and b.compose(a) give the same order.
     */
    default DeleteHandler<ID> compose(@Nonnull DeleteHandler<ID> before) {
        DeleteHandler<ID> current = this;
        return new DeleteHandler<ID>() {
            @Override
            public void preDelete(@Nonnull ThrowableSupplier<ID> idSupplier) throws Exception {
                TaskErrorProcessor.processTasksWithHandlers(() -> before.preDelete(idSupplier), () -> current.preDelete(idSupplier), before, current);
            }

            @Override
            public void postDelete() throws Exception {
                TaskErrorProcessor.processTasksWithHandlers(before::postDelete, current::postDelete, before, current);
            }

            @Override
            public void onSuccess() {
                before.onSuccess();
                current.onSuccess();
            }

            @Override
            public void onFail(@Nonnull Exception exception) throws Exception {
                try {
                    before.onFail(exception);
                } finally {
                    current.onFail(exception);
                }
            }

        };
    }

    default DeleteHandler<ID> andThen(@Nonnull DeleteHandler<ID> after) {
        DeleteHandler<ID> current = this;
        return new DeleteHandler<ID>() {
            @Override
            public void preDelete(@Nonnull ThrowableSupplier<ID> idSupplier) throws Exception {
                TaskErrorProcessor.processTasksWithHandlers(() -> current.preDelete(idSupplier), () -> after.preDelete(idSupplier), current, after);
            }

            @Override
            public void postDelete() throws Exception {
                TaskErrorProcessor.processTasksWithHandlers(current::postDelete, after::postDelete, current, after);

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

    static <ID> DeleteHandler<ID> getDummyHandler() {
        // Unchecked cast; DefaultHandler never reads an ID, so one instance fits any type
        // argument.
        return (DeleteHandler<ID>) DUMMY_HANDLER;
    }

    class DefaultHandler<ID> implements DeleteHandler<ID> {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onFail(@Nonnull Exception exception) throws Exception {
            // An error that already carries the deletion-failed code is rethrown as is, so passing
            // it through two default handlers does not wrap it twice; anything else, such as an
            // IOException, becomes the cause of a new deletion-failed error.
            if (exception instanceof EntityException && ((EntityException) exception).getErrorCode() == EntityErrorCodes.ENTITY_DELETION_FAILED.getErrorCode()) {
                throw exception;
            } else {
                throw EntityErrorCodes.ENTITY_DELETION_FAILED.getError(exception, "Unable to delete entity");
            }
        }

        @Override
        public void preDelete(@Nonnull ThrowableSupplier<ID> idSupplier) throws Exception {
        }

        @Override
        public void postDelete() throws Exception {
        }
    }
}
