/*
 * Hands the shared metrics-cleaning logic of its base class the database metrics service, and
 * exposes one shared instance created when the class loads.
 */
package com.zoho.onprem.fw.pc.core.components.rdb;

import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricsCleaner;
import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricsService;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBNode;
import com.zoho.onprem.fw.pc.core.components.rdb.metrics.DBMetric;
import com.zoho.onprem.fw.pc.core.components.rdb.metrics.DBMetricsServiceFactory;

import javax.annotation.Nonnull;

class DBMetricsCleaner extends MetricsCleaner<DBNode, DBMetric> {

    private static final DBMetricsCleaner INSTANCE = new DBMetricsCleaner();

    @Override
    @Nonnull
    protected MetricsService<DBNode, DBMetric> getMetricsService() {
        // The service is looked up through the factory on every call, not stored in a field.
        return DBMetricsServiceFactory.INSTANCE().getDbMetricsService();
    }

    public static DBMetricsCleaner INSTANCE() {
        return INSTANCE;
    }
}
