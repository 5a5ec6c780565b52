package com.zoho.onprem.fw.agent.deployment.server.processor.failover.impl;

import com.zoho.onprem.agent.communication.grpc.io.AgentRequest;
import com.zoho.onprem.agent.communication.grpc.io.AgentResponse;
import com.zoho.onprem.agent.util.GrpcUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Makes this host the DC (primary) database of the cluster: the database of the primary application node
 * ({@code source.host} of the failover properties DCDeployStrategy packs) is copied here from DCMigration.zip and a
 * base backup, and registered with repmgr as the primary.
 */
public class DCClusterImpl extends ClusterNodeSetup {
    private static final Logger LOGGER = Logger.getLogger(DCClusterImpl.class.getName());
    private static final DCClusterImpl INSTANCE = new DCClusterImpl();

    public AgentResponse setupDCCluster(AgentRequest request) throws Exception {
        String action = getRequestValue(request, "action");
        LOGGER.log(Level.INFO, "[PC][DBDeploy] DC action {0}", action);
        if (!ACTION_CONFIGURE.equalsIgnoreCase(action)) {
            throw new IllegalArgumentException("Unknown action for DC: " + action);
        }
        configureNode(request);
        return AgentResponse.newBuilder()
                .putRespBody("status", GrpcUtil.packAsAny("true"))
                .build();
    }

    @Override
    protected String getArchiveName() {
        return "DCMigration.zip";
    }

    @Override
    protected String getExtractFolderName() {
        return "DC_Migration";
    }

    @Override
    protected String getBackupSourceHost(Properties failOverProps) {
        return failOverProps.getProperty(SOURCE_HOST_KEY);
    }

    @Override
    protected String getBackupSourcePort(Properties failOverProps) {
        return failOverProps.getProperty(CLUSTER_PORT_KEY);
    }

    @Override
    protected boolean isStandby() {
        return false;
    }

    private DCClusterImpl() {
    }

    public static DCClusterImpl getINSTANCE() {
        return INSTANCE;
    }
}
