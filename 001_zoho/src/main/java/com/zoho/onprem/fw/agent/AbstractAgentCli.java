/*
 * Starts a gRPC agent server whose services, request processors and startup hooks come from
 * subclasses, through the single entry point startGRPCAgent. It first runs init, which loads the
 * properties file under server.home/conf/PC, generates a master key file once and encrypts the
 * stored access token in place. It then builds the server from the JSON config at getPcGlobalPath
 * and registers the services and interceptor. It runs beforeStartupTasks, starts the server,
 * registers processors, runs afterStartupTasks and installs a shutdown hook, then blocks until the
 * server terminates.
 */
package com.zoho.onprem.fw.agent;

import com.zoho.onprem.agent.communication.AgentRequestProcessor;
import com.zoho.onprem.agent.communication.grpc.AgentReqDispatcherService;
import com.zoho.onprem.agent.communication.grpc.io.AgentRequest;
import com.zoho.onprem.agent.communication.grpc.io.AgentResponse;
import com.zoho.onprem.agent.ear.AgentEnDecryptUtil;
import com.zoho.onprem.fw.agent.interceptor.AgentServerInterceptor;
import com.zoho.onprem.fw.customlogger.ConsoleOut;
import com.zoho.onprem.fw.customlogger.PCLogger;
import com.zoho.onprem.fw.pc.PCDistributionConstants;
import com.zoho.toolkit.conf.Config;
import com.zoho.toolkit.conf.ConfigFactory;
import com.zoho.toolkit.conf.ConfigFormat;
import com.zoho.toolkit.grpc.commons.server.GrpcServer;
import com.zoho.toolkit.grpc.commons.server.GrpcServerConfig;
import com.zoho.toolkit.grpc.commons.server.GrpcServerManager;

import io.grpc.BindableService;
import io.grpc.ServerInterceptor;

