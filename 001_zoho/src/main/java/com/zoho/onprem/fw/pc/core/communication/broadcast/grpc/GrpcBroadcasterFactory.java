/*
 * Default factory methods for distributed broadcasters, inherited by BroadcasterFactory. The first
 * builds a GrpcBroadcaster and registers it with GrpcBroadcastService under its configured name.
 * The second passes two gRPC handles on to another broadcaster type's create method.
 */
package com.zoho.onprem.fw.pc.core.communication.broadcast.grpc;

import com.zoho.onprem.fw.pc.core.communication.broadcast.Broadcaster;
import com.zoho.onprem.fw.pc.core.communication.broadcast.grpc.mickey.MickeyBroadcaster;
import com.zoho.toolkit.messaging.grpc.ProducerConsumerGrpc;
import com.zoho.toolkit.messaging.grpc.PublisherSubscriberGrpc;

import javax.annotation.Nonnull;

public interface GrpcBroadcasterFactory {

    default <ID extends Number, M> Broadcaster<ID, M> createGrpcDistributedBroadcaster(@Nonnull GrpcBroadcasterConfig<ID, M> config){
        return GrpcBroadcaster.create(config);
    }

    default MickeyBroadcaster createMickeyBroadcaster(@Nonnull PublisherSubscriberGrpc publisherSubscriberGrpc, @Nonnull ProducerConsumerGrpc broadcastMessageQueue){
        return MickeyBroadcaster.create(publisherSubscriberGrpc, broadcastMessageQueue);
    }
}
