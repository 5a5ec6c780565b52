package com.zoho.onprem.fw.pc.core.components.rocksdb.pool;

import com.zoho.onprem.fw.util.FileUtils;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;

/**
 * Manages the validation and repair of RocksDB table directories.
 * <p>
 * For non-empty RocksDB directories, this class ensures essential files exist
 * and the database can be opened; otherwise, the directory contents are cleared.
 * </p>
 */
class RocksDBRepairManager {

    /**
     * Eager singleton; reached only through INSTANCE().
     */
    private static final RocksDBRepairManager INSTANCE;

    static {
        INSTANCE = new RocksDBRepairManager();
    }

    private static final Logger LOGGER = Logger.getLogger(RocksDBRepairManager.class.getName());

    /**
     * Validates the RocksDB directory and clears it if necessary.
     *
     * @param tableDirectory the RocksDB directory
     */
    public void attemptRepair(@Nonnull Path tableDirectory) {
        // A missing path, a non-directory or an empty directory is left untouched, because there
        // is nothing to validate.
        if (!Files.exists(tableDirectory) || !Files.isDirectory(tableDirectory) || FileUtils.isEmptyDirectory(tableDirectory)) {
            LOGGER.log(Level.INFO, "RocksDB directory does not exist or empty: {0}", tableDirectory);
            return;
        }
        CodeBlockExecutor.runAsUnchecked(() -> {
            try {
                // Step 1: Check for essential RocksDB files
                validateRocksDBFiles(tableDirectory);
                // Step 2: Validate the database content
                validateDB(tableDirectory);
                LOGGER.info("RocksDB directory is valid.");
            } catch (Exception e) {
                // Only corruption-like failures wipe the directory. Any other exception is
                // rethrown to the caller.
                if (isCorruptionError(e)) {
                    LOGGER.log(Level.WARNING, "RocksDB directory is incomplete or corrupted: {0}", tableDirectory);
                    // Deletes the store's data so the directory is left empty. Whatever was stored
                    // there is lost.
                    FileUtils.clearDirectoryContents(tableDirectory);
                    LOGGER.log(Level.INFO, "RocksDB directory cleared: {0}", tableDirectory);
                } else {
                    throw e;
                }
            }
        });
    }

    /**
     * Checks if required RocksDB files exist.
     *
     * @param tableDirectory the RocksDB directory
     * @throws IOException if listing files fails
     */
    private void validateRocksDBFiles(Path tableDirectory) throws IOException {
        // A usable directory needs CURRENT, a file matching MANIFEST and one matching OPTIONS. Any
        // one missing raises the marker exception below.
        FileUtils.runIfFileNotExists(tableDirectory.resolve("CURRENT"), () -> {
            throwException(tableDirectory);
        });
        FileUtils.runIfNoMatchingFileExists(tableDirectory, "MANIFEST", () -> {
            throwException(tableDirectory);
        });
        FileUtils.runIfNoMatchingFileExists(tableDirectory, "OPTIONS", () -> {
            throwException(tableDirectory);
        });
        LOGGER.info("RocksDB files validation successful.");
    }

    /**
     * This message prefix must stay identical to the startsWith check in isCorruptionError.
     * Otherwise missing files are rethrown instead of clearing the directory.
     */
    private void throwException(Path tableDirectory) {
        throw new RuntimeException("RocksDB directory is incomplete or corrupted: " + tableDirectory);
    }

    /**
     * Validates the table by attempting to open it in read-only mode.
     *
     * @param tableDirectory the RocksDB table directory
     * @throws Exception if the database cannot be opened
     */
    private void validateDB(Path tableDirectory) throws Exception {
        // A read-only open proves the files can be loaded without writing to the directory. The
        // handle is closed straight away.
        RocksDB rocksDB = RocksDB.openReadOnly(tableDirectory.toString());
        try {
            LOGGER.info("Database validation successful.");
        } finally {
            // Close the database gracefully
            if (rocksDB != null) {
                rocksDB.close();
            }
        }
    }

    /**
     * Determines whether the exception indicates a RocksDB corruption.
     *
     * @param e the exception thrown while opening RocksDB
     * @return true if corruption is detected, false otherwise
     */
    private boolean isCorruptionError(Exception e) {
        // Corruption means either the marker exception from validateRocksDBFiles, or the first
        // RocksDBException in the cause chain whose message mentions corruption, missing or no
        // options files. Deeper RocksDBExceptions are not inspected.
        if (e instanceof RuntimeException && e.getMessage() != null
                && e.getMessage().startsWith("RocksDB directory is incomplete or corrupted:")) {
            return true;
        }
        Throwable cause = e;
        do {
            if (cause instanceof RocksDBException) {
                // A null message becomes empty, matches nothing and yields false.
                String message = NullSafeExecutor.getOrDefault(cause.getMessage() , "")
                        .toLowerCase();
                return message.contains("corruption") || message.contains("missing") || message.contains("no options files");
            }
            cause = cause.getCause();
        } while (cause != null);
        return false;
    }

    private RocksDBRepairManager() {
    }

    static RocksDBRepairManager INSTANCE() {
        return INSTANCE;
    }
}
