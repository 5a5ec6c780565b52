/*
 * Moves the local PostgreSQL setup to a remote server that is reached through a gRPC agent. deploy
 * fixes the order of steps: init sets the staging directory, and validate ends the JVM if any
 * precondition fails. The staging directory is then rebuilt and the target host gets replication
 * access. Selected server files are copied, failover.properties and the repmgr binaries are added,
 * and the tree is 7z-compressed. The archive is sent to the agent, addNode deploys it, and post
 * tasks run only when the returned status is not "false". Subclasses supply targets, paths, ids
 * and hooks, and share the lazily built channel and failOverProps.
 */
package com.zoho.onprem.fw.pc.core.components.rdb.failover.deployment;

import com.adventnet.db.adapter.postgres.PostgresConfUtil;
import com.google.protobuf.Any;
import com.zoho.net.handshake.HandShakeUtil;
import com.zoho.onprem.agent.communication.grpc.client.AgentReqDispatcher;
import com.zoho.onprem.agent.communication.grpc.io.AgentRequest;
import com.zoho.onprem.agent.communication.grpc.io.AgentResponse;
import com.zoho.onprem.agent.deployment.client.AgentDeployManager;
import com.zoho.onprem.agent.tasks.TaskContext;
import com.zoho.onprem.agent.util.GrpcUtil;
import com.zoho.onprem.fw.filesync.interfaces.FileSyncInfo;
import com.zoho.onprem.fw.pc.common.filesync.PCGrpcFileTransfer;
import com.zoho.onprem.fw.pc.common.globalconfig.PCDBSysConfig;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeNonCacheableService;
import com.zoho.onprem.fw.pc.core.components.multiapp.utils.CommonUtils;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBNode;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBRole;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.deployment.interceptor.AgentClientInterceptor;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.migration.ConsoleProgressListener;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.migration.MigrationEntityManager;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.migration.MigrationUtil;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.migration.interfaces.MigrationProgressListener;
import com.zoho.onprem.fw.pc.deployment.DeployStrategy;
import com.zoho.onprem.fw.pc.deployment.RegisterContext;
import com.zoho.onprem.fw.util.DBInfo;
import com.zoho.onprem.fw.util.FileUtils;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;
import com.zoho.toolkit.grpc.commons.client.GrpcChannelConfig;
import lombok.experimental.SuperBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuperBuilder
public abstract class AbstractDBDeployStratgey implements DeployStrategy {

    protected static final Path SERVER_HOME = Paths.get(System.getProperty("server.home"));

    private static final MigrationProgressListener PROGRESS_LISTENER = new ConsoleProgressListener();

    private static final Path REP_MGR_FILE_PATH = SERVER_HOME.resolve("bin").resolve("repmgr.zip");

    public static final Path DB_MIGRATION_LOCK_FILE = SERVER_HOME.resolve("conf").resolve("PC")
            .resolve("db_migration.lock");

    /**
     * Set only by init, so it is null until deploy begins. It points at SERVER_HOME joined with
     * getRelativeMigrationPath().
     */
    private Path migrationDir;

    /**
     * Created on the first getChannel call and then reused for validation, transfer and
     * deployment.
     */
    private GrpcChannel grpcChannel = null;

    /**
     * Filled by createFailOverProperties during pre-packaging and later passed to doPostAction. It
     * stays null before that step.
     */
    Properties failOverProps;

    /**
     * getChannel calls trim on this token, so it must be set before any remote call. Otherwise the
     * NullPointerException comes back wrapped in a RuntimeException.
     */
    public String agentAccessToken;

    private void init() {
        this.migrationDir = SERVER_HOME.resolve(getRelativeMigrationPath());
    }

