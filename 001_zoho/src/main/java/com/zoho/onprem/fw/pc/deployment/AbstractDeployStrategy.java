/*
 * Deploys a node onto a remote machine through its agent over a gRPC channel. deploy fixes the
 * order of steps. First a local validator checks the new node against stored nodes. Next, validate
 * checks the remote OS, clock and distribution flags, and the preInit hook runs. Key files and
 * then subclass files are transferred. Finally, either the deployment runs directly or a
 * deployment record is added whose after-add callback runs it. All remote calls share one lazily
 * created channel, which deploy closes when it finishes or fails. Subclasses provide the node, the
 * tasks, the processor name and the validator.
 */
package com.zoho.onprem.fw.pc.deployment;

import com.zoho.onprem.agent.communication.grpc.client.AgentReqDispatcherUtil;
import com.zoho.onprem.agent.deployment.client.AgentDeployManager;
import com.zoho.onprem.agent.errorcode.AgentException;
import com.zoho.onprem.agent.errorcode.AgentRuntimeException;
import com.zoho.onprem.agent.processor.remotefile.RemoteFileType;
import com.zoho.onprem.agent.tasks.TaskContext;
import com.zoho.onprem.fw.entity.handler.EntityAdditionHandler;
import com.zoho.onprem.fw.errorcode.impl.CommonErrorCodes;
import com.zoho.onprem.fw.filesync.interfaces.FileSyncInfo;
import com.zoho.onprem.fw.pc.common.errorcode.PCException;
import com.zoho.onprem.fw.pc.common.errorcode.PCRuntimeException;
import com.zoho.onprem.fw.pc.common.errorcode.impl.PCCommonErrorCodes;
import com.zoho.onprem.fw.pc.common.filesync.PCGrpcFileTransfer;
import com.zoho.onprem.fw.pc.core.components.general.config.PCDefaultAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.components.multiapp.errorcode.AppErrorCodes;
import com.zoho.onprem.fw.pc.core.components.server.PCServerAPI;
import com.zoho.onprem.fw.pc.core.components.server.ServerEntity;
import com.zoho.onprem.fw.pc.core.leaderservice.LeaderElectionUtils;
import com.zoho.onprem.fw.pc.deployment.entity.PCAppNodeDeploymentConfigManager;
import com.zoho.onprem.fw.pc.deployment.entity.PCAppNodeDeploymentDetails;
import com.zoho.onprem.fw.pc.deployment.handler.DeploymentHandler;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;
import com.zoho.toolkit.grpc.commons.client.GrpcChannelConfig;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.apache.commons.lang3.SystemUtils;

public abstract class AbstractDeployStrategy<Node extends PCDefaultAppNode> implements DeployStrategy {

    /**
     * Built on the first getChannel call and reused by every remote call in the same deploy run;
     * deploy closes it in its finally block.
     */
    private GrpcChannel grpcChannel = null;

    private static final Logger LOGGER = Logger.getLogger(AbstractDeployStrategy.class.getName());

    public static final Path SERVER_HOME = Paths.get(System.getProperty("server.home"));

    /**
     * This hook runs after both validations and before any file transfer.
     */
    protected void preInit() throws Exception { }

