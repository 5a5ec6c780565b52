/*
 * Periodically replicates the configured files and folders for this node. Each run first pulls
 * shared entries from the shared node, then pushes shared non-critical entries back to it when
 * local DFS is enabled, and on a non-primary app node pulls the remaining entries from the primary
 * app node. Entries with merge rules are downloaded to a sibling ".incoming" file and merged into
 * the target. The replication status of this node is written to its stored node record, while the
 * shared node's status is tracked through DFSNodeService. schedule() submits the instance to the
 * in-memory executor at a fixed rate in minutes.
 */
package com.zoho.onprem.fw.pc.common.filesync;

import com.zoho.onprem.fw.filesync.interfaces.FileSyncInfo;
import com.zoho.onprem.fw.pc.common.errorcode.impl.PCCommonErrorCodes;
import com.zoho.onprem.fw.pc.common.filesync.dfs.config.DFSNodeService;
import com.zoho.onprem.fw.pc.common.filesync.merger.FileMergeUtil;
import com.zoho.onprem.fw.pc.common.filesync.pclocaldfs.FileSyncConfigManager;
import com.zoho.onprem.fw.pc.common.inmemory.task.InMemoryTaskExecutor;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.components.multiapp.ReplStatus;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeService;
import com.zoho.onprem.fw.pc.core.leaderservice.LeaderElectionUtils;
import com.zoho.onprem.fw.pc.util.PCUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Builder;

@Builder
public class FileSyncScheduler implements Runnable {
    private static final Logger LOGGER = Logger.getLogger(FileSyncScheduler.class.getName());
    /**
     * Read once when the class loads, so the server.home system property must be set by then,
     * since Paths.get throws on a null string; every relative sync path is resolved against this
     * directory.
     */
    private static final Path SERVER_HOME = Paths.get(System.getProperty("server.home"));
    /**
     * Entries to replicate, set through the builder; every stage walks the whole list in order.
     */
    private final List<FileSyncInfo> syncInfoList;
    /**
     * Builder defaults: the first run starts immediately and later runs follow every 2 minutes,
     * since schedule() reads both values in minutes.
     */
    @Builder.Default
    private long initialDelay = 0L;
    @Builder.Default
    private long period = 2L;
    private ScheduledFuture<?> scheduledFuture;
    private static final AtomicBoolean IS_SCHEDULED = new AtomicBoolean(false);

    @Override
    public void run() {
        // Each stage catches its own exceptions, so a shared-node failure does not stop the pull
        // from the primary node; any failure is remembered here and reported once at the end.
        boolean isExceptionThrown = false;
        try {
            // Pull runs before push, so this node takes the shared node's copies before sending
            // its own; if the pull throws, the push in this run is skipped.
            pullFromSharedNode();
            pushToSharedNode();
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "[PC][FILESYNC] Exception thrown while accessing DFS Node for file replication ", ex);
            isExceptionThrown = true;
        }

        try {
            // Only non-primary app nodes run this stage, since pullFiles fetches from the primary
            // app node.
            if (!PCAppDistribution.INSTANCE().isPrimaryApp()) {
                pullFiles();
            }
        }
        catch (Exception ex) {
            LOGGER.log(Level.INFO, "[PC][FILESYNC] File Replication Scheduler failed with exception. INFO : {0}", new Object[]{ex.getMessage()});
            isExceptionThrown = true;
        }

