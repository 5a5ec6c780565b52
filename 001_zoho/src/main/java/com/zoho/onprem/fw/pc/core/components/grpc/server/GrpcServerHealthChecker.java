/*
 * Keeps a singleton registry of running gRPC servers, keyed by name, for the HealthChecker base to
 * poll. Each server is wrapped in an HCGrpcServer, and status changes are written onto that
 * wrapper. No reachability notifiers are registered.
 */
package com.zoho.onprem.fw.pc.core.components.grpc.server;

import com.zoho.onprem.fw.pc.common.component.task.monitor.ActiveStatus;
import com.zoho.onprem.fw.pc.common.component.task.monitor.HealthChecker;
import com.zoho.onprem.fw.pc.common.component.task.monitor.ReachabilityNotifier;
import com.zoho.toolkit.grpc.commons.server.GrpcServer;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

public class GrpcServerHealthChecker extends HealthChecker<HCGrpcServer> {

    // Singleton
    private static final GrpcServerHealthChecker INSTANCE = new GrpcServerHealthChecker();

    /**
     * The concurrent map lets servers be added or removed while the health checker iterates the
     * values.
     */
    private final Map<String, HCGrpcServer> grpcServers = new ConcurrentHashMap<>();

    @Override
    protected Collection<HCGrpcServer> getAllInstances() {
        // The view is read-only but live, so later add or remove calls show through it.
        return Collections.unmodifiableCollection(grpcServers.values());
    }

    @Override
    protected void updateStatus(@Nonnull ActiveStatus status, @Nonnull HCGrpcServer hcGrpcServer) {
        hcGrpcServer.setActiveStatus(status);
    }

    @Override
    @Nonnull
    protected Set<ReachabilityNotifier<HCGrpcServer>> getAllNotifiers() {
        // An empty set means status changes notify no one.
        return Collections.emptySet();
    }

    public void addServer(@Nonnull String serverName, @Nonnull GrpcServer grpcServer) {
        HCGrpcServer hcGrpcServer =  HCGrpcServer.create(grpcServer);
        // A second server with the same name replaces the earlier entry.
        grpcServers.put(serverName, hcGrpcServer);
    }

    public void removeServer(@Nonnull String serverName) {
        grpcServers.remove(serverName);
    }

    public static GrpcServerHealthChecker INSTANCE() { return INSTANCE; }
}
