// Stand-in for the connection pool's IdleConnectionRemover: closes the idle connections of the
// registered pools, once a minute on a daemon thread.
package com.zoho.cp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

/** A pool is dropped from the register once it is closed. */
public final class IdleConnectionRemover {

    private static final Logger LOGGER = Logger.getLogger(IdleConnectionRemover.class.getName());
    private static final Map<DataSource, ConnectionPool> POOLS = new ConcurrentHashMap<>();
    private static final ScheduledExecutorService REMOVER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "IdleConnectionRemover");
        thread.setDaemon(true);
        return thread;
    });

    static {
        REMOVER.scheduleWithFixedDelay(IdleConnectionRemover::removeIdleConnections, 1, 1, TimeUnit.MINUTES);
    }

    private IdleConnectionRemover() {
    }

    public static void register(DataSource dataSource, ConnectionPool pool) {
        POOLS.put(dataSource, pool);
    }

    private static void removeIdleConnections() {
        POOLS.forEach((dataSource, pool) -> {
            if (pool.isClosed()) {
                POOLS.remove(dataSource);
                return;
            }
            try {
                pool.removeIdleConnections();
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Could not remove idle connections", e);
            }
        });
    }
}
