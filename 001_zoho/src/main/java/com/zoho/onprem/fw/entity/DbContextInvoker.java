/*
 * Runs a caller's action with DBThreadLocal set to a given data source and database, then puts
 * back whatever mapping the thread had before. The four methods differ only in whether they take
 * two names or a DatabaseConfig, and in whether the action returns a value. Each one saves the
 * prior map, sets the new pair, runs the action, and restores the saved map in finally.
 */
package com.zoho.onprem.fw.entity;

import com.adventnet.ds.adapter.mds.DBThreadLocal;
import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.functions.ThrowableSupplier;

import java.util.HashMap;

import javax.annotation.Nonnull;

public class DbContextInvoker {

    public static <T> T supply(String datasourceName, String dbName, @Nonnull ThrowableSupplier<T> action) throws Exception {
        // The map is saved before set so that the finally block can restore it even when the
        // action throws. This lets calls nest: an inner call restores the outer call's mapping
        // rather than losing it.
        HashMap preDsDbMap = DBThreadLocal.get();
        try {
            DBThreadLocal.set(datasourceName, dbName);
            return action.get();
        } finally {
            DBThreadLocal.set(preDsDbMap);
        }
    }

    public static <T> T supply(@Nonnull DatabaseConfig databaseConfig, @Nonnull ThrowableSupplier<T> action) throws Exception {
        HashMap preDsDbMap = DBThreadLocal.get();
        try {
            DBThreadLocal.set(databaseConfig.getDataSourceName(), databaseConfig.getDatabaseName());
            return action.get();
        } finally {
            DBThreadLocal.set(preDsDbMap);
        }
    }

    public static void run(String datasourceName, String dbName, @Nonnull ThrowableBlockExecutor action) throws Exception {
        HashMap preDsDbMap = DBThreadLocal.get();
        try {
            DBThreadLocal.set(datasourceName, dbName);
            action.execute();
        } finally {
            DBThreadLocal.set(preDsDbMap);
        }
    }

    public static void run(@Nonnull DatabaseConfig databaseConfig, @Nonnull ThrowableBlockExecutor action) throws Exception {
        HashMap preDsDbMap = DBThreadLocal.get();
        try {
            DBThreadLocal.set(databaseConfig.getDataSourceName(), databaseConfig.getDatabaseName());
            action.execute();
        } finally {
            DBThreadLocal.set(preDsDbMap);
        }
    }

    private DbContextInvoker() {
    }
}
