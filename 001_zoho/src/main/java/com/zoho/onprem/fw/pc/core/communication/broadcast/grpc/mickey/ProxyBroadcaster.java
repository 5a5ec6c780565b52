/*
 * Broadcaster for a non-primary node. Outgoing messages go out as BCMessage onto the shared queue
 * over the primary's channel, and incoming ones arrive as WrappedMessage from the primary's
 * publish topic. The subscriber is named after this node's id. Messages whose sender id equals
 * this node's id are dropped, so a node does not get its own broadcast back.
 */
package com.zoho.onprem.fw.pc.core.communication.broadcast.grpc.mickey;

import com.zoho.toolkit.marshaller.BinaryMarshaller;
import com.zoho.toolkit.messaging.grpc.Producer;
import com.zoho.toolkit.messaging.grpc.ProducerConsumerGrpc;
import com.zoho.toolkit.messaging.grpc.PublisherSubscriberGrpc;
import com.zoho.toolkit.messaging.grpc.Subscriber;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

@SuppressWarnings("squid:S1192")
class ProxyBroadcaster<ID extends Number, M> extends AbstractMickeyBroadcaster<ID, M> {

    private final Producer<BCMessage<ID, M>> producer;

    private final Map<String, Subscriber<WrappedMessage<ID, M>>> topicVsMickeySubscriber = new ConcurrentHashMap<>();

    ProxyBroadcaster(@Nonnull MickeyBroadcasterConfig<ID> broadcasterConfig, @Nonnull ProducerConsumerGrpc broadcastMessageQueue,
                     @Nonnull PublisherSubscriberGrpc publisherSubscriberGrpc) {
        super(broadcasterConfig, broadcastMessageQueue, publisherSubscriberGrpc);
        this.createTopicIfNotExists();

        this.producer = this.getBroadcastMessageQueue().newProducerWithPush(MESSAGE_QUEUE_NAME, BinaryMarshaller.javaSerializationMarshaller(),
                this.getPrimaryGrpcChannel());

        // The node id becomes the subscriber name; for example, node 42 subscribes as "42".
        String proxyName = String.valueOf(broadcasterConfig.getNodeIdGetter().get());
        String broadcasterName = broadcasterConfig.getBroadcasterName();
        if (!this.getPublisherSubscriber().admin().containsTopic(broadcasterName)) {
            this.getPublisherSubscriber().admin().createTopic(broadcasterName);
        }
        // The subscriber reads over the primary's gRPC channel, so it consumes the primary's
        // topic.
        Subscriber<WrappedMessage<ID, M>> mickeySubscriber = this.getPublisherSubscriber().newSubscriberWithoutPull(broadcasterName,
                BinaryMarshaller.javaSerializationMarshaller(), proxyName, this.getPrimaryGrpcChannel());
        // The config's scheduler drives consumption, and each received message goes through
        // publish.
        mickeySubscriber.autoConsume((topicName, wrappedMessage) -> publish(wrappedMessage), broadcasterConfig.getScheduler());
    }

    @Override
    protected void broadcastToOtherApplications(String channelName, ID senderId, M actualMessage) {

        BCMessage<ID, M> bcMessage = BCMessage.<ID, M>builder()
                .actualMessage(actualMessage)
                .senderId(senderId)
                .channelName(channelName)
                .build();

        // The primary consumes this message and republishes it, including back to this proxy,
        // whose publish then filters it out.
        this.producer.send(MESSAGE_QUEUE_NAME, bcMessage);
    }

    private void publish(WrappedMessage<ID, M> wrappedMessage) {

        // Objects.equals uses equals on the boxed ids, so a Long 5 does not match an Integer 5 and
        // such a message is delivered.
        if (!Objects.equals(this.getNodeIdGetter().get(), wrappedMessage.getSenderId())) {
            this.forEachSubscriber(wrappedMessage.getChannelName(),
                    pcSubscriber -> pcSubscriber.onMessage(wrappedMessage.getSenderId(), wrappedMessage.getActualMessage()));
        }
    }
}
