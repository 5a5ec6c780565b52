/*
 * Caches both directions of the namespace-to-node association in two separate in-memory caches. On
 * a miss it loads the entry from the ColDB namespace manager and stores it for later calls.
 * Lookups reach the caches through the resource returned by getInstance rather than through this.
 * The resource loader empties both caches, so after a reload every lookup starts cold.
 * getControllerNodesByNamespaceId builds on the node-id lookup and resolves each id through
 * ControllerSettings.
 */
package com.zoho.onprem.fw.controller.namespace.settings;

import com.zoho.onprem.fw.controller.ControllerAPI;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.controller.settings.ControllerSettings;
import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.pc.core.cache.CacheOptions;
import com.zoho.onprem.fw.pc.core.cache.PCCache;
import com.zoho.onprem.fw.pc.core.cache.PCCacheFactory;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;

import java.util.Collection;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

class ColDBNamespaceSettingsImpl extends ColDBNamespaceSettings {

    /**
     * Created before SETTINGS_NAME is declared, which works because that field is a compile-time
     * constant inlined into the constructor.
     */
    private static final ColDBNamespaceSettingsImpl INSTANCE = new ColDBNamespaceSettingsImpl();
    private static final String SETTINGS_NAME = "COLDB_NAMESPACE_SETTINGS";

    public static ColDBNamespaceSettings getInstance() {
        return INSTANCE.getResource();
    }

    @Nonnull
    @Override
    protected ThrowableBlockExecutor getResourceLoader() {
        // Runs as the resource load step; it clears rather than prefills, so entries are fetched
        // lazily on the next lookup.
        return () -> {
            getNamespaceNodeIdsMap().clear();
            getNodeNamespaceIdsMap().clear();
        };
    }

    private final PCCache<Long, Collection<Long>> namespaceNodeIdsMap;
    private final PCCache<Long, Collection<Long>> nodeNamespaceIdsMap;

    private ColDBNamespaceSettingsImpl() {
        super(SETTINGS_NAME);

        // Both caches use the same expiry of 20 and a cap of 300 entries, so an association is
        // read from the manager again after it expires.
        CacheOptions nodeIdsCacheOptions = CacheOptions.builder()
                .expireAfter(20)
                .maxSize(300)
                .build();
        namespaceNodeIdsMap = PCCacheFactory.getOrCreateInMemoryCache(SETTINGS_NAME + "_NODE_IDS_CACHE", nodeIdsCacheOptions);

        CacheOptions namespaceIdsCacheOptions = CacheOptions.builder()
                .expireAfter(20)
                .maxSize(300)
                .build();
        nodeNamespaceIdsMap = PCCacheFactory.getOrCreateInMemoryCache(SETTINGS_NAME + "_NAMESPACE_IDS_CACHE", namespaceIdsCacheOptions);
    }

    @Nonnull
    @Override
    public Collection<Long> getAssociatedNodeIdsByNamespaceId(@Nonnull final Long namespaceId) throws Exception {
        // A null from the cache counts as a miss. Whatever the manager returns is cached, even an
        // empty collection, so later lookups for a namespace with no nodes skip the manager until
        // the entry expires.
        Collection<Long> nodeIds = getColDBNamespaceSettingsInstance().getNamespaceNodeIdsMap().get(namespaceId);
        return NullSafeExecutor.orElseGetSafely(nodeIds, () -> {
            Collection<Long> nodeIdsFromDB = ControllerAPI.INSTANCE().getColDBNamespaceManager().getAssociatedNodeIDsByNamespaceId(namespaceId);
            getColDBNamespaceSettingsInstance().getNamespaceNodeIdsMap().put(namespaceId, nodeIdsFromDB);
            return nodeIdsFromDB;
        });
    }

    @Nonnull
    @Override
    public Collection<ControllerNode> getControllerNodesByNamespaceId(@Nonnull final Long namespaceId) throws Exception {
        Collection<Long> nodeIds = getAssociatedNodeIdsByNamespaceId(namespaceId);
        // Makes one ControllerSettings lookup per id, in the iteration order of the id collection;
        // an empty id collection gives an empty list.
        return nodeIds.stream()
                .map(nodeId -> ControllerSettings.getInstance().getControllerNode(nodeId))
                .collect(Collectors.toList());
    }

    @Nonnull
    @Override
    public Collection<Long> getAssociatedNamespaceIdsByNodeId(@Nonnull final Long nodeId) throws Exception {
        // Mirrors the namespace lookup, keyed by node id in the second cache.
        Collection<Long> namespaceIds = getColDBNamespaceSettingsInstance().getNodeNamespaceIdsMap().get(nodeId);
        return NullSafeExecutor.orElseGetSafely(namespaceIds, () -> {
            Collection<Long> namespaceIdsFromDB = ControllerAPI.INSTANCE().getColDBNamespaceManager().getAssociatedNamespaceIDsByNodeId(nodeId);
            getColDBNamespaceSettingsInstance().getNodeNamespaceIdsMap().put(nodeId, namespaceIdsFromDB);
            return namespaceIdsFromDB;
        });
    }

    @Override
    @Nonnull
    protected ColDBNamespaceSettings getCachedResource() {
        return INSTANCE;
    }

    /**
     * Casts the managed resource back to this class to reach the private cache getters.
     */
    private ColDBNamespaceSettingsImpl getColDBNamespaceSettingsInstance() {
        return (ColDBNamespaceSettingsImpl) getInstance();
    }

    private PCCache<Long, Collection<Long>> getNamespaceNodeIdsMap() {
        return namespaceNodeIdsMap;
    }

    private PCCache<Long, Collection<Long>> getNodeNamespaceIdsMap() {
        return nodeNamespaceIdsMap;
    }
}
