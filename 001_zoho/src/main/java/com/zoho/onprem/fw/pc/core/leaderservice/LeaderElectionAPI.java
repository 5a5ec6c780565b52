/*
 * Singleton facade over leader election state. Leader queries go through LeaderRecordService and
 * test the record's integer status against LeaderStatus codes. Priority changes load PCAppNode
 * records through PCAppNodeService, write them as one bulk update, and copy each new priority onto
 * the node's ElectionParticipant record if one exists. A restart-later flag is kept in
 * PCDBSysConfig under one key: setRestartLater writes it and isRestartLater reads it back. The
 * class holds no mutable fields of its own.
 */
package com.zoho.onprem.fw.pc.core.leaderservice;

import com.zoho.onprem.fw.entity.handler.BulkUpdateHandler;
import com.zoho.onprem.fw.functions.ThrowableSupplier;
import com.zoho.onprem.fw.pc.common.globalconfig.PCDBSysConfig;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeService;
import com.zoho.onprem.fw.pc.core.leaderservice.config.leader.LeaderRecord;
import com.zoho.onprem.fw.pc.core.leaderservice.config.leader.LeaderRecordService;
import com.zoho.onprem.fw.pc.core.leaderservice.config.participant.ElectionParticipant;
import com.zoho.onprem.fw.pc.core.leaderservice.config.participant.ElectionParticipantService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public class LeaderElectionAPI {
    private static final Logger LOGGER = Logger.getLogger(LeaderElectionAPI.class.getName());

    private static final LeaderElectionAPI INSTANCE = new LeaderElectionAPI();

    public boolean isLeaderExists() {
        return LeaderRecordService.INSTANCE().getCurrentLeaderRecord().isPresent();
    }

    /**
     * The result is whether the recorded leader node ID equals currentNodeId; if no leader record
     * exists, getCurrentLeaderRecord throws NoSuchElementException.
     */
    public boolean isCurrentNodeLeader(Long currentNodeId, Long nodeType) {
        final LeaderRecord currentLeaderRecord = getCurrentLeaderRecord();
        return currentLeaderRecord.getLeaderNodeId().equals(currentNodeId);
    }

    /**
     * The status is stored as an integer code, so it is matched against RESTARTING's code (3);
     * like the other checks, this throws when no leader record exists.
     */
    public boolean isLeaderRestarting() {
        final LeaderRecord currentLeaderRecord = getCurrentLeaderRecord();
        return currentLeaderRecord.getLeaderStatus() == LeaderStatus.RESTARTING.getCode();
    }

    public boolean isLeaderStarting() {
        final LeaderRecord currentLeaderRecord = getCurrentLeaderRecord();
        // Same test as isLeaderRestarting, but against STARTING's code (2).
        return currentLeaderRecord.getLeaderStatus() == LeaderStatus.STARTING.getCode();
    }

    public Optional<LeaderRecord> getCurrentLeaderRecordOpt() {
        return LeaderRecordService.INSTANCE().getCurrentLeaderRecord();
    }

    /**
     * Unlike getCurrentLeaderRecordOpt, this throws NoSuchElementException when no leader is
     * recorded, so callers that may run before any election should use isLeaderExists or the
     * Optional variant first.
     */
    public LeaderRecord getCurrentLeaderRecord() {
        return LeaderRecordService.INSTANCE().getCurrentLeaderRecord().orElseThrow();
    }

    /**
     * Returns {@code true} when the leader is in a transition state (STARTING or RESTARTING).
     */
    public boolean isInTransition() {
        Optional<LeaderRecord> recordOpt = LeaderRecordService.INSTANCE().getCurrentLeaderRecord();
        // With no leader record there is no transition to report, so the result is false instead
        // of an exception.
        if (recordOpt.isEmpty()) {
            return false;
        }
        LeaderRecord leader = recordOpt.get();
        // A null status maps to UNKNOWN's code (6), which avoids unboxing null and makes the
        // record count as not in transition.
        int status = leader.getLeaderStatus() != null ? leader.getLeaderStatus() : LeaderStatus.UNKNOWN.getCode();
        return status == LeaderStatus.RESTARTING.getCode()
                || status == LeaderStatus.STARTING.getCode();
    }

    /**
     * Computes the next node priority: one more than the highest current priority.
     */
    public int getNextNodePriority() throws Exception {
        List<PCAppNode> appNodeList = new ArrayList<>(PCAppNodeService.INSTANCE().getNodeConfigManager().getAll());
        // Example: priorities 3, 7 and 5 give a max of 7 and a result of 8; with no nodes the
        // OptionalInt is empty, so the result is 1.
        OptionalInt maxPriorityOpt = appNodeList.stream().mapToInt(node -> node.getPcAppNodeDetails().getLeaderPriority()).max();
        return maxPriorityOpt.orElse(0) + 1;
    }

    /**
     * Checks admin opt-out: restartLater = true means do not auto-step-down leader.
     * Defaults to {@code false} when the flag cannot be read.
     */
    public boolean isRestartLater() {
        try {
            // Boolean.parseBoolean yields true only for case-insensitive "true", so null or any
            // other text also gives false; the catch only covers a failure of the config read
            // itself.
            String val = PCDBSysConfig.getINSTANCE().getSystemConfigValue("pc.leader.preferred.restart.later");
            return Boolean.parseBoolean(val);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[PC][LEADERELECTION] Failed to read restartLater flag; defaulting to false. EX: {0}", e.getMessage());
            return false;
        }
    }

    /**
     * Updates leader priorities for the given nodes and their election participant records.
     */
    public void updateNodePriorities(Map<Long, Integer> nodePriorities) throws Exception {
        List<PCAppNode> appNodeList = new ArrayList<>();
        // Nodes are collected here and written together below; a node whose lookup fails is logged
        // and left out of the batch, and the rest still get their new priority.
        nodePriorities.forEach((nodeId, priority) -> {
            try {
                PCAppNode appNode = PCAppNodeService.INSTANCE().getNodeConfigManager().get(nodeId).orElseThrow();
                appNode.getPcAppNodeDetails().setLeaderPriority(priority);
                appNodeList.add(appNode);
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "Exception while updating node priorities ", ex);
                LOGGER.log(Level.SEVERE, "[PC][LEADERELECTION] Failed to update priority for node: {0}. EX : {1}", new Object[]{nodeId, ex});
            }
        });


        // updateAll calls preUpdateAll with a supplier of node IDs; for each ID, the matching
        // ElectionParticipant gets the same priority value from nodePriorities.
        PCAppNodeService.INSTANCE.getNodeConfigManager().updateAll(appNodeList, new BulkUpdateHandler<Long>() {
            @Override
            public void preUpdateAll(@NotNull ThrowableSupplier<Set<Long>> idSetSupplier) throws Exception {

                idSetSupplier.get().forEach(addedNodeId -> {
                    try {
                        // Update the election participant's priority
                        ElectionParticipant electionParticipantRecord = ElectionParticipantService.INSTANCE().findByNodeId(addedNodeId).orElse(null);
                        // A node without a participant record gets only the node priority change.
                        if (electionParticipantRecord != null) {
                            electionParticipantRecord.setPriority(nodePriorities.get(addedNodeId));
                            LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Updating priority in election participant record for node {0} to {1}",
                                    new Object[]{addedNodeId, nodePriorities.get(addedNodeId)});
                            ElectionParticipantService.INSTANCE().getEntityManager().update(electionParticipantRecord);
                        }
                    } catch (Exception e) {
                        LOGGER.log(Level.WARNING, "[PC][LEADERELECTION] Failed to update priority in election participant record for node {0}: {1}",
                                new Object[]{addedNodeId, e.getMessage()});
                    }
                });
            }

            // The remaining callbacks are empty, so completion, success and failure of the bulk
            // update trigger no extra work here.
            @Override
            public void postUpdateAll() throws Exception {

            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onFail(@NotNull Exception exception) throws Exception {
            }
        });
    }

    /**
     * Administrative hook to defer the leader switch to a manual restart.
     * The flag is persisted via {@link PCDBSysConfig}.
     */
    public void setRestartLater(boolean restartLater) throws Exception {
        // The boolean is stored as text under the same key that isRestartLater parses, so a later
        // read sees this value.
        PCDBSysConfig.getINSTANCE().setSystemConfigValue(
                "pc.leader.preferred.restart.later",
                String.valueOf(restartLater),
                "Suppresses PreferredLeaderScheduler step-down when admin defers leader switch to a manual restart."
        );
        LOGGER.log(Level.INFO, "[PC][LEADERELECTION] PreferredLeaderScheduler restartLater flag set to {0}", restartLater);
    }

    /**
     * Returns the instance created when the class loads.
     */
    public static LeaderElectionAPI getINSTANCE() {
        return INSTANCE;
    }
}
