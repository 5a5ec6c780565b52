/*
 * Picks a gRPC channel manager for each node by checking whether the id belongs to a configured
 * controller node. Controller ids go to the controller provider singleton, and any other id goes
 * to a shared default app-node provider. Listing channel providers merges the lists from both
 * sides, so callers see app nodes and controllers together.
 */
package com.zoho.onprem.fw.pc.communication.broadcast;

import com.zoho.onprem.fw.controller.ControllerNodeService;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.pc.core.communication.broadcast.grpc.GrpcChannelProvider;
import com.zoho.onprem.fw.pc.core.components.general.config.PCDefaultAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.broadcast.DefaultNodeChannelManagerProvider;
import com.zoho.onprem.fw.pc.core.components.multiapp.broadcast.NodeChannelManagerProvider;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.grpc.NodeChannelManager;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

public class WrappedChannelManagerProvider implements NodeChannelManagerProvider<PCDefaultAppNode> {

    /**
     * The raw cast lets the default provider be typed for PCAppNode. It is created once and shared
     * by every instance of this class.
     */
    private static final NodeChannelManagerProvider<PCAppNode> APP_NODE_NODE_CHANNEL_MANAGER_PROVIDER = (NodeChannelManagerProvider) new DefaultNodeChannelManagerProvider();

    @Override
    public @Nonnull NodeChannelManager<PCDefaultAppNode> getChannelManager(@Nonnull Long nodeId) {
        // Controller nodes use the controller channel manager; all other nodes use the default app node provider
        Optional<ControllerNode> controllerNode = (Optional) CodeBlockExecutor.getWithUncheckedException(() -> ControllerNodeService.INSTANCE().getNodeConfigManager().get(nodeId));
        // An empty Optional from the node config manager means the id is not a controller, so it
        // falls through to the app-node provider.
        if (controllerNode.isPresent()) {
            // The cast goes through the raw type because the controller manager is typed for
            // ControllerNode, not PCDefaultAppNode.
            return (NodeChannelManager<PCDefaultAppNode>) (NodeChannelManager) NodeChannelManagerProviderImpl.INSTANCE().getChannelManager(nodeId);
        }
        return (NodeChannelManager) APP_NODE_NODE_CHANNEL_MANAGER_PROVIDER.getChannelManager(nodeId);
    }

    @Override
    public @Nonnull List<GrpcChannelProvider<Long>> getGrpcChannelProviders() {
        // A new list is built on each call, with app-node providers first and controller providers
        // after them, and duplicates are not removed.
        List<GrpcChannelProvider<Long>> grpcChannelProviders = new ArrayList<>();
        grpcChannelProviders.addAll(APP_NODE_NODE_CHANNEL_MANAGER_PROVIDER.getGrpcChannelProviders());
        grpcChannelProviders.addAll(NodeChannelManagerProviderImpl.INSTANCE().getGrpcChannelProviders());
        return grpcChannelProviders;
    }
}
