/*
 * Exposes one shared ProducerConsumerGrpc; getInstance returns the implementation's eagerly built
 * singleton.
 */
package com.zoho.onprem.fw.pc.core.communication.mqueue;

import com.zoho.toolkit.messaging.grpc.ProducerConsumerGrpc;

import javax.annotation.Nonnull;

public interface MickeyProducerConsumerManager {

    @Nonnull
    ProducerConsumerGrpc getProducerConsumer();

    static MickeyProducerConsumerManager getInstance() {
        return MickeyProducerConsumerManagerImpl.INSTANCE();
    }
}
