/*
 * Deploys a DR standby database node for a DC that is already configured, driving the DC through
 * its gRPC agent. validate logs and terminates the JVM unless the DC is configured, no DR exists,
 * the DC agent answers, and the peer database runs. doPrePackaging makes sure a SECONDARY database
 * node entity exists for the target server and stores its id in nodeId, which getNodeId,
 * getFailOverProps and the request parameters read later. postPrePackaging then asks the DC agent
 * to run the database deploy processor with the set_dc_details_in_dr action. The DC server id
 * comes from the primary database node, and the DC channel is built lazily once and reused.
 */
package com.zoho.onprem.fw.pc.core.components.rdb.failover.deployment;

import com.zoho.onprem.agent.deployment.client.AgentDeployManager;
import com.zoho.onprem.agent.util.GrpcUtil;
import com.zoho.onprem.fw.cp.rdb.DBParams;
import com.zoho.onprem.fw.entity.handler.EntityAdditionHandler;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.common.component.config.entity.NodeConnectionDetails;
import com.zoho.onprem.fw.pc.common.component.config.entity.NodeCredential;
import com.zoho.onprem.fw.pc.common.component.task.monitor.ActiveStatus;
import com.zoho.onprem.fw.pc.core.components.multiapp.utils.CommonUtils;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBNode;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBNodeDetails;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBRole;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DatabaseType;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.RepMgrService;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.deployment.interceptor.AgentClientInterceptor;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.migration.MigrationEntityManager;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.migration.MigrationLogger;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.migration.MigrationUtil;
import com.zoho.onprem.fw.util.DBInfo;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;
import com.zoho.toolkit.grpc.commons.client.GrpcChannelConfig;
import lombok.experimental.SuperBuilder;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuperBuilder
public class DRDeployStrategy extends AbstractDBDeployStratgey {

    private static final Logger LOGGER = MigrationLogger.getInstance().getLogger(DRDeployStrategy.class.getName());

    /**
     * Stays null until doPrePackaging sets it; calling getNodeId().toString() earlier throws
     * NullPointerException.
     */
    private Long nodeId;

    private Properties failOverProps;

    /**
     * Port of the DC agent, used only by getDCDatabaseChannel; targetGrpcPort is the port for the
     * server being deployed.
     */
    private int dcGrpcPort;

    private int targetGrpcPort;

    private long targetServerId;

    /**
     * Passed to AgentClientInterceptor so that every call on the DC channel carries it.
     */
    private String dcAgentAccessToken;

    private GrpcChannel dcDatabaseChannel;

    private Predicate<DRDeployStrategy> customValidator;

    private Consumer<DRDeployStrategy> postActionConsumer;

    @Override
    public void validate() throws Exception {
        super.validate();
        RepMgrService repMgrService = new RepMgrService(CommonUtils.getSuperUserPass());
        // A failed custom check throws, but each later check logs and calls System.exit(-1), so no
        // exception reaches the caller.
        if (customValidator != null && !customValidator.test(this)) {
            getLogger().log(Level.INFO, "[PC][DBDeployStrategy] Custom validation failed. Deployment cannot be proceeded.");
            throw new IllegalStateException("Custom validation failed");
        }
        if(!repMgrService.isDCConfigured()){
            getLogger().log(Level.SEVERE, "DR Deployment failed as DC is not configured.");
            System.exit(-1);
        }
        if(repMgrService.isDRConfigured()){
            getLogger().log(Level.INFO, "DR already configured");
            System.exit(-1);
        }
        // First use of getDCDatabaseChannel here builds and caches the channel, so the later agent
        // calls reuse it.
        if(!GrpcUtil.isGrpcActive(getDCDatabaseChannel())){
            getLogger().log(Level.INFO, "Unable to reach DC database GRPC port. please start GRPC Agent from DC instance and try again.");
            System.exit(-1);
        }
        if (!repMgrService.isPeerDBRunning()){
            getLogger().log(Level.INFO, "Parent DC database is not running. DR deployment cannot be done.");
            System.exit(-1);
        }
    }

