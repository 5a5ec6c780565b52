/*
 * Standalone entry point that starts a gRPC agent server without the AbstractAgentCli base. main
 * initialises AgentAuthManager and reads grpc_servers.default from the JSON config at
 * GRPC_CONFIG_PATH. It binds file transfer, app-node control and request-dispatch services.
 * Standalone mode decides whether the server interceptor is added, whether the database deploy
 * processor is registered and whether the app server port is logged. After startup it registers
 * processors by name on AgentReqDispatcherService, adds a shutdown hook and blocks until
 * termination.
 */
package com.zoho.onprem.fw.agent;

import com.zoho.onprem.agent.communication.grpc.AgentReqDispatcherService;
import com.zoho.onprem.agent.deployment.processor.DefaultDeployProcessor;
import com.zoho.onprem.agent.processor.common.PingProcessor;
import com.zoho.onprem.agent.processor.common.PortValidator;
import com.zoho.onprem.agent.processor.remotefile.DefaultRemoteFileProcessor;
import com.zoho.onprem.agent.processor.systeminfo.SystemInfoProcessor;
import com.zoho.onprem.agent.util.AgentCommonsUtils;
import com.zoho.onprem.fw.agent.auth.AgentAuthManager;
import com.zoho.onprem.fw.agent.deployment.server.interceptor.AgentServerInterceptor;
import com.zoho.onprem.fw.agent.deployment.server.processor.PCAppNodeDeployProcessor;
import com.zoho.onprem.fw.agent.deployment.server.processor.PCDatabaseDeployProcessor;
import com.zoho.onprem.fw.agent.deployment.server.processor.sharedfolder.PCDFSDeployProcessor;
import com.zoho.onprem.fw.agent.nodecontroller.appserver.AppNodeControllerService;
import com.zoho.onprem.fw.pc.PCDistributionConstants;
import com.zoho.toolkit.conf.Config;
import com.zoho.toolkit.conf.ConfigFactory;
import com.zoho.toolkit.conf.ConfigFormat;
import com.zoho.toolkit.grpc.commons.server.GrpcServer;
import com.zoho.toolkit.grpc.commons.server.GrpcServerConfig;
import com.zoho.toolkit.grpc.commons.server.GrpcServerManager;
import com.zoho.toolkit.grpc.filesync.FileTransferService;

import io.grpc.BindableService;
import io.grpc.ServerInterceptor;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.SAXException;

public class AgentServer
{
    private static final Logger LOGGER = Logger.getLogger(AgentServer.class.getName());
    private static final Path SERVER_HOME = Paths.get(System.getProperty("server.home"));
    /**
     * Made absolute against the working directory when the configured path is relative.
     */
    private static Path grpcConfigPath = PCDistributionConstants.GRPC_CONFIG_PATH.toAbsolutePath();
    private static final String GRPC_CONFIG_NAME = "default";

    /**
     * Assigned in main; shutdownServer does nothing while it is still null.
     */
    private static GrpcServer grpcServer = null;

