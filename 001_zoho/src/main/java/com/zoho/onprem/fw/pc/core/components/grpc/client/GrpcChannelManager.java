package com.zoho.onprem.fw.pc.core.components.grpc.client;

import com.zoho.toolkit.grpc.commons.client.ChannelEventInterceptor;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;

import java.util.Collection;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

public interface GrpcChannelManager {
    /**
     * Get an existing channel or create a new one with the specified name.
     *
     * <p>If there is an existing channel with the specified name, it will be returned. Otherwise, a new
     * channel will be created with the configuration provided by configCreator and returned.
     *
     * @param channelName   the name of the channel
     * @param configCreator a supplier of the {@link GrpcConnectionConfig} that contains the configuration
     *                      needed to create a new channel
     * @return a {@link GrpcChannel} instance
     */
    public @Nonnull GrpcChannel getOrCreateChannel(@Nonnull String channelName, @Nonnull Supplier<GrpcConnectionConfig> configCreator);

    public @Nonnull GrpcChannel getOrCreateChannel(@Nonnull String channelName, @Nonnull Supplier<GrpcConnectionConfig> configCreator, @Nonnull Supplier<Boolean> resetFlagSupplier);

    /**
     * Get an existing channel with the specified name.
     *
     * <p>If there is an existing channel with the specified name, it will be returned. Otherwise,
     * an {@link IllegalArgumentException} is thrown
     *
     * @param channelName the name of the channel
     * @return a {@link GrpcChannel} instance
     */
    public @Nonnull GrpcChannel getChannel(@Nonnull String channelName) throws IllegalStateException;

    public @Nonnull Collection<String> getChannelNames();

    /**
     * Adds a {@link ChannelEventInterceptor} for the channels. All the channels created after the interceptor was added
     * will invoked the interceptor when there's a state change in the channel.
     *
     * @param interceptor the interceptor that will be invoked when there's a channel state change
     */
    public void addChannelEventInterceptor(@Nonnull ChannelEventInterceptor interceptor);

    /**
     * Closes the channel with the specified name and frees any existing resources for the channel.
     * To use the channel in future, call {@link #getOrCreateChannel(String, Supplier)};
     *
     * @param channelName the name of the channel
     */
    void closeChannel(@Nonnull String channelName);

    /**
     * Closes all the channels and frees any existing resources for the channel.
     * To use the channels in future, call {@link #getOrCreateChannel(String, Supplier)};
     */
    void closeAllChannels();

    public boolean contains(String grpcConnectionName);

    static GrpcChannelManager getInstance() {
        return GrpcChannelManagerImpl.INSTANCE();
    }
}