    @Override
    protected Path getRelativeMigrationPath() {
        return Paths.get("DR_Migration");
    }

    @Override
    protected Path getRelativeZipFile() {
        return Paths.get("DRMigration.zip");
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    @Override
    protected Long getNodeId()  {
        return nodeId;
    }

    @Override
    protected String getNodeName() {
        return "Node-2";
    }

    @Override
    protected String getClusterType() {
        return "DR";
    }

    @Override
    protected void doPostAction(Properties failOverProps) throws Exception {
        // The base post-action runs first, and the optional consumer runs last.
        super.doPostAction(failOverProps);
        if(postActionConsumer!=null) postActionConsumer.accept(this);
    }

    @Override
    protected void doPrePackaging() throws Exception {
        // The entity must exist before the lookup below, because findAny().get() throws
        // NoSuchElementException when no node matches; if several match, any one is taken.
        createDREntityIfNotExists();
        nodeId = MigrationEntityManager.getDBNodeEntityManager().getAll().stream().filter(dbNode ->
                        dbNode.getNodeConnDetails().getServerId().equals(getDeployServerId())
                ).findAny().get()
                .getId();
        // Runs after nodeId is set, so getNodeId returns the stored id from here on.
        super.doPrePackaging();
    }

    @Override
    protected void postPrePackaging() {

        try {
            // Map.of throws NullPointerException for any null value, so a missing IP, install path
            // or password stops the request before it is sent.
            AgentDeployManager.getInstance().addNode(
                    "DATABASE_DEPLOY_PROCESSOR",
                    Map.of(
                            "DEPLOY_TYPE", getClusterType(),
                            "PEER_HOST", MigrationUtil.getServerEntityFromId(getDeployServerId()).getIp(),
                            "PEER_PORT", DBInfo.getInstance().getDBPort(),
                            "pc.standby.database.node.id", getNodeId().toString(),
                            "pc.peer.database.instance.id", getDeployServerId().toString(),
                            "peer.postgres.data.path", getDRInstallPath(),
                            "SUPER_USER_PASS", CommonUtils.getSuperUserPass(),
                            "action", "set_dc_details_in_dr"
                    ),
                    new ArrayList<>(getMigrationTasks()),
                    getDCDatabaseChannel()
            );
        } catch (Exception ex) {
            // postPrePackaging declares no checked exceptions, so any failure is logged and
            // rethrown unchecked.
            getLogger().log(Level.INFO,"Exception in post pre packaging", ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Asks for "install_dir" with the "get_install_dir" request over getChannel(), unlike
     * getPeerClusterInstallPath, which uses the DC channel; any failure is wrapped in
     * RuntimeException.
     */
    private String getDRInstallPath(){
        try {
            return GrpcUtil.unpackAny(processRequest("get_install_dir", getChannel()).getRespBodyOrThrow("install_dir"), String.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected Long getDCServerID() throws Exception {
        // Looked up on every call from the current primary node, so a change of primary changes
        // the DC server id and the DC host.
        return getPrimaryDBNode().getNodeConnDetails().getServerId();
    }


    /**
     * A node on the target server with any role counts as existing, so repeated runs do not add a
     * second entity.
     */
    private void createDREntityIfNotExists() throws Exception {
        boolean isDREntityExists =MigrationEntityManager.getDBNodeEntityManager().getAll()
                .stream()
                .anyMatch(dbNode -> dbNode.getNodeConnDetails().getServerId().equals(getDeployServerId()));

        if (isDREntityExists) return;

        // The same timestamp is used for both created and modified time.
        Long currTime = System.currentTimeMillis();
        String dbName = DBParams.getWithDefaultDS().getDatabaseName();
        String username = DBParams.getWithDefaultDS().getUsername();
        String password = DBParams.getWithDefaultDS().getPassword();
        int port = DBParams.getWithDefaultDS().getPort();
        // The role is SECONDARY, the database path is empty, and the name and credentials are
        // copied from the default data source.
        DBNodeDetails dbNodeDetails = DBNodeDetails.builder().dbName(dbName).dbRole(DBRole.SECONDARY.getRoleId()).dbType(DatabaseType.POSTGRES.getTypeId()).dbPath("").build();
        NodeCredential nodeCredential = NodeCredential.builder().username(username).password(password).build();
        NodeConnectionDetails nodeConnectionDetails = NodeConnectionDetails.builder().secureConnection(Boolean.TRUE).port(port).nodeCredential(nodeCredential).serverId(getDeployServerId()).build();
        DBNode dbNode = DBNode.builder().nodeName("STANDBY-DATABASE").createdTime(currTime).modifiedTime(currTime).serverTypeId(ServerType.DATABASE.getServerId()).dbNodeDetails(dbNodeDetails).isEnabled(Boolean.TRUE).activeStatusCode(ActiveStatus.ACTIVE.getStatusCode()).nodeConnDetails(nodeConnectionDetails).build();
        // Every callback is empty, so the add has no extra before, after, success or failure
        // handling.
        MigrationEntityManager.getDBNodeEntityManager().add(dbNode, new EntityAdditionHandler<Long, DBNode>() {
            @Override
            public void beforeAdd(Collection<DBNode> collection) throws Exception {

            }

            @Override
            public void afterAdd(Set<Long> set) throws Exception {

            }

            @Override
            public void onSuccess(Set<Long> set) {

            }

            @Override
            public void onFail(Exception e) throws Exception {

            }
        });
    }

    @Override
    protected void destroy() throws Exception {

    }

    @Override
    protected Properties getFailOverProps() {
        // Mutates the builder-supplied Properties in place on each call, and makes a gRPC call to
        // the DC for the install path each time; nodeId must already be set.
        failOverProps.put("pc.standby.database.node.id", getNodeId().toString());
        failOverProps.put("peer.postgres.data.path", getPeerClusterInstallPath());
        try {
            failOverProps.put("pc.peer.database.instance.id", getDCServerID().toString());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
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
    protected Map<String, Object> getDeployReqParams() throws Exception {
        // Both PEER_HOST and cluster.primary.host resolve to the DC server's IP, and both ports
        // take the local DBInfo port.
        Map<String, Object> reqParams = super.getDeployReqParams();
        reqParams.put("PEER_HOST" , MigrationUtil.getServerEntityFromId(getDCServerID()).getIp());
        reqParams.put("PEER_PORT" , DBInfo.getInstance().getDBPort());
        reqParams.put("pc.standby.database.node.id" , getNodeId().toString());
        reqParams.put("pc.peer.database.instance.id" , getDCServerID().toString());
        reqParams.put("cluster.primary.port", DBInfo.getInstance().getDBPort());
        reqParams.put("cluster.primary.host", MigrationUtil.getServerEntityFromId(getDCServerID()).getIp());
        return reqParams;
    }

    private String getPeerClusterInstallPath(){
        try {
            return GrpcUtil.unpackAny(processRequest(
                    "get_install_dir",
                    getDCDatabaseChannel()).getRespBodyOrThrow("install_dir"), String.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected GrpcChannel getDCDatabaseChannel() {
        try {
            // Built only on the first call; with node name "Node-2" the endpoint is named
            // "channel_endpoint_Node-2", and it points at the DC server's IP on dcGrpcPort.
            if (dcDatabaseChannel == null) {
                dcDatabaseChannel = GrpcChannel.newChannel(
                        "channel_endpoint_" + getNodeName(),
                        GrpcChannelConfig.builder()
                                .hostAddress(MigrationUtil.getServerEntityFromId(getDCServerID()).getIp())
                                .port(dcGrpcPort)
                                .globalClientInterceptors(
                                        List.of(AgentClientInterceptor.builder()
                                                .accessToken(dcAgentAccessToken)
                                                .build())
                                ).build()
                ).createChannel();
            }
            // Any failure while building the channel, including the DC server lookup, is rethrown
            // as RuntimeException.
            return dcDatabaseChannel;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
