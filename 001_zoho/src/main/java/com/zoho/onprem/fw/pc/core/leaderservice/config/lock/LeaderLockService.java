package com.zoho.onprem.fw.pc.core.leaderservice.config.lock;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.core.entity.PCEntityManagerFactory;
import com.zoho.onprem.fw.pc.core.leaderservice.LeaderElectionUtils;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Database-backed lock shared by the nodes, stored as rows of {@code LeaderLockDetails}.
 *
 * <p>The holder is the node whose row has the smallest {@code NODE_ID}. Rows whose
 * {@code LAST_UPDATED_TIME} is older than the expiry window (measured against DB time)
 * are treated as expired and removed.
 */
public class LeaderLockService {

    private static final Logger LOGGER = Logger.getLogger(LeaderLockService.class.getName());

    /** Default lock expiry window: 3 minutes. */
    public static final long DEFAULT_LOCK_EXPIRY_MILLIS = TimeUnit.MINUTES.toMillis(3);

    private static final long DEFAULT_WAIT_POLL_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(5);

    private static final LeaderLockService INSTANCE = new LeaderLockService();

    private final EntityManager<Long, LeaderLock> entityManager;

    private LeaderLockService() {
        // Lock rows are changed by other nodes, so reads go through a non-cacheable manager rather
        // than a cached copy.
        this.entityManager = PCEntityManagerFactory.createNonCacheableEntityManager(LeaderLock.class);
    }

    public EntityManager<Long, LeaderLock> getEntityManager() {
        return entityManager;
    }

    // ─────────────── Lock acquisition / release ───────────────

