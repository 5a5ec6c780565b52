// Stand-in for the outside toolkit's gRPC server (com.zoho.toolkit.grpc.commons.server.GrpcServer): a grpc-java
// server on the configured port (all interfaces, plaintext) with every service wrapped by the global interceptors.
package com.zoho.toolkit.grpc.commons.server;

import io.grpc.BindableService;
import io.grpc.Grpc;
import io.grpc.InsecureServerCredentials;
import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class GrpcServer {

    private final String name;
    private final Server server;
    private final Consumer<String> onClose;
    private final GrpcServerConfig config;
    private volatile boolean started;

    GrpcServer(String name, GrpcServerConfig config, Consumer<String> onClose) {
        this.name = name;
        this.config = config;
        this.onClose = onClose;
        ServerBuilder<?> builder = Grpc.newServerBuilderForPort(config.port(),
                config.keyCredential() == null ? InsecureServerCredentials.create() : config.keyCredential().serverCredentials());
        for (BindableService service : config.services()) {
            // ServerInterceptors.intercept runs the last interceptor first; reversing keeps the configured order.
            List<ServerInterceptor> interceptors = new ArrayList<>(config.globalServerInterceptors());
            Collections.reverse(interceptors);
            builder.addService(ServerInterceptors.intercept(service, interceptors));
        }
        this.server = builder.build();
    }

    /**
     * Binds the port and starts serving; a port already in use throws UncheckedIOException.
     */
    public GrpcServer startServer() {
        try {
            server.start();
            started = true;
            return this;
        } catch (IOException ex) {
            throw new UncheckedIOException("Unable to start gRPC server " + name, ex);
        }
    }

    public Server server() {
        return server;
    }

    public GrpcServerConfig serverConfig() {
        return config;
    }

    /** Whether the server was started and is not shut down. */
    public boolean isStarted() {
        return started && !server.isShutdown();
    }

    /**
     * Stops taking calls, waits up to 10 seconds for running calls, then cancels the rest.
     */
    public void close() {
        server.shutdown();
        try {
            if (!server.awaitTermination(10, TimeUnit.SECONDS)) {
                server.shutdownNow();
            }
        } catch (InterruptedException ex) {
            server.shutdownNow();
            Thread.currentThread().interrupt();
        }
        onClose.accept(name);
    }
}
