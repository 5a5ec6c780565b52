/*
 * Rewrites server configuration files through ConfFileTask. One method points the database URL in
 * conf/database_params.conf at localhost, and two others add or update keys in the failover
 * configuration file named by ClusterConstants. Each call builds a fresh task context and runs it
 * at once, so nothing is kept between calls.
 */
package com.zoho.onprem.fw.agent.deployment.server.processor.failover.util;

import com.zoho.onprem.agent.tasks.impl.ConfFileTask;
import com.zoho.onprem.agent.tasks.impl.ConfFileTaskContext;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.ClusterConstants;
import com.zoho.onprem.fw.util.DBInfo;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class DatabaseConfigManager {

    public static void updateDatabaseURLToLocalhost(Path serverHome) throws Exception {

        // Point the db url at localhost
        Map<String, String> dbUpdaterProps = new HashMap<>();
        String connectionURL = DBInfo.getInstance().getConnectionURL();
        String localhostURL = connectionURL.replaceFirst("//([^/:]+):","//localhost:");
        // The map pairs the pattern for the existing url line with the full replacement line.
        dbUpdaterProps.put("url=.*", "url="+localhostURL);

        ConfFileTaskContext dbUpdateContext =
                ConfFileTaskContext.builder()
                        .filePath(Paths.get(serverHome.toString(), "conf", "database_params.conf").toString())
                        .searchAndReplaceList(dbUpdaterProps)
                        .build();
        ConfFileTask.builder().taskContext(dbUpdateContext).build().executeTask();
    }

    public static void updateDBDetails(String peerHost, String peerPort, String standbyDBNodeId, String peerDBServerId) throws Exception {

        ConfFileTaskContext enablePCDfsTask =
                ConfFileTaskContext.builder()
                        .filePath(ClusterConstants.FAILOVER_CONF_PATH.toString())
                        .addOrUpdateList(Map.of(
                                "cluster.peer.host", peerHost,
                                "cluster.peer.port", peerPort,
                        "pc.standby.database.node.id", standbyDBNodeId, "pc.peer.database.instance.id", peerDBServerId))
                        .build();
        ConfFileTask.builder().taskContext(enablePCDfsTask).build().executeTask();
    }

    public static void updateDetails(String key, String value) throws Exception {

        ConfFileTaskContext enablePCDfsTask =
                ConfFileTaskContext.builder()
                        .filePath(ClusterConstants.FAILOVER_CONF_PATH.toString())
                        .addOrUpdateList(Map.of(key, value))
                        .build();
        ConfFileTask.builder().taskContext(enablePCDfsTask).build().executeTask();
    }

    private DatabaseConfigManager() {
        // Utility class
    }

}
