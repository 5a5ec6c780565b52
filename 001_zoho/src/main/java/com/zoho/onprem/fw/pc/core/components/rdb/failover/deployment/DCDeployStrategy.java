/*
 * Deploys a DC database node to a target server by filling in the DC-specific paths, names, ids
 * and post-deploy steps of the abstract strategy. validate must pass first: the base checks, an
 * optional custom predicate, no database node already mapped to the target server, and no DC
 * configured yet. After deployment, doPostAction stops the local database and rewrites the JDBC
 * host in database_params.conf to the target server's IP. It then re-points connection-detail rows
 * to the new server id through a fresh superuser connection, and finally runs the optional
 * consumer.
 */
package com.zoho.onprem.fw.pc.core.components.rdb.failover.deployment;

import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.onprem.fw.pc.core.components.multiapp.utils.CommonUtils;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBRole;
import com.zoho.onprem.fw.pc.core.components.rdb.ds.DataSourceManager;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.ClusterSetupUtil;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.RepMgrService;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.config.RepMgrConfig;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.migration.MigrationLogger;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.migration.MigrationUtil;
import com.zoho.onprem.fw.util.DBInfo;
import lombok.experimental.SuperBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuperBuilder
public class DCDeployStrategy extends AbstractDBDeployStratgey{

    private static final Logger LOGGER = MigrationLogger.getInstance().getLogger(DCDeployStrategy.class.getName());

    private Properties failOverProps;

    private int targetGrpcPort;

    private long targetServerId;

    /**
     * Returned as the DC server id; as a primitive it is 0 when the builder never sets it.
     */
    private long dcDatabaseServerId;

    private Predicate<DCDeployStrategy> customValidator;

    private Consumer<DCDeployStrategy> postActionConsumer;

    private RepMgrConfig repMgrConfig;

    /**
     * Rebuilt whenever reload is true, and executeQuery always passes true, so each query gets a
     * new connection.
     */
    private Connection superUserConnection = null;

    @Override
    public void validate() throws Exception {
        RepMgrService repMgrService = new RepMgrService(CommonUtils.getSuperUserPass());
        super.validate();
        // A null validator skips this check; a non-null one that returns false aborts with an
        // exception.
        if (customValidator != null && !customValidator.test(this)) {
            getLogger().log(Level.INFO, "[PC][DBDeployStrategy] Custom validation failed. Deployment cannot be proceeded.");
            throw new IllegalStateException("Custom validation failed");
        }
        // Any database node already tied to the target server id blocks a second deployment there.
        if (MigrationUtil.getDBNodeFromServerIdOpt(getDeployServerId()).isPresent()){
            getLogger().log(Level.INFO, "[PC][DBDeployStrategy] Database node already exists in the target server. Deployment cannot be proceeded.");
            throw new IllegalStateException("Database node already exists in the target server");
        }
        if(repMgrService.isDCConfigured()){
            getLogger().log(Level.INFO, "[PC][DBDeployStrategy] DC already configured");
            throw new IllegalStateException("DC already configured");
        }
    }

    @Override
    protected Path getRelativeMigrationPath() {
        return Paths.get("DC_Migration");
    }

    @Override
    protected Path getRelativeZipFile() {
        return Paths.get("DCMigration.zip");
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    @Override
    protected Long getNodeId() throws Exception {
        return getDCNodeId();
    }

    @Override
    protected String getNodeName() {
        return "NODE-1";
    }

    @Override
    protected String getClusterType() {
        return "DC";
    }

    @Override
    protected void doPostAction(Properties failOverProps) throws Exception {
        // The local database is stopped before the host and rows below are changed, and false is
        // passed as the start-DB parameter in persistence-configurations.xml.
        PersistenceInitializer.stopDB();
        MigrationUtil.updateStartDBParam(Paths.get("conf", "Persistence", "persistence-configurations.xml"), false);
        repMgrConfig = ClusterSetupUtil.constructRepMgrConfig(failOverProps);
        // Long.parseLong throws NumberFormatException if either property is missing or not
        // numeric, before anything is rewritten.
        long newDatabaseServerId = Long.parseLong(failOverProps.getProperty("cluster.server.id"));
        long localControllerId = Long.parseLong(failOverProps.getProperty("pc.local.controller.id"));
        // Must run before the updates below, because executeQuery reloads DBInfo before it
        // connects.
        updateDBHost(MigrationUtil.getServerEntityFromId(getDeployServerId()).getIp());
        // Moves the connection row of the node whose role is PRIMARY; in PostgreSQL, a subquery
        // returning more than one row makes this statement fail.
        executeQuery("update pcnodeconnectiondetails set server_id="+newDatabaseServerId+" where node_id=" +
                "( select node_id from pcdbnodedetails where db_role="+DBRole.PRIMARY.getRoleId()+")");
        executeQuery("update coldbconnectiondetails set server_id= "+newDatabaseServerId+" where node_id="+localControllerId);
        // Runs only after both row updates have succeeded.
        if(postActionConsumer!=null) postActionConsumer.accept(this);
    }

    @Override
    protected void destroy() throws Exception {
        throw new IllegalAccessException("Delete not supported for DC deployment");
    }

    @Override
    protected Properties getFailOverProps() {
        return failOverProps;
    }

    @Override
    protected int getTargetGrpcPort() {
        return targetGrpcPort;
    }

    @Override
    protected Long getDeployServerId() {
        return targetServerId;
    }

    @Override
    protected Long getDCServerID() throws Exception {
        return dcDatabaseServerId;
    }

    /**
     * SQLException is logged and rethrown as RuntimeException, while other failures from getting
     * the connection propagate as they are; try-with-resources closes the connection after each
     * statement.
     */
    public void executeQuery(String sql) throws Exception {
        try (Connection conn = getSuperUserConnection(true);
             Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        } catch (SQLException e) {
            LOGGER.log(Level.INFO, " Exception while executing query: {0}", e.getMessage());
            throw new RuntimeException(e);
        }
    }

    private Connection getSuperUserConnection(boolean reload) throws Exception {
        if(superUserConnection==null|| reload) {
            DBInfo.getInstance().reload();
            Properties connectionProps = DBInfo.getInstance().getDbParams();
            // Replaces the credentials from DBInfo with the postgres superuser and its password
            // before the non-transactional data source is built.
            connectionProps.setProperty("username", "postgres");
            connectionProps.setProperty("password", CommonUtils.getSuperUserPass());
            superUserConnection = DataSourceManager.getInstance().createNonTxnDataSource(connectionProps).getConnection();
        }
        return superUserConnection;
    }

    public static void updateDBHost(String newHost) throws IOException {
        Path dbParamsPath = Paths.get(SERVER_HOME.toString(), "conf", "database_params.conf");
        String content = Files.readString(dbParamsPath);

        // Replace only the host part of the postgres JDBC url, keeping prefix and port separator
        String updated = content.replaceAll(
                "(url\\s*=\\s*jdbc:postgresql://)([^/:]+)(:)",
                "$1" + newHost + "$3"
        );

        Files.writeString(dbParamsPath, updated);
    }

}
