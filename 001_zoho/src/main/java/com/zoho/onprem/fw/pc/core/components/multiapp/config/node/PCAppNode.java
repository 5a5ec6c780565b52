/*
 * Represents an application server node as a licensed node entity, with a one-to-one joined
 * details record. Most overrides just delegate to the parent. Two add behaviour: the server entity
 * falls back to a lookup by server ID, and metrics come from AppMetricsService. The node reports
 * its type as APPSERVER.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.config.node;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.zoho.onprem.fw.entity.annotation.Cascade;
import com.zoho.onprem.fw.entity.annotation.Join;
import com.zoho.onprem.fw.entity.annotation.JoinColumn;
import com.zoho.onprem.fw.entity.annotation.JoinTable;
import com.zoho.onprem.fw.entity.annotation.JoinType;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.common.component.config.entity.NodeConnectionDetails;
import com.zoho.onprem.fw.pc.core.components.general.config.LicensedAppNode;
import com.zoho.onprem.fw.pc.core.components.general.config.entity.GrpcEntity;
import com.zoho.onprem.fw.pc.core.components.multiapp.metrics.AppMetricsService;
import com.zoho.onprem.fw.pc.core.components.server.PCServerAPI;
import com.zoho.onprem.fw.pc.core.components.server.ServerEntity;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.util.Optional;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

import org.json.JSONObject;

/**
 * This class holds information about PC App nodes in the setup
 */
@Getter
@SuperBuilder
public class PCAppNode extends LicensedAppNode {

    private static final Logger LOGGER = Logger.getLogger(PCAppNode.class.getName());

    /**
     * The details row is joined where this node's ID equals the details ID, so both records share
     * one ID, and all cascade operations are declared to flow from node to details.
     */
    @Join(
            joinType = JoinType.ONE_TO_ONE,
            joinTables = @JoinTable(
                    joinColumns = @JoinColumn(localColumn = "ID",refColumn = "ID"),
                    entityClass = PCAppNodeDetails.class
            ),
            cascades = Cascade.ALL
    )
    private PCAppNodeDetails pcAppNodeDetails;

    @Override
    public void setCreatedTime(Long createdTime) {
        super.setCreatedTime(createdTime);
    }

    @Override
    public void setModifiedTime(Long modifiedTime) {
        super.setModifiedTime(modifiedTime);
    }

    @Override
    public ServerEntity getServerEntity() {
        try {
            // Any exception from the parent's lookup, not only a missing server, sends control to
            // the fallback below.
            return super.getServerEntity();
        } catch (Exception exception) {
            // Fall back to looking up the server by the id in the node's connection details
            return CodeBlockExecutor.getWithUncheckedException(
                    () -> PCServerAPI.getINSTANCE().getServerManager().getOrThrow(() ->
                            new Criteria(Column.getColumn("PCServerTable", "ID"), this.getNodeConnDetails().getServerId(), QueryConstants.EQUAL))
            );
        }
    }

    @Override
    public boolean ping() {
        return super.ping();
    }

    /**
     * Adds a setter under a longer name that forwards to the parent's setNodeConnDetails.
     */
    public void setNodeConnectionDetails(NodeConnectionDetails nodeConnectionDetails) {
        super.setNodeConnDetails(nodeConnectionDetails);
    }

    @Override
    public void setGrpcEntity(GrpcEntity grpcEntity) {
        super.setGrpcEntity(grpcEntity);
    }

    @Override

    public @Nonnull Optional<JSONObject> fetchMetrics() {
        // Delegates metrics to AppMetricsService, passing this node so it can read the node's
        // details.
        return AppMetricsService.INSTANCE().fetchMetrics(this);
    }

    @Override
    protected @Nonnull
    ServerType getType() {
        // Fixed as APPSERVER for every instance of this class.
        return ServerType.APPSERVER;
    }

}
