/*
 * Implements DataSourceManager as an eagerly created singleton. It records each data source it
 * creates in a synchronized set, so destroyAllDataSource can close them together. destroy and
 * abortAllConnection act on one source after converting it to OPNonTxnDataSource.
 */
package com.zoho.onprem.fw.pc.core.components.rdb.ds;

import com.zoho.onprem.fw.cp.rdb.OPDataSourceFactory;
import com.zoho.onprem.fw.cp.rdb.OPNonTxnDataSource;
import com.zoho.onprem.fw.util.factory.InstanceFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.sql.DataSource;

class DataSourceManagerImpl implements DataSourceManager {

    private static final DataSourceManagerImpl INSTANCE = new DataSourceManagerImpl();

    private final Set<DataSource> dataSources = Collections.synchronizedSet(new HashSet<>());

    @Override
    @Nonnull
    public DataSource createNonTxnDataSource(@Nonnull Properties dbProps) throws Exception {
        DataSource dataSource = OPDataSourceFactory.createNonTxnDataSource(dbProps);
        dataSources.add(dataSource);
        return dataSource;
    }

    @Override
    public void destroy(@Nonnull DataSource dataSource) {
        // The source is closed before it is removed, so if close throws, it stays tracked and
        // destroyAllDataSource will try to close it again.
        typecastAndGet(dataSource).close();
        dataSources.remove(dataSource);
    }

    @Override
    public void abortAllConnection(@Nonnull DataSource dataSource, @Nonnull Boolean isForce) {
        typecastAndGet(dataSource).abortAllConnection(isForce);
    }

    @Override
    public synchronized void destroyAllDataSource() {
        // Each source is closed and then dropped. If a close throws, the exception leaves
        // removeIf, and that source and any not yet visited stay in the set.
        dataSources.removeIf(ds -> {
            typecastAndGet(ds).close();
            return true;
        });
    }

    private OPNonTxnDataSource typecastAndGet(DataSource dataSource) {
        return InstanceFactory.typecastAndGet(OPNonTxnDataSource.class, dataSource);
    }

    private DataSourceManagerImpl() {}

    public static DataSourceManagerImpl INSTANCE() {
        return INSTANCE;
    }
}
