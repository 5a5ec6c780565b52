/*
 * Restores critical files on this node from manifest records, and also acts as a PCAppNode update
 * hook whose only work is one log line after updates. recoverPendingCriticalFiles is static and
 * not called by the hook methods. It fetches the current node's critical manifests, keeps the
 * newest per relative path, writes each one's content under server.home unless that newest update
 * came from this node, and reports each outcome through updateReplicationStatus. Per-file IO
 * errors are recorded and skipped, while any other exception ends the run as a RuntimeException.
 */
package com.zoho.onprem.fw.pc.core.leaderservice.handlers;

import com.zoho.onprem.fw.entity.handler.EntityUpdateHandler;
import com.zoho.onprem.fw.functions.ThrowableSupplier;
import com.zoho.onprem.fw.pc.common.filesync.pclocaldfs.FileManifest;
import com.zoho.onprem.fw.pc.common.filesync.pclocaldfs.FileManifestManager;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LeaderPromotionHandler implements EntityUpdateHandler<Long, PCAppNode> {
    private static final Logger LOGGER = Logger.getLogger(LeaderPromotionHandler.class.getName());
    /**
     * Read once at class load; server.home must be set by then, or Paths.get receives null and
     * class initialization fails.
     */
    private static final String SERVER_HOME = Paths.get(System.getProperty("server.home")).toString();

    @Override
    public void beforeUpdate(ThrowableSupplier<Collection<PCAppNode>> entitiesSupplier) throws Exception {
    }

    @Override
    public void afterUpdate(Set<Long> ids) throws Exception {
        LOGGER.log(Level.INFO, "[PC] Node promoted to leader. Starting file recovery process...");
    }

    @Override
    public void onSuccess(Set<Long> ids) {
    }

    @Override
    public void onFail(Exception exception) throws Exception {
    }

    public static void recoverPendingCriticalFiles() {
        try {
            Long currentNodeId = PCAppDistribution.INSTANCE().getNodeId();
            List<FileManifest> allCriticalManifests = FileManifestManager.INSTANCE().getCriticalFilesForNode(currentNodeId);

            // Keeps one manifest per path: the first seen, replaced only by a later one with a
            // strictly greater non-null time, e.g. times 5, null, 7 keep the 7, but null then 9
            // keep the null one.
            Map<String, FileManifest> latestManifestByFile = new HashMap<>();
            for (FileManifest manifest : allCriticalManifests) {
                String path = manifest.getRelativeFilePath();
                FileManifest existing = latestManifestByFile.get(path);
                if (existing == null || (manifest.getLastUpdatedTime() != null && existing.getLastUpdatedTime() != null && manifest.getLastUpdatedTime() > existing.getLastUpdatedTime())) {
                    latestManifestByFile.put(path, manifest);
                }
            }

            LOGGER.log(Level.INFO, "[PC] Found {0} pending critical files to recover", latestManifestByFile.size());

            for (FileManifest fileManifest : latestManifestByFile.values()) {
                try {
                    // Manifests whose newest upload came from this node get neither a write nor a
                    // status update.
                    if(fileManifest.getUploadedByNode() !=null && fileManifest.getUploadedByNode().equals(currentNodeId)){
                        LOGGER.log(Level.INFO, "[PC] Skipping recovery for {0} as latest update is from current node", fileManifest.getRelativeFilePath());
                        continue;
                    }
                    // Manifests not flagged critical or without content are passed over silently,
                    // with no status update.
                    if (fileManifest.getIsCritical() && fileManifest.getFileContent() != null) {
                        Path filePath = Paths.get(SERVER_HOME, fileManifest.getRelativeFilePath());

                        Path parentDir = filePath.getParent();
                        if (parentDir != null && !Files.exists(parentDir)) {
                            Files.createDirectories(parentDir);
                        }

                        // With no open options this creates the file or truncates and overwrites
                        // an existing one.
                        Files.write(filePath, fileManifest.getFileContent());

                        // Reports success for this node against the uploader's entry; the catch
                        // below makes the same call with false and the exception message.
                        FileManifestManager.INSTANCE().updateReplicationStatus(
                                fileManifest.getRelativeFilePath(),
                                fileManifest.getUploadedByNode(),
                                PCAppDistribution.INSTANCE().getNodeId(),
                                true,
                                null, true
                        );

                        LOGGER.log(Level.INFO, "[PC] Recovered critical file: {0}", fileManifest.getRelativeFilePath());
                    }
                } catch (IOException e) {
                    LOGGER.log(Level.SEVERE, "[PC] Error recovering critical file: " + fileManifest.getRelativeFilePath() + " , EX : ", e);
                    // If this failure report itself throws, the exception escapes to the outer
                    // catch and ends the whole run.
                    FileManifestManager.INSTANCE().updateReplicationStatus(
                            fileManifest.getRelativeFilePath(),
                            fileManifest.getUploadedByNode(),
                            PCAppDistribution.INSTANCE().getNodeId(),
                            false,
                            e.getMessage(), true
                    );
                }
            }

            LOGGER.log(Level.INFO, "[PC] File recovery process completed");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[PC] Error during file recovery process", e);
            // Failures outside the per-file IO handling, such as fetching the manifests, reach
            // callers unchecked after being logged.
            throw new RuntimeException(e);
        }
    }
}