    /**
     * The remote OS family must match the local one. For example, a Linux server with a remote
     * osType of "Windows 10" lowercases it to "windows 10", matches no branch and raises
     * UNKNOWN_OS_TYPE_ERROR. The remote systemTime is parsed as a long and must be within the
     * leader threshold. The remote conf/PC/distribution.json must not flag the node as deployed or
     * deleted; missing flags default to "false".
     */
    @Override
    public void validate() throws Exception {
        Properties systemInfo = AgentReqDispatcherUtil.getINSTANCE().getSystemInfo(getChannel());
        String remoteOS = systemInfo.getProperty("osType").toLowerCase();
        if(!(SystemUtils.IS_OS_LINUX && remoteOS.contains("linux") || (SystemUtils.IS_OS_WINDOWS && remoteOS.contains("windows")) || (SystemUtils.IS_OS_MAC && remoteOS.contains("mac")))){
            throw PCCommonErrorCodes.UNKNOWN_OS_TYPE_ERROR.getRuntimeError("Invalid OS selected");
        }

        if(!LeaderElectionUtils.INSTANCE().isWithinThreshold(Long.parseLong(systemInfo.getProperty("systemTime")))){
            throw PCCommonErrorCodes.SYSTEM_MACHINE_TIME_DOES_NOT_MATCH_WITH_DB_TIME.getRuntimeError("System machine time does not match with DB time");
        }

        Properties remoteDistJson = AgentReqDispatcherUtil.getINSTANCE().getRemoteFileConfig(RemoteFileType.JSON, Paths.get("conf","PC","distribution.json").toString(), getChannel());
        if(remoteDistJson.getProperty("node.deployment.is_deployed","false").equals("true")){
            throw AppErrorCodes.APP_SERVER_NODE_ALREADY_DEPLOYED.getRuntimeError("Server already deployed");
        }
        if(remoteDistJson.getProperty("node.deployment.is_deleted","false").equals("true")){
            throw PCCommonErrorCodes.UNABLE_TO_DEPLOY_A_DELETED_NODE.getRuntimeError("Node already deleted");
        }
    }

    /**
     * Sends each entry in list order over the shared channel, passing an empty string as the
     * second argument.
     */
    private void transferMigrationFiles(List<FileSyncInfo> fileSyncInfoList) {
        fileSyncInfoList.forEach(fileSyncInfo -> {
            PCGrpcFileTransfer.getInstance().transferToNode(fileSyncInfo, "", getChannel());
        });
    }

    /**
     * The ISC key files are always sent before the subclass list. The deploy type chooses between
     * a direct deployment and the record-first auto-register path.
     */
    @Override
    public final void deploy() throws Exception {
        try{
            getDeployValidator().validate(this::getNode);
            validate();
            preInit();

            //transfer isc keys
            transferMigrationFiles(getISCFileTransferList());
            transferMigrationFiles(getFileTransferList());

            if(getNodeRegisterInfo().getDeployType() == DeployType.DEPLOY_AND_AUTOREGISTER){
                deployNodeAsAutoRegister();
            } else {
                deployNode(getParams());
            }
        } finally {
            if(grpcChannel!=null){
                grpcChannel.close();
            }
        }
    }

    /**
     * When the agent reports a status of "failure", the method raises APP_SERVER_DEPLOYMENT_FAILED
     * with the agent's error_message. Agent and PC exceptions propagate without reaching the
     * handler. Any other exception is passed to the handler's onFail and not rethrown here, so the
     * method then returns the response as it stands, which is the empty map if addNode itself
     * threw.
     */
    private Map<String, String> deployNode(Map<String, Object> reqParams) throws Exception{
        Map<String, String> response = new HashMap<>();
        try {
            getHandler().beforeTask();
            // The supplier is evaluated here, at deploy time, and its list is copied into the
            // ArrayList handed to the agent.
            ArrayList<TaskContext> taskContexts = new ArrayList<>(getExecutableTasks().get());
            response = AgentDeployManager.getInstance().addNode(getDeployProcessorName(), reqParams, taskContexts, getChannel());

            if(response.get("status").equals("failure")){
                throw AppErrorCodes.APP_SERVER_DEPLOYMENT_FAILED.getRuntimeError(
                        "Deployment failed with error: "+response.get("error_message"));
            }
            getHandler().afterTask();
        } catch (Exception ex){
            if(ex instanceof AgentException || ex instanceof AgentRuntimeException){
                throw ex;
            } else if(ex instanceof PCException || ex instanceof PCRuntimeException){
                throw ex;
            } else {
                getHandler().onFail(ex);
            }
        }
        return response;
    }

