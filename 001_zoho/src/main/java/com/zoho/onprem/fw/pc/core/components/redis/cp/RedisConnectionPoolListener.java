/*
 * Listens for Redis events and closes local connection pools when pool names are deleted.
 * Node-added and node-deleted events are ignored here.
 */
package com.zoho.onprem.fw.pc.core.components.redis.cp;

import com.zoho.onprem.fw.pc.core.components.redis.PCRedisAPI;
import com.zoho.onprem.fw.pc.core.components.redis.config.node.RedisNode;
import com.zoho.onprem.fw.pc.core.components.redis.event.RedisEventListener;

import java.util.Set;

public class RedisConnectionPoolListener implements RedisEventListener {

    private static final RedisConnectionPoolListener INSTANCE = new RedisConnectionPoolListener();

    @Override
    public void onNodeDeleted(long notifiedBy, RedisNode deletedNode) {
    }

    @Override
    public void onNodeAdded(long notifiedBy, RedisNode addedNode) {
    }

    @Override
    public void onPoolNamesDeleted(long notifiedBy, Set<String> poolNames) {
        // Each name is closed on its own. closeConnectionPool does nothing for a name that has no
        // pool in this process.
        poolNames.forEach(poolName -> {
            RedisConnectionPoolManager connectionPoolManager = PCRedisAPI.INSTANCE().getRedisConnectionPoolManager();
            connectionPoolManager.closeConnectionPool(poolName);
        });
    }

    private RedisConnectionPoolListener() {}

    public static RedisConnectionPoolListener INSTANCE() {
        return INSTANCE;
    }

}
