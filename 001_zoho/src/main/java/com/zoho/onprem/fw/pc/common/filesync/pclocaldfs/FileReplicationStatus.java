/*
 * Maps one row of the FileReplicationStatus table, recording for a file manifest and a node
 * whether that file has been replicated there, with the time and count of attempts and the last
 * error. Each field pairs a column name with a JSON key from FileReplicationStatusJSONKeys. Lombok
 * generates the accessors, such as getIsReplicated, and instances are made through builder().
 */
package com.zoho.onprem.fw.pc.common.filesync.pclocaldfs;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.JsonKey;
import com.zoho.onprem.fw.entity.annotation.Table;

import lombok.Getter;
import lombok.Setter;

@Table(name = "FileReplicationStatus")
@Getter
@Setter
public class FileReplicationStatus implements Entity<Long> {

    @Column(name = "ID", isIdentifier = true)
    @JsonKey(key = FileReplicationStatusJSONKeys.ID)
    private Long id;

    @Column(name = "FILE_MANIFEST_ID")
    @JsonKey(key = FileReplicationStatusJSONKeys.FILE_MANIFEST_ID)
    private Long fileManifestId;

    @Column(name = "NODE_ID")
    @JsonKey(key = FileReplicationStatusJSONKeys.NODE_ID)
    private Long nodeId;

    /**
     * False marks the replication as still pending: FileReplicationWarningService counts such rows
     * and NonCriticalFileReplicator tries them again.
     */
    @Column(name = "IS_REPLICATED")
    @JsonKey(key = FileReplicationStatusJSONKeys.IS_REPLICATED)
    private Boolean isReplicated;

    @Column(name = "REPLICATION_TIME")
    @JsonKey(key = FileReplicationStatusJSONKeys.REPLICATION_TIME)
    private Long replicationTime;

    @Column(name = "LAST_ATTEMPT_TIME")
    @JsonKey(key = FileReplicationStatusJSONKeys.LAST_ATTEMPT_TIME)
    private Long lastAttemptTime;

    @Column(name = "ATTEMPT_COUNT")
    @JsonKey(key = FileReplicationStatusJSONKeys.ATTEMPT_COUNT)
    private Integer attemptCount;

    @Column(name = "ERROR_MESSAGE")
    @JsonKey(key = FileReplicationStatusJSONKeys.ERROR_MESSAGE)
    private String errorMessage;

    // Entity interface implementation
    @Override
    public Long getId() {
        return this.id;
    }

    /**
     * Package-private, so code outside this package creates instances only through builder(),
     * which Lombok generates from this constructor's parameters.
     */
    @lombok.Builder
    FileReplicationStatus(Long id, Long fileManifestId, Long nodeId, Boolean isReplicated, 
            Long replicationTime, Long lastAttemptTime, Integer attemptCount, String errorMessage) {
        this.id = id;
        this.fileManifestId = fileManifestId;
        this.nodeId = nodeId;
        this.isReplicated = isReplicated;
        this.replicationTime = replicationTime;
        this.lastAttemptTime = lastAttemptTime;
        this.attemptCount = attemptCount;
        this.errorMessage = errorMessage;
    }

    public static FileReplicationStatusBuilder builder() {
        return new FileReplicationStatusBuilder();
    }
}
