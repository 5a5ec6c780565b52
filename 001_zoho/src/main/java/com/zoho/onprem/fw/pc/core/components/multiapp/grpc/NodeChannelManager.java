/*
 * Contract for mapping node ids to gRPC channel names and for getting channels by one id, a set of
 * ids, a predicate on nodes, or for all nodes. It also exposes lazy per-node channel providers.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.grpc;

import com.zoho.onprem.fw.pc.core.communication.broadcast.grpc.GrpcChannelProvider;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

public interface NodeChannelManager<N>{

    @Nonnull
    String getChannelName(@Nonnull Long nodeId);

    @Nonnull
    Long getNodeId(@Nonnull String channelName);

    GrpcChannel get(Long nodeId);

    List<GrpcChannel> getAll();

    List<GrpcChannel> getAll(Set<Long> nodeIds);

    List<GrpcChannel> getAll(@Nonnull Predicate<N> predicate);

    List<GrpcChannelProvider<Long>> getAllAppChannelProviders();
}
