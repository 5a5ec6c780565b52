/*
 * Holds what is needed to (re)build a JedisPool for one Redis node: the node id, the pool config,
 * the read timeout and the database index. resetJedisPool closes any existing pool and builds a
 * new one from the node configuration read at call time, so changes to host, port, password or
 * secure-connection settings take effect on the next reset. Instances come from create, and
 * getJedisPool returns null until resetJedisPool has run once.
 */
package com.zoho.onprem.fw.pc.core.components.redis.cp;

import com.zoho.onprem.fw.pc.common.component.config.entity.NodeConnectionDetails;
import com.zoho.onprem.fw.pc.common.component.config.entity.NodeCredential;
import com.zoho.onprem.fw.pc.core.components.redis.PCRedisAPI;
import com.zoho.onprem.fw.pc.core.components.redis.config.node.RedisNode;
import com.zoho.onprem.fw.pc.core.components.ssl.SSLEntity;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;

import java.util.Optional;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.util.Pool;

public class RedisConnectionPoolDetails {

    private final long nodeId;
    private final JedisPoolConfig config;
    private final int readTimeOut;
    private final int dbNumber;

    /**
     * Replaced on every reset. It is the only mutable state here.
     */
    private JedisPool jedisPool;

    JedisPool getJedisPool() {
        return jedisPool;
    }

    void resetJedisPool() throws Exception {
        // The old pool is closed first, so connections borrowed from it go back to a closed pool.
        NullSafeExecutor.acceptIfPresent(jedisPool, Pool::close);
        RedisNode redisNode = getRedisNodeOrThrow();
        NodeConnectionDetails connectionDetails = redisNode.getNodeConnDetails();
        // A node without a credential fails here with a RuntimeException that has no message.
        String password = Optional.ofNullable(connectionDetails.getNodeCredential()).orElseThrow(RuntimeException::new).getPassword();
        // Secure nodes use the default socket factory, SSL parameters and hostname verifier from
        // SSLEntity. Both branches pass readTimeOut as the pool's timeout.
        if (connectionDetails.isSecureConnection()) {
            jedisPool = new JedisPool(
                config,
                redisNode.getHost(),
                connectionDetails.getPort().intValue(),
                readTimeOut,
                password,
                dbNumber,
                connectionDetails.isSecureConnection(),
                SSLEntity.getDefaultSocketFactory(),
                SSLEntity.getDefaultSSLParams(),
                SSLEntity.getDefaultHostNameVerifier()
            );
        }
        else {
            jedisPool = new JedisPool(
                config,
                redisNode.getHost(),
                connectionDetails.getPort().intValue(),
                readTimeOut,
                password,
                dbNumber
            );
        }
    }

    /**
     * Fails when the node id is no longer configured. getRedisNode instead returns an empty
     * Optional, which lets callers react to a deleted node.
     */
    public RedisNode getRedisNodeOrThrow() throws Exception {
        return PCRedisAPI.INSTANCE().getRedisNodeService().getNodeConfigManager().getOrThrow(nodeId);
    }

    public Optional<RedisNode> getRedisNode() throws Exception {
        return PCRedisAPI.INSTANCE().getRedisNodeService().getNodeConfigManager().get(nodeId);
    }

    private RedisConnectionPoolDetails(long nodeId, JedisPoolConfig config, int readTimeOut, int dbNumber) {
        this.nodeId = nodeId;
        this.config = config;
        this.readTimeOut = readTimeOut;
        this.dbNumber = dbNumber;
    }

    static RedisConnectionPoolDetails create(
        long nodeId,
        JedisPoolConfig config,
        int readTimeOut,
        int dbNumber
    ) {
        return new RedisConnectionPoolDetails(nodeId, config, readTimeOut, dbNumber);
    }

    public long getNodeId() {
        return nodeId;
    }

}
