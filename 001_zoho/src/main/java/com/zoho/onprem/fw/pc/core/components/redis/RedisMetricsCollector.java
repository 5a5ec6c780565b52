package com.zoho.onprem.fw.pc.core.components.redis;

import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricsCollector;
import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricsService;
import com.zoho.onprem.fw.pc.core.components.redis.config.node.RedisNode;
import com.zoho.onprem.fw.pc.core.components.redis.metrics.PCRedisMetric;
import com.zoho.onprem.fw.pc.core.components.redis.metrics.RedisMetricsService;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;

import java.util.Collection;
import java.util.Collections;

import javax.annotation.Nonnull;

/**
 * Collects metrics for a Redis node.
 */
class RedisMetricsCollector extends MetricsCollector<RedisNode, PCRedisMetric> {

    /**
     * The single instance of this class.
     */
    private static final RedisMetricsCollector INSTANCE = create();

    /**
     * Returns all available Redis nodes.
     */
    @Override
    @Nonnull
    public Collection<RedisNode> getAllInstances() {
        // The node lookup runs inside executeSilently, and its result is treated as possibly null.
        final Collection<RedisNode> redisNodes = CodeBlockExecutor.executeSilently(() -> {
            return PCRedisAPI.INSTANCE().getRedisNodeService().getNodeConfigManager().getAll();
        });
        // A null result becomes an empty list, so the @Nonnull contract holds and callers iterate
        // over zero nodes.
        return NullSafeExecutor.getOrDefault(redisNodes, Collections.emptyList());
    }

    /**
     * Returns the Redis metrics service.
     */
    @Override
    @Nonnull
    protected MetricsService<RedisNode, PCRedisMetric> getMetricsService() {
        return RedisMetricsService.INSTANCE();
    }

    /**
     * Private constructor to prevent instantiation.
     */
    private RedisMetricsCollector() {
    }

    /**
     * Creates a new instance of this class.
     */
    private static RedisMetricsCollector create() {
        // Only this factory calls the private constructor, once, for the static INSTANCE.
        return new RedisMetricsCollector();
    }

    /**
     * Returns the single instance of this class.
     */
    public static RedisMetricsCollector INSTANCE() {
        return INSTANCE;
    }
}
