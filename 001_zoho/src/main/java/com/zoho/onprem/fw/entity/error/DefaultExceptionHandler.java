/*
 * Makes handleError a final entry point that forwards every exception straight to the subclass's
 * handleException, so subclasses supply only that method.
 */
package com.zoho.onprem.fw.entity.error;

import javax.annotation.Nonnull;

public abstract class DefaultExceptionHandler implements ExceptionHandler {
    @Override
    public final void handleError(@Nonnull Exception e) throws Exception {
        handleException(e);
    }

    protected abstract void handleException(@Nonnull Exception e) throws Exception;
}
