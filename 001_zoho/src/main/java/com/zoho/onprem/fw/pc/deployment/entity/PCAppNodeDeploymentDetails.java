/*
 * Maps one deployment row per server and node type onto the PCNodeDeploymentDetails table, with ID
 * as the identifier column. Lombok generates the builder, getters, setters and a package-private
 * all-arguments constructor, so outside code builds instances through the builder.
 */
package com.zoho.onprem.fw.pc.deployment.entity;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.Table;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Table(name = "PCNodeDeploymentDetails")
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
@Getter
@Setter
public class PCAppNodeDeploymentDetails implements Entity<Long> {

    @Column(name = "ID", isIdentifier = true)
    private Long id;

    @Column(name = "SERVER_ID")
    private Long serverId;

    @Column(name = "NODE_TYPE")
    private Long nodeType;

    @Column(name = "STATUS")
    private Integer status;

    @Column(name = "CREATED_TIME")
    private Long createdTime;

    /**
     * Java field lastModTime is stored in the LAST_UPDATED_TIME column.
     */
    @Column(name = "LAST_UPDATED_TIME")
    private Long lastModTime;


    /**
     * Pairs each deployment state with the Integer code held in the status column, for example
     * YET_TO_REGISTER is 1 and DEFAULT is 0.
     */
    public enum DeployStatus {
        YET_TO_REGISTER(1),
        REGISTER_FAILURE(2),
        DEFAULT(0);

        private Integer status;

        DeployStatus(final Integer status) {this.status = status;}

        public Integer getStatus() {return status;}
    }

}
