/*
 * Gives the Redis event manager a broadcaster obtained from the distributed broadcaster factory,
 * replacing the parent provider's broadcaster creation; nothing else from the parent is changed.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.redis.event;

import com.zoho.onprem.fw.pc.core.communication.broadcast.Broadcaster;
import com.zoho.onprem.fw.pc.core.components.multiapp.broadcast.DistributedBroadcasterFactory;
import com.zoho.onprem.fw.pc.core.components.redis.event.DefaultRedisEventManagerProvider;
import com.zoho.onprem.fw.pc.core.components.redis.event.RedisEventMessage;

import javax.annotation.Nonnull;

public class MARedisEventManagerProvider extends DefaultRedisEventManagerProvider {
    private static final String BC_NAME = "REDIS_EVENT_BROADCASTER";

    @Nonnull
    @Override
    protected Broadcaster<Long, RedisEventMessage> createBroadcaster() {
        // Asks the factory's unreliable variant for a broadcaster registered under BC_NAME and
        // typed to RedisEventMessage, which is the message type the parent's broadcaster signature
        // requires.
        return DistributedBroadcasterFactory.INSTANCE().createUnreliableBroadcaster(BC_NAME, RedisEventMessage.class);
    }
}
