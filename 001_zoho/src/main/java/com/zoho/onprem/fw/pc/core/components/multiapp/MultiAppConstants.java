/*
 * Backup directory path conf/PC/PCBACKUP, joined with the platform's file separator and left
 * relative.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp;

import java.nio.file.Paths;

public interface MultiAppConstants {

    String RELATIVE_BACKUP_DIR_PATH = Paths.get("conf", "PC", "PCBACKUP").toString();


}
