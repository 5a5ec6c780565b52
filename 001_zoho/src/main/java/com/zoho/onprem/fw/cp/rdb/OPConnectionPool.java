package com.zoho.onprem.fw.cp.rdb;

import com.zoho.cp.ConnectionDetail;
import com.zoho.cp.ConnectionFactory;
import com.zoho.cp.ConnectionPool;

/**
 * This class helps to obtain Connection objects by using ConnectionDetail.
 * 
 * 
 */
class OPConnectionPool extends ConnectionPool {

    public final ConnectionFactory connectionFactory;

    private final int maxSize ;

    /**
     * The argument order differs from the superclass constructor, which takes maxSize before the
     * factory.
     */
    OPConnectionPool(ConnectionFactory cf, int maxSize, int blockingTimeout,int maxIdleTime) throws Exception {
        super(maxSize, cf, blockingTimeout, maxIdleTime);
        connectionFactory = cf;
        // The size is kept here so that getMaxSize can return exactly what the pool was built
        // with.
        this.maxSize = maxSize;
    }

    /**
     * A driver independent getter for ConnectionFactory class
     * 
     * @return instance of a connection factory class
     */
    public ConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }

    /**
     * The allocation wrapper class for ConnectionPool class
     * 
     * @return The allocation wrapper class for ConnectionPool class
     */
    @Override
    public ConnectionDetail getConnectionDetail() throws Exception {
        // This only delegates to the superclass.
        return super.getConnectionDetail();
    }

    public int getMaxSize(){
    	return maxSize;
    }

}
