/*
 * Lets the broadcaster factory find the channel manager that owns a given node's channel and list
 * every gRPC channel provider to broadcast over; the implementation is chosen through
 * configuration.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.broadcast;

import com.zoho.onprem.fw.pc.core.communication.broadcast.grpc.GrpcChannelProvider;
import com.zoho.onprem.fw.pc.core.components.general.config.PCDefaultAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.grpc.NodeChannelManager;

import java.util.List;

import javax.annotation.Nonnull;

public interface NodeChannelManagerProvider<N extends PCDefaultAppNode> {
    @Nonnull
    NodeChannelManager<N> getChannelManager(@Nonnull Long nodeId);

    @Nonnull
    List<GrpcChannelProvider<Long>> getGrpcChannelProviders();
}
