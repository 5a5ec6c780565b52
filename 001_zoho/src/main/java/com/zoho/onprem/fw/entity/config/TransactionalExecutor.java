/*
 * Runs an action within a transaction, in a value-returning form and a void form. The static
 * accessor returns the shared default implementation, which joins any active transaction.
 */
package com.zoho.onprem.fw.entity.config;

import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.functions.ThrowableSupplier;

import javax.annotation.Nonnull;

public interface TransactionalExecutor {

    <T> T withTransaction(@Nonnull ThrowableSupplier<T> action) throws Exception;

    void withTransaction(@Nonnull ThrowableBlockExecutor action) throws Exception;

    static TransactionalExecutor getDefaultInstance() {
        return DefaultTransactionalExecutor.INSTANCE();
    }
}
