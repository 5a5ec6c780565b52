/*
 * Factory that holds one publish-subscribe client and one queue client and passes both to every
 * broadcaster it creates, so the primaries and proxies from one factory share the same topics. A
 * primary consumes the queue and republishes, while a proxy sends onto the queue and subscribes to
 * the publish side. create is the only way to get an instance.
 */
package com.zoho.onprem.fw.pc.core.communication.broadcast.grpc.mickey;

import com.zoho.onprem.fw.pc.core.communication.broadcast.Broadcaster;
import com.zoho.toolkit.messaging.grpc.ProducerConsumerGrpc;
import com.zoho.toolkit.messaging.grpc.PublisherSubscriberGrpc;

import javax.annotation.Nonnull;

public class MickeyBroadcaster {

    private final PublisherSubscriberGrpc publisherSubscriberGrpc;

    private final ProducerConsumerGrpc broadcastMessageQueue;

    /**
     * Each call builds a new primary, whose constructor creates the topics and starts consuming at
     * once.
     */
    public <ID extends Number, M> Broadcaster<ID, M> newPrimaryBroadcaster(@Nonnull MickeyBroadcasterConfig<ID> broadcasterConfig) {
        return new PrimaryBroadcaster<>(broadcasterConfig, this.broadcastMessageQueue, this.publisherSubscriberGrpc);
    }

    public <ID extends Number, M> Broadcaster<ID, M> newProxyBroadcaster(@Nonnull MickeyBroadcasterConfig<ID> broadcasterConfig) {
        return new ProxyBroadcaster<>(broadcasterConfig, this.broadcastMessageQueue, this.publisherSubscriberGrpc);
    }

    private MickeyBroadcaster(PublisherSubscriberGrpc publisherSubscriberGrpc, ProducerConsumerGrpc broadcastMessageQueue) {
        this.publisherSubscriberGrpc = publisherSubscriberGrpc;
        this.broadcastMessageQueue = broadcastMessageQueue;
    }

    public static MickeyBroadcaster create(PublisherSubscriberGrpc publisherSubscriberGrpc, ProducerConsumerGrpc broadcastMessageQueue) {
        return new MickeyBroadcaster(publisherSubscriberGrpc, broadcastMessageQueue);
    }

}
