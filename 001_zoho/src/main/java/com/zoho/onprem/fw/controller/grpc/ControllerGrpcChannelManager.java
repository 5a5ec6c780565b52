/*
 * Gives the shared app-node gRPC channel manager its source of controller node records. This class
 * only chooses the entity manager, keyed by Long node id, and it serves as the channel lookup for
 * the controller request dispatcher.
 */
package com.zoho.onprem.fw.controller.grpc;

import com.zoho.onprem.fw.controller.ControllerNodeService;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.core.components.multiapp.grpc.AbstractAppNodeChannelManager;

import javax.annotation.Nonnull;

public class ControllerGrpcChannelManager extends AbstractAppNodeChannelManager<ControllerNode> {
    
    @Nonnull
    @Override
    protected EntityManager<Long, ControllerNode> getEntityManager() {
        // Node configuration comes from ControllerNodeService on every call, not from a copy
        // stored here.
        return ControllerNodeService.INSTANCE().getNodeConfigManager();
    }
    
    //region Singleton
    
    private static final ControllerGrpcChannelManager INSTANCE = new ControllerGrpcChannelManager();
    
    private ControllerGrpcChannelManager() {
    }
    
    public static ControllerGrpcChannelManager INSTANCE() {
        return INSTANCE;
    }
    
    //endregion
}