    /**
     * Adds a deployment record with the server id, the server type's id and the YET_TO_REGISTER
     * status. The remote deployment runs inside that addition's afterAdd callback, using a fresh
     * parameter map that also carries the new record id as DEPLOY_ID. onSuccess marks the
     * distribution config as distributed, and onFail rethrows as
     * NODE_AUTO_REGISTER_DEPLOYMENT_FAILED.
     */
    private void deployNodeAsAutoRegister() throws Exception {
        Long serverId = getServerEntity().getId();
        Long serverType = getNodeRegisterInfo().getServerType().getServerId();
        Integer status = PCAppNodeDeploymentDetails.DeployStatus.YET_TO_REGISTER.getStatus();

        PCAppNodeDeploymentConfigManager.getInstance().add(serverId, serverType, status, new EntityAdditionHandler<Long, PCAppNodeDeploymentDetails>() {
            @Override
            public void beforeAdd(Collection<PCAppNodeDeploymentDetails> entities) throws Exception {

            }

            @Override
            public void afterAdd(Set<Long> longs) throws Exception {
                Map<String, Object> reqParams = getParams();
                // Only the first generated id is used; an empty id set makes get() throw
                // NoSuchElementException.
                reqParams.put("DEPLOY_ID", longs.stream().findFirst().get());
                deployNode(reqParams);
            }

            @Override
            public void onSuccess(Set<Long> longs) {
                try{
                    PCAppDistribution.INSTANCE().updateDistributionConfig("/node/deployment/is_distributed", "true");
                } catch (Exception ex){
                    throw CommonErrorCodes.FILE_CONFIG_UPDATE_FAILED.getRuntimeError(ex,
                            "Distribution Config update failed after node Deployment ");
                }
            }

            @Override
            public void onFail(Exception exception) throws Exception {
                throw PCCommonErrorCodes.NODE_AUTO_REGISTER_DEPLOYMENT_FAILED.getError(exception,
                        "Default App node auto register deployment Failed");
            }
        });
    }

    /**
     * The endpoint name is "channel_endpoint_" plus the node name; the host and gRPC port come
     * from the node.
     */
    protected GrpcChannel getChannel(){
        if(grpcChannel==null) {
            this.grpcChannel = GrpcChannel.newChannel("channel_endpoint_" + getNode().getNodeName(),
                    GrpcChannelConfig.builder()
                            .hostAddress(getNode().getHost())
                            .port(getNode().getGrpcEntity().getGrpcPort())
                            .build()
            ).createChannel();
        }
        return this.grpcChannel;
    }

    /**
     * A new map is built on each call, so the DEPLOY_ID added in afterAdd stays out of other
     * callers' maps. DEPLOY_TYPE holds the numeric code, for example 3 for
     * DEPLOY_AND_AUTOREGISTER.
     */
    protected Map<String, Object> getParams() throws Exception {
        Map<String, Object> reqParams = new HashMap<>();
        reqParams.put("DEPLOY_TYPE", getNodeRegisterInfo().getDeployType().getType());

        return reqParams;
    }

    protected DeploymentHandler getHandler() {
        return DeploymentHandler.getDummyHandler();
    }

    public abstract Node getNode();

    /**
     * Reloads the server by the id held on the node's server entity; getOrThrow fails when no such
     * server is stored.
     */
    protected final ServerEntity getServerEntity() throws Exception {
        return PCServerAPI.getINSTANCE().getServerManager().getOrThrow(getNode().getServerEntity().getId());
    }

    protected List<FileSyncInfo> getFileTransferList() {
        return new ArrayList<>();
    }

    /**
     * Both paths are relative and built with the platform separator, for example
     * conf/security-privatekey.xml and ColDB/conf/security-privatekey.xml on Linux.
     */
    protected List<FileSyncInfo> getISCFileTransferList() {
        return List.of(
                FileSyncInfo.getDefaultFileSyncInfo("conf"+File.separator+"security-privatekey.xml"),
                FileSyncInfo.getDefaultFileSyncInfo("ColDB"+File.separator+"conf"+File.separator+"security-privatekey.xml")
        );
    }

    protected abstract Supplier<List<TaskContext>> getExecutableTasks();

    protected abstract String getDeployProcessorName();

    protected abstract DeployValidator<Node> getDeployValidator();
}
