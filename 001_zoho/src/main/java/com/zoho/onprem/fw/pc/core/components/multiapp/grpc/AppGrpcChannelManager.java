package com.zoho.onprem.fw.pc.core.components.multiapp.grpc;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeNonCacheableService;

import javax.annotation.Nonnull;

/**
 * This class is to useful get GrpcChannel of remote server for a remote app nodes and caches.
 * if its already made connection for the nodeId, else it will create a new connection.
 */
public class AppGrpcChannelManager extends AbstractAppNodeChannelManager<PCAppNode> {

    /**
     * Single shared instance; the constructor is private.
     */
    private static final AppGrpcChannelManager INSTANCE = new AppGrpcChannelManager();

    /**
     * This hides the base constant, so channels from this manager are named "pc_app_channel_<id>";
     * getNodeId still parses these names.
     */
    private static final String CHANNEL_PREFIX = "pc_app_channel_";

    private AppGrpcChannelManager() {

    }

    public static AppGrpcChannelManager getInstance() {
        return INSTANCE;
    }

    @Nonnull
    @Override
    protected EntityManager<Long, PCAppNode> getEntityManager() {
        // App nodes are read from the PCAppNodeNonCacheableService entity manager.
        return PCAppNodeNonCacheableService.INSTANCE().getEntityManager();
    }

    @Override
    @Nonnull
    public String getChannelName(@Nonnull Long nodeId) {
        return CHANNEL_PREFIX + nodeId;
    }
}
