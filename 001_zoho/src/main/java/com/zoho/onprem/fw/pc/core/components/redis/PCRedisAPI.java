package com.zoho.onprem.fw.pc.core.components.redis;

import com.zoho.onprem.fw.pc.core.components.general.config.PCNodeService;
import com.zoho.onprem.fw.pc.core.components.general.event.EventManagerProvider;
import com.zoho.onprem.fw.pc.core.components.redis.config.node.RedisNode;
import com.zoho.onprem.fw.pc.core.components.redis.config.pool.RedisPoolNameManager;
import com.zoho.onprem.fw.pc.core.components.redis.cp.RedisConnectionPoolManager;
import com.zoho.onprem.fw.pc.core.components.redis.event.DefaultRedisEventManagerProvider;
import com.zoho.onprem.fw.pc.core.components.redis.event.RedisEventListener;
import com.zoho.onprem.fw.pc.core.components.redis.event.RedisEventMessage;
import com.zoho.onprem.fw.pc.core.event.PCEventManager;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.util.Optional;

/**
 * Provides an API to interact with a Redis component, abstracting away the underlying implementation details.
 * This class is responsible for managing Redis nodes, connection pools, and event listeners.
 */
public class PCRedisAPI {

    /**
     * A singleton instance of this class.
     */
    private static final PCRedisAPI INSTANCE = new PCRedisAPI();

    /**
     * Service responsible for managing Redis nodes.
     */
    private final PCNodeService<RedisNode> redisNodeService;

    /**
     * Pool name manager for Redis instances.
     */
    private final RedisPoolNameManager redisPoolManager;

    /**
     * Connection pool manager for Redis instances.
     */
    private final RedisConnectionPoolManager redisConnectionPoolManager;

    /**
     * Event manager for Redis-related events.
     */
    private final PCEventManager<RedisEventMessage, RedisEventListener> eventManager;

    /**
     * Private constructor to prevent instantiation.
     */
    private PCRedisAPI() {
        // Calls from the node service, its checkers and its handlers back into
        // PCRedisAPI.INSTANCE() run only in methods invoked later, never in constructors, so they
        // always see this singleton fully built.
        this.redisNodeService = RedisNodeService.INSTANCE();
        this.redisPoolManager = RedisPoolNameManager.getInstance();
        this.redisConnectionPoolManager = RedisConnectionPoolManager.getInstance();
        // The event manager is created last, after the node, pool-name and connection-pool
        // managers have been set.
        this.eventManager = createEventManager();
    }

    /**
     * Creates an event manager using the configured provider. Defaults to {@link DefaultRedisEventManagerProvider}.
     */
    private PCEventManager<RedisEventMessage, RedisEventListener> createEventManager() {
        final EventManagerProvider<RedisEventMessage, RedisEventListener> defaultEventManagerProvider = new DefaultRedisEventManagerProvider();
        // The default provider is constructed even when the configured class is used; it applies
        // when the key yields no other instance.
        final EventManagerProvider<RedisEventMessage, RedisEventListener> eventManagerProvider = PCUtil.getConfig().getInstance("redis.event.manager.provider.class", defaultEventManagerProvider);
        return eventManagerProvider.createEventManager();
    }

    /**
     * Returns the default Redis node, if available.
     */
    public Optional<RedisNode> getDefaultNode() {
        // RedisNodeService.getDefaultNode() declares Exception, so it runs inside executeSilently
        // to keep this method free of checked exceptions.
        return CodeBlockExecutor.executeSilently(() -> RedisNodeService.INSTANCE().getDefaultNode());
    }

    /**
     * Returns the default Redis node or throws an exception if it doesn't exist.
     */
    public RedisNode getDefaultNodeOrElseThrow() {
        return getDefaultNode().orElseThrow(() -> new IllegalStateException("No default Redis node is set"));
    }

    /**
     * Returns the service responsible for managing Redis nodes.
     */
    public PCNodeService<RedisNode> getRedisNodeService() {
        return redisNodeService;
    }

    /**
     * Returns the pool name manager for Redis instances.
     */
    public RedisPoolNameManager getRedisPoolManager() {
        return redisPoolManager;
    }

    /**
     * Returns the connection pool manager for Redis instances.
     */
    public RedisConnectionPoolManager getRedisConnectionPoolManager() {
        return redisConnectionPoolManager;
    }

    /**
     * Returns the event manager for Redis-related events.
     */
    public PCEventManager<RedisEventMessage, RedisEventListener> getEventManager() {
        return eventManager;
    }

    /**
     * Returns the singleton instance of this class.
     */
    public static PCRedisAPI INSTANCE() {
        // Created eagerly when the class loads; every caller shares this one instance.
        return INSTANCE;
    }
}
