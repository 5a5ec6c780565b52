/*
 * Runs after an upgrade to put freshly pulled directories into service under the server home. main
 * waits ten seconds, loads conf/build_info.properties, sets the shared static pattern, then walks
 * the whole tree to collect every directory whose name ends in _new_opefw. For each one, the
 * current directory is renamed aside, the new copy is renamed into its place, and the set-aside
 * copy is deleted entry by entry. The pattern field must be set before the walk and before the
 * name derivation, because both read it.
 */
package com.zoho.onprem.fw.update.installer;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Swaps each directory named "<name>_new_opefw" (as PCUpgradeManager writes jre_new_opefw and
 * lib_new_opefw) under the server home into the place of "<name>". The old copy is renamed to
 * "<name>_todelete" and then deleted.
 */
public class PCPostUpgradeManager {

    private static final Logger LOGGER = Logger.getLogger(PCPostUpgradeManager.class.getName());
    /**
     * Read once when the class loads; Paths.get throws a NullPointerException if the server.home
     * system property is not set by then.
     */
    private static final Path SERVER_HOME = Paths.get(System.getProperty("server.home"));
    private static final String CONFIG_FILE = "conf/build_info.properties";

    private static final String BACKUP_SUFFIX = "_todelete";

    /**
     * Holds a glob-like name with a single leading star. main assigns it, and both the tree walk
     * and getOriginalDirName read it, so neither works before main runs.
     */
    private static String pattern;
    public static void main(String arg[]) {
        // Replace each original directory with its migrated copy for the current build
        Properties buildInfoProps = new Properties();
        try {
            Thread.sleep(10000);
            try (FileInputStream configStream = new FileInputStream(SERVER_HOME.resolve(CONFIG_FILE).toString())) {
                buildInfoProps.load(configStream);
            }
            pattern = "*_new_opefw";
            migrateNewDirectories(getMigrationFolderList());
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "[PC][UPGRADE] Exception during post upgrade process", e);
        } catch (InterruptedException e) {
            // An interrupted wait aborts the run as an unchecked exception, while I/O failures
            // above are only logged.
            throw new RuntimeException(e);
        }
    }

    private static List<Path> getMigrationFolderList() throws IOException {
        List<Path> migrationDirList = new ArrayList<>();

        Files.walkFileTree(SERVER_HOME, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                // Do nothing for files
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                Path fileName = dir.getFileName();
                // The star becomes the regex .*, and matches needs the whole name to fit, so
                // jre_new_opefw is collected and jre_new_opefw_old is not. The walk still descends
                // into matched directories. getFileName is null only for a root path.
                if(fileName != null && fileName.toString().matches(pattern.replace("*", ".*"))) {
                    migrationDirList.add(dir);
                }
                return FileVisitResult.CONTINUE;
            }
        });

        return migrationDirList;
    }

    private static void migrateNewDirectories(List<Path> migrationDirList) {
        // A failure on one directory is rethrown unchecked. That ends forEach and is not caught by
        // main, so later directories in the list stay unswapped.
        migrationDirList.forEach(dir -> {
            Path dirPath = dir.getParent();
            String migrationDirName = dir.getFileName().toString();
            String originalDirName = getOriginalDirName(migrationDirName);
            try {
                moveOriginalDirectory(dirPath, originalDirName);
                migrateNewDirectories(dirPath, migrationDirName, originalDirName);
                deleteBackupDirectory(dirPath.resolve(originalDirName + BACKUP_SUFFIX));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    private static String getOriginalDirName(String migrationDirName) {
        // get original name
        return migrationDirName.substring(0, migrationDirName.length() - pattern.length() + 1);
    }

    private static void moveOriginalDirectory(Path dirPath, String originalDirName) throws IOException {
        // move the existing dir to new dir
        Path originalPath = dirPath.resolve(originalDirName);
        Path backupPath = dirPath.resolve(originalDirName + BACKUP_SUFFIX);
        // Files.move without options fails if the original is missing or the backup name already
        // exists. It must run before the new copy is moved, because moving onto an existing name
        // also fails.
        Files.move(originalPath, backupPath);
    }

    private static void migrateNewDirectories(Path dirPath, String migrationDirName, String originalDirName) throws IOException {
        // move the new dir to original dir
        Path migrationPath = dirPath.resolve(migrationDirName);
        Path originalPathCopy = dirPath.resolve(originalDirName);
        // Succeeds only because moveOriginalDirectory has just freed the original name.
        Files.move(migrationPath, originalPathCopy);
    }


    private static void deleteBackupDirectory(Path backupDirPath) throws IOException {
        // Delete the Unused dir
        Files.walkFileTree(backupDirPath, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
