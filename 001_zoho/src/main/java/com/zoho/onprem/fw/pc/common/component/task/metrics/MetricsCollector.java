package com.zoho.onprem.fw.pc.common.component.task.metrics;

import com.zoho.onprem.fw.pc.common.component.task.AbstractExecutable;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * Collects metrics from every enabled instance that responds to a ping and stores them
 * through the metrics service.
 *
 * @param <I> The type of instances the component operates on.
 * @param <ME> The type of the stored metric entity.
 */
public abstract class MetricsCollector<I extends MetricsCollectable, ME extends MetricEntity> extends AbstractExecutable<I> {

    private static final Logger LOGGER = Logger.getLogger(MetricsCollector.class.getName());

    /**
     * Start the task on each instance.
     *
     * @param instance The instance to start the task on.
     */
    @Override
    protected final void start(I instance) {
        // Unresponsive instances are only logged, so no metrics row is written for them in this
        // pass.
        if (instance.ping()) {
            // Metrics come from the instance itself, not from the service. An empty Optional
            // stores nothing.
            instance.fetchMetrics().ifPresent(metrics -> getMetricsService().storeMetrics(instance.getId(), metrics));
        } else {
            LOGGER.log(Level.INFO, "Instance is not responsive.");
        }
    }

    @Nonnull
    protected abstract MetricsService<I, ME> getMetricsService();
}
