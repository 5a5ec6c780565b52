/*
 * Sets up a DFS node on a target server from the primary app server over gRPC, then records it in
 * the DFS node table. deploy() first validates. It then copies selected conf files from
 * server.home into a DFS_MIGRATION folder and edits the DB settings in those copies. It zips the
 * folder, sends the zip, and asks the agent on the target to run DFS_DEPLOY_PROCESSOR. On success
 * it adds a DFS node row, or updates an existing one, and removes the folder. Validation, file
 * transfer and the agent call all share one lazily created gRPC channel, built from
 * deployServerId, deploymentGRPCPort and accessToken. With packaging turned off, only the DFS row
 * is written.
 */
package com.zoho.onprem.fw.pc.common.filesync.dfs.deployment;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.zoho.onprem.agent.deployment.client.AgentDeployManager;
import com.zoho.onprem.agent.tasks.TaskContext;
import com.zoho.onprem.agent.tasks.impl.ConfFileTask;
import com.zoho.onprem.agent.tasks.impl.ConfFileTaskContext;
import com.zoho.onprem.agent.util.GrpcUtil;
import com.zoho.onprem.fw.filesync.interfaces.FileSyncInfo;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.common.component.config.entity.NodeConnectionDetails;
import com.zoho.onprem.fw.pc.common.component.task.monitor.ActiveStatus;
import com.zoho.onprem.fw.pc.common.component.task.monitor.NodeStatus;
import com.zoho.onprem.fw.pc.common.ear.PCEnDecryptUtil;
import com.zoho.onprem.fw.pc.common.filesync.PCGrpcFileTransfer;
import com.zoho.onprem.fw.pc.common.filesync.dfs.DFSEntityManager;
import com.zoho.onprem.fw.pc.common.filesync.dfs.DFSLogger;
import com.zoho.onprem.fw.pc.common.filesync.dfs.DFSUtil;
import com.zoho.onprem.fw.pc.common.filesync.dfs.config.DFSNode;
import com.zoho.onprem.fw.pc.common.filesync.dfs.config.PCDfsDetails;
import com.zoho.onprem.fw.pc.common.filesync.dfs.config.PCDfsReplicationStatus;
import com.zoho.onprem.fw.pc.core.components.general.config.entity.GrpcEntity;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeNonCacheableService;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBNode;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBRole;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.deployment.interceptor.AgentClientInterceptor;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.migration.ConsoleProgressListener;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.migration.MigrationEntityManager;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.migration.MigrationUtil;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.migration.interfaces.MigrationProgressListener;
import com.zoho.onprem.fw.pc.core.components.server.ServerEntity;
import com.zoho.onprem.fw.pc.deployment.DeployStrategy;
import com.zoho.onprem.fw.pc.deployment.RegisterContext;
import com.zoho.onprem.fw.util.DBInfo;
import com.zoho.onprem.fw.util.FileUtils;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;
import com.zoho.toolkit.grpc.commons.client.GrpcChannelConfig;

import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Builder;
import lombok.NonNull;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Deploys a DFS node to a target server.
 */
@Builder
public class DFSDeployStrategy implements DeployStrategy {
    private static final Logger LOGGER = DFSLogger.getInstance().getLogger(DFSDeployStrategy.class.getName());
    /**
     * Shared by every instance. deploy() reports to it only after a successful agent response,
     * passing "-1" and an empty string.
     */
    private static final MigrationProgressListener PROGRESS_LISTENER;

    static {
        PROGRESS_LISTENER = new ConsoleProgressListener();
    }

    /**
     * Read once at class load. If server.home is unset, Paths.get receives null and throws
     * NullPointerException, which fails class initialization.
     */
    public static final Path SERVER_HOME = Paths.get(System.getProperty("server.home"));
    /**
     * Both names are resolved against SERVER_HOME in deploy(). They are also used as relative
     * paths: the conf edits below build their file paths from the folder name, and the transfer
     * descriptor is built from the zip name.
     */
    private static final String RELATIVE_DFS_MIGRATION_FOLDER = "DFS_MIGRATION";
    private static final String RELATIVE_DFS_ZIP = "DFS_Migration.zip";
    /**
     * Points at the gRPC config inside the migration copy, not the live one; updateGrpcPort edits
     * it there.
     */
    private static final Path DFS_GRPC_CONFIG_PATH = SERVER_HOME.resolve(RELATIVE_DFS_MIGRATION_FOLDER)
            .resolve("conf")
            .resolve("PC")
            .resolve("GRPC")
            .resolve("grpc_config.json");
    @NonNull
    @Builder.Default
    private Long deployServerId = -1L;

