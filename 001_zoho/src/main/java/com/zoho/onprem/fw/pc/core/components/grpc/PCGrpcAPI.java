package com.zoho.onprem.fw.pc.core.components.grpc;

import com.zoho.onprem.fw.pc.core.components.grpc.client.GrpcChannelManager;
import com.zoho.onprem.fw.pc.core.components.grpc.server.GrpcServerManager;

/**
 * Central API for managing gRPC servers and client channels within PC.
 * Provides a unified interface to access functionalities from underlying gRPC components.
 *
 * This API includes the following components:
 *   {@link GrpcChannelManager} : For managing gRPC client channels.
 *   {@link GrpcServerManager} : For managing gRPC server instances.
 *
 */
public class PCGrpcAPI {
    /**
     * Returns the manager reference captured once at construction.
     */
    public GrpcChannelManager getChannelManager() {
        return channelManager;
    }

    public GrpcServerManager getServerManager() {
        return serverManager;
    }

    /**
     * Provides access to gRPC client channel management operations.
     * This includes functionality for creating, managing, and closing gRPC client channels.
     * Refer {@link GrpcChannelManager}
     */
    private final GrpcChannelManager channelManager;

    /**
     * Provides access to gRPC server management operations.
     * This includes functionality for starting, managing, and stopping gRPC servers.
     * Refer {@link GrpcServerManager}
     */
    private final GrpcServerManager serverManager;


    /**
     * Both managers are fetched once from their own getInstance methods, and this class only holds
     * those references.
     */
    private PCGrpcAPI() {
        channelManager = GrpcChannelManager.getInstance();
        serverManager = GrpcServerManager.getInstance();
    }

    /**
     * Always returns the same instance, built when the class loads.
     */
    public static PCGrpcAPI INSTANCE() {
        return INSTANCE;
    }


    private static final PCGrpcAPI INSTANCE = new PCGrpcAPI();
}
