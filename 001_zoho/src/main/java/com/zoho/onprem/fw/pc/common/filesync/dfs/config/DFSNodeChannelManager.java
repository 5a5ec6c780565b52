/*
 * Provides a single package-private channel manager for DFS nodes. It resolves nodes through
 * DFSNodeService's shared config manager, so DFSNode.ping can fetch a gRPC channel by node ID.
 */
package com.zoho.onprem.fw.pc.common.filesync.dfs.config;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.core.components.multiapp.grpc.AbstractAppNodeChannelManager;
import com.zoho.onprem.fw.pc.core.components.multiapp.grpc.NodeChannelManager;

import javax.annotation.Nonnull;

class DFSNodeChannelManager extends AbstractAppNodeChannelManager<DFSNode>
{

    private static final DFSNodeChannelManager INSTANCE = new DFSNodeChannelManager();

    static NodeChannelManager<DFSNode> getInstance() {
        return INSTANCE;
    }

    @Override
    protected @Nonnull EntityManager<Long, DFSNode> getEntityManager() {
        return DFSNodeService.INSTANCE().getNodeConfigManager();
    }

    /**
     * The private constructor keeps INSTANCE the only one.
     */
    private DFSNodeChannelManager() {}
}
