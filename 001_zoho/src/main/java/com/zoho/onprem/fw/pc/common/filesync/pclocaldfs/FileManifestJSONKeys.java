/*
 * Constant strings, one per FileManifest field, that its @JsonKey annotations use as the JSON
 * field names.
 */
package com.zoho.onprem.fw.pc.common.filesync.pclocaldfs;

public interface FileManifestJSONKeys {
    // FileManifest JSON Keys
    String ID = "id";
    String RELATIVE_FILE_PATH = "relativeFilePath";
    String IS_CRITICAL = "isCritical";
    String FILE_CONTENT = "fileContent";
    String FILE_SIZE = "fileSize";
    String UPLOADED_BY_NODE = "uploadedByNode";
    String UPLOADED_TIME = "uploadedTime";
    String LAST_UPDATED_TIME = "lastUpdatedTime";

}
