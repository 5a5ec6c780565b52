// Stand-in for the outside toolkit's channel listener (com.zoho.toolkit.grpc.commons.client.ChannelEventInterceptor):
// told when GrpcChannelManager makes or closes a channel.
package com.zoho.toolkit.grpc.commons.client;

public interface ChannelEventInterceptor {

    void onCreate(String channelName, GrpcChannel grpcChannel);

    void onClose(String channelName);
}
