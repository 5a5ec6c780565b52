// Stand-in for the outside toolkit's gRPC client channel (com.zoho.toolkit.grpc.commons.client.GrpcChannel): a named
// plaintext grpc-java channel to the configured host and port, made by createChannel, that hands out stubs.
package com.zoho.toolkit.grpc.commons.client;

import io.grpc.Channel;
import io.grpc.ClientInterceptor;
import io.grpc.ClientInterceptors;
import io.grpc.ConnectivityState;
import io.grpc.Grpc;
import io.grpc.InsecureChannelCredentials;
import io.grpc.ManagedChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public final class GrpcChannel {

    private final String name;
    private volatile GrpcChannelConfig config;
    private volatile ManagedChannel managedChannel;
    private volatile Channel channel;

    private GrpcChannel(String name, GrpcChannelConfig config) {
        this.name = name;
        this.config = config;
    }

    /**
     * The channel connects only once createChannel is called.
     */
    public static GrpcChannel newChannel(String name, GrpcChannelConfig config) {
        return new GrpcChannel(name, config);
    }

    public synchronized GrpcChannel createChannel() {
        if (managedChannel == null) {
            managedChannel = Grpc.newChannelBuilderForAddress(config.hostAddress(), config.port(),
                    config.trustCredential() == null ? InsecureChannelCredentials.create() : config.trustCredential().channelCredentials()).build();
            // ClientInterceptors.intercept runs the last interceptor first; reversing keeps the configured order.
            List<ClientInterceptor> interceptors = new ArrayList<>(config.globalClientInterceptors());
            Collections.reverse(interceptors);
            channel = ClientInterceptors.intercept(managedChannel, interceptors);
        }
        return this;
    }

    /**
     * Throws IllegalStateException before createChannel.
     */
    public <S> S newStub(Function<Channel, S> stubCreator) {
        if (channel == null) {
            throw new IllegalStateException("gRPC channel " + name + " is not created");
        }
        return stubCreator.apply(channel);
    }

    /** The underlying channel, without the interceptors; null before createChannel. */
    public ManagedChannel channel() {
        return managedChannel;
    }

    /** The state of the connection; IDLE before createChannel. */
    public ConnectivityState currentConnectivityState() {
        ManagedChannel current = managedChannel;
        return current == null ? ConnectivityState.IDLE : current.getState(false);
    }

    /** Closes the connection and opens it again with the settings the function makes of the present ones. */
    public synchronized GrpcChannel reconfigure(Function<GrpcChannelConfig, GrpcChannelConfig> change) {
        GrpcChannelConfig changed = change.apply(config);
        close();
        config = changed;
        return createChannel();
    }

    public String channelName() {
        return name;
    }

    public synchronized void close() {
        if (managedChannel != null) {
            managedChannel.shutdown();
            try {
                if (!managedChannel.awaitTermination(5, TimeUnit.SECONDS)) {
                    managedChannel.shutdownNow();
                }
            } catch (InterruptedException ex) {
                managedChannel.shutdownNow();
                Thread.currentThread().interrupt();
            }
            managedChannel = null;
            channel = null;
        }
    }
}
