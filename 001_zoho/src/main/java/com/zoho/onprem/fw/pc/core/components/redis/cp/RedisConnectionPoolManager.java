/*
 * Contract for named Redis connection pools: create a pool per pool name, borrow connections,
 * reset or close pools, and list the pool names. getInstance returns the shared implementation.
 */
package com.zoho.onprem.fw.pc.core.components.redis.cp;

import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

import redis.clients.jedis.Jedis;

public interface RedisConnectionPoolManager {

    void initialize(
        @Nonnull String poolName,
        int maxConnections,
        int maxTimeout,
        int dbNumber
    ) throws Exception;

    Jedis getJedisConnection(@Nonnull String poolName) throws Exception;

    void closeConnectionPool(@Nonnull String poolName);

    @Nonnull
    Set<String> getAllPoolNames();

    void resetPool(String poolName) throws Exception;

    default void returnConnectionToPool(Jedis jedisPool) {
        if (Objects.nonNull(jedisPool)) {
            // For a Jedis taken from a pool, close hands the connection back to the pool instead
            // of dropping it.
            jedisPool.close();
        }
    }

    default void closeConnectionPools() {
        // Pools are closed in parallel, one closeConnectionPool call per name.
        getAllPoolNames().stream()
            .parallel()
            .forEach(this::closeConnectionPool);
    }

    static RedisConnectionPoolManager getInstance() {
        return RedisConnectionPoolManagerImpl.INSTANCE();
    }

}
