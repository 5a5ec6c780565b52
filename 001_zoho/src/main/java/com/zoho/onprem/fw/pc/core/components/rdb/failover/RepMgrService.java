/*
 * Manages a PostgreSQL failover pair through repmgr. Node roles and slot names come from the
 * repmgr.nodes table over a connection to the repmgr database. Recovery state, WAL positions,
 * replication slots and audit rows come from a postgres superuser connection to the application
 * database. Standby promotion and node rejoin run the repmgr command-line tool as a child process.
 * Settings are read once from failover.properties under the server home when the class loads. Many
 * query methods rethrow SQL failures as RuntimeException, while the slot, WAL, recovery and
 * process helpers log and return false, true or null.
 */
package com.zoho.onprem.fw.pc.core.components.rdb.failover;

import com.zoho.onprem.fw.pc.core.components.dbfailover.audit.DBAuditDetails;
import com.zoho.onprem.fw.pc.core.components.dbfailover.entity.FailOverEntity;
import com.zoho.onprem.fw.pc.core.components.dbfailover.interfaces.FailOverService;
import com.zoho.onprem.fw.util.DBInfo;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.toolkit.conf.Config;
import com.zoho.toolkit.conf.ConfigFactory;
import com.zoho.toolkit.conf.ConfigFormat;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RepMgrService implements FailOverService<FailOverEntity> {
    private static final Logger LOGGER = Logger.getLogger(RepMgrService.class.getName());

    /**
     * Paths.get throws NullPointerException on a null string, so the class cannot load unless the
     * server.home system property is set.
     */
    private static final Path SERVER_HOME = Paths.get(System.getProperty("server.home"));
    private static final Path FAILOVER_PROP_PATH = SERVER_HOME.resolve("conf").resolve("PC").resolve("failover.properties");
    /**
     * Parsed once during static initialisation, so edits to failover.properties take effect only
     * after a restart; every other config-backed constant below reads from this object.
     */
    private static final Config DB_FAILOVER_CONFIG = ConfigFactory.parseFile(FAILOVER_PROP_PATH, ConfigFormat.PROPERTIES);

    private static final String REPMGR_CONF_PATH = SERVER_HOME.resolve("pgsql").resolve("etc").resolve("repmgr.conf").toAbsolutePath().toString();
    private static final String REPMGR_BINARY_PATH = SERVER_HOME.resolve("pgsql").resolve("bin").resolve("repmgr").toAbsolutePath().toString();
    /**
     * Upper bound in bytes used by validateReplicationLagFromAudit; a lag equal to the limit still
     * passes because the comparison is strictly greater-than.
     */
    private static final long MAX_LAG_BYTES = DB_FAILOVER_CONFIG.getLong("repmgr.max.lag.bytes", 5 * 1024 * 1024);
    /**
     * An audit row older than this many whole minutes makes validateReplicationLagFromAudit return
     * false.
     */
    private static final long AUDIT_DATA_VALIDITY_IN_MINUTES = DB_FAILOVER_CONFIG.getLong("repmgr.audit.timeout.minutes", 10);
    /**
     * Main superuser connection, opened in the constructor and reused by getDBConnection for the
     * life of the object.
     */
    private Connection connection = null;
    private Connection repMgrConnection = null;
    /**
     * Holds the last connection opened by isPeerDBRunning, which always closes it in its finally
     * block, so getPeerDBConnection returns a closed connection after any check.
     */
    private Connection peerDBConnection;
    Properties peerDBConnectionProps = new Properties();
    private String superUserPass;
    /**
     * When false, getPassword skips the .pgpass file and returns whatever superUserPass currently
     * holds.
     */
    private static final boolean USE_PGPASS = DB_FAILOVER_CONFIG.getBoolean("repmgr.use.pgpass", false);


    /**
     * Static fields initialise in textual order, so this singleton must stay after
     * DB_FAILOVER_CONFIG and USE_PGPASS; the constructor reads both through getPassword.
     */
    private static final RepMgrService INSTANCE = new RepMgrService("");
    public RepMgrService(String superUserPass){
        try {
            this.superUserPass = superUserPass;
            // The argument is stored first because getPassword returns superUserPass when
            // USE_PGPASS is false. The given password then survives, and only the .pgpass path
            // replaces it.
            this.superUserPass = getPassword("*", "*", "*", "postgres");
            Properties connectionProps = new Properties();
            connectionProps.putAll(DBInfo.getInstance().getDbParams());
            connectionProps.setProperty("username", "postgres");
            connectionProps.setProperty("password", this.superUserPass);
            // Any failure here is logged and swallowed, leaving connection null so that
            // getDBConnection retries the connect on first use.
            connection = DriverManager.getConnection(DBInfo.getInstance().getConnectionURL(), "postgres", this.superUserPass);
        }catch (Exception e){
            LoggerUtil.log(LOGGER, Level.INFO, "[PC] Failed to initialize RepMgrService ",e);
        }
    }

    /**
     * Only a null field triggers a new connect; a connection that exists but has been closed is
     * returned as is. The password used is whatever superUserPass holds at that moment.
     */
    private Connection getDBConnection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection(DBInfo.getInstance().getConnectionURL(), "postgres", superUserPass);
        }
        return connection;
    }

    /**
     * The URL comes from the configured url with its first "/zreportsdb" replaced by "/repmgr",
     * and the connect uses superUserPass. On any failure this returns null, and callers call
     * createStatement on the result directly, so that case reaches them as a NullPointerException
     * rather than a SQLException.
     */
    private Connection getRepMgrConnection() {
        try {
            if(repMgrConnection==null) {
                Properties repMgrConnectionProps = new Properties();
                repMgrConnectionProps.putAll(DBInfo.getInstance().getDbParams());
                String repMgrConnectionUrl = repMgrConnectionProps.getProperty("url").replaceFirst("/zreportsdb", "/repmgr");
                repMgrConnectionProps.setProperty("username", "postgres");
                repMgrConnectionProps.setProperty("password", getPassword(DBInfo.getInstance().getDBHost(), DBInfo.getInstance().getDBPort(), "*", "postgres"));
                repMgrConnection = DriverManager.getConnection(repMgrConnectionUrl, "postgres", superUserPass);
            }
            return repMgrConnection;
        }catch (Exception ex){
            LoggerUtil.log(LOGGER, Level.INFO, "[PC] Failed to get repmgr connection",ex);
            return null;
        }
    }

    /**
     * Reads pgsql/etc/.pgpass line by line, skipping blank lines and lines starting with '#'. The
     * first line that splits on ':' into exactly five fields supplies the password from its fifth
     * field. An unreadable file throws IOException, and a file without such a line throws
     * RuntimeException.
     */
    public String getPassword(String host, String port, String database, String user) throws IOException {
        if(!USE_PGPASS){
            return superUserPass;
        }
        Path pgpass = SERVER_HOME.resolve("pgsql").resolve("etc").resolve(".pgpass");
        List<String> lines = Files.readAllLines(pgpass);
        for (String line : lines) {
            if (line.trim().startsWith("#") || line.trim().isEmpty()) {
                continue;
            }
            String[] parts = line.split(":");
            if (parts.length == 5) {
                return parts[4];
            }
        }
        throw new RuntimeException("No matching entry found in .pgpass");
    }

    @Override
    public boolean isInstalled(){
        try {
            try (Statement stmt =getDBConnection().createStatement()) {
                try (ResultSet rs = stmt.executeQuery("SELECT extname FROM pg_extension WHERE extname = 'repmgr'")) {
                    return rs.next();
                }
            }
        } catch (SQLException e) {
            return false;
        }
    }
    @Override
    public List<FailOverEntity> getAllNodeDetails(){
        List<FailOverEntity> nodeList = new ArrayList<>();
        try(Statement stmt = getRepMgrConnection().createStatement()) {
            try(ResultSet rs = stmt.executeQuery("select node_id, node_name, type, active from repmgr.nodes")){
                while (rs.next()) {
                    FailOverEntity nodeDetails = new FailOverEntity();
                    nodeDetails.setNodeId(rs.getLong("node_id"));
                    nodeDetails.setNodeName(rs.getString("node_name"));
                    nodeDetails.setNodeType(rs.getString("type").equalsIgnoreCase("primary") ? FailOverEntity.NodeType.PRIMARY : FailOverEntity.NodeType.STANDBY);
                    nodeDetails.setActive(rs.getBoolean("active"));
                    nodeList.add(nodeDetails);
                }
                return nodeList;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * DB query to get the node id from DB. Use getCurrentNodeId() method to get the node id from the failover config.
     * @return long
     */
    public long getCurrentNodeIdFromDB(){
        // Reads cluster.node.id from pcsysprop and parses it with getLong; returns -1 when the row
        // is absent.
        try(Statement stmt = getDBConnection().createStatement()){
            try(ResultSet rs = stmt.executeQuery("select property_value from pcsysprop where property_key='cluster.node.id'")){
                if(rs.next()){
                    return rs.getLong(1);
                }
                return -1;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public long getCurrentNodeId(){
        // Reads the id from the cached failover config rather than the database; -1 marks a node
        // that has not been configured, which isCurrentNodeConfigured relies on.
        return DB_FAILOVER_CONFIG.getLong("cluster.node.id", -1);
    }

    @Override
    public long getPeerNodeId() {
        try(Statement stmt = getRepMgrConnection().createStatement()){
            try(ResultSet rs = stmt.executeQuery("select node_id from repmgr.nodes where node_id not in ( "+getCurrentNodeId()+")")){
                if(rs.next()){
                    return rs.getLong(1);
                }
                return -1;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getPeerHost() throws Exception {
        try(Statement stmt = getDBConnection().createStatement()){
            try(ResultSet rs = stmt.executeQuery("select server_ip from pcservertable where id in (select server_id from pcnodeconnectiondetails where node_id="+getPeerNodeId()+") limit 1")){
                if(rs.next()){
                    return rs.getString(1);
                }
                return "";
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public long getPrimaryNodeId(){
        try(Statement stmt = getRepMgrConnection().createStatement()){
            try(ResultSet rs = stmt.executeQuery("select node_id from repmgr.nodes where type='primary'")){
                if(rs.next()){
                    return rs.getLong(1);
                }
                return -1;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public long getStandbyNodeId(){
        try(Statement stmt = getRepMgrConnection().createStatement()){
            try(ResultSet rs = stmt.executeQuery("select node_id from repmgr.nodes where type='standby'")){
                if(rs.next()){
                    return rs.getLong(1);
                }
                return -1;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getNodeName(long nodeId){
        try(Statement stmt = getRepMgrConnection().createStatement()){
            try(ResultSet rs = stmt.executeQuery("select node_name from repmgr.nodes where node_id="+nodeId)){
                if(rs.next()){
                    return rs.getString(1);
                }
                return "UNKNOWN";
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    // The current instance is the DC (primary) when its database is not in recovery.
    @Override
    public boolean isDCInstance(){
        try(Statement stmt = getDBConnection().createStatement()){
            try(ResultSet rs = stmt.executeQuery("SELECT pg_is_in_recovery()")){
                if(rs.next()) {
                    return !rs.getBoolean(1);
                }
                // An empty result counts as not DC, so isDRInstance would report true in that
                // case; SQL errors propagate as RuntimeException.
                return false;
            }
        } catch (SQLException e) {
            LoggerUtil.log(LOGGER, Level.INFO, "[PC][FAILOVER] Failed to check if current instance is DC", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isDRInstance(){
        // Negates isDCInstance, so a query failure throws instead of returning either answer.
        return !isDCInstance();
    }
    @Override
    public boolean isDCConfigured(){
        // isInstalled short-circuits first, so the repmgr.nodes query runs only when the extension
        // exists.
        return isInstalled() && getAllNodeDetails().stream().anyMatch(failOverEntity -> failOverEntity.getNodeType() == FailOverEntity.NodeType.PRIMARY);
    }
    @Override
    public boolean isDRConfigured(){
        return isInstalled() && getAllNodeDetails().stream().anyMatch(failOverEntity -> failOverEntity.getNodeType() == FailOverEntity.NodeType.STANDBY);
    }
    @Override
    public boolean isMultipleDCConfigured() {
        // Queries repmgr.nodes without the isInstalled guard used by the two methods above, so a
        // missing repmgr schema surfaces as an exception here.
        return getAllNodeDetails().stream().filter(failOverEntity -> failOverEntity.getNodeType() == FailOverEntity.NodeType.PRIMARY).count() > 1;
    }

    @Override
    public boolean isPeerDBRunning() {
        try {
            Properties peerDBConnectionProps = new Properties();
            peerDBConnectionProps.putAll(DBInfo.getInstance().getDbParams());
            String peerDBConnectionUrl = peerDBConnectionProps.getProperty("url").replaceFirst("//([^:/]+):", "//" + getPeerHost() + ":");
            peerDBConnectionProps.setProperty("username", "postgres");
            peerDBConnectionProps.setProperty("password", getPassword(DBInfo.getInstance().getDBHost(), DBInfo.getInstance().getDBPort(), "*", "postgres"));
            peerDBConnection = DriverManager.getConnection(peerDBConnectionUrl, "postgres", superUserPass);
            // Succeeding in getConnection is what proves the peer database accepts logins. The
            // null and isClosed checks only confirm the handle the driver returned.
            return peerDBConnection != null && !peerDBConnection.isClosed();
        } catch (Exception e) {
            LoggerUtil.log(LOGGER, Level.INFO, "[PC][FAILOVER] Peer DB connection check failed", e);
            return false;
        }finally{
            try{
                if(peerDBConnection != null){
                    peerDBConnection.close();
                }
            }catch (SQLException e){
                LoggerUtil.log(LOGGER, Level.INFO, "[PC][FAILOVER] Failed to close peer DB connection", e);
            }
        }
    }

    @Override
    public long getReplicationLagInBytes(){
        try(Statement stmt = getDBConnection().createStatement()){
            // Measured on the primary as the byte distance between the current WAL write position
            // and the restart_lsn of the standby's slot. Returns -1 when no slot row matches.
            try(ResultSet rs = stmt.executeQuery("select pg_wal_lsn_diff(pg_current_wal_lsn(), restart_lsn) from pg_replication_slots where slot_name='"+getReplicationSlotName(getStandbyNodeId())+"'")){
                if(rs.next()){
                    return rs.getLong(1);
                }
                return -1;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * FAILOVER SUPPORT METHODS***************************
     * These methods provide database-level operations needed for failover execution.
     * FAILOVER SUPPORT METHODS***************************
     */
    @Override
    public String getCurrentWALSN() {
        // Returns the LSN in PostgreSQL's text form, or null both when the query fails and when no
        // row comes back.
        try (Statement stmt = getDBConnection().createStatement()) {
            try (ResultSet rs = stmt.executeQuery("SELECT pg_current_wal_lsn()")) {
                if (rs.next()) {
                    return rs.getString(1);
                }
                return null;
            }
        } catch (SQLException e) {
            LoggerUtil.log(LOGGER,Level.WARNING,"Failed to get current WAL LSN",e);
            return null;
        }
    }

    @Override
    public boolean isInRecovery() {
        try (Statement stmt = getDBConnection().createStatement()) {
            try (ResultSet rs = stmt.executeQuery("SELECT pg_is_in_recovery()")) {
                if (rs.next()) {
                    return rs.getBoolean(1);
                }
                // Failing toward true treats an unknown state as standby, whereas isDCInstance
                // throws on the same failure.
                return true;
            }
        } catch (SQLException e) {
            LoggerUtil.log(LOGGER,Level.WARNING,"Failed to check recovery mode",e);
            return true;
        }
    }

    @Override
    public boolean isReplicationSlotExists(String slotName) {
        // A query failure also returns false, so callers cannot tell an absent slot from an
        // unreachable database.
        try (PreparedStatement stmt = getDBConnection().prepareStatement("SELECT 1 FROM pg_replication_slots WHERE slot_name = ?")) {
            stmt.setString(1, slotName);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            LoggerUtil.log(LOGGER,Level.WARNING,"Failed to check replication slot existence",e);
            return false;
        }
    }

    @Override
    public boolean dropReplicationSlot(String slotName) {
        LoggerUtil.log(LOGGER, Level.INFO, "Dropping replication slot: {0}", slotName);
        // pg_drop_replication_slot raises an error if the slot does not exist or is in use by a
        // connection; both cases are logged and return false.
        try (PreparedStatement stmt = getDBConnection().prepareStatement("SELECT pg_drop_replication_slot(?)")) {
            stmt.setString(1, slotName);
            stmt.execute();
            return true;
        } catch (SQLException e) {
            LoggerUtil.log(LOGGER, Level.WARNING, "Failed to drop replication slot: " + slotName, e);
            return false;
        }
    }

    @Override
    public boolean createReplicationSlot(String slotName) {
        // Creates a physical slot under the given name; an existing slot with that name makes
        // PostgreSQL raise an error, which is logged and returns false.
        try (PreparedStatement stmt = getDBConnection().prepareStatement("SELECT pg_create_physical_replication_slot(?)")) {
            stmt.setString(1, slotName);
            stmt.execute();
            return true;
        } catch (SQLException e) {
            LoggerUtil.log(LOGGER,Level.WARNING,"Failed to create replication slot: " + slotName,e);
            return false;
        }
    }

    @Override
    public String getReplicationSlotName(long nodeId) {
        try (Statement stmt = getRepMgrConnection().createStatement()) {
            try (ResultSet rs = stmt.executeQuery("SELECT slot_name FROM repmgr.nodes where node_id="+nodeId)) {
                if(rs.next()){
                    return rs.getString(1);
                }
                return null;
            }
        } catch (SQLException e) {
            LoggerUtil.log(LOGGER,Level.WARNING,"Failed to get replication slot name from repmgr.modes",e);
            return null;
        }
    }

    @Override
    public boolean promoteStandby() {
        try {
            // repmgr is given the local repmgr.conf explicitly, so promotion acts on the node that
            // config describes.
            ProcessBuilder pb = new ProcessBuilder(REPMGR_BINARY_PATH, "-f", REPMGR_CONF_PATH, "standby", "promote");
            pb.redirectErrorStream(true);
            // Merging stderr into stdout and discarding both keeps the child from blocking on a
            // full pipe, but none of the tool's messages reach the log, only its exit code.
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            Process process = pb.start();
            // Closing stdin gives the child end-of-file at once instead of leaving it waiting for
            // input.
            process.getOutputStream().close();

            // Blocks with no timeout until repmgr exits; exit code 0 is the only value treated as
            // success.
            int exitCode = process.waitFor();
            if (exitCode == 0) {
                LoggerUtil.log(LOGGER, Level.INFO, "Standby promotion completed successfully");
                return true;
            } else {
                LoggerUtil.log(LOGGER, Level.WARNING, "Standby promotion failed with exit code: {0}", exitCode);
                return false;
            }
        } catch (IOException | InterruptedException e) {
            LoggerUtil.log(LOGGER, Level.WARNING, "Failed to execute standby promotion", e);
            return false;
        }
    }

    @Override
    public boolean rejoinNode(String peerHost, int peerPort, String username, String password, String database) {
        try {
            // Builds the repmgr node rejoin command against the peer's host, port, user and
            // database. With --force-rewind, repmgr may run pg_rewind to bring the local data
            // directory back in line with the peer before it rejoins.
            ProcessBuilder pb = new ProcessBuilder(
                    REPMGR_BINARY_PATH,
                    "-f", REPMGR_CONF_PATH,
                    "node", "rejoin",
                    "-h", peerHost,
                    "-U", username,
                    "-p", String.valueOf(peerPort),
                    "-d", database,
                    "--force-rewind"
            );
            pb.redirectErrorStream(true);
            // Output is merged and discarded for the same reason as in promoteStandby, and the
            // stdin close and unbounded wait follow the same pattern.
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);

            Process process = pb.start();
            process.getOutputStream().close();

            int exitCode = process.waitFor();
            if (exitCode == 0) {
                LoggerUtil.log(LOGGER, Level.INFO, "Node rejoin completed successfully");
                return true;
            } else {
                LoggerUtil.log(LOGGER, Level.WARNING, "Node rejoin failed with exit code: {0}", exitCode);
                return false;
            }
        } catch (IOException | InterruptedException e) {
            LoggerUtil.log(LOGGER, Level.WARNING, "Failed to execute node rejoin", e);
            return false;
        }
    }

    @Override
    public boolean isPeerReachable(String peerHost, int peerPort) {
        try (Socket socket = new Socket()) {
            // Only a plain TCP connect with a 5000 ms timeout is tried, so success proves the port
            // accepts connections, not that PostgreSQL answers. DNS or connect errors and timeouts
            // all return false.
            socket.connect(new InetSocketAddress(peerHost, peerPort), 5000);
            return true;
        } catch (IOException e) {
            LoggerUtil.log(LOGGER,Level.WARNING,"[PC] Peer "+peerHost+":"+peerPort+" is not reachable",e);
            return false;
        }
    }

    @Override
    public boolean validateReplicationLagFromAudit() {
        Optional<DBAuditDetails> auditNodeOpt = null;
        try {
            // Audit data is looked up for the peer node, and its absence makes the check fail
            // rather than pass.
            auditNodeOpt = getAuditDetails(getPeerNodeId());
            if (auditNodeOpt.isEmpty()) {
                LoggerUtil.log(LOGGER, Level.WARNING, "[PC][FAILOVER] No audit data found for current node");
                return false;
            }
            DBAuditDetails auditDetailsOpt = auditNodeOpt.get();
            LoggerUtil.log(LOGGER, Level.INFO, "[PC][FAILOVER] Audit Details from DB : {0}", auditDetailsOpt.toString());
            long lastAuditTime = auditDetailsOpt.getUpdatedTime();

            // An updated time of -1 counts as missing audit data and fails the check.
            Timestamp latestAudit = lastAuditTime != -1 ? new Timestamp(lastAuditTime) : null;
            if (latestAudit == null) {
                LoggerUtil.log(LOGGER, Level.WARNING, "[PC][FAILOVER] No audit data found for current node");
                return false;
            }
            // toMinutes truncates, so with the default limit of 10 an audit 10 minutes 59 seconds
            // old yields 10 and passes, while one 11 minutes old yields 11 and fails.
            long timeDiffMinutes = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - latestAudit.getTime());
            if (timeDiffMinutes > AUDIT_DATA_VALIDITY_IN_MINUTES) {
                LoggerUtil.log(LOGGER, Level.WARNING, "[PC][FAILOVER] Audit data is too old: {0} minutes", timeDiffMinutes);
                return false;
            }
            LoggerUtil.log(LOGGER, Level.INFO, "[PC][FAILOVER] Audit data is fresh: {0} minutes old", timeDiffMinutes);
            try (Statement stmt = getDBConnection().createStatement()) {
                // pg_wal_lsn_diff(a, b) is a minus b in bytes. The result is positive when local
                // replay is behind the audited LSN and negative when past it. Only values above
                // MAX_LAG_BYTES fail, 5,242,880 by default.
                try (ResultSet rs = stmt.executeQuery("select pg_wal_lsn_diff('" + auditDetailsOpt.getCurrentWalLsn() + "', pg_last_wal_replay_lsn())")) {
                    if (rs.next()) {
                        long lagBytes = rs.getLong(1);
                        if (lagBytes > MAX_LAG_BYTES) {
                            LoggerUtil.log(LOGGER, Level.WARNING, "[PC][FAILOVER] Replication lag in bytes is too high: {0}", lagBytes);
                            return false;
                        }
                        LoggerUtil.log(LOGGER, Level.INFO, "[PC][FAILOVER] Replication lag in MB from audit: {0}", CommonUtil.bytesToMB(lagBytes));
                        return true;
                    }
                    LoggerUtil.log(LOGGER, Level.WARNING, "[PC][FAILOVER] Failed to get replication lag from audit");
                    return false;
                }
            } catch (SQLException e) {
                LoggerUtil.log(LOGGER, Level.INFO, "[PC][FAILOVER] Failed to validate replication lag from audit", e);
                // This RuntimeException is caught again by the outer catch below and wrapped a
                // second time, so callers see a nested RuntimeException.
                throw new RuntimeException(e);
            }
        } catch (Exception e) {
            LoggerUtil.log(LOGGER, Level.INFO, "[PC][FAILOVER] Failed to validate replication lag from audit", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the audit row for one node id; only the first row is used if several exist, and an
     * empty Optional means no row. Every failure, SQL or otherwise, is rethrown as
     * RuntimeException.
     */
    private Optional<DBAuditDetails> getAuditDetails(long nodeId) {
        try {
            String sql = "SELECT  node_id, node_name, current_wal_lsn, data_lag_bytes, replication_lag_seconds, updated_time, created_time " +
                    "FROM pcdbauditdetails where node_id = " + nodeId;
            Optional<DBAuditDetails> auditDetails = Optional.empty();
            try (Statement stmt = getDBConnection().createStatement()) {
                try (ResultSet rs = stmt.executeQuery(sql)) {
                    if (rs.next()) {
                        // The builder yields an empty object that the setters then fill; node_id
                        // is stored through setId.
                        DBAuditDetails audit = DBAuditDetails.builder().build();
                        audit.setId((rs.getLong("node_id")));
                        audit.setNodeName(rs.getString("node_name"));
                        audit.setCurrentWalLsn(rs.getString("current_wal_lsn"));
                        audit.setDataLagBytes(rs.getObject("data_lag_bytes", Long.class));
                        audit.setReplicationLagSeconds(rs.getObject("replication_lag_seconds", Long.class));
                        audit.setUpdatedTime(rs.getObject("updated_time", Long.class));
                        audit.setCreatedTime(rs.getObject("created_time", Long.class));
                        auditDetails = Optional.of(audit);
                    }
                }
            }
            return auditDetails;
        } catch (SQLException e) {
            LoggerUtil.log(LOGGER, Level.WARNING, "Failed to get latest audit time", e);
            throw new RuntimeException(e);
        }catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isCurrentNodeConfigured() {
        // A -1 id from the config skips the repmgr query entirely.
        if(getCurrentNodeId()==-1){
            return false;
        }
        try(Statement stmt = getRepMgrConnection().createStatement()){
            // Counts matching rows in the repmgr.show_nodes view; any count above zero means this
            // node is registered.
            try(ResultSet rs = stmt.executeQuery("select count(*) from repmgr.show_nodes where node_id="+getCurrentNodeId())){
                if(rs.next()){
                    return rs.getInt(1)>0;
                }
                return false;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public Connection getPeerDBConnection() {
        return peerDBConnection;
    }

    public Properties getPeerDBConnectionProps() {
        // Returns the field, which none of the shown methods fill; isPeerDBRunning builds its own
        // local Properties of the same name.
        return peerDBConnectionProps;
    }

    public String getSuperUserPass() {
        return superUserPass;
    }

    public Connection getConnection() {
        // The method declares no checked exception, so a SQLException from getDBConnection cannot
        // reach callers as a checked exception.
        return CodeBlockExecutor.getWithUncheckedException(this::getDBConnection);
    }

    /**
     * Only connections opened after this call use the new value; the cached main and repmgr
     * connections keep their existing sessions.
     */
    public void setSuperUserPass(String superUserPass) {
        this.superUserPass = superUserPass;
    }

    /**
     * Returns the static instance built with an empty password, so without .pgpass support its
     * connections are attempted with an empty superuser password unless setSuperUserPass is called
     * before they are opened.
     */
    public static RepMgrService getINSTANCE() {
        return INSTANCE;
    }
}
