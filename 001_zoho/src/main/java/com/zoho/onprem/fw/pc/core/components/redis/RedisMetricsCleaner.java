package com.zoho.onprem.fw.pc.core.components.redis;

import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricsCleaner;
import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricsService;
import com.zoho.onprem.fw.pc.core.components.redis.config.node.RedisNode;
import com.zoho.onprem.fw.pc.core.components.redis.metrics.PCRedisMetric;
import com.zoho.onprem.fw.pc.core.components.redis.metrics.RedisMetricsService;

import javax.annotation.Nonnull;

/**
 * An implementation of {@link MetricsCleaner} for Redis.
 */
class RedisMetricsCleaner extends MetricsCleaner<RedisNode, PCRedisMetric> {

    /**
     * The singleton instance of this class.
     */
    private static final RedisMetricsCleaner INSTANCE = new RedisMetricsCleaner();

    /**
     * Returns the metrics service responsible for managing and processing Redis metrics.
     */
    @Override
    @Nonnull
    protected MetricsService<RedisNode, PCRedisMetric> getMetricsService() {
        // This returns the same service instance that RedisMetricsCollector returns, so cleaning
        // and collection work through one RedisMetricsService.
        return RedisMetricsService.INSTANCE();
    }

    /**
     * Returns the singleton instance of this class.
     */
    static RedisMetricsCleaner INSTANCE() {
        // Package-private; RedisService reaches the cleaner through this accessor.
        return INSTANCE;
    }
}
