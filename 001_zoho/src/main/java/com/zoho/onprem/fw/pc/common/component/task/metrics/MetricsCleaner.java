/*
 * Each run asks the metrics service supplied by the subclass to delete expired metrics; that
 * service decides what counts as expired.
 */
package com.zoho.onprem.fw.pc.common.component.task.metrics;

import com.zoho.onprem.fw.pc.common.component.task.Executable;

import javax.annotation.Nonnull;

public abstract class MetricsCleaner<I extends MetricsCollectable, ME extends MetricEntity> implements Executable {
    @Override
    public void execute() {
        getMetricsService().cleanExpiredMetrics();
    }

    @Nonnull
    protected abstract MetricsService<I, ME> getMetricsService();
}
