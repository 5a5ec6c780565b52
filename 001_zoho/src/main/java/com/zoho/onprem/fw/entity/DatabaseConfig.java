/*
 * Immutable pair of a data source name and a database name, built only through create or as the
 * shared default whose two names are both null.
 */
package com.zoho.onprem.fw.entity;

public class DatabaseConfig {

    /**
     * Single shared instance returned by getDefault, so callers get the same object each time.
     */
    private static final DatabaseConfig DEFAULT = new DatabaseConfig(null, null);

    public static DatabaseConfig getDefault() {
        return DEFAULT;
    }

    private final String dataSourceName;
    private final String databaseName;

    public String getDataSourceName() {
        return dataSourceName;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    private DatabaseConfig(String dataSourceName, String databaseName) {
        this.dataSourceName = dataSourceName;
        this.databaseName = databaseName;
    }

    public static DatabaseConfig create(String dataSourceName, String databaseName) {
        return new DatabaseConfig(dataSourceName, databaseName);
    }
}