    /**
     * Returns the current lock holder, defined as the row with the smallest
     * {@code NODE_ID}, or {@link Optional#empty()} if no rows exist or the read fails.
     *
     * @return the holding node, derived from the smallest {@code NODE_ID} row
     */
    public Optional<LeaderLock> getCurrentHolder() {
        try {
            // Any read error, including a row whose NODE_ID cannot be unboxed for the comparison,
            // is reported as no holder.
            return entityManager.getAll().stream().min(Comparator.comparingLong(LeaderLock::getNodeId));
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[PC][LEADERELECTION] Error reading lock holder: {0}", e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Attempts to acquire (or confirm) the lock once.
     *
     * <p>Expired rows are removed first. If this node already has a row for the node type,
     * its {@code LAST_UPDATED_TIME} is refreshed; if another node's row exists, the attempt
     * fails; otherwise a new row is inserted. The outcome is then decided by
     * {@link #resolveHolderAfterWrite(Long, Long)}.
     *
     * @return {@code true} if this node holds the lock after the attempt
     */
    public boolean tryAcquireLock(Long nodeId,Long nodeType, long lockExpiryMillis) {
        try {
            // Step 0: prune any expired lock rows so a stale row cannot block this
            // acquire attempt.
            removeExpiredLock(lockExpiryMillis);

            // DB time is used for every stamp and age check so all nodes measure against one
            // clock.
            long dbNow = LeaderElectionUtils.INSTANCE().getDBTimeMillis();

            List<LeaderLock> rows = entityManager.getAllByCriteria(new Criteria(Column.getColumn("LeaderLockDetails", "NODE_TYPE"), nodeType, QueryConstants.EQUAL));
            Optional<LeaderLock> mine = rows.stream()
                    .filter(r -> nodeId.equals(r.getNodeId()))
                    .findFirst();

            if (mine.isPresent()) {
                // Already holder: bump UpdatedTime as a heartbeat.
                refreshMyRow(nodeId, mine.get().getLastUpdatedTime(), dbNow);
                // The holder is re-checked after the refresh because a smaller NODE_ID may have
                // been inserted since the read.
                return resolveHolderAfterWrite(nodeId, nodeType);
            }

            // No row for us. If anyone else's row exists, the lock is held — wait.
            if (!rows.isEmpty()) {
                LOGGER.log(Level.INFO,"[PC][LEADERELECTION] Lock currently held; node {0} will wait. holder={1}",
                        new Object[]{
                                nodeId,
                                rows.stream().min(Comparator.comparingLong(LeaderLock::getNodeId)).map(LeaderLock::getNodeId).orElse(null)
                        }
                );
                // This returns without writing, so a waiting node leaves no row that could outrank
                // the current holder.
                return false;
            }

            // No rows for this node type: try to insert. Insert collisions are non-fatal —
            // the resolve step below determines who actually won.
            try {
                LeaderLock row = LeaderLock.builder()
                        .nodeId(nodeId)
                        .nodeType(nodeType)
                        .lastUpdatedTime(dbNow)
                        .build();
                // Two nodes can both reach this insert when the table is empty. For example, with
                // nodes 3 and 7, both rows land; node 7 then sees 3 as the minimum, deletes its
                // own row and returns false, while node 3 returns true.
                entityManager.save(row);
            } catch (Exception e) {
                // A failed insert is not treated as a loss; the re-read below still decides the
                // outcome.
                LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Insert collision while acquiring lock for node {0}: {1}", new Object[]{nodeId, e.getMessage()});
                // fall through to resolve
            }
            return resolveHolderAfterWrite(nodeId, nodeType);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[PC][LEADERELECTION] tryAcquireLock failed for node {0}: {1}", new Object[]{nodeId, e.getMessage()});
            return false;
        }
    }

    /**
     * Polls {@link #tryAcquireLock} until it succeeds or the wait times out,
     * using default expiry ({@link #DEFAULT_LOCK_EXPIRY_MILLIS}) and poll
     * ({@link #DEFAULT_WAIT_POLL_INTERVAL_MILLIS}) values.
     *
     * @return {@code true} if the lock was acquired within {@code maxWaitMillis}; {@code false} on timeout
     */
    public boolean acquireLockBlocking(Long nodeId, Long nodeType, long maxWaitMillis) {
        return acquireLockBlocking(nodeId, nodeType,maxWaitMillis, DEFAULT_LOCK_EXPIRY_MILLIS, DEFAULT_WAIT_POLL_INTERVAL_MILLIS);
    }

    /**
     * Variant of {@link #acquireLockBlocking(Long, Long, long)} that lets callers override the lock-staleness threshold and the poll interval.
     *
     * <p>The deadline of this wait is tracked against DB time. Each iteration
     * also calls {@link #removeExpiredLock(long)} with the supplied {@code lockExpiryMillis}
     * before retrying the acquire. Whenever the observed holder or its update time changes,
     * the wait window starts again.
     *
     * @param maxWaitMillis           maximum time to wait; {@code <=0} means wait without limit
     * @param lockExpiryMillis        staleness threshold handed to {@link #removeExpiredLock(long)}
     * @param pollIntervalMillis      sleep between attempts
     * @return {@code true} if acquired within the window; {@code false} on timeout
     */
    public boolean acquireLockBlocking(Long nodeId, Long nodeType, long maxWaitMillis,long lockExpiryMillis, long pollIntervalMillis) {
        long startedAt = LeaderElectionUtils.INSTANCE().getDBTimeMillis();
        Long observedHolder = null; Long observedHolderUpdatedTime = null;
        int attempt = 0;
        while (true) {
            attempt++;
            if (tryAcquireLock(nodeId, nodeType,lockExpiryMillis)) {
                LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Node {0} acquired startup lock (attempt {1}).", new Object[]{nodeId, attempt});
                return true;
            }

            // Sweep any stale holder row before the next attempt.
            removeExpiredLock(lockExpiryMillis);

            Optional<LeaderLock> holderRow = getCurrentHolder();
            Long currentHolder = holderRow.map(LeaderLock::getNodeId).orElse(null);
            Long currentHolderUpdatedTime = holderRow.map(LeaderLock::getLastUpdatedTime).orElse(null);

            // Holder-change detection (first observation is not a "change" — just
            // record it). When the holder or its update time changes, restart the wait window.
            boolean firstObservation = observedHolder == null && observedHolderUpdatedTime == null;
            // When no row exists, both observed values stay null and the next poll counts as a
            // first observation again. So a table that stays empty never triggers a reset.
            boolean holderChanged = !firstObservation
                    && (!safeEquals(observedHolder, currentHolder)
                        || !safeEquals(observedHolderUpdatedTime, currentHolderUpdatedTime));
            if (holderChanged) {
                LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Node {0}: lock transitioned (prevHolder={1}, newHolder={2}). Resetting wait window.", new Object[]{nodeId, observedHolder, (currentHolder)});
                // Any change in the holder's NODE_ID or LAST_UPDATED_TIME restarts the window, so
                // a holder that keeps heartbeating can keep this node waiting past maxWaitMillis.
                // The timeout only fires once the observed holder row stays unchanged for the
                // whole window.
                startedAt = LeaderElectionUtils.INSTANCE().getDBTimeMillis();
            }
            observedHolder = (currentHolder);
            observedHolderUpdatedTime = (currentHolderUpdatedTime);

            long dbNow = LeaderElectionUtils.INSTANCE().getDBTimeMillis();
            // A maxWaitMillis of zero or less skips this check, so the loop only ends on
            // acquisition. Both sides of the subtraction are DB times, so differing local clocks
            // do not shift the deadline.
            if (maxWaitMillis > 0 && (dbNow - startedAt) >= maxWaitMillis) {
                LOGGER.log(Level.WARNING, "[PC][LEADERELECTION] Node {0} timed out waiting for startup lock after {1} ms.", new Object[]{nodeId, maxWaitMillis});
                return false;
            }

            sleepQuietly(pollIntervalMillis);
            if (Thread.currentThread().isInterrupted()) {
                LOGGER.log(Level.WARNING, "[PC][LEADERELECTION] Node {0} interrupted while waiting for startup lock.", nodeId);
                return false;
            }
        }
    }

    /**
     * Releases the calling node's own lock row so other nodes can claim the lock via
     * {@link #tryAcquireLock}. No-op if no row exists for this nodeId.
     *
     * @return {@code true} if a row was deleted
     */
    public boolean releaseLock(Long nodeId) {
        try {
            int rowsAffected = entityManager.deleteByQuery(deleteQuery -> deleteQuery.setCriteria(buildNodeCriteria(nodeId)));
            // true only when at least one row matched this NODE_ID.
            if (rowsAffected > 0) {
                LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Lock released by node {0}.", nodeId);
                return true;
            }
            LOGGER.log(Level.INFO, "[PC][LEADERELECTION] releaseLock: no row present for node {0}; nothing to release.", nodeId);
            return false;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[PC][LEADERELECTION] releaseLock failed for node {0}: {1}", new Object[]{nodeId, e.getMessage()});
            return false;
        }
    }

    /**
     * Compares the age of a lock row's {@code LAST_UPDATED_TIME}, measured against DB time,
     * to {@code lockExpiryMillis}.
     *
     * @param lock current lock row (may be null)
     * @param lockExpiryMillis max allowed age when a row exists
     * @return {@code true} if the row is missing, has a null UpdatedTime,
     *         or is at least as old as the threshold; {@code false} otherwise
     */
    public boolean isLockExpired(LeaderLock lock , long lockExpiryMillis  ) {
        // A missing row or a row without an update time is treated as expired, so callers may
        // claim the lock.
        if (lock == null || lock.getLastUpdatedTime() == null) {
            return true;
        }

        long dbNow = LeaderElectionUtils.INSTANCE().getDBTimeMillis();

        // The boundary counts as expired: stamped at 1000 with now at 181000, age is 180000 and
        // meets the default 3-minute threshold.
        return (dbNow - lock.getLastUpdatedTime()) >= lockExpiryMillis;
    }

    /**
     * Convenience overload using {@link #DEFAULT_LOCK_EXPIRY_MILLIS}.
     */
    public boolean isLockExpired(LeaderLock lock) {
        return isLockExpired(lock, DEFAULT_LOCK_EXPIRY_MILLIS);
    }

    /**
     * Removes every lock row whose {@code LAST_UPDATED_TIME} is at least
     * {@code lockExpiryMillis} old. Each delete also matches the observed update time,
     * so a row refreshed in the meantime is kept.
     *
     * @return the number of rows removed
     */
    public int removeExpiredLock(long lockExpiryMillis) {
        try {
            long dbNow = LeaderElectionUtils.INSTANCE().getDBTimeMillis();
            List<LeaderLock> all = entityManager.getAll();

            int removed = 0;

            for (LeaderLock row : all) {

                // Rows with a null LAST_UPDATED_TIME are never removed by this sweep, even though
                // isLockExpired treats them as expired.
                if (row.getLastUpdatedTime() == null) {
                    continue;
                }

                long age = dbNow - row.getLastUpdatedTime();

                if (age >= lockExpiryMillis) {

                    Long staleNodeId = row.getNodeId();
                    Long staleUpdatedTime = row.getLastUpdatedTime();

                    // The delete also matches the LAST_UPDATED_TIME read above. If the owner
                    // refreshed the row in between, nothing matches, affected is 0, and the row
                    // survives.
                    int affected = entityManager.deleteByQuery(deleteQuery ->
                            deleteQuery.setCriteria(
                                    buildNodeAndUpdatedTimeCriteria(
                                            staleNodeId,
                                            staleUpdatedTime
                                    )
                            )
                    );

                    if (affected > 0) {
                        removed += affected;
                        LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Removed expired lock row for node {0}.", staleNodeId);
                    }
                }
            }

            return removed;

        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[PC][LEADERELECTION] removeExpiredLock failed: {0}", e.getMessage());
            return 0;
        }
    }

    /**
     * See {@link #removeExpiredLock(long)}; uses {@link #DEFAULT_LOCK_EXPIRY_MILLIS}.
     */
    public int removeExpiredLock() {
        return removeExpiredLock(DEFAULT_LOCK_EXPIRY_MILLIS);
    }


    // ─────────────── Internal helpers ───────────────


    /**
     * Heartbeat refresh of an already-owned lock row: a single UPDATE that stamps
     * {@code LAST_UPDATED_TIME=dbNow}, only if the row still carries the expected
     * update time.
     */
    private void refreshMyRow(Long nodeId, Long expectedUpdatedTime, long dbNow) {
        try {
            entityManager.updateByQuery(updateQuery -> {
                updateQuery.setUpdateColumn("LAST_UPDATED_TIME",dbNow);
                // Matching the previously read time makes the refresh a compare-and-set: if the
                // row was removed or re-stamped meanwhile, nothing is updated and the following
                // resolve decides.
                updateQuery.setCriteria(buildNodeAndUpdatedTimeCriteria(nodeId, expectedUpdatedTime));
            });
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Refresh of own lock row failed for node {0}: {1}", new Object[]{nodeId, e.getMessage()});
        }
    }

    /**
     * After a write attempt, re-read the table and decide whether this node is the
     * elected holder under deterministic-smallest-{@code NODE_ID} semantics.
     *
     * <p>If a different node wins the race, the loser's row is removed
     * so the table does not keep more than one holder candidate.
     */
    private boolean resolveHolderAfterWrite(Long nodeId, Long nodeType) {
        try {
            // Only rows of this node type are read, matching the acquire step.
            Criteria typeCriteria = new Criteria(Column.getColumn("LeaderLockDetails", "NODE_TYPE"), nodeType, QueryConstants.EQUAL);
            List<LeaderLock> rows = entityManager.getAllByCriteria(typeCriteria);
            Optional<LeaderLock> head = rows.stream()
                    .min(Comparator.comparingLong(LeaderLock::getNodeId));
            if (head.isPresent() && nodeId.equals(head.get().getNodeId())) {
                return true;
            }
            // If our row exists but is not the smallest, we lost the race — clean up.
            boolean iAmInTable = rows.stream().anyMatch(r -> nodeId.equals(r.getNodeId()));
            if (iAmInTable) {
                // The delete removes only this node's row for this node type.
                entityManager.deleteByQuery(deleteQuery -> deleteQuery.setCriteria(buildNodeCriteria(nodeId).and(typeCriteria)));
                LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Node {0} lost acquire race to node {1}; row removed.", new Object[]{nodeId, head.map(LeaderLock::getNodeId).orElse(null)});
            }
            return false;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[PC][LEADERELECTION] resolveHolderAfterWrite failed for node {0}: {1}", new Object[]{nodeId, e.getMessage()});
            return false;
        }
    }



    private Criteria buildNodeCriteria(Long nodeId) {
        return new Criteria(Column.getColumn("LeaderLockDetails", "NODE_ID"), nodeId, QueryConstants.EQUAL);
    }

    private Criteria buildNodeAndUpdatedTimeCriteria(Long nodeId, Long updatedTime) {
        // Paired with the NODE_ID match so a delete or update only touches the exact row version
        // that was read.
        Criteria updatedTimeCriteria = new Criteria(Column.getColumn("LeaderLockDetails", "LAST_UPDATED_TIME"), updatedTime, QueryConstants.EQUAL);
        return buildNodeCriteria(nodeId).and(updatedTimeCriteria);
    }

    private static boolean safeEquals(Long a, Long b) {
        // Null-safe, since the holder and its time are null whenever the table is empty.
        return a == null ? b == null : a.equals(b);
    }

    private void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller can still see it; the wait loop then
            // stops polling.
            Thread.currentThread().interrupt();
        }
    }
    

    public static LeaderLockService INSTANCE() {
        return INSTANCE;
    }
}
