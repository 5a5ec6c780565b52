/*
 * Builds a 7z archive of migration files. The listed files are copied from under the server home
 * into a freshly emptied target directory, and that directory is then compressed into an archive
 * file located relative to the server home.
 */
package com.zoho.onprem.fw.pc.deployment.util;

import com.zoho.onprem.fw.util.FileUtils;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeploymentUtil {
    private static final Logger LOGGER = Logger.getLogger(DeploymentUtil.class.getName());

    /**
     * Read once when the class loads; Paths.get throws if the server.home property is unset, so
     * this class then fails to initialise.
     */
    private static final Path SERVER_HOME = Paths.get(System.getProperty("server.home"));

    public static void createMigrationArchive(List<String> migrationFileList, Path targetDir, Path relativeArchiveFile)
            throws Exception {
        Path archiveFile = SERVER_HOME.resolve(relativeArchiveFile);
        // With an empty list nothing is copied or compressed, and no archive file is written.
        if (!migrationFileList.isEmpty()) {
            File migrationDirFile = targetDir.toFile();
            // Removing an existing target directory first keeps files from an earlier run out of
            // the new archive.
            if (migrationDirFile.exists()) {
                FileUtils.deleteDirectory(targetDir);
            }
            LOGGER.log(Level.INFO, "[PC] Going to copy migration files to {0}", new Object[]{migrationDirFile});
            FileUtils.copyToDirectory(new File(SERVER_HOME.toString()), migrationFileList, migrationDirFile, true);
            LOGGER.log(Level.INFO, "[PC] Going to compress migration directory {0} to archive file {1}", new Object[]{targetDir, archiveFile});
            FileUtils.compressArchiveUsing7Z(archiveFile, targetDir, "", null);
        }
    }
}
