/*
 * Creates a non-transactional DataSource from JDBC properties. The properties initialize a
 * ConnectionCreator, and the pool size and two time limits are read from them with fallback
 * values. createDataSource then builds an OPConnectionPool on that creator, wraps it in an
 * OPNonTxnDataSource and registers both with IdleConnectionRemover. If any of these steps fails,
 * it aborts the pool's connections and rethrows the failure as an error code.
 */
package com.zoho.onprem.fw.cp.rdb;

import com.zoho.cp.ConnectionCreator;
import com.zoho.cp.IdleConnectionRemover;
import com.zoho.onprem.fw.errorcode.impl.CommonErrorCodes;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class OPDataSourceFactory {

    private static final Logger LOGGER = Logger.getLogger(OPDataSourceFactory.class.getName());

    /**
     * Creates datasource for the given properties
     * @param dbProps DB connection details for creating Connection
     * @return Datasource 
     * @throws Exception throws error/exception if DataSource creation fails.
     */
    public static DataSource createNonTxnDataSource(Properties dbProps) throws Exception {
    	ConnectionCreator  creator = new ConnectionCreator ();
    	creator.initialize(dbProps);

    	// getOrDefault returns the raw object, so toString().trim() turns " 10 " into "10" before
    	// parsing; a missing key gives 5, and text that is not numeric throws
    	// NumberFormatException before any pool exists.
    	int maxSize = Integer.parseInt(dbProps.getOrDefault("maxsize", "5").toString().trim());
		int blockingTimeOut = Integer.parseInt(dbProps.getOrDefault("blockingtimeout", "30").toString().trim());
		int idleTimeOut = Integer.parseInt(dbProps.getOrDefault("idletimeout", "1800").toString().trim());
        return createDataSource(creator, maxSize, blockingTimeOut, idleTimeOut);
    }

    private static DataSource createDataSource(ConnectionCreator creator, int maxSize, int blockingTimeOut, int maxIdleTime) throws Exception {
        // Starting at null lets the catch block tell whether the pool itself failed to build, in
        // which case there is nothing to abort, or a later step failed.
        OPConnectionPool connectionPool = null;
        try {
        	connectionPool = new OPConnectionPool(creator, maxSize, blockingTimeOut,maxIdleTime);
            DataSource ds = new OPNonTxnDataSource(connectionPool);
            IdleConnectionRemover.register(ds, connectionPool);
            LOGGER.log(Level.INFO, "DataSource was created successfully. IP -> {0}",connectionPool.getConnectionFactory().getDBIp());
            return ds;
		} 
        catch (Exception e) {
        	if( connectionPool != null ) {
        		LOGGER.log(Level.SEVERE, "DataSource Creation failed for IP -> {0}",connectionPool.getConnectionFactory().getDBIp());
            	connectionPool.abortAllConnections();
        	}
        	// Every failure in this method, including the original exception as the cause, reaches
        	// the caller as the error that CP_CONNECTION_POOL_CREATION_FAILED.getError builds.
        	throw CommonErrorCodes.CP_CONNECTION_POOL_CREATION_FAILED.getError(e, "connection pool creation failed.");
        }
    }
}
