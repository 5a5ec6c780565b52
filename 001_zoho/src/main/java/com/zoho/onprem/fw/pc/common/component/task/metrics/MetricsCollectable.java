package com.zoho.onprem.fw.pc.common.component.task.metrics;

import com.zoho.onprem.fw.pc.common.component.task.monitor.HealthCheckable;

import java.util.Optional;

import javax.annotation.Nonnull;

import org.json.JSONObject;

/**
 * Represents an instance that can be monitored by the system.
 */
public interface MetricsCollectable extends HealthCheckable {

    /**
     * Fetches the monitoring data for this instance.
     *
     * @return The monitoring data as an Optional JSONObject.
     */
    @Nonnull
    Optional<JSONObject> fetchMetrics();

}