import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractAgentCli {

    /**
     * Assigned when startGRPCAgent creates the server; it is static, so every instance shares it.
     */
    private static GrpcServer grpcServer = null;
    /**
     * The server.home system property must be set before this class loads, since Paths.get rejects
     * a null value.
     */
    private static final Path SERVER_HOME = Paths.get(System.getProperty("server.home"));

    /**
     * Properties file that init reads and rewrites; it is separate from the JSON file returned by
     * getPcGlobalPath, which holds the gRPC server settings.
     */
    Path pcGlobalPath = SERVER_HOME.resolve("conf").resolve("PC").resolve("pc_global.properties");
    Properties pcGlobalProperties = new Properties();

    public static final String ACCESS_TOKEN_KEY = "pc.agent.access_token";
    public static final String IS_ACCESS_TOKEN_ENCRYPTED_KEY = "pc.agent.access.token.is.encrypted";
    public static final String MASTER_KEY_GENERATED_FLAG = "is.master.key.file.generated";

    protected static void printConsole(String format, Object... args) {
        ConsoleOut.printf(format, args);
    }

    /**
     * Blocks the calling thread until the server terminates; an exception from init or config
     * parsing propagates before any server is created.
     */
    protected final void startGRPCAgent() throws Exception {

        init(); //initialise agent

        Config grpcConfig = ConfigFactory.parseFile(getPcGlobalPath(), ConfigFormat.JSON);
        // Selects grpc_servers.<configName>, e.g. grpc_servers.default under the default name; the
        // port logged below is read from this sub-config.
        grpcConfig = grpcConfig.getConfig("grpc_servers").getConfig(this.getConfigName());

        GrpcServerConfig.Builder serverBuilder = GrpcServerConfig.builder().fromConfig(grpcConfig);

        serverBuilder.addBindableServices(getBindableServiceList());

        // Added unconditionally, so every call to any bound service passes through this
        // interceptor.
        serverBuilder.addGlobalServerInterceptors(new ServerInterceptor[]{AgentServerInterceptor.getINSTANCE()});
        grpcServer = GrpcServerManager.defaultInstance().createServer(this.getConfigName(), serverBuilder.build());

        beforeStartupTasks();
        grpcServer.startServer();

        getProcessorMap().forEach(AgentReqDispatcherService::addProcessor);

        afterStartupTasks();

        // The hook is registered only after startup succeeds, so an earlier failure leaves no hook
        // to close the server.
        addShutdownHook();

        printConsole("Agent GRPC Server started, listening on port :: %d", grpcConfig.getInt("port"));
        getLogger().log(Level.INFO, "[AGENT] AGENT Server started, listening on port :: {0}", grpcConfig.getInt("port") );

        grpcServer.server().awaitTermination();

    }

    /**
     * Without the access token key it returns before writing, so neither master key generation nor
     * encryption runs; once both flags read "true" in the file, later runs only write the same
     * values back.
     */
    private void init() throws Exception {

        try (FileReader reader = new FileReader(pcGlobalPath.toFile())) {
            pcGlobalProperties.load(reader);
        }

        if (!pcGlobalProperties.containsKey(ACCESS_TOKEN_KEY)) {
            printConsole("Access Token Not Found");
            return;
        }

        // An absent flag defaults to "false" and triggers generation; any other value, not only
        // "true", skips it.
        if (pcGlobalProperties.getProperty(MASTER_KEY_GENERATED_FLAG, "false").equals("false")) {
            AgentEnDecryptUtil.generateMasterKeyFile(AgentEnDecryptUtil.MASTER_KEY_FILE_PATH);
            pcGlobalProperties.put(MASTER_KEY_GENERATED_FLAG, "true");
        }

        // Only the exact string "true" skips encryption, so an absent or differently spelled flag
        // makes the stored token be encrypted again.
        if (!pcGlobalProperties.getOrDefault(IS_ACCESS_TOKEN_ENCRYPTED_KEY, "false").equals("true")) {
            pcGlobalProperties.put(ACCESS_TOKEN_KEY, AgentEnDecryptUtil.encrypt(pcGlobalProperties.getProperty(ACCESS_TOKEN_KEY)));
            pcGlobalProperties.put(IS_ACCESS_TOKEN_ENCRYPTED_KEY, "true");
        }

        // Overwrites the whole file with every loaded property; Properties.store does not keep the
        // original comments or key order.
        try (FileWriter writer = new FileWriter(pcGlobalPath.toFile())) {
            pcGlobalProperties.store(writer, "Failover configuration - updated by DBFailOverUtil");
        }
    }

    /**
     * The hook looks the server up by getConfigName rather than using the static field, so an
     * overriding getConfigName must return the same name at shutdown as at creation.
     */
    private void addShutdownHook() {
        Runtime.getRuntime().addShutdownHook(
                new Thread(() -> {
                    this.getLogger().info("[AGENT] Shutting down AGENT GRPC Server");
                    GrpcServerManager.defaultInstance().getServer(this.getConfigName()).close();
                })
        );
    }

    /**
     * The default makes GRPC_CONFIG_PATH absolute against the working directory when it is
     * relative.
     */
    protected Path getPcGlobalPath() {
        return PCDistributionConstants.GRPC_CONFIG_PATH.toAbsolutePath();
    }

    /**
     * Used both as the key under grpc_servers and as the name the server is registered under in
     * GrpcServerManager.
     */
    protected String getConfigName() {
        return "default";
    }

    protected abstract List<BindableService> getBindableServiceList();

    /**
     * Each entry is passed with its key to AgentReqDispatcherService.addProcessor after the server
     * has started.
     */
    protected abstract Map<String, AgentRequestProcessor<AgentRequest, AgentResponse>> getProcessorMap();

    /**
     * Runs after the server is built but before it starts listening.
     */
    protected abstract void beforeStartupTasks();

    /**
     * Runs after processors are registered and before the shutdown hook is added.
     */
    protected abstract void afterStartupTasks();

    protected abstract Logger getLogger();

    /**
     * Returns null unless a subclass overrides it.
     */
    protected PCLogger getPCLogger()
    {
        return null;
    }
}
