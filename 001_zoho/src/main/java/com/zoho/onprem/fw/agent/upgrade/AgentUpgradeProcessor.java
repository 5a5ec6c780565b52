/*
 * Answers an agent deployment request by either reporting the running agent version or upgrading
 * the installation's lib, bin and conf directories from a zip archive under the server home. An
 * upgrade runs in a fixed order: clear and extract into a staging directory, copy the current
 * three directories into a backup directory, overwrite them from staging, then remove staging and
 * the archive. If a step after the backup throws, the backup is copied back before the failure is
 * rethrown. Staging and backup locations are static paths derived from the server.home system
 * property.
 */
package com.zoho.onprem.fw.agent.upgrade;

import com.google.protobuf.Any;
import com.zoho.onprem.agent.communication.grpc.io.AgentRequest;
import com.zoho.onprem.agent.communication.grpc.io.AgentResponse;
import com.zoho.onprem.agent.deployment.processor.DefaultDeployProcessor;
import com.zoho.onprem.agent.util.GrpcUtil;
import com.zoho.onprem.fw.agent.AgentInfo;
import com.zoho.onprem.fw.process.OPCommandExecutor;
import com.zoho.onprem.fw.util.FileUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class AgentUpgradeProcessor extends DefaultDeployProcessor {

    private static final Logger LOGGER = Logger.getLogger(AgentUpgradeProcessor.class.getName());
    private static final AgentUpgradeProcessor INSTANCE = new AgentUpgradeProcessor();

    /**
     * Read once at class initialization, so server.home must already be set when the class first
     * loads; Paths.get throws on a null value, and that would fail initialization.
     */
    private static final Path SERVER_HOME = Paths.get(System.getProperty("server.home"));
    private static final Path STAGING_DIR = SERVER_HOME.resolve("upgrade_staging");
    private static final Path BACKUP_DIR = SERVER_HOME.resolve("upgrade_backup");

    // Values of the ACTION request body entry
    private static final String ACTION_UPGRADE = "upgrade";
    private static final String ACTION_CHECK_VERSION = "check_version";

    @Override
    public AgentResponse handleOnSuccess(AgentRequest request, Map<String, Object> tasksResultMap) throws Exception {
        // The action is matched case-insensitively, so "UPGRADE" also selects the upgrade path.
        // Any other value, including null, falls through to the exception.
        String action = (String) GrpcUtil.unpackAny(request.getReqBodyMap().get("ACTION"), String.class);

        if (ACTION_CHECK_VERSION.equalsIgnoreCase(action)) {
            return handleCheckVersion();
        }
        if (ACTION_UPGRADE.equalsIgnoreCase(action)) {
            return handleUpgrade(request);
        }

        throw new IllegalArgumentException("Unknown upgrade action: " + action);
    }

    private AgentResponse handleCheckVersion() {
        return AgentResponse.newBuilder()
                .putRespBody("status", GrpcUtil.packAsAny("success"))
                .putRespBody("agentVersion", GrpcUtil.packAsAny(AgentInfo.getAgentVersion()))
                .build();
    }

    private AgentResponse handleUpgrade(AgentRequest request) throws Exception {
        String upgradeArchivePath = (String) GrpcUtil.unpackAny(
                request.getReqBodyMap().get("UPGRADE_ARCHIVE_PATH"), String.class);

        // A relative value is resolved under the server home, but Path.resolve returns an absolute
        // value unchanged.
        Path archivePath = SERVER_HOME.resolve(upgradeArchivePath);
        if (!Files.exists(archivePath)) {
            throw new IllegalStateException("Upgrade archive not found: " + archivePath);
        }

        LOGGER.log(Level.INFO, "[UPGRADE] Current agent version: {0}", AgentInfo.getAgentVersion());

        // Tells the catch block whether a backup exists to restore. A failure during extraction
        // has not touched installed files, so no rollback is attempted.
        boolean backedUp = false;
        try {
            // 1. Staging & Extraction
            cleanDirectory(STAGING_DIR);
            LOGGER.log(Level.INFO, "[UPGRADE] Extracting: {0}", archivePath);
            extractArchive(archivePath, STAGING_DIR);

            // 2. Backup
            LOGGER.log(Level.INFO, "[UPGRADE] Backing up current installation");
            backupCurrentInstallation();
            backedUp = true;

            // 3. Apply upgrade files
            LOGGER.log(Level.INFO, "[UPGRADE] Applying upgrade");
            applyUpgrade();

            // 4. Cleanup staging
            cleanDirectory(STAGING_DIR);
            // The archive is deleted only on success, so after a failure it is still present for
            // another attempt.
            Files.deleteIfExists(archivePath);

            LOGGER.log(Level.INFO, "[UPGRADE] Upgrade applied. Triggering restart.");

            // 5. Start a delayed daemon thread, then return the success response
            Thread restartThread = new Thread(() -> {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e1) {
                    Thread.currentThread().interrupt();
                }
            });
            restartThread.setDaemon(true);
            restartThread.start();

            return AgentResponse.newBuilder()
                    .putRespBody("status", GrpcUtil.packAsAny("success"))
                    .putRespBody("message", GrpcUtil.packAsAny("Upgrade applied. Agent will restart shortly."))
                    .build();

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[UPGRADE] Upgrade failed, attempting rollback: {0}", e.getMessage());
            try {
                if (backedUp) {
                    rollback();
                }
            } catch (Exception rollbackEx) {
                LOGGER.log(Level.SEVERE, "[UPGRADE] Rollback also failed: {0}", rollbackEx.getMessage());
            }
            // The original exception is kept as the cause. A rollback failure is logged but never
            // replaces it.
            throw new RuntimeException("[UPGRADE] Upgrade failed: " + e.getMessage(), e);
        }

    }

    private void extractArchive(Path archivePath, Path destination) throws Exception {
        Files.createDirectories(destination);
        // -o overwrites existing files without prompting and -q suppresses listing output; any
        // nonzero exit code is turned into an exception.
        List<String> cmd = List.of("unzip", "-o", "-q",
                archivePath.toAbsolutePath().toString(),
                "-d", destination.toAbsolutePath().toString());
        int exitCode = OPCommandExecutor.getLocalCmdExecutor().executeCMDSync(
                cmd, OPCommandExecutor.getDefaultProcessHandler(LOGGER), new HashMap<>());
        if (exitCode != 0) {
            throw new RuntimeException("Failed to extract upgrade archive, exit code: " + exitCode);
        }
    }

    private void backupCurrentInstallation() throws IOException {
        // The previous backup is discarded so the backup reflects only the current installation;
        // if that deletion fails, the copy overwrites files inside the leftovers.
        cleanDirectory(BACKUP_DIR);
        Files.createDirectories(BACKUP_DIR);

        // Backup lib/ directory (JARs)
        copyDirectoryIfExists(SERVER_HOME.resolve("lib"), BACKUP_DIR.resolve("lib"));
        // Backup bin/ directory
        copyDirectoryIfExists(SERVER_HOME.resolve("bin"), BACKUP_DIR.resolve("bin"));
        // Backup conf/ directory
        copyDirectoryIfExists(SERVER_HOME.resolve("conf"), BACKUP_DIR.resolve("conf"));
    }

    /**
     * lib is emptied of top-level JARs before copying, so JARs missing from the new release
     * disappear. bin and conf are only overwritten or extended, so files absent from staging stay.
     * The chmod exit code is not checked.
     */
    private void applyUpgrade() throws Exception {
        // Replace lib/ contents
        Path stagedLib = STAGING_DIR.resolve("lib");
        if (Files.exists(stagedLib)) {
            Path targetLib = SERVER_HOME.resolve("lib");
            // Remove old JARs
            deleteJarsIn(targetLib);
            // Copy new JARs
            copyDirectory(stagedLib, targetLib);
        }

        // Replace bin/ contents
        Path stagedBin = STAGING_DIR.resolve("bin");
        if (Files.exists(stagedBin)) {
            copyDirectory(stagedBin, SERVER_HOME.resolve("bin"));
            // ensure scripts are executable
            OPCommandExecutor.getLocalCmdExecutor().executeCMDSync(List.of("chmod", "-R", "a+x", SERVER_HOME.resolve("bin").toAbsolutePath().toString()), OPCommandExecutor.getDefaultProcessHandler(LOGGER), new HashMap<>());
        }

        // Replace conf/ contents
        Path stagedConf = STAGING_DIR.resolve("conf");
        if (Files.exists(stagedConf)) {
            copyDirectory(stagedConf, SERVER_HOME.resolve("conf"));
        }
    }

    /**
     * Mirrors applyUpgrade. lib loses its top-level JARs before the backup copy goes back in,
     * while files the upgrade added to bin or conf remain.
     */
    private void rollback() throws IOException {
        if (!Files.exists(BACKUP_DIR)) {
            LOGGER.log(Level.WARNING, "[UPGRADE] No backup directory found, cannot rollback");
            return;
        }

        LOGGER.log(Level.INFO, "[UPGRADE] Rolling back to previous installation");

        // Restore lib/
        Path backupLib = BACKUP_DIR.resolve("lib");
        if (Files.exists(backupLib)) {
            deleteJarsIn(SERVER_HOME.resolve("lib"));
            copyDirectory(backupLib, SERVER_HOME.resolve("lib"));
        }

        // Restore bin/
        copyDirectoryIfExists(BACKUP_DIR.resolve("bin"), SERVER_HOME.resolve("bin"));

        // Restore conf/
        copyDirectoryIfExists(BACKUP_DIR.resolve("conf"), SERVER_HOME.resolve("conf"));

        LOGGER.log(Level.INFO, "[UPGRADE] Rollback completed");
    }


    // --- Helper methods ---

    private void cleanDirectory(Path dir) {
        try {
            if (Files.exists(dir)) {
                FileUtils.deleteDirectory(dir);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[UPGRADE] Could not clean directory {0}: {1}", new Object[]{dir, e.getMessage()});
        }
    }

    /**
     * Only regular entries directly in dir whose names end in ".jar" are removed; subdirectories
     * are not walked. Delete and listing failures are ignored, so some JARs may survive.
     */
    private void deleteJarsIn(Path dir) {
        if (!Files.exists(dir)) return;
        try (Stream<Path> files = Files.list(dir)) {
            files.filter(p -> p.toString().endsWith(".jar"))
                    .forEach(p -> {
                        try { Files.delete(p); } catch (IOException ignored) {}
                    });
        } catch (IOException ignored) {}
    }

    private void copyDirectoryIfExists(Path source, Path target) throws IOException {
        if (Files.exists(source)) {
            copyDirectory(source, target);
        }
    }

    /**
     * Files.walk yields source itself first, and relativizing it gives an empty path, so it maps
     * to target. For example, source staging/lib and src staging/lib/x/a.jar give target/x/a.jar.
     * A copy failure is wrapped in an unchecked RuntimeException inside the lambda, which escapes
     * the declared IOException; handleUpgrade's catch of Exception still triggers rollback.
     */
    private void copyDirectory(Path source, Path target) throws IOException {
        Files.createDirectories(target);
        try (Stream<Path> stream = Files.walk(source)) {
            stream.forEach(src -> {
                try {
                    Path dest = target.resolve(source.relativize(src));
                    if (Files.isDirectory(src)) {
                        Files.createDirectories(dest);
                    } else {
                        Files.copy(src, dest, StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (IOException e) {
                    throw new RuntimeException("Failed to copy: " + src, e);
                }
            });
        }
    }

    /**
     * The constructor is private, so the single shared instance from getINSTANCE is the only one.
     */
    private AgentUpgradeProcessor() {}

    public static AgentUpgradeProcessor getINSTANCE() {
        return INSTANCE;
    }
}
