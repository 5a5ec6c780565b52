/*
 * After a node deployment's tasks succeed, marks this server as a configured child node by
 * rewriting conf/PC/distribution.json under server.home. It then schedules the agent server to
 * shut down five seconds later. The request's DEPLOY_TYPE decides whether the node is flagged for
 * auto-registration with its deploy id or recorded as already registered. startAppServer builds a
 * task that launches the app_ctl run script from an install home's bin directory and then shuts
 * the agent down. Any failure in handleOnSuccess is rethrown as a RuntimeException that wraps the
 * cause.
 */
package com.zoho.onprem.fw.agent.deployment.server.processor;

import com.zoho.onprem.agent.communication.grpc.io.AgentRequest;
import com.zoho.onprem.agent.communication.grpc.io.AgentResponse;
import com.zoho.onprem.agent.deployment.processor.DefaultDeployProcessor;
import com.zoho.onprem.agent.errorcode.AgentErrorCodes;
import com.zoho.onprem.agent.util.GrpcUtil;
import com.zoho.onprem.fw.agent.AgentServer;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeDetails;
import com.zoho.onprem.fw.pc.deployment.DeployStrategy;
import com.zoho.onprem.fw.process.OPCommandExecutor;
import com.zoho.onprem.fw.util.JsonConfig;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.SystemUtils;

public class PCAppNodeDeployProcessor extends DefaultDeployProcessor {
    private static final Logger LOGGER = Logger.getLogger(PCAppNodeDeployProcessor.class.getName());
    private static final PCAppNodeDeployProcessor INSTANCE = new PCAppNodeDeployProcessor();

    /**
     * Resolved once when the class loads, so server.home must be set before this class is first
     * used.
     */
    private static final Path SERVER_HOME = Paths.get(System.getProperty("server.home"));
    @Override
    public void handleBeforeProcess(AgentRequest request) {
        super.handleBeforeProcess(request);
    }

    @Override
    public AgentResponse handleOnSuccess(AgentRequest request, Map<String, Object> taskResultMap) throws Exception {
        try {
            Map<String, Object> reqMap = GrpcUtil.unpackMapOfAnyObject(request.getReqBodyMap(), Object.class);
            // A missing DEPLOY_ID gives -1. Values are turned into text before parsing, so both
            // 42L and "42" give 42.
            long deployId = Long.parseLong(String.valueOf(reqMap.getOrDefault("DEPLOY_ID", "-1")));
            // DEPLOY_TYPE is required: a missing key becomes the text "null", which throws
            // NumberFormatException and ends in the RuntimeException below.
            int deployType = Integer.parseInt(String.valueOf(reqMap.get("DEPLOY_TYPE")));

            String distributionJsonPath = SERVER_HOME.resolve(Paths.get("conf", "PC", "distribution.json")).toString();
            JsonConfig config = JsonConfig.builder().filePath(distributionJsonPath).build();
            config.loadFromFile();
            // Keys are slash-separated paths into the JSON tree, and every value is stored as a
            // string, including booleans and numbers.
            Map<String, String> jsonUpdateList = new HashMap<>();
            jsonUpdateList.put("/node/deployment/is_configured", Boolean.TRUE.toString());
            jsonUpdateList.put("/node/deployment/is_distributed", Boolean.TRUE.toString());
            jsonUpdateList.put("/node/node_role", String.valueOf(PCAppNodeDetails.AppRole.CHILD.getType()));
            // Auto-registration leaves the node unregistered and records the deploy id and
            // deployed flag; any other type marks the node registered directly.
            if (deployType == DeployStrategy.DeployType.DEPLOY_AND_AUTOREGISTER.getType()) {
                jsonUpdateList.put("/node/deployment/is_registered", Boolean.FALSE.toString());
                jsonUpdateList.put("/node/deployment/is_autoregister", Boolean.TRUE.toString());
                jsonUpdateList.put("/node/deployment/deploy_id", Long.toString(deployId));
                jsonUpdateList.put("/node/deployment/is_deployed", Boolean.TRUE.toString());
            } else {
                jsonUpdateList.put("/node/deployment/is_registered", Boolean.TRUE.toString());
            }
            config.updateJsonNodeAndWriteToFile(jsonUpdateList);
            // The delay lets this method build and return the success response before shutdown
            // begins.
            Executors.newScheduledThreadPool(1).schedule(AgentServer::shutdownServer, 5L, TimeUnit.SECONDS);
            LOGGER.log(Level.INFO, "[PC] Child server configured successfully. Please restart the server");
            return AgentResponse.newBuilder().putRespBody("status", GrpcUtil.packAsAny("success")).build();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The agent shuts down right after startNode hands the script to the async executor, not when
     * the app server stops.
     */
    private Runnable startAppServer(Path installHome) {
        return () -> {
            startNode(installHome);
            AgentServer.shutdownServer();
        };
    }

    private void startNode(Path installHome) {
        try {
            String scriptBinDir = installHome.resolve(Paths.get("bin")).toString();
            // On Windows, cmd changes into bin and uses start to run app_ctl.bat. Elsewhere, bash
            // receives the directory as $1 ("bash" fills $0), so a path with spaces stays intact,
            // and nohup, & and disown detach app_ctl.sh from the shell.
            List<String> commandList = Arrays.asList(
                    (SystemUtils.IS_OS_WINDOWS)
                            ? new String[]{"C:\\Windows\\System32\\cmd.exe", "/c", "cd " + scriptBinDir + " &&  start \b app_ctl.bat run"}
                            : new String[]{"/bin/bash", "-c", "cd \"$1\" && nohup sh app_ctl.sh run & disown ", "bash", scriptBinDir});
            OPCommandExecutor.getLocalCmdExecutor().executeCMDAsync(commandList, OPCommandExecutor.getDefaultProcessHandler(LOGGER));
        } catch (Exception ex) {
            // Any launch failure is rethrown as the UNABLE_TO_START_THE_APP_SERVER agent error,
            // carrying the cause.
            throw AgentErrorCodes.UNABLE_TO_START_THE_APP_SERVER.getRuntimeError(ex);
        }
    }

    private PCAppNodeDeployProcessor() {
    }

    public static PCAppNodeDeployProcessor getINSTANCE() {
        return INSTANCE;
    }
}
