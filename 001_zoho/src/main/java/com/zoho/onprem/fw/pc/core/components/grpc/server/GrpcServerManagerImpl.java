package com.zoho.onprem.fw.pc.core.components.grpc.server;

import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.onprem.fw.pc.PCDistributionConstants;
import com.zoho.onprem.fw.pc.common.ear.PCEnDecryptUtil;
import com.zoho.onprem.fw.pc.core.components.grpc.GrpcServiceBundle;
import com.zoho.onprem.fw.pc.core.components.grpc.server.service.GrpcHealthCheckerService;
import com.zoho.onprem.fw.pc.core.components.ssl.PCSslAPI;
import com.zoho.onprem.fw.pc.core.components.ssl.SSLEntity;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.toolkit.conf.Config;
import com.zoho.toolkit.conf.ConfigFactory;
import com.zoho.toolkit.conf.ConfigFormat;
import com.zoho.toolkit.grpc.commons.security.KeyCredential;
import com.zoho.toolkit.grpc.commons.server.GrpcServer;
import com.zoho.toolkit.grpc.commons.server.GrpcServerConfig;

import io.grpc.BindableService;
import io.grpc.ServerInterceptor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * GrpcServerManager class Implementation.
 * Manages grpc servers.
 *
 */
class GrpcServerManagerImpl implements GrpcServerManager {

    // Singleton
    private static final GrpcServerManagerImpl INSTANCE = new GrpcServerManagerImpl();

    private static final Logger LOGGER = Logger.getLogger(GrpcServerManagerImpl.class.getName());

    /**
     * The toolkit manager owns the actual server instances. It is fully qualified because its
     * simple name clashes with this class's interface.
     */
    private final com.zoho.toolkit.grpc.commons.server.GrpcServerManager grpcServerManager = com.zoho.toolkit.grpc.commons.server.GrpcServerManager.defaultInstance();

    @Override
    public void startServer(@Nonnull String serverName, @Nonnull Config grpcServerConfig) {
        // No-op mutator: the server is built only from the given config.
        startGrpcServer(serverName, grpcServerConfig, builder -> {
        });
    }

    /**
     * To create and start GRPC server
     *
     * @param serverName       Name of the server
     * @param grpcServerConfig Config from which the server is to be configured
     * @param mutator          GrpcServerConfig.Builder for mutating to the server configuration
     */
    private void startGrpcServer(@Nonnull String serverName, @Nonnull Config grpcServerConfig, @Nonnull Consumer<GrpcServerConfig.Builder> mutator) {
        // Builder order is config, service bundles, health service, interceptors, SSL, then the
        // mutator. Running the mutator last lets callers add to everything derived from config.
        GrpcServerConfig.Builder builder = GrpcServerConfig.builder().fromConfig(grpcServerConfig);

        Optional<List<GrpcServiceBundle>> optionalList = grpcServerConfig.getInstancesOrEmpty("service_bundles");

        LOGGER.log(Level.INFO, "[PC] Adding grpc services for the GRPC server from configuration.");
        optionalList.ifPresent(listOfServiceBundles -> listOfServiceBundles.forEach(serviceBundle ->
                builder.addBindableServices(serviceBundle.getServices())));

        //Add default Health checker service
        builder.addBindableServices(GrpcHealthCheckerService.INSTANCE());

        //Add configured interceptors
        addServerInterceptors(builder, grpcServerConfig);
        applySSLCredential(builder);
        mutator.accept(builder);

        //Function to create new server for the given configuration
        GrpcServer grpcServer = grpcServerManager.createServer(serverName, builder.build());

        LOGGER.log(Level.INFO, "[PC] GRPC Server created from the configurations, now starting GRPC Server...");
        grpcServer.startServer();
        // Success is only logged when the server started. The server is registered with the health
        // checker either way, and its ping tries a restart.
        if (grpcServer.isStarted()) {
            LOGGER.log(Level.INFO, "[PC] ### Grpc Server started successfully on port :: {0} ### ", grpcServerConfig.getInt("port"));
        }

        // Add mapping
        GrpcServerHealthChecker.INSTANCE().addServer(serverName, grpcServer);
    }

    /**
     * To add gRPC Server Interceptors in the server configurations directly
     *
     * @param builder          Builder of the server configuration
     * @param grpcServerConfig server configuration instance
     */
    private void addServerInterceptors(GrpcServerConfig.Builder builder, Config grpcServerConfig) {

        LOGGER.log(Level.INFO, "[PC] Configuring gRPC Server with gRPC server Interceptors since the use interceptors is true");
        // Entries are instantiated as ServerInterceptor instances. An absent key adds
        // no interceptors.
        Optional<List<ServerInterceptor>> optionalList = grpcServerConfig.getInstancesOrEmpty("global_server_interceptors");
        optionalList.ifPresent(listOfInterceptors -> listOfInterceptors.forEach(builder::addGlobalServerInterceptors));
    }

