/*
 * Maps Redis pool names to node ids. Each mapping is stored as a pool-map child entry of a
 * RedisNodeEntity through a cache-backed entity manager, and name-to-id pairs are also kept in a
 * separate centralised cache. Lookups try that name cache first and otherwise query the entities
 * by pool name. Every write loads the node, edits the pool-map list of a copy, and hands the copy
 * to entityManager.update. Cache changes and the POOL_NAMES_DELETED event happen only in the
 * afterUpdate callbacks, so they follow a completed update. Listeners such as
 * RedisConnectionPoolListener use that event to close the matching connection pools.
 */
package com.zoho.onprem.fw.pc.core.components.redis.config.pool;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.cache.CacheAdapter;
import com.zoho.onprem.fw.entity.converter.ConverterFactory;
import com.zoho.onprem.fw.entity.handler.EntityUpdateHandler;
import com.zoho.onprem.fw.pc.core.cache.PCCache;
import com.zoho.onprem.fw.pc.core.cache.PCCacheFactory;
import com.zoho.onprem.fw.pc.core.components.redis.PCRedisAPI;
import com.zoho.onprem.fw.pc.core.components.redis.errorcode.RedisErrorCodes;
import com.zoho.onprem.fw.pc.core.components.redis.event.RedisEvent;
import com.zoho.onprem.fw.pc.core.components.redis.event.RedisEventMessage;
import com.zoho.onprem.fw.pc.core.entity.PCEntityManagerFactory;
import com.zoho.onprem.fw.pc.core.entity.cache.CacheAdapterFactory;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class RedisPoolNameManagerImpl implements RedisPoolNameManager {

    /**
     * Eager singleton, handed out only through INSTANCE().
     */
    private static final RedisPoolNameManagerImpl INSTANCE = new RedisPoolNameManagerImpl();

    private final EntityManager<Long, RedisNodeEntity> entityManager;
    /**
     * Name-to-node-id shortcut. getNodeId and map fill it, and deletePoolName evicts names, so a
     * name lookup does not need to query node entities.
     */
    private final PCCache<String, Long> poolNameCache = PCCacheFactory.getOrCreateCentralisedPersistableCache(
        "REDIS_POOL_NAME_CACHE", String.class, Long.class   // No I18N
    );

    private RedisPoolNameManagerImpl() {
        // The node entities get their own centralised cache keyed by node id, and the entity
        // manager reads and writes through it.
        PCCache<Long, RedisNodeEntity> pcCache = PCCacheFactory.getOrCreateCentralisedPersistableCache(
            "REDIS_NODE_ENTITY_CACHE", Long.class, RedisNodeEntity.class
        );
        CacheAdapter<Long, RedisNodeEntity> cacheAdapter = CacheAdapterFactory.createCacheAdapter(pcCache);
        entityManager = PCEntityManagerFactory.createCacheableEntityManager(cacheAdapter, RedisNodeEntity.class);
    }

    @Nullable
    @Override
    public Long getNodeId(@Nonnull String poolName) throws Exception {
        // On a cache miss the supplier queries the store and caches the found id, so the next call
        // for that name is served from poolNameCache. An unknown name yields null and is not
        // cached.
        return NullSafeExecutor.orElseGetSafely(poolNameCache.get(poolName), () -> {
            try {
                Optional<RedisNodeEntity> optional = getRedisNodeEntity(poolName);
                return optional.map(node -> {
                    poolNameCache.put(poolName, node.getId());
                    return node.getId();
                }).orElse(null);
            } catch (Throwable throwable) {
                // The supplier cannot declare checked exceptions, so sneakyThrow passes the
                // query's exception on unchanged to the caller of getNodeId.
                throw sneakyThrow(throwable);
            }
        });
    }

    @Override
    public void removeMapping(@Nonnull String poolName) throws Exception {
        Long nodeId = getNodeId(poolName);

        // A cached id allows a direct load by key. Without one, the query fallback is used, and an
        // unknown name fails with a plain RuntimeException.
        RedisNodeEntity redisNodeEntity = Objects.nonNull(nodeId)
            ? entityManager.getOrThrow(nodeId)
            : getRedisNodeEntity(poolName).orElseThrow(() -> new RuntimeException("Unknown pool name. PoolName :: " + poolName));

        RedisNodeEntity copiedNodeEntity = ConverterFactory.INSTANCE().getEntityCopier().copyAndGet(redisNodeEntity);

        // removeIf on the copy only tells whether the name is really on this node. deletePoolName
        // rebuilds the list itself from the copy.
        boolean isRemoved = copiedNodeEntity.getPoolMapEntities().removeIf(poolNameMap -> poolNameMap.getPoolName().equals(poolName));
        if (isRemoved) {
            deletePoolName(copiedNodeEntity, Collections.singleton(poolName));
        }
        else {
            // Reached when the id resolved for the name points at a node whose entries no longer
            // hold that name.
            throw RedisErrorCodes.POOL_NAME_NOT_FOUND.getError("Cannot find the pool name : " + poolName);
        }
    }

    private Optional<RedisNodeEntity> getRedisNodeEntity(String poolName) throws Exception {
        // The criteria targets the pool-map table's POOL_NAME column. The in-memory filter below
        // keeps only nodes whose own entries carry the exact name.
        Collection<RedisNodeEntity> nodeEntities = entityManager.getAll(() -> new Criteria(
            Column.getColumn("PCRedisPoolNameNodeMap", "POOL_NAME"),    // No I18N
            poolName,
            QueryConstants.EQUAL
        ));
        // If several nodes hold the same name, the first one the query returns wins.
        return nodeEntities.stream().filter(node -> node.getPoolMapEntities().stream().anyMatch(poolNameMap -> poolNameMap.getPoolName().equals(poolName))).findFirst();
    }

    @Override
    public void map(@Nonnull String poolName, @Nonnull Long nodeId) throws Exception {
        RedisNodeEntity redisNodeEntity = entityManager.getOrThrow(nodeId);
        RedisNodeEntity copiedNodeEntity = ConverterFactory.INSTANCE().getEntityCopier().copyAndGet(redisNodeEntity);
        RedisNodePoolMapEntity newEntity = RedisNodePoolMapEntity.builder()
            .poolName(poolName)
            .nodeId(nodeId)
            .modifiedTime(System.currentTimeMillis())
            .build();
        // A node with no entries yet gets a fresh list, so its first mapping can be added.
        Collection<RedisNodePoolMapEntity> nodeEntities = NullSafeExecutor.getOrDefault(copiedNodeEntity.getPoolMapEntities(), new ArrayList<RedisNodePoolMapEntity>());
        nodeEntities.add(newEntity);
        copiedNodeEntity.setPoolMapEntities(nodeEntities);

        entityManager.update(copiedNodeEntity, new EntityUpdateHandler.DefaultHandler<Long, RedisNodeEntity>() {
            @Override
            public void afterUpdate(Set<Long> ids) {
                // The cache is written only after the update has gone through, so a failed update
                // leaves no name pointing at the node.
                poolNameCache.put(poolName, nodeId);
            }
        });
    }

    @Override
    public void removeMapping(@Nonnull Long nodeId) throws Exception {
        RedisNodeEntity redisNodeEntity = entityManager.getOrThrow(nodeId);
        RedisNodeEntity copiedNodeEntity = ConverterFactory.INSTANCE().getEntityCopier().copyAndGet(redisNodeEntity);
        // Removes every pool name on the node in one update. The node entity itself is kept.
        deletePoolName(copiedNodeEntity, getPoolNames(nodeId));
    }

    @Nonnull
    @Override
    public Set<String> getPoolNames(@Nonnull Long nodeId) throws Exception {
        RedisNodeEntity redisNodeEntity = entityManager.getOrThrow(nodeId);
        return getPoolNames(redisNodeEntity);
    }

    @Nonnull
    @Override
    public Set<String> getPoolNamesByPattern(@Nonnull String pattern) throws Exception {
        Set<String> poolNames = new HashSet<String>();
        // Scans every node. Pattern.matches needs the whole name to match, so "cache.*" matches
        // "cache-1" but not "mycache".
        entityManager.getAll()
            .stream()
            .map(this::getPoolNames)
            .forEach(pNames -> pNames.stream()
                .filter(poolName -> Pattern.matches(pattern, poolName))
                .forEach(poolNames::add)
            );
        return Collections.unmodifiableSet(poolNames);
    }

    private Set<String> getPoolNames(RedisNodeEntity redisNodeEntity) {
        // Entries without a pool name are skipped, and duplicate names collapse into one set
        // element.
        return NullSafeExecutor.getOrDefault(redisNodeEntity.getPoolMapEntities(), new ArrayList<RedisNodePoolMapEntity>()).stream()
            .map(RedisNodePoolMapEntity::getPoolName)
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
    }

    private void deletePoolName(RedisNodeEntity redisNodeEntity, Set<String> poolNamesToBeRemoved) throws Exception {
        // Keeps each entry whose name is not in the removal set. Entries with a null name are
        // kept, because equals on a non-null name against null is false.
        List<RedisNodePoolMapEntity> newList = NullSafeExecutor.getOrDefault(redisNodeEntity.getPoolMapEntities(), new ArrayList<RedisNodePoolMapEntity>()).stream()
            .filter(poolMapEntity -> poolNamesToBeRemoved.stream()
                .noneMatch(poolName -> poolName.equals(poolMapEntity.getPoolName()))
            )
            .collect(Collectors.toList());
        redisNodeEntity.setPoolMapEntities(newList);
        entityManager.update(redisNodeEntity, new EntityUpdateHandler.DefaultHandler<Long, RedisNodeEntity>() {
            @Override
            public void afterUpdate(Set<Long> ids) {
                // Listeners are told before the names leave poolNameCache, and the event carries
                // the full set of removed names.
                RedisEventMessage eventMessage = RedisEventMessage.create(RedisEvent.POOL_NAMES_DELETED, null, poolNamesToBeRemoved);
                PCRedisAPI.INSTANCE().getEventManager().notifyListeners(eventMessage);
                poolNameCache.removeAll(poolNamesToBeRemoved);
            }
        });
    }

    static RedisPoolNameManagerImpl INSTANCE() {
        return INSTANCE;
    }

    // Rethrows a checked exception from inside a lambda without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased at runtime, so the unchecked cast never fails and the original throwable
        // propagates. The RuntimeException return type lets callers write "throw
        // sneakyThrow(...)".
        throw (T) thrown;
    }

}
