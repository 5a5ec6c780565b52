// Stand-in for the outside toolkit's gRPC channel registry (com.zoho.toolkit.grpc.commons.client.GrpcChannelManager):
// channels kept by name, made on first request from the caller's configuration, with listeners told of each
// channel made or closed.
package com.zoho.toolkit.grpc.commons.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class GrpcChannelManager {

    private static final GrpcChannelManager DEFAULT = new GrpcChannelManager();

    private final Map<String, GrpcChannel> channels = new ConcurrentHashMap<>();
    private final List<ChannelEventInterceptor> interceptors = new CopyOnWriteArrayList<>();

    public static GrpcChannelManager defaultInstance() {
        return DEFAULT;
    }

    public boolean contains(String channelName) {
        return channels.containsKey(channelName);
    }

    /**
     * A new channel is registered unconnected: the caller calls createChannel on it.
     */
    public GrpcChannel getOrCreateChannel(String channelName, Function<String, GrpcChannelConfig> configCreator) {
        GrpcChannel[] created = new GrpcChannel[1];
        GrpcChannel channel = channels.computeIfAbsent(channelName, name -> created[0] = GrpcChannel.newChannel(name, configCreator.apply(name)));
        if (created[0] != null) {
            interceptors.forEach(interceptor -> interceptor.onCreate(channelName, created[0]));
        }
        return channel;
    }

    /**
     * Throws IllegalArgumentException when no channel has the name.
     */
    public GrpcChannel getChannel(String channelName) {
        GrpcChannel channel = channels.get(channelName);
        if (channel == null) {
            throw new IllegalArgumentException("No gRPC channel named " + channelName);
        }
        return channel;
    }

    public Collection<String> channelNames() {
        return new ArrayList<>(channels.keySet());
    }

    public void addInterceptor(ChannelEventInterceptor interceptor) {
        interceptors.add(interceptor);
    }

    public void close(String channelName) {
        GrpcChannel channel = channels.remove(channelName);
        if (channel != null) {
            channel.close();
            interceptors.forEach(interceptor -> interceptor.onClose(channelName));
        }
    }

    public void close() {
        channelNames().forEach(this::close);
    }
}
