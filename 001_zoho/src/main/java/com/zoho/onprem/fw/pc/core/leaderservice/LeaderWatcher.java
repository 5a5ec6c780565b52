/*
 * Runs a periodic leadership check for this node against the shared leader record. run() must be
 * called first: it calls init(), which records the node id and the leader it currently knows, and
 * registers the node as an election participant if it isn't one yet. Each tick refreshes
 * leaderRecord, restarts the process if this primary app is not seen as leader, and then branches.
 * A leader hands leadership to the highest ranked valid participant. A follower reports leader
 * changes and, once the leader's lease has lapsed, promotes itself if it ranks first. Each
 * successful promotion ends in a process restart.
 */
package com.zoho.onprem.fw.pc.core.leaderservice;

import com.adventnet.tools.prevalent.ConsoleOut;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCRequest;
import com.zoho.onprem.fw.pc.core.components.grpc.util.GrpcUtil;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.components.multiapp.clientserver.PCRequestDispatcher;
import com.zoho.onprem.fw.pc.core.leaderservice.config.leader.LeaderRecord;
import com.zoho.onprem.fw.pc.core.leaderservice.config.participant.ElectionParticipant;
import com.zoho.onprem.fw.pc.core.leaderservice.config.participant.ElectionParticipantService;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lombok.Builder;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * Built only through the generated builder. leaderConfig and leaseManager must be supplied,
 * because init() reads both before anything is scheduled.
 */
@Builder(builderClassName = "LeaderWatcherBuilder")
public class LeaderWatcher {

    private final static Logger LOGGER = Logger.getLogger(LeaderWatcher.class.getName());

    /**
     * Created by run(); volatile so a reader on another thread sees the scheduler once it is
     * assigned.
     */
    private volatile ScheduledExecutorService watchScheduler;
    /**
     * Snapshot of the leader record, taken at the start of each tick; childNodeActionImpl uses it
     * for its lease check.
     */
    private LeaderRecord leaderRecord;
    private Long currNodeId;
    private Long nodeType;
    private boolean isNodeRegistered;
    private LeaseManager leaseManager;
    private LeaderConfig leaderConfig;
    /**
     * Leader id this node last reacted to. It is compared with the stored record each tick to
     * detect a leader change, and is only moved forward after the listener has run.
     */
    private Long localLeaderId;

