/*
 * Gives the server event manager a broadcaster obtained from the distributed broadcaster factory,
 * replacing the parent provider's broadcaster creation; nothing else from the parent is changed.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.server.event;

import com.zoho.onprem.fw.pc.core.communication.broadcast.Broadcaster;
import com.zoho.onprem.fw.pc.core.components.multiapp.broadcast.DistributedBroadcasterFactory;
import com.zoho.onprem.fw.pc.core.components.server.event.DefaultServerEventManagerProvider;
import com.zoho.onprem.fw.pc.core.components.server.event.ServerEventMessage;

import javax.annotation.Nonnull;

public class MAServerEventManagerProvider extends DefaultServerEventManagerProvider {

    private static final String BC_NAME = "SERVER_EVENT_BROADCASTER";

    @Nonnull
    @Override
    protected Broadcaster<Long, ServerEventMessage> createBroadcaster() {
        // Asks the factory's unreliable variant for a broadcaster registered under BC_NAME and
        // typed to ServerEventMessage, which is the message type the parent's broadcaster
        // signature requires.
        return DistributedBroadcasterFactory.INSTANCE().createUnreliableBroadcaster(BC_NAME, ServerEventMessage.class);
    }
}
