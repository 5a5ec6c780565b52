/*
 * Installs a database extracted from an archive into the server home. It ensures a logs folder
 * exists, backs up and replaces the pgsql folder, and copies the conf files over. It then deletes
 * the extracted folder and writes a .pgpass from the super user password carried in the agent
 * request. Finally it runs chmod on the data folder, the .pgpass and the binaries, which makes
 * this a Unix-only path.
 */
package com.zoho.onprem.fw.agent.deployment.server.processor.failover.util;

import com.google.protobuf.Any;
import com.zoho.onprem.agent.communication.grpc.io.AgentRequest;
import com.zoho.onprem.agent.util.GrpcUtil;
import com.zoho.onprem.fw.process.OPCommandExecutor;
import com.zoho.onprem.fw.util.FileUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

public class DatabaseInitializer {
    private static final Logger LOGGER = Logger.getLogger(DatabaseInitializer.class.getName());
    public static void initialize(Path serverHome, Path relativeExtractedPath, AgentRequest agentRequest) throws Exception {

        Files.createDirectories(serverHome.resolve("logs"));

        // Back up and remove the existing pgsql folder, then copy pgsql and conf folder files into the base dir, overriding the existing files
        if(serverHome.resolve("pgsql").toFile().exists()) {
            // The backup copy is made before the delete, so a failed copy throws and leaves the
            // old pgsql in place; the millisecond suffix gives every run its own backup folder.
            FileUtils.copyFolderRecursively(serverHome.resolve("pgsql"), serverHome.resolve("pgsql_failover_old_" + System.currentTimeMillis()), Set.of(), Set.of());
            FileUtils.deleteDirectory(serverHome.resolve("pgsql"));
        }
        FileUtils.copyFolderRecursively(relativeExtractedPath.resolve("pgsql"), serverHome.resolve("pgsql"), Set.of(), Set.of());
        // The first set passes three paths given relative to conf, built with the platform
        // separator.
        FileUtils.copyFolderRecursively(relativeExtractedPath.resolve("conf"), serverHome.resolve("conf"),  Set.of(Paths.get("PC","GRPC","grpc_config.json").toString(), Paths.get("Persistence","persistence-configurations.xml").toString(), Paths.get("PC","db_migration.lock").toString()), Set.of());

        // Delete the extracted folder
        FileUtils.deleteDirectory(relativeExtractedPath);

        // Create the .pgpass with the super user password
        String superUserPass = (String) GrpcUtil.unpackAny((Any) agentRequest.getReqBodyMap().get("SUPER_USER_PASS"), String.class);
        PostgreSQLConfigManager.createPGPass(serverHome, superUserPass);

        // Set permissions for the pgsql data folder, the .pgpass file and the binaries
        OPCommandExecutor.getLocalCmdExecutor().executeCMDSync(List.of("chmod", "-R", "700", serverHome.resolve("pgsql").resolve("data").toString()), OPCommandExecutor.getDefaultProcessHandler(LOGGER), new HashMap<>());
        OPCommandExecutor.getLocalCmdExecutor().executeCMDSync(List.of("chmod", "600", serverHome.resolve("pgsql").resolve("etc").resolve(".pgpass").toString()), OPCommandExecutor.getDefaultProcessHandler(LOGGER), new HashMap<>());
        OPCommandExecutor.getLocalCmdExecutor().executeCMDSync(List.of("chmod", "-R", "a+x", serverHome.resolve("pgsql").resolve("bin").toString()), OPCommandExecutor.getDefaultProcessHandler(LOGGER), new HashMap<>());
    }

    private DatabaseInitializer() {
        // Utility class
    }
}
