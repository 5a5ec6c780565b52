package com.zoho.onprem.fw.cp.rdb;

/**
 * Provides DB-related parameters for each DataSource.
 *
 */
public interface DBParams {

    /**
     * Reloads DB configuration parameters for the corresponding DataSource
     */
    void reload();

    String getUsername();

    String getPassword();

    String getDriver();

    /**
     * For some DBs such as Oracle, database name refers to SID instead of schema name.
     */
    String getDatabaseName();

    /**
     * DB connection URL format varies from DB to DB; {@link #getURL()} gives the full connection URL.
     */
    String getHost();

    String getURL();

    /**
     * DB connection URL format varies from DB to DB; {@link #getURL()} gives the full connection URL.
     */
    int getPort();

    /**
     * This comes from the maxsize property; a missing value throws NumberFormatException.
     */
    int getMaxSize();

    /**
     * This comes from the minsize property; a missing value throws NumberFormatException.
     */
    int getMinSize();

    String getTransactionLevel();

    String getExceptionSorterClassName();

    String getSqlGeneratorClassName();

    /**
     * Instances are cached per datasource name. The values are loaded when a name is first
     * requested and change only on reload.
     */
    static DBParams getWithDefaultDS() {
        return DBParamsImpl.getWithDefaultDS();
    }

    static DBParams getWithDS(String dataSourceName) {
        return DBParamsImpl.getWithDS(dataSourceName);
    }
}
