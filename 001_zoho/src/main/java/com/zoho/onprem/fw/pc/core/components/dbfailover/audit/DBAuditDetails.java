/*
 * Entity mapped to the PCDBAuditDetails table, one row per node keyed by NODE_ID, recording its
 * WAL LSN, data lag in bytes, replication lag in seconds and creation and update times. Lombok
 * supplies the getters, setters and builder, while getId is written out to meet the Entity<Long>
 * contract.
 */
package com.zoho.onprem.fw.pc.core.components.dbfailover.audit;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.Table;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import javax.annotation.Nullable;

@Nullable
@Table(name = "PCDBAuditDetails")
@Getter
@Setter
@SuperBuilder
public class DBAuditDetails implements Entity<Long> {

    @Column(name = "NODE_ID",isIdentifier = true)
    Long id;

    @Column(name = "NODE_NAME")
    private String nodeName;

    @Column(name = "CURRENT_WAL_LSN")
    private String currentWalLsn;

    @Column(name = "DATA_LAG_BYTES")
    private Long dataLagBytes;

    @Column(name = "REPLICATION_LAG_SECONDS")
    private Long replicationLagSeconds;

    /**
     * Primitive long, so an unset time reads as 0, whereas the Long lag fields can be null.
     */
    @Column(name = "UPDATED_TIME")
    private long updatedTime;

    @Column(name = "CREATED_TIME")
    private long createdTime;

    @Override
    public String toString() {
        // Log lines show the prefix DBReplAuditDetails, not this class name, which matters when
        // searching logs.
        return "DBReplAuditDetails{id=" + id + ", nodeName='" + nodeName + "', currentWalLsn='" + currentWalLsn
                + "', dataLagBytes=" + dataLagBytes + ", replicationLagSeconds=" + replicationLagSeconds
                + ", updatedTime=" + updatedTime + ", createdTime=" + createdTime + "}";
    }

    @Override
    public Long getId() {
        return id;
    }

}
