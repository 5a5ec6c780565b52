/*
 * Command-line entry that compresses the server home into a 7z archive named PCAppMigration.7z
 * directly under server home. It passes "pgsql/" and "logs/" as the final list argument of the
 * compression call.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.deployment.util;

import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.util.FileUtils;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PCAppServerMigrationZIP {

    private static final Logger LOGGER = Logger.getLogger(PCAppServerMigrationZIP.class.getName());

    /**
     * Built once at class load from the server home, so the archive lands inside the directory
     * being compressed.
     */
    public static final String ARCHIVE_FILE = PCUtil.getServerHome().toString() + File.separator + "PCAppMigration.7z";

    public static void main(String[] args) throws Exception {

        LOGGER.log(Level.INFO, "Preparing Migration ZIP");

        FileUtils.compressArchiveUsing7Z(
                Paths.get(ARCHIVE_FILE),
                PCUtil.getServerHome(),
                "",
                List.of("pgsql/", "logs/")
        );

        // Logged only if compression returned normally; any failure propagates out of main
        // instead.
        LOGGER.log(Level.INFO, "Action Success");
    }
}
