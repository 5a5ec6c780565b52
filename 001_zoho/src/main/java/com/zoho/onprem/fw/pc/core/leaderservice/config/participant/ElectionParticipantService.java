/*
 * Reads and changes ElectionParticipant rows through one entity manager owned by a process-wide
 * singleton. Every lookup loads all rows and filters in memory. getValidParticipantsSorted keeps
 * rows whose lease is ahead of a caller-supplied database time and whose node is ACTIVE, ordered
 * by priority. removeStaleParticipant and updateParticipantStatus both find their row through
 * findByNodeId and log failures at WARNING instead of throwing, so callers never see those errors.
 */
package com.zoho.onprem.fw.pc.core.leaderservice.config.participant;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.common.component.task.monitor.NodeStatus;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeNonCacheableService;
import com.zoho.onprem.fw.pc.core.entity.PCEntityManagerFactory;
import com.zoho.onprem.fw.pc.core.leaderservice.LeaderStatus;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class ElectionParticipantService {

    private static final Logger LOGGER = Logger.getLogger(ElectionParticipantService.class.getName());
    private final EntityManager<Long, ElectionParticipant> entityManager;
    private static final ElectionParticipantService INSTANCE = new ElectionParticipantService();

    private ElectionParticipantService() {
        entityManager = PCEntityManagerFactory.createNonCacheableEntityManager(ElectionParticipant.class);
    }

    public EntityManager<Long, ElectionParticipant> getEntityManager() {
        return entityManager;
    }

    /**
     * Returns valid participants sorted by priority (ascending).
     * A participant is valid when its lease_expiry is after DB current time
     * and its node status is ACTIVE.
     */
    public List<ElectionParticipant> getValidParticipantsSorted(long dbNowMillis) throws Exception {
        // Loads every row and compares with the caller's database time; the test is strict, so a
        // lease of 1000 against a time of 1000 is already expired.
        return entityManager.getAll().stream()
                .filter(p -> p.getLeaseExpiry() > dbNowMillis)
                .filter(electionParticipant -> {
                    try {
                        Long nodeId = electionParticipant.getNodeId();
                        // Any exception from fetching the node or reading its status lands in the
                        // catch below and drops only this row, not the whole result.
                        PCAppNode appNode = PCAppNodeNonCacheableService.INSTANCE().getEntityManager().getOrThrow(nodeId);
                        return appNode.getNodeStatus().getStatusCode() == NodeStatus.ACTIVE.getStatusCode();
                    } catch (Exception ex) {
                        LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Failed to get valid participants sorted {0}", new Object[]{ex});
                        return false;
                    }
                })
                .sorted(Comparator.comparingInt(ElectionParticipant::getPriority))
                .collect(Collectors.toList());
    }

    /**
     * Linear scan over all rows; if a node has several rows, only the first in getAll's order is
     * returned.
     */
    public Optional<ElectionParticipant> findByNodeId(Long nodeId) throws Exception {
        return entityManager.getAll().stream()
                .filter(p -> p.getNodeId().equals(nodeId))
                .findFirst();
    }

    /**
     * Deletes at most one row, the one findByNodeId picks; failures in the lookup or the delete
     * are logged and swallowed, so the row can remain.
     */
    public void removeStaleParticipant(Long nodeId) {
        try {
            findByNodeId(nodeId).ifPresent(p -> {
                try {
                    entityManager.delete(p.getSeqId());
                    LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Removed stale participant row for node {0} (seqId={1})",
                            new Object[]{nodeId, p.getSeqId()});
                } catch (Exception e1) {
                    LOGGER.log(Level.WARNING, "[PC][LEADERELECTION] Failed to remove stale participant for node {0}: {1}",
                            new Object[]{nodeId, e1.getMessage()});
                }
            });
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[PC][LEADERELECTION] Error looking up stale participant for node {0}: {1}",
                    new Object[]{nodeId, e.getMessage()});
        }
    }

    /**
     * Updates the participant status in DB for the current node.
     */
    public void updateParticipantStatus(LeaderStatus newStatus) {
        // Always acts on the row of the node this process runs as; if that node has no row,
        // nothing is written or logged.
        long nodeId = PCAppDistribution.INSTANCE().getNodeId();
        try {
            findByNodeId(nodeId).ifPresent(p -> {
                try {
                    // Stores LeaderStatus.getCode, not the enum name, in STATUS.
                    p.setStatus(newStatus.getCode());
                    entityManager.update(p);
                    LOGGER.log(Level.INFO,
                            "[PC][LEADERELECTION] Updated participant status for node {0} to {1}",
                            new Object[]{nodeId, newStatus});
                } catch (Exception e1) {
                    LOGGER.log(Level.WARNING,
                            "[PC][LEADERELECTION] Failed to update participant status for node {0}: {1}",
                            new Object[]{nodeId, e1.getMessage()});
                }
            });
        } catch (Exception e) {
            LOGGER.log(Level.WARNING,
                    "[PC][LEADERELECTION] Error looking up participant for node {0}: {1}",
                    new Object[]{nodeId, e.getMessage()});
        }
    }

    /**
     * Eagerly created, so every caller shares the same entity manager.
     */
    public static ElectionParticipantService INSTANCE() {
        return INSTANCE;
    }
}
