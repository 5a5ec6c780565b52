// Stand-in for the outside persistence framework's PersistenceInitializer: the host's start-up
// that opens the database and registers the Persistence bean.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.DataSourceManager;
import com.adventnet.mfw.bean.BeanUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * initialize(confDir) reads confDir/database_params.conf (java Properties: url, username,
 * password, and optionally maxsize, the most pooled connections, 10 by default, and minsize); the
 * system property db.url, when set, replaces the url. It registers one Persistence under the bean
 * names "Persistence", "PersistenceLite" and "Persistence-NT". A lookup with a spaceId returns the
 * store of that space: a schema of its own in the same database. That database is the data source
 * "default", the only one there is.
 */
public final class PersistenceInitializer {

    private static final String[] BEAN_NAMES = {"Persistence", "PersistenceLite", "Persistence-NT"};

    public static final String DEFAULT_DATA_SOURCE = "default";

    private static final String[] ISOLATION = {"TRANSACTION_NONE", "TRANSACTION_READ_UNCOMMITTED", "TRANSACTION_READ_COMMITTED",
        null, "TRANSACTION_REPEATABLE_READ", null, null, null, "TRANSACTION_SERIALIZABLE"};

    private static Persistence persistence;
    private static Properties dbProperties;
    private static String confDir;

    private PersistenceInitializer() {
    }

    public static synchronized void initialize(String confDir) throws IOException, DataAccessException {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get(confDir, "database_params.conf"))) {
            props.load(in);
        }
        String url = System.getProperty("db.url", props.getProperty("url"));
        if (url == null || url.isBlank()) {
            throw new DataAccessException("No url in " + Paths.get(confDir, "database_params.conf"));
        }
        Persistence created = new Persistence(url.trim(), props.getProperty("username"), props.getProperty("password"),
            Integer.parseInt(props.getProperty("maxsize", "10").trim()));
        Properties dbProps = new Properties();
        try {
            dbProps.putAll(created.execute(c -> adapterProperties(props, url.trim(), c)));
        } catch (DataAccessException e) {
            created.close();
            throw e;
        }
        if (persistence != null) {
            persistence.close();
        }
        persistence = created;
        dbProperties = dbProps;
        for (String name : BEAN_NAMES) {
            BeanUtil.register(name, created);
        }
        PersistenceInitializer.confDir = confDir;
    }

    /**
     * Starts the database: the server is this machine's, which the host runs, so this opens the
     * connections again with the settings of the last initialize (an initialize must come first).
     */
    public static synchronized void startDB() throws IOException, DataAccessException {
        if (confDir == null) {
            throw new DataAccessException("PersistenceInitializer.initialize has not been called");
        }
        if (persistence == null) {
            initialize(confDir);
        }
    }

    /**
     * Closes the connections initialize opened. The database server is this machine's, which the
     * host runs; it stays up. Without an initialize it does nothing.
     */
    public static synchronized void stopDB() {
        if (persistence != null) {
            persistence.close();
            persistence = null;
            dbProperties = null;
        }
    }

    /** The framework's JDBC access to the data source (RelationalAPI). */
    public static RelationalAPI getRelAPI() {
        return RelationalAPI.getInstance();
    }

    /** Whether the server runs with several data sources: the setting "mds" of database_params.conf, false by default. */
    public static synchronized boolean isMDS() {
        return dbProperties != null && Boolean.parseBoolean(dbProperties.getProperty("mds", "false").trim());
    }

    /** Whether this is the first start on the database: the data dictionaries added had tables to create. */
    public static boolean isColdStart() {
        return MetaDataUtil.isColdStart();
    }

    /** The settings of a data source as its DBAdapter gives them, or null for an unknown one. */
    public static synchronized Properties getDBProperties(String dataSourceName) {
        if (!DEFAULT_DATA_SOURCE.equals(dataSourceName)) {
            return DataSourceManager.getDataSourceProperties(dataSourceName);
        }
        return dbProperties != null ? (Properties) dbProperties.clone() : null;
    }

    private static Properties adapterProperties(Properties conf, String url, Connection connection) throws SQLException {
        Properties props = new Properties();
        conf.stringPropertyNames().forEach(name -> props.setProperty(name, conf.getProperty(name).trim()));
        props.setProperty("url", url);
        props.putIfAbsent("maxsize", "10");
        props.putIfAbsent("minsize", "1");
        props.setProperty("drivername", DriverManager.getDriver(url).getClass().getName());
        props.setProperty("DBName", connection.getCatalog());
        URI address = URI.create(url.substring("jdbc:".length()));
        props.setProperty("host", address.getHost());
        // a url without a port means PostgreSQL's own port
        props.put("Port", address.getPort() > 0 ? address.getPort() : 5432);
        props.putIfAbsent("transaction_isolation", ISOLATION[connection.getTransactionIsolation()]);
        return props;
    }
}
