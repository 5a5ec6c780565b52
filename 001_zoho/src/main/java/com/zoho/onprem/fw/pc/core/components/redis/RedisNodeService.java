/*
 * Builds the storage and health-check parts for Redis node records and turns node additions,
 * deletions and updates into side effects. The constructor wires a centralised persistable cache
 * into an entity manager and hands it the validator and three lifecycle handlers built in this
 * class. After a successful add or delete, the handlers publish NODE_ADDED or NODE_DELETED events
 * through the event manager held by PCRedisAPI. Deletion also drops each node's pool-name mapping
 * first, and an update closes the connection pools of nodes that are now disabled.
 */
package com.zoho.onprem.fw.pc.core.components.redis;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.EntityManagerConfig;
import com.zoho.onprem.fw.entity.cache.CacheAdapter;
import com.zoho.onprem.fw.entity.handler.EntityAdditionHandler;
import com.zoho.onprem.fw.entity.handler.EntityDeletionHandler;
import com.zoho.onprem.fw.entity.handler.EntityUpdateHandler;
import com.zoho.onprem.fw.functions.ThrowableSupplier;
import com.zoho.onprem.fw.pc.common.component.config.NodeConfigManagerFactory;
import com.zoho.onprem.fw.pc.core.cache.PCCache;
import com.zoho.onprem.fw.pc.core.cache.PCCacheFactory;
import com.zoho.onprem.fw.pc.core.cache.PCMarshallerRegistry;
import com.zoho.onprem.fw.pc.core.components.general.config.DefaultNodeService;
import com.zoho.onprem.fw.pc.core.components.general.config.NodeReachabilityChecker;
import com.zoho.onprem.fw.pc.core.components.general.config.NodeStatusChecker;
import com.zoho.onprem.fw.pc.core.components.redis.config.node.RedisNode;
import com.zoho.onprem.fw.pc.core.components.redis.config.node.RedisNodeDetails;
import com.zoho.onprem.fw.pc.core.components.redis.config.pool.RedisPoolNameManager;
import com.zoho.onprem.fw.pc.core.components.redis.event.RedisEvent;
import com.zoho.onprem.fw.pc.core.components.redis.event.RedisEventMessage;
import com.zoho.onprem.fw.pc.core.entity.cache.CacheAdapterFactory;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * This class provides a comprehensive service for managing Redis nodes.
 * It handles operations such as retrieving the default node, accessing
 * managers for node configuration, and performing health checks.
 */
class RedisNodeService extends DefaultNodeService<RedisNode> {

    /**
     * The singleton instance of this class.
     */
    private static final RedisNodeService INSTANCE = new RedisNodeService();

    /**
     * Manages the entities associated with Redis nodes.
     */
    private final EntityManager<Long, RedisNode> entityManager;

    /**
     * Checks the reachability status of Redis nodes.
     */
    private final NodeReachabilityChecker<RedisNode> nodeReachabilityChecker;

    /**
     * Checks the operational status of Redis nodes.
     */
    private final NodeStatusChecker<RedisNode> nodeStatusChecker;

    private RedisNodeService() {
        PCMarshallerRegistry.registerEncryptedMarshaller(RedisNode.class);
        // The cache is keyed by node id, and getOrCreate reuses an existing cache named
        // REDIS_NODE_CACHE rather than making a second one.
        final PCCache<Long, RedisNode> pcCache = PCCacheFactory.getOrCreateCentralisedPersistableCache("REDIS_NODE_CACHE", Long.class, RedisNode.class);
        final CacheAdapter<Long, RedisNode> cacheAdapter = CacheAdapterFactory.createCacheAdapter(pcCache);
        // Handlers are given as method references, so every supplier call builds a new handler
        // object; the deletion handler depends on this because its deletedNodes field carries
        // state from beforeDelete to onSuccess.
        final EntityManagerConfig<Long, RedisNode> config = EntityManagerConfig.<Long, RedisNode>builder()
                .entityClass(RedisNode.class)
                .entityAdditionHandlerSupplier(this::getNodeAdditionHandler)
                .entityDeletionHandlerSupplier(this::getNodeDeletionHandler)
                .entityUpdateHandlerSupplier(this::getNodeUpdateHandler)
                .entityValidatorSupplier(RedisNodeConfigValidator::INSTANCE)
                .build();
        this.entityManager = NodeConfigManagerFactory.createNodeConfigManager(cacheAdapter, config);
        // Both checkers are shared singletons that look up this entity manager through PCRedisAPI
        // when they need it instead of holding a reference.
        this.nodeReachabilityChecker = RedisReachabilityChecker.INSTANCE();
        this.nodeStatusChecker = RedisStatusChecker.INSTANCE();
    }

    /**
     * Matches on the NODE_TYPE column against the DEFAULT type; exceptions from the lookup
     * propagate here, and PCRedisAPI.getDefaultNode wraps this call in executeSilently.
     */
    Optional<RedisNode> getDefaultNode() throws Exception {
        return entityManager.get(() -> new Criteria(Column.getColumn("PCRedisNodeDetails", "NODE_TYPE"), RedisNodeDetails.NodeType.DEFAULT.getType(), QueryConstants.EQUAL));
    }

