/*
 * Manages one Jedis connection pool per pool name, kept as RedisConnectionPoolDetails in a local
 * cache adapter. initialize requires the name to be mapped to a node through the pool name
 * manager, then builds and caches the pool. getJedisConnection borrows a connection, checks it
 * with a ping, and on failure may mark the node inactive. closeConnectionPool closes a pool and
 * drops it from the cache, and resetPool rebuilds it in place with its original settings.
 */
package com.zoho.onprem.fw.pc.core.components.redis.cp;

import com.zoho.onprem.fw.entity.cache.CacheAdapter;
import com.zoho.onprem.fw.pc.common.component.task.monitor.ActiveStatus;
import com.zoho.onprem.fw.pc.core.components.redis.PCRedisAPI;
import com.zoho.onprem.fw.pc.core.components.redis.RedisUtil;
import com.zoho.onprem.fw.pc.core.components.redis.config.node.RedisNode;
import com.zoho.onprem.fw.pc.core.components.redis.errorcode.RedisErrorCodes;
import com.zoho.onprem.fw.pc.core.entity.cache.CacheAdapterFactory;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

class RedisConnectionPoolManagerImpl implements RedisConnectionPoolManager {

    private static final Logger LOGGER = Logger.getLogger(RedisConnectionPoolManagerImpl.class.getName());
    private static final RedisConnectionPoolManagerImpl INSTANCE = new RedisConnectionPoolManagerImpl();

    /**
     * A local cache, separate from the centralised name and node caches, so each process keeps its
     * own pools.
     */
    private final CacheAdapter<String, RedisConnectionPoolDetails> cacheAdapter;

    private RedisConnectionPoolManagerImpl() {
        cacheAdapter = CacheAdapterFactory.createLocalCacheAdapter();
    }

    @Override
    // initialize connection pool
    public void initialize(
        @Nonnull String poolName,
        int maxConnections,
        int maxTimeout,
        int dbNumber
    ) throws Exception {
        // Checks run in a fixed order: the name is mapped, the node is configured, no pool exists
        // yet for the name, and the node is enabled. An earlier failure hides the later ones.
        Long nodeId = PCRedisAPI.INSTANCE().getRedisPoolManager().getNodeId(poolName);
        if (Objects.isNull(nodeId)) {
            throw RedisErrorCodes.POOL_NAME_IS_NOT_MAPPED_WITH_NODE.getError("Pool name is not mapped with node. PoolName :: " + poolName);
        }
        RedisNode node = PCRedisAPI.INSTANCE().getRedisNodeService().getNodeConfigManager()
            .get(nodeId)
            .orElse(null);
        if (Objects.isNull(node)) {
            throw RedisErrorCodes.NODE_IS_NOT_CONFIGURED_YET.getError("Redis node has not been configured yet");
        }
        if (isExists(poolName)) {
            throw RedisErrorCodes.POOL_NAME_ALREADY_EXISTS.getError("Pool name already exists. PoolName -> " + poolName);
        }
        if (!node.isEnabled()) {
            throw RedisErrorCodes.NODE_IS_IN_THE_DISABLED_STATE.getError("Node is in the disabled state.");
        }
        JedisPoolConfig jedisConfig = new JedisPoolConfig();
        jedisConfig.setMaxTotal(maxConnections);
        // maxTimeout serves both as the wait for a free connection and, below, as the socket read
        // timeout.
        jedisConfig.setMaxWaitMillis(maxTimeout);

        RedisConnectionPoolDetails redisPoolDetails = RedisConnectionPoolDetails.create(node.getId(), jedisConfig, maxTimeout, dbNumber);
        // The pool is built before it is cached, so if building fails, no entry is left and
        // initialize can be retried.
        redisPoolDetails.resetJedisPool();
        getCacheAdapter().put(poolName, redisPoolDetails);

        LOGGER.log(
            Level.INFO,
            RedisUtil.getLogMessage("Connection Pool was initialised successfully. PoolName -> {0}, NodeKey -> {1}"),
            new Object[] {poolName, node.getKey()}
        );
    }

    private boolean isExists(@Nonnull String poolName) {
        return getCacheAdapter().containsKey(poolName);
    }

