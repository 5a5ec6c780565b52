/*
 * Carries out failover steps between this node and its peer. These are validating and promoting
 * the DR side to DC, rejoining a former DC as DR, copying WAL files from the peer with rsync, and
 * rewriting node and server ids in database tables. Checks and repmgr actions go through the
 * RepMgrService singleton, and settings come from FailoverConfig. rejoinDCAsDR uses a static peer
 * host that only init loads, so init must be called first. promoteDRToDC and syncWALFromPeerDC
 * turn exceptions into failure results, while init and updateClusterDetails rethrow failures as
 * RuntimeException.
 */
package com.zoho.onprem.fw.pc.core.components.rdb.failover;

import com.zoho.onprem.fw.pc.core.components.dbfailover.interfaces.ClusterGuard;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.config.FailoverConfig;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.migration.MigrationLogger;
import com.zoho.onprem.fw.process.OPCommandExecutor;
import com.zoho.toolkit.conf.Config;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClusterGuardImpl implements ClusterGuard {
    private static final Logger LOGGER = MigrationLogger.getInstance().getLogger(ClusterGuardImpl.class.getName());
    private static final Path SERVER_HOME = Paths.get(System.getProperty("server.home"));
    /**
     * Null until init runs. Because it is static, every user of the class sees the value from the
     * last init call.
     */
    private static String peerHost;
    /**
     * The peer port for rejoinDCAsDR. It reads the cluster.port key, default 5432, which
     * ClusterSetupUtil uses as this node's own port.
     */
    private static final int PEER_PORT = FailoverConfig.getINSTANCE().getConfig().getInt(ClusterConstants.CLUSTER_PORT_KEY,5432);
    /**
     * These repmgr settings are read once at class initialization and passed with peerHost and
     * PEER_PORT to rejoinNode.
     */
    private static final String REPMGR_USER = FailoverConfig.getINSTANCE().getConfig().getString("repmgr.user","repmgr");

    private static final String REPMGR_PASSWORD = FailoverConfig.getINSTANCE().getConfig().getString("repmgr.password","dummy");

    private static final String REPMGR_DATABASE = FailoverConfig.getINSTANCE().getConfig().getString("repmgr.database","repmgr");

    private final  RepMgrService repmgrService = RepMgrService.getINSTANCE();

    private static final ClusterGuardImpl INSTANCE = new ClusterGuardImpl();


    private ClusterGuardImpl()
    {

    }

    /**
     * Loads the peer host from RepMgrService into the static field. Any failure is logged and
     * rethrown as RuntimeException, so the rejoin-dc command stops before attempting the rejoin.
     */
    public void init()
    {
        try
        {
            peerHost = repmgrService.getPeerHost();
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.INFO,"[PC][FAILOVER] Failed to initialize peer host", ex);
            throw new RuntimeException(ex);
        }
    }
    /**
     * Promotion is allowed only when three checks pass in order: this node is not already DC, the
     * peer database is not running, and the replication lag check on audit data succeeds. The
     * first failing check returns false, and the later checks are skipped.
     */
    @Override
    public boolean validateClusterPromotion() {
        LoggerUtil.log(LOGGER, Level.INFO, "[PC][FAILOVER] Starting cluster promotion validation");

        if (repmgrService.isDCInstance()) {
            LoggerUtil.log(LOGGER, Level.INFO, "[PC][FAILOVER] Current node is already DC. No promotion needed.");
            return false;
        }

        if (repmgrService.isPeerDBRunning()) {
            LoggerUtil.log(LOGGER, Level.INFO, "[PC][FAILOVER] Peer DC is running. Unable to promote current node.");
            return false;
        }

        if (!repmgrService.validateReplicationLagFromAudit()) {
            LoggerUtil.log(LOGGER, Level.INFO, "[PC][FAILOVER] Audit data validation failed. Unable to promote current node.");
            return false;
        }
        LoggerUtil.log(LOGGER, Level.INFO, "[PC][FAILOVER] All validation checks passed. Promotion is safe to proceed.");
        return true;
    }

    @Override
    public boolean promoteDRToDC() {
        LoggerUtil.log(LOGGER, Level.INFO, "[PC][FAILOVER] Starting DR to DC promotion process");

        try {
            // The slot name is looked up from the peer node id before promotion. A null result is
            // rejected only after promoteStandby and the recovery check have run, and then yields
            // false.
            String slotName = repmgrService.getReplicationSlotName(repmgrService.getPeerNodeId());

            if (!repmgrService.promoteStandby()) {
                LoggerUtil.log(LOGGER, Level.WARNING, "[PC][FAILOVER] Repmgr promote command failed");
                return false;
            }

            if (repmgrService.isInRecovery()) {
                LoggerUtil.log(LOGGER, Level.WARNING, "[PC][FAILOVER] Database is still in recovery mode after promotion");
                return false;
            }

            if(slotName == null)
            {
                LoggerUtil.log(LOGGER, Level.INFO, "[PC][FAILOVER] Slot name does not exists");
                return false;
            }

            // An existing slot with this name is dropped and then recreated, so the method ends
            // with a new slot whether or not one existed.
            if(repmgrService.isReplicationSlotExists(slotName))
            {
                repmgrService.dropReplicationSlot(slotName);
            }

            if (!repmgrService.createReplicationSlot(slotName)) {
                LoggerUtil.log(LOGGER, Level.WARNING, "[PC][FAILOVER] Failed to create replication slot: {0}", slotName);
                return false;
            }

            LoggerUtil.log(LOGGER, Level.INFO, "[PC][FAILOVER] DR to DC promotion completed successfully");
            return true;
        } catch (Exception e) {
            LoggerUtil.log(LOGGER, Level.WARNING, "[PC][FAILOVER] Error during promotion process", e);
            return false;
        }
    }

    /**
     * The peer must answer on peerHost and PEER_PORT before the repmgr rejoin runs. Success means
     * the local database is in recovery after the rejoin, which is how a PostgreSQL standby
     * reports itself.
     */
    @Override
    public boolean rejoinDCAsDR() {
        LoggerUtil.log(LOGGER, Level.INFO, "[PC][FAILOVER] Starting DC rejoin as DR process");

        if (!repmgrService.isPeerReachable(peerHost, PEER_PORT)) {
            LoggerUtil.log(LOGGER, Level.WARNING, "[PC][FAILOVER] Peer DC is not reachable");
            return false;
        }

        try {
            if (!repmgrService.rejoinNode(peerHost, PEER_PORT, REPMGR_USER, REPMGR_PASSWORD, REPMGR_DATABASE)) {
                LoggerUtil.log(LOGGER, Level.WARNING, "[PC][FAILOVER] Repmgr rejoin command failed");
                return false;
            }

            // Waits a fixed 10 seconds before checking recovery state. An interrupt during the
            // sleep lands in the catch below and returns false.
            TimeUnit.SECONDS.sleep(10);

            if (repmgrService.isInRecovery()) {
                LoggerUtil.log(LOGGER, Level.INFO, "[PC][FAILOVER] DC successfully rejoined as DR");
                return true;
            } else {
                LoggerUtil.log(LOGGER, Level.WARNING, "[PC][FAILOVER] Database is not in recovery mode after rejoin");
                return false;
            }
        } catch (Exception e) {
            LoggerUtil.log(LOGGER, Level.WARNING, "[PC][FAILOVER] Error during rejoin process", e);
            return false;
        }
    }

    /**
     * Mirrors the peer's pg_wal directory into a local wal_backup directory with rsync and returns
     * the rsync exit code. It returns 1 without copying when this node is not DR, and -1 if
     * anything throws.
     */
    @Override
    public int syncWALFromPeerDC()  {
        try {
           if(!repmgrService.isDRInstance())
           {
               LoggerUtil.log(LOGGER, Level.INFO,"[PC][FAILOVER] Current node is not DR. WAL sync not applicable.");
               return 1;
           }
           LoggerUtil.log(LOGGER, Level.INFO, "[PC][FAILOVER] Starting WAL sync from peer DC");
           String peerPGPath = FailoverConfig.getINSTANCE().getConfig().getString(ClusterConstants.PEER_CLUSTER_DATA_PATH, "");
           String peerWALPath = Paths.get(peerPGPath, "pg_wal").toString();
           // When SERVER_HOME is absolute, resolve returns its absolute argument unchanged, so the
           // result is SERVER_HOME/pgsql/data/wal_backup.
           String localWALPath = SERVER_HOME.resolve("pgsql").resolve("data")
                   .resolve(Paths.get(SERVER_HOME.toString(), "pgsql", "data", "wal_backup")).toString();
           // This local peerHost is read from FailoverConfig on each call and shadows the static
           // field, so this method does not depend on init.
           String peerHost = FailoverConfig.getINSTANCE().getConfig().getString(ClusterConstants.CLUSTER_PEER_HOST, "");

           List<String> commandList = new ArrayList<>();
           commandList.add("rsync");
           commandList.add("-av");
           // --delete removes local files that no longer exist in the peer's pg_wal, so the backup
           // stays an exact mirror.
           commandList.add("--delete");
           // The trailing slash on the source makes rsync copy the contents of pg_wal into
           // wal_backup, rather than the directory itself.
           commandList.add(peerHost + ":" + peerWALPath + "/");
           commandList.add(localWALPath + "/");

           return OPCommandExecutor.getLocalCmdExecutor()
                   .executeCMDSync(commandList, OPCommandExecutor.getDefaultProcessHandler(LOGGER),new HashMap<>());
        } catch (Exception e) {
           LoggerUtil.log(LOGGER, Level.INFO, "Failed to sync WAL files from peer", e);
           return -1;
        }
    }



    /**
     * The node id is updated first and the server ids are remapped second. An exception from the
     * first step prevents the second from running.
     */
    @Override
    public void updateClusterDetails(long newNodeId, long newDatabaseServerId, long primaryDBNodeId, long localControllerId) {
        updateClusterChange(newNodeId);
        remapDatabase(newDatabaseServerId, primaryDBNodeId, localControllerId);
    }

    /**
     * Both pcsysprop rows are changed with plain statements, with no explicit transaction here. A
     * SQLException is logged and rethrown unchecked.
     */
    private void updateClusterChange(long newNodeId){
        LoggerUtil.log(LOGGER, Level.INFO, "[PC][FAILOVER] Updating cluster ID to: {0}", newNodeId);
        try {
            try (Statement stmt = repmgrService.getConnection().createStatement()) {
                stmt.execute("UPDATE pcsysprop SET property_value=" + newNodeId + " WHERE property_key='cluster.node.id'");
                stmt.execute("UPDATE pcsysprop SET property_value=true where property_key='is.cluster.changed'");
            }
        } catch (SQLException e) {
            LoggerUtil.log(LOGGER, Level.WARNING, "Failed to update cluster id", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Rewrites server ids in one transaction, on a connection from RepMgrService that this method
     * closes. Example with newDatabaseServerId 7, primaryDBNodeId 3, localControllerId 9, standby
     * node 4 and peer server id 8: controller 9 gets 7, standby 4 first gets 1, primary 3 gets 7,
     * and standby 4 finally gets 8.
     */
    private void remapDatabase(long newDatabaseServerId,long primaryDBNodeId, long localControllerId) {
        Config failOverConfig = FailoverConfig.getINSTANCE().getConfig(true);
        long dummyServerId = 1;
        long standbyDBNodeId = failOverConfig.getLong(ClusterConstants.STANDBY_DB_NODE_ID_KEY,-1);
        long peerDatabaseServerId = failOverConfig.getLong(ClusterConstants.PEER_CLUSTER_DB_SERVER_ID,-1);
        LoggerUtil.log(LOGGER, Level.INFO, "[PC][FAILOVER] Remapping database server ID to: {0}", newDatabaseServerId);

        Connection conn = repmgrService.getConnection();
        // Starts as true so that the finally block has a value to restore even if getAutoCommit
        // throws.
        boolean previousAutoCommit = true;
        try {
            previousAutoCommit = conn.getAutoCommit();
            // With auto-commit off, the four updates form one unit, so commit or rollback applies
            // to all of them.
            conn.setAutoCommit(false); // start transaction

            try (Statement stmt = conn.createStatement()) {

                stmt.execute("update coldbconnectiondetails set server_id=" + newDatabaseServerId + " where node_id=" + localControllerId);
                stmt.execute("update pcnodeconnectiondetails set server_id=" + dummyServerId + "  where node_id=" + standbyDBNodeId);
                stmt.execute("update pcnodeconnectiondetails set server_id=" + newDatabaseServerId + "  where node_id=" + primaryDBNodeId);
                stmt.execute("update pcnodeconnectiondetails set server_id=" + peerDatabaseServerId + "  where node_id=" + standbyDBNodeId);


            }
            conn.commit();          // commit if everything is success
        } catch (SQLException e) {
            try {
                conn.rollback();    // rollback if anything fails
            } catch (SQLException rollbackEx) {
                LoggerUtil.log(LOGGER, Level.WARNING, "Rollback failed after remapDatabase error", rollbackEx);
            }
            LoggerUtil.log(LOGGER, Level.WARNING, "Failed to check recovery mode", e);
            throw new RuntimeException(e);
        } finally {
            try {
                conn.setAutoCommit(previousAutoCommit);
            } catch (SQLException ex) {
                LoggerUtil.log(LOGGER, Level.WARNING, "Failed to restore auto-commit state", ex);
            }

            try {
                conn.close();
            } catch (SQLException ex) {
                LoggerUtil.log(LOGGER, Level.WARNING, "Failed to close connection", ex);
            }
        }

    }

    public static ClusterGuardImpl getINSTANCE() {
        return INSTANCE;
    }
}
