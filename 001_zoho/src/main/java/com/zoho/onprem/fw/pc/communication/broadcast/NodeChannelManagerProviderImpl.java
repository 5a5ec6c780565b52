/*
 * Singleton provider of gRPC channel managers for controller nodes. It hands every call on to the
 * ControllerGrpcChannelManager singleton, so callers get one shared manager together with its gRPC
 * channel providers.
 */
package com.zoho.onprem.fw.pc.communication.broadcast;

import com.zoho.onprem.fw.controller.grpc.ControllerGrpcChannelManager;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.pc.core.communication.broadcast.grpc.GrpcChannelProvider;
import com.zoho.onprem.fw.pc.core.components.multiapp.broadcast.NodeChannelManagerProvider;
import com.zoho.onprem.fw.pc.core.components.multiapp.grpc.NodeChannelManager;

import java.util.List;

import javax.annotation.Nonnull;

class NodeChannelManagerProviderImpl implements NodeChannelManagerProvider<ControllerNode> {

    private static final NodeChannelManagerProviderImpl INSTANCE = new NodeChannelManagerProviderImpl();

    @Override
    public @Nonnull NodeChannelManager<ControllerNode> getChannelManager(@Nonnull Long nodeId) {
        // The nodeId is never consulted, so every controller node shares this one manager
        // instance.
        return ControllerGrpcChannelManager.INSTANCE();
    }

    @Override
    public @Nonnull List<GrpcChannelProvider<Long>> getGrpcChannelProviders() {
        return ControllerGrpcChannelManager.INSTANCE().getAllAppChannelProviders();
    }

    private NodeChannelManagerProviderImpl() {
    }

    /**
     * Package-private accessor. The constructor is private, so this eagerly created instance is
     * the only one.
     */
    static NodeChannelManagerProviderImpl INSTANCE() {
        return INSTANCE;
    }
}