    private void applySSLCredential(GrpcServerConfig.Builder serverConfigBuilder) {
        // SSL applies only outside a cold start and when pc.grpc.ssl.mode is true. It defaults to
        // false, which leaves the server without a key credential.
        if (!PersistenceInitializer.isColdStart() && PCUtil.getConfig().getBoolean("pc.grpc.ssl.mode", false)) {
            // Checked exceptions from file reads and decryption are rethrown unchecked, which
            // aborts the server start.
            CodeBlockExecutor.runAsUnchecked(() -> {
                LOGGER.log(Level.INFO, "[PC][SSL] Starting GRPC Server with SSL");
                Path certificatePath = PCDistributionConstants.SERVER_HOME.resolve(Paths.get("conf", "PC", "certificate.pem"));
                Path privateKeyPath = PCDistributionConstants.SERVER_HOME.resolve(Paths.get("conf", "PC", "privatekey.pem"));
                // Uses the first stored SSL entity. If none exists, get() throws
                // NoSuchElementException.
                var entity = (SSLEntity) PCSslAPI.INSTANCE().getNonCacheableEntityManager().getAll().stream().findFirst().get();
                String keyStorePass = PCEnDecryptUtil.getDefaultInstance().decrypt(entity.getKeystorePass());
                // Certificate and private key are PEM files under SERVER_HOME/conf/PC. The key is
                // protected by the decrypted keystore password.
                KeyCredential keyCredential = KeyCredential.fromPEM("opefw_server_alias", Files.readAllBytes(certificatePath),
                        Files.readAllBytes(privateKeyPath), keyStorePass.toCharArray());
                serverConfigBuilder.keyCredential(keyCredential);
            });
        }
    }

    @Override
    public void stopServer(@Nonnull String serverName) {
        LOGGER.log(Level.INFO, "[PC] Stopping GRPC Server. Server Name :: {0}", serverName);
        // Closes the toolkit server before removing it from the health checker, so no health check
        // is left holding a closed server.
        grpcServerManager.close(serverName);
        GrpcServerHealthChecker.INSTANCE().removeServer(serverName);
        LOGGER.log(Level.INFO, "[PC] GRPC Server stopped successfully. Server Name :: {0}", serverName);
    }

    /**
     * To add given interceptor as global interceptor it in Grpc server configuration. Restart the server after saving configuration in provided grpc server name.
     *
     * @param serverName       Name of the server
     * @param interceptorClass Interceptor class to be configured as global interceptor
     */
    @Override
    public void addGlobalInterceptorAndRestart(@Nonnull String serverName, @Nonnull Class<? extends ServerInterceptor> interceptorClass) throws Exception {

        // The config lives at <PC conf>/GRPC/grpc_config.json. It is read, modified, written back
        // and reparsed.
        final Path grpcConfigPath = PCUtil.getPCConfPath().resolve("GRPC").resolve("grpc_config.json");

        try (var br = Files.newBufferedReader(grpcConfigPath)) {
            // The array holds only this class. It replaces any existing global_server_interceptors
            // list for the server rather than appending to it.
            var interceptors = new JSONArray();
            interceptors.put(interceptorClass.getName());

            var jk = new JSONTokener(br);
            JSONObject grpcConfigJson = new JSONObject(jk);
            // Throws JSONException if grpc_servers or the named server entry is missing. In that
            // case nothing is written and the running server is untouched.
            grpcConfigJson.getJSONObject("grpc_servers").getJSONObject(serverName).put("global_server_interceptors", interceptors);
            br.close();

            // Write config.
            Files.write(grpcConfigPath, grpcConfigJson.toString(2).getBytes(StandardCharsets.UTF_8), StandardOpenOption.TRUNCATE_EXISTING);

            // Stop server.
            stopServer(serverName);

            // Start server.
            Config grpcConfig = ConfigFactory.parseFile(grpcConfigPath, ConfigFormat.JSON);
            Config grpcDefaultServerConfig = grpcConfig.getConfig("grpc_servers").getConfig(serverName);
            startServer(serverName, grpcDefaultServerConfig);
            LOGGER.log(Level.INFO, "[PC] GRPC global interceptor configured for the server. Server Name :: {0}", serverName);
        }
    }

    /**
     * Adds the given service lists to the server and starts the server. The
     * added services becomes the part of the server for further executions
     *
     * @param serverName - name of the server
     * @param services - list of BindableServices
     */
    @Override
    public void addServicesAndRestart(@Nonnull String serverName, @Nonnull List<BindableService> services) throws Exception {
        // The config is read before stopServer closes the server. Throws IllegalStateException if
        // the server holds no Config.
        Config serverConfig = (Config) grpcServerManager.getServer(serverName).serverConfig()
                .config().orElseThrow(() -> new IllegalStateException("No server config found for server :: " + serverName));
        stopServer(serverName);
        // The extra services are applied through the mutator and are not saved to
        // grpc_config.json.
        startGrpcServer(serverName, serverConfig, builder -> builder.addBindableServices(services));
        LOGGER.log(Level.INFO, "[PC] GRPC Server restarted after new services inclusion, server name :: {0}", new Object[]{serverName});
    }

    @Override
    public void stopServers() {
        // Stops each server known to the toolkit manager, one name at a time.
        grpcServerManager.serverNames().forEach(this::stopServer);
    }

    /**
     * Private constructor: use INSTANCE() or GrpcServerManager.getInstance().
     */
    private GrpcServerManagerImpl() {
    }

    public static GrpcServerManagerImpl INSTANCE() {
        return INSTANCE;
    }
}
