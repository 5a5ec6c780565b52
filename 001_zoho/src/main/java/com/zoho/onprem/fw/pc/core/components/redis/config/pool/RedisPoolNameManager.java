/*
 * Contract for storing and looking up which Redis node serves each pool name, either by node id or
 * by name pattern. getInstance returns the shared RedisPoolNameManagerImpl instance, and each
 * operation may throw a checked Exception.
 */
package com.zoho.onprem.fw.pc.core.components.redis.config.pool;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface RedisPoolNameManager {

    /**
     * May return null when the pool name has no mapping.
     */
    @Nullable
    Long getNodeId(@Nonnull String poolName) throws Exception;

    void map(@Nonnull String poolName, @Nonnull Long nodeId) throws Exception;

    void removeMapping(@Nonnull Long nodeId) throws Exception;

    void removeMapping(@Nonnull String poolName) throws Exception;

    @Nonnull
    Set<String> getPoolNames(@Nonnull Long nodeId) throws Exception;

    @Nonnull
    Set<String> getPoolNamesByPattern(@Nonnull String pattern) throws Exception;

    static RedisPoolNameManager getInstance() {
        return RedisPoolNameManagerImpl.INSTANCE();
    }
}
