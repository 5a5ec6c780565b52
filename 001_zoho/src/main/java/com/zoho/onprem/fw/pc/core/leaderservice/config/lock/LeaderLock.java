package com.zoho.onprem.fw.pc.core.leaderservice.config.lock;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.JsonKey;
import com.zoho.onprem.fw.entity.annotation.Table;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * Entity representing a node entry in the leader lock table.
 */
@Table(name = "LeaderLockDetails")
@Builder
@Getter
@Setter
public class LeaderLock implements Entity<Long> {

    /**
     * Unique node identifier (primary key).
     */
    @Column(name = "NODE_ID", isIdentifier = true)
    @JsonKey(key = LeaderLockJSONKeys.NODE_ID)
    private Long nodeId;

    /**
     * Type of node.
     */
    @Column(name = "NODE_TYPE")
    @JsonKey(key = LeaderLockJSONKeys.NODE_TYPE)
    private Long nodeType;

    /**
     * Last updated timestamp of the node entry.
     */
    @Column(name = "LAST_UPDATED_TIME")
    @JsonKey(key = LeaderLockJSONKeys.LAST_UPDATED_TIME)
    private Long lastUpdatedTime;

    /**
     * Maps the Entity identifier to nodeId, the NODE_ID column marked as identifier, so each node
     * owns one row keyed by its id. A second entry for the same node id therefore targets the same
     * row.
     */
    @Override
    public Long getId() {
        return this.nodeId;
    }
}
