package com.zoho.onprem.fw.pc.core.components.redis;

import com.zoho.onprem.fw.pc.common.component.task.monitor.ReachabilityNotifier;
import com.zoho.onprem.fw.pc.core.components.redis.config.node.RedisNode;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.util.Set;

/**
 * A notifier for Redis node reachability changes.
 */
class RedisReachabilityNotifier implements ReachabilityNotifier<RedisNode> {

    /**
     * Created eagerly; RedisService registers this one instance with the reachability checker.
     */
    private static final RedisReachabilityNotifier INSTANCE = create();

    /**
     * Called when a Redis node becomes reachable; resets the connection pools of the node.
     */
    @Override
    public void onReachable(RedisNode node) {
        CodeBlockExecutor.executeSilently(() -> {
            // When a node comes back, every pool mapped to its id is reset so later requests do
            // not use connections opened before the outage.
            final Set<String> poolNameSet = PCRedisAPI.INSTANCE().getRedisPoolManager().getPoolNames(node.getId());
            poolNameSet.forEach(poolName -> {
                // Each reset runs in its own executeSilently block, separate from the outer block
                // and from the resets of the other pools.
                CodeBlockExecutor.executeSilently(() -> {
                    PCRedisAPI.INSTANCE().getRedisConnectionPoolManager().resetPool(poolName);
                });
            });
        });
    }

    /**
     * Called when a Redis node becomes unreachable.
     */
    @Override
    public void onNotReachable(RedisNode instance) {
    }

    private RedisReachabilityNotifier() {
    }

    private static RedisReachabilityNotifier create() {
        return new RedisReachabilityNotifier();
    }

    public static RedisReachabilityNotifier INSTANCE() {
        return INSTANCE;
    }
}