    /**
     * Any failure here, such as a lookup or registration error, is logged and rethrown unchecked,
     * so run() exits before any scheduler is created.
     */
    private void init() {
        try {
            this.currNodeId = this.leaderConfig.nodeIdentityProvider.getCurrentNodeId();
            this.localLeaderId = LeaderElectionAPI.getINSTANCE().getCurrentLeaderRecord().getLeaderNodeId();
            this.isNodeRegistered = ElectionParticipantService.INSTANCE()
                    .findByNodeId(this.leaderConfig.nodeIdentityProvider.getCurrentNodeId())
                    .isPresent();

            if (!this.isNodeRegistered) {
                // Registration here never removes a stale row (false), and the provider's Integer
                // priority is unboxed to int.
                this.leaseManager.registerParticipant(this.leaderConfig.nodeIdentityProvider.getCurrentNodePriority(), false);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Exception while initialising leaderwatcher {0}", new Object[]{ex});
            throw new RuntimeException(ex);
        }
    }

    public void run() {
        init();
        // The constants are in seconds and are turned into milliseconds, e.g. "30" becomes 30000.
        // A value that isn't a whole number makes parseLong throw.
        long initialDelayMs = Long.parseLong(LEConstants.getValue("PREFERRED_LEADER_CHECK_INITIAL_DELAY_SECONDS")) * 1000L;
        long checkIntervalMs = Long.parseLong(LEConstants.getValue("PREFERRED_LEADER_CHECK_INTERVAL_SECONDS")) * 1000L;
        // The thread is a daemon, so the watcher never keeps the JVM alive on its own.
        watchScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "LeaderWatcherSchedulerThread");
            t.setDaemon(true);
            return t;
        });

        // Fixed rate: a tick is due every interval after the initial delay, measured from when
        // each tick is scheduled to start.
        watchScheduler.scheduleAtFixedRate(this::startWatcher, initialDelayMs, checkIntervalMs, TimeUnit.MILLISECONDS);

    }

    /**
     * Catches everything because an exception escaping a scheduleAtFixedRate task would cancel all
     * later runs. Failures from the branch methods, which rethrow unchecked, end up here as a
     * single log line.
     */
    private void startWatcher() {
        try {
            LOGGER.log(Level.INFO, "[PC][SCHEDULER][LEADERELECTION]  Leader watcher triggered. Current node ID: {0}", this.currNodeId);
            // Refreshed before any branch so the follower's lease check sees this tick's leader.
            this.leaderRecord = LeaderElectionAPI.getINSTANCE().getCurrentLeaderRecord();

            checkForDuplicateLeader();

            if (LeaderElectionAPI.getINSTANCE().isCurrentNodeLeader(this.currNodeId, this.nodeType)) {
                leaderNodeActionImpl();
            } else {
                childNodeActionImpl();
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "[PC][SCHEDULER][LEADERELECTION] Exception occurred in LeaderWatcher: {0}", ex.getMessage());
        }
    }

    private void checkForDuplicateLeader() {
        // Restarts only when this app is the primary one and the election system does not report
        // its node id, with type 2, as leader. A non-primary app never restarts here.
        if (PCAppDistribution.INSTANCE().isPrimaryApp() && !LeaderElectionAPI.getINSTANCE().isCurrentNodeLeader(PCAppDistribution.INSTANCE().getNodeId(), 2L)) {
            LOGGER.log(Level.SEVERE, "[PC][SCHEDULER][LEADERELECTION] Duplicate leader detected. Current node {0} is marked as leader but not recognized as leader in the election system.", this.currNodeId);
            ConsoleOut.println("[PC][SCHEDULER][LEADERELECTION] Duplicate leader detected. Current node " + this.currNodeId + " is marked as leader but not recognized as leader in the election system. Restarting the instance.");
            WrapperManager.restart();
        }
    }

    private void leaderNodeActionImpl() {
        try {
            // Fetched and logged even when a later guard returns early. The list is ordered so
            // that index 0 is the node to promote.
            List<ElectionParticipant> sorted = ElectionParticipantService.INSTANCE()
                    .getValidParticipantsSorted(LeaderElectionUtils.INSTANCE().getDBTimeMillis());

            LOGGER.log(Level.INFO, "[PC][SCHEDULER][LEADERELECTION] Valid participants for promotion check: {0}",
                    new Object[]{sorted.stream().map(ElectionParticipant::getNodeId).collect(Collectors.toList())});

            Long highestRankedNodeId = sorted.isEmpty() ? null : sorted.get(0).getNodeId();

            // The guards run in this order: restart-later flag, no valid participants, this node
            // already ranks first, transition in progress. Any of them leaves leadership unchanged
            // for this tick.
            if (LeaderElectionAPI.getINSTANCE().isRestartLater()) {
                LOGGER.log(Level.INFO, "[PC][SCHEDULER][LEADERELECTION] Preferred leader restart later flag is enabled. Skipping promotion check for node {0}", this.currNodeId);
                return;
            }
            if (highestRankedNodeId == null) {
                LOGGER.log(Level.INFO, "[PC][SCHEDULER][LEADERELECTION] No valid participants found for promotion. Current node {0} will remain leader.", this.currNodeId);
                return;
            }

            if (this.currNodeId.equals(highestRankedNodeId)) {
                LOGGER.log(Level.INFO, "[PC][SCHEDULER][LEADERELECTION] Current node {0} is the highest ranked node. No leader change needed.", this.currNodeId);
                return;
            }
            if(LeaderElectionAPI.getINSTANCE().isInTransition()) {
                LOGGER.log(Level.INFO, "[PC][SCHEDULER][LEADERELECTION] Leader is currently in transition. Skipping promotion for node {0}", this.currNodeId);
                return;
            }

            // With sorted ids [7, 3, 5] and this node 3, the target is 7. If the stored leader
            // then reads 7, this node restarts. sendPromotionRequest swallows its own errors, so a
            // failed send just leaves the leader unchanged and is retried on the next tick.
            sendPromotionRequest(highestRankedNodeId);

            if (LeaderElectionAPI.getINSTANCE().getCurrentLeaderRecord().getLeaderNodeId().equals(highestRankedNodeId)) {
                LOGGER.log(Level.INFO, "[PC][SCHEDULER][LEADERELECTION] Successfully promoted node {0} to leader.", LeaderElectionUtils.getNodeNameFromId(highestRankedNodeId));
                ConsoleOut.println("[PC][SCHEDULER][LEADERELECTION] Successfully promoted node " + LeaderElectionUtils.getNodeNameFromId(highestRankedNodeId) + " to leader. Restarting the instance");
                WrapperManager.restart();
            }

        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "[PC][SCHEDULER][LEADERELECTION] Exception occurred while performing leader node action: {0}", ex.getMessage());
            throw new RuntimeException(ex);
        }
    }

    /**
     * Handles a node that is not leader. It first reports a leader change, then takes over only if
     * the recorded leader's lease has lapsed and this node ranks first.
     */
    private void childNodeActionImpl() {
        try {
            Long newLeaderId = LeaderElectionAPI.getINSTANCE().getCurrentLeaderRecord().getLeaderNodeId();

            if (!this.localLeaderId.equals(newLeaderId)) {
                LOGGER.log(Level.INFO, "[PC][SCHEDULER][LEADERELECTION] Detected leader change. New leader node ID: {0}", newLeaderId);

                // Returning without updating localLeaderId keeps the change pending, so it is
                // detected again and reported on a later tick.
                if (LeaderElectionAPI.getINSTANCE().isInTransition()) {
                    LOGGER.log(Level.INFO, "[PC][SCHEDULER][LEADERELECTION] Leader is currently in transition. Skipping leader change notification for node {0}", this.currNodeId);
                    return;
                }
                this.leaderConfig.getLeaderEventListener().onLeaderChange();
                this.localLeaderId = newLeaderId;
            }

            // Uses the leader from the start of this tick, not newLeaderId. A leader whose lease
            // is still valid stops the takeover path.
            if (this.leaseManager.isLeaseValid(this.leaderRecord.getLeaderNodeId())) {
                LOGGER.log(Level.INFO, "[PC][SCHEDULER][LEADERELECTION] Current leader node {0} lease is still valid. No action needed.", this.leaderRecord.getLeaderNodeId());
                return;
            }

            List<ElectionParticipant> sorted = ElectionParticipantService.INSTANCE()
                    .getValidParticipantsSorted(LeaderElectionUtils.INSTANCE().getDBTimeMillis());

            LOGGER.log(Level.INFO, "[PC][SCHEDULER][LEADERELECTION] Valid participants for promotion check: {0}",
                    new Object[]{sorted.stream().map(ElectionParticipant::getNodeId).collect(Collectors.toList())});

            Long highestRankedNodeId = sorted.isEmpty() ? null : sorted.get(0).getNodeId();

            if (highestRankedNodeId == null) {
                LOGGER.log(Level.INFO, "[PC][SCHEDULER][LEADERELECTION] No valid participants found for promotion.", this.currNodeId);
                return;
            }

            // The identity checked here comes from PCAppDistribution, not currNodeId. Only the
            // top-ranked node promotes itself, so lower-ranked followers do nothing this tick.
            if (PCAppDistribution.INSTANCE().getNodeId().equals(highestRankedNodeId)) {
                LEReqProcessor.getINSTANCE().promoteNode();
                // The stored record is read again after promoteNode. The restart only happens if
                // it now names this node; otherwise the failure is logged and retried on the next
                // tick.
                if (LeaderElectionAPI.getINSTANCE().getCurrentLeaderRecord().getLeaderNodeId().equals(PCAppDistribution.INSTANCE().getNodeId())) {
                    LOGGER.log(Level.INFO, "[PC][SCHEDULER][LEADERELECTION] Successfully promoted node {0} to leader.", LeaderElectionUtils.getNodeNameFromId(highestRankedNodeId));
                    ConsoleOut.println("Promotion action executed locally for node. Restarting the server " + LeaderElectionUtils.getNodeNameFromId(highestRankedNodeId));
                    WrapperManager.restart();
                } else {
                    LOGGER.log(Level.INFO, "[PC][SCHEDULER][LEADERELECTION] Failed to promote node {0} to leader.", highestRankedNodeId);
                }
            }
            // Refreshes the snapshot for code that reads it before the next tick overwrites it.
            this.leaderRecord = LeaderElectionAPI.getINSTANCE().getCurrentLeaderRecord();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Promotes the target node. If the target is this node, it promotes locally and restarts.
     * Otherwise it sends a gRPC request with action "promote", packed as Any, to the service named
     * in the constants. Errors are logged and never rethrown.
     */
    private void sendPromotionRequest(Long targetNodeId) {
        try {
            LOGGER.log(Level.INFO, "[PC][SCHEDULER][LEADERELECTION] Sending promotion request to node {0} to take over leadership.", new Object[]{LeaderElectionUtils.getNodeNameFromId(targetNodeId)});

            if (PCAppDistribution.INSTANCE().getNodeId().equals(targetNodeId)) {
                LEReqProcessor.getINSTANCE().promoteNode();
                ConsoleOut.println("Promotion action executed locally for node. Restarting the server " + LeaderElectionUtils.getNodeNameFromId(targetNodeId));
                WrapperManager.restart();
            } else {
                PCRequest request = PCRequest.newBuilder()
                        .setServiceName(LEConstants.getValue("LE_GRPC_SERVICE_NAME"))
                        .putReqBody("action", GrpcUtil.packAsAny("promote"))
                        .build();


                PCRequestDispatcher.INSTANCE().sendReq(targetNodeId, request);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "[PC][SCHEDULER][LEADERELECTION] Exception occurred while sending promotion request to node {0}: {1}", new Object[]{targetNodeId, ex.getMessage()});
        }
    }
}