    @Override
    @Nonnull
    public EntityManager<Long, RedisNode> getNodeConfigManager() {
        return entityManager;
    }

    @Override
    @Nonnull
    public NodeReachabilityChecker<RedisNode> getNodeReachabilityChecker() {
        return nodeReachabilityChecker;
    }

    @Override
    @Nonnull
    public NodeStatusChecker<RedisNode> getNodeStatusChecker() {
        return nodeStatusChecker;
    }

    /**
     * Creates and configures an entity handler for adding Redis nodes.
     */
    private EntityAdditionHandler<Long, RedisNode> getNodeAdditionHandler() {
        return new EntityAdditionHandler.DefaultHandler<Long, RedisNode>() {

            @Override
            public void onSuccess(Set<Long> nodeIds) {
                // Runs inside executeSilently, so an error while reloading nodes or notifying
                // listeners is kept inside onSuccess rather than escaping it.
                CodeBlockExecutor.executeSilently(() -> {
                    // Nodes are reloaded by the ids just added, so each NODE_ADDED event carries
                    // the entity as stored.
                    entityManager.getAll(nodeIds).forEach(redisNode -> {
                        publishEvent(RedisEvent.NODE_ADDED, redisNode);
                    });
                });
            }

            @Override
            public void onFail(Exception ex) throws Exception {
                // Rethrowing passes the failure back to whoever started the addition, unchanged.
                throw ex;
            }
        };
    }

    /**
     * Creates and configures an entity handler for deleting Redis nodes.
     */
    private EntityDeletionHandler<Long, RedisNode> getNodeDeletionHandler() {
        return new EntityDeletionHandler.DefaultHandler<Long, RedisNode>() {

            // Filled in beforeDelete so that onSuccess can still publish the nodes after their
            // records are gone.
            private Collection<RedisNode> deletedNodes;

            @Override
            public void beforeDelete(ThrowableSupplier<Collection<RedisNode>> entitySupplier) throws Exception {
                // The nodes must be read before deletion, since they can no longer be loaded
                // afterwards; forEachSafely is used so one failed mapping removal does not stop
                // the rest.
                deletedNodes = entitySupplier.get();
                CodeBlockExecutor.forEachSafely(deletedNodes, redisNode -> {
                    PCRedisAPI.INSTANCE().getRedisPoolManager().removeMapping(redisNode.getId());
                });
            }

            @Override
            public void onSuccess(Set<Long> nodeIds) {
                CodeBlockExecutor.executeSilently(() -> {
                    // Publishes one NODE_DELETED event per node captured in beforeDelete; the
                    // nodeIds argument is not used.
                    deletedNodes.forEach(redisNode -> publishEvent(RedisEvent.NODE_DELETED, redisNode));
                });
            }

            @Override
            public void onFail(Exception ex) throws Exception {
                throw ex;
            }
        };
    }

    /**
     * Publishes a Redis event to the event manager.
     */
    private void publishEvent(RedisEvent redisEvent, RedisNode redisNode) {
        final RedisEventMessage eventMessage = RedisEventMessage.create(redisEvent, redisNode, null);
        // Listeners receive the message through the event manager that PCRedisAPI creates once
        // from its configured provider.
        PCRedisAPI.INSTANCE().getEventManager().notifyListeners(eventMessage);
    }

    /**
     * Creates and configures an entity handler for updating Redis nodes.
     */
    private EntityUpdateHandler<Long, RedisNode> getNodeUpdateHandler() {
        return new EntityUpdateHandler.DefaultHandler<Long, RedisNode>() {
            @Override
            public void afterUpdate(Set<Long> ids) throws Exception {
                // This is the same entity manager as the entityManager field, reached through the
                // singleton; the update handler fetches the nodes after the update so it sees
                // their new enabled flag.
                final Collection<RedisNode> redisNodes = PCRedisAPI.INSTANCE().getRedisNodeService().getNodeConfigManager().getAll(ids);
                CodeBlockExecutor.forEachSafely(redisNodes, redisNode -> {
                    // Only disabled nodes are acted on; an enabled node keeps its pools even if
                    // other settings changed.
                    if (!redisNode.isEnabled()) {
                        final PCRedisAPI redisAPI = PCRedisAPI.INSTANCE();
                        final RedisPoolNameManager redisPoolNameManager = redisAPI.getRedisPoolManager();
                        // For example, if a node with id 7 maps to pools "a" and "b" and is
                        // updated to disabled, both pools are closed, one after the other.
                        final Set<String> poolNames = redisPoolNameManager.getPoolNames(redisNode.getId());
                        poolNames.forEach(poolName -> {
                            redisAPI.getRedisConnectionPoolManager().closeConnectionPool(poolName);
                        });
                    }
                });
            }

            @Override
            public void onFail(Exception e) throws Exception {
                // Rethrowing passes an update failure back to the caller, matching the other two
                // handlers.
                throw e;
            }
        };
    }

    /**
     * Returns the singleton instance of {@code RedisNodeService}.
     */
    static RedisNodeService INSTANCE() {
        return INSTANCE;
    }
}
