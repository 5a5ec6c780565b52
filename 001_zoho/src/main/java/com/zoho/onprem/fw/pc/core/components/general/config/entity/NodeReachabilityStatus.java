/*
 * Row of PCNodeReachabilityStatus recording a node's status and the time it was last updated. The
 * server type and status are stored as raw numbers without getters. They are exposed only through
 * conversions to ServerType and ActiveStatus.
 */
package com.zoho.onprem.fw.pc.core.components.general.config.entity;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.Table;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.common.component.task.monitor.ActiveStatus;

import lombok.Builder;
import lombok.Getter;

@Table(name = "PCNodeReachabilityStatus")
@Builder
public class NodeReachabilityStatus implements Entity<Long> {

    @Column(name = "ID", isIdentifier = true)
    @Getter
    private Long id;

    @Column(name = "APP_ID")
    @Getter
    private Long appId;

    @Column(name = "NODE_ID")
    @Getter
    private Long nodeId;

    @Column(name = "SERVER_TYPE")
    private Long serverType;

    /**
     * Numeric status code, which getReachabilityStatus maps with ActiveStatus.fromStatusCode.
     */
    @Column(name = "STATUS")
    private Integer status;

    @Column(name = "STATUS_UPDATED_TIME")
    @Getter
    private Long statusUpdatedTime;

    public ActiveStatus getReachabilityStatus(){
        return ActiveStatus.fromStatusCode(status);
    }

    public ServerType getServerType(){
        return ServerType.getServerType(serverType);
    }

}
