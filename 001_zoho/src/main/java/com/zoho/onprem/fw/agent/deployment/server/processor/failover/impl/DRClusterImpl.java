package com.zoho.onprem.fw.agent.deployment.server.processor.failover.impl;

import com.zoho.onprem.agent.communication.grpc.io.AgentRequest;
import com.zoho.onprem.fw.agent.deployment.server.processor.failover.util.DatabaseConfigManager;
import com.zoho.onprem.fw.agent.deployment.server.processor.failover.util.PostgreSQLConfigManager;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The DR side of the cluster, for the two requests DRDeployStrategy sends: {@code configure} to the DR host (copy
 * DRMigration.zip in, base backup of the DC as a standby, register it with repmgr) and {@code set_dc_details_in_dr} to
 * the DC host (record the DR as its peer in the failover properties and let it connect for replication and repmgr).
 */
public class DRClusterImpl extends ClusterNodeSetup {
    private static final Logger LOGGER = Logger.getLogger(DRClusterImpl.class.getName());
    private static final DRClusterImpl INSTANCE = new DRClusterImpl();

    public static void handleDRActions(AgentRequest request) throws Exception {
        String action = getRequestValue(request, "action");
        LOGGER.log(Level.INFO, "[PC][DBDeploy] DR action {0}", action);
        if (ACTION_CONFIGURE.equalsIgnoreCase(action)) {
            INSTANCE.configureNode(request);
        } else if (ACTION_SET_DC_DETAILS_IN_DR.equalsIgnoreCase(action)) {
            String peerHost = getRequestValue(request, "PEER_HOST");
            INSTANCE.updatePeerDetails(request);
            DatabaseConfigManager.updateDetails(PEER_CLUSTER_DATA_PATH, getRequestValue(request, PEER_CLUSTER_DATA_PATH));
            String pgHbaPath = SERVER_HOME.resolve("pgsql").resolve("data").resolve("pg_hba.conf").toString();
            PostgreSQLConfigManager.addPgHBAEntry(pgHbaPath, "host", SUPERUSER_NAME, "replication", peerHost);
            PostgreSQLConfigManager.addPgHBAEntry(pgHbaPath, "host", "repmgr", "repmgr", peerHost);
        } else {
            throw new IllegalArgumentException("Unknown action for DR: " + action);
        }
    }

    /**
     * The DR records the DC as its peer before it copies it.
     */
    @Override
    protected void beforeBaseBackup(AgentRequest request) throws Exception {
        updatePeerDetails(request);
    }

    private void updatePeerDetails(AgentRequest request) throws Exception {
        DatabaseConfigManager.updateDBDetails(getRequestValue(request, "PEER_HOST"), getRequestValue(request, "PEER_PORT"),
                getRequestValue(request, STANDBY_DB_NODE_ID_KEY), getRequestValue(request, PEER_CLUSTER_DB_SERVER_ID));
    }

    @Override
    protected String getArchiveName() {
        return "DRMigration.zip";
    }

    @Override
    protected String getExtractFolderName() {
        return "DR_Migration";
    }

    @Override
    protected String getBackupSourceHost(Properties failOverProps) {
        return failOverProps.getProperty(CLUSTER_PRIMARY_HOST_KEY);
    }

    @Override
    protected String getBackupSourcePort(Properties failOverProps) {
        return failOverProps.getProperty(CLUSTER_PRIMARY_PORT_KEY);
    }

    @Override
    protected boolean isStandby() {
        return true;
    }

    private DRClusterImpl() {
    }
}
