/*
 * Periodically records the primary database node's current WAL position and replication lag in an
 * audit table, using one eagerly built singleton. The first successful start() schedules run() at
 * a fixed rate on a one-thread pool. After that, start() and stop() only flip isRunning. Stopping
 * does not cancel the schedule: each later tick sees the cleared flag and returns at once. Each
 * active tick queries the replication manager service and inserts or updates the audit row keyed
 * by the primary node id.
 */
package com.zoho.onprem.fw.pc.core.components.rdb.failover;

import com.zoho.onprem.fw.pc.common.inmemory.task.InMemoryTaskExecutor;
import com.zoho.onprem.fw.pc.core.components.dbfailover.audit.DBAuditDetails;
import com.zoho.onprem.fw.pc.core.components.dbfailover.audit.DBAuditUtil;
import com.zoho.onprem.fw.pc.core.components.dbfailover.interfaces.FailOverService;
import com.zoho.onprem.fw.pc.core.components.multiapp.utils.CommonUtils;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.config.FailoverConfig;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBRepMgrAuditScheduler implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(DBRepMgrAuditScheduler.class.getName());
    private static final String TASK_POOL_NAME = "PC_DB_AUDIT_POOL";

    // Read from config, falling back to 30 seconds
    private static final int INITIAL_DELAY = FailoverConfig.getINSTANCE().getConfig().getInt("db.audit.scheduler.initial.delay", 30);
    /**
     * Both timing values are in seconds, default to 30 when their keys are absent, and are read
     * once, when the class initializes.
     */
    private static final int PERIOD = FailoverConfig.getINSTANCE().getConfig().getInt("db.audit.scheduler.period", 30);

    /**
     * Built during class initialization, so an exception from the constructor fails initialization
     * of the whole class.
     */
    public static final DBRepMgrAuditScheduler INSTANCE = new DBRepMgrAuditScheduler();

    private final FailOverService repmgrService;

    /**
     * Checked at the start of every run(); volatile so the scheduler thread sees changes made by
     * start() and stop() on other threads.
     */
    private volatile boolean isRunning = false;

    // Set once the periodic task has been scheduled; it is scheduled only once per instance.
    private volatile boolean isScheduled = false;

    private DBRepMgrAuditScheduler() {
        try {
            // Any construction failure is rethrown unchecked, because this runs inside a static
            // initializer, which cannot throw checked exceptions.
            this.repmgrService = new RepMgrService(CommonUtils.getSuperUserPass());
        } catch (Exception ex) {
            throw new RuntimeException("Failed to initialize Replication Manager Service", ex);
        }
    }

    /**
     * Starts the DB audit scheduler. Only starts if Replication Manager is installed.
     */
    public void start() {
        // Check if Replication Manager is installed
        if (!repmgrService.isInstalled()) {
            LOGGER.log(Level.INFO, "[PC][FAILOVER] Replication Manager is not installed. DB audit scheduler will not start.");
            return;
        }

        if (isRunning) {
            LOGGER.log(Level.WARNING, "[PC][FAILOVER] DB audit scheduler is already running");
            return;
        }

        // The task is still scheduled from an earlier start(), since stop() only cleared the flag,
        // so setting the flag again resumes the ticks without scheduling a second task.
        if (isScheduled) {
            this.isRunning = true;
            LOGGER.log(Level.INFO, "[PC][FAILOVER] DB audit scheduler resumed");
            return;
        }

        try {
            // Create scheduler pool with 1 thread
            InMemoryTaskExecutor.getExecutor().createSchedulerPool(TASK_POOL_NAME, 1);

            // Schedule the task with the configured initial delay and period
            InMemoryTaskExecutor.getExecutor().scheduleAtFixedRate(
                TASK_POOL_NAME,
                this,
                INITIAL_DELAY,
                PERIOD,
                TimeUnit.SECONDS
            );

            // Both flags are set only after scheduling succeeds; on failure isScheduled stays
            // false, so a later start() attempts pool creation and scheduling again.
            this.isScheduled = true;
            this.isRunning = true;
            LOGGER.log(Level.INFO, "[PC][FAILOVER] DB audit scheduler started successfully. Initial delay: {0}s, Period: {1}s",
                new Object[]{INITIAL_DELAY, PERIOD});

        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[PC][FAILOVER] Failed to start DB audit scheduler", e);
            this.isRunning = false;
        }
    }

    /**
     * Stops the DB audit scheduler.
     */
    public void stop() {
        if (!isRunning) {
            LOGGER.log(Level.WARNING, "[PC][FAILOVER] DB audit scheduler is not running");
            return;
        }

        // The scheduled task keeps firing every PERIOD seconds, but run() now returns immediately
        // on each tick.
        this.isRunning = false;
        LOGGER.log(Level.INFO, "[PC][FAILOVER] DB audit scheduler stopped");
    }

    @Override
    public void run() {
        if (!isRunning) {
            return;
        }

        try {
            LOGGER.log(Level.FINE, "[PC][FAILOVER] Executing DB audit scheduler task");

            // Get current WAL LSN and replication lag
            String currentWALSN = repmgrService.getCurrentWALSN();
            long lagBytes = repmgrService.getReplicationLagInBytes();
            long lagSeconds = -1;

            long primaryNodeId = repmgrService.getPrimaryNodeId();

            // Insert or update audit table with current WAL LSN and lag
            var auditDetails = DBAuditUtil.getNonCacheableEntityManager().get(primaryNodeId).orElse(DBAuditDetails.builder().id(primaryNodeId).build());

            // The stored WAL position and lag come from fresh service calls, so they can differ
            // from currentWALSN and lagBytes above, which are the values logged and tested against
            // the threshold.
            auditDetails.setNodeName(repmgrService.getNodeName(primaryNodeId));
            auditDetails.setCurrentWalLsn(repmgrService.getCurrentWALSN());
            auditDetails.setDataLagBytes(repmgrService.getReplicationLagInBytes());

            // A second lookup chooses update or insert; createdTime is set only when the row is
            // first added, while updatedTime is refreshed on every tick.
            if (DBAuditUtil.getNonCacheableEntityManager().get(primaryNodeId).isPresent()) {
                auditDetails.setUpdatedTime(System.currentTimeMillis());
                DBAuditUtil.getNonCacheableEntityManager().update((auditDetails));
            } else {
                auditDetails.setCreatedTime(System.currentTimeMillis());
                auditDetails.setUpdatedTime(System.currentTimeMillis());
                DBAuditUtil.getNonCacheableEntityManager().add(auditDetails);
            }

            LOGGER.log(Level.FINE, "[PC][FAILOVER] Audit table updated successfully. WAL LSN: {0}, Lag: {1} bytes, {2} seconds",
                new Object[]{currentWALSN, lagBytes, lagSeconds});

            // Log warning if lag exceeds 100MB
            if (lagBytes > 0 && lagBytes > 100 * 1024 * 1024) {
                // The threshold is 100 * 1024 * 1024 = 104,857,600 bytes, and the test is strict,
                // so a lag of exactly that value logs no warning.
                LOGGER.log(Level.WARNING, "[PC][FAILOVER] High replication lag detected: {0} bytes", lagBytes);
            }

        } catch (Exception e) {
            // Exceptions are logged here and not rethrown, so a failing tick returns normally and
            // leaves isRunning unchanged.
            LOGGER.log(Level.WARNING, "[PC][FAILOVER] Error executing DB audit scheduler task", e);
        }
    }

    public static DBRepMgrAuditScheduler getINSTANCE() {
        return INSTANCE;
    }

    public boolean isRunning() {
        return isRunning;
    }

}
