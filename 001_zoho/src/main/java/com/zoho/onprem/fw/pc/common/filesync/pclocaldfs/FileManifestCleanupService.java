/*
 * Gives the program one shared entry point for starting and stopping the periodic manifest
 * cleanup. The single instance owns one FileManifestCleanupScheduler. Start schedules it only when
 * this node is the primary app, while stop always delegates. Both methods catch and log any
 * exception instead of passing it on.
 */
package com.zoho.onprem.fw.pc.common.filesync.pclocaldfs;

import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Service for managing file manifest cleanup operations
 * Delegates cleanup calls to FileManifestCleanupScheduler
 */
public class FileManifestCleanupService {
    
    private static final Logger LOGGER = Logger.getLogger(FileManifestCleanupService.class.getName());
    
    public static final FileManifestCleanupService INSTANCE = new FileManifestCleanupService();
    
    /**
     * Created once with the singleton; its static scheduled flag makes a repeated start only log a
     * warning.
     */
    private final FileManifestCleanupScheduler cleanupScheduler = new FileManifestCleanupScheduler();
    
    private FileManifestCleanupService() {}
    
    /**
     * Start the cleanup scheduler (primary node only)
     */
    public void startCleanupScheduler() {
        try {
            if (PCAppDistribution.INSTANCE().isPrimaryApp()) {
                cleanupScheduler.schedule();
                LOGGER.log(Level.INFO, "[PC][MANIFEST] File manifest cleanup service started on primary node");
            } else {
                LOGGER.log(Level.INFO, "[PC][MANIFEST] File manifest cleanup service not started on non-primary node");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[PC][MANIFEST] Error starting file manifest cleanup service", e);
        }
    }
    
    /**
     * Stop the cleanup scheduler
     */
    public void stopCleanupScheduler() {
        try {
            // Called on every node; where nothing was scheduled, stop finds the flag unset and
            // does nothing.
            cleanupScheduler.stop();
            LOGGER.log(Level.INFO, "[PC][MANIFEST] File manifest cleanup service stopped");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[PC][MANIFEST] Error stopping file manifest cleanup service", e);
        }
    }
    
    /**
     * Get the singleton instance
     */
    public static FileManifestCleanupService INSTANCE() {
        return INSTANCE;
    }
}