    /**
     * The checks run in order: repmgr archive present, local server stopped, gRPC reachable,
     * remote DB port free, current node is the primary app node. The first check that fails logs
     * at INFO and ends the whole JVM with status -1, so nothing after it runs.
     */
    @Override
    public void validate() throws Exception {
        if (!REP_MGR_FILE_PATH.toFile().exists()) {
            getLogger().log(Level.INFO, "[PC][DBDeployStrategy] Repmgr file not found at {0}",
                    new Object[]{REP_MGR_FILE_PATH.toAbsolutePath().toString()});
            System.exit(-1);
        } else if (HandShakeUtil.isServerListening()) {
            getLogger().log(Level.INFO,
                    "[PC][DBDeployStrategy] Application server is running. Stop the server before starting migration.");
            System.exit(-1);
        } else if (!GrpcUtil.isGrpcActive(getChannel())) {
            getLogger().log(Level.INFO,
                    "[PC][DBDeployStrategy] GRPC Channel is not active. Please ensure that the target server is reachable and GRPC service is running.");
            System.exit(-1);
        } else if (!isDBPortAvailableInRemoteServer()) {
            getLogger().log(Level.INFO,
                    "[PC][DBDeployStrategy] Database port {0} is not available in target server. Please free the port and try again.",
                    new Object[]{DBInfo.getInstance().getDBPort()});
            System.exit(-1);
        } else if (!PCAppDistribution.INSTANCE().isPrimaryApp()) {
            getLogger().log(Level.INFO,
                    "[PC][DBDeployStrategy] Current node is not primary application node. Database deployment can be done only from primary application node.");
            System.exit(-1);
        }
    }

    /**
     * Asks the agent's PORT_VALIDATOR handler whether the local DB port is free on the target, and
     * reads the Boolean stored under IS_AVAILABLE in the reply.
     */
    private boolean isDBPortAvailableInRemoteServer() throws Exception {
        AgentRequest agentRequest = AgentRequest.newBuilder()
                .putReqBody("PORT", GrpcUtil.packAsAny(DBInfo.getInstance().getDBPort())).build();
        AgentResponse agentResponse = AgentReqDispatcher.getInstance().sendReq(getChannel(), "PORT_VALIDATOR",
                agentRequest);
        return (boolean) GrpcUtil.unpackAny((Any) agentResponse.getRespBodyMap().get("IS_AVAILABLE"), Boolean.class);
    }

