/*
 * Describes a DFS server as an application node of type DFS. It is joined one-to-one by ID to its
 * DFS details row and to its replication status row. Both joins cascade, so those rows are saved
 * along with the node. Its reachability check sends a ping request over the node's gRPC channel
 * and reads a boolean status from the reply.
 */
package com.zoho.onprem.fw.pc.common.filesync.dfs.config;

import com.zoho.onprem.agent.communication.grpc.client.AgentReqDispatcher;
import com.zoho.onprem.agent.communication.grpc.io.AgentResponse;
import com.zoho.onprem.fw.entity.annotation.Cascade;
import com.zoho.onprem.fw.entity.annotation.Join;
import com.zoho.onprem.fw.entity.annotation.JoinColumn;
import com.zoho.onprem.fw.entity.annotation.JoinTable;
import com.zoho.onprem.fw.entity.annotation.JoinType;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.core.components.general.config.PCDefaultAppNode;
import com.zoho.onprem.fw.pc.core.components.grpc.util.GrpcUtil;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import org.jetbrains.annotations.NotNull;

@SuperBuilder
@Getter
@Setter
public class DFSNode extends PCDefaultAppNode
{

    /**
     * The node's ID equals the details row's ID.
     */
    @Join(
            joinType = JoinType.ONE_TO_ONE,
            joinTables = {
                    @JoinTable(
                            joinColumns = {
                                    @JoinColumn(
                                            localColumn = "ID",
                                            refColumn = "ID"
                                    )
                            },
                            entityClass = PCDfsDetails.class
                    )
            },
            cascades = Cascade.ALL
    )
    private PCDfsDetails pcDfsDetails;
    /**
     * This can be null until a status is first recorded; DFSNodeService.updateStatus builds one in
     * that case.
     */
    @Join(
            joinType = JoinType.ONE_TO_ONE,
            joinTables = {
                    @JoinTable(
                            joinColumns = {
                                    @JoinColumn(
                                            localColumn = "ID",
                                            refColumn = "ID"
                                    )
                            },
                            entityClass = PCDfsReplicationStatus.class
                    )
            },
            cascades = Cascade.ALL
    )
    private PCDfsReplicationStatus pcDfsReplicationStatus;


    @Override
    public boolean ping()
    {
        // executeSilently wraps the whole ping, and getOrDefault turns an empty result into false,
        // so a node that cannot answer reports false.
        return NullSafeExecutor.getOrDefault(CodeBlockExecutor.executeSilently(() -> {
                    // The channel is looked up by this node's ID in DFSNodeChannelManager, which
                    // reads nodes from DFSNodeService's config manager.
                    AgentResponse response = AgentReqDispatcher.getInstance().sendReq(DFSNodeChannelManager.getInstance().get(getId()), "PING_PROCESSOR");
                    // getRespBodyOrThrow throws when the reply has no PING_STATUS body.
                    return GrpcUtil.unpackAny(response.getRespBodyOrThrow("PING_STATUS"), Boolean.class);
                }),
                false);
    }

    /**
     * Marks this node as a DFS server.
     */
    @Override
    protected @NotNull ServerType getType()
    {
        return ServerType.DFS;
    }
}
