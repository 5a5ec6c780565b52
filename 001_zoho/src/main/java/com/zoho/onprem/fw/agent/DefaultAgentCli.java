/*
 * Runs AbstractAgentCli with a fixed set of services and processors and no extra startup work.
 * main builds an instance and calls startGRPCAgent, which blocks until shutdown. Compared with
 * AgentServer, it adds a dfs_dir mapping, binds no app-node controller service, always registers
 * the database deploy processor and has no APP_NODE_DEPLOY_PROCESSOR.
 */
package com.zoho.onprem.fw.agent;

import com.zoho.onprem.agent.communication.AgentRequestProcessor;
import com.zoho.onprem.agent.communication.grpc.AgentReqDispatcherService;
import com.zoho.onprem.agent.communication.grpc.io.AgentRequest;
import com.zoho.onprem.agent.communication.grpc.io.AgentResponse;
import com.zoho.onprem.agent.deployment.processor.DefaultDeployProcessor;
import com.zoho.onprem.agent.processor.common.PingProcessor;
import com.zoho.onprem.agent.processor.common.PortValidator;
import com.zoho.onprem.agent.processor.remotefile.DefaultRemoteFileProcessor;
import com.zoho.onprem.agent.processor.systeminfo.SystemInfoProcessor;
import com.zoho.onprem.fw.agent.deployment.server.processor.PCDatabaseDeployProcessor;
import com.zoho.onprem.fw.agent.deployment.server.processor.sharedfolder.PCDFSDeployProcessor;
import com.zoho.onprem.fw.customlogger.PCLogger;
import com.zoho.toolkit.grpc.filesync.FileTransferService;

import io.grpc.BindableService;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class DefaultAgentCli extends AbstractAgentCli {

    /**
     * Taken from the shared AgentLogger, so it comes from the single PCLogger configured for
     * logs/agent.log.
     */
    private static final Logger LOGGER = AgentLogger.getInstance().getLogger(DefaultAgentCli.class.getName());
    private static final Path SERVER_HOME = Paths.get(System.getProperty("server.home"));

    public static void main(String[] args) throws Exception {
        DefaultAgentCli agentCli = new DefaultAgentCli();
        agentCli.startGRPCAgent();
    }

    @Override
    protected List<BindableService> getBindableServiceList() {
        List<BindableService> serviceList = new ArrayList<>();

        FileTransferService fileTransferService = new FileTransferService();
        // FileTransferService gets two roots: base_dir is server.home itself and dfs_dir is its
        // pclocaldfs subdirectory, e.g. server.home/pclocaldfs.
        fileTransferService.fileMapping().addMapping("base_dir", SERVER_HOME);  //NO I18n
        fileTransferService.fileMapping().addMapping("dfs_dir", SERVER_HOME.resolve("pclocaldfs"));  //NO I18n
        serviceList.add(fileTransferService);
        serviceList.add(new AgentReqDispatcherService());
        return serviceList;
    }

    @Override
    protected Map<String, AgentRequestProcessor<AgentRequest, AgentResponse>> getProcessorMap() {
        // Map.of builds an immutable map and throws on a null key, a null value or a duplicate
        // key, so a null getINSTANCE result fails startup here. Its iteration order is
        // unspecified, so the seven processors are registered in no fixed order.
        return Map.of(
                "DEFAULT_DEPLOY_PROCESSOR", DefaultDeployProcessor.getINSTANCE(),
                "REMOTE_FILE_PROCESSOR", DefaultRemoteFileProcessor.getINSTANCE(),
                "SYSTEM_INFO_PROCESSOR", SystemInfoProcessor.getINSTANCE(),
                "PING_PROCESSOR", PingProcessor.getINSTANCE(),
                "PORT_VALIDATOR", PortValidator.getINSTANCE(),
                "DATABASE_DEPLOY_PROCESSOR", PCDatabaseDeployProcessor.getINSTANCE(),
                "DFS_DEPLOY_PROCESSOR", PCDFSDeployProcessor.getINSTANCE()
        );
    }

    /**
     * Left empty: nothing runs between building and starting the server.
     */
    @Override
    protected void beforeStartupTasks() {
    }

    /**
     * Left empty: nothing runs between processor registration and the shutdown hook.
     */
    @Override
    protected void afterStartupTasks() {
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    /**
     * Supplies the shared PCLogger instead of the base class's null.
     */
    @Override
    protected PCLogger getPCLogger() {
        return AgentLogger.getInstance().getPCLogger();
    }
}
