/*
 * Runs this node's leader election at startup. It clears local RocksDB directories, registers a
 * request processor and may stop the process when the license is inactive or startup is past a
 * threshold. It then registers the node as a lease participant. startElection holds the election
 * lock while it decides whether a claim is needed, claims with status STARTING if so, and starts
 * lease renewal; it then marks the node as primary or follower in distribution config. A follower
 * whose leader never becomes ready runs the whole election again. The LeaseManager sits in a
 * static field for extendLeaseForRestart and getLeaseManager, which find it null until init has
 * run.
 */
package com.zoho.onprem.fw.pc.core.leaderservice;

import com.adventnet.mfw.message.Messenger;
import com.zoho.onprem.fw.customlogger.ConsoleOut;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.components.multiapp.clientserver.PCRequestDispatcher;
import com.zoho.onprem.fw.pc.core.components.multiapp.utils.CommonUtils;
import com.zoho.onprem.fw.pc.util.PCUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.tanukisoftware.wrapper.WrapperManager;

public class ElectionImpl {

    private static final Logger LOGGER = Logger.getLogger(ElectionImpl.class.getName());
    private final LeaderConfig leaderConfig;
    /**
     * Static and replaced on every init, so the static helpers see whichever instance was created
     * last.
     */
    private static LeaseManager leaseManager;
    private final ElectionStartupGates electionStartupGates = new ElectionStartupGates();


    public void initiateElection() {
        try {
            CommonUtils.deleteRocksDBDirectories(LOGGER);
            init();

            // The && short-circuits, so the readiness wait of about 30 s happens only when the
            // license is inactive.
            if (!leaderConfig.isLicenseActive && !isLeaderReady(3, 10000)) {
                LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Current node license is not active and leader is not ready. Stopping the process.");
                ConsoleOut.println("Current node license is not active and leader is not ready. Stopping the process.");
                WrapperManager.stop(0);
            }
            // Ineligible nodes return here, after init but before validateStartup and participant
            // registration.
            if (!leaderConfig.canParticipateInElection) {
                LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Current node is not eligible to participate in election. Skipping election process.");
                return;
            }
            validateStartup();
            // Registration uses the node's priority from the identity provider and must happen
            // before startElection reads lease state.
            leaseManager.registerParticipant(leaderConfig.nodeIdentityProvider.getCurrentNodePriority(), true);
            startElection();
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Exception occurred during election process: {0}", ex.getMessage());
            throw new RuntimeException("[PC][LEADERELECTION] Exception occurred during election process", ex);
        }

    }

    private void init() throws Exception {
        leaseManager = new LeaseManager(leaderConfig);
        // The processor is registered under LEADER_REQ_PROCESSOR before any election step, so
        // requests can be served while the election is running.
        PCRequestDispatcher.INSTANCE().addRequestProcessor("LEADER_REQ_PROCESSOR", LEReqProcessor.getINSTANCE());
    }

    private void validateStartup() {
        if (!LeaderElectionUtils.INSTANCE().isWithinThreshold(System.currentTimeMillis())) {
            LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Current node startup time is beyond the threshold. Stopping the process.");
            ConsoleOut.println("Current node startup time is beyond the threshold. Stopping the process.");
            WrapperManager.stop(0);
        }
    }

    private void startElection() throws Exception {
        LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Starting election process");
        // The lock is taken outside the try, so the finally block releases it only once it has
        // actually been acquired.
        ElectionCoordinator.getINSTANCE().acquireElectionLock(leaderConfig.getNodeIdentityProvider().getCurrentNodeId(),
                leaderConfig.getNodeIdentityProvider().getNodeType());
        try {
            boolean isElectionNeeded = isElectionNeeded();
            if (isElectionNeeded) {
                LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Election is needed. Attempting leadership claim.");
                // acquireLock is false because this method already holds the election lock.
                // Letting the coordinator take it again could block on the lock held here.
                ElectionCoordinator.getINSTANCE().attemptLeadershipClaim(leaderConfig.nodeIdentityProvider.getCurrentNodeId(),
                        leaderConfig.nodeIdentityProvider.getNodeType(), leaseManager.getCurrentSeqId(), LeaderStatus.STARTING, false);
            }
            // Renewal starts whether or not a claim was made, while the lock is still held.
            leaseManager.startLeaseRenewal();
        } finally {
            ElectionCoordinator.getINSTANCE().releaseElectionLock(leaderConfig.nodeIdentityProvider.getCurrentNodeId(),
                    leaderConfig.nodeIdentityProvider.getNodeType());
        }
        // Leadership is checked after the lock is released, against the record that the claim or
        // another node wrote.
        if (LeaderElectionAPI.getINSTANCE().isCurrentNodeLeader(leaderConfig.nodeIdentityProvider.getCurrentNodeId(),
                leaderConfig.nodeIdentityProvider.getNodeType())) {
            PCAppDistribution.INSTANCE().updateDistributionConfig("/node/is_cache_node", "true");
            PCAppDistribution.INSTANCE().updateDistributionConfig("/node/deployment/is_primary_app", "true");
            LeaderElectionAPI.getINSTANCE().setRestartLater(false);
            LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Current node is the leader.");
        } else {
            LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Current node is not the leader. Waiting for leader node to become ready");
            // The follower settings are written only once the leader is confirmed ready.
            if (electionStartupGates.waitForLeaderReady(leaderConfig.nodeIdentityProvider.getCurrentNodeId(), leaderConfig.nodeIdentityProvider.getNodeType())) {
                LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Leader node is ready. Current node can proceed as follower.");
                PCAppDistribution.INSTANCE().updateDistributionConfig("/node/is_cache_node", "false");
                PCAppDistribution.INSTANCE().updateDistributionConfig("/node/deployment/is_primary_app", "false");
            } else {
                // Runs the whole election again: the lock is re-acquired and the need for an
                // election is re-evaluated. The return skips the subscription below because the
                // inner call reaches it on its own path. Each failed wait adds one stack frame.
                startElection();
                return;
            }
        }

        // Each startupNotification builds a new LeaderWatcher and runs it synchronously inside the
        // callback.
        Messenger.subscribe("startupNotification", o -> {
            LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Received startup notification: {0}", (Object) o);
            LeaderWatcher.builder().leaseManager(leaseManager).leaderConfig(leaderConfig).build().run();
        }, false, null);
    }

