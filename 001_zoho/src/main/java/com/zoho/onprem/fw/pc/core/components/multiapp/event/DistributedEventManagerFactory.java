/*
 * Builds an event manager whose events travel between app nodes over gRPC. A broadcaster named
 * from the event name is created with Long ids and the given message class. It is then paired with
 * the consumer, which EventManagerFactory turns into the returned manager.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.event;

import com.zoho.onprem.fw.pc.core.communication.broadcast.Broadcaster;
import com.zoho.onprem.fw.pc.core.communication.broadcast.BroadcasterFactory;
import com.zoho.onprem.fw.pc.core.communication.broadcast.grpc.GrpcBroadcasterConfig;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.components.multiapp.grpc.AppGrpcChannelManager;
import com.zoho.onprem.fw.pc.core.event.EventConsumer;
import com.zoho.onprem.fw.pc.core.event.EventManagerFactory;
import com.zoho.onprem.fw.pc.core.event.PCEventListener;
import com.zoho.onprem.fw.pc.core.event.PCEventManager;

import javax.annotation.Nonnull;

public class DistributedEventManagerFactory {

    /**
     * Prepended to the event name, so two calls with the same event name produce the same
     * broadcaster name.
     */
    private static final String BC_NAME_PREFIX = "EVENT_BROADCASTER_";

    public static <M, L extends PCEventListener, E extends EventConsumer<Long, M, L>> PCEventManager<M, L> create(
            @Nonnull Class<M> messageClass,
            @Nonnull String eventName,
            @Nonnull E eventConsumer
    ) {
        String broadcasterName = BC_NAME_PREFIX + eventName;

        // Channel providers and node id are passed as lambdas, so each lookup happens when the
        // broadcaster calls them rather than once here. The channel set therefore reflects the app
        // nodes known at that moment.
        GrpcBroadcasterConfig<Long, M> broadcasterConfig = GrpcBroadcasterConfig.<Long, M>builder()
                .broadcasterName(broadcasterName)
                .channelProviders(() -> AppGrpcChannelManager.getInstance().getAllAppChannelProviders())
                .nodeIdGetter(() -> PCAppDistribution.INSTANCE().getNodeId())
                .idClassType(Long.class)
                .messageClassType(messageClass)
                .build();

        Broadcaster<Long, M> broadcaster = BroadcasterFactory.INSTANCE().createGrpcDistributedBroadcaster(
                broadcasterConfig
        );
        return EventManagerFactory.createEventManager(broadcaster, eventConsumer);
    }

    /**
     * Private constructor; the class only offers the static create method.
     */
    private DistributedEventManagerFactory() {}
}
