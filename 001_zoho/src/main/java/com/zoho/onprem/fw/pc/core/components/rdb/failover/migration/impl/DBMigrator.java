/*
 * Interactive console flow that either moves the primary database to another server or sets up
 * disaster recovery. It asks for an option, a target server chosen from the known servers, a gRPC
 * port and an agent access token. It then fills these into the DC or DR deployment builder
 * supplied by the caller, builds the strategy and calls deploy(). A single shared instance is
 * exposed through getINSTANCE().
 */
package com.zoho.onprem.fw.pc.core.components.rdb.failover.migration.impl;

import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.onprem.fw.customlogger.PCLogger;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.deployment.DCDeployStrategy;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.deployment.DRDeployStrategy;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.migration.MigrationEntityManager;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.migration.MigrationLogger;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.migration.UserInputUtil;
import com.zoho.onprem.fw.pc.core.components.server.ServerEntity;

import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class DBMigrator {
    private static final DBMigrator INSTANCE = new DBMigrator();
    private static final PCLogger PC_LOGGER = MigrationLogger.getInstance().getPCLogger();
    private static final Logger LOGGER = MigrationLogger.getInstance().getLogger(DBMigrator.class.getName());

    /**
     * The prompts shared by both paths run before the branch, so a non-numeric port or server ID
     * fails with NumberFormatException before any deployment starts.
     */
    public void migrate(DCDeployStrategy.DCDeployStrategyBuilder dcDeployStrategyBuilder, DRDeployStrategy.DRDeployStrategyBuilder<?, ?> drDeployStrategyBuilder) throws Exception {
        String option = UserInputUtil.promptUser("Select an option",
                Map.of("1", "Migrate Primary Database", "2", "Configure Disaster Recovery"),
                false, null, "", LOGGER);

        // Each choice maps a server ID, as a string, to its server name; Collectors.toMap throws
        // IllegalStateException if two servers share an ID.
        Long targetServerId = Long.valueOf(UserInputUtil.promptUser("Enter the server ID for deployment:",
                MigrationEntityManager.getServerEntityManager().getAll().stream()
                        .collect(Collectors.toMap(e -> String.valueOf(e.getId()), ServerEntity::getServerName)),
                false, null, "", LOGGER));
        int targetGRPCPort = Integer.parseInt(UserInputUtil.promptUser("Enter the gRPC port for deployment:", null,
                false, null, "", LOGGER));

        String agentAccessToken = UserInputUtil.promptUser("Enter the access token for agent authentication:", null,
                false, null, "", LOGGER, PC_LOGGER, true);

        // Only "1" selects the primary-database path; any other answer falls through to
        // disaster-recovery setup.
        if (option.equalsIgnoreCase("1")) {
            // The database is started before the DC strategy is built and deployed, and the same
            // server ID is passed as both the deployment target and the DC database server.
            PersistenceInitializer.startDB();
            dcDeployStrategyBuilder.targetGrpcPort(targetGRPCPort)
                    .targetServerId(targetServerId)
                    .dcDatabaseServerId(targetServerId)
                    .agentAccessToken(agentAccessToken).build().deploy();
        } else {
            // The DR path also asks for the existing DC server's gRPC port and agent token, so the
            // DR builder receives both the target's and the DC's port and token.
            int dcGRPCPort = Integer.parseInt(UserInputUtil.promptUser("Enter the gRPC port of the DC server :", null, false, null, "", LOGGER));
            String dcAgentAccessToken = UserInputUtil.promptUser("Enter the access token for DC agent authentication:", null,
                    false, null, "", LOGGER, PC_LOGGER, true);

            drDeployStrategyBuilder
                    .targetServerId(targetServerId)
                    .dcGrpcPort(dcGRPCPort)
                    .targetGrpcPort(targetGRPCPort)
                    .agentAccessToken(agentAccessToken)
                    .dcAgentAccessToken(dcAgentAccessToken)
                    .build().deploy();
        }
    }

    private DBMigrator() {
    }

    public static DBMigrator getINSTANCE(){
        return INSTANCE;
    }
}
