/*
 * Maps one row of the PCDFSDetails table, keyed by ID, holding a DFS node's install path and
 * enabled flag; DFSNode joins to it one-to-one on that same ID.
 */
package com.zoho.onprem.fw.pc.common.filesync.dfs.config;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.Id;
import com.zoho.onprem.fw.entity.annotation.Table;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Table(
        name = "PCDFSDetails"
)
@Builder
@Getter
@Setter
public class PCDfsDetails implements Entity<Long>
{

    @Column(
            name = "ID"
    )
    @Id
    private Long id;

    @Column(name = "INSTALL_PATH")
    private String installPath;

    /**
     * This is a primitive boolean, so a missing value reads as false.
     */
    @Column(
            name = "ENABLED"
    )
    private boolean isEnabled;

    /**
     * Takes every field, as the class-level builder requires.
     */
    PCDfsDetails(Long id, String installPath, boolean isEnabled)
    {
        this.id = id;
        this.installPath = installPath;
        this.isEnabled = isEnabled;
    }
}
