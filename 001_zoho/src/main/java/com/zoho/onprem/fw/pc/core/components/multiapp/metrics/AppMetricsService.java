/*
 * Singleton that binds the default metrics collection to app nodes and the PCAppMetric entity,
 * storing metrics through one non-cacheable entity manager created together with the instance.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.metrics;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.entity.PCEntityManagerFactory;

import javax.annotation.Nonnull;

import org.json.JSONObject;

public class AppMetricsService extends DefaultAppMetricsService<PCAppNode, PCAppMetric> {

    private static final AppMetricsService INSTANCE = new AppMetricsService();

    private final EntityManager<Long, PCAppMetric> metricManager = PCEntityManagerFactory
            .createNonCacheableEntityManager(PCAppMetric.class);

    private AppMetricsService() {
    }

    @Override
    protected void setAdditionalMetrics(PCAppNode node, JSONObject jsonObject) {
    }

    @Nonnull
    @Override
    protected Class<PCAppMetric> getClazz() {
        return PCAppMetric.class;
    }

    @Nonnull
    @Override
    protected String getTableName() {
        // Matches the table name given in the Table annotation on PCAppMetric.
        return "PCAppMetric";
    }

    public static AppMetricsService INSTANCE() {
        return INSTANCE;
    }

    @Override
    public EntityManager<Long, PCAppMetric> getMetricManager() {
        return this.metricManager;
    }
}
