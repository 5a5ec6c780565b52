package com.zoho.onprem.fw.pc.common.filesync.pclocaldfs;

import com.adventnet.db.api.RelationalAPI;
import com.zoho.onprem.fw.pc.common.inmemory.task.InMemoryTaskExecutor;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scheduler for periodic cleanup of file manifest records from the database
*/
public class FileManifestCleanupScheduler implements Runnable {
    
    private static final AtomicBoolean IS_SCHEDULED = new AtomicBoolean(false);
    private static volatile ScheduledFuture<?> scheduledTask;
    private static final Logger LOGGER = Logger.getLogger(FileManifestCleanupScheduler.class.getName());
    
    // Cleanup interval in minutes
    private static final long CLEANUP_INTERVAL_MINUTES = 2;
    
    // Tracks when vacuum last ran
    private static final long VACUUM_INTERVAL_MINUTES = 5; // Run vacuum every 5 minutes
    private long lastVacuumTime = 0;
    
    @Override
    public void run() {
        // Everything is caught so no exception escapes run. In a ScheduledExecutorService, an
        // exception escaping a fixed-rate task stops all its later runs.
        try {
            LOGGER.log(Level.INFO, "[PC][MANIFEST] Starting file manifest cleanup process...");
            
            // Clean up completed replications from manifest (handles all cleanup logic internally)
            FileManifestManager.INSTANCE().cleanupCompletedReplications();
            
            // Run VACUUM FULL only periodically (not every time)
            long currentTime = System.currentTimeMillis();
            // The first run always vacuums because lastVacuumTime starts at 0. With 2-minute runs
            // and a strict 5-minute threshold, later vacuums come every third run, 6 minutes
            // apart.
            if (currentTime - lastVacuumTime > TimeUnit.MINUTES.toMillis(VACUUM_INTERVAL_MINUTES)) {
                runVacuum();
                // The time is recorded even if the vacuum failed, because runVacuum logs its own
                // errors and returns normally. A failed vacuum therefore waits the full interval.
                lastVacuumTime = currentTime;
            }
            
            LOGGER.log(Level.INFO, "[PC][MANIFEST] File manifest cleanup process completed");
            
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[PC][MANIFEST] Error during file manifest cleanup process", e);
        }
    }

    private void runVacuum(){
        try {
            LOGGER.log(Level.INFO, "[PC][MANIFEST] Starting vacuum operation for file content table...");
            // VACUUM FULL rewrites the table to give back space left by deleted content rows. It
            // holds an exclusive lock on the table while it runs.
            RelationalAPI.getInstance().execute("VACUUM FULL FileManifest");
            LOGGER.log(Level.INFO, "[PC][MANIFEST] Vacuum operation completed");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[PC][MANIFEST] Error during vacuum operation", e);
        }
    }
    /**
     * Schedule the cleanup task to run periodically
     */
    public synchronized void schedule() {
        // The flag is static, so only one schedule call succeeds across all scheduler instances.
        // getAndSet makes the check and the set a single step.
        if (!IS_SCHEDULED.getAndSet(true)) {
            // The first run happens one interval after scheduling, not immediately.
            scheduledTask = InMemoryTaskExecutor.getExecutor().scheduleAtFixedRate(this, CLEANUP_INTERVAL_MINUTES, CLEANUP_INTERVAL_MINUTES, TimeUnit.MINUTES);
            LOGGER.log(Level.INFO, "[PC][MANIFEST] File manifest cleanup scheduler started");
        } else {
            LOGGER.log(Level.WARNING, "[PC][MANIFEST] File manifest cleanup scheduler is already scheduled");
        }
    }
    
    /**
     * Stop the cleanup scheduler
     */
    public synchronized void stop() {
        // The periodic task is cancelled so a later schedule() call starts a single new task.
        if (IS_SCHEDULED.getAndSet(false)) {
            // The scheduled flag is reset and the submitted task is cancelled; a run in progress finishes
            ScheduledFuture<?> task = scheduledTask;
            scheduledTask = null;
            if (task != null) {
                task.cancel(false);
            }
            LOGGER.log(Level.INFO, "[PC][MANIFEST] File manifest cleanup scheduler stopped");
        }
    }
}