    @Override
    // get jedis connection from pool
    public Jedis getJedisConnection(@Nonnull String poolName) throws Exception {
        RedisConnectionPoolDetails redisPoolDetails = getCacheAdapter().get(poolName);
        return NullSafeExecutor.tryGetSafely(redisPoolDetails, nonNullPoolDetails -> {
            Jedis jedis = null;
            try {
                JedisPool jedisPool = nonNullPoolDetails.getJedisPool();
                jedis = jedisPool.getResource();
                // The ping rejects a borrowed connection that can no longer reach the node.
                if (!jedis.ping().equals("PONG")) { // No I18N
                    throw RedisErrorCodes.NODE_IS_INACTIVE.getError("Redis Node is not active.");
                }
                return jedis;
            } catch (Exception e) {
                if (jedis != null) {
                    // The borrowed connection is closed before the failure is handled, so it is
                    // not left checked out.
                    jedis.close();
                }
                String exceptionMsg = e.getMessage();
                // If the node still exists: a failed ping marks it inactive and rethrows the
                // original error, a connection failure marks it inactive and throws
                // NODE_IS_INACTIVE, and any other error is rethrown as is. If the node is gone,
                // its pool is closed.
                Optional<RedisNode> redisNodeOptional = nonNullPoolDetails.getRedisNode();
                if (redisNodeOptional.isPresent()) {
                    ActiveStatus status = redisNodeOptional.get().getActiveStatus();
                    // This matches the exact message thrown at the ping check, so changing either
                    // string stops the node from being marked inactive.
                    if ("Redis Node is not active.".equals(exceptionMsg)) {
                        setNodeAsInActive( status, redisNodeOptional.get());
                    }
                    else if (exceptionMsg != null && exceptionMsg.contains("Failed connecting to host")) {    // No I18N
                        setNodeAsInActive(status, redisNodeOptional.get());
                        throw RedisErrorCodes.NODE_IS_INACTIVE.getError(e, "Redis Node is not active. Node -> "+redisNodeOptional.get().getKey()); // No I18N
                    }
                } else {
                    closeConnectionPool(poolName);
                }
                throw e;
            }
        })
        .orElseThrow(() -> RedisErrorCodes.CONNECTION_POOL_IS_NOT_INITIALIZED.getError("Connection pool is not initialized. PoolName :: " + poolName));
    }

    private void setNodeAsInActive(ActiveStatus status, RedisNode redisNode) throws Exception {
        // Only an ACTIVE node is switched to INACTIVE, so a node already marked down is not
        // updated again.
        if (status == ActiveStatus.ACTIVE){
            PCRedisAPI.INSTANCE().getRedisNodeService().getNodeReachabilityChecker().updateActiveStatus(ActiveStatus.INACTIVE, redisNode);
        }
    }

    @Override
    // remove jedis connection pool
    public void closeConnectionPool(@Nonnull String poolName) {
        RedisConnectionPoolDetails connectionPoolDetails = getCacheAdapter().get(poolName);
        NullSafeExecutor.acceptIfPresent(connectionPoolDetails, nonNullPoolDetails -> {
            // The pool is closed before its entry is removed.
            nonNullPoolDetails.getJedisPool().close();
            getCacheAdapter().remove(poolName);
            LOGGER.log(Level.FINE, "[PC][REDIS] Closing connection for a pool, pool name :: {0}", poolName); // No I18N
        });
    }

    // get all pool names
    @Override
    @Nonnull
    public Set<String> getAllPoolNames() {
        return getCacheAdapter().keys();
    }

    @Override
    public void resetPool(@Nonnull String poolName) throws Exception {
        RedisConnectionPoolDetails redisCPDetails = getCacheAdapter().get(poolName);
        // A name with no pool is ignored.
        NullSafeExecutor.acceptIfPresentSafely(redisCPDetails, RedisConnectionPoolDetails::resetJedisPool);
    }

    private CacheAdapter<String, RedisConnectionPoolDetails> getCacheAdapter() {
        return cacheAdapter;
    }

    static RedisConnectionPoolManagerImpl INSTANCE() {
        return INSTANCE;
    }

}
