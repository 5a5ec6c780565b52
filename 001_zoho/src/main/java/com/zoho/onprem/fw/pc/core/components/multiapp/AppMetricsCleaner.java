/*
 * Binds the generic metrics cleaner to app nodes and app metrics by handing it the app metrics
 * service. All cleaning logic stays in the parent class, and one shared instance is reachable
 * through the package-private accessor.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp;

import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricsCleaner;
import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricsService;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.metrics.AppMetricsService;
import com.zoho.onprem.fw.pc.core.components.multiapp.metrics.PCAppMetric;

import javax.annotation.Nonnull;

class AppMetricsCleaner extends MetricsCleaner<PCAppNode, PCAppMetric> {

    private static final AppMetricsCleaner INSTANCE = new AppMetricsCleaner();

    @Nonnull
    @Override
    protected MetricsService<PCAppNode, PCAppMetric> getMetricsService() {
        // Marked Nonnull, so this must keep returning a service and not null.
        return AppMetricsService.INSTANCE();
    }


    static AppMetricsCleaner INSTANCE() {
        return INSTANCE;
    }

}
