// Stand-in for the outside toolkit's gRPC server registry (com.zoho.toolkit.grpc.commons.server.GrpcServerManager):
// servers created and looked up by name.
package com.zoho.toolkit.grpc.commons.server;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class GrpcServerManager {

    private static final GrpcServerManager DEFAULT = new GrpcServerManager();

    private final Map<String, GrpcServer> servers = new ConcurrentHashMap<>();

    public static GrpcServerManager defaultInstance() {
        return DEFAULT;
    }

    /**
     * A second server under a name still open throws IllegalStateException.
     */
    public GrpcServer createServer(String name, GrpcServerConfig config) {
        GrpcServer server = new GrpcServer(name, config, servers::remove);
        if (servers.putIfAbsent(name, server) != null) {
            throw new IllegalStateException("gRPC server already exists: " + name);
        }
        return server;
    }

    /** The names of the servers open now. */
    public Set<String> serverNames() {
        return new LinkedHashSet<>(servers.keySet());
    }

    /** Closes the server of the name; an unknown name does nothing. */
    public void close(String name) {
        GrpcServer server = servers.get(name);
        if (server != null) {
            server.close();
        }
    }

    /**
     * Throws IllegalArgumentException when no open server has the name.
     */
    public GrpcServer getServer(String name) {
        GrpcServer server = servers.get(name);
        if (server == null) {
            throw new IllegalArgumentException("No gRPC server named " + name);
        }
        return server;
    }
}
