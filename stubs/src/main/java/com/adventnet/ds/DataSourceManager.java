// Stand-in for the outside persistence framework's data source registry (com.adventnet.ds.DataSourceManager): data
// sources besides "default" by name, each checked by opening a JDBC connection with its settings before it is kept.
// Their settings are what RelationalAPI.getDBAdapter gives for the name; connections still come from the one
// Persistence of "default".
package com.adventnet.ds;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class DataSourceManager {

    private static final Map<String, Properties> DATA_SOURCES = new ConcurrentHashMap<>();

    private DataSourceManager() {
    }

    /**
     * Settings: DSName, url, username, password, and the rest as the framework names them (drivername, minsize,
     * maxsize, transaction_isolation, ...). A database that refuses the connection throws DataAccessException.
     */
    public static void addDataSource(Properties dbProps) throws DataAccessException {
        String name = dbProps.getProperty("DSName");
        if (name == null || name.isBlank()) {
            throw new DataAccessException("A data source needs a DSName");
        }
        check(dbProps);
        DATA_SOURCES.put(name, (Properties) dbProps.clone());
    }

    /** The data source of the DataSource row and its DBAdapter row of the data object. */
    public static void addDataSource(DataObject dataSource) throws DataAccessException {
        Row ds = dataSource.getFirstRow("DataSource");
        Row adapter = dataSource.getFirstRow("DBAdapter");
        if (ds == null || adapter == null) {
            throw new DataAccessException("A data source needs a DataSource and a DBAdapter row");
        }
        Properties props = new Properties();
        props.setProperty("DSName", ds.getString("DSNAME"));
        put(props, "dbadapter", ds.get("ADAPTERCLASS"));
        put(props, "url", adapter.get("URL"));
        put(props, "username", adapter.get("USERNAME"));
        put(props, "password", adapter.get("PASSWORD"));
        put(props, "drivername", adapter.get("DRIVERNAME"));
        put(props, "sqlgenerator", adapter.get("SQLGENERATOR"));
        put(props, "transaction_isolation", adapter.get("TRANSACTION_LEVEL"));
        put(props, "minsize", adapter.get("MIN_CONN_COUNT"));
        put(props, "maxsize", adapter.get("MAX_CONN_COUNT"));
        addDataSource(props);
    }

    /** Drops the data source; an unknown name does nothing. */
    public static void destroyDataSource(String name, boolean closeConnections) {
        DATA_SOURCES.remove(name);
    }

    /** Checks the kept settings of the data source again by opening a connection. */
    public static void reinitDataSource(String name) throws DataAccessException {
        Properties props = DATA_SOURCES.get(name);
        if (props == null) {
            throw new DataAccessException("No data source " + name);
        }
        check(props);
    }

    /** The settings of a data source added here, or null. */
    public static Properties getDataSourceProperties(String name) {
        Properties props = DATA_SOURCES.get(name);
        return props == null ? null : (Properties) props.clone();
    }

    private static void put(Properties props, String key, Object value) {
        if (value != null) {
            props.setProperty(key, String.valueOf(value));
        }
    }

    private static void check(Properties props) throws DataAccessException {
        try (Connection connection = DriverManager.getConnection(props.getProperty("url"), props.getProperty("username"), props.getProperty("password"))) {
            connection.isValid(5);
        } catch (SQLException e) {
            throw new DataAccessException("Cannot connect to data source " + props.getProperty("DSName") + ": " + e.getMessage(), e);
        }
    }
}
