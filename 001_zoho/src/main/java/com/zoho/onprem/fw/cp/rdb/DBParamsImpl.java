/*
 * Holds the database properties of one named datasource, keeping at most one instance per name in
 * a static cache. The constructor loads the properties at once through reload, which copies them
 * from the relational adapter while DBThreadLocal carries this datasource's name. The getters then
 * read single keys from that local copy, and nothing changes it except another reload.
 */
package com.zoho.onprem.fw.cp.rdb;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.adapter.mds.DBThreadLocal;
import com.zoho.onprem.fw.util.factory.InstanceFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

/**
 * An instance of this type refer to JDBC connections of a specific JDBC DataSource.
 * <p>
 * This class provides methods for fetching the DB properties of a specific datasource.
 *
 */

class DBParamsImpl implements DBParams {
    
    private static final String DEFAULT_DS_NAME = "default";
    /**
     * The map is keyed by datasource name and is only reached through the synchronized getWithDS.
     */
    private static final Map<String, DBParamsImpl> DB_PARAMS_CACHE = new WeakHashMap<>();

    private final String datasourceName;
    private final Properties dbProperties = new Properties();

    private DBParamsImpl(String datasourceName) {
        this.datasourceName = datasourceName;
        this.reload();
    }
    
    @Override
    public void reload() {
        // The caller's current DBThreadLocal value is saved here and put back in the finally
        // block, so the thread's setting is unchanged afterwards, even when reading the properties
        // throws.
        HashMap previous = DBThreadLocal.get();
        try {
            DBThreadLocal.set(datasourceName);
            // Clearing before putAll means a key that is no longer in the adapter's properties is
            // dropped instead of keeping its old value.
            dbProperties.clear();
            dbProperties.putAll(RelationalAPI.getInstance().getDBAdapter().getDBProps());
        }
        finally {
            DBThreadLocal.set(previous);
        }
    }
    
    static DBParams getWithDefaultDS() {
        return getWithDS(DEFAULT_DS_NAME);
    }

    static synchronized DBParams getWithDS(String dataSourceName) {
        // WeakHashMap is not thread-safe, so the lock on the class guards computeIfAbsent; a
        // second call with the same name gets back the cached instance.
        return DB_PARAMS_CACHE.computeIfAbsent(dataSourceName, key -> new DBParamsImpl(key));
    }

    private Properties getDBProps() {
        return dbProperties;
    }

    @Override
    public String getUsername() {
        return getDBProps().getProperty("username");
    }

    @Override
    public String getPassword() {
        return getDBProps().getProperty("password");
    }

    @Override
    public String getDriver() {
        return getDBProps().getProperty("drivername");
    }

    @Override
    public String getDatabaseName() {
        return getDBProps().getProperty("DBName");
    }

    @Override
    public String getHost() {
        return getDBProps().getProperty("host");
    }

    @Override
    public String getURL() {
        return getDBProps().getProperty("url");
    }

    @Override
    public int getPort() {
        // Uses get rather than getProperty because getProperty returns null for any value that is
        // not a String, such as an Integer port.
        return InstanceFactory.typecastAndGet(Integer.class, getDBProps().get("Port"));
    }

    @Override
    public int getMaxSize() {
        // Integer.parseInt throws NumberFormatException when the key is missing or the text is not
        // a plain integer, for example "10 " with a trailing space.
        return Integer.parseInt(getDBProps().getProperty("maxsize"));
    }

    @Override
    public String getTransactionLevel() {
        return getDBProps().getProperty("transaction_isolation");
    }

    @Override
    public String getExceptionSorterClassName() {
        return getDBProps().getProperty("exceptionsorterclassname");
    }

    @Override
    public String getSqlGeneratorClassName() {
        return getDBProps().getProperty("sqlgenerator");
    }

	@Override
	public int getMinSize() {
		return Integer.parseInt(getDBProps().getProperty("minsize"));
	}

}
