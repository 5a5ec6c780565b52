package com.zoho.onprem.fw.pc.common.filesync.pclocaldfs;

import com.zoho.onprem.fw.filesync.interfaces.FileSyncInfo;
import com.zoho.onprem.fw.pc.common.filesync.FileSyncPathUtil;
import com.zoho.onprem.fw.pc.common.filesync.dfs.DFSUtil;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeService;
import com.zoho.onprem.fw.pc.core.leaderservice.LeaderElectionUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class FileManifestManager {
    
    private static final Logger LOGGER = Logger.getLogger(FileManifestManager.class.getName());
    /**
     * Read once when the class loads. If server.home is unset, Paths.get throws
     * NullPointerException and class initialization fails.
     */
    private static final String SERVER_HOME = Paths.get(System.getProperty("server.home")).toString();
    
    public static final FileManifestManager INSTANCE = new FileManifestManager();
    
    private FileManifestManager() {}
    
    /**
     * Add file record to manifest; non-critical files are transferred to remote DFS instead
     * Also creates replication status entries for all other nodes
     */

    public void addFileToManifest(FileSyncInfo fileSyncInfo) {
        // The path is canonicalized before any lookup, so manifest rows match the canonical paths
        // compared in updateReplicationStatus.
        String relativeFilePath = FileSyncPathUtil.toCanonicalRelativePath(fileSyncInfo.getRelativeFile());
        try {
            // Read file content and get file size
            Path filePath = Paths.get(SERVER_HOME, relativeFilePath);
            // A missing file returns without touching the manifest or status rows.
            if (!Files.exists(filePath)) {
                LOGGER.log(Level.WARNING, "[PC][MANIFEST] File not found: {0}", relativeFilePath);
                return;
            }
    
            // The lookup below loads every manifest row and compares paths in memory. If several
            // rows share a path, only the first is updated.
            Long currentNodeId = PCAppDistribution.INSTANCE().getNodeId();
            
            // === STEP 1: Check if manifest already exists ===
            Optional<FileManifest> existingManifestOpt = FileManifestService.INSTANCE()
                .getEntityManager().getAll().stream()
                .filter(fm -> fm.getRelativeFilePath().equals(relativeFilePath))
                .findFirst();
    
            // === STEP 2: Determine criticality and file size ===
            boolean isCritical = FileSyncConfigManager.INSTANCE().isCriticalFile(relativeFilePath);
            // Non-critical files go to remote DFS and are not stored in the manifest
            if (!isCritical) {
                // Non-critical files leave here before any content is read. An existing manifest
                // row for the path is left as it is.
                DFSUtil.transferToRemoteDFS(fileSyncInfo, false);
                return;
            }
            // Only for critical files: read file content and store in DB
            byte[] fileContent = null;
            long fileSize;
            fileSize = Files.size(filePath);
            // The whole file goes into a single column, so its size bounds memory use here.
            fileContent = Files.readAllBytes(filePath);
            LOGGER.log(Level.INFO, "[PC][MANIFEST] Storing critical file content in DB: {0}", relativeFilePath);
    
            // === STEP 3: Update or create FileManifest ===

            // Update existing manifest - set all the required fields
            if (existingManifestOpt.isPresent()) {
                FileManifest existingManifest = existingManifestOpt.get();
                existingManifest.setIsCritical(isCritical);
                existingManifest.setFileContent(fileContent);
                existingManifest.setFileSize(fileSize);
                // Times come from the database clock so they compare across nodes with
                // replicationTime. The two separate calls may return slightly different values.
                existingManifest.setUploadedTime(LeaderElectionUtils.INSTANCE().getDBTimeMillis());
                existingManifest.setLastUpdatedTime(LeaderElectionUtils.INSTANCE().getDBTimeMillis());

                // Set the node as uploader
                existingManifest.setUploadedByNode(currentNodeId);

                FileManifestService.INSTANCE().getEntityManager().update(existingManifest);
                // Status rows are reset so every other node is marked pending for the new content.
                // This keeps cleanup from deleting the row before they catch up.
                createOrUpdateReplicationStatusEntries(existingManifest.getId());
                LOGGER.log(Level.INFO, "[PC][MANIFEST] Updated all fields for file in manifest: {0} (node {1})", 
                    new Object[]{relativeFilePath, currentNodeId});
                
            }else{
                // Create a new manifest
                FileManifest fileManifest = FileManifest.builder()
                    .relativeFilePath(relativeFilePath)
                    .isCritical(isCritical)
                    .fileContent(fileContent)
                    .fileSize(fileSize)
                    .uploadedByNode(currentNodeId)
                    .uploadedTime(LeaderElectionUtils.INSTANCE().getDBTimeMillis())
                    .lastUpdatedTime(LeaderElectionUtils.INSTANCE().getDBTimeMillis())
                    .build();
                    
                // === STEP 4: Create replication status entries for all other nodes ===
                createOrUpdateReplicationStatusEntries((Long) FileManifestService.INSTANCE()
                    .getEntityManager().add(fileManifest));
                LOGGER.log(Level.INFO, "[PC][MANIFEST] Added file to manifest: {0}", relativeFilePath);
            }
    
            
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[PC][MANIFEST] Error adding file to manifest: " + relativeFilePath, e);
            // Rethrown so the caller sees that the file was not recorded.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Create or reset replication status entries for the given file manifest record
     * If entry exists, reset all status fields; otherwise, create new entry
     */
    private void createOrUpdateReplicationStatusEntries(Long fileManifestId) {
        try {
            // Status rows are kept for every node except this one. With a single node the list is
            // empty and no rows are created.
            List<PCAppNode> allNodes = PCAppNodeService.INSTANCE().getNodeConfigManager().getAll()
                .stream().filter(node -> !node.getId().equals(PCAppDistribution.INSTANCE().getNodeId()))
                .collect(Collectors.toList());
            // Status rows are loaded once and searched in memory for each node.
            List<FileReplicationStatus> allStatuses = new ArrayList<>(FileReplicationStatusService.INSTANCE()
                .getEntityManager().getAll());
    
            Long currentNodeId = PCAppDistribution.INSTANCE().getNodeId();
    
            for (PCAppNode node : allNodes) {
                FileReplicationStatus status = allStatuses.stream()
                    .filter(s -> s.getFileManifestId().equals(fileManifestId) && s.getNodeId().equals(node.getId()))
                    .findFirst()
                    .orElse(null);
    
                if (status == null) {
                    // Create new entry
                    FileReplicationStatus replicationStatus = FileReplicationStatus.builder()
                        .fileManifestId(fileManifestId)
                        .nodeId(node.getId())
                        .isReplicated(node.getId().equals(currentNodeId))
                        .replicationTime(node.getId().equals(currentNodeId)? LeaderElectionUtils.INSTANCE().getDBTimeMillis() : null)
                        .attemptCount(0)
                        .build();
                    FileReplicationStatusService.INSTANCE().getEntityManager().add(replicationStatus);
                } else {
                    // Update existing entry
                    if(status.getNodeId().equals(currentNodeId)){
                        status.setIsReplicated(true);
                        status.setReplicationTime(LeaderElectionUtils.INSTANCE().getDBTimeMillis());
                    }else{
                        status.setIsReplicated(false);
                        status.setReplicationTime(null);
                    }
                    // Attempts and error are cleared so retries for the new content count from
                    // zero.
                    status.setLastAttemptTime(null);
                    status.setAttemptCount(0);
                    status.setErrorMessage(null);
                    FileReplicationStatusService.INSTANCE().getEntityManager().update(status);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[PC][MANIFEST] Error creating replication status entries", e);
            // Rethrown, which makes addFileToManifest fail too.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Update replication status for a file
     * @param relativeFilePath The relative path of the file
     * @param uploadedByNodeId The node ID that uploaded the file
     * @param toNodeId The node ID that is being replicated to
     * @param isReplicated Whether the file is successfully replicated
     * @param errorMessage Error message if replication failed
     */
    public void updateReplicationStatus(String relativeFilePath, Long uploadedByNodeId, Long toNodeId, boolean isReplicated, String errorMessage) {
        // Matches only manifests whose uploader equals uploadedByNodeId.
        updateReplicationStatus(relativeFilePath, uploadedByNodeId, toNodeId, isReplicated, errorMessage, false);

    }

    /**
     * When updateAllManifest is true, every manifest with this path is updated regardless of
     * uploader. A null value fails when unboxed in the filter, and the error is only logged.
     */
    public void updateReplicationStatus(String relativeFilePath, Long uploadedByNodeId, Long toNodeId, boolean isReplicated, String errorMessage, Boolean updateAllManifest) {
        try {
            String canonicalRelativeFilePath = FileSyncPathUtil.toCanonicalRelativePath(relativeFilePath);
            List<FileManifest> fileManifestOpt = FileManifestService.INSTANCE().getEntityManager().getAll().stream()
                .filter(fm -> fm.getRelativeFilePath().equals(canonicalRelativeFilePath))
                .filter(fileManifest -> updateAllManifest || Objects.equals(fileManifest.getUploadedByNode(), uploadedByNodeId))
                .collect(Collectors.toList());
            for (FileManifest fileManifest : fileManifestOpt) {
                Optional<FileReplicationStatus> statusOpt = FileReplicationStatusService.INSTANCE()
                    .getEntityManager().getAll().stream()
                    .filter(frs -> frs.getFileManifestId().equals(fileManifest.getId()) && frs.getNodeId().equals(toNodeId))
                    .findFirst();
                    
                // If toNodeId has no status row, nothing is created and the manifest is skipped.
                if (statusOpt.isPresent()) {
                    FileReplicationStatus status = statusOpt.get();

                    // Ignore a duplicate success status if the file was last updated before the successful replication time
                    if(Boolean.TRUE.equals(status.getIsReplicated()) && fileManifest.getLastUpdatedTime() < status.getReplicationTime() && isReplicated){
                        // Example: content updated at 1000 and already replicated at 1500, so a
                        // new success is ignored. At 2000 it would be recorded. Only this manifest
                        // is skipped; later manifests in the list are still processed.
                        continue;
                    }

                    status.setIsReplicated(isReplicated);
                    status.setLastAttemptTime(LeaderElectionUtils.INSTANCE().getDBTimeMillis());
                    // Successes count as attempts too. The count grows until addFileToManifest
                    // resets it.
                    status.setAttemptCount(status.getAttemptCount() + 1);
                    if (isReplicated) {
                        status.setReplicationTime(LeaderElectionUtils.INSTANCE().getDBTimeMillis());
                        status.setErrorMessage(null);
                    } else {
                        // A failure keeps the earlier replicationTime.
                        status.setErrorMessage(errorMessage);
                    }
                    FileReplicationStatusService.INSTANCE().getEntityManager().update(status);
                    LOGGER.log(Level.INFO, "[PC][MANIFEST] Updated replication status for {0} on node {1}: {2}", 
                        new Object[]{relativeFilePath, uploadedByNodeId, isReplicated});
                }
            }
            
        } catch (Exception e) {
            // Errors are only logged and the caller is not told.
            LOGGER.log(Level.SEVERE, "[PC][MANIFEST] Error updating replication status", e);
        }
    }
    
    /**
     * Get all files that need replication to at least one node
     */
    public List<FileManifest> getPendingReplications() {
        try {
            // Every manifest reloads all status rows, so the cost grows with manifests times
            // statuses.
            return FileManifestService.INSTANCE().getEntityManager().getAll().stream()
                .filter(fm -> {
                    try {
                        // Check if there's any replication status that is not replicated
                        return FileReplicationStatusService.INSTANCE().getEntityManager().getAll().stream()
                            .anyMatch(frs -> frs.getFileManifestId().equals(fm.getId()) && !frs.getIsReplicated());
                    } catch (Exception e) {
                        // Wrapped because the lambda cannot throw checked exceptions. The outer
                        // catch turns it into an empty result.
                        throw new RuntimeException(e);
                    }
                })
                .collect(Collectors.toList());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[PC][MANIFEST] Error getting pending replications", e);
            // An empty list means either nothing is pending or the lookup failed.
            return List.of();
        }
    }
    
    /**
     * Get all critical files in the manifest (the node ID is not used for filtering)
     */
    public List<FileManifest> getCriticalFilesForNode(Long nodeId) {
        try {
            // The node ID is ignored. A null criticality throws inside the stream and yields an
            // empty list.
            return  FileManifestService.INSTANCE().getEntityManager().getAll().stream()
                .filter(fileManifest -> fileManifest.getIsCritical().equals(true))
                .collect(Collectors.toList());
            
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[PC][MANIFEST] Error getting critical files for node", e);
            return List.of();
        }
    }
    
    
    
    /**
     * Delete manifests and their replication statuses once all replications are complete
     */
    public void cleanupCompletedReplications() {
        try {
            // Get all file manifest records and replication statuses
            List<FileManifest> allManifests  = new ArrayList<>(FileManifestService.INSTANCE().getEntityManager().getAll());
            // One snapshot per run. Rows added after this point are handled on the next run.
            List<FileReplicationStatus> allStatuses = new ArrayList<>(FileReplicationStatusService.INSTANCE().getEntityManager().getAll());
            List<PCAppNode> allNodes = PCAppNodeService.INSTANCE().getNodeConfigManager().getAll();
            for (FileManifest manifest : allManifests) {
                // Get all replication statuses for this manifest
                List<FileReplicationStatus> statusesForManifest = allStatuses.stream()
                        .filter(s -> s.getFileManifestId().equals(manifest.getId()))
                        .collect(Collectors.toList());
                // With no statuses, the manifest can be removed only when no other node needs it: a
                // new manifest has none until addFileToManifest adds them.
                boolean hasReplicationStatus = !statusesForManifest.isEmpty();
                // If all are replicated, we can remove the manifest and statuses
                boolean allReplicatedAndSafeToDelete = hasReplicationStatus
                        || allNodes.stream().allMatch(node -> node.getId().equals(manifest.getUploadedByNode()));
                for (FileReplicationStatus status : statusesForManifest) {
                    // A status replicated before the content's last update still waits for the new
                    // content: addFileToManifest resets it just after the update.
                    if (!status.getIsReplicated() || (status.getReplicationTime() != null && manifest.getLastUpdatedTime() != null
                            && status.getReplicationTime() < manifest.getLastUpdatedTime())) {
                        allReplicatedAndSafeToDelete = false;
                        break;
                    }
                }
                // A manifest with no status rows is also deleted when its uploader is the only node.
                // On a single-node setup that is every critical manifest, one run after it is added.
                if (allReplicatedAndSafeToDelete) {
                    // Delete replication statuses first
                    for (FileReplicationStatus status : statusesForManifest) {
                        // Statuses go first, so an error between the deletes leaves no status
                        // pointing at a missing manifest.
                        FileReplicationStatusService.INSTANCE().getEntityManager().delete(status.getId());
                    }
                    // Delete manifest
                    FileManifestService.INSTANCE().getEntityManager().delete(manifest.getId());

                    LOGGER.log(Level.INFO, "[PC][MANIFEST] Custom cleanup: Deleted manifest and statuses for: {0}", manifest.getRelativeFilePath());
                }
            }
        } catch (Exception e) {
            // One failure stops the loop. The remaining manifests wait for the next run.
            LOGGER.log(Level.SEVERE, "[PC][MANIFEST] Error cleaning up completed replications", e);
        }
    }

    
    public static FileManifestManager INSTANCE() {
        return INSTANCE;
    }
}