    public static void main(String[] args) throws InterruptedException, IOException, SAXException
    {
        // Initialised before any of the isStandaloneMode checks below.
        AgentAuthManager.getInstance().initialize();

        Config grpcConfig = ConfigFactory.parseFile(grpcConfigPath, ConfigFormat.JSON);
        grpcConfig = grpcConfig.getConfig("grpc_servers").getConfig(GRPC_CONFIG_NAME);

        GrpcServerConfig.Builder serverBuilder = GrpcServerConfig.builder().fromConfig(grpcConfig);

        serverBuilder.addBindableServices(getBindableServiceList());
        // In standalone mode every call goes through the interceptor; otherwise no global
        // interceptor is installed.
        if(AgentAuthManager.getInstance().isStandaloneMode())
        {
            serverBuilder.addGlobalServerInterceptors(new ServerInterceptor[]{AgentServerInterceptor.getINSTANCE()});
        }
        grpcServer = GrpcServerManager.defaultInstance().createServer(GRPC_CONFIG_NAME, serverBuilder.build());

        grpcServer.startServer();

        LOGGER.log(Level.INFO, "[AGENT] AGENT Server started, listening on port :: {0}", grpcConfig.getInt("port"));

        // Outside standalone mode, logs the https port read from conf/server.xml so the same port
        // can be entered during configuration.
        if(!AgentAuthManager.getInstance().isStandaloneMode())
        {
            LOGGER.log(Level.INFO, "[AGENT] App Server Port : {0}. Please provide the same port while configuration.",  AgentCommonsUtils.getPropertyFromServerXMLFile("port","https",SERVER_HOME.resolve(Paths.get("conf", "server.xml")).toString()));
        }

        // Called after startServer, so processors are added while the dispatcher service is
        // already bound and listening.
        addRequestProcessors();

        // The hook closes the server found by GRPC_CONFIG_NAME, the same name used at
        // createServer.
        addShutdownHook();

        // Keeps main alive until the server terminates, e.g. after shutdownServer calls shutdown.
        grpcServer.server().awaitTermination();
    }

    private static void addShutdownHook()
    {
        Runtime.getRuntime().addShutdownHook(
            new Thread(() ->
                {
                    LOGGER.info("[AGENT] Shutting down AGENT GRPC Server");
                    GrpcServerManager.defaultInstance().getServer(GRPC_CONFIG_NAME).close();
                }
            )
        );
    }

    private static List<BindableService> getBindableServiceList()
    {
        List<BindableService> serviceList = new ArrayList<>();

        FileTransferService fileTransferService = new FileTransferService();
        // Exposes server.home to FileTransferService under the name base_dir; no dfs_dir mapping
        // is added here, unlike DefaultAgentCli.
        fileTransferService.fileMapping().addMapping("base_dir",SERVER_HOME);  //NO I18n
        serviceList.add(fileTransferService);

        serviceList.add(new AppNodeControllerService());
        // Bound here; the processors it dispatches to are added later by addRequestProcessors.
        serviceList.add(new AgentReqDispatcherService());

        return serviceList;
    }

    private static void addRequestProcessors()
    {
        // DATABASE_DEPLOY_PROCESSOR is registered only in standalone mode, while the seven
        // processors below are registered in both modes.
        if(AgentAuthManager.getInstance().isStandaloneMode())
        {
            AgentReqDispatcherService.addProcessor("DATABASE_DEPLOY_PROCESSOR",PCDatabaseDeployProcessor.getINSTANCE());
        }
        AgentReqDispatcherService.addProcessor("DEFAULT_DEPLOY_PROCESSOR", DefaultDeployProcessor.getINSTANCE());
        AgentReqDispatcherService.addProcessor("APP_NODE_DEPLOY_PROCESSOR",PCAppNodeDeployProcessor.getINSTANCE());
        AgentReqDispatcherService.addProcessor("DFS_DEPLOY_PROCESSOR",PCDFSDeployProcessor.getINSTANCE());
        AgentReqDispatcherService.addProcessor("REMOTE_FILE_PROCESSOR", DefaultRemoteFileProcessor.getINSTANCE());
        AgentReqDispatcherService.addProcessor("SYSTEM_INFO_PROCESSOR", SystemInfoProcessor.getINSTANCE());
        AgentReqDispatcherService.addProcessor("PORT_VALIDATOR", PortValidator.getINSTANCE());
        AgentReqDispatcherService.addProcessor("PING_PROCESSOR", PingProcessor.getINSTANCE());

    }

    /**
     * Calls io.grpc graceful shutdown on the static server, which releases the awaitTermination
     * wait in main once it terminates.
     */
    public static void shutdownServer()
    {
        if( AgentServer.grpcServer != null )
        {
            LOGGER.info("[AGENT] Shutting down AGENT GRPC Server");
            AgentServer.grpcServer.server().shutdown();
        }
    }
}
