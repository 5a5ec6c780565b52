package com.zoho.onprem.fw.pc.core.communication.mqueue;

import com.zoho.toolkit.messaging.grpc.ProducerConsumerGrpc;

import javax.annotation.Nonnull;

/**
 *  Manager is used to get specific rocks queue
 * */
public interface PCMQueueManager {

    /**
     * For key, a mqueue will be created or existing will be used
     * @param key for the specific rocks queue
     * */
    @Nonnull
    ProducerConsumerGrpc getOrCreateMQueue(@Nonnull String key);

    /**
     * Returns the shared manager; a queue is built once per key, then reused.
     */
    static PCMQueueManager getInstance() {
        return PCMQueueManagerImpl.INSTANCE();
    }
}
