/*
 * Deletes any existing extraction folder, then runs the bundled 7-Zip command-line binary
 * synchronously to unpack an archive into that folder. The Windows or Linux x86-64 binary is
 * chosen once, when the class loads.
 */
package com.zoho.onprem.fw.agent.deployment.server.processor.failover.util;

import com.zoho.onprem.fw.process.OPCommandExecutor;
import com.zoho.onprem.fw.util.FileUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.lang3.SystemUtils;

public class DatabaseArchiveExtractor {

    private static final Logger LOGGER = Logger.getLogger(DatabaseArchiveExtractor.class.getName());
    /**
     * Read at class load, so the server.home system property must be set before first use; if it
     * is missing, Paths.get receives null and class initialization fails.
     */
    private static final Path SERVER_HOME = Paths.get(System.getProperty("server.home"));
    private static final String SEVEN_Z_BINARY_LOCATION = SystemUtils.IS_OS_WINDOWS
            ? Paths.get(SERVER_HOME.toString(), "lib", "archiver", "windows", "x86-64", "7za.exe").toAbsolutePath().toString()
            : Paths.get(SERVER_HOME.toString(), "lib", "archiver", "linux", "x86-64", "7zzs").toAbsolutePath().toString();

    public static void extract(String archiveFile, String destinationFolder) throws Exception {

        // Remove the destination folder if it already exists
        Path destPath = Paths.get(destinationFolder);
        if(destPath.toFile().exists()) {
            FileUtils.deleteDirectory(destPath);
        }

        // 7-Zip's x command keeps the archive's folder structure, and -o takes the output folder
        // joined with no space, e.g. -o/opt/srv/extract.
        List<String> cmd = Arrays.asList(SEVEN_Z_BINARY_LOCATION, "x", archiveFile, "-o" + destinationFolder);
        OPCommandExecutor.getLocalCmdExecutor().executeCMDSync(cmd, OPCommandExecutor.getDefaultProcessHandler(LOGGER), new HashMap<>());
    }

    private DatabaseArchiveExtractor() {
        // Utility class
    }
}
