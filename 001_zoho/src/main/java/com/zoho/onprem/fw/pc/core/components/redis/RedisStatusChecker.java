package com.zoho.onprem.fw.pc.core.components.redis;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.core.components.general.config.NodeStatusChecker;
import com.zoho.onprem.fw.pc.core.components.redis.config.node.RedisNode;

import javax.annotation.Nonnull;

/**
 * Checks the operational status of Redis nodes.
 */
class RedisStatusChecker extends NodeStatusChecker<RedisNode> {

    /**
     * The singleton instance of this class.
     */
    private static final RedisStatusChecker INSTANCE = create();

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

    private RedisStatusChecker() {
    }

    private static RedisStatusChecker create() {
        // Only this factory calls the private constructor, once, for the static INSTANCE.
        return new RedisStatusChecker();
    }

    public static RedisStatusChecker INSTANCE() {
        return INSTANCE;
    }
}
