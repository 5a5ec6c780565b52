/*
 * Processor that starts or stops the app node by running the app_ctl script in the bin folder
 * under server home, chosen by the request's action entry. The script is launched asynchronously,
 * so status "true" is returned without waiting for it. Unknown actions and any exception become a
 * response with status "false" and an error text instead of a thrown error.
 */
package com.zoho.onprem.fw.agent.nodecontroller.server;

import com.zoho.onprem.agent.communication.AgentRequestProcessor;
import com.zoho.onprem.agent.communication.grpc.io.AgentRequest;
import com.zoho.onprem.agent.communication.grpc.io.AgentResponse;
import com.zoho.onprem.agent.util.GrpcUtil;
import com.zoho.onprem.fw.process.OPCommandExecutor;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.lang3.SystemUtils;

/**
 * AgentNodeController is the processor class to handle the node controller related requests' received from the grpc server
 */
public class AgentNodeController implements AgentRequestProcessor<AgentRequest, AgentResponse> {
    private static final Path SERVER_HOME = Paths.get(System.getProperty("server.home"));

    private static final Logger LOGGER = Logger.getLogger(AgentNodeController.class.getName());

    @Override
    public AgentResponse processRequest(AgentRequest request) throws Exception {
        try {
            // getReqBodyOrThrow fails when the action entry is absent; that failure lands in the
            // catch below and is returned as an error response.
            String nodeAction = (String) GrpcUtil.unpackAny(request.getReqBodyOrThrow("action"), String.class);
            switch (nodeAction) {
                case "start":
                    return startNode(SERVER_HOME);
                case "stop":
                    return stopNode(SERVER_HOME);
                default:
                    return AgentResponse.newBuilder().putRespBody("error", GrpcUtil.packAsAny("Invalid node control action specified")).putRespBody("status", GrpcUtil.packAsAny("false")).build();
            }
        } catch (Exception ex) {
            // Any failure, including a missing action or a failed launch, is reported here instead
            // of propagating to the caller.
            return AgentResponse.newBuilder().putRespBody("error", GrpcUtil.packAsAny(ex.getMessage())).putRespBody("status", GrpcUtil.packAsAny("false")).build();
        }
    }

    private AgentResponse startNode(Path installHome) throws Exception {
        String sourceBinLocation = installHome.resolve(Paths.get("bin")).toString();
        // On Unix the bin path is passed as positional argument $1, with "bash" as $0, so the
        // quoted "$1" in the script keeps spaces in the path intact. On Windows the path is joined
        // directly into the cmd string.
        List<String> cmdArgs = Arrays.asList(SystemUtils.IS_OS_WINDOWS ? new String[]{"C:\\Windows\\System32\\cmd.exe", "/c", "cd " + sourceBinLocation + " &&  app_ctl.bat run"} : new String[]{"/bin/bash", "-c", "cd \"$1\" && sh app_ctl.sh run ", "bash", sourceBinLocation});
        OPCommandExecutor.getLocalCmdExecutor().executeCMDAsync(cmdArgs, OPCommandExecutor.getDefaultProcessHandler(LOGGER));
        return AgentResponse.newBuilder().putRespBody("status", GrpcUtil.packAsAny("true")).build();
    }

    private AgentResponse stopNode(Path installHome) throws Exception {
        String sourceBinLocation = installHome.resolve(Paths.get("bin")).toString();
        // Same command shape as startNode, with shutdown in place of run.
        List<String> cmdArgs = Arrays.asList(SystemUtils.IS_OS_WINDOWS ? new String[]{"C:\\Windows\\System32\\cmd.exe", "/c", "cd " + sourceBinLocation + " &&  app_ctl.bat shutdown"} : new String[]{"/bin/bash", "-c", "cd \"$1\" && sh app_ctl.sh shutdown ", "bash", sourceBinLocation});
        OPCommandExecutor.getLocalCmdExecutor().executeCMDAsync(cmdArgs, OPCommandExecutor.getDefaultProcessHandler(LOGGER));
        return AgentResponse.newBuilder().putRespBody("status", GrpcUtil.packAsAny("true")).build();
    }
}
