/*
 * Holds one Redis event in final fields: its type plus a node or a set of pool names.
 * RedisEventConsumer reads only the field that matches the type. Instances are made only through
 * create.
 */
package com.zoho.onprem.fw.pc.core.components.redis.event;

import com.zoho.onprem.fw.pc.core.components.redis.config.node.RedisNode;

import java.util.Set;

public class RedisEventMessage {

    private final RedisEvent eventType;
    private final RedisNode redisNode;
    private final Set<String> poolNames;

    public RedisEvent getEventType() {
        return eventType;
    }

    public RedisNode getRedisNode() {
        return redisNode;
    }

    public Set<String> getPoolNames() {
        return poolNames;
    }

    private RedisEventMessage(RedisEvent eventType, RedisNode configurer, Set<String> poolNames) {
        this.eventType = eventType;
        this.redisNode = configurer;
        this.poolNames = poolNames;
    }

    /**
     * Nothing is checked or copied, so the stored set is the caller's own instance.
     */
    public static RedisEventMessage create(RedisEvent eventType, RedisNode configurer, Set<String> poolNames) {
        return new RedisEventMessage(eventType, configurer, poolNames);
    }

}
