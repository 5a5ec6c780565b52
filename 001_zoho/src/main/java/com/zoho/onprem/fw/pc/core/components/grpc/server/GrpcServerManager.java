package com.zoho.onprem.fw.pc.core.components.grpc.server;

import com.zoho.toolkit.conf.Config;

import io.grpc.BindableService;
import io.grpc.ServerInterceptor;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * GrpcServerManager class interface.
 * Manages grpc servers.
 *
 */
public interface GrpcServerManager {

    /**
     * Name of the server used when none is specified.
     */
    String DEFAULT_SERVER_NAME = "default";

    /**
     * Starts the server 
     * 
     * @param serverName - name of the server
     * @param grpcServerConfig - Config of the server
     */
    void startServer(@Nonnull String serverName, @Nonnull Config grpcServerConfig);

    /**
     * Stops the server 
     * 
     * @param serverName - name of the server.
     */
    void stopServer(@Nonnull String serverName);

    /**
     * Add global interceptor while starting server. Stops and starts the server.
     *
     * @param serverName - name of the server.
     * @param interceptorClass - interceptor class.
     * @throws Exception - Incase of errors while loading and saving config file.
     */
    void addGlobalInterceptorAndRestart(@Nonnull String serverName, @Nonnull Class<? extends ServerInterceptor> interceptorClass) throws Exception;

    /**
     * Adds services to the given server name
     *
     * @param serverName - name of the server.
     * @param services - list of BindableServices
     */
    void addServicesAndRestart(@Nonnull String serverName, @Nonnull List<BindableService> services) throws Exception;

    /**
     * Stops all the server 
     */
    void stopServers();

    /**
     * Every call returns the same shared implementation instance.
     */
    static GrpcServerManager getInstance() {
        return GrpcServerManagerImpl.INSTANCE();
    }
}