    /**
     * Final template method: subclasses change behaviour only through the abstract methods and
     * hooks, not through the phase order.
     */
    @Override
    public final void deploy() throws Exception {
        try {
            init();
            validate();
            PROGRESS_LISTENER.onMigrationStarted("");
            // Preparation Phase
            PROGRESS_LISTENER.onPhaseStarted("INITIALIZATION", "");
            // Clears anything left in the staging directory from an earlier run before the
            // directory is created again.
            FileUtils.deleteDirectory(migrationDir);
            Files.createDirectories(migrationDir);
            PROGRESS_LISTENER.onPhaseCompleted("INITIALIZATION");

            // Grants md5 replication access for the postgres user to exactly one address, the
            // target server's IP with a /32 mask, so the new node can replicate from this one.
            PostgresConfUtil.grantAccessForHost(MigrationUtil.getServerEntityFromId(getDeployServerId()).getIp()+"/32", "replication", "postgres", "md5", "host", true);

            PROGRESS_LISTENER.onPhaseStarted("COPYING FILES", "");
            // Copies the listed paths from SERVER_HOME into staging and skips pgsql/data, so the
            // live database files are not packaged.
            FileUtils.copyToDirectory(SERVER_HOME.toFile(), getRelativeFilePathsToMigrate(), List.of(Paths.get("pgsql", "data").toString()), migrationDir.toFile(), true);
            PROGRESS_LISTENER.onPhaseCompleted("COPYING FILES");

            PROGRESS_LISTENER.onPhaseStarted("PRE_PACKAGING_TASKS", "");
            doPrePackaging();
            PROGRESS_LISTENER.onPhaseCompleted("PRE_PACKAGING_TASKS");

            PROGRESS_LISTENER.onPhaseStarted("PACKAGING", "");
            FileUtils.compressArchiveUsing7Z(SERVER_HOME.resolve(getRelativeZipFile()), migrationDir, "", null);
            PROGRESS_LISTENER.onPhaseCompleted("PACKAGING");

            PROGRESS_LISTENER.onPhaseStarted("TRANSFERRING_ARCHIVE", "");
            // The archive is named by its path relative to SERVER_HOME, and the same name is
            // passed to the file sync.
            PCGrpcFileTransfer.getInstance().transferToNode(FileSyncInfo.getDefaultFileSyncInfo(getRelativeZipFile().toString()),"", getChannel());
            PROGRESS_LISTENER.onPhaseCompleted("TRANSFERRING_ARCHIVE");


            PROGRESS_LISTENER.onPhaseStarted("DEPLOY_NODE", "");
            Map<String, String> agentResponse = AgentDeployManager.getInstance()
                    .addNode("DATABASE_DEPLOY_PROCESSOR", getDeployReqParams(), new ArrayList<>(getMigrationTasks()),
                            getChannel());
            PROGRESS_LISTENER.onPhaseCompleted("DEPLOY_NODE");

            // String.valueOf turns a missing status into "null", so only a literal "false" is
            // treated as failure.
            final  String status = String.valueOf(agentResponse.get("status"));
            if (status.equals("false")) {
                getLogger().log(Level.INFO, "[PC][DBDeployStrategy] Deployment failed with error: {0}", agentResponse.get("error"));
                // This early return skips the post-deployment tasks and the completion call at the
                // end, but the finally block still removes the lock file and the staging
                // directory.
                return;
            }

            PROGRESS_LISTENER.onPhaseStarted("POST_DEPLOYMENT_TASKS", "");
            doPostAction(failOverProps);
            PROGRESS_LISTENER.onPhaseCompleted("POST_DEPLOYMENT_TASKS");
        }catch (Exception e) {
            getLogger().log(Level.INFO, "[PC][DBDeployStrategy] Exception during deployment: ", e);
            throw new RuntimeException(e);
        }finally {
            try {
                if (DB_MIGRATION_LOCK_FILE.toFile().exists()) {
                    DB_MIGRATION_LOCK_FILE.toFile().delete();
                }
                FileUtils.deleteDirectory(migrationDir);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // Reached only when the deployment succeeds, and reports the absolute path of the archive.
        PROGRESS_LISTENER.onMigrationCompleted("", SERVER_HOME.resolve(getRelativeZipFile()).toAbsolutePath().toString());
    }

    @Override
    public RegisterContext getNodeRegisterInfo() {
        return null;
    }

    /**
     * Paths are relative to SERVER_HOME. conf/PC is included, so the staging tree already holds a
     * failover.properties that createFailOverProperties later overwrites.
     */
    protected List<String> getRelativeFilePathsToMigrate() {
        List<String> relativeMigrationPaths = new ArrayList<>();
        relativeMigrationPaths.add(Paths.get("bin", REP_MGR_FILE_PATH.getFileName().toString()).toString());
        relativeMigrationPaths.add(Paths.get("conf", "database_params.conf").toString());
        relativeMigrationPaths.add(Paths.get("conf", "Persistence").toString());
        relativeMigrationPaths.add(Paths.get("conf", "product-config.xml").toString());
        relativeMigrationPaths.add(Paths.get("conf", "customer-config.xml").toString());
        relativeMigrationPaths.add(Paths.get("conf", "PC").toString());
        relativeMigrationPaths.add(Paths.get("pgsql", "bin").toString());
        relativeMigrationPaths.add(Paths.get("pgsql", "ext_conf").toString());
        relativeMigrationPaths.add(Paths.get("pgsql", "lib").toString());
        relativeMigrationPaths.add(Paths.get("pgsql", "LICENSE").toString());
        relativeMigrationPaths.add(Paths.get("pgsql", "share").toString());
        relativeMigrationPaths.add(Paths.get("pgsql", "sslcerts").toString());
        relativeMigrationPaths.add(Paths.get("pgsql", "tmp").toString());
        relativeMigrationPaths.add(Paths.get("tools").toString());
        return relativeMigrationPaths;
    }

    /**
     * Runs after copying and before packaging, so everything written here ends up in the archive.
     * The repmgr files must be merged into the copied pgsql tree before it is compressed.
     */
    protected void doPrePackaging() throws Exception {
        createFailOverProperties();
        handleRepMgrConfigurations();
        PCDBSysConfig.getINSTANCE().setSystemConfigValue("cluster.node.id", getDCNodeId().toString() , "");
        PCDBSysConfig.getINSTANCE().setSystemConfigValue("is.cluster.changed", "false" , "");
        postPrePackaging();
    }

    /**
     * Empty hook that runs after the base pre-packaging steps.
     */
    protected void postPrePackaging() {

    }

    /**
     * Empty hook that receives the properties built during pre-packaging. It runs only when the
     * agent's status is not "false".
     */
    protected void doPostAction(Properties failOverProps) throws Exception {
    }

    /**
     * Parameters for the agent's DATABASE_DEPLOY_PROCESSOR with action "configure". Subclasses may
     * override this to add parameters or change them.
     */
    protected Map<String, Object> getDeployReqParams() throws Exception{
        Map<String, Object> params = new HashMap<>();
        params.put("DEPLOY_TYPE", getClusterType());
        params.put("SUPER_USER_PASS", CommonUtils.getSuperUserPass());
        params.put("action", "configure");
        params.put("DB_NODE_ID", getNodeId().toString());
        return params;
    }

    /**
     * By default no extra agent tasks are sent with addNode.
     */
    protected List<TaskContext> getMigrationTasks() {
        return List.of();
    }

    /**
     * The subclass properties go in first, so the fixed keys below overwrite any entry with the
     * same name.
     */
    private void createFailOverProperties() throws Exception{
        Properties failOverProps = new Properties();
        failOverProps.putAll(getFailOverProps());
        failOverProps.put("repmgr.use.pgpass", "true");
        // 52428800 bytes is 50 × 1024 × 1024, which is 50 MiB.
        failOverProps.put("repmgr.max.lag.bytes", "52428800");
        failOverProps.put("repmgr.audit.timeout.minutes", "5");
        failOverProps.put("cluster.node.id", getNodeId().toString());
        failOverProps.put("cluster.server.id", getDeployServerId().toString());
        failOverProps.put("cluster.node.name", getNodeName());
        // cluster.host is the target server's IP, while cluster.primary.host below is the IP of
        // the server named by getDCServerID.
        failOverProps.put("cluster.host", MigrationUtil.getServerEntityFromId(getDeployServerId()).getIp());
        failOverProps.put("cluster.port", DBInfo.getInstance().getDBPort());
        failOverProps.put("cluster.type", getClusterType());
        failOverProps.put("cluster.primary.host", MigrationUtil.getServerEntityFromId(getDCServerID()).getIp());
        failOverProps.put("cluster.primary.port", DBInfo.getInstance().getDBPort());
        failOverProps.put("pc.primary.database.node.id", getDCNodeId().toString());
        failOverProps.put("pc.database.instance.id", getDeployServerId().toString());
        // source.host is the IP of the server that hosts the current application node.
        // Optional.get throws if that node is not found.
        failOverProps.put("source.host", MigrationUtil.getServerEntityFromId(PCAppNodeNonCacheableService.INSTANCE().getEntityManager().get(PCAppDistribution.INSTANCE().getNodeId()).get().getNodeConnDetails().getServerId()).getIp());


        // Writes into the staging copy under conf/PC, not the live file under SERVER_HOME.
        File failOverPropsFile = SERVER_HOME.resolve(getRelativeMigrationPath()).resolve("conf").resolve("PC").resolve("failover.properties").toFile();
        if (!failOverPropsFile.exists()) {
            Files.createFile(failOverPropsFile.toPath());
        }
        try (FileOutputStream out = new FileOutputStream(failOverPropsFile.getAbsolutePath())) {
            failOverProps.store(out, "Last updated at " + System.currentTimeMillis());
        } catch (Exception ex) {
            getLogger().log(Level.INFO, " Exception while creating failover properties file: {0}", ex.getMessage());
            throw new RuntimeException(ex);
        }
        // Kept in the field so that deploy can hand the same properties to doPostAction.
        this.failOverProps = failOverProps;
    }

    /**
     * Unpacks repmgr.zip into the staging directory and expects a repmgr folder inside it. It then
     * copies only the files from its bin, lib/postgresql and share/postgresql/extension folders
     * into the matching folders of the staged pgsql tree.
     */
    protected void handleRepMgrConfigurations() throws Exception {
        MigrationUtil.unzipToDirectory(REP_MGR_FILE_PATH, SERVER_HOME.resolve(getRelativeMigrationPath()));
        FileUtils.copyOnlyFiles(SERVER_HOME.resolve(getRelativeMigrationPath()).resolve("repmgr").resolve("bin"), SERVER_HOME.resolve(getRelativeMigrationPath()).resolve("pgsql").resolve("bin"));//NOSONAR
        FileUtils.copyOnlyFiles(SERVER_HOME.resolve(getRelativeMigrationPath()).resolve("repmgr").resolve("lib").resolve("postgresql"), SERVER_HOME.resolve(getRelativeMigrationPath()).resolve("pgsql").resolve("lib").resolve("postgresql"));//NOSONAR
        FileUtils.copyOnlyFiles(SERVER_HOME.resolve(getRelativeMigrationPath()).resolve("repmgr").resolve("share").resolve("postgresql").resolve("extension"), SERVER_HOME.resolve(getRelativeMigrationPath()).resolve("pgsql").resolve("share").resolve("postgresql").resolve("extension"));//NOSONAR
    }

    /**
     * Returns any DB node whose role is PRIMARY. findAny().get() throws NoSuchElementException
     * when there is none.
     */
    protected DBNode getPrimaryDBNode() throws Exception{
        return MigrationEntityManager.getDBNodeEntityManager().getAll().stream().filter(dbNode -> dbNode.getDbNodeDetails().getRole().equals(DBRole.PRIMARY)).findAny().get();
    }

    /**
     * Builds the channel once, to the target server's IP and getTargetGrpcPort, and adds an
     * interceptor carrying the trimmed access token. Any failure is rethrown as a
     * RuntimeException.
     */
    protected GrpcChannel getChannel() {
        try {
            if (grpcChannel == null ) {
                 grpcChannel =  GrpcChannel.newChannel("channel_endpoint_"+getNodeName(), GrpcChannelConfig.builder()
                            .hostAddress(MigrationUtil.getServerEntityFromId(getDeployServerId()).getIp())
                            .port(getTargetGrpcPort()).globalClientInterceptors(List.of(AgentClientInterceptor.builder().accessToken(agentAccessToken.trim()).build())).build()).createChannel();
            }
            return grpcChannel;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    protected Long getDCNodeId() throws Exception {
	    return getPrimaryDBNode().getId();
    }

    /**
     * Sends the given ACTION to DATABASE_DEPLOY_PROCESSOR with DEPLOY_TYPE fixed to
     * "get_cluster_details", over whichever channel the caller passes.
     */
    protected final AgentResponse processRequest(String action, GrpcChannel grpcChannel) throws Exception {
        AgentRequest agentRequest = AgentRequest.newBuilder().putReqBody("ACTION", GrpcUtil.packAsAny(action))
                .putReqBody("DEPLOY_TYPE", GrpcUtil.packAsAny("get_cluster_details")).build();
        return AgentReqDispatcher.getInstance().sendReq(grpcChannel, "DATABASE_DEPLOY_PROCESSOR", agentRequest);
    }

    protected abstract void destroy() throws Exception;

    protected abstract Properties getFailOverProps();

    protected abstract int getTargetGrpcPort();

    /**
     * Id of the server receiving the deployment. It is resolved to an IP for the channel, the
     * replication grant and cluster.host.
     */
    protected abstract Long getDeployServerId();

    protected abstract Long getDCServerID() throws Exception;

    /**
     * Staging directory relative to SERVER_HOME. deploy deletes it before and after each run.
     */
    protected abstract Path getRelativeMigrationPath();

    /**
     * Archive path relative to SERVER_HOME, also used as the file sync name during transfer.
     */
    protected abstract Path getRelativeZipFile();

    protected abstract Logger getLogger();

    /**
     * Id of the new DB node, written to cluster.node.id in failover.properties and sent as
     * DB_NODE_ID.
     */
    protected abstract Long getNodeId() throws Exception;

    protected abstract String getNodeName();

    protected abstract String getClusterType();
}
