/*
 * Supplies the two parts the shared event manager base needs for server events. The first is an
 * in-app broadcaster for messages keyed by Long sender IDs. The second is the single
 * ServerEventConsumer, which turns each message into ServerEventListener calls.
 */
package com.zoho.onprem.fw.pc.core.components.server.event;

import com.zoho.onprem.fw.pc.core.communication.broadcast.Broadcaster;
import com.zoho.onprem.fw.pc.core.communication.broadcast.BroadcasterFactory;
import com.zoho.onprem.fw.pc.core.components.general.event.AbstractEventManagerProvider;
import com.zoho.onprem.fw.pc.core.event.EventConsumer;

import javax.annotation.Nonnull;

public class DefaultServerEventManagerProvider extends AbstractEventManagerProvider<Long, ServerEventMessage, ServerEventListener> {	

    @Override
	@Nonnull
    protected Broadcaster<Long, ServerEventMessage> createBroadcaster() {
        // The supplier always returns the same DEFAULT_ID rather than working out a value on each
        // call.
        return BroadcasterFactory.INSTANCE()
        		.createInAppBroadcaster(() -> DEFAULT_ID);
    }

    @Override
    @Nonnull
    protected EventConsumer<Long, ServerEventMessage, ServerEventListener> getEventConsumer() {
        return ServerEventConsumer.INSTANCE();
    }
}
