/*
 * Maps one row of the PCBaseDFSReplicationStatus table to a Long-keyed entity with a status code,
 * last attempted and last successful times, and the app server that last wrote it. Lombok
 * generates the accessors. The constructor is package-private, so other packages build instances
 * through the generated builder.
 */
package com.zoho.onprem.fw.pc.common.filesync.dfs.config;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.Id;
import com.zoho.onprem.fw.entity.annotation.Table;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Table(name = "PCBaseDFSReplicationStatus")
public class PCDfsReplicationStatus implements Entity<Long> {
    @Column(name = "ID")
    @Id
    private Long id;

    @Column(name = "REPLICATION_STATUS")
    private Integer replicationStatus;


    @Column(name = "LAST_ATTEMPTED_TIME")
    private Long lastAttemptedTime;


    @Column(name = "LAST_SUCCESS_TIME")
    private Long lastSuccessTime;


    /**
     * The field name is shorter than its column: it holds the id of the app server that last wrote
     * the row, and the deploy code seeds it with 0.
     */
    @Column(name = "UPDATED_BY_APP_SERVER_ID")
    private Long updatedBy;

    @Builder
    PCDfsReplicationStatus(Long id,
                           Integer replicationStatus,
                           Long lastAttemptedTime,
                           Long lastSuccessTime,
                           Long updatedBy) {
        this.id = id;
        this.replicationStatus = replicationStatus;
        this.lastAttemptedTime = lastAttemptedTime;
        this.lastSuccessTime = lastSuccessTime;
        this.updatedBy = updatedBy;
    }
}
