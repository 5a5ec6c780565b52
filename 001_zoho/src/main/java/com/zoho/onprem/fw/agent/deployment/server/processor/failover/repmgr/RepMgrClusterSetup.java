package com.zoho.onprem.fw.agent.deployment.server.processor.failover.repmgr;

import com.zoho.onprem.fw.pc.core.components.rdb.failover.ClusterConstants;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.ClusterSetupUtil;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.config.RepMgrConfig;
import com.zoho.onprem.fw.process.OPCommandExecutor;
import com.zoho.onprem.fw.util.DBInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The agent's side of the repmgr cluster on this host: runs the prepare and register scripts that repmgr.zip puts in
 * pgsql/bin, and runs statements on the local database as the superuser, whose password is the one the deployment
 * wrote into pgsql/etc/.pgpass.
 */
public class RepMgrClusterSetup {
    private static final Logger LOGGER = Logger.getLogger(RepMgrClusterSetup.class.getName());
    private static final Path SERVER_HOME = Paths.get(System.getProperty("server.home"));
    private static final Path PG_PASS_PATH = SERVER_HOME.resolve("pgsql").resolve("etc").resolve(".pgpass");
    private static final RepMgrClusterSetup INSTANCE = new RepMgrClusterSetup();

    /**
     * Prepares this node for its role (primary or standby), then registers it with repmgr. A script that exits with
     * anything but 0 stops the setup.
     */
    public void setupCluster(RepMgrConfig repMgrConfig) throws Exception {
        runScript("prepare", ClusterSetupUtil.getPrepareCmd(repMgrConfig));
        runScript("register", ClusterSetupUtil.getRegisterCmd(repMgrConfig));
    }

    private void runScript(String name, List<String> cmd) throws Exception {
        LOGGER.log(Level.INFO, "[PC][DBDeploy] Running repmgr {0} script", name);
        int exitCode = OPCommandExecutor.getLocalCmdExecutor().executeCMDSync(cmd, OPCommandExecutor.getDefaultProcessHandler(LOGGER), new HashMap<>());
        if (exitCode != 0) {
            throw new IllegalStateException("repmgr " + name + " script failed with exit code " + exitCode);
        }
    }

    public void executeQuery(String sql) throws Exception {
        try (Connection connection = DriverManager.getConnection(DBInfo.getInstance().getConnectionURL(), ClusterConstants.SUPERUSER_NAME, getSuperUserPassword());
             Statement stmt = connection.createStatement()) {
            stmt.execute(sql);
        }
    }

    /**
     * The password of the first .pgpass line (host:port:database:user:password) for the superuser.
     */
    private String getSuperUserPassword() throws Exception {
        if (!Files.exists(PG_PASS_PATH)) {
            throw new IllegalStateException("No .pgpass at " + PG_PASS_PATH);
        }
        for (String line : Files.readAllLines(PG_PASS_PATH)) {
            String[] parts = line.trim().split(":", 5);
            if (parts.length == 5 && parts[3].equals(ClusterConstants.SUPERUSER_NAME)) {
                return parts[4];
            }
        }
        throw new IllegalStateException("No entry for " + ClusterConstants.SUPERUSER_NAME + " in " + PG_PASS_PATH);
    }

    private RepMgrClusterSetup() {
    }

    public static RepMgrClusterSetup getINSTANCE() {
        return INSTANCE;
    }
}
