/*
 * Adapts the toolkit's default gRPC channel manager to this module's interface and registers each
 * channel it creates with the connectivity monitor for health checks. Lookups, name listing and
 * interceptors go straight to the toolkit manager. Creating and closing also add or remove the
 * matching monitor entry, keyed by the same channel name.
 */
package com.zoho.onprem.fw.pc.core.components.grpc.client;

import com.zoho.toolkit.grpc.commons.client.ChannelEventInterceptor;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;

import java.util.Collection;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import lombok.NonNull;

class GrpcChannelManagerImpl implements GrpcChannelManager {
    private static final GrpcChannelManagerImpl INSTANCE = create();

    private final com.zoho.toolkit.grpc.commons.client.GrpcChannelManager channelManager;

    @NonNull
    public GrpcChannel getOrCreateChannel(@Nonnull String channelName, @Nonnull Supplier<GrpcConnectionConfig> configCreator) {
        // Supplies a reset flag that is always TRUE, so channels made through this overload are
        // reconfigured whenever a health ping finds them inactive.
        return this.getOrCreateChannel(channelName, configCreator, () -> Boolean.TRUE);
    }

    @NonNull
    public GrpcChannel getOrCreateChannel(@Nonnull String channelName, @Nonnull Supplier<GrpcConnectionConfig> configCreator, @Nonnull Supplier<Boolean> resetConfigFlagSupplier) {
        // Must be read before the toolkit call, because after getOrCreateChannel the name is
        // always present.
        boolean isNew = !this.channelManager.contains(channelName);
        // The lambda ignores the channel name the toolkit passes in and builds the config from the
        // caller's supplier.
        GrpcChannel grpcChannel = this.channelManager.getOrCreateChannel(channelName, cName -> configCreator.get().getGrpcChannelConfig());

        // Only a newly added name gets createChannel and a monitor entry. An existing channel is
        // returned as is, and the supplied configCreator and reset supplier are not used.
        if(isNew) {
            grpcChannel.createChannel();
            GrpcConnectivityMonitor.INSTANCE().addNewChannel(channelName, HCGrpcChannel.create(grpcChannel, configCreator, resetConfigFlagSupplier));
        }
        return grpcChannel;
    }

    @Nonnull
    public GrpcChannel getChannel(@Nonnull String channelName) throws IllegalArgumentException {
        return this.channelManager.getChannel(channelName);
    }

    @Nonnull
    public Collection<String> getChannelNames() {
        return this.channelManager.channelNames();
    }

    @Override
    public boolean contains(String channelName) {
        return this.channelManager.contains(channelName);
    }

    public void addChannelEventInterceptor(@Nonnull ChannelEventInterceptor interceptor) {
        this.channelManager.addInterceptor(interceptor);
    }

    public void closeChannel(@Nonnull String channelName) {
        // Also drops the monitor entry, so the health checker's instance list no longer includes
        // this name.
        this.channelManager.close(channelName);
        GrpcConnectivityMonitor.INSTANCE().removeChannel(channelName);
    }

    public void closeAllChannels() {
        this.channelManager.close();
        GrpcConnectivityMonitor.INSTANCE().removeAll();
    }

    private GrpcChannelManagerImpl() {
        this.channelManager = com.zoho.toolkit.grpc.commons.client.GrpcChannelManager.defaultInstance();
    }

    private static GrpcChannelManagerImpl create() {
        return new GrpcChannelManagerImpl();
    }

    static GrpcChannelManagerImpl INSTANCE() {
        return INSTANCE;
    }
}
