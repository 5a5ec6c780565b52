/*
 * Serializes leadership claims behind a cluster-wide election lock and writes the resulting leader
 * record. attemptLeadershipClaim can take the lock itself. It will not overwrite a leader whose
 * record is in STARTING or RESTARTING status; otherwise it rewrites the existing leader row or
 * inserts the first one. Callers that already hold the lock, such as ElectionImpl.startElection,
 * pass acquireLock=false so the lock is neither taken twice nor released early. On failure the
 * error is logged, the lock is released if this call took it, and the error is rethrown wrapped in
 * a RuntimeException.
 */
package com.zoho.onprem.fw.pc.core.leaderservice;

import com.zoho.onprem.fw.pc.core.leaderservice.config.leader.LeaderRecord;
import com.zoho.onprem.fw.pc.core.leaderservice.config.leader.LeaderRecordService;
import com.zoho.onprem.fw.pc.core.leaderservice.config.lock.LeaderLockService;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Responsible for coordinating election activities such as acquiring election locks,
 * attempting leadership claims, and releasing election locks. It interacts with the
 * {@link LeaderLockService} and {@link LeaderRecordService} to ensure that only one
 * node can claim leadership at a time.
 */

public class ElectionCoordinator {

    /**
     * Eager singleton, returned by getINSTANCE.
     */
    private static final ElectionCoordinator INSTANCE = new ElectionCoordinator();
    private static final Logger LOGGER = Logger.getLogger(ElectionCoordinator.class.getName());

    /**
     * Blocks until the lock is held. The lock is requested with nodeId and nodeType, but
     * releaseElectionLock releases it by nodeId alone.
     */
    public void acquireElectionLock(Long nodeId, Long nodeType) {
        // With no time limit the wait ends without the lock only when the thread is interrupted.
        if (!LeaderLockService.INSTANCE().acquireLockBlocking(nodeId, nodeType, 0L)) {
            throw new IllegalStateException("[PC][LEADERELECTION] Election lock not acquired for nodeId: " + nodeId);
        }
    }

    public void releaseElectionLock(Long nodeId, Long nodeType) {
        LeaderLockService.INSTANCE().releaseLock(nodeId);
    }

    public void attemptLeadershipClaim(Long nodeId, Long nodeType, Long seqId, LeaderStatus leaderStatus, boolean acquireLock) {
        // Set only after acquireElectionLock returns, so the catch block releases only a lock this
        // call actually holds. If acquisition itself throws, nothing is released.
        boolean lockAcquired = false;
        try {
            if (acquireLock) {
                getINSTANCE().acquireElectionLock(nodeId, nodeType);
                lockAcquired = true;
            }
            // Presence is checked first because getCurrentLeaderRecord is read directly
            // afterwards. With no record, the status guard is skipped and the claim goes ahead.
            if(LeaderElectionAPI.getINSTANCE().getCurrentLeaderRecordOpt().isPresent()) {
                LeaderRecord leaderRecord = LeaderElectionAPI.getINSTANCE().getCurrentLeaderRecord();
                // A leader that is still starting or restarting keeps its row. The claim ends
                // without writing anything, after handing back any lock taken here.
                if (leaderRecord.getLeaderStatus().equals(LeaderStatus.RESTARTING.getCode()) ||
                        leaderRecord.getLeaderStatus().equals(LeaderStatus.STARTING.getCode())) {
                    LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Current leader is in Starting / Restarting state. " +
                            "Aborting leadership claim for nodeId: {0}, nodeType: {1}", new Object[]{nodeId, nodeType});
                    if (acquireLock) {
                        getINSTANCE().releaseElectionLock(nodeId, nodeType);
                    }
                    return;
                }
            }

            // An existing row is taken over in place. Example: current version 4 gives VERSION 5,
            // LEADER_SEQ_ID resets to 1, ELECTED_AT comes from getDBTimeMillis, and LEADER_STATUS
            // is the code of the status passed in.
            if (LeaderElectionAPI.getINSTANCE().isLeaderExists()) {
                LeaderRecordService.INSTANCE().getEntityManager().updateByQuery(updateQuery -> {
                    updateQuery.setUpdateColumn("LEADER_NODE_ID", nodeId);
                    updateQuery.setUpdateColumn("LEADER_NODE_TYPE", nodeType);
                    updateQuery.setUpdateColumn("LEADER_SEQ_ID", 1L);
                    updateQuery.setUpdateColumn("VERSION", (LeaderElectionAPI.getINSTANCE().getCurrentLeaderRecord()).getVersion() + 1L);
                    updateQuery.setUpdateColumn("ELECTED_AT", LeaderElectionUtils.INSTANCE().getDBTimeMillis());
                    updateQuery.setUpdateColumn("LEADER_STATUS", leaderStatus.getCode());
                });
            } else {
                // No leader yet, so the first record is inserted with version 1 and sequence 1.
                LeaderRecord newRecord = LeaderRecord.builder()
                        .leaderNodeId(nodeId)
                        .nodeType(nodeType)
                        .leaderSeqId(1L)
                        .version(1L)
                        .electedAt(LeaderElectionUtils.INSTANCE().getDBTimeMillis()).leaderStatus(leaderStatus.getCode())
                        .build();
                LeaderRecordService.INSTANCE().getEntityManager().add(newRecord);
            }

            LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Leadership claim successful for nodeId: {0}, nodeType: {1}", new Object[]{nodeId, nodeType});

            // On the success path the lock is released only if this call took it. An exception
            // thrown before this point leaves the release to the catch block.
            if (acquireLock) {
                getINSTANCE().releaseElectionLock(nodeId, nodeType);
            }

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "[PC][LEADERELECTION] Error while attempting leadership claim for nodeId: {0}, nodeType: {1}. EX: {2}", new Object[]{nodeId, nodeType, ex.getMessage()});
            if (lockAcquired) {
                getINSTANCE().releaseElectionLock(nodeId, nodeType);
            }
            // Rethrown wrapped, after the lock has been handed back, so callers still see the
            // failure.
            throw new RuntimeException("[PC][LEADERELECTION] Error while attempting leadership claim for nodeId: " + nodeId + ", nodeType: " + nodeType, ex);
        }
    }

    public static ElectionCoordinator getINSTANCE() {
        return INSTANCE;
    }
}