    /**
     * When false, deploy() skips validation, packaging and the agent, and only writes the DFS row
     * with install path "dummy".
     */
    @NonNull
    @Builder.Default
    private boolean isPackagingNeeded = true;
    /**
     * Used as the channel port, the GRPC_PORT request value and the stored port. With the default
     * -1, an existing row keeps its stored gRPC port.
     */
    @NonNull
    @Builder.Default
    private int deploymentGRPCPort = -1;

    /**
     * The class-level builder also exposes this field, so a caller may pass a channel in;
     * otherwise getChannel creates one on first use and keeps it.
     */
    private GrpcChannel grpcChannel = null;

    /**
     * Sent to the target through the client interceptor and stored encrypted in a newly created
     * DFS row.
     */
    private String accessToken;

    @Override
    public final void deploy() throws Exception {
        if (!isPackagingNeeded) {
            addDFSEntry("dummy", deploymentGRPCPort, deployServerId);
            return;
        }
        // validate() ends the process with exit code -1 when any check fails, so none of the steps
        // below run in that case.
        validate(); // Validation
        // Deleting and recreating the folder clears files left by an earlier run, so they cannot
        // end up in the new zip.
        FileUtils.deleteDirectory(SERVER_HOME.resolve(RELATIVE_DFS_MIGRATION_FOLDER));
        // The folder must exist before the copy. The copy, the conf edits in doPrePackaging and
        // the archive then all work inside it in that order. The zip is written next to the
        // folder, sent with an empty second argument, and followed by the agent call that takes
        // getDeployReqParams and a mutable copy of getMigrationTasks.
        Files.createDirectories(SERVER_HOME.resolve(RELATIVE_DFS_MIGRATION_FOLDER));
        // Copy necessary files to migration directory
        FileUtils.copyToDirectory(SERVER_HOME.toFile(), getRelativeMigrationFiles(), getRelativeExcludeFileList(), SERVER_HOME.resolve(RELATIVE_DFS_MIGRATION_FOLDER).toFile(), true);
        // Pre packaging tasks
        this.doPrePackaging();
        // Package the migration folder
        FileUtils.compressArchiveUsing7Z(SERVER_HOME.resolve(RELATIVE_DFS_ZIP), SERVER_HOME.resolve(RELATIVE_DFS_MIGRATION_FOLDER), "", null);
        // Send the zip file to the target server using gRPC
        PCGrpcFileTransfer.getInstance()
                .transferToNode(
                        FileSyncInfo.getDefaultFileSyncInfo(RELATIVE_DFS_ZIP),
                        "",
                        this.getChannel());
        // Initiate the agent deployment and monitoring
        Map<String,String> agentResponse = AgentDeployManager.getInstance()
                .addNode("DFS_DEPLOY_PROCESSOR", this.getDeployReqParams(), new ArrayList<>(this.getMigrationTasks()), this.getChannel());
        // "false" (the dispatcher's) and "failure" (the deploy processor's) count as failure. On
        // failure, the migration folder and zip are left in place and no DFS row is written.
        if(agentResponse.get("status").matches("(?i)false|failure")){
            // Reached when the status fully matches, ignoring case: "FALSE" or "Failure" match,
            // "failed" does not. A response with no status key throws NullPointerException at the
            // matches call instead.
            LOGGER.log(Level.INFO, "DFS deployment failed on target server. Response from agent: {0}", new Object[]{agentResponse.get("message")});
            return;
        }
        // Post deployment tasks
        addOrUpdateDFSEntry(agentResponse.get("install_path"), deploymentGRPCPort, deployServerId);
        // The DFS row has already been written with the agent's install_path, so a cleanup failure
        // is only logged and does not undo the recorded deployment. The zip under server.home is
        // not removed here.
        try{
            FileUtils.deleteDirectory(SERVER_HOME.resolve(RELATIVE_DFS_MIGRATION_FOLDER));
        }
        catch(Exception e) {
            LOGGER.log(Level.INFO, "Failed to cleanup migration directory", e);
        }
        PROGRESS_LISTENER.onMigrationCompleted("-1", "");
    }

