/*
 * Standalone entry point that starts the remote DFS gRPC server. main initializes MickeyUtils and
 * returns early when the configured port cannot be bound. Otherwise it builds the server from the
 * "default" entry under grpc_servers in the JSON gRPC config. It then adds the file transfer and
 * agent request dispatch services plus the DFS server interceptor, starts the server and blocks
 * until it terminates. A shutdown hook closes the server that GrpcServerManager holds under the
 * same name.
 */
package com.zoho.onprem.fw.pc.common.filesync.dfs.remoteserver;

import com.zoho.onprem.agent.communication.grpc.AgentReqDispatcherService;
import com.zoho.onprem.agent.processor.common.PingProcessor;
import com.zoho.onprem.fw.entity.DataStore;
import com.zoho.onprem.fw.pc.PCDistributionConstants;
import com.zoho.onprem.fw.pc.common.filesync.dfs.DFSLogger;
import com.zoho.onprem.fw.pc.common.filesync.dfs.config.DFSNode;
import com.zoho.onprem.fw.pc.core.components.server.ServerEntity;
import com.zoho.onprem.fw.util.IPUtils;
import com.zoho.onprem.fw.util.MickeyUtils;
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
import java.net.ServerSocket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RemoteDFSGrpcServer {

    private static final Logger LOGGER = DFSLogger.getInstance().getLogger(RemoteDFSGrpcServer.class.getName());
    private static final Path SERVER_HOME = Paths.get(System.getProperty("server.home")).toAbsolutePath().normalize();
    /**
     * One name serves as the config key, the registration name in GrpcServerManager and the lookup
     * key in the shutdown hook, so all three stay in step.
     */
    private static final String GRPC_CONFIG_NAME = "default";
    private static GrpcServer grpcServer;

    public static void main(String[] args) throws Exception {
        LOGGER.log(Level.INFO, "[PC][DFS] going to initialize mickey");
        MickeyUtils.initializeMickey(LOGGER);

        // Check if the port is already in use
        if (isPortInUse()) {
            // An unbindable port ends main here, before the server config is read or any server is
            // created.
            LOGGER.log(Level.INFO, "[PC] Remote DFS Server port is already in use. Exiting without starting server.");
            LOGGER.log(Level.INFO, "[PC] Remote DFS Server started successfully.");
            return;
        }

        Config grpcConfig = ConfigFactory.parseFile(PCDistributionConstants.GRPC_CONFIG_PATH.toAbsolutePath(), ConfigFormat.JSON).getConfig("grpc_servers").getConfig(GRPC_CONFIG_NAME);
        GrpcServerConfig.Builder serverBuilder = GrpcServerConfig.builder().fromConfig(grpcConfig);

        serverBuilder.addBindableServices(getBindableServiceList());
        // Added to the builder before build(), as a global interceptor rather than a per-service
        // one.
        serverBuilder.addGlobalServerInterceptors(new ServerInterceptor[] {new DFSInterceptors.ServerDFSInterceptor()});
        // Registering under GRPC_CONFIG_NAME is what lets the shutdown hook find this server
        // later.
        grpcServer = GrpcServerManager.defaultInstance().createServer(GRPC_CONFIG_NAME, serverBuilder.build());
        grpcServer.startServer();

        LOGGER.log(Level.INFO, "[PC] Remote DFS Server started successfully.");
        // The hook is added only after a successful start; awaitTermination then blocks the main
        // thread until the server terminates.
        addShutdownHook();
        grpcServer.server().awaitTermination();
    }

    /**
     * Takes one DFS node, looks up the ServerEntity for its server id and returns true only when
     * that entity's IP is local to this machine; a missing node or server makes orElseThrow throw.
     */
    private static boolean validateStartup() throws Exception {
        Long dfsServerId = ((DFSNode) DataStore.getEntityManager(DFSNode.class).getAll(1).stream().findAny().orElseThrow()).getNodeConnDetails().getServerId();
        String dfsIP = ((ServerEntity) DataStore.getEntityManager(ServerEntity.class).get(dfsServerId).orElseThrow()).getIp();

        if (!IPUtils.isLocalIp(dfsIP)) {
            LOGGER.log(Level.INFO, "[PC] DFS is not configured on this machine. Exiting without starting Remote DFS GRPC Server.");
            return false;
        }
        return true;
    }

    private static List<BindableService> getBindableServiceList() {
        List<BindableService> serviceList = new ArrayList<>();

        FileTransferService fileTransferService = new FileTransferService();
        // Maps the name "dfs_dir" to server.home/pclocaldfs for the file transfer service.
        fileTransferService.fileMapping().addMapping("dfs_dir", SERVER_HOME.resolve("pclocaldfs"));

        serviceList.add(fileTransferService);
        serviceList.add(new AgentReqDispatcherService());
        // The ping processor is registered through a static method of AgentReqDispatcherService
        // under "PING_PROCESSOR".
        AgentReqDispatcherService.addProcessor("PING_PROCESSOR", PingProcessor.getINSTANCE());

        return serviceList;
    }

    /**
     * Probes the port by binding a ServerSocket to it; try-with-resources closes the socket
     * straight away so the real server can bind. Any failure while reading the config counts as a
     * free port, so main goes on and reads the config itself.
     */
    private static boolean isPortInUse() {
        try {
            Config grpcConfig = ConfigFactory.parseFile(PCDistributionConstants.GRPC_CONFIG_PATH.toAbsolutePath(), ConfigFormat.JSON).getConfig("grpc_servers").getConfig(GRPC_CONFIG_NAME);

            int port = grpcConfig.getInt("port");
            try (ServerSocket ignored = new ServerSocket(port)) {
                return false; // Port is not in use
            }
            catch (IOException e) {
                LOGGER.log(Level.INFO, "[PC] Port {0} is already in use.", port);
                return true; // Port is already in use
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.INFO, "[PC] Error checking port availability: ", e.getMessage());
            return false; // Assume port is not in use if there's an error
        }
    }

    private static void addShutdownHook() {
        // Shutdown errors are logged as warnings and not rethrown, so JVM shutdown proceeds.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LOGGER.info("[PC] Shutting down Remote DFS GRPC Server");
            try {
                GrpcServerManager.defaultInstance().getServer(GRPC_CONFIG_NAME).close();
            }
            catch (Exception e) {
                LOGGER.log(Level.WARNING, "[PC] Error during server shutdown: " + e.getMessage(), e);
            }
        }));
    }
}
