/*
 * Keeps this node's election participant row alive with a lease expiry measured on the database
 * clock. registerParticipant inserts the row and reads back its seqId. startLeaseRenewal then
 * extends the expiry to dbNow plus the lease duration on every interval, starting at once.
 * Consecutive renewal failures are counted, and from the threshold onward each further failure
 * runs the expiry callback until a success resets the count. isLeaseValid and isLeaseAdvancing let
 * callers judge whether a given node is still alive.
 */
package com.zoho.onprem.fw.pc.core.leaderservice;

import com.zoho.onprem.fw.pc.core.leaderservice.config.participant.ElectionParticipant;
import com.zoho.onprem.fw.pc.core.leaderservice.config.participant.ElectionParticipantService;

import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LeaseManager {

    private static final Logger LOGGER = Logger.getLogger(LeaseManager.class.getName());

    /**
     * All three settings come from the constants in seconds, e.g. a lease of 30 becomes 30000 ms.
     */
    private final long leaseDurationMs;
    private final long renewalIntervalMs;
    private final int failureThreshold;

    private volatile ScheduledExecutorService renewalScheduler;
    /**
     * Shared between the renewal thread and its callers; it is reset to 0 on each successful
     * renewal.
     */
    private final AtomicInteger consecutiveFailures = new AtomicInteger(0);
    private volatile Long currentSeqId;
    private volatile Runnable onLeaseExpiredCallback;
    private LeaderConfig leaderConfig;
    private final Long thisNodeId;


    public LeaseManager(LeaderConfig leaderConfig) {
        this.leaseDurationMs = Long.parseLong(LEConstants.getValue("LEASE_DURATION_SECONDS")) * 1000;
        this.renewalIntervalMs = Long.parseLong(LEConstants.getValue("LEASE_RENEWAL_INTERVAL_SECONDS")) * 1000;
        this.failureThreshold = Integer.parseInt(LEConstants.getValue("LEASE_RENEWAL_FAILURE_THRESHOLD"));
        this.leaderConfig = leaderConfig;
        this.thisNodeId = leaderConfig.nodeIdentityProvider.getCurrentNodeId();
    }

    /**
     * When removeStaleParticipant is true, the old row for this node is removed before the insert.
     * The new row starts in the STARTING status with zeroed heartbeat fields. With dbNow 1000000
     * and a 30000 ms lease, leaseExpiry is 1030000.
     */
    public void registerParticipant(int priority, boolean removeStaleParticipant) throws Exception {
        if (removeStaleParticipant) {
            ElectionParticipantService.INSTANCE().removeStaleParticipant(this.thisNodeId);
        }

        long dbNow = LeaderElectionUtils.INSTANCE().getDBTimeMillis();

        ElectionParticipant participant = ElectionParticipant.builder()
                .nodeId(this.thisNodeId)
                .priority(priority)
                .leaseExpiry(dbNow + leaseDurationMs)
                .status(LeaderStatus.STARTING.getCode())
                .heartBeatCounter(0L)
                .heartBeatUpdatedTime(0L)
                .createdAt(dbNow)
                .build();

        // The insert does not return the seqId, so the row is read back by node id. If that read
        // finds nothing, an IllegalStateException is thrown and currentSeqId stays unchanged.
        ElectionParticipantService.INSTANCE().getEntityManager().add(participant);

        // Fetch back once to get the auto-generated seqId
        ElectionParticipant registered = ElectionParticipantService.INSTANCE()
                .findByNodeId(this.thisNodeId)
                .orElseThrow(() -> new IllegalStateException("Failed to register participant for node " + this.thisNodeId));

        this.currentSeqId = registered.getSeqId();
        LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Registered as participant: nodeId={0}, seqId={1}, priority={2}, leaseExpiry={3}",
                new Object[]{this.thisNodeId, this.currentSeqId, priority, registered.getLeaseExpiry()});
    }

    /**
     * A second call while a scheduler exists does nothing. The first renewal runs immediately,
     * because the initial delay is 0.
     */
    public void startLeaseRenewal() {
        if (renewalScheduler != null) {
            return;
        }

        renewalScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "LeaseRenewalThread");
            t.setDaemon(true);
            return t;
        });

        renewalScheduler.scheduleAtFixedRate(
                this::renewLease,
                0,
                renewalIntervalMs,
                TimeUnit.MILLISECONDS
        );

        LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Lease renewal scheduler started (interval={0}ms)", renewalIntervalMs);
    }

    public void stopLeaseRenewal() {
        // Copied to a local variable so the whole shutdown works on one instance even if the field
        // changes.
        ScheduledExecutorService current = renewalScheduler;
        if (current == null) {
            return;
        }

        current.shutdown();

        try {
            // Waits up to 5 seconds for a running renewal to finish, then interrupts it with
            // shutdownNow.
            if (!current.awaitTermination(5, TimeUnit.SECONDS)) {
                current.shutdownNow();
            }
        } catch (InterruptedException e) {
            current.shutdownNow();
            // Restores the interrupt flag that awaitTermination cleared, so the caller can still
            // see it.
            Thread.currentThread().interrupt();
        }

        // Clearing the field lets a later startLeaseRenewal create a fresh scheduler.
        renewalScheduler = null;
        LOGGER.info("[PC][LEADERELECTION] Lease renewal scheduler stopped");
    }

    /**
     * Both a false result and an unexpected exception count as one failure, and any success resets
     * the streak to 0.
     */
    private void renewLease() {
        try {

            boolean participantRenewed = renewParticipantLease(this.thisNodeId);
            if (participantRenewed) {
                consecutiveFailures.set(0);
            } else {
                handleRenewalFailure();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[PC][LEADERELECTION] Unexpected error in lease renewal", e);
            handleRenewalFailure();
        }
    }

    private boolean renewParticipantLease(Long nodeId) {
        return renewParticipantLease(nodeId, leaseDurationMs);
    }

    /**
     * Public, so a caller can extend any node's lease with its own duration. A missing row, or any
     * error while reading or updating, returns false instead of throwing.
     */
    public boolean renewParticipantLease(Long nodeId, long leaseDurationMs) {
        try {
            long dbNow = LeaderElectionUtils.INSTANCE().getDBTimeMillis();

            Optional<ElectionParticipant> opt = ElectionParticipantService.INSTANCE().findByNodeId(nodeId);
            if (opt.isEmpty()) return false;

            ElectionParticipant p = opt.get();
            p.setLeaseExpiry(dbNow + leaseDurationMs);

            ElectionParticipantService.INSTANCE().getEntityManager().update(p);
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[PC][LEADERELECTION] Participant lease renewal failed for node {0}: {1}",
                    new Object[]{nodeId, e.getMessage()});
            return false;
        }
    }

    private void handleRenewalFailure() {
        int failures = consecutiveFailures.incrementAndGet();
        LOGGER.log(Level.WARNING, "[PC][LEADERELECTION] Lease renewal failure count: {0}/{1}",
                new Object[]{failures, failureThreshold});

        // With a threshold of 3, failures 1 and 2 only log. Failure 3 runs the callback, and so
        // does each later failure until a renewal succeeds. A null callback means nothing happens.
        if (failures >= failureThreshold) {
            LOGGER.log(Level.SEVERE, "[PC][LEADERELECTION] Lease renewal threshold exceeded. Node must step down.");
            if (onLeaseExpiredCallback != null) {
                onLeaseExpiredCallback.run();
            }
        }
    }

    /**
     * The comparison is strict: an expiry equal to dbNow already counts as expired. A missing row
     * or a lookup error also returns false.
     */
    public boolean isLeaseValid(Long nodeId) {
        try {
            long dbNow = LeaderElectionUtils.INSTANCE().getDBTimeMillis();
            return ElectionParticipantService.INSTANCE().findByNodeId(nodeId)
                    .map(p -> p.getLeaseExpiry() > dbNow)
                    .orElse(false);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[PC][LEADERELECTION] Error checking lease validity for node {0}: {1}",
                    new Object[]{nodeId, e.getMessage()});
            return false;
        }
    }

    /**
     * Blocks the calling thread for the renewal interval plus 5 s, e.g. 15000 ms for a 10 s
     * interval. It then reports whether the expiry moved forward. A row missing on either read
     * counts as 0, so a row missing both times gives false.
     */
    public boolean isLeaseAdvancing(Long nodeId) {
        try {
            long leaseBefore = ElectionParticipantService.INSTANCE()
                    .findByNodeId(nodeId)
                    .map(ElectionParticipant::getLeaseExpiry)
                    .orElse(0L);

            long waitTime = (Long.parseLong(LEConstants.getValue("LEASE_RENEWAL_INTERVAL_SECONDS")) + 5) * 1000;
            Thread.sleep(waitTime);

            long leaseAfter = ElectionParticipantService.INSTANCE()
                    .findByNodeId(nodeId)
                    .map(ElectionParticipant::getLeaseExpiry)
                    .orElse(0L);

            boolean advancing = leaseAfter > leaseBefore;

            if (!advancing) {
                LOGGER.log(Level.WARNING, "[PC][LEADERELECTION][PreferredLeaderScheduler] Lease NOT advancing for node {0}: before={1}, after={2}",
                        new Object[]{nodeId, leaseBefore, leaseAfter});
            }

            return advancing;
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag cleared by sleep before the method falls through to
                // return false.
                Thread.currentThread().interrupt();
            }
            LOGGER.log(Level.WARNING, "[PC][LEADERELECTION][PreferredLeaderScheduler] Error checking lease advancement for node {0}: {1}",
                    new Object[]{nodeId, e.getMessage()});
            return false;
        }
    }

    public long getLeaseDurationMs() { return leaseDurationMs; }

    public long getRenewalIntervalMs() { return renewalIntervalMs; }

    public Long getCurrentSeqId() { return currentSeqId; }

    /**
     * The field is volatile, so the renewal thread sees a callback that was set from another
     * thread.
     */
    public void setOnLeaseExpiredCallback(Runnable onLeaseExpiredCallback) {
        this.onLeaseExpiredCallback = onLeaseExpiredCallback;
    }

}
