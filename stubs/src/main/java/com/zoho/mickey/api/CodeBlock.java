// Stand-in for the host's CodeBlock: runs a block of code, in a transaction when asked to.
package com.zoho.mickey.api;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;
import com.zoho.cp.TxMgr;

import java.sql.Connection;

import javax.transaction.Transaction;

/**
 * withTransaction() opens a transaction on a connection of the Persistence bean for the block (or
 * joins the one the thread has open): committed when the block returns, rolled back when it
 * throws, and the exception rethrown.
 */
public final class CodeBlock {

    /** The code a CodeBlock runs. */
    @FunctionalInterface
    public interface Block {
        void execute() throws Exception;
    }

    private boolean transactional;

    private CodeBlock() {
    }

    public static CodeBlock newBlock() {
        return new CodeBlock();
    }

    public CodeBlock withTransaction() {
        transactional = true;
        return this;
    }

    public void execute(Block block) throws Exception {
        if (!transactional || TxMgr.getInstance().getTransaction() != null) {
            block.execute();
            return;
        }
        try (Connection connection = ((Persistence) BeanUtil.lookup("Persistence")).getConnection()) {
            Transaction transaction = TxMgr.begin(connection);
            try {
                block.execute();
            } catch (Exception | Error e) {
                TxMgr.end();
                try {
                    transaction.rollback();
                } catch (Exception rollbackFailure) {
                    e.addSuppressed(rollbackFailure);
                }
                throw e;
            }
            TxMgr.end();
            transaction.commit();
        }
    }
}
