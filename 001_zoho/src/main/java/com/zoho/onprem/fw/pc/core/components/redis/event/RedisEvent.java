/*
 * Kinds of Redis change that RedisEventConsumer maps to listener callbacks.
 */
package com.zoho.onprem.fw.pc.core.components.redis.event;

public enum RedisEvent {
    NODE_ADDED,
    NODE_DELETED,
    POOL_NAMES_DELETED
}
