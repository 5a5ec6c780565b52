package com.zoho.onprem.fw.pc.common.filesync.dfs.config;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.EntityManagerConfig;
import com.zoho.onprem.fw.entity.cache.CacheAdapter;
import com.zoho.onprem.fw.pc.common.component.config.NodeConfigManagerFactory;
import com.zoho.onprem.fw.pc.core.cache.PCCache;
import com.zoho.onprem.fw.pc.core.cache.PCCacheFactory;
import com.zoho.onprem.fw.pc.core.components.general.config.DefaultNodeService;
import com.zoho.onprem.fw.pc.core.components.general.config.NodeReachabilityChecker;
import com.zoho.onprem.fw.pc.core.components.general.config.NodeStatusChecker;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.components.multiapp.ReplStatus;
import com.zoho.onprem.fw.pc.core.entity.cache.CacheAdapterFactory;
import com.zoho.onprem.fw.pc.core.leaderservice.LeaderElectionUtils;

import java.util.Optional;

import javax.annotation.Nonnull;

public class DFSNodeService extends DefaultNodeService<DFSNode>
{

    /**
     * Built at class load, which creates the shared node cache. The static INSTANCE() method
     * returns this same object.
     */
    public static final DFSNodeService INSTANCE = new DFSNodeService();
    private final EntityManager<Long, DFSNode> entityManager;

    private DFSNodeService()
    {
        // Cached centrally and persisted under this cache name; DFSEntityManager reads the same
        // entity type without a cache.
        PCCache<Long, DFSNode> pcCache = PCCacheFactory.getOrCreateCentralisedPersistableCache("DFS_NODE_CACHE", Long.class, DFSNode.class);
        CacheAdapter<Long, DFSNode> cacheAdapter = CacheAdapterFactory.createCacheAdapter(pcCache);
        EntityManagerConfig<Long, DFSNode> config = EntityManagerConfig.<Long, DFSNode>builder().entityClass(DFSNode.class).build();
        this.entityManager = NodeConfigManagerFactory.createNodeConfigManager(cacheAdapter, config);

    }

    @Override
    public @Nonnull EntityManager<Long, DFSNode> getNodeConfigManager()
    {
        return this.entityManager;
    }

    @Override
    public @Nonnull NodeReachabilityChecker<DFSNode> getNodeReachabilityChecker()
    {
        // Reachability checks are not available for DFS nodes, so any caller of this gets an
        // exception.
        throw new UnsupportedOperationException();
    }

    @Override
    public @Nonnull NodeStatusChecker<DFSNode> getNodeStatusChecker()
    {
        // Status checks are not available for DFS nodes either.
        throw new UnsupportedOperationException();
    }

    /**
     * Updates the DFS node replication status.
     * <p>
     * If a DFS node exists, its replication status is updated.
     * If no replication status record exists, a new one is created.
     * </p>
     *
     * @param attemptedTime The timestamp when the last synchronization was attempted; null keeps the existing value
     *                      (or uses the current DB time for a new record)
     * @param successTime The timestamp when the last synchronization was successful; null keeps the existing value
     *                    (or 0 for a new record)
     * @param replStatus The new replication status of the DFS node
     * @throws RuntimeException if the update fails
     */
    public void updateStatus(Long attemptedTime, Long successTime, ReplStatus replStatus) {
        try {
            // Does nothing when no node exists. When several exist, only one arbitrary node is
            // updated.
            Optional<DFSNode> optNode = entityManager.getAll().stream().findAny();
            if (optNode.isPresent()) {
                DFSNode dfsNode = optNode.get();
                if (dfsNode.getPcDfsReplicationStatus() == null) {
                    // A new record defaults the attempted time to the current DB time and the
                    // success time to 0.
                    dfsNode.setPcDfsReplicationStatus(PCDfsReplicationStatus.builder()
                            .replicationStatus(replStatus.getStatus())
                            .lastAttemptedTime(attemptedTime == null ? LeaderElectionUtils.INSTANCE().getDBTimeMillis() : attemptedTime)
                            .lastSuccessTime(successTime == null ? 0L : successTime)
                            .updatedBy(PCAppDistribution.INSTANCE().getNodeId())
                            .build());
                } else {
                    // A null replStatus fails here or above, and the failure surfaces as a
                    // RuntimeException.
                    dfsNode.getPcDfsReplicationStatus().setReplicationStatus(replStatus.getStatus());
                    if (attemptedTime != null) {
                        dfsNode.getPcDfsReplicationStatus().setLastAttemptedTime(attemptedTime);
                    }
                    if (successTime != null) {
                        dfsNode.getPcDfsReplicationStatus().setLastSuccessTime(successTime);
                    }
                    dfsNode.getPcDfsReplicationStatus().setUpdatedBy(PCAppDistribution.INSTANCE().getNodeId());
                }
                // The update cascades to the replication status through the node's join.
                entityManager.update(dfsNode);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    public static DFSNodeService INSTANCE()
    {
        return INSTANCE;
    }
}
