package com.zoho.onprem.fw.pc.core.leaderservice.config.leader;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.core.entity.PCEntityManagerFactory;
import com.zoho.onprem.fw.pc.core.leaderservice.LeaderStatus;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Service for managing the singleton leader record in the database.
 * Provides leader record queries and status updates.
 */
public class LeaderRecordService {

    private static final Logger LOGGER = Logger.getLogger(LeaderRecordService.class.getName());
    private static final LeaderRecordService INSTANCE = new LeaderRecordService();

    private final EntityManager<Integer, LeaderRecord> entityManager;

    private LeaderRecordService() {
        this.entityManager = PCEntityManagerFactory.createNonCacheableEntityManager(LeaderRecord.class);
    }

    public EntityManager<Integer, LeaderRecord> getEntityManager() {
        return entityManager;
    }

    /**
     * Gets the current leader record from the database.
     *
     * @return Optional containing the leader record if exists
     */
    public Optional<LeaderRecord> getCurrentLeaderRecord() {
        // Any read failure collapses to empty, so callers cannot tell a missing row from a
        // database error.
        try {
            return entityManager.get(1);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[PC][LEADERELECTION] Error reading leader record: {0}", e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Updates the leader status in the database with optimistic locking.
     * Uses versioning and ensures only the current leader can update.
     *
     * @param requestingNodeId The node ID making the status update request
     * @param status           The leader status to set
     * @return true if update was successful, false on failure
     */
    public boolean updateLeaderStatus(Long requestingNodeId, LeaderStatus status) {
        try {
            Optional<LeaderRecord> recordOpt = entityManager.get(1);
            if (recordOpt.isEmpty()) {
                return false;
            }

            LeaderRecord record = recordOpt.get();
            // A null stored leader id throws here and ends in the catch block. A null requesting
            // id simply fails the check.
            if (!record.getLeaderNodeId().equals(requestingNodeId)) {
                LOGGER.log(Level.WARNING, "[PC][LEADERELECTION] Cannot update leader status: node {0} is not the current leader (leader={1})",
                        new Object[]{requestingNodeId, record.getLeaderNodeId()});
                return false;
            }

            // Unboxing; a null VERSION throws and the method returns false.
            long currentVersion = record.getVersion();
            // Only LEADER_STATUS is written and VERSION is left unchanged. The ID, VERSION and
            // leader-node criteria make the write miss if another node changed the row after the
            // read above.
            int updatedRows = entityManager.updateByQuery(query -> {
                query.setUpdateColumn("LEADER_STATUS", status.getCode());
                query.setCriteria(buildLeaderNodeCriteria(requestingNodeId, currentVersion));
            });

            // Zero rows means the row no longer matched the values read above, meaning leadership
            // or version moved on.
            if (updatedRows > 0) {
                LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Updated leader status to {0} for node {1}",
                        new Object[]{status, requestingNodeId});
                return true;
            } else {
                LOGGER.log(Level.WARNING, "[PC][LEADERELECTION] Leader status update failed (version conflict) for node {0}", requestingNodeId);
                return false;
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[PC][LEADERELECTION] Failed to update leader status for node {0}: {1}",
                    new Object[]{requestingNodeId, e.getMessage()});
            return false;
        }
    }

    /**
     * Builds criteria for optimistic locking on the leader record version.
     *
     * @param expectedVersion The expected version for optimistic locking
     * @return Criteria with id=1 and version comparison
     */
    private Criteria buildVersionCriteria(long expectedVersion) {
        // ID is fixed at 1, matching the singleton row key used by get(1) and the entity default.
        Criteria idCriteria = new Criteria(
                Column.getColumn("LeaderRecord", "ID"),
                1,
                QueryConstants.EQUAL
        );
        Criteria versionCriteria = new Criteria(
                Column.getColumn("LeaderRecord", "VERSION"),
                expectedVersion,
                QueryConstants.EQUAL
        );
        return idCriteria.and(versionCriteria);
    }

    /**
     * Builds criteria for optimistic locking on the leader record version and node id.
     * Uses version + nodeId + id to ensure only the current leader can update the status.
     *
     * @param expectedNodeId  The expected leader node id for optimistic locking
     * @param expectedVersion The expected version for optimistic locking
     * @return Criteria with id=1, version, and nodeId comparison
     */
    private Criteria buildLeaderNodeCriteria(Long expectedNodeId, long expectedVersion) {
        Criteria nodeIdCriteria = new Criteria(
                Column.getColumn("LeaderRecord", "LEADER_NODE_ID"),
                expectedNodeId,
                QueryConstants.EQUAL
        );
        // Combined condition: ID = 1 AND VERSION = expected AND LEADER_NODE_ID = expected.
        return buildVersionCriteria(expectedVersion).and(nodeIdCriteria);
    }

    /**
     * Checks if the given leader record's status indicates readiness.
     *
     * @param record the leader record to check
     * @return true if status is READY
     */
    private boolean isReady(LeaderRecord record) {
        // A null status counts as UNKNOWN, so only an explicit READY code returns true.
        int statusCode = record.getLeaderStatus() != null ? record.getLeaderStatus() : LeaderStatus.UNKNOWN.getCode();
        return statusCode == LeaderStatus.READY.getCode();
    }

    /**
     * Gets the singleton instance.
     */
    public static LeaderRecordService INSTANCE() {
        return INSTANCE;
    }
}
