package com.zoho.onprem.fw.pc.core.components.rdb.failover.migration.interfaces;

/**
 * Listener interface for tracking migration progress
 */
public interface MigrationProgressListener {
  /**
   * Called when migration starts
   */
  void onMigrationStarted(String migrationId);

  /**
   * Called when a phase starts
   */
  void onPhaseStarted(String migrationId, String phaseName);

  /**
   * Called when a phase completes
   */
  void onPhaseCompleted(String phaseName);

  /**
   * Called when migration completes
   */
  void onMigrationCompleted(String migrationId, String status);

  /**
   * Called when migration fails
   */
  void onMigrationFailed(String migrationId, Exception error);

  /**
   * Called to update overall progress
   */
  void onProgressUpdate(String phaseName, double percentComplete);

}
