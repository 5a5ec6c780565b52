package com.zoho.onprem.fw.pc.core.components.redis;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.core.components.general.config.NodeReachabilityChecker;
import com.zoho.onprem.fw.pc.core.components.redis.config.node.RedisNode;

import javax.annotation.Nonnull;

/**
 * This class provides a way to check the reachability of Redis nodes.
 * It implements the singleton pattern to ensure a single instance is used.
 */
class RedisReachabilityChecker extends NodeReachabilityChecker<RedisNode> {

    /**
     * The singleton instance of this class.
     */
    private static final RedisReachabilityChecker INSTANCE = create();

    /**
     * Retrieves the {@link EntityManager} responsible for managing Redis node configurations.
     */
    @Override
    @Nonnull
    protected EntityManager<Long, RedisNode> getNodeConfigManager() {
        // Looked up at call time because this checker is created inside RedisNodeService's
        // constructor, while PCRedisAPI is still initializing.
        return PCRedisAPI.INSTANCE().getRedisNodeService().getNodeConfigManager();
    }

    /**
     * Private constructor to prevent instantiation.
     */
    private RedisReachabilityChecker() {
    }

    /**
     * Creates a new instance of this class.
     */
    private static RedisReachabilityChecker create() {
        // Only this factory calls the private constructor, once, for the static INSTANCE.
        return new RedisReachabilityChecker();
    }

    /**
     * Returns the singleton instance of this class.
     */
    public static RedisReachabilityChecker INSTANCE() {
        return INSTANCE;
    }
}
