/*
 * Broadcaster for the primary node, which takes messages from proxies off the shared queue and
 * fans them out. Each consumed message is republished on the publish-subscribe topic named after
 * the broadcaster and is also delivered to the local subscribers of its channel. The constructor
 * creates the topics first, then starts the queue consumer, then creates the publisher.
 */
package com.zoho.onprem.fw.pc.core.communication.broadcast.grpc.mickey;

import com.zoho.toolkit.marshaller.BinaryMarshaller;
import com.zoho.toolkit.messaging.grpc.Consumer;
import com.zoho.toolkit.messaging.grpc.ProducerConsumerGrpc;
import com.zoho.toolkit.messaging.grpc.Publisher;
import com.zoho.toolkit.messaging.grpc.PublisherSubscriberGrpc;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class PrimaryBroadcaster<ID extends Number, M> extends AbstractMickeyBroadcaster<ID, M> {

    private final Publisher<WrappedMessage<ID, M>> publisher;

    PrimaryBroadcaster(@Nonnull MickeyBroadcasterConfig<ID> broadcasterConfig, @Nonnull ProducerConsumerGrpc broadcastMessageQueue,
                       @Nonnull PublisherSubscriberGrpc publisherSubscriberGrpc) {
        super(broadcasterConfig, broadcastMessageQueue, publisherSubscriberGrpc);
        // The topics must exist before the consumer and publisher attach to them.
        this.createTopicIfNotExists();

        Consumer<BCMessage<ID, M>> consumer = this.getBroadcastMessageQueue()
                .newConsumerWithPush(MESSAGE_QUEUE_NAME, BinaryMarshaller.javaSerializationMarshaller());

        // The config's scheduler drives consumption, and each message taken off the queue is
        // handed to publish.
        consumer.autoConsume((topicName, bcMessage) -> publish(bcMessage), this.getBroadcasterConfig().getScheduler());
        this.publisher = this.getPublisherSubscriber()
                .newPublisherWithPush(broadcasterConfig.getBroadcasterName(), BinaryMarshaller.javaSerializationMarshaller());

    }

    private void publish(BCMessage<ID, M> bcMessage) {
        @Nonnull
        final ID senderId = bcMessage.getSenderId();
        @Nullable
        final M actualMessage = bcMessage.getActualMessage();
        final String channelName = bcMessage.getChannelName();

        this.broadcastToOtherApplications(channelName, senderId, actualMessage);

        // After the republish, the channel's local subscribers are notified in parallel, through
        // one publishAsync call per subscriber.
        this.getSubscribers(channelName).stream()
                .parallel()
                .forEach(pcSubscriber -> publishAsync(pcSubscriber, senderId, actualMessage));
    }

    @Override
    protected void broadcastToOtherApplications(String channelName, ID senderId, M actualMessage) {
        // The publish topic is the broadcaster name, the same topic that proxies subscribe to.
        WrappedMessage<ID, M> wrappedMessage = WrappedMessage.create(senderId, actualMessage, channelName);
        this.publisher.publish(this.getBroadcasterConfig().getBroadcasterName(), wrappedMessage);
    }
}
