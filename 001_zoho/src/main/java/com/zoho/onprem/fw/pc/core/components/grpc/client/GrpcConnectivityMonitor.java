/*
 * Singleton registry of health-checkable channel wrappers keyed by channel name, filled and
 * emptied by the channel manager when channels are created and closed. It hands its HealthChecker
 * base a snapshot of the registered wrappers and stores each status it is given on the wrapper. It
 * registers no reachability notifiers.
 */
package com.zoho.onprem.fw.pc.core.components.grpc.client;

import com.zoho.onprem.fw.pc.common.component.task.monitor.ActiveStatus;
import com.zoho.onprem.fw.pc.common.component.task.monitor.HealthChecker;
import com.zoho.onprem.fw.pc.common.component.task.monitor.ReachabilityNotifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

public class GrpcConnectivityMonitor extends HealthChecker<HCGrpcChannel> {
    private static final GrpcConnectivityMonitor INSTANCE = new GrpcConnectivityMonitor();

    /**
     * Adding a name that is already present replaces its wrapper.
     */
    private final Map<String, HCGrpcChannel> grpcChannels = Collections.synchronizedMap(new HashMap<>());

    @Override
    protected Collection<HCGrpcChannel> getAllInstances() {
        // The values are copied into a new list, so a returned snapshot is not changed by later
        // adds or removes.
        return Collections.unmodifiableCollection(new ArrayList<>(this.grpcChannels.values()));
    }

    @Override
    protected void updateStatus(@Nonnull ActiveStatus isActive, @Nonnull HCGrpcChannel instance) {
        instance.setActiveStatus(isActive);
    }

    @Override
    @Nonnull
    protected Set<ReachabilityNotifier<HCGrpcChannel>> getAllNotifiers() {
        // No reachability notifiers are registered, so this always returns an empty set.
        return Collections.emptySet();
    }

    void addNewChannel(@Nonnull String channelName, @Nonnull HCGrpcChannel hcGrpcChannel) {
        this.grpcChannels.put(channelName, hcGrpcChannel);
    }

    void removeChannel(@Nonnull String channelName) {
        this.grpcChannels.remove(channelName);
    }

    void removeAll() {
        this.grpcChannels.clear();
    }

    private GrpcConnectivityMonitor() {

    }

    public static GrpcConnectivityMonitor INSTANCE() {
        return INSTANCE;
    }
}
