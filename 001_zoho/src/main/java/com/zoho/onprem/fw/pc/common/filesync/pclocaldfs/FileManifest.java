/*
 * Maps one row of the FileManifest table to an object, binding each field both to a column and to
 * a JSON key from FileManifestJSONKeys, with the Long ID column marked as the identifier. Lombok
 * supplies the builder, getters and setters that callers use to create and change records.
 */
package com.zoho.onprem.fw.pc.common.filesync.pclocaldfs;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.JsonKey;
import com.zoho.onprem.fw.entity.annotation.Table;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Table(name = "FileManifest")
@Builder
@Getter
@Setter
public class FileManifest implements Entity<Long> {

    @Column(name = "ID", isIdentifier = true)
    @JsonKey(key = FileManifestJSONKeys.ID)
    private Long id;

    @Column(name = "RELATIVE_FILE_PATH")
    @JsonKey(key = FileManifestJSONKeys.RELATIVE_FILE_PATH)
    private String relativeFilePath;

    @Column(name = "IS_CRITICAL")
    @JsonKey(key = FileManifestJSONKeys.IS_CRITICAL)
    private Boolean isCritical;

    /**
     * Raw bytes of the file; the manager fills this, along with fileSize, only for files it judges
     * critical.
     */
    @Column(name = "FILE_CONTENT")
    @JsonKey(key = FileManifestJSONKeys.FILE_CONTENT)
    private byte[] fileContent;

    @Column(name = "FILE_SIZE")
    @JsonKey(key = FileManifestJSONKeys.FILE_SIZE)
    private Long fileSize;

    @Column(name = "UPLOADED_BY_NODE")
    @JsonKey(key = FileManifestJSONKeys.UPLOADED_BY_NODE)
    private Long uploadedByNode;

    @Column(name = "UPLOADED_TIME")
    @JsonKey(key = FileManifestJSONKeys.UPLOADED_TIME)
    private Long uploadedTime;

    @Column(name = "LAST_UPDATED_TIME")
    @JsonKey(key = FileManifestJSONKeys.LAST_UPDATED_TIME)
    private Long lastUpdatedTime;

}
