/*
 * Connects the application node to the leader-election service: it hands out the node identity
 * provider and the lifecycle listener, and answers whether this node may join an election and
 * whether its license counts as active. Both checks look up the node record by the distribution's
 * node ID and turn any exception into false.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.leaderelection.impl;

import com.zoho.onprem.fw.pc.common.component.task.monitor.NodeStatus;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeNonCacheableService;
import com.zoho.onprem.fw.pc.core.components.multiapp.utils.CommonUtils;
import com.zoho.onprem.fw.pc.core.leaderservice.LeaderConfigSupplier;
import com.zoho.onprem.fw.pc.core.leaderservice.LeaderEventListener;
import com.zoho.onprem.fw.pc.core.leaderservice.NodeIdentityProvider;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultAppLeaderConfigSupplier implements LeaderConfigSupplier
{
    private static final Logger LOGGER = Logger.getLogger(DefaultAppLeaderConfigSupplier.class.getName());

    @Override
    public NodeIdentityProvider getNodeIdentityProvider()
    {
        // Each call builds a new provider; it holds no state of its own.
        return new PCAppNodeIdentityProvider();
    }

    @Override
    public LeaderEventListener getLeaderEventListener()
    {
        return new DefaultAppLeaderLifeCycleListener();
    }

    /**
     * Checks run in a fixed order and the first failing one decides: election enabled, node
     * registered, node ID, stored record present, status ACTIVE, deployment type.
     */
    @Override
    public boolean canParticipateInElection()
    {
        try {
            // Runs before the enabled check, so on the primary app the election flag is rewritten
            // first; with a bundled database it is set to "false".
            checkAndUpdateBundledDB();
            if(!PCAppDistribution.INSTANCE().isLeaderElectionEnabled()) {
                return false;
            }
            if(!PCAppDistribution.INSTANCE().isRegistered()){
                LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Current node is not registered. Skipping leader election.");
                return false;
            }
            Long nodeId = PCAppDistribution.INSTANCE().getNodeId();
            // The comparison unboxes nodeId, so a null ID throws and is caught below as not
            // eligible; an ID of -1 is accepted without any database lookup.
            if(nodeId == -1) {
                return true;
            }
            Optional<PCAppNode> nodeOpt = PCAppNodeNonCacheableService.INSTANCE().getEntityManager().get(nodeId);
            if(nodeOpt.isEmpty()) {
                LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Current node not found in DB");
                return false;
            }
            PCAppNode node = nodeOpt.get();
            // Any status other than ACTIVE makes the node ineligible, whatever its deployment
            // type.
            if(node.getNodeStatus().getStatusCode() != NodeStatus.ACTIVE.getStatusCode()) {
                LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Current node license status is not active. Skipping.");
                return false;
            }
            if(node.getPcAppNodeDetails().getDeploymentType() == 1) { // 1 - DC node
                return true;
            }
            LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Current node is not a DC node. Skipping.");
            return false;
        } catch (Exception ex){
            LOGGER.log(Level.SEVERE, "[PC][LEADERELECTION] Exception while checking election eligibility: {0}", ex.getMessage());
            return false;
        }
    }
    /**
     * Only the primary app writes the global setting, storing the negation of the bundled-database
     * check; other nodes leave it unchanged.
     */
    private void checkAndUpdateBundledDB() throws Exception {
        if(PCAppDistribution.INSTANCE().isPrimaryApp()) {
            PCAppDistribution.INSTANCE().updateGlobalDistributionConfigIn("pc.leader.election.enabled", String.valueOf(!CommonUtils.isBundledDB()), "");
        }
    }

    /**
     * Unlike canParticipateInElection, an ID of -1 and a missing record both count as active; only
     * a stored non-ACTIVE status or an exception yields false.
     */
    @Override
    public boolean isLicenseActive()
    {
        try {
            Long nodeId = PCAppDistribution.INSTANCE().getNodeId();
            if(nodeId == -1) {
                return true;
            }
            Optional<PCAppNode> nodeOpt = PCAppNodeNonCacheableService.INSTANCE().getEntityManager().get(nodeId);
            if(!nodeOpt.isPresent()) {
                return true;
            }
            PCAppNode node = nodeOpt.get();
            if(node.getNodeStatus().getStatusCode() == NodeStatus.ACTIVE.getStatusCode()) {
                return true;
            }
            LOGGER.log(Level.INFO, "[PC][LEADERELECTION] License is not active for current node. Node status: {0}", node.getNodeStatus());
            return false;
        } catch (Exception ex){
            LOGGER.log(Level.SEVERE, "[PC][LEADERELECTION] Exception while checking if node can be started: {0}", ex.getMessage());
            return false;
        }
    }
}
