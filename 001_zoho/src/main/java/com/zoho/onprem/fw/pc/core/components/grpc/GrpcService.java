package com.zoho.onprem.fw.pc.core.components.grpc;

import com.adventnet.tools.prevalent.ConsoleOut;
import com.zoho.onprem.fw.pc.common.component.task.monitor.HealthCheckable;
import com.zoho.onprem.fw.pc.common.component.task.monitor.HealthChecker;
import com.zoho.onprem.fw.pc.core.components.general.service.MonitoredService;
import com.zoho.onprem.fw.pc.core.components.grpc.client.GrpcConnectivityMonitor;
import com.zoho.onprem.fw.pc.core.components.grpc.server.GrpcServerHealthChecker;
import com.zoho.toolkit.conf.Config;

import java.io.UncheckedIOException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * Manages the lifecycle of gRPC servers and client channels.
 *
 * This class starts the configured gRPC servers during the initialization phase.
 * It also handles the shutdown process for all servers and channels.
 *
 * @see HealthChecker
 * @see HealthCheckable
 */
public class GrpcService extends MonitoredService<HealthCheckable> {

    private static final Logger LOGGER = Logger.getLogger(GrpcService.class.getName());

    /**
     * Initializes gRPC servers based on the provided configuration.
     */
    @Override
    public void doInitialize(Config config) {
        // Each key under "grpc_servers" names a server whose sub-config is passed to the server
        // manager. An exception from one server stops the remaining ones from being started.
        Config grpcServersConfig = config.getConfig("grpc_servers");
        grpcServersConfig.getKeys().forEach(serverName -> startServer(serverName, grpcServersConfig));
    }

    /**
     * Starts a single gRPC server.
     */
    private void startServer(String serverName, Config grpcServersConfig) {
        Config grpcServerConfig = grpcServersConfig.getConfig(serverName);
        try {
            PCGrpcAPI.INSTANCE().getServerManager()
                    .startServer(serverName, grpcServerConfig);
        } catch (UncheckedIOException exception) {
            Throwable cause = exception.getCause();
            // On a bind failure the port is printed to the console for the operator. The exception
            // is still rethrown so initialization fails.
            if (cause != null && cause.getMessage().contains("Failed to bind to address")) {
                String port = extractPort(cause.getMessage());
                ConsoleOut.print("Error: The server could not start because port " + port + " is already in use.");
            }
            throw exception;
        }
    }

    /**
     * Extracts the port number from the error message.
     */
    private String extractPort(String errorMessage) {
        Pattern pattern = Pattern.compile("Failed to bind to address .*:(\\d+)");
        Matcher matcher = pattern.matcher(errorMessage);
        if (matcher.find()) {
            return matcher.group(1);
        }
        // Keeps the console message readable when the message format differs.
        return "unknown"; // Default value if no match is found
    }

    /**
     * Closes all gRPC client channels and shuts down all servers.
     */
    @Override
    public void destroy() {
        LOGGER.log(Level.INFO, "[PC] Closing all GRPC channels");
        // Client channels are closed before servers are stopped.
        PCGrpcAPI.INSTANCE().getChannelManager().closeAllChannels();
        LOGGER.log(Level.INFO, "[PC] Stopping all GRPC servers");
        PCGrpcAPI.INSTANCE().getServerManager().stopServers();
        LOGGER.log(Level.INFO, "[PC] ## GRPC Service DESTROYED ##");
    }

    /**
     * Provides a set of health checkers for gRPC connectivity and gRPC server.
     */
    @Nonnull
    @Override
    protected Set<HealthChecker<HealthCheckable>> getReachabilityCheckers() {
        // A new set is built on each call, holding the client connectivity monitor and the server
        // health checker.
        Set<HealthChecker<HealthCheckable>> healthCheckers = new HashSet<>();

        healthCheckers.add((HealthChecker<HealthCheckable>) (HealthChecker<?>) GrpcConnectivityMonitor.INSTANCE());
        healthCheckers.add((HealthChecker<HealthCheckable>) (HealthChecker<?>) GrpcServerHealthChecker.INSTANCE());

        return healthCheckers;

    }
}
