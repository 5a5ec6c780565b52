/*
 * Default provider that DistributedBroadcasterFactory falls back to when no provider class is
 * configured; every node id maps to the single AppGrpcChannelManager.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.broadcast;

import com.zoho.onprem.fw.pc.core.communication.broadcast.grpc.GrpcChannelProvider;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.grpc.AppGrpcChannelManager;
import com.zoho.onprem.fw.pc.core.components.multiapp.grpc.NodeChannelManager;

import java.util.List;

import javax.annotation.Nonnull;

public class DefaultNodeChannelManagerProvider implements NodeChannelManagerProvider<PCAppNode> {

    @Nonnull
    public NodeChannelManager<PCAppNode> getChannelManager(@Nonnull Long nodeId) {
        return AppGrpcChannelManager.getInstance();
    }

    @Nonnull
    public List<GrpcChannelProvider<Long>> getGrpcChannelProviders() {
        return AppGrpcChannelManager.getInstance().getAllAppChannelProviders();
    }
}
