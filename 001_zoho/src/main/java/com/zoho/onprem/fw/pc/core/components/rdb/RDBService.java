/*
 * Runs the RDB component's lifecycle. When enabled, initialization registers extra data sources
 * with the data source manager. The service gives its instrumented base the DB metrics collector
 * and reachability checker, and on destroy it tears down every RDB data source.
 */
package com.zoho.onprem.fw.pc.core.components.rdb;

import com.adventnet.ds.DataSourceManager;
import com.adventnet.ds.adapter.mds.DBThreadLocal;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.onprem.fw.entity.DatabaseConfig;
import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricsCleaner;
import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricsCollector;
import com.zoho.onprem.fw.pc.common.component.task.monitor.HealthChecker;
import com.zoho.onprem.fw.pc.core.components.general.service.InstrumentedService;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBNode;
import com.zoho.onprem.fw.pc.core.components.rdb.metrics.DBMetric;
import com.zoho.onprem.fw.pc.core.entity.PCDBConfigSupplier;
import com.zoho.toolkit.conf.Config;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

public class RDBService extends InstrumentedService<DBNode, DBMetric> {

    private static final Logger LOGGER = Logger.getLogger(RDBService.class.getName());

    @Override
    public void initializeInternal(Config config) throws Exception {
        // Initialization does nothing unless rdb.is.mds.enabled is true.
        boolean isMdsEnabled = config.getBoolean("rdb.is.mds.enabled");
        if (isMdsEnabled) {

            LOGGER.log(Level.INFO, "[PC] Initializing with multi data source since it is enabled");

            try {
                //set dummy dbthreadlocal sn
                PCDBConfigSupplier pcdbConfigSupplier = PCDBConfigSupplier.INSTANCE();
                DatabaseConfig dbConfig = pcdbConfigSupplier.get();
                // The thread-local is set to the configured data source and database names before
                // the DataSource query, and the finally block clears it.
                DBThreadLocal.set(dbConfig.getDataSourceName(), dbConfig.getDatabaseName());

                //add all the datasources
                DataObject mdsDO = DataAccess.getForPersonality("DataSource", new Criteria(Column.getColumn("DataSource", "DSNAME"), "default", QueryConstants.NOT_EQUAL));
                Iterator dsRows = mdsDO.getRows("DataSource");
                while (dsRows.hasNext()) {
                    Row dsRow = (Row) dsRows.next();
                    // Extracts the rows tied to this data source from the combined DataObject;
                    // only those that include a DBAdapter table are added, and the rest are
                    // skipped without logging.
                    DataObject dsDO = mdsDO.getDataObject(mdsDO.getTableNames(), dsRow);

                    if (dsDO.containsTable("DBAdapter")) {
                        DataSourceManager.addDataSource(dsDO);
                        LOGGER.log(Level.INFO, "[PC] Multi data sources added to the data source manager");
                    }
                }
            } finally {
                // Runs even when reading or adding a data source throws, so the exception
                // propagates with the thread-local already cleared.
                DBThreadLocal.get().clear();
            }
        }
    }

    @Nonnull
    @Override
    protected Set<MetricsCollector<DBNode, DBMetric>> getMetricsCollectors() {
        // DBMetricsCollector is the only collector.
        return Collections.singleton(DBMetricsCollector.INSTANCE());
    }

    @Nonnull
    @Override
    protected Set<MetricsCleaner<DBNode, DBMetric>> getMetricsCleaners() {
        // Adds no RDB-specific cleaners; the base class's set is returned unchanged.
        return super.getMetricsCleaners();
    }

    @Nonnull
    @Override
    protected Set<HealthChecker<DBNode>> getReachabilityCheckers() {
        return Collections.singleton(DatabaseReachabilityChecker.INSTANCE());
    }

    @Override
    public void destroy() throws Exception {
        LOGGER.log(Level.INFO, "[PC] Destroying all RDB data sources");
        // If destroying the data sources throws, the success messages are skipped and the
        // exception propagates.
        PCRdbAPI.INSTANCE().getDataSourceManager().destroyAllDataSource();
        LOGGER.log(Level.INFO, "[PC] Successfully destroyed all data sources for RDB");

        LOGGER.log(Level.INFO, "[PC] ## RDB Service DESTROYED ##");

    }
    
}
