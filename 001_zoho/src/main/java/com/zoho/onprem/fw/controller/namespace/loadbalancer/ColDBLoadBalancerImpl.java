/*
 * Chooses a controller node for a namespace by keeping one round-robin balancer per namespace id
 * in an in-memory cache. On a miss, getControllerNode builds a balancer from the node ids
 * associated with the namespace and caches it, checking again under a lock. It then asks getNodeId
 * for the next node that is version-compatible and reachable, removing unusable nodes from the
 * cached balancer as it goes. The resource loader clears the cache, so balancers are rebuilt
 * lazily from current namespace settings.
 */
package com.zoho.onprem.fw.controller.namespace.loadbalancer;

import com.zoho.onprem.fw.controller.ControllerService;
import com.zoho.onprem.fw.controller.namespace.settings.ColDBNamespaceSettings;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.controller.settings.ControllerSettings;
import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.pc.common.errorcode.PCRuntimeException;
import com.zoho.onprem.fw.pc.common.errorcode.impl.PCCommonErrorCodes;
import com.zoho.onprem.fw.pc.common.loadbalancer.LoadBalancer;
import com.zoho.onprem.fw.pc.core.cache.CacheOptions;
import com.zoho.onprem.fw.pc.core.cache.PCCache;
import com.zoho.onprem.fw.pc.core.cache.PCCacheFactory;
import com.zoho.onprem.fw.pc.core.components.general.version.ServerVersionCompatibilityManager;
import com.zoho.onprem.fw.pc.core.loadbalancer.LoadBalancerFactory;
import com.zoho.onprem.fw.pc.core.loadbalancer.LoadBalancerType;
import com.zoho.onprem.fw.pc.error.ControllerErrorCodes;
import com.zoho.onprem.fw.pc.resource.DefaultResourceManager;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;

import java.util.Arrays;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class ColDBLoadBalancerImpl extends DefaultResourceManager<PCCache<Long, LoadBalancer<Long>>> implements ColDBLoadBalancer {

    private static final Logger LOGGER = Logger.getLogger(ColDBLoadBalancerImpl.class.getName());

    private static final ColDBLoadBalancerImpl INSTANCE = new ColDBLoadBalancerImpl();

    /**
     * Maps namespace id to its balancer. It is also the monitor for building, so a build blocks
     * misses for every namespace, not just one.
     */
    private final PCCache<Long, LoadBalancer<Long>> loadBalancerCache;

    private ColDBLoadBalancerImpl() {
        super("COLDB_NODE_LOAD_BALANCER");

        // Entries are set to expire after 120, in the unit CacheOptions uses. After that, the next
        // lookup rebuilds the balancer from settings, which also restores nodes removed by
        // getNodeId.
        CacheOptions cacheOptions = CacheOptions.builder()
                .expireAfter(120)
                .build();
        this.loadBalancerCache = PCCacheFactory.getOrCreateInMemoryCache("COLDB_NODE_LOAD_BALANCER", cacheOptions);
    }

    @Nullable
    @Override
    public ControllerNode getControllerNode(@Nonnull Long namespaceId) {
        // The unlocked read serves cache hits. The second read inside the lock stops two threads
        // that missed together from each building and storing a balancer.
        LoadBalancer<Long> loadBalancer = NullSafeExecutor.orElseGet(getResource().get(namespaceId), () -> {
            synchronized (loadBalancerCache) {
                return NullSafeExecutor.orElseGet(getResource().get(namespaceId), () -> {
                    LoadBalancer<Long> lbFromDB = getLoadBalancer(namespaceId);
                    getResource().put(namespaceId, lbFromDB);
                    return lbFromDB;
                });
            }
        });
        // A node id from getNodeId is mapped to its ControllerNode; if none results, null is
        // returned.
        return NullSafeExecutor.tryGet(getNodeId(loadBalancer), nodeId -> ControllerSettings.getInstance().getControllerNode(nodeId))
                .orElse(null);
    }

    private Long getNodeId(LoadBalancer<Long> loadBalancer) {
        try {
            // The loop ends only by returning a node id or by an exception from the balancer or
            // the settings lookups.
            while (true) {
                Long nodeId = loadBalancer.getNextEl();
                ControllerNode controllerNode = ControllerSettings.getInstance().getControllerNode(nodeId);
                if (ServerVersionCompatibilityManager.getInstance().isCompatible(ControllerService.SERVER_TYPE, controllerNode.getVersion()) && controllerNode.isReachable()) {
                    // A usable primary node is skipped while the balancer holds more than one
                    // node. With {primary P, A}, P is skipped and A is returned. With A
                    // unreachable, A is removed, the size drops to 1, and P is returned.
                    if (controllerNode.isPrimaryNode() && loadBalancer.size() != 1) {
                        continue;
                    }
                    return nodeId;
                }
                // This removes the node from the cached balancer itself, so it stays excluded for
                // this namespace until the cache entry is rebuilt.
                loadBalancer.removeEl(nodeId);
            }
        } catch (Exception e) {
            // The balancer's not-added-yet error code becomes NO_REACHABLE_NODES_AVAILABLE. Any
            // other exception is rethrown unchanged.
            if (e instanceof PCRuntimeException pcRuntimeException && pcRuntimeException.getErrorCode() == PCCommonErrorCodes.LB_ELEMENT_IS_NOT_ADDED_YET.getErrorCode()) {
                throw ControllerErrorCodes.NO_REACHABLE_NODES_AVAILABLE.getRuntimeError("No reachable nodes available in load balancer");
            }
            throw e;
        }
    }

    private LoadBalancer<Long> getLoadBalancer(Long namespaceId) {
        return CodeBlockExecutor.getWithUncheckedException(() -> {

            LoadBalancer<Long> loadBalancer = LoadBalancerFactory.createAppLevelLoadBalancer(LoadBalancerType.ROUND_ROBIN);
            // Node ids are read from namespace settings only when the balancer is built. Later
            // association changes apply after expiry or a cache clear.
            Collection<Long> nodes = ColDBNamespaceSettings.getInstance().getAssociatedNodeIdsByNamespaceId(namespaceId);
            loadBalancer.addAllEl(nodes);

            LOGGER.log(Level.INFO, "[PC] Added nodes with ids :: {0} where namespace with id :: {1} is associated to Load balancer", new Object[]{Arrays.toString(nodes.toArray()), namespaceId});

            return loadBalancer;
        });
    }

    @Nonnull
    @Override
    protected ThrowableBlockExecutor getResourceLoader() {
        // A reload only empties the cache. Each namespace's balancer is rebuilt on its next
        // getControllerNode call.
        return loadBalancerCache::clear;
    }

    @Nonnull
    @Override
    protected PCCache<Long, LoadBalancer<Long>> getCachedResource() {
        return loadBalancerCache;
    }

    public static ColDBLoadBalancerImpl INSTANCE() {
        return INSTANCE;
    }
}
