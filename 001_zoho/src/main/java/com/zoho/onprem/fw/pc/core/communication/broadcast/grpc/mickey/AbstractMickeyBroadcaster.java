/*
 * Shared base for the two broadcaster variants: it holds the config, a producer-consumer queue
 * client and a publish-subscribe client, and it creates a fixed-size task executor during
 * construction. The executor is created with the broadcaster name and fetched again by that name
 * in getExecutor, so that name links construction to later task submission. Subclasses call
 * createTopicIfNotExists in their constructors so that the queue topic and the broadcaster's
 * publish topic exist before they attach producers, consumers or subscribers.
 */
package com.zoho.onprem.fw.pc.core.communication.broadcast.grpc.mickey;

import com.adventnet.taskengine.inmemory.TaskExecutor;
import com.zoho.onprem.fw.pc.core.communication.broadcast.AbstractBroadcaster;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;
import com.zoho.toolkit.messaging.grpc.ProducerConsumerGrpc;
import com.zoho.toolkit.messaging.grpc.PublisherSubscriberGrpc;

import java.util.logging.Logger;

import javax.annotation.Nonnull;

abstract class AbstractMickeyBroadcaster<ID extends Number, M> extends AbstractBroadcaster<ID, M> {

    private static final Logger LOGGER = Logger.getLogger(AbstractMickeyBroadcaster.class.getName());

    /**
     * One queue topic carries every channel, because each queued message holds its own channel
     * name.
     */
    protected static final String MESSAGE_QUEUE_NAME = "BC_MESSAGE_QUEUE";

    private final ProducerConsumerGrpc broadcastMessageQueue;

    private final MickeyBroadcasterConfig<ID> broadcasterConfig;

    private final PublisherSubscriberGrpc publisherSubscriber;

    AbstractMickeyBroadcaster(@Nonnull MickeyBroadcasterConfig<ID> broadcasterConfig, @Nonnull ProducerConsumerGrpc broadcastMessageQueue,
                              @Nonnull PublisherSubscriberGrpc publisherSubscriber) {
        super(broadcasterConfig.getNodeIdGetter());
        this.broadcasterConfig = broadcasterConfig;
        this.broadcastMessageQueue = broadcastMessageQueue;
        this.publisherSubscriber = publisherSubscriber;

        // Pool and queue sizes come from the parent class defaults.
        int threadPoolSize = getDefaultThreadPoolSize();
        int queueSize = getDefaultQueueSize();

        CodeBlockExecutor.runAsUnchecked(() -> {

            // A task rejected by the executor is only logged; the handler does not run or retry
            // it.
            TaskExecutor.newFixedExecutor(
                    broadcasterConfig.getBroadcasterName(),
                    threadPoolSize,
                    queueSize,
                    (runnable, threadPoolExecutor) -> LOGGER.info("Thread has been rejected by the executor."));

        });

    }

    @Override
    protected TaskExecutor getExecutor() throws Exception {
        return TaskExecutor.getExecutor(this.broadcasterConfig.getBroadcasterName());
    }

    /**
     * Example: broadcaster name "orders" and channel "alerts" give "orders_alerts".
     */
    protected final String getTopicName(@Nonnull String channelName) {
        return this.broadcasterConfig.getBroadcasterName() + "_" + channelName;
    }

    @SuppressWarnings("squid:S1192")
    protected final void createTopicIfNotExists() {
        if (!this.getBroadcastMessageQueue().admin().containsTopic(MESSAGE_QUEUE_NAME)) {
            this.getBroadcastMessageQueue().admin().createTopic(MESSAGE_QUEUE_NAME);
        }
        if (!this.getPublisherSubscriber().admin().containsTopic(this.getBroadcasterConfig().getBroadcasterName())) {
            this.getPublisherSubscriber().admin().createTopic(this.getBroadcasterConfig().getBroadcasterName());
        }
    }

    @Nonnull
    protected GrpcChannel getPrimaryGrpcChannel() {
        return this.broadcasterConfig.getPrimaryGrpcChannelProvider().get();
    }

    protected final ProducerConsumerGrpc getBroadcastMessageQueue() {
        return this.broadcastMessageQueue;
    }

    protected final MickeyBroadcasterConfig<ID> getBroadcasterConfig() {
        return this.broadcasterConfig;
    }

    protected final PublisherSubscriberGrpc getPublisherSubscriber() {
        return this.publisherSubscriber;
    }
}
