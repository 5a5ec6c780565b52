/*
 * Deletes configured files and directories under the server home and removes listed keys from
 * properties files there. execute first deletes each relative path, resolved against SERVER_HOME.
 * It then loads each listed properties file, drops the given keys and writes the file back.
 * Missing files are skipped. A failure to start a directory walk is rethrown, while properties I/O
 * errors are only logged.
 */
package com.zoho.onprem.fw.pc.common.component.cleanup;

import com.zoho.onprem.fw.pc.common.component.task.Executable;
import lombok.Builder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

@Builder
public class CleanupFilesImpl implements Executable {

    /**
     * The value is read once at class initialisation, and Paths.get throws NullPointerException
     * when server.home is unset.
     */
    public static final Path SERVER_HOME = Paths.get(System.getProperty("server.home"));
    private static final Logger LOGGER = Logger.getLogger(CleanupFilesImpl.class.getName());

    @Builder.Default
    private List<Path> relativeCleanupFileList = new ArrayList<>();

    @Builder.Default
    private Map<String, String[]> propertyCleanupList = new HashMap<>();

    @Override
    public void execute() {
        // Deletions run before property cleanup, so a properties file that appears in both lists
        // is deleted first and then logged as not found.
        relativeCleanupFileList.stream().map(SERVER_HOME::resolve).map(Path::toFile).forEach(this::performDelete);
        propertyCleanupList.forEach(this::cleanupPropertiesFile);
    }

    private void performDelete(File file) {
        if (!file.exists()) {
            return;
        }
        if (file.isFile()) {
            file.delete();
        } else {
            deleteDirectory(file.toPath());
        }
    }

    private void deleteDirectory(Path directory) {
        try {
            try (Stream<Path> walk = Files.walk(directory)) {
            // Reverse order puts children before their parents. For example dir/a/b.txt comes
            // before dir/a, which comes before dir, so each directory is empty when it is deleted.
            walk.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.delete(path);
                } catch (IOException e) {
                    // The walk carries on after a failure, but the parent directory of the failed
                    // entry will then fail too.
                    LOGGER.log(Level.INFO, "[PC] Exception while deleting file: {0}", new Object[]{path});
                    LOGGER.log(Level.INFO, "[PC] Exception: {0}", e);
                }
            });
            }
            LOGGER.log(Level.INFO, "[PC] Directory {0} deleted", new Object[]{directory.toAbsolutePath()});
        } catch (IOException e) {
            LOGGER.log(Level.INFO, "[PC] Exception while deleting directory : {0}", new Object[]{directory.toAbsolutePath()});
            LOGGER.log(Level.INFO, "[PC] Exception: {0}", e);
            // Only an IOException from starting Files.walk gets here, since per-entry failures are
            // handled inside the loop.
            throw new RuntimeException(e);
        }
    }

    private void cleanupPropertiesFile(String propertiesFilePath, String[] keysToRemove) {

        File file = SERVER_HOME.resolve(Paths.get(propertiesFilePath)).toFile();
        if (!file.exists()) {
            LOGGER.log(Level.INFO, "[PC] cleanup file {0} not found", new Object[]{propertiesFilePath});
            return;
        }
        Properties properties;
        try {
            properties = new Properties();
            try (InputStream in = Files.newInputStream(file.toPath())) {
                properties.load(in);
            }
            for (String key : keysToRemove) {
                // Keys that are absent are skipped silently.
                if (properties.containsKey(key)) {
                    properties.remove(key);
                    LOGGER.log(Level.INFO, "[PC] Entry {0} removed", new Object[]{key});
                }
            }
            // The file is rewritten even when no key was removed. store writes a comment header
            // and a date line, and it does not keep the original order or comments.
            try (OutputStream out = Files.newOutputStream(file.toPath())) {
                properties.store(out, "Cleanup complete");
            }
        } catch (IOException e) {
            // The error is not rethrown, so execute moves on to the next file. A failure while
            // loading leaves the file unchanged.
            LOGGER.log(Level.INFO, "[PC] Error while cleaning up properties file", e);
        }
    }
}
