/*
 * Reacts to leader-election events for the current application node by rewriting node roles in the
 * node table and this node's distribution settings. promoteNode marks the current node PARENT,
 * then from the update's post-update callback marks every other node CHILD and calls the
 * subclass's handleNodePromotion. demoteNode marks only the current node CHILD and calls
 * handleNodeDemotion. Both then write the cache, role and primary-app flags. onLeaderChange
 * forwards an event to registered listeners only when some other node leads. Subclasses supply the
 * two hooks and the logger, and every failure is logged and rethrown as a RuntimeException.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.leaderelection.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.tools.prevalent.ConsoleOut;
import com.zoho.onprem.fw.entity.handler.UpdateHandler;
import com.zoho.onprem.fw.functions.ThrowableSupplier;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.components.multiapp.ReplStatus;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeDetails;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeService;
import com.zoho.onprem.fw.pc.core.components.multiapp.leaderelection.interfaces.LeaderChangeListenerRegistry;
import com.zoho.onprem.fw.pc.core.leaderservice.LeaderChangeEvent;
import com.zoho.onprem.fw.pc.core.leaderservice.LeaderElectionAPI;
import com.zoho.onprem.fw.pc.core.leaderservice.LeaderElectionUtils;
import com.zoho.onprem.fw.pc.core.leaderservice.LeaderEventListener;
import com.zoho.onprem.fw.pc.core.leaderservice.config.leader.LeaderRecord;

import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.NonNull;

public abstract class AbstractAppLeaderLifeCycleListener implements LeaderEventListener
{

    @Override
    public void promoteNode()
    {
        Long currentNodeId = PCAppDistribution.INSTANCE().getNodeId();

        try
        {
            getLogger().log(Level.INFO, "[PC][LEADERELECTION] Promoting Current node");
            // Any exception from here on reaches the catch below and skips the configuration
            // writes, because they run only after the update returns.
            PCAppNode newLeaderNode = PCAppNodeService.INSTANCE().getNodeConfigManager().getOrThrow(currentNodeId);
            newLeaderNode.getPcAppNodeDetails().setAppRole(PCAppNodeDetails.AppRole.PARENT.getType());
            newLeaderNode.getPcAppNodeDetails().setReplStatus(ReplStatus.SUCCESS.getStatus());
            // Demoting the other nodes and the subclass hook sit in postUpdate, so they are tied
            // to the handler's post-update stage rather than called here directly; the other three
            // callbacks do nothing.
            PCAppNodeService.INSTANCE().getNodeConfigManager().update(newLeaderNode, new UpdateHandler<Long>(){
                @Override
                public void preUpdate(@NonNull ThrowableSupplier<Long> idSupplier) throws Exception
                {

                }

                @Override
                public void postUpdate() throws Exception
                {
                    getLogger().log(Level.INFO, "[PC][LEADERELECTION] Updated current node role to PARENT");

                    // all other nodes (ID not equal to the current node) become CHILD
                    PCAppNodeService.INSTANCE().getNodeConfigManager().getAllByCriteria(new Criteria(Column.getColumn("PCAppServerNodeDetails", "ID"), currentNodeId, QueryConstants.NOT_EQUAL)).forEach(node -> {
                        node.getPcAppNodeDetails().setAppRole(PCAppNodeDetails.AppRole.CHILD.getType());

                        // A failed update is rethrown unchecked, which ends the forEach: nodes
                        // after it keep their old role and handleNodePromotion is not reached.
                        try
                        {
                            PCAppNodeService.INSTANCE().getNodeConfigManager().update(node);
                        }
                        catch (Exception e)
                        {
                            getLogger().log(Level.INFO, "[PC][LEADERELECTION] Failed to update node role to CHILD for node ID: {0}. Error: {1}", new Object[]{node.getId(), e});
                            throw new RuntimeException(e);
                        }
                    });

                    handleNodePromotion();
                }

                @Override
                public void onSuccess()
                {

                }

                @Override
                public void onFail(@NonNull Exception exception) throws Exception
                {

                }
            });

            // leader_id stores this node's own ID as text, so node 5 writes "5"; the other three
            // keys mark it as cache node, PARENT and primary app.
            PCAppDistribution.INSTANCE().updateDistributionConfig("/node/is_cache_node", "true");
            PCAppDistribution.INSTANCE().updateDistributionConfig("/node/node_role", String.valueOf(PCAppNodeDetails.AppRole.PARENT.getType()));
            PCAppDistribution.INSTANCE().updateDistributionConfig("/node/deployment/is_primary_app", "true");
            PCAppDistribution.INSTANCE().updateDistributionConfig("/node/leader_id", currentNodeId.toString());

            getLogger().log(Level.INFO, "[PC][LEADERELECTION] Node with ID: {0} promoted to leader successfully.", currentNodeId);

        }
        catch (Exception ex)
        {
            getLogger().log(Level.INFO, "[PC][LEADERELECTION] Failed to promote current node", ex);
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void demoteNode()
    {
        try
        {
            // Reading the ID inside the try means even that failure is logged and rethrown.
            Long currentNodeId = PCAppDistribution.INSTANCE().getNodeId();
            PCAppNode currentAppNode = PCAppNodeService.INSTANCE().getNodeConfigManager().getOrThrow(currentNodeId);
            currentAppNode.getPcAppNodeDetails().setAppRole(PCAppNodeDetails.AppRole.CHILD.getType());
            PCAppNodeService.INSTANCE().getNodeConfigManager().update(currentAppNode);
            // The hook runs after this node's row is saved but before its settings flip to false.
            // Unlike promotion, leader_id is not written and no other node's role changes.
            handleNodeDemotion();

            PCAppDistribution.INSTANCE().updateDistributionConfig("/node/is_cache_node", "false");
            PCAppDistribution.INSTANCE().updateDistributionConfig("/node/node_role", String.valueOf(PCAppNodeDetails.AppRole.CHILD.getType()));
            PCAppDistribution.INSTANCE().updateDistributionConfig("/node/deployment/is_primary_app", "false");
        }
        catch (Exception ex)
        {
            getLogger().log(Level.INFO, "[PC][LEADERELECTION] Failed to demote node. Error: {0}", ex);
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void onLeaderChange()
    {
        try
        {
            LeaderRecord currentLeaderRecord = LeaderElectionAPI.getINSTANCE().getCurrentLeaderRecord();
            Long currentNodeId = PCAppDistribution.INSTANCE().getNodeId();

            // When the recorded leader is this node, the method returns without printing or
            // notifying anyone.
            if (currentLeaderRecord.getLeaderNodeId().equals(currentNodeId))
            {
                return;
            }

            ConsoleOut.println("Leader change detected!! New Leader -> " + LeaderElectionUtils.getNodeNameFromId(currentLeaderRecord.getLeaderNodeId()));

            // The event carries the new leader's ID first and this node's ID second, so leader 7
            // seen from node 3 gives (7, 3).
            LeaderChangeEvent event = new LeaderChangeEvent(currentLeaderRecord.getLeaderNodeId(), currentNodeId);
            LeaderChangeListenerRegistry registry = LeaderChangeListenerRegistry.getInstance();

            registry.notifyAfterChange(event);
        }
        catch (Exception ex)
        {
            getLogger().log(Level.INFO, "[PC][LEADERELECTION] Failed to handle leader change event. Error: {0}", ex);
            throw new RuntimeException(ex);
        }

    }

    /**
     * Called from the post-update callback of promoteNode, after every other node has been set to
     * CHILD.
     */
    public abstract void handleNodePromotion();

    /**
     * Called from demoteNode after this node's row is saved as CHILD and before its distribution
     * settings are reset.
     */
    public abstract void handleNodeDemotion();

    /**
     * Supplies the logger used for every message in this class.
     */
    protected abstract Logger getLogger();
}
