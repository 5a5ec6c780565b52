/*
 * Reports the current node's identity to the leader-election service: ID and registration come
 * from PCAppDistribution, the node type is always the application-server ID, and the priority is
 * read from the node's stored record.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.leaderelection.impl;

import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.leaderservice.NodeIdentityProvider;

public class PCAppNodeIdentityProvider implements NodeIdentityProvider
{

    @Override
    public Long getCurrentNodeId()
    {
        return PCAppDistribution.INSTANCE().getNodeId();
    }

    @Override
    public Integer getCurrentNodePriority() throws Exception
    {
        // Optional.get throws NoSuchElementException when no record exists for the current ID, so
        // the caller receives an exception rather than a default priority.
        PCAppNode node = NonCacheableService.INSTANCE().getEntityManager().get(getCurrentNodeId()).get();
        return node.getPcAppNodeDetails().getLeaderPriority();
    }

    @Override
    public Long getNodeType()
    {
        return ServerType.APPSERVER.getServerId();
    }

    @Override
    public boolean isNodeRegistered()
    {
        return PCAppDistribution.INSTANCE().isRegistered();
    }
}
