/*
 * Writes migration lifecycle events to the migration log. Start, completion and failure carry the
 * time of day, and phase start and end carry the phase name. Blank log lines frame each event so
 * it stands apart. Progress updates produce no output.
 */
package com.zoho.onprem.fw.pc.core.components.rdb.failover.migration;

import com.zoho.onprem.fw.pc.core.components.rdb.failover.migration.interfaces.MigrationProgressListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConsoleProgressListener implements MigrationProgressListener {

    private static final Logger LOGGER =
            MigrationLogger.getInstance().getLogger(ConsoleProgressListener.class.getName());
    /**
     * Formats the time of day only, as 24-hour hours:minutes:seconds, without the date.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    @Override
    public void onMigrationStarted(String migrationId) {
        LOGGER.log(Level.INFO,""); // Empty line
        LOGGER.log(Level.INFO,"Migration Started");
        LOGGER.log(Level.INFO,"Started at: {0}", new Object[]{timeFormat.format(new Date())});
        LOGGER.log(Level.INFO,""); // Empty line
    }

    @Override
    public void onPhaseStarted(String phaseName, String description) {

        // The description parameter is not logged; only the phase name is.
        LOGGER.log(Level.INFO,""); // Empty line
        LOGGER.log(Level.INFO,"Phase: {0}", new Object[]{phaseName});
        LOGGER.log(Level.INFO,"");
    }

    /**
     * Progress messages and percentages are dropped.
     */
    @Override
    public void onProgressUpdate(String message, double progressPercentage) {
    }

    @Override
    public void onPhaseCompleted(String phaseName) {
        LOGGER.log(Level.INFO,"");
        LOGGER.log(Level.INFO,"Phase completed: {0}", new Object[]{phaseName});
        LOGGER.log(Level.INFO,"");
    }

    @Override
    public void onMigrationCompleted(String migrationId, String summaryReportPath) {
        // The summary report path is not written to the log.
        LOGGER.log(Level.INFO,"");// Empty line
        LOGGER.log(Level.INFO,"Migration completed successfully!");
        LOGGER.log(Level.INFO,"Completed at: {0}", new Object[]{timeFormat.format(new Date())});
        LOGGER.log(Level.INFO,""); // Empty line
    }

    @Override
    public void onMigrationFailed(String migrationId, Exception error) {
        LOGGER.log(Level.INFO,"");
        LOGGER.log(Level.INFO,"Migration failed: {0}", new Object[]{migrationId});
        // Passing the exception as the parameter attaches its stack trace to the record; the
        // failure is logged at INFO level, like the other events.
        LOGGER.log(Level.INFO,"Error: ", error);
        LOGGER.log(Level.INFO,"Failed at: {0}", new Object[]{timeFormat.format(new Date())});
        LOGGER.log(Level.INFO,"");
    }
}
