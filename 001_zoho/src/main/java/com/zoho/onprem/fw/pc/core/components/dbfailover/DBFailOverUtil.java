/*
 * Holds the failover settings parsed from conf/PC/failover.properties under the server.home
 * directory, and creates the PC meta tables. The parsed Config sits in a static field shared by
 * every caller of the one eager instance, and the typed getters read only that field. setProperty
 * and removeProperty rewrite the whole file through java.util.Properties and then call
 * reloadConfig, so the getters see the change at once. reloadConfig logs parse failures and
 * returns false, while getConfig(true) lets them reach the caller. createMetaTables builds three
 * tables from conf/PC/data-dictionary.xml only when they are absent, then adds a DB_PATH column to
 * PCDBNodeDetails.
 */
package com.zoho.onprem.fw.pc.core.components.dbfailover;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ElementTransformer;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.LoggerUtil;
import com.zoho.toolkit.conf.Config;
import com.zoho.toolkit.conf.ConfigFactory;
import com.zoho.toolkit.conf.ConfigFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBFailOverUtil {

    /**
     * If server.home is unset, Paths.get receives null and class initialization of this type
     * fails.
     */
    private static final Path        SERVER_HOME             = Paths.get(System.getProperty("server.home"));
    private static final Logger      LOGGER                  = Logger.getLogger(DBFailOverUtil.class.getName());
    private static final Path        FAILOVER_PROP_PATH      = SERVER_HOME.resolve("conf").resolve("PC").resolve("failover.properties");
    private static Config            failOverConfig;
    /**
     * Must stay declared after FAILOVER_PROP_PATH: static initializers run in text order, and the
     * constructor reads that path.
     */
    private static final DBFailOverUtil INSTANCE = new DBFailOverUtil();

    /**
     * A parse failure leaves failOverConfig empty, so the typed getters return their defaults
     * until a reload succeeds.
     */
    private DBFailOverUtil(){
        try {
            failOverConfig = ConfigFactory.parseFile(FAILOVER_PROP_PATH, ConfigFormat.PROPERTIES);
        } catch (Exception e) {
            LoggerUtil.log(LOGGER, Level.WARNING, "[PC][FAILOVER] Failed to load configuration from: " + FAILOVER_PROP_PATH, e);
            failOverConfig = ConfigFactory.parseMap(Collections.emptyMap());
        }
    }

    public Config getConfig(){
        return getConfig(false);
    }

    /**
     * A parse failure here propagates to the caller; because the assignment never happens, the
     * previously loaded config stays in place.
     */
    public Config getConfig(boolean reload){
        if(reload){
            failOverConfig = ConfigFactory.parseFile(FAILOVER_PROP_PATH, ConfigFormat.PROPERTIES);
        }
        return failOverConfig;
    }

    public void createMetaTables() {
        try {
            URL metaDDURL = SERVER_HOME.resolve("conf").resolve("PC").resolve("data-dictionary.xml")
                    .toFile().toURI().toURL();
            DataDictionary dataDictionary = ElementTransformer.getDataDictionary(metaDDURL);
            // createTable matches lower-cased names against this list, so PCDFSDetails is looked
            // up as pcdfsdetails.
            List<String> existingTableList = RelationalAPI.getInstance().getTables();
            // An exception from any of these steps skips the remaining ones and is logged at INFO
            // below.
            createTable(existingTableList, "PCDBAuditDetails", "PC", dataDictionary);
            createTable(existingTableList, "PCDFSDetails", "PC", dataDictionary);
            createTable(existingTableList, "PCBaseDFSReplicationStatus", "PC", dataDictionary);
            // Runs on every call whether or not the tables were just created; addColumn logs its
            // own failures, so the success message below still follows.
            addColumn("PCDBNodeDetails", "DB_PATH", "CHAR", 100);

            LoggerUtil.log(LOGGER, Level.INFO, "[PC] Meta table created successfully");

        } catch (Exception ex) {
            LoggerUtil.log(LOGGER, Level.INFO, "[PC] Problem while creating meta tables ", ex);
        }
    }

    /**
     * The table name must be defined in the supplied data dictionary, since its definition is
     * fetched only when the table is missing.
     */
    private void createTable(List existingTablesList, String tableName, String moduleName, DataDictionary dataDictionary) throws SQLException, DataAccessException {
        if (!existingTablesList.contains(tableName.toLowerCase())) {
            DataAccess.createTable(moduleName, dataDictionary.getTableDefinitionByName(tableName));
        }
    }

    private void addColumn(String tableName, String columnName, String dataType, int maxLength) {
        AlterTableQuery alterTableQuery = new AlterTableQueryImpl(tableName, 1);
        alterTableQuery.setColumnName(columnName);
        alterTableQuery.setDataType(dataType);
        alterTableQuery.setMaxLength(maxLength);
        try {
            DataAccess.alterTable(alterTableQuery);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "[PC] Error while adding column {0} to table {1}. EX : {2}", new Object[]{columnName, tableName, e});
        }
    }

    /**
     * Read-modify-write of the whole file: a missing file starts from an empty set. The true
     * result reflects only the file write, since reloadConfig's own result is not checked.
     */
    public boolean setProperty(String key, String value) {
        try {
            Properties properties = new Properties();
            if (Files.exists(FAILOVER_PROP_PATH)) {
                try (InputStream inputStream = Files.newInputStream(FAILOVER_PROP_PATH)) {
                    properties.load(inputStream);
                }
            }
            properties.setProperty(key, value);
            // Files.newOutputStream truncates the existing file, and Properties.store writes only
            // the entries plus its header, so comments and key order in the old file are not kept.
            try (OutputStream outputStream = Files.newOutputStream(FAILOVER_PROP_PATH)) {
                properties.store(outputStream, "Failover configuration - updated by DBFailOverUtil");
            }
            reloadConfig();
            LoggerUtil.log(LOGGER, Level.INFO, "[PC][FAILOVER] Property set successfully: {0}={1}", key, value);
            return true;
        } catch (IOException e) {
            LoggerUtil.log(LOGGER, Level.WARNING, "[PC][FAILOVER] Failed to set property: {0}={1}", new Object[]{key, value}, e);
            return false;
        }
    }

    /**
     * Removing a key that is absent still rewrites the file and returns true; the log then shows
     * null as the old value.
     */
    public boolean removeProperty(String key) {
        try {
            Properties properties = new Properties();
            if (Files.exists(FAILOVER_PROP_PATH)) {
                try (InputStream inputStream = Files.newInputStream(FAILOVER_PROP_PATH)) {
                    properties.load(inputStream);
                }
            }
            String removedValue = (String) properties.remove(key);
            try (OutputStream outputStream = Files.newOutputStream(FAILOVER_PROP_PATH)) {
                properties.store(outputStream, "Failover configuration - updated by DBFailOverUtil");
            }
            reloadConfig();
            LoggerUtil.log(LOGGER, Level.INFO, "[PC][FAILOVER] Property removed successfully: {0} (was: {1})", key, removedValue);
            return true;
        } catch (IOException e) {
            LoggerUtil.log(LOGGER, Level.WARNING, "[PC][FAILOVER] Failed to remove property: {0}", new Object[]{key}, e);
            return false;
        }
    }

    /**
     * On failure the field is not reassigned, so the getters keep serving the last successfully
     * parsed values.
     */
    public boolean reloadConfig() {
        try {
            failOverConfig = ConfigFactory.parseFile(FAILOVER_PROP_PATH, ConfigFormat.PROPERTIES);
            LoggerUtil.log(LOGGER, Level.INFO, "[PC][FAILOVER] Configuration reloaded successfully from: {0}", FAILOVER_PROP_PATH);
            return true;
        } catch (Exception e) {
            LoggerUtil.log(LOGGER, Level.WARNING, "[PC][FAILOVER] Failed to reload configuration from: {0}", new Object[]{FAILOVER_PROP_PATH}, e);
            return false;
        }
    }

    /**
     * Reads the in-memory config, so file edits made by other means are visible only after
     * reloadConfig or getConfig(true).
     */
    public String getProperty(String key, String defaultValue) {
        return failOverConfig.getString(key, defaultValue);
    }

    public int getIntProperty(String key, int defaultValue) {
        return failOverConfig.getInt(key, defaultValue);
    }

    public long getLongProperty(String key, long defaultValue) {
        return failOverConfig.getLong(key, defaultValue);
    }

    public boolean getBooleanProperty(String key, boolean defaultValue) {
        return failOverConfig.getBoolean(key, defaultValue);
    }

    public static DBFailOverUtil getINSTANCE() {
        return INSTANCE;
    }
}
