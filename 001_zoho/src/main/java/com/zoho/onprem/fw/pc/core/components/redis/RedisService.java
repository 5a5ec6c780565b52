package com.zoho.onprem.fw.pc.core.components.redis;

import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricsCleaner;
import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricsCollector;
import com.zoho.onprem.fw.pc.common.component.task.monitor.HealthChecker;
import com.zoho.onprem.fw.pc.core.components.general.service.InstrumentedService;
import com.zoho.onprem.fw.pc.core.components.redis.config.node.RedisNode;
import com.zoho.onprem.fw.pc.core.components.redis.cp.RedisConnectionPoolListener;
import com.zoho.onprem.fw.pc.core.components.redis.metrics.PCRedisMetric;
import com.zoho.toolkit.conf.Config;

import java.util.Collections;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * Represents the central service for managing Redis instances.
 * Integrates health checking, reachability monitoring, metrics collection, and connection pooling.
 */
public class RedisService extends InstrumentedService<RedisNode, PCRedisMetric> {

    private static final Logger LOGGER = Logger.getLogger(RedisService.class.getName());

    /**
     * Static and null until initializeInternal runs; getConfig() returns whatever the last
     * initialization stored.
     */
    private static Config redisConfig;

    /**
     * Initializes the Redis service.
     */
    @Override
    public void initializeInternal(Config config) {
        redisConfig = config;
        // The notifier must be registered before monitoring runs, or recovered nodes would keep
        // their old pools.
        PCRedisAPI.INSTANCE().getRedisNodeService().getNodeReachabilityChecker().addNotifier(RedisReachabilityNotifier.INSTANCE());

        LOGGER.log(Level.INFO, "[PC] Initializing Redis Event Manager");
        // The pool listener receives the NODE_ADDED and NODE_DELETED events that RedisNodeService
        // publishes.
        PCRedisAPI.INSTANCE().getEventManager().addListener(RedisConnectionPoolListener.INSTANCE());
    }

    /**
     * Returns the set of health checkers for Redis nodes.
     */
    @Override
    @Nonnull
    protected Set<HealthChecker<RedisNode>> getStatusCheckers() {
        // The status checker is the node service's singleton, so checks here and through
        // PCRedisAPI share one instance.
        return Collections.singleton(PCRedisAPI.INSTANCE().getRedisNodeService().getNodeStatusChecker());
    }

    /**
     * Returns the set of reachability checkers for Redis nodes.
     */
    @Override
    @Nonnull
    protected Set<HealthChecker<RedisNode>> getReachabilityCheckers() {
        // The reachability checker is the same instance that the notifier was added to in
        // initializeInternal.
        return Collections.singleton(PCRedisAPI.INSTANCE().getRedisNodeService().getNodeReachabilityChecker());
    }

    /**
     * Returns the set of metrics collectors for Redis nodes.
     */
    @Override
    @Nonnull
    protected Set<MetricsCollector<RedisNode, PCRedisMetric>> getMetricsCollectors() {
        return Collections.singleton(RedisMetricsCollector.INSTANCE());
    }

    /**
     * Returns the set of metrics cleaners for Redis nodes.
     */
    @Override
    @Nonnull
    protected Set<MetricsCleaner<RedisNode, PCRedisMetric>> getMetricsCleaners() {
        return Collections.singleton(RedisMetricsCleaner.INSTANCE());
    }

    /**
     * Destroys the Redis service and releases all resources.
     */
    @Override
    public void destroy() {
        LOGGER.log(Level.INFO, "[PC] Closing all connection pools for all redis instances.");
        // Closes the pools of every node at once, whether or not the node is enabled.
        PCRedisAPI.INSTANCE().getRedisConnectionPoolManager().closeConnectionPools();
        LOGGER.log(Level.INFO, "[PC] ## Redis Service DESTROYED ##");
    }

    /**
     * Returns the configuration for the Redis service.
     */
    public static Config getConfig() {
        return redisConfig;
    }
}
