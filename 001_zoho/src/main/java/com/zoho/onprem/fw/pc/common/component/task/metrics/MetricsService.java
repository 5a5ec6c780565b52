package com.zoho.onprem.fw.pc.common.component.task.metrics;

import com.zoho.onprem.fw.entity.EntityManager;

import java.util.Collection;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.json.JSONObject;

public interface MetricsService<M extends MetricsCollectable, ME extends MetricEntity> {

    /**
     * Fetches the monitoring data for the given instance.
     *
     * @param instance The instance to fetch the data from.
     * @return The monitoring data as an Optional JSONObject.
     */
    @Nonnull
    Optional<JSONObject> fetchMetrics(@Nonnull M instance) ;

    /**
     * MetricsCollector passes the instance id as nodeId.
     */
    void storeMetrics(@Nonnull Long nodeId, @Nonnull JSONObject metrics);

    /**
     * MetricsCleaner calls this once on each run.
     */
    void cleanExpiredMetrics();

    Collection<ME> getRecentMetricsForAllNodes();

    Optional<ME> getRecentMetrics(@Nonnull Long nodeId);

    @Nonnull
    EntityManager<Long, ME> getMetricManager();
}
