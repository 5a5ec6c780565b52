/*
 * Holds the JSON key names that the @JsonKey annotations on FileReplicationStatus attach to each
 * of its mapped columns.
 */
package com.zoho.onprem.fw.pc.common.filesync.pclocaldfs;

/**
 * JSON keys for FileReplicationStatus entity
 */
public interface FileReplicationStatusJSONKeys {
    String ID = "id";
    String FILE_MANIFEST_ID = "fileManifestId";
    String NODE_ID = "nodeId";
    String IS_REPLICATED = "isReplicated";
    String REPLICATION_TIME = "replicationTime";
    String LAST_ATTEMPT_TIME = "lastAttemptTime";
    String ATTEMPT_COUNT = "attemptCount";
    String ERROR_MESSAGE = "errorMessage";
}
