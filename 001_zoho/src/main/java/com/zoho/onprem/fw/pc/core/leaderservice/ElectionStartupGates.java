/*
 * Holds a starting node until the current leader is shown to be alive and READY, or until this
 * node turns out to be the leader itself. waitForLeaderReady runs the loop: it checks leadership
 * first, then confirms the leader is alive by reading its lease expiry twice across one renewal
 * interval, then polls the leader record until it is READY or a timeout on the database clock runs
 * out. It returns false only when the leader's lease has stopped moving, which tells the caller it
 * may try to claim leadership. sleepPoll restores any interrupt, and the polling wait then gives
 * up.
 */
package com.zoho.onprem.fw.pc.core.leaderservice;

import com.zoho.onprem.fw.pc.core.leaderservice.config.leader.LeaderRecord;
import com.zoho.onprem.fw.pc.core.leaderservice.config.leader.LeaderRecordService;
import com.zoho.onprem.fw.pc.core.leaderservice.config.participant.ElectionParticipant;
import com.zoho.onprem.fw.pc.core.leaderservice.config.participant.ElectionParticipantService;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ElectionStartupGates {

	private static final Logger LOGGER = Logger.getLogger(ElectionStartupGates.class.getName());
	private static final long POLL_INTERVAL_MS = 5_000;
	/**
	 * Read once when the class loads and converted from seconds, so 10 gives 10000 ms; a value
	 * that will not parse as a number makes class loading fail.
	 */
	private static final long RENEWAL_INTERVAL_MS = Long.parseLong(LEConstants.getValue("LEASE_RENEWAL_INTERVAL_SECONDS")) * 1000;

	/**
	 * Returns true when this node is the leader or the leader is READY, and false only when the
	 * leader's lease is not advancing; any exception is logged and rethrown wrapped in a
	 * RuntimeException.
	 */
	public boolean waitForLeaderReady(Long currNodeId, Long nodeType) {
		try {
			LeaderRecord leaderRecord;
			do {
				leaderRecord = LeaderElectionAPI.getINSTANCE().getCurrentLeaderRecord();
				if (LeaderElectionAPI.getINSTANCE().isCurrentNodeLeader(currNodeId, nodeType)) {
					LOGGER.log(Level.INFO, "[PC][LEADERELECTION] This node {0} has become the new leader", currNodeId);
					return true;
				}
				LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Verifying liveness of leader node {0}...", leaderRecord.getLeaderNodeId());
				if (!isLeaseRenewalAdvancing(leaderRecord.getLeaderNodeId())) {
					LOGGER.log(Level.WARNING, "[PC][LEADERELECTION] Leader node {0} lease is NOT advancing. Attempting claim...", leaderRecord.getLeaderNodeId());
					return false;
				}
				// After a timeout the loop runs again, so each pass costs one liveness check plus
				// up to the full starting timeout.
				if (!waitForReadyWithTimeout(leaderRecord, currNodeId)) {
					LOGGER.log(Level.WARNING, "[PC][LEADERELECTION] Leader node {0} did not become READY within timeout.", leaderRecord.getLeaderNodeId());
				} else {
					return true;
				}
			} while (!isReady(leaderRecord));
			LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Leader node {0} is active and READY", leaderRecord.getLeaderNodeId());
			return true;
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "[PC][LEADERELECTION] Exception while waiting for leader to become ready", ex);
			throw new RuntimeException(ex);
		}
	}

	private boolean waitForReadyWithTimeout(LeaderRecord leaderRecord, Long currNodeId) {
		int startingTimeoutSec = Integer.parseInt(LEConstants.getValue("LEADER_STARTING_WAIT_TIMEOUT_SECONDS"));
		// The deadline is measured on the database clock rather than the local one; with a 60
		// second setting, waitUntil is the database time now plus 60000 ms.
		long waitUntil = LeaderElectionUtils.INSTANCE().getDBTimeMillis() + startingTimeoutSec * 1000L;
		while (LeaderElectionUtils.INSTANCE().getDBTimeMillis() < waitUntil) {
			// The sleep comes before the first read, so even a leader that is already READY costs
			// one 5 second poll.
			sleepPoll(POLL_INTERVAL_MS);
			if (Thread.currentThread().isInterrupted()) {
				return false;
			}
			LeaderRecord current = LeaderRecordService.INSTANCE().getCurrentLeaderRecord().orElse(null);
			if (current == null) {
				// With no leader record left there is nothing to wait for.
				return false;
			}
			if (isCurrentNodeLeader(currNodeId)) {
				return true;
			}
			if (isReady(current)) {
				LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Leader node {0} is now READY", current.getLeaderNodeId());
				return true;
			}
			Integer currentStatus = current.getLeaderStatus();
			LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Leader node {0} is alive but not READY (status={1}). Waiting up to {2}s...", new Object[]{current.getLeaderNodeId(), currentStatus == null ? null : LeaderStatus.fromCode(currentStatus), startingTimeoutSec});
		}
		LOGGER.log(Level.WARNING, "[PC][LEADERELECTION] Timed out waiting for leader node {0} to become READY", leaderRecord.getLeaderNodeId());
		return false;
	}

	// The leader is considered alive only if its lease expiry moved forward across one renewal interval.
	private boolean isLeaseRenewalAdvancing(Long leaderNodeId) throws Exception {
		long leaseExpiryBefore = ElectionParticipantService.INSTANCE().findByNodeId(leaderNodeId)
				.map(ElectionParticipant::getLeaseExpiry).orElse(0L);
		// Waiting one renewal interval plus 5 s of slack gives a healthy leader time to renew at
		// least once between the two reads; with a 10 s interval the wait is 15 s.
		sleepPoll(RENEWAL_INTERVAL_MS + POLL_INTERVAL_MS);
		long leaseExpiryAfter = ElectionParticipantService.INSTANCE().findByNodeId(leaderNodeId)
				.map(ElectionParticipant::getLeaseExpiry).orElse(0L);
		// A missing participant row reads as 0 both times, so it counts as not advancing.
		boolean advancing = leaseExpiryAfter > leaseExpiryBefore;
		if (!advancing) {
			LOGGER.log(Level.WARNING, "[PC][LEADERELECTION] Lease NOT advancing for leader node {0}: before={1}, after={2}", new Object[]{leaderNodeId, leaseExpiryBefore, leaseExpiryAfter});
		}
		return advancing;
	}

	private boolean isCurrentNodeLeader(Long currNodeId) {
		return LeaderElectionAPI.getINSTANCE().getCurrentLeaderRecord().getLeaderNodeId().equals(currNodeId);
	}

	private boolean isReady(LeaderRecord record) {
		// A null status counts as not ready.
		return record.getLeaderStatus() != null && record.getLeaderStatus().equals(LeaderStatus.READY.getCode());
	}

	private void sleepPoll(long pollIntervalMs) {
		try {
			Thread.sleep(pollIntervalMs);
		} catch (InterruptedException e) {
			// Restoring the flag lets waitForReadyWithTimeout see the interrupt and stop.
			Thread.currentThread().interrupt();
		}
	}
}
