/*
 * Tracks how many licensed nodes of one server type are configured against the allowed count, and
 * moves nodes between the ACTIVE, IN_GRACE_PERIOD and MARKED_AS_DELETED statuses. Every lookup and
 * save goes through getEntityManager, filtering PCNode rows on NODE_STATUS, and each call queries
 * afresh, since nothing is cached here. In the usual flow, moveToGracePeriod stamps start and
 * expiry times on active nodes. markViolatedNodesAsDeleted later retires nodes past their expiry
 * day and restarts them through the subclass's node controller. upgradeComponent returns nodes to
 * ACTIVE with cleared dates.
 */
package com.zoho.onprem.fw.pc.core.components.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.handler.EntityUpdateHandler;
import com.zoho.onprem.fw.pc.common.component.controller.NodeController;
import com.zoho.onprem.fw.pc.common.component.task.monitor.NodeStatus;
import com.zoho.onprem.fw.pc.core.components.general.config.LicensedAppNode;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;

public abstract class AbstractLicenseManager<N extends LicensedAppNode> implements LicenseManager<N> {

    /**
     * Builds a summary with isExtendable, allowedCount, usedCount and gracePeriodNodes. The last
     * of these maps each grace-period node id, written as a string because JSON object keys are
     * strings, to its expiry in epoch milliseconds.
     */
    @Override
    public final JSONObject fetchLicenseInfoAsJson() throws Exception {
        JSONObject licenseJSON = new JSONObject();
        licenseJSON.put("isExtendable", isExtendable());
        licenseJSON.put("allowedCount", getAllowedNodesCount());
        licenseJSON.put("usedCount", getConfiguredNodesCount());
        JSONObject gracePeriodNodes = new JSONObject();
        this.getEntityManager().getAll(getNodeIdsInGracePeriod())
                .forEach(node ->
                        gracePeriodNodes.put(String.valueOf(node.getId()),
                        node.getGracePeriodTracker().gracePeriodExpiryDate()));
        licenseJSON.put("gracePeriodNodes", gracePeriodNodes);
        return licenseJSON;
    }

    /**
     * A node count equal to the allowance is not a violation: with 5 allowed and 5 configured this
     * is false, and isExtendable is false too.
     */
    @Override
    public final Boolean isLicenseViolated() throws Exception {
        return getConfiguredNodesCount() > getAllowedNodesCount();
    }

    /**
     * True only while there is room for another node, for example 5 allowed and 4 configured.
     */
    @Override
    public final Boolean isExtendable() throws Exception {
        return getAllowedNodesCount() > getConfiguredNodesCount();
    }

    @Override
    public final Boolean isInGracePeriod() throws Exception {
        return !getNodeIdsInGracePeriod().isEmpty();
    }

    @Override
    public Boolean isInGracePeriod(Long nodeId) throws Exception{
        return getNodeIdsInGracePeriod().contains(nodeId);
    }

    @Override
    public Boolean isLicenseActive(Long nodeId) throws Exception{
        return getActiveNodeIds().contains(nodeId);
    }

    /**
     * Counts calendar days between today and the expiry day in the system time zone, not elapsed
     * 24-hour blocks, so an expiry at 00:30 tomorrow gives 1. Past expiries give negative values.
     * A zero expiry, as upgradeComponent writes, gives -1, and an unknown id throws
     * NullPointerException.
     */
    @Override
    public final Integer daysUntilDeletion(Long nodeId) throws Exception{
        Optional<N>  node= this.getEntityManager().get(nodeId);
        if(node.isPresent()) {
            long expiryTimeStampMillis =
                    node.get().getGracePeriodTracker().gracePeriodExpiryDate();
            if (expiryTimeStampMillis == 0) {
                return -1;
            } else {
                long currTimeStampMillis = System.currentTimeMillis();
                LocalDate expiryDate = Instant.ofEpochMilli(expiryTimeStampMillis).atZone(ZoneId.systemDefault()).toLocalDate();
                LocalDate currentDate = Instant.ofEpochMilli(currTimeStampMillis).atZone(ZoneId.systemDefault()).toLocalDate();
                return (int) (expiryDate.toEpochDay() - currentDate.toEpochDay());
            }
        }
        else{
            throw new NullPointerException("Node not found");
        }
    }

    @Override
    public final Integer getConfiguredNodesCount() throws Exception {
        return getConfiguredNodeIds().size();
    }

    /**
     * Counts only ACTIVE nodes whose server type matches this manager, so nodes of other types or
     * in grace period do not count toward the violation and extension checks.
     */
    @Override
    public Set<Long> getConfiguredNodeIds() throws Exception{
        Criteria criteria = new Criteria(Column.getColumn("PCNode", "NODE_STATUS"),
                NodeStatus.ACTIVE.getStatusCode(), 0);
        return this.getEntityManager().getAll(() ->criteria).stream().filter(this::matchServerType)
                .map(Entity::getId)
                .collect(Collectors.toSet());

    }

    /**
     * Compares the node's server id with the subclass's getServerTypeId; override to change which
     * nodes count as configured.
     */
    protected boolean matchServerType(N node){
        return node.getServerType().getServerId()==getServerTypeId();
    }

