/*
 * Pushes non-critical files that this node uploaded to the nodes still waiting for them, as a task
 * that invoke schedules every two minutes. Each run loads all FileManifest rows and keeps those
 * that are not critical and were uploaded by this node. For each of these it finds the
 * FileReplicationStatus rows for that manifest whose isReplicated is false. Each such target is
 * sent the path through PCGrpcFileTransfer, and FileManifestManager then records either success or
 * failure with the exception message.
 */
package com.zoho.onprem.fw.pc.common.filesync.pclocaldfs;

import com.zoho.onprem.fw.filesync.interfaces.FileSyncInfo;
import com.zoho.onprem.fw.pc.common.filesync.FileSyncPathUtil;
import com.zoho.onprem.fw.pc.common.filesync.PCGrpcFileTransfer;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NonCriticalFileReplicator implements Runnable {
    private static final Logger LOGGER = Logger.getLogger(NonCriticalFileReplicator.class.getName());
    /**
     * Resolved once at class load from the server.home system property; manifest paths are taken
     * as relative to it.
     */
    private static final String SERVER_HOME = Paths.get(System.getProperty("server.home")).toString();
    
    @Override
    public void run() {
        try {
            Long currentNodeId = PCAppDistribution.INSTANCE().getNodeId();

            // Find non-critical files that need replication
            List<FileManifest> manifests = new ArrayList<>(FileManifestService.INSTANCE().getEntityManager().getAll());

            // Critical files are skipped, as are files uploaded by other nodes, so each uploading
            // node pushes only its own files.
            for (FileManifest manifest : manifests) {
                if (!manifest.getIsCritical() && // Only non-critical files
                    manifest.getUploadedByNode().equals(currentNodeId)) { // Only push files we uploaded

                    // The full status collection is loaded again for each matching manifest and
                    // then filtered by manifest id.
                    List<FileReplicationStatus> replicationTargets = new ArrayList<>(
                        FileReplicationStatusService.INSTANCE().getEntityManager().getAll());

                    for (FileReplicationStatus target : replicationTargets) {
                        if (target.getFileManifestId().equals(manifest.getId()) && !target.getIsReplicated()) {

                            try {
                                Path file = Paths.get(SERVER_HOME, manifest.getRelativeFilePath());
                                // A missing path, or one that is not a directory, is only logged;
                                // continue moves to the next target without updating its status,
                                // so that target stays pending for the next run.
                                if (!Files.exists(file)) {
                                    LOGGER.log(Level.WARNING, "[PC][MANIFEST] Non-critical file missing on disk: {0}",
                                        manifest.getRelativeFilePath());
                                    continue;
                                }

                                if (!Files.isDirectory(file)) {
                                    LOGGER.log(Level.INFO, "[PC][MANIFEST] Skipping non-critical file {0} as it is not a directory", manifest.getRelativeFilePath());
                                    continue;
                                }

                                // Build FileSyncInfo and transfer to target node

                        FileSyncInfo fileSyncInfo = FileSyncInfo.getDefaultFileSyncInfo(manifest.getRelativeFilePath());
                        // The destination name is pclocaldfs/ followed by the canonical relative
                        // path. After the transfer returns, the status is found by path, uploading
                        // node and target node rather than by this row's id.
                        PCGrpcFileTransfer.getInstance().transferToNode(fileSyncInfo,
                                    "pclocaldfs/" + FileSyncPathUtil.toCanonicalRelativePath(manifest.getRelativeFilePath()),
                                    target.getNodeId());
                                // Mark as replicated with no error message
                    FileManifestManager.INSTANCE().updateReplicationStatus(manifest.getRelativeFilePath(), manifest.getUploadedByNode(), target.getNodeId(), true, null);

                                LOGGER.log(Level.INFO, "[PC][MANIFEST] Pushed non-critical file {0} to node {1}",
                                    new Object[]{manifest.getRelativeFilePath(), target.getNodeId()});

                            } catch (Exception e) {
                                // Mark as failed with error message
                    FileManifestManager.INSTANCE().updateReplicationStatus(manifest.getRelativeFilePath(), manifest.getUploadedByNode(), target.getNodeId(), false, e.getMessage());
                                // A failure in either the transfer or the success update lands
                                // here, and the status is written with isReplicated false and the
                                // exception message.
                                LOGGER.log(Level.SEVERE, "[PC][MANIFEST] Failed to push non-critical file {0} to node {1}",
                                    new Object[]{manifest.getRelativeFilePath(), target.getNodeId()});
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Only logged: a run that throws would end the schedule, as the ScheduledExecutorService
            // suppresses all later runs.
            LOGGER.log(Level.SEVERE, "[PC][MANIFEST] Error in NonCriticalFileReplicator", e);
        }
    }
    
    // Schedule this to run every 2 minutes to push pending non-critical files
    public static void invoke() {
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        // Starts at once and then repeats every two minutes on one thread, so runs never overlap;
        // each call to invoke creates its own scheduler and task.
        scheduler.scheduleAtFixedRate(new NonCriticalFileReplicator(), 0, 2, TimeUnit.MINUTES);
    }
}
