/*
 * Maps one row of the PCAppServerNodeDetails table, with each field bound to a column and a JSON
 * key. The builder supplies defaults for the replication status, leader priority and deployment
 * type. The role is stored as the integer code of the nested AppRole enum. The ID matches the
 * owning PCAppNode's ID through the join on that class.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.config.node;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.JsonKey;
import com.zoho.onprem.fw.entity.annotation.Table;
import com.zoho.onprem.fw.pc.core.components.multiapp.ReplStatus;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
@Setter
@Table(name = "PCAppServerNodeDetails")
public class PCAppNodeDetails implements Entity<Long> {

    /**
     * Identifier column, and the same value as the owning node's ID.
     */
    @Column(name = "ID", isIdentifier = true)
    @JsonKey(key = PCAppNodeJSONKeys.ID)
    private Long id;
    @Column(name = "SERVER_ID")
    @JsonKey(key = "serverId")
    private Long serverID;
    @Column(name = "APP_ROLE")
    @JsonKey(key = PCAppNodeJSONKeys.APP_ROLE)
    private Integer appRole; // see AppRole
    @Column(name = "UNIQUE_ID")
    @JsonKey(key = PCAppNodeJSONKeys.UNIQUE_ID)
    private String uniqueID;
    @Column(name = "APP_INSTALL_PATH")
    @JsonKey(key = PCAppNodeJSONKeys.INSTALL_PATH)
    private String installPath;
    @Column(name = "BUILD_VERSION")
    @JsonKey(key = PCAppNodeJSONKeys.BUILD_VERSION)
    private String buildVersion;
    @Column(name = "NODE_STATUS")
    @JsonKey(key = PCAppNodeJSONKeys.STATUS_CODE)
    private Integer statusCode;
    @Column(name = "NODE_STATUS_UPDATED_TIME")
    @JsonKey(key = PCAppNodeJSONKeys.STATUS_UPDATED_TIME)
    private Long statusUpdatedTime;
    @Column(name = "NODE_REPLICATION_STATUS")
    @Builder.Default
    @JsonKey(key = PCAppNodeJSONKeys.REPL_STATUS)
    private Integer replStatus = ReplStatus.UNKNOWN.getStatus();
    @Column(name = "NODE_REPLICATION_STATUS_UPDATED_TIME")
    @JsonKey(key = PCAppNodeJSONKeys.REPL_STATUS_UPDATED_TIME)
    private Long replStatusUpdatedTime;
    @Column(name = "LEADER_PRIORITY")
    @Builder.Default
    @JsonKey(key = PCAppNodeJSONKeys.LEADER_PRIORITY)
    private Integer leaderPriority = 100;
    @Column(name = "DEPLOYMENT_TYPE")
    @Builder.Default
    @JsonKey(key = PCAppNodeJSONKeys.DEPLOYMENT_TYPE)
    private Integer deploymentType = 1;

    /**
     * The integer codes here are what the appRole column stores.
     */
    public enum AppRole {
        PARENT(1),
        CHILD(2);

        private final int type;

        AppRole(int type){
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }
}