        // This write comes after pullFiles, so the stored status ends as FAILURE if any stage
        // failed, even when pullFiles just recorded SUCCESS; a failure to write it is only logged,
        // so run does not throw.
        if (isExceptionThrown) {
            try {
                updateSyncStatusinDB(ReplStatus.FAILURE);
            }
            catch (Exception ex) {
                LOGGER.log(Level.INFO, "[PC][FILESYNC] Failed to record file sync failure status ", ex);
            }
        }
    }

    /**
     * Push from worker/primary app node to Shared node
     */
    private void pushToSharedNode() {
        try {
            LOGGER.log(Level.INFO, "[PC][FILESYNC] Starting file sync scheduler to push files to shared node");

            // Pushing is off unless enable.pc.local.dfs is true; when off, nothing is pushed and
            // the shared node's status is not touched.
            if (!PCUtil.getConfig().getBoolean("enable.pc.local.dfs", false)) {
                return;
            }

            LOGGER.log(Level.INFO, "[PC][FILESYNC] Going to push files to shared node");
            // The shared node is marked INPROGRESS with a start time from the database clock, then
            // SUCCESS with an end time once every eligible entry has been sent.
            DFSNodeService.INSTANCE().updateStatus(LeaderElectionUtils.INSTANCE().getDBTimeMillis(), null, ReplStatus.INPROGRESS);
            for (FileSyncInfo syncInfo : syncInfoList) {
                // Only shared entries are pushed, and files that FileSyncConfigManager reports as
                // critical are not pushed.
                if (syncInfo.isShared() && !FileSyncConfigManager.INSTANCE().isCriticalFile(syncInfo.getRelativeFile())) {
                    PCGrpcFileTransfer.getInstance().transferToSharedNode(syncInfo, true);
                }
            }
            DFSNodeService.INSTANCE().updateStatus(null, LeaderElectionUtils.INSTANCE().getDBTimeMillis(), ReplStatus.SUCCESS);
            LOGGER.log(Level.INFO, "[PC][FILESYNC] Completed pushing files to shared node");
        }
        catch (Exception ex) {
            LOGGER.log(Level.INFO, "[PC][FILESYNC] Exception occurred while pushing files to shared node : {0}", new Object[]{ex.getMessage()});
            // On failure the shared node is marked FAILURE and the exception is rethrown wrapped,
            // so run records this node's status as FAILURE too.
            DFSNodeService.INSTANCE().updateStatus(null, null, ReplStatus.FAILURE);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Pull files from Shared node
     */
    private void pullFromSharedNode() {
        try {
            LOGGER.log(Level.INFO, "[PC][FILESYNC] Going to pull files from shared node");
            for (FileSyncInfo syncInfo : syncInfoList) {
                // Shared entries without merge rules are fetched straight to their own relative
                // path.
                if (syncInfo.isShared() && !isMergeRulesApplied(syncInfo)) {
                    PCGrpcFileTransfer.getInstance().getFromSharedNode(syncInfo, syncInfo.getRelativeFile());
                } else if (syncInfo.isShared()) {
                    // Files with merge rules are fetched to an incoming file and merged into the target.
                    Path targetFile = SERVER_HOME.resolve(syncInfo.getRelativeFile()).toAbsolutePath().normalize();
                    // Example: target <home>/conf/app.xml gives <home>/conf/app.xml.incoming,
                    // passed to the transfer as "conf/app.xml.incoming" with forward slashes.
                    Path targetFileIncoming = targetFile.resolveSibling(targetFile.getFileName() + ".incoming");
                    PCGrpcFileTransfer.getInstance().getFromSharedNode(syncInfo, FileSyncPathUtil.toCanonicalRelativePath(
                        SERVER_HOME.toAbsolutePath().relativize(targetFileIncoming)));
                    // If no incoming file was written, the merge is skipped and the target is left
                    // as it is.
                    if (Files.exists(targetFileIncoming)) {
                        FileMergeUtil.mergeIfRequired(syncInfo, targetFile, targetFileIncoming);
                    }
                }
            }
            LOGGER.log(Level.INFO, "[PC][FILESYNC] Completed pulling files from shared node");
        }
        catch (Exception ex) {
            LOGGER.log(Level.INFO, "[PC][FILESYNC] Exception occurred while pulling files from shared node : {0}", new Object[]{ex.getMessage()});
            // Rethrowing makes run skip the push stage for this cycle.
            throw new RuntimeException(ex);
        }

    }
    /**
     * Pulls every non-shared entry from the primary app node and records SUCCESS for this node;
     * the first exception stops the remaining entries and records FAILURE without being rethrown.
     */
    private void pullFiles() {

        try {
            LOGGER.log(Level.INFO, "[PC][FILESYNC] Going to pull files from primary/shared node");
            for (FileSyncInfo syncInfo : syncInfoList) {
                if (isMergeRulesApplied(syncInfo)) {
                    Path targetFile = SERVER_HOME.resolve(syncInfo.getRelativeFile()).toAbsolutePath().normalize();
                    Path targetFileIncoming = targetFile.resolveSibling(targetFile.getFileName() + ".incoming");
                    String relativeIncomingPath = FileSyncPathUtil.toCanonicalRelativePath(
                        SERVER_HOME.toAbsolutePath().relativize(targetFileIncoming)
                    );

                    if (syncInfo.isShared()) {
                        // Already fetched and merged by pullFromSharedNode in this run.
                        continue;
                    } else {
                        // Merge-rule entries are downloaded to the .incoming path computed above
                        // and then merged into the target.
                        PCGrpcFileTransfer.getInstance().getFromNode(
                            syncInfo, relativeIncomingPath, PCAppDistribution.INSTANCE().getPrimaryAppNode().getId()
                        );
                    }
                    FileMergeUtil.mergeIfRequired(syncInfo, targetFile, targetFileIncoming);
                } else {
                    if (syncInfo.isShared()) {
                        // Already pulled by pullFromSharedNode in this run.
                        continue;
                    } else {
                        PCGrpcFileTransfer.getInstance().getFromNode(syncInfo, "", PCAppDistribution.INSTANCE().getPrimaryAppNode().getId());
                    }
                }
            }
            // Reached only after every entry has been handled without an exception.
            updateSyncStatusinDB(ReplStatus.SUCCESS);
            LOGGER.log(Level.INFO, "[PC][FILESYNC] Completed pulling files from primary/shared node");
        }
        catch (Exception ex) {
            LOGGER.log(Level.INFO, "[PC][FILESYNC] Exception occurred while pulling files from primary/shared node : {0}", new Object[]{ex.getMessage()});
            // If this status write itself throws, the exception reaches run, which then tries once
            // more to record FAILURE.
            updateSyncStatusinDB(ReplStatus.FAILURE);
        }
    }
    
    /**
     * Merge handling applies only to a single file: merge rules are present, the entry is not
     * flagged as a folder (a null flag counts as a file), and it has a relative path to resolve; a
     * null entry gives false.
     */
    private boolean isMergeRulesApplied(FileSyncInfo syncInfo) {
        return syncInfo != null
            && syncInfo.getMergeRules().isPresent()
            && !Boolean.TRUE.equals(syncInfo.isFolder())
            && syncInfo.getRelativeFile() != null;
    }

    /**
     * Loads this node's record by its node id, sets the status and the database-clock time, and
     * writes the record back; any failure is rethrown as the file-sync status-update error.
     */
    private void updateSyncStatusinDB(ReplStatus replStatus) {
        try {
            PCAppNode appNode = PCAppNodeService.INSTANCE().getNodeConfigManager()
                                    .getOrThrow(PCAppDistribution.INSTANCE().getNodeId());
            appNode.getPcAppNodeDetails().setReplStatus(replStatus.getStatus());
            appNode.getPcAppNodeDetails().setReplStatusUpdatedTime(LeaderElectionUtils.INSTANCE().getDBTimeMillis());
            PCAppNodeService.INSTANCE().getNodeConfigManager().update(appNode);
        }
        catch (Exception ex) {
            throw PCCommonErrorCodes.TASK_FILE_SYNC_STATUS_UPDATE_FAILED.getRuntimeError(ex,"File Sync Status update failed");
        }
    }

    /**
     * Runs this instance at a fixed rate using initialDelay and period in minutes; with the
     * defaults, runs start at 0, 2, 4 minutes and so on.
     */
    public synchronized void schedule() {
        scheduledFuture = InMemoryTaskExecutor.getExecutor().scheduleAtFixedRate(
                this, initialDelay, period, TimeUnit.MINUTES
        );
    }
}