    /**
     * An election is needed when there is no leader, or the leader's lease is invalid or not
     * advancing. Example: a leader row whose lease is valid but has not moved since the last
     * reading returns true at the third check.
     */
    private boolean isElectionNeeded() {
        if (!LeaderElectionAPI.getINSTANCE().isLeaderExists()) {
            LOGGER.log(Level.INFO, "[PC][LEADERELECTION] No leader exists. Election needed.");
            return true;
        }
        // The identity check passes nodeType 2 rather than the value from leaderConfig.
        if (!LeaderElectionAPI.getINSTANCE().isCurrentNodeLeader(PCAppDistribution.INSTANCE().getNodeId(), 2L)) {
            // Polls every 5 s while the leader is starting or restarting and the lease for this
            // node's id is still valid. An interrupt only ends the current sleep, not the loop.
            while ((LeaderElectionAPI.getINSTANCE().isLeaderRestarting() ||
                    LeaderElectionAPI.getINSTANCE().isLeaderStarting()) && leaseManager.isLeaseValid(PCAppDistribution.INSTANCE().getNodeId())) {
                LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Current leader is in transition. Waiting for it to complete.");
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Interrupted while waiting for leader transition.");
                }
            }
        }
        // The leader record is read directly here; this is reached only when a leader was found at
        // the first check.
        if (!leaseManager.isLeaseValid(LeaderElectionAPI.getINSTANCE().getCurrentLeaderRecord().getLeaderNodeId())) {
            LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Current leader's lease is not valid. election needed.");
            return true;
        }
        if (!leaseManager.isLeaseAdvancing(LeaderElectionAPI.getINSTANCE().getCurrentLeaderRecord().getLeaderNodeId())) {
            LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Current leader's lease is not advancing. election needed.");
            return true;
        }
        LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Current leader's lease is still valid. No election needed.");
        return false;
    }

    /**
     * Sleeps 20 s only when a leader exists, it is another node, and its lease is no longer valid;
     * otherwise it returns at once.
     */
    private void waitForHigherRankedNode() throws InterruptedException {
        if (!LeaderElectionAPI.getINSTANCE().isLeaderExists()) {
            LOGGER.log(Level.INFO, "[PC][LEADERELECTION] No leader exists. Proceeding with election process.");
            return;
        }
        if (leaderConfig.nodeIdentityProvider.getCurrentNodeId()
                .equals(LeaderElectionAPI.getINSTANCE().getCurrentLeaderRecord().getLeaderNodeId())) {
            LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Current node is the leader. No need to wait for higher ranked node.");
            return;
        }
        if (leaseManager.isLeaseValid(LeaderElectionAPI.getINSTANCE().getCurrentLeaderRecord().getLeaderNodeId())) {
            LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Current leader's lease is still valid");
            return;
        }
        LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Waiting for higher ranked node to take over leadership.");
        Thread.sleep(20000);

    }

    /**
     * Also sleeps after the last failed attempt. With 3 attempts and 10000 ms this gives three
     * checks and up to 30 s of sleep before returning false.
     */
    private boolean isLeaderReady(int maxAttempts, long retryDelayMillis) throws InterruptedException {
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            ConsoleOut.println("Checking if leader is ready. Attempt " + attempt + " of " + maxAttempts);
            LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Checking if leader is ready. Attempt {0} of {1}",
                    new Object[]{attempt, maxAttempts});
            if (LeaderElectionAPI.getINSTANCE().isLeaderExists() && leaseManager
                    .isLeaseAdvancing(LeaderElectionAPI.getINSTANCE().getCurrentLeaderRecord().getLeaderNodeId())) {
                return true;
            }
            Thread.sleep(retryDelayMillis);
        }
        return false;
    }

    public static void extendLeaseForRestart(){
        LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Extending lease for restart. Stopping lease renewal and renewing participant lease for nodeId: {0}", PCAppDistribution.INSTANCE().getNodeId());
        ElectionImpl.getLeaseManager().stopLeaseRenewal();
        // The limit is read in minutes and converted to milliseconds; the L suffix makes the last
        // multiply long. Example: the default of 5 gives 5*60*1000 = 300000 ms.
        ElectionImpl.getLeaseManager().renewParticipantLease(PCAppDistribution.INSTANCE().getNodeId(),
                PCUtil.getConfig().getInt("leader.restarting.max.allow.time.minutes", 5) * 60 * 1000L);
    }

    public ElectionImpl(LeaderConfig leaderConfig){
        this.leaderConfig = leaderConfig;
    }

    public static LeaseManager getLeaseManager(){
        return leaseManager;
    }

}
