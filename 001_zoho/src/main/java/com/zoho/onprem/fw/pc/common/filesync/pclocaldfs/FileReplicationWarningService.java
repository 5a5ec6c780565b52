/*
 * Builds read-only reports on pending replication from the FileManifest and FileReplicationStatus
 * rows loaded through the shared entity managers of their services. A status row with isReplicated
 * false counts as pending, and a status is joined to a manifest by comparing its fileManifestId
 * with the manifest id. Every query catches any exception, logs it and returns an empty list or
 * map. hasPendingFiles and getWarningMessage build on getPendingNonCriticalFiles, so they report
 * nothing pending when the data cannot be read.
 */
package com.zoho.onprem.fw.pc.common.filesync.pclocaldfs;

import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Service to manage warnings and information about file replication status
 */
public class FileReplicationWarningService {
    private static final Logger LOGGER = Logger.getLogger(FileReplicationWarningService.class.getName());
    
    public static final FileReplicationWarningService INSTANCE = new FileReplicationWarningService();
    
    private FileReplicationWarningService() {
    }
    
    /**
     * Get list of non-critical files that are pending replication to other nodes
     */
    public List<String> getPendingNonCriticalFiles() {
        try {
            // Only status rows whose node is this node count, so the list covers files still
            // waiting to reach this node.
            Long currentNodeId = PCAppDistribution.INSTANCE().getNodeId();
            Collection<FileManifest> allFiles = FileManifestService.INSTANCE().getEntityManager().getAll();
            
            // For each non-critical manifest the whole status collection is loaded again and
            // scanned; a match needs the same manifest id, this node's id and isReplicated false.
            // Example: manifest 10 with rows (10, node 3, false) and (10, node 4, true) is listed
            // when this node is 3 but not when it is 4.
            return allFiles.stream()
                    .filter(f -> !f.getIsCritical())
                    .filter(f -> {
                        // Check if this file has pending replications for the current node
                        try {
                            return FileReplicationStatusService.INSTANCE().getEntityManager().getAll().stream()
                                    .anyMatch(s -> s.getFileManifestId().equals(f.getId()) && 
                                                 s.getNodeId().equals(currentNodeId) && 
                                                 !s.getIsReplicated());
                        } catch (Exception ex) {
                            // Checked exceptions from inside the stream lambda are rethrown
                            // unchecked so that they reach the outer catch.
                            throw new RuntimeException(ex);
                        }
                    })
                    .map(FileManifest::getRelativeFilePath)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[PC][MANIFEST] Error getting pending non-critical files", e);
            return List.of();
        }
    }
    
    /**
     * Get comprehensive replication status summary
     */
    public Map<Long, Integer> getReplicationStatusSummary() {
        try {
            Collection<FileReplicationStatus> allStatuses =
                FileReplicationStatusService.INSTANCE().getEntityManager().getAll();
            
            // Count pending replications by node
            Map<Long, Long> pendingByNode = allStatuses.stream()
                    .filter(s -> !s.getIsReplicated())
                    .collect(Collectors.groupingBy(
                        FileReplicationStatus::getNodeId,
                        Collectors.counting()
                    ));
            
            // The Long counts from Collectors.counting are narrowed to int for the returned map.
            return pendingByNode.entrySet().stream()
                    .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> e.getValue().intValue()
                    ));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[PC] Error getting replication status summary", e);
            return Map.of();
        }
    }
    
    /**
     * Get detailed replication information for a specific node
     */
    public List<FileReplicationInfo> getNodeReplicationStatus(Long nodeId) {
        try {
            // Only this node's pending rows are kept; a null nodeId argument matches no row and
            // yields an empty list.
            List<FileReplicationStatus> nodeStatuses = 
                FileReplicationStatusService.INSTANCE().getEntityManager().getAll().stream()
                    .filter(s -> s.getNodeId().equals(nodeId) && !s.getIsReplicated())
                    .collect(Collectors.toList());
            
            return nodeStatuses.stream()
                    .map(status -> {
                        FileManifest manifest = null;
                        try {
                            // The manifest collection is loaded again for every pending row and
                            // searched by id.
                            manifest = FileManifestService.INSTANCE().getEntityManager().getAll().stream()
                                    .filter(m -> m.getId().equals(status.getFileManifestId()))
                                    .findFirst()
                                    .orElse(null);
                        } catch (Exception ex) {
                            throw new RuntimeException(ex);
                        }

                        // When no manifest has the row's id, the entry still appears, with path
                        // Unknown and isCritical false, and keeps the row's attempt data.
                        return new FileReplicationInfo(
                            manifest != null ? manifest.getRelativeFilePath() : "Unknown",
                            manifest != null ? manifest.getIsCritical() : false,
                            status.getLastAttemptTime(),
                            status.getAttemptCount(),
                            status.getErrorMessage()
                        );
                    })
                    .collect(Collectors.toList());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[PC][MANIFEST] Error getting node replication status", e);
            return List.of();
        }
    }
    
    /**
     * Check if there are any pending non-critical files
     */
    public boolean hasPendingFiles() {
        // Errors inside getPendingNonCriticalFiles give an empty list, so a failed read makes this
        // return false.
        return !getPendingNonCriticalFiles().isEmpty();
    }
    
    /**
     * Get warning message for pending files
     */
    public String getWarningMessage() {
        // Example: three pending paths give a message starting "Warning: 3 non-critical files";
        // with none pending, null is returned rather than an empty string.
        List<String> pendingFiles = getPendingNonCriticalFiles();
        if (pendingFiles.isEmpty()) {
            return null;
        }
        
        return String.format(
            "Warning: %d non-critical files are pending replication. " +
            "These files will be replicated when the original node comes back online.",
            pendingFiles.size()
        );
    }
    
    public static FileReplicationWarningService INSTANCE() {
        return INSTANCE;
    }
    
    /**
     * Information about file replication status
     */
    public static class FileReplicationInfo {
        private final String filePath;
        private final boolean isCritical;
        private final Long lastAttemptTime;
        private final Integer attemptCount;
        private final String errorMessage;
        
        public FileReplicationInfo(String filePath, boolean isCritical, Long lastAttemptTime, 
                                  Integer attemptCount, String errorMessage) {
            this.filePath = filePath;
            this.isCritical = isCritical;
            this.lastAttemptTime = lastAttemptTime;
            this.attemptCount = attemptCount;
            this.errorMessage = errorMessage;
        }
        
        public String getFilePath() {
            return filePath;
        }
        
        public boolean isCritical() {
            return isCritical;
        }
        
        public Long getLastAttemptTime() {
            return lastAttemptTime;
        }
        
        public Integer getAttemptCount() {
            return attemptCount;
        }
        
        public String getErrorMessage() {
            return errorMessage;
        }
    }
}
