/*
 * Tracks node reachability in per-node status records kept apart from the node entity. Each record
 * is keyed by the checked node and by the ID of the application node doing the checking, taken
 * from PCAppDistribution. A record ID cache maps a node ID to its record ID, and the record entity
 * manager has its own cache; both expire after a configurable time. The first lookup or update for
 * a node creates an ACTIVE record if none exists, and each later update rewrites just its status
 * code and timestamp.
 */
package com.zoho.onprem.fw.pc.core.components.general.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataObject;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.cache.CacheAdapter;
import com.zoho.onprem.fw.pc.common.component.task.monitor.ActiveStatus;
import com.zoho.onprem.fw.pc.core.cache.CacheOptions;
import com.zoho.onprem.fw.pc.core.cache.PCCache;
import com.zoho.onprem.fw.pc.core.cache.PCCacheFactory;
import com.zoho.onprem.fw.pc.core.components.general.config.entity.NodeReachabilityStatus;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.entity.PCEntityManagerFactory;
import com.zoho.onprem.fw.pc.core.entity.cache.CacheAdapterFactory;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.util.Collection;
import java.util.Objects;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * Base checker for node reachability.
 * Extends {@link NodeHealthChecker} and manages a cache for reachability status records.
 *
 * @param <N> Node type extending {@link PCDefaultNode}
 */
public abstract class NodeReachabilityChecker<N extends PCDefaultNode> extends NodeHealthChecker<N> {

    private static final Logger					LOGGER                  		= Logger.getLogger(NodeReachabilityChecker.class.getName());

    /**
     * Built during class initialisation, so the expiry setting is read from the configuration
     * once, when the class is first used.
     */
    private static final EntityManager<Long, NodeReachabilityStatus> REACHABILITY_MANAGER = createEntityManager();
    private static final PCCache<Long, Long>    REACHABILITY_ID_CACHE   = createReachabilityIdCache();
    private static final Function<String, Column> COLUMN_GETTER          = c -> Column.getColumn("PCNodeReachabilityStatus", c);

    private static EntityManager<Long, NodeReachabilityStatus> createEntityManager() {
        CacheOptions cacheOptions = createCacheOptions();
        PCCache<Long, NodeReachabilityStatus> pcCache = PCCacheFactory.getOrCreateInMemoryCache("NODE_REACHABILITY_STATUS_CACHE", cacheOptions);
        CacheAdapter<Long, NodeReachabilityStatus> cacheAdapter = CacheAdapterFactory.createCacheAdapter(pcCache);
        return PCEntityManagerFactory.createCacheableEntityManager(cacheAdapter, NodeReachabilityStatus.class);
    }

    private static PCCache<Long, Long> createReachabilityIdCache() {
        CacheOptions cacheOptions = createCacheOptions();
        return PCCacheFactory.getOrCreateInMemoryCache("REACHABILITY_ID_CACHE", cacheOptions);
    }

    /**
     * The expiry value defaults to 20 when the key is not set and is shared by both caches.
     */
    private static CacheOptions createCacheOptions() {
        int expiryTime = PCUtil.getConfig().getInt("node.reachability.status.cache.expiry.time", 20);
        return CacheOptions.builder().expireAfter(expiryTime).build();
    }

    @Override
    protected ActiveStatus getActiveStatus(N node) {
        // Reads the node's reachability status rather than its active status, which
        // NodeStatusChecker manages instead.
        return node.getReachabilityStatus();
    }

