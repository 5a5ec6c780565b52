// Stand-in for the connection pool's ConnectionPool: at most maxSize connections from a
// ConnectionFactory, lent one at a time (commons-pool2).
package com.zoho.cp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

/**
 * The pool opens one connection when it is created, so a wrong url or credentials fail there.
 * getConnectionDetail waits up to blockingTimeout seconds for a free connection. A connection
 * idle for maxIdleTime seconds is closed when IdleConnectionRemover next runs. Lent connections
 * keep auto-commit on; one given back is rolled back if its caller turned auto-commit off.
 */
public class ConnectionPool {

    private static final Logger LOGGER = Logger.getLogger(ConnectionPool.class.getName());

    private final GenericObjectPool<Connection> pool;
    /** Every connection the pool opened and has not closed, lent or idle. */
    private final Set<Connection> opened = ConcurrentHashMap.newKeySet();

    public ConnectionPool(int maxSize, ConnectionFactory factory, int blockingTimeout, int maxIdleTime) throws Exception {
        if (maxSize < 1) {
            throw new IllegalArgumentException("A pool needs a size of at least 1, not " + maxSize);
        }
        GenericObjectPoolConfig<Connection> config = new GenericObjectPoolConfig<>();
        config.setMaxTotal(maxSize);
        config.setMaxIdle(maxSize);
        config.setMaxWait(Duration.ofSeconds(blockingTimeout));
        config.setMinEvictableIdleDuration(Duration.ofSeconds(maxIdleTime));
        config.setNumTestsPerEvictionRun(maxSize);
        config.setTestOnBorrow(true);
        config.setJmxEnabled(false);
        pool = new GenericObjectPool<>(new BasePooledObjectFactory<Connection>() {
            @Override
            public Connection create() throws Exception {
                Connection connection = factory.createConnection();
                opened.add(connection);
                return connection;
            }

            @Override
            public PooledObject<Connection> wrap(Connection connection) {
                return new DefaultPooledObject<>(connection);
            }

            @Override
            public boolean validateObject(PooledObject<Connection> p) {
                try {
                    return p.getObject().isValid(2);
                } catch (SQLException e) {
                    return false;
                }
            }

            @Override
            public void destroyObject(PooledObject<Connection> p) throws SQLException {
                opened.remove(p.getObject());
                p.getObject().close();
            }
        }, config);
        pool.addObject();
    }

    public ConnectionDetail getConnectionDetail() throws Exception {
        Connection connection = pool.borrowObject();
        try {
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            pool.invalidateObject(connection);
            throw e;
        }
        return new ConnectionDetail(lent(connection));
    }

    /** The connection, with close() giving it back instead of closing it. */
    private Connection lent(Connection connection) {
        AtomicBoolean returned = new AtomicBoolean();
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "close":
                    if (returned.compareAndSet(false, true)) {
                        giveBack(connection);
                    }
                    return null;
                case "isClosed":
                    return returned.get() || connection.isClosed();
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    if (returned.get()) {
                        throw new SQLException("The connection was given back to the pool");
                    }
                    try {
                        return method.invoke(connection, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
            }
        });
    }

    private void giveBack(Connection connection) {
        try {
            if (!connection.isClosed() && !connection.getAutoCommit()) {
                connection.rollback();
            }
            if (pool.isClosed() || connection.isClosed()) {
                pool.invalidateObject(connection);
            } else {
                pool.returnObject(connection);
            }
        } catch (Exception e) {
            try {
                pool.invalidateObject(connection);
            } catch (Exception ignored) {
                // the connection is dropped either way
            }
        }
    }

    /** Closes the connections idle for longer than maxIdleTime. */
    void removeIdleConnections() throws Exception {
        if (!pool.isClosed()) {
            pool.evict();
        }
    }

    boolean isClosed() {
        return pool.isClosed();
    }

    /** Closes the pool: idle connections now, lent ones when they are given back. */
    public void close() {
        pool.close();
    }

    /** Closes the pool and every connection it opened, lent ones included. */
    public void abortAllConnections() {
        pool.close();
        for (Connection connection : opened) {
            try {
                connection.close();
            } catch (SQLException e) {
                LOGGER.log(Level.WARNING, "Could not close a pooled connection", e);
            }
            opened.remove(connection);
        }
    }
}
