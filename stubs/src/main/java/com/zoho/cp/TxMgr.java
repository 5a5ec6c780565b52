// Stand-in for the connection pool's transaction manager: a transaction is one JDBC connection
// bound to the current thread (CodeBlock.withTransaction opens it), which every Persistence and
// RelationalAPI call of that thread then uses.
package com.zoho.cp;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

/**
 * Synchronizations registered on the transaction hear beforeCompletion before a commit and
 * afterCompletion with STATUS_COMMITTED or STATUS_ROLLEDBACK after it ends; an exception they
 * throw is logged and does not change the outcome. XA resources cannot be enlisted.
 */
public final class TxMgr {

    private static final Logger LOGGER = Logger.getLogger(TxMgr.class.getName());
    private static final TxMgr INSTANCE = new TxMgr();
    private static final ThreadLocal<JdbcTransaction> CURRENT = new ThreadLocal<>();

    private TxMgr() {
    }

    public static TxMgr getInstance() {
        return INSTANCE;
    }

    /** The current thread's transaction, or null when none is open. */
    public Transaction getTransaction() {
        return CURRENT.get();
    }

    /** Opens a transaction on the connection (auto-commit off) for the current thread. */
    public static Transaction begin(Connection connection) throws SQLException {
        if (CURRENT.get() != null) {
            throw new IllegalStateException("A transaction is already open on this thread");
        }
        connection.setAutoCommit(false);
        JdbcTransaction transaction = new JdbcTransaction(connection);
        CURRENT.set(transaction);
        return transaction;
    }

    /** Unbinds the thread's transaction; commit or rollback it then. */
    public static void end() {
        CURRENT.remove();
    }

    /** The connection of the current thread's transaction, or null when none is open. */
    public static Connection getTransactionConnection() {
        JdbcTransaction transaction = CURRENT.get();
        return transaction == null ? null : transaction.connection;
    }

    /** Marks the current thread's transaction, if any, so that it can only roll back. */
    public static void markRollbackOnly() {
        JdbcTransaction transaction = CURRENT.get();
        if (transaction != null && transaction.status == Status.STATUS_ACTIVE) {
            transaction.status = Status.STATUS_MARKED_ROLLBACK;
        }
    }

    private static final class JdbcTransaction implements Transaction {

        private final Connection connection;
        private final List<Synchronization> synchronizations = new ArrayList<>();
        private int status = Status.STATUS_ACTIVE;

        private JdbcTransaction(Connection connection) {
            this.connection = connection;
        }

        @Override
        public void commit() throws RollbackException, SystemException {
            if (status == Status.STATUS_MARKED_ROLLBACK) {
                rollback();
                throw new RollbackException("The transaction was marked for rollback and is rolled back");
            }
            checkActive();
            try {
                for (Synchronization s : new ArrayList<>(synchronizations)) {
                    s.beforeCompletion();
                }
            } catch (RuntimeException e) {
                rollback();
                RollbackException rolledBack = new RollbackException("beforeCompletion failed, the transaction is rolled back: " + e.getMessage());
                rolledBack.initCause(e);
                throw rolledBack;
            }
            status = Status.STATUS_COMMITTING;
            try {
                connection.commit();
            } catch (SQLException e) {
                rollback();
                RollbackException rolledBack = new RollbackException("Commit failed, the transaction is rolled back: " + e.getMessage());
                rolledBack.initCause(e);
                throw rolledBack;
            }
            complete(Status.STATUS_COMMITTED);
        }

        @Override
        public void rollback() throws SystemException {
            if (status != Status.STATUS_ACTIVE && status != Status.STATUS_MARKED_ROLLBACK && status != Status.STATUS_COMMITTING) {
                throw new IllegalStateException("The transaction is not active");
            }
            status = Status.STATUS_ROLLING_BACK;
            try {
                connection.rollback();
            } catch (SQLException e) {
                SystemException failed = new SystemException("Rollback failed: " + e.getMessage());
                failed.initCause(e);
                complete(Status.STATUS_ROLLEDBACK);
                throw failed;
            }
            complete(Status.STATUS_ROLLEDBACK);
        }

        private void complete(int outcome) {
            status = outcome;
            for (Synchronization s : new ArrayList<>(synchronizations)) {
                try {
                    s.afterCompletion(outcome);
                } catch (RuntimeException e) {
                    LOGGER.log(Level.WARNING, "A synchronization failed after the transaction ended", e);
                }
            }
        }

        private void checkActive() {
            if (status != Status.STATUS_ACTIVE) {
                throw new IllegalStateException("The transaction is not active");
            }
        }

        @Override
        public void registerSynchronization(Synchronization synchronization) throws RollbackException {
            if (status == Status.STATUS_MARKED_ROLLBACK) {
                throw new RollbackException("The transaction is marked for rollback");
            }
            checkActive();
            synchronizations.add(synchronization);
        }

        @Override
        public void setRollbackOnly() {
            checkActive();
            status = Status.STATUS_MARKED_ROLLBACK;
        }

        @Override
        public int getStatus() {
            return status;
        }

        @Override
        public boolean enlistResource(XAResource resource) throws SystemException {
            throw new SystemException("XA resources are not supported: the transaction is one JDBC connection");
        }

        @Override
        public boolean delistResource(XAResource resource, int flag) throws SystemException {
            throw new SystemException("XA resources are not supported: the transaction is one JDBC connection");
        }
    }
}