    /**
     * With no DFS row stored, it builds a new active node named CFS. Otherwise it updates
     * whichever row findAny returns. For example, grpcPort -1 and serverId 7 keep the stored port
     * but set server id 7. The install path is always overwritten, and only the gRPC entity's port
     * changes, not the connection details' port.
     */
    private void addOrUpdateDFSEntry(String installPath, int grpcPort, Long serverId) throws Exception {
        if(DFSEntityManager.getDFSEntityManager().getAll().isEmpty()){
            // A new row starts with replication status 0 and zero times. The access token is
            // encrypted with the default instance, and the connection is marked not secure on the
            // deploy gRPC port.
            DFSNode dfsNode=DFSNode.builder()
                    .pcDfsDetails(PCDfsDetails.builder()
                            .installPath(installPath)
                            .isEnabled(true)
                            .build())
                    .pcDfsReplicationStatus(PCDfsReplicationStatus.builder()
                            .replicationStatus(0)
                            .lastAttemptedTime(0L)
                            .lastSuccessTime(0L)
                            .updatedBy(0L)
                            .build())
                    .grpcEntity(GrpcEntity.builder()
                            .grpcPort(grpcPort)
                            .accessToken(PCEnDecryptUtil.getDefaultInstance().encrypt(accessToken))
                            .useInterceptor(true)
                            .build())
                    .nodeConnDetails(NodeConnectionDetails.builder()
                            .serverId(serverId)
                            .port(grpcPort)
                            .secureConnection(false)
                            .build())
                    .nodeName("CFS")
                    .activeStatusCode(ActiveStatus.ACTIVE.getStatusCode())
                    .nodeStatus(NodeStatus.ACTIVE.getStatusCode())
                    .version("1")
                    .serverTypeId(ServerType.DFS.getServerId())
                    .createdTime(System.currentTimeMillis())
                    .modifiedTime(System.currentTimeMillis())
                    .build();
            DFSEntityManager.getDFSEntityManager().add(dfsNode);
        }
        else{
            // get() cannot fail here because the collection was just seen as non-empty. When
            // several rows exist, which one is updated is not fixed.
            DFSNode dfsNode=DFSEntityManager.getDFSEntityManager().getAll().stream().findAny().get();
            if(grpcPort!=-1) {
                dfsNode.getGrpcEntity().setGrpcPort(grpcPort);
            }
            if(serverId!=-1) {
                dfsNode.getNodeConnDetails().setServerId(serverId);
            }
            dfsNode.getPcDfsDetails().setInstallPath(installPath);
            dfsNode.setModifiedTime(System.currentTimeMillis());
            DFSEntityManager.getDFSEntityManager().update(dfsNode);
        }
    }

    /**
     * Edits only the copies in the migration folder. It first rewrites the DB URL in
     * database_params.conf, then sets StartDBServer to false in the copied
     * persistence-configurations.xml. Any failure is rethrown unchecked, which stops deploy()
     * before the zip is built.
     */
    private void doPrePackaging() {
        try {
            this.updatePrimaryDBPort();
            Map<String, String> dbStartupProps = new HashMap<>();
            // Keys are patterns and values their replacements, consumed by ConfFileTask; this one
            // targets the StartDBServer configuration entry.
            dbStartupProps.put(".*StartDBServer.*","<configuration name=\"StartDBServer\" value=\"false\"/>");
            ConfFileTaskContext startDBUpdateContext = ConfFileTaskContext.builder()
                    .filePath(Paths.get(RELATIVE_DFS_MIGRATION_FOLDER, "conf", "Persistence","persistence-configurations.xml").toString())
                    .searchAndReplaceList(dbStartupProps)
                    .build();
            final var dbStartupUpdateTask = ConfFileTask.builder()
                    .taskContext(startDBUpdateContext)
                    .build();
            dbStartupUpdateTask.executeTask();
        }
        catch(Exception ex) {
            throw new RuntimeException(ex);
        }


    }

    /**
     * Subclasses may override this. All values are strings, so with the defaults GRPC_PORT and
     * SERVER_ID are both "-1". The install path that gets stored comes from the agent's response,
     * not from this map.
     */
    protected Map<String, Object> getDeployReqParams() throws Exception {
        Map<String, Object> param = new HashMap<>();
        param.put("GRPC_PORT", String.valueOf(deploymentGRPCPort));
        param.put("SERVER_ID", String.valueOf(deployServerId));
        param.put("INSTALL_PATH", "dummy");
        return param;
    }

    /**
     * Adds no extra agent tasks unless a subclass overrides it. deploy() copies the list into an
     * ArrayList because List.of is immutable.
     */
    protected List<TaskContext> getMigrationTasks() {
        return List.of();
    }

