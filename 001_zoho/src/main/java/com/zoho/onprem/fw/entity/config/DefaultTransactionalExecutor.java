/*
 * Runs a caller's action inside a transaction. If the transaction manager already has a
 * transaction bound to the current thread, the action joins it; if not, a new one is opened
 * through a code block. Both overloads make this check first, so nested calls reuse the outer
 * transaction instead of starting another. A single shared instance is reached through the static
 * accessor.
 */
package com.zoho.onprem.fw.entity.config;

import com.zoho.cp.TxMgr;
import com.zoho.mickey.api.CodeBlock;
import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.functions.ThrowableSupplier;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.transaction.Transaction;

final class DefaultTransactionalExecutor implements TransactionalExecutor {

    private static final DefaultTransactionalExecutor INSTANCE = new DefaultTransactionalExecutor();

    @Override
    public <T> T withTransaction(@Nonnull ThrowableSupplier<T> action) throws Exception {
        // The lambda passed to the code block cannot return a value, so this holder carries the
        // result out.
        final AtomicReference<T> atomicReference = new AtomicReference<>();
        final Transaction transaction = TxMgr.getInstance().getTransaction();
        if (Objects.isNull(transaction)) {
            CodeBlock.newBlock()
                    .withTransaction()
                    .execute(() -> atomicReference.set(action.get()));
        } else {
            atomicReference.set(action.get());
        }
        return atomicReference.get();
    }

    @Override
    public void withTransaction(@Nonnull ThrowableBlockExecutor action) throws Exception {
        final Transaction transaction = TxMgr.getInstance().getTransaction();
        if (Objects.isNull(transaction)) {
            CodeBlock.newBlock()
                    .withTransaction()
                    .execute(action::execute);
        } else {
            action.execute();
        }
    }

    private DefaultTransactionalExecutor() {
    }

    static DefaultTransactionalExecutor INSTANCE() {
        return INSTANCE;
    }
}
