/*
 * Dispatches one received Redis event message to one listener according to its event type. It
 * passes on the sender id together with either the node or the pool-name set the message carries.
 * A single private instance is shared through INSTANCE().
 */
package com.zoho.onprem.fw.pc.core.components.redis.event;

import com.zoho.onprem.fw.pc.core.components.redis.errorcode.RedisErrorCodes;
import com.zoho.onprem.fw.pc.core.event.EventConsumer;

import javax.annotation.Nonnull;

class RedisEventConsumer implements EventConsumer<Long, RedisEventMessage, RedisEventListener> {

    private static final RedisEventConsumer INSTANCE = new RedisEventConsumer();

    @Override
    public void processAndNotify(@Nonnull Long sentBy, @Nonnull RedisEventMessage message, @Nonnull RedisEventListener listener) {
        RedisEvent eventType = message.getEventType();
        // A null event type throws NullPointerException here. A RedisEvent constant without a case
        // falls to default and fails with UNKNOWN_REDIS_EVENT_TYPE instead of being dropped.
        switch (eventType) {
            case NODE_ADDED:
                listener.onNodeAdded(sentBy, message.getRedisNode());
                break;
            case NODE_DELETED:
                listener.onNodeDeleted(sentBy, message.getRedisNode());
                break;
            case POOL_NAMES_DELETED:
                listener.onPoolNamesDeleted(sentBy, message.getPoolNames());
                break;
            default:
                throw RedisErrorCodes.UNKNOWN_REDIS_EVENT_TYPE.getRuntimeError("Unknown Redis Event type");
        }
    }

    /**
     * Private so that the static INSTANCE stays the only consumer.
     */
    private RedisEventConsumer() {

    }

    public static RedisEventConsumer INSTANCE() {
        return INSTANCE;
    }
}