    /**
     * Unlike getConfiguredNodeIds, this and getActiveNodeIds return matching nodes of every server
     * type.
     */
    @Override
    public final Set<Long> getNodeIdsInGracePeriod() throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("PCNode", "NODE_STATUS"),
                NodeStatus.IN_GRACE_PERIOD.getStatusCode(), 0);
        return this.getEntityManager().getAll(() ->criteria).stream()
                .map(Entity::getId)
                .collect(Collectors.toSet());
    }

    @Override
    public final Set<Long> getActiveNodeIds() throws Exception{
        Criteria criteria = new Criteria(Column.getColumn("PCNode", "NODE_STATUS"),
                NodeStatus.ACTIVE.getStatusCode(), 0);
        return this.getEntityManager().getAll(() ->criteria).stream()
                .map(Entity::getId)
                .collect(Collectors.toSet());
    }

    /**
     * Relies on getChildNodeIds, which returns an empty set unless overridden, so by default no
     * node moves.
     */
    @Override
    public void moveToGracePeriod(Integer gracePeriodDays) throws Exception {
        moveToGracePeriod(getChildNodeIds(),gracePeriodDays);
    }

    public Set<Long> getChildNodeIds() throws Exception{
        return Set.of();
    }
    @Override
    public void moveToGracePeriod(Set<Long> nodeIds, Integer gracePeriodDays) throws Exception{
        long currentTimeMillis=System.currentTimeMillis();
        long gracePeriodMillis = (gracePeriodDays * 24 * 60 * 60 * 1000L);
        long expiryTimeMillis=currentTimeMillis+gracePeriodMillis;
        for(Long nodeId:nodeIds){
            try{
                if(this.getEntityManager().get(nodeId).get().getNodeStatus().getStatusCode()==NodeStatus.ACTIVE.getStatusCode())
                    updateNodeStatus(nodeId,NodeStatus.IN_GRACE_PERIOD.getStatusCode(),currentTimeMillis,expiryTimeMillis);
            }
            catch(Exception ex){
                throw new RuntimeException(ex);
            }
        }
    }

    @Override
    public void markViolatedNodesAsDeleted() throws Exception{
        markViolatedNodesAsDeleted(EntityUpdateHandler.getDummyHandler());
    }

    /**
     * A node is retired only once today's date is strictly after its expiry date, so a node
     * expiring on day D is kept through D and deleted from D+1.
     */
    @Override
    public void markViolatedNodesAsDeleted(EntityUpdateHandler<Long, N> entityUpdateHandler) throws Exception {
        Long currentTimeMillis=System.currentTimeMillis();
        Criteria criteria = new Criteria(Column.getColumn("PCNode", "NODE_STATUS"),
                NodeStatus.IN_GRACE_PERIOD.getStatusCode(), 0);
        this.getEntityManager().getAll(() ->criteria).stream()
                .filter(node -> {
                    long expiryTimeStampMillis = node.getGracePeriodTracker()
                                                     .gracePeriodExpiryDate();
                    long currTimeStampMillis = System.currentTimeMillis();
                    LocalDate expiryDate = Instant.ofEpochMilli(expiryTimeStampMillis)
                                                  .atZone(ZoneId.systemDefault()).toLocalDate();
                    LocalDate currentDate = Instant.ofEpochMilli(currTimeStampMillis)
                                                   .atZone(ZoneId.systemDefault()).toLocalDate();
                    return currentDate.isAfter(expiryDate);
                })
                .forEach(node -> {
                    node.setNodeStatus(NodeStatus.MARKED_AS_DELETED.getStatusCode());
                    node.setModifiedTime(currentTimeMillis);
                    try {
                        this.getEntityManager().update(node, entityUpdateHandler);
                        getNodeController().restart(node);
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                });
    }

    /**
     * Sets ACTIVE and zeros both tracker dates, which daysUntilDeletion later reads as -1. As in
     * moveToGracePeriod, a failure ends the loop with earlier nodes already saved.
     */
    @Override
    public void upgradeComponent(Set<Long> nodeIds) throws Exception {
        for(Long nodeId : nodeIds){
            try{
                updateNodeStatus(nodeId,NodeStatus.ACTIVE.getStatusCode(),0,0);
            }
            catch(Exception ex){
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Rewrites the status and both tracker dates on the loaded node, stamps its modified time and
     * saves without an update handler; an absent id throws NullPointerException.
     */
    private void updateNodeStatus(Long nodeId,int statusCode,long gracePeriodStartDate,long gracePeriodExpiryDate) throws Exception {
        Optional<N> node= this.getEntityManager().get(nodeId);
        if(node.isPresent()) {
            node.get().setNodeStatus(statusCode);
            node.get().getGracePeriodTracker().gracePeriodStartDate(gracePeriodStartDate);
            node.get().getGracePeriodTracker().gracePeriodExpiryDate(gracePeriodExpiryDate);
            node.get().setModifiedTime(System.currentTimeMillis());
            this.getEntityManager().update(node.get());
        }
        else{
            throw new NullPointerException("Node not found");
        }
    }

    protected abstract String getLicenseReqProcessorName();

    /**
     * Used to restart each node after it is marked deleted.
     */
    protected abstract NodeController<Boolean, N> getNodeController();

    protected abstract Long getServerTypeId();
}
