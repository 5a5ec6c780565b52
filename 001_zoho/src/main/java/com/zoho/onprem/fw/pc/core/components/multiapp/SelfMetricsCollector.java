/*
 * Scheduled task that fetches the current node's metrics and stores them; subclasses supply the
 * node and the metrics service.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp;

import com.zoho.onprem.fw.pc.common.component.task.Executable;
import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricEntity;
import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricsService;
import com.zoho.onprem.fw.pc.core.components.general.config.PCDefaultAppNode;

import javax.annotation.Nonnull;

public abstract class SelfMetricsCollector<N extends PCDefaultAppNode, ME extends MetricEntity> implements Executable {

    @Override
    public final void execute() {
        N node = getCurrentNode();
        node.fetchMetrics().ifPresent(metric -> getMetricsService().storeMetrics(node.getId(),metric));
    }

    @Nonnull
    protected abstract N getCurrentNode();

    @Nonnull
    protected abstract MetricsService<N,ME> getMetricsService();
}
