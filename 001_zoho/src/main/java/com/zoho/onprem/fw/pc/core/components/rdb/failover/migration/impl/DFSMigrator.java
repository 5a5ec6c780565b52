/*
 * Interactive console flow for the distributed file store that deploys or redeploys it through
 * DFSDeployStrategy. Option "1" prompts for a server, a gRPC port and an agent token, then deploys
 * with packaging enabled. Option "2" throws UnsupportedOperationException. Option "3" redeploys
 * with a new port and no packaging, on the server of an existing DFS node. Any other answer
 * returns without doing anything, and a single shared instance is exposed through getINSTANCE().
 */
package com.zoho.onprem.fw.pc.core.components.rdb.failover.migration.impl;

import com.zoho.onprem.fw.pc.common.filesync.dfs.DFSEntityManager;
import com.zoho.onprem.fw.pc.common.filesync.dfs.config.DFSNode;
import com.zoho.onprem.fw.pc.common.filesync.dfs.deployment.DFSDeployStrategy;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.migration.MigrationEntityManager;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.migration.MigrationLogger;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.migration.UserInputUtil;
import com.zoho.onprem.fw.pc.core.components.server.ServerEntity;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class DFSMigrator {
    private static final DFSMigrator INSTANCE = new DFSMigrator();
    private static final Logger LOGGER = MigrationLogger.getInstance().getLogger(DFSMigrator.class.getName());

    public void migrate() throws Exception {
        String option = UserInputUtil.promptUser("Select an option",
                Map.of("1", "Setup Remote DFS", "2", "Change DFS Configuration"),
                false, null, "", LOGGER);

        if (option.equalsIgnoreCase("1")) {
            // The choices map each server ID, as a string, to its server name; Long.valueOf
            // rejects non-numeric input with NumberFormatException.
            Long serverId = Long.valueOf(UserInputUtil.promptUser("Enter the server ID for DFS deployment:",
                    MigrationEntityManager.getServerEntityManager().getAll().stream()
                            .collect(Collectors.toMap(e -> String.valueOf(e.getId()), ServerEntity::getServerName)),
                    false, null, "", LOGGER));
            int grpcPort = Integer.parseInt(UserInputUtil.promptUser("Enter the gRPC port for DFS deployment:", null,
                    false, null, "", LOGGER));
            String agentAccessToken = UserInputUtil.promptUser("Enter the access token for agent authentication:", null,
                    false, null, "", LOGGER);

            // A deployment failure is logged at SEVERE and rethrown wrapped in a RuntimeException,
            // so callers receive an unchecked exception in place of the original checked one.
            try {
                DFSDeployStrategy.builder().deploymentGRPCPort(grpcPort).deployServerId(serverId)
                        .isPackagingNeeded(true)
                        .accessToken(agentAccessToken).build().deploy();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Failed to deploy DFS", e);
                throw new RuntimeException(e);
            }
        } else if (option.equalsIgnoreCase("2")) {
            throw new UnsupportedOperationException("Delete DFS Config option is not implemented yet.");
        }
        else if(option.equalsIgnoreCase("3")){
            int grpcPort = Integer.parseInt(UserInputUtil.promptUser("Enter the new gRPC port :", null, false, null, "", LOGGER));
            // Any one existing DFS node is taken; if there are none, Optional.get() throws
            // NoSuchElementException. Only the node's server ID is reused, and this path sets no
            // access token on the builder.
            DFSNode dfsNode = DFSEntityManager.getDFSEntityManager().getAll().stream().findAny().get();

            DFSDeployStrategy.builder().deploymentGRPCPort(grpcPort).deployServerId(dfsNode.getNodeConnDetails().getServerId())
                .isPackagingNeeded(false).build().deploy();
        }

    }


    private DFSMigrator() {
    }

    public static DFSMigrator getINSTANCE() {
        return INSTANCE;
    }
}
