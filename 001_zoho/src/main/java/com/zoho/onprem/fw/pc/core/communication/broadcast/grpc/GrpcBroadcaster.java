/*
 * Broadcaster that also reaches other nodes over gRPC. Sending packs the sender id and message
 * into protobuf Any values and calls each peer's broadcast service. On the receiving node,
 * GrpcBroadcastService routes the call here by broadcaster name. publish(String, Any, Any) then
 * unpacks both values and hands them to the local subscribers. The broadcaster name keys both the
 * service registry and the delivery executor.
 */
package com.zoho.onprem.fw.pc.core.communication.broadcast.grpc;

import com.adventnet.taskengine.inmemory.TaskExecutor;
import com.google.protobuf.Any;
import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.pc.core.communication.broadcast.AbstractBroadcaster;
import com.zoho.onprem.fw.pc.core.communication.broadcast.grpc.io.BroadcastMessage;
import com.zoho.onprem.fw.pc.core.communication.broadcast.grpc.io.PCBroadcastServiceGrpc;
import com.zoho.onprem.fw.pc.core.components.grpc.util.GrpcUtil;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.util.Objects;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

class GrpcBroadcaster<ID extends Number, M> extends AbstractBroadcaster<ID, M> {
    private static final Logger LOGGER = Logger.getLogger(GrpcBroadcaster.class.getName());

    private final GrpcBroadcasterConfig<ID, M> config;

    private GrpcBroadcaster(GrpcBroadcasterConfig<ID, M> config) {
        super(config.getNodeIdGetter());
        this.config = config;

        int threadPoolSize = getDefaultThreadPoolSize();
        int queueSize = getDefaultQueueSize();

        CodeBlockExecutor.runAsUnchecked(() -> TaskExecutor.newFixedExecutor(config.getBroadcasterName(), threadPoolSize, queueSize, (Runnable runnable, ThreadPoolExecutor executor) -> {
            LOGGER.info("Thread has been rejected by the executor.");
        }));
    }

    static <ID extends Number, M> GrpcBroadcaster<ID, M> create(@Nonnull GrpcBroadcasterConfig<ID, M> config) {
        GrpcBroadcaster<ID, M> broadcaster = new GrpcBroadcaster<>(config);
        // Registration makes this instance reachable from incoming calls, and it happens after the
        // constructor has already built the executor.
        GrpcBroadcastService.registerBroadcaster(config.getBroadcasterName(), broadcaster);
        return broadcaster;
    }

    @Override
    protected void broadcastToOtherApplications(String channelName, ID senderId, M actualMessage) throws Exception {
        BroadcastMessage broadcastMessage = BroadcastMessage.newBuilder()
                .setBroadcastName(config.getBroadcasterName())
                .setChannelName(channelName)
                .setSenderId(GrpcUtil.packAsAny(senderId))
                .setMessage(GrpcUtil.packAsAny(actualMessage))
                .build();

        // The provider list is fetched anew on each publish. The provider whose id equals the
        // sender is skipped, so a node does not call itself. Objects.equals compares boxed values,
        // so an Integer 1 and a Long 1 differ and the ids must share one type.
        config.getChannelProviders().get().stream().parallel()
                .filter(channelProvider -> !Objects.equals(channelProvider.getId(), senderId))
                .forEach(channelProvider -> broadcast(broadcastMessage, channelProvider));
    }

    private void broadcast(BroadcastMessage broadcastMessage, GrpcChannelProvider<ID> channelProvider){
        // The stub comes from newStub and the reply goes to a placeholder observer, so publish
        // does not wait for peers to answer.
        CodeBlockExecutor.executeSilently((ThrowableBlockExecutor) () -> channelProvider.getGrpcChannelSupplier().get().newStub(PCBroadcastServiceGrpc::newStub)
                .broadcast(broadcastMessage, PCBroadcastStreamObserver.getDummyObserver()));
    }

    void publish(String channelName, Any senderId, Any message) {
        M actualMessage = GrpcUtil.unpackAny(message, config.getMessageClassType());
        ID sId = GrpcUtil.unpackAny(senderId, config.getIdClassType());

        // Uses forEachSubscriber instead of publish, so a message received from another node is
        // delivered locally and not sent on again.
        forEachSubscriber(channelName, subscriber -> publishAsync(subscriber, sId, actualMessage));
    }

    @Override
    protected TaskExecutor getExecutor() throws Exception {
        return TaskExecutor.getExecutor(config.getBroadcasterName());
    }
}
