package com.zoho.onprem.fw.pc.core.components.rdb.failover;

import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBRole;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.config.RepMgrConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class ClusterSetupUtil implements ClusterConstants {

    /**
     * cluster.type must be present, or the equals call throws a NullPointerException. cluster.port
     * must parse as an integer.
     */
    public static RepMgrConfig constructRepMgrConfig(Properties failoverProperties) {
        // A missing cluster.node.id gives -1.
        Long nodeId = Long.valueOf(failoverProperties.getProperty(CLUSTER_NODE_ID_KEY, "-1"));
        String nodeName = failoverProperties.getProperty(CLUSTER_NODE_NAME_KEY);
        // An exact, case-sensitive match on DC makes the node primary. Any other value, including
        // DR, makes it secondary.
        DBRole dbRole = failoverProperties.get(CLUSTER_TYPE_KEY).equals(CLUSTER_TYPE_DC) ? DBRole.PRIMARY : DBRole.SECONDARY;

        String clusterHost = failoverProperties.getProperty(CLUSTER_HOST_KEY);
        int clusterPort = Integer.parseInt(failoverProperties.getProperty(CLUSTER_PORT_KEY));
        String primaryHost;
        int primaryPort;

        // If this node is primary, set primary host and port to its own host and port
        // If this node is secondary, get primary host and port from properties
        if (dbRole == DBRole.PRIMARY) {
            primaryHost = clusterHost;
            primaryPort = clusterPort;
        } else {
            // Only secondaries read the primary host and port. A missing port makes
            // Integer.parseInt throw.
            primaryHost = failoverProperties.getProperty(CLUSTER_PRIMARY_HOST_KEY);
            primaryPort = Integer.parseInt(failoverProperties.getProperty(CLUSTER_PRIMARY_PORT_KEY));
        }

        return RepMgrConfig.builder()
                .nodeId(nodeId)
                .nodeName(nodeName)
                .dbRole(dbRole)
                .host(clusterHost)
                .port(clusterPort)
                .primaryHost(primaryHost)
                .primaryPort(primaryPort)
                .superUser(SUPERUSER_NAME)
                .clusterType(failoverProperties.get(CLUSTER_TYPE_KEY).toString())
                .build();
    }
    // Cmd -- Prepare Primary -  sh prepare.sh -r primary -i <ControllerNodeID> -n <NodeName> -h <NodeHost> -p <NodePostgresPort> --primary-host <PrimaryHost> --primary-port <PrimaryPort>
    //    Cmd -- Prepare Standby -  sh prepare.sh -r standby -i <ControllerNodeID> -n <NodeName> -h <NodeHost> -p <NodePostgresPort> --primary-host <PrimaryHost> --primary-port <PrimaryPort>
    public static List<String> getPrepareCmd(RepMgrConfig repMgrConfig) {
        // The values are passed as separate arguments after "bash", which becomes $0, and are
        // referenced as quoted positional parameters. Host or name text is therefore never
        // reparsed as shell syntax. $9 is the last single-digit parameter, so a tenth value would
        // need ${10}. String.valueOf turns a null field into the text null.
        return List.of("/bin/bash", "-c", "cd \"$1\" && sh \"$2\""
                + " -r  \"$3\""
                + " -i \"$4\""
                + " -n \"$5\""
                + " -h \"$6\""
                + " -p \"$7\""
                + " --primary-host  \"$8\""
                + " --primary-port  \"$9\"",
                "bash",
                String.valueOf(PREPARE_SCRIPT_PATH.getParent()),
                String.valueOf(PREPARE_SCRIPT_PATH.getFileName()),
                repMgrConfig.getDbRole().equals(DBRole.PRIMARY) ? "primary" : "standby",
                String.valueOf(repMgrConfig.getNodeId()),
                String.valueOf(repMgrConfig.getNodeName()),
                String.valueOf(repMgrConfig.getHost()),
                String.valueOf(repMgrConfig.getPort()),
                String.valueOf(repMgrConfig.getPrimaryHost()),
                String.valueOf(repMgrConfig.getPrimaryPort()));
    }

    // register primary -  sh register.sh -r primary --primary-host <PrimaryHost> --primary-port <PrimaryPort> --superuser <SuperUser>
    // register standby -  sh register.sh -r standby --primary-host <PrimaryHost> --primary-port <PrimaryPort> --superuser <SuperUser>
    public static List<String> getRegisterCmd(RepMgrConfig repMgrConfig) {
        // Uses the same positional scheme as getPrepareCmd. The superuser comes from the config,
        // which constructRepMgrConfig sets to postgres.
        return Arrays.asList("/bin/bash", "-c", "cd \"$1\" && sh "
                        + "\"$2\""
                        + " -r \"$3\""
                        + " --primary-host  \"$4\""
                        + " --primary-port  \"$5\""
                        + " --superuser \"$6\"",
                "bash",
                String.valueOf(REGISTER_SCRIPT_PATH.getParent()),
                String.valueOf(REGISTER_SCRIPT_PATH.getFileName()),
                repMgrConfig.getDbRole().equals(DBRole.PRIMARY) ? "primary" : "standby",
                String.valueOf(repMgrConfig.getPrimaryHost()),
                String.valueOf(repMgrConfig.getPrimaryPort()),
                String.valueOf(repMgrConfig.getSuperUser())
        );
    }
}
