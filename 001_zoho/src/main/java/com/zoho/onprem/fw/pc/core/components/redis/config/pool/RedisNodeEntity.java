/*
 * Second mapping of the PCRedisNodeDetails table, used to reach a node's pool-name rows. It keeps
 * only NODE_ID and a cascaded one-to-many join to PCRedisPoolNameNodeMap rows with the same
 * NODE_ID. Its setters are package-private, so only code in this package changes them.
 */
package com.zoho.onprem.fw.pc.core.components.redis.config.pool;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Cascade;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.Join;
import com.zoho.onprem.fw.entity.annotation.JoinColumn;
import com.zoho.onprem.fw.entity.annotation.JoinTable;
import com.zoho.onprem.fw.entity.annotation.JoinType;
import com.zoho.onprem.fw.entity.annotation.Table;

import java.util.Collection;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Table(name = "PCRedisNodeDetails")
public class RedisNodeEntity implements Entity<Long> {

    @Column(name = "NODE_ID", isIdentifier = true)
    @Setter(AccessLevel.PACKAGE)
    private Long nodeId;

    /**
     * nullable = true lets a node exist with no pool mapped to it.
     */
    @Join(joinType = JoinType.ONE_TO_MANY, cascades = Cascade.ALL,
            nullable = true,
            joinTables = @JoinTable(joinColumns = @JoinColumn(localColumn = "NODE_ID", refColumn = "NODE_ID"),
            entityClass = RedisNodePoolMapEntity.class))
    @Getter
    @Setter(AccessLevel.PACKAGE)
    private Collection<RedisNodePoolMapEntity> poolMapEntities;

    @Override
    public Long getId() {
        return nodeId;
    }
}