    /**
     * Created on first call and reused afterwards. It is named after the server id, e.g.
     * "dfs_channel_42" for id 42, uses the server entity's IP and the deploy port, and carries the
     * access token through an AgentClientInterceptor. Lookup or creation errors are rethrown
     * unchecked.
     */
    protected GrpcChannel getChannel() {
        try {
            if (grpcChannel == null) {
                ServerEntity serverEntity = MigrationUtil.getServerEntityFromId(deployServerId);
                grpcChannel = GrpcChannel.newChannel(
                        "dfs_channel_" + deployServerId,
                        GrpcChannelConfig.builder()
                                .hostAddress(serverEntity.getIp())
                                .port(deploymentGRPCPort)
                                .globalClientInterceptors(
                                        List.of(AgentClientInterceptor.builder()
                                                .accessToken(this.accessToken)
                                                .build())
                                )
                                .build()
                ).createChannel();
            }
            return grpcChannel;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Sets grpc_servers.default.port in the migrated grpc_config.json to deploymentGRPCPort. A
     * missing key throws JSONException, which is rethrown unchecked.
     */
    private void updateGrpcPort() {
        try{
            try (BufferedReader br = Files.newBufferedReader(DFS_GRPC_CONFIG_PATH)) {
                JSONTokener jsonTokener = new JSONTokener(br);
                JSONObject grpcConfig = new JSONObject(jsonTokener);
                grpcConfig.getJSONObject("grpc_servers").getJSONObject("default").put("port", this.deploymentGRPCPort);
                // Releases the reader before the file is rewritten. The later try-with-resources
                // close then has no further effect.
                br.close();
                // Written back with two-space indentation. TRUNCATE_EXISTING without CREATE
                // requires the file to exist, which it does because it was just read. For example,
                // port 9000 becomes 50051 when deploymentGRPCPort is 50051.
                Files.write(DFS_GRPC_CONFIG_PATH, grpcConfig.toString(2).getBytes(StandardCharsets.UTF_8), StandardOpenOption.TRUNCATE_EXISTING);
            }
        }
        catch(Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private void updatePrimaryDBPort() throws Exception {
        // The supplier returns the server id of the DB node whose role is PRIMARY. If there is
        // none, orElseThrow throws NoSuchElementException, which is wrapped in RuntimeException.
        final String primaryDBIP = DFSUtil.getServerIP(() -> {
            try {
                return MigrationEntityManager.getDBNodeEntityManager().get(
                        () -> {
                            return new Criteria(Column.getColumn("PCDBNodeDetails", "DB_ROLE"),
                                    DBRole.PRIMARY.getRoleId(), QueryConstants.EQUAL);
                        }
                ).orElseThrow().getNodeConnDetails().getServerId();
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        final String newConnectionURL= DBInfo.getInstance().getConnectionURL().replaceFirst(
                "(jdbc:postgresql://)([^:/]+)",
                "$1" + primaryDBIP);
        Map<String, String> dbUpdaterProps = new HashMap<>();
        // Replaces the url= setting in the copied database_params.conf with the rewritten URL.
        dbUpdaterProps.put("url=.*","url="+newConnectionURL);
        ConfFileTaskContext dbUpdateContext = ConfFileTaskContext.builder()
                .filePath(Paths.get(RELATIVE_DFS_MIGRATION_FOLDER, "conf", "database_params.conf").toString())
                .searchAndReplaceList(dbUpdaterProps)
                .build();
        final var dbUpdateTask = ConfFileTask.builder()
                .taskContext(dbUpdateContext)
                .build();
        dbUpdateTask.executeTask();
    }

    /**
     * Runs four checks in order, each logging and then exiting with -1: this server must be the
     * primary app server, the target's gRPC must be active, the target must not be an app node,
     * and the primary DB must not be on loopback. The gRPC check is what first creates the shared
     * channel.
     */
    @Override
    public void validate() throws Exception {
        //Check if deploy allowd from primary app server
        if (!PCAppDistribution.INSTANCE().isPrimaryApp()){
            LOGGER.log(Level.INFO, "DFS deployment is only allowed from Primary App server.");
            System.exit(-1);
        }
        //Check grpc connection
        if (!GrpcUtil.isGrpcActive(this.getChannel())){
            LOGGER.log(Level.INFO, "gRPC connection to target server is not active. Please ensure that the target server is up and gRPC is enabled.");
            System.exit(-1);
        }
        // Check if the deployServerId is already PC APP Server
        PCAppNodeNonCacheableService.INSTANCE().getEntityManager().getAll().forEach(pcAppNode -> {
            // The process exits on the first app node whose server id equals deployServerId.
            if(pcAppNode.getNodeConnDetails().getServerId().equals(deployServerId)){
                LOGGER.log(Level.INFO, "DFS deployment is not allowed to a server which is already part of PC App Distribution. Please choose a different server.");
                System.exit(-1);
            }
        });
        // check db ip. If ip is localhost or 127.0.0.1, disallow deployment
        final String primaryDBIP = DFSUtil.getServerIP(() -> {
            try {
                return MigrationEntityManager.getDBNodeEntityManager().get(
                        () -> {
                            return new Criteria(Column.getColumn("PCDBNodeDetails", "DB_ROLE"),
                                    DBRole.PRIMARY.getRoleId(), QueryConstants.EQUAL);
                        }
                ).orElseThrow().getNodeConnDetails().getServerId();
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The comparison ignores case, so "LOCALHOST" is rejected too.
        boolean isLocalhost = primaryDBIP.equalsIgnoreCase("127.0.0.1") || primaryDBIP.equalsIgnoreCase("localhost");
        if (isLocalhost) {
            LOGGER.log(Level.INFO, "DFS deployment is not supported with bundled DB. Please use an external DB to deploy DFS.");
            System.exit(-1);
        }
    }

    @Override
    public RegisterContext getNodeRegisterInfo() {
        // This strategy supplies no registration context, so callers receive null.
        return null;
    }

    /**
     * Paths are relative to server.home and copied into the migration folder. The whole
     * Persistence directory is included, which is why doPrePackaging can edit
     * persistence-configurations.xml there, and database_params.conf is the file
     * updatePrimaryDBPort edits.
     */
    public List<String> getRelativeMigrationFiles() {
        return List.of(
                Paths.get("conf", "database_params.conf").toString(),
                Paths.get("conf", "product-config.xml").toString(),
                Paths.get("conf", "customer-config.xml").toString(),
                Paths.get("conf", "module.xml").toString(),
                Paths.get("conf", "Persistence").toString()
        );
    }

    /**
     * Keeps pgsql/tmp out of the copy. Paths.get joins the parts with the platform's separator.
     */
    public List<String> getRelativeExcludeFileList() {
        return List.of(
                Paths.get("pgsql", "tmp").toString()
        );
    }

    /**
     * Public, with the same add-or-update behaviour as addOrUpdateDFSEntry. deploy() calls it with
     * install path "dummy" when packaging is skipped.
     */
    public void addDFSEntry(String installPath, int grpcPort, Long serverId) throws Exception {
        if(DFSEntityManager.getDFSEntityManager().getAll().isEmpty()){
            DFSNode dfsNode=DFSNode.builder()
                    .pcDfsDetails(PCDfsDetails.builder()
                            .installPath(installPath)
                            .isEnabled(true)
                            .build())
                    .pcDfsReplicationStatus(PCDfsReplicationStatus.builder()
                            .replicationStatus(0)
                            .lastAttemptedTime(0L)
                            .lastSuccessTime(0L)
                            .updatedBy(0L)
                            .build())
                    .grpcEntity(GrpcEntity.builder()
                            .grpcPort(grpcPort)
                            .accessToken(PCEnDecryptUtil.getDefaultInstance().encrypt(accessToken))
                            .useInterceptor(true)
                            .build())
                    .nodeConnDetails(NodeConnectionDetails.builder()
                            .serverId(serverId)
                            .port(grpcPort)
                            .secureConnection(false)
                            .build())
                    .nodeName("CFS")
                    .activeStatusCode(ActiveStatus.ACTIVE.getStatusCode())
                    .nodeStatus(NodeStatus.ACTIVE.getStatusCode())
                    .version("1")
                    .serverTypeId(ServerType.DFS.getServerId())
                    .createdTime(System.currentTimeMillis())
                    .modifiedTime(System.currentTimeMillis())
                    .build();
            DFSEntityManager.getDFSEntityManager().add(dfsNode);
        }
        else{
            DFSNode dfsNode=DFSEntityManager.getDFSEntityManager().getAll().stream().findAny().get();
            // A -1 port or server id keeps the stored value, while the install path is always
            // replaced.
            if(grpcPort!=-1) {
                dfsNode.getGrpcEntity().setGrpcPort(grpcPort);
            }
            if(serverId!=-1) {
                dfsNode.getNodeConnDetails().setServerId(serverId);
            }
            dfsNode.getPcDfsDetails().setInstallPath(installPath);
            dfsNode.setModifiedTime(System.currentTimeMillis());
            DFSEntityManager.getDFSEntityManager().update(dfsNode);
        }
    }
}