    @Override
    protected void updateStatus(@Nonnull ActiveStatus status, @Nonnull final N node) throws Exception {
        boolean isInactive = status.equals(ActiveStatus.INACTIVE);
        // INACTIVE is logged at SEVERE, and any other status is logged as ACTIVE(1) at INFO.
        LOGGER.log(isInactive ? Level.SEVERE : Level.INFO, "Going to update reachability status for node: {0} to status: {1}", new Object[]{node.getId(), isInactive ? "INACTIVE(2)" : "ACTIVE(1)"});
        // Fetching the record first ensures a row exists; for a node never seen before this
        // inserts an ACTIVE record before the update below runs.
        NodeReachabilityStatus reachabilityStatus = getNodeReachabilityStatus(node);
        Long rId = reachabilityStatus.getId();
        // Only STATUS and STATUS_UPDATED_TIME are changed, addressed by record ID, so node ID, app
        // ID and server type stay as inserted.
        getReachabilityStatusManager().customUpdate(rId, query -> {
            UpdateQuery updateQry = (UpdateQuery) query;
            updateQry.setUpdateColumn("STATUS", status.getStatusCode());
            updateQry.setUpdateColumn("STATUS_UPDATED_TIME", System.currentTimeMillis());
        });
        LOGGER.log(isInactive ? Level.SEVERE : Level.INFO, "Updated reachability status for node: {0} to status: {1}", new Object[]{node.getId(), isInactive ? "INACTIVE(2)" : "ACTIVE(1)"});
    }

    private static EntityManager<Long, NodeReachabilityStatus> getReachabilityStatusManager() {
        return REACHABILITY_MANAGER;
    }

    static <N extends PCDefaultAppNode> Collection<NodeReachabilityStatus> getReachabilityStatusOfAllNodesByAppNode(@Nonnull N node) throws Exception {
        // The node's own ID is matched against APP_ID, so the result holds the records that app
        // node wrote for every node it checked, since getNodeReachabilityStatus stores
        // PCAppDistribution's node ID in that column.
        return getReachabilityStatusManager().getAll(() ->
            new Criteria(COLUMN_GETTER.apply("APP_ID"), node.getId(), QueryConstants.EQUAL)
        );
    }

    static <N extends PCDefaultNode> NodeReachabilityStatus getNodeReachabilityStatus(@Nonnull N node) {
        return CodeBlockExecutor.getWithUncheckedException(() -> {
            Long nodeId = node.getId();
            // On a cache hit the database query is skipped; on a miss, or once the entry expires,
            // the record ID is looked up again.
            Long rId = REACHABILITY_ID_CACHE.get(nodeId);
            if (Objects.isNull(rId)) {
                Long appId = PCAppDistribution.INSTANCE().getNodeId();
                // Only the ID column is selected, filtered on both NODE_ID and APP_ID, so each
                // checking app node has its own record for the same node.
                DataObject dataObject = getReachabilityStatusManager().customGet(query -> {
                    SelectQuery selQuery = (SelectQuery) query;
                    Criteria criteria = new Criteria(COLUMN_GETTER.apply("NODE_ID"), nodeId, QueryConstants.EQUAL).and(new Criteria(COLUMN_GETTER.apply("APP_ID"), appId, QueryConstants.EQUAL));
                    selQuery.addSelectColumn(COLUMN_GETTER.apply("ID"));
                    selQuery.setCriteria(criteria);
                });
                if (dataObject.isEmpty()) {
                    // A new record starts as ACTIVE with the current time and the node's server
                    // ID; for example, node 7 checked by app node 3 gets NODE_ID 7 and APP_ID 3.
                    NodeReachabilityStatus nodeReachabilityStatus = NodeReachabilityStatus.builder().status(ActiveStatus.ACTIVE.getStatusCode()).nodeId(nodeId).appId(appId).serverType(node.getServerType().getServerId()).statusUpdatedTime(System.currentTimeMillis()).build();
                    rId = getReachabilityStatusManager().add(nodeReachabilityStatus);
                } else {
                    rId = (Long) dataObject.getFirstValue("PCNodeReachabilityStatus", "ID");
                }
                // The cache key is the node ID alone; the app ID is not part of it.
                REACHABILITY_ID_CACHE.put(nodeId, rId);
            }
            // The full record is loaded from the entity manager after the ID has been found or
            // created.
            return getReachabilityStatusManager().getOrThrow(rId);
        });
    }

}
