/*
 * Declares the data source lifecycle: create a non-transactional data source from properties,
 * abort its connections, and destroy one or all of them. getInstance returns the single
 * DataSourceManagerImpl.
 */
package com.zoho.onprem.fw.pc.core.components.rdb.ds;

import java.util.Properties;

import javax.annotation.Nonnull;
import javax.sql.DataSource;

public interface DataSourceManager {

    @Nonnull
    DataSource createNonTxnDataSource(@Nonnull Properties dbProps) throws Exception;

    void destroy(@Nonnull DataSource dataSource);

    void abortAllConnection(@Nonnull DataSource dataSource, @Nonnull Boolean isForce);

    void destroyAllDataSource();

    static DataSourceManager getInstance() {
        return DataSourceManagerImpl.INSTANCE();
    }
}
