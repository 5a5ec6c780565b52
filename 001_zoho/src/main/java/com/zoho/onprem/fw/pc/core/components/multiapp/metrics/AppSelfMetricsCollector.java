/*
 * Singleton collector that reports metrics about the app node it runs on. It takes the current
 * node from PCAppDistribution and uses the AppMetricsService singleton as its metrics service, and
 * its private constructor keeps the static instance the only one.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.metrics;

import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricsService;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.components.multiapp.SelfMetricsCollector;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;

import javax.annotation.Nonnull;

public class AppSelfMetricsCollector extends SelfMetricsCollector<PCAppNode, PCAppMetric> {

    /**
     * Built once during class initialization through the private factory method.
     */
    private static final AppSelfMetricsCollector INSTANCE = AppSelfMetricsCollector.create();

    @Nonnull
    @Override
    protected PCAppNode getCurrentNode() {
        return PCAppDistribution.INSTANCE().getCurrentNode();
    }

    @Nonnull
    @Override
    protected MetricsService<PCAppNode, PCAppMetric> getMetricsService() {
        return AppMetricsService.INSTANCE();
    }

    private AppSelfMetricsCollector() {
    }

    private static AppSelfMetricsCollector create() {
        return new AppSelfMetricsCollector();
    }

    public static AppSelfMetricsCollector INSTANCE() {
        return AppSelfMetricsCollector.INSTANCE;
    }
}
