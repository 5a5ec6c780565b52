/*
 * One row of PCRedisPoolNameNodeMap linking a pool name to a Redis node id, with a modified time.
 * It is built only through the builder or the package-private constructor and is read through
 * getters.
 */
package com.zoho.onprem.fw.pc.core.components.redis.config.pool;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.Table;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Getter
@Nonnull
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Table(name = "PCRedisPoolNameNodeMap")
public class RedisNodePoolMapEntity implements Entity<Long> {

    /**
     * The only field marked nullable, so a mapping can be built without an id.
     */
    @Column(name = "ID", isIdentifier = true)
    @Nullable
    private Long id;

    @Column(name = "POOL_NAME")
    private String poolName;

    @Column(name = "NODE_ID")
    private Long nodeId;

    @Column(name = "MODIFIED_TIME")
    private Long modifiedTime;
}
