/*
 * Gives the generic event manager the two pieces it needs for Redis events. One is an in-app
 * broadcaster. The other is the singleton consumer that turns each RedisEventMessage into the
 * matching RedisEventListener callback.
 */
package com.zoho.onprem.fw.pc.core.components.redis.event;

import com.zoho.onprem.fw.pc.core.communication.broadcast.Broadcaster;
import com.zoho.onprem.fw.pc.core.communication.broadcast.BroadcasterFactory;
import com.zoho.onprem.fw.pc.core.components.general.event.AbstractEventManagerProvider;
import com.zoho.onprem.fw.pc.core.event.EventConsumer;

import javax.annotation.Nonnull;

public class DefaultRedisEventManagerProvider extends AbstractEventManagerProvider<Long, RedisEventMessage, RedisEventListener> {


    @Nonnull
    @Override
    protected Broadcaster<Long, RedisEventMessage> createBroadcaster() {
        // The supplier always yields the inherited DEFAULT_ID instead of computing an id per call.
        return BroadcasterFactory.INSTANCE().createInAppBroadcaster(() -> DEFAULT_ID);
    }

    @Nonnull
    @Override
    protected EventConsumer<Long, RedisEventMessage, RedisEventListener> getEventConsumer() {
        return RedisEventConsumer.INSTANCE();
    }

}
