// Stand-in for the outside persistence framework's DBThreadLocal: the data source and database
// (schema) that the current thread's Persistence and RelationalAPI calls go to.
package com.adventnet.ds.adapter.mds;

import java.util.HashMap;

/**
 * The context is a map per thread. set(ds) and set(ds, db) install a new map, so a map taken with
 * get() before stays as it was and can be set back; set(null) clears the context. With no data
 * source set the calls go to the default data source, with no database to its default schema.
 */
public final class DBThreadLocal {

    public static final String DATA_SOURCE = "DSNAME";
    public static final String DATABASE = "DBNAME";

    private static final ThreadLocal<HashMap<String, String>> CONTEXT = ThreadLocal.withInitial(HashMap::new);

    private DBThreadLocal() {
    }

    /** The current thread's context, never null. */
    public static HashMap<String, String> get() {
        return CONTEXT.get();
    }

    public static void set(HashMap<String, String> context) {
        CONTEXT.set(context == null ? new HashMap<>() : context);
    }

    public static void set(String dataSourceName) {
        set(dataSourceName, null);
    }

    public static void set(String dataSourceName, String databaseName) {
        HashMap<String, String> context = new HashMap<>();
        if (dataSourceName != null) {
            context.put(DATA_SOURCE, dataSourceName);
        }
        if (databaseName != null) {
            context.put(DATABASE, databaseName);
        }
        CONTEXT.set(context);
    }

    /** The current data source name, or null for the default. */
    public static String getDataSourceName() {
        return CONTEXT.get().get(DATA_SOURCE);
    }

    /** The current database (schema) name, or null for the data source's default. */
    public static String getDatabaseName() {
        return CONTEXT.get().get(DATABASE);
    }
}
