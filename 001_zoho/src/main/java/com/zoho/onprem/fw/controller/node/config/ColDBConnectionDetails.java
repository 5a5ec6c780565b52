/*
 * Maps a node's database connection settings to the ColDBConnectionDetails table: credentials,
 * driver, port, size and timeout limits, and a list of URL parameters. ControllerNodeDetails
 * reaches it through a one-to-one join on NODE_ID. The server it points at is resolved on demand
 * from serverId rather than stored.
 */
package com.zoho.onprem.fw.controller.node.config;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Cascade;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.Id;
import com.zoho.onprem.fw.entity.annotation.Join;
import com.zoho.onprem.fw.entity.annotation.JoinColumn;
import com.zoho.onprem.fw.entity.annotation.JoinTable;
import com.zoho.onprem.fw.entity.annotation.JoinType;
import com.zoho.onprem.fw.entity.annotation.Table;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DbUrlParam;
import com.zoho.onprem.fw.pc.core.components.server.PCServerAPI;
import com.zoho.onprem.fw.pc.core.components.server.ServerEntity;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.util.List;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.Singular;

@Table(name = "ColDBConnectionDetails")
@SuppressWarnings({"unused", "java:S3599"})
@Getter
@Setter
@Builder
public class ColDBConnectionDetails implements Entity<Long> {

    // Primary key shared with the owning node; its Lombok getter is suppressed, so getId is the
    // only reader.
    @Id
    @Column(name = "NODE_ID")
    @Getter(AccessLevel.NONE)
    private Long nodeId;

    @Column(name = "INSTANCE_ID")
    private Long instanceId;

    @Column(name = "SERVER_ID")
    private Long serverId;

    @Column(name = "USERNAME")
    private String username;

    @Column(name = "PASSWORD")
    private String password;

    @Column(name = "DRIVER_NAME")
    private String driver;

    @Column(name = "PORT")
    private Integer port;

    @Column(name = "MAX_SIZE")
    private Integer maxSize;

    @Column(name = "IDLE_TIMEOUT")
    private Integer idleTimeout;

    @Column(name = "BLOCKING_TIMEOUT")
    private Integer blockingTimeout;

    // Zero or more DbUrlParam rows whose NODE_ID matches this one, saved and deleted along with
    // it; @Singular gives the builder addUrlParam to add one entry at a time.
    @Join(joinType = JoinType.ONE_TO_MANY, cascades = Cascade.ALL, nullable = true,
            joinTables = { @JoinTable(joinColumns = @JoinColumn(localColumn = "NODE_ID", refColumn = "NODE_ID") , entityClass = DbUrlParam.class)})
    @Singular("addUrlParam")
    private List<DbUrlParam> urlParams;

    @Override
    public Long getId() {
        return this.nodeId;
    }

    // Looks the server up through the server manager on every call instead of caching it;
    // getOrThrow fails for an unknown serverId, and that failure passes through
    // CodeBlockExecutor.getWithUncheckedException.
    public ServerEntity getServerEntity() {
        return CodeBlockExecutor.getWithUncheckedException(() -> (ServerEntity) PCServerAPI.getINSTANCE().getServerManager().getOrThrow(this.serverId));
    }
}
