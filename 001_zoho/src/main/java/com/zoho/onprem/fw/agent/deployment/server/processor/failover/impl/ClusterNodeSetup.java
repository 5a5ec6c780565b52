package com.zoho.onprem.fw.agent.deployment.server.processor.failover.impl;

import com.google.protobuf.Any;
import com.zoho.onprem.agent.communication.grpc.io.AgentRequest;
import com.zoho.onprem.agent.util.GrpcUtil;
import com.zoho.onprem.fw.agent.deployment.server.processor.failover.repmgr.RepMgrClusterSetup;
import com.zoho.onprem.fw.agent.deployment.server.processor.failover.util.DatabaseArchiveExtractor;
import com.zoho.onprem.fw.agent.deployment.server.processor.failover.util.DatabaseConfigManager;
import com.zoho.onprem.fw.agent.deployment.server.processor.failover.util.DatabaseInitializer;
import com.zoho.onprem.fw.agent.deployment.server.processor.failover.util.PgBaseBackupMigrator;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.ClusterConstants;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.ClusterSetupUtil;
import com.zoho.onprem.fw.util.DBInfo;
import com.zoho.onprem.fw.util.FileUtils;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The steps a database node of the cluster (DC or DR) goes through on this host once the primary application node has
 * sent its migration archive into server.home: unpack it, lay out pgsql and conf, take a base backup of the database
 * it is told to copy, then prepare and register the node with repmgr.
 */
abstract class ClusterNodeSetup implements ClusterConstants {
    private static final Logger LOGGER = Logger.getLogger(ClusterNodeSetup.class.getName());

    protected void configureNode(AgentRequest request) throws Exception {
        Path archive = SERVER_HOME.resolve(getArchiveName());
        if (!Files.exists(archive)) {
            throw new IllegalStateException("Migration archive not found: " + archive);
        }
        Path extractedPath = SERVER_HOME.resolve(getExtractFolderName());
        DatabaseArchiveExtractor.extract(archive.toString(), extractedPath.toString());
        if (!Files.isDirectory(extractedPath.resolve("pgsql"))) {
            throw new IllegalStateException("Migration archive " + archive + " was not extracted into " + extractedPath);
        }
        DatabaseInitializer.initialize(SERVER_HOME, extractedPath, request);
        // The conf folder of the archive replaced database_params.conf.
        DBInfo.getInstance().reload();
        DatabaseConfigManager.updateDatabaseURLToLocalhost(SERVER_HOME);
        beforeBaseBackup(request);

        Properties failOverProps = loadFailOverProps();
        // The earlier pgsql folder, data included, was backed up by DatabaseInitializer; pg_basebackup needs an empty
        // data folder.
        Path dataDir = SERVER_HOME.resolve("pgsql").resolve("data");
        FileUtils.deleteDirectory(dataDir);
        PgBaseBackupMigrator.Result result = PgBaseBackupMigrator.builder()
                .cfg(PgBaseBackupMigrator.Config.builder()
                        .pgsqlHome(SERVER_HOME.resolve("pgsql").toString())
                        .targetDataDir(dataDir.toString())
                        .sourceHost(getBackupSourceHost(failOverProps))
                        .sourcePort(Integer.parseInt(getBackupSourcePort(failOverProps)))
                        .replicationUser(SUPERUSER_NAME)
                        .replicationPassword(getRequestValue(request, "SUPER_USER_PASS"))
                        .writeRecoveryConf(isStandby())
                        // The builder leaves what is not set at 0 or null: these are the Config's own defaults.
                        .applicationName("migration_basebackup")
                        .timeoutMinutes(240)
                        .build())
                .logSink(line -> LOGGER.log(Level.INFO, "[PC][DBDeploy] {0}", line))
                .build()
                .run();
        if (result.status != PgBaseBackupMigrator.Status.OK) {
            throw new IllegalStateException("Base backup failed: " + result.message);
        }
        RepMgrClusterSetup.getINSTANCE().setupCluster(ClusterSetupUtil.constructRepMgrConfig(failOverProps));
    }

    protected void beforeBaseBackup(AgentRequest request) throws Exception {
    }

    protected static Properties loadFailOverProps() throws Exception {
        Properties failOverProps = new Properties();
        try (InputStream in = Files.newInputStream(FAILOVER_CONF_PATH)) {
            failOverProps.load(in);
        }
        return failOverProps;
    }

    protected static String getRequestValue(AgentRequest request, String key) {
        Any value = request.getReqBodyMap().get(key);
        if (value == null) {
            throw new IllegalArgumentException(key + " is missing in the request");
        }
        return GrpcUtil.unpackAny(value, String.class);
    }

    protected abstract String getArchiveName();

    protected abstract String getExtractFolderName();

    protected abstract String getBackupSourceHost(Properties failOverProps);

    protected abstract String getBackupSourcePort(Properties failOverProps);

    protected abstract boolean isStandby();
}
