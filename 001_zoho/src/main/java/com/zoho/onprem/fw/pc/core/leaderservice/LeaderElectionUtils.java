package com.zoho.onprem.fw.pc.core.leaderservice;

import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeNonCacheableService;
import com.zoho.onprem.fw.pc.core.components.multiapp.utils.CommonUtils;
import com.zoho.onprem.fw.pc.core.components.rdb.ds.DataSourceManager;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.util.DBInfo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Singleton holding one non-transactional connection, opened when the class initialises and used
 * for DB clock reads.
 */
public class LeaderElectionUtils {

    private static final Logger LOGGER = Logger.getLogger(LeaderElectionUtils.class.getName());
    private static final LeaderElectionUtils INSTANCE = new LeaderElectionUtils();

    private Connection connection = null;

    /**
     * Runs during class initialisation. A failure surfaces as ExceptionInInitializerError and
     * leaves the whole class unusable, static helpers included.
     */
    private LeaderElectionUtils() {
        try {
            Properties connectionProps = new Properties();
            connectionProps.putAll(DBInfo.getInstance().getDbParams());
            connectionProps.setProperty("username", "postgres");
            connectionProps.setProperty("password", CommonUtils.getSuperUserPass());
            connection = DataSourceManager.getInstance().createNonTxnDataSource(connectionProps).getConnection();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The bound is strict. With the default 10 seconds the limit is 10000 ms, so 9999 ms passes
     * and 10000 fails. When DB time is unreadable, the comparison is against the local clock.
     */
    public boolean isWithinThreshold(long machineTimeMillis) {
        return Math.abs(getDBTimeMillis() - machineTimeMillis) < (PCUtil.getConfig().getLong("pc.multiapp.max.allowed.system.time.in.seconds", 10) * 1000);
    }

    public long getDBTimeMillis() {
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = connection.createStatement();
            // Return milliseconds as a long for easier comparison
            rs = stmt.executeQuery("SELECT EXTRACT(EPOCH FROM NOW()) * 1000");
            // An empty result falls through to the system-time fallback.
            if (rs.next()) {
                return rs.getLong(1);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Failed to get DB time, falling back to system time", e);
        } finally {
            // Each close is guarded on its own, so a failing ResultSet close still lets the
            // Statement close.
            try {
                if (rs != null) rs.close();
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Failed to close ResultSet: {0}", e.getMessage());
            }
            try {
                if (stmt != null) stmt.close();
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Failed to close Statement: {0}", e.getMessage());
            }
        }
        // Fallback to system time if DB time cannot be obtained
        return System.currentTimeMillis();
    }

    /**
     * Gets the app name for a given node ID from the PCAppNode table.
     *
     * @param nodeId The node ID to get the app name for
     * @param logger Logger instance for logging operations
     * @return The node name, or "Unknown" if not found or in case of error
     */
    public static String getAppName(Long nodeId, Logger logger) {
        // -1 marks no node and returns without a DB read.
        if (nodeId == -1L) {
            return "Unknown";
        }
        try {
            PCAppNode leaderNode = PCAppNodeNonCacheableService.INSTANCE().getEntityManager().getOrThrow(nodeId);
            return leaderNode.getNodeName() != null ? leaderNode.getNodeName() : "Unknown";
        } catch (Exception ex) {
            logger.log(Level.WARNING, "[PC][LEADERELECTION] Failed to get app name for node ID: {0}. Error: {1}", new Object[]{nodeId, ex.getMessage()});
            return "Unknown";
        }
    }

    /**
     * Reads the leader priority for a node from the DB. Returns default (100) if unavailable.
     */
    public static Integer getLeaderPriority(Long nodeId) throws Exception {
        try {
            // Any failure, including an unknown node, yields 100 instead of propagating.
            PCAppNode node = PCAppNodeNonCacheableService.INSTANCE().getEntityManager().get(nodeId).orElseThrow();
            return node.getPcAppNodeDetails().getLeaderPriority();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "[PC][LEADERELECTION] Could not resolve priority for node {0}. Using default.", nodeId);
            return 100;
        }
    }

    /**
     * Get node name from node ID, or "Unknown" if not found or in case of error
     */
    public static String getNodeNameFromId(Long nodeId) {
        // Same lookup as getAppName but without the -1 shortcut. Any failure gives "Unknown".
        try {
            // Query PCAppNode table to get node details
            var pcAppNodeOpt = PCAppNodeNonCacheableService.INSTANCE().getEntityManager().getOrThrow(nodeId);
            return pcAppNodeOpt.getNodeName() != null ? pcAppNodeOpt.getNodeName() : "Unknown";
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "[PC][LEADERELECTION] Failed to get node name for node ID: {0}. Error: {1}", new Object[]{nodeId, ex.getMessage()});
            return "Unknown";
        }
    }

    public static LeaderElectionUtils INSTANCE() {
        return INSTANCE;
    }
}
