/*
 * Builds one process-wide ProducerConsumerGrpc backed by the "default" RocksDB store pool, with
 * its periodic work run on a dedicated named scheduler pool. The singleton is created when the
 * class loads, so the first getInstance call creates the pool, looks up the store pool and builds
 * the queue. getProducerConsumer then returns that same object on every call.
 */
package com.zoho.onprem.fw.pc.core.communication.mqueue;

import com.zoho.onprem.fw.pc.common.inmemory.task.InMemoryTaskExecutor;
import com.zoho.onprem.fw.pc.core.components.rocksdb.PCRocksDBAPI;
import com.zoho.toolkit.messaging.grpc.ProducerConsumerGrpc;
import com.zoho.toolkit.rocksdb.RocksStorePool;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

class MickeyProducerConsumerManagerImpl implements MickeyProducerConsumerManager {

    private static final String POOL_NAME = "PC_PRODUCER_CONSUMER";
    private static final MickeyProducerConsumerManagerImpl INSTANCE = new MickeyProducerConsumerManagerImpl();

    private final ProducerConsumerGrpc producerConsumerGrpc;

    private MickeyProducerConsumerManagerImpl() {
        // The pool must exist before the queue is built, because scheduleAtFixedRate submits tasks
        // to it by name.
        InMemoryTaskExecutor.getExecutor().createSchedulerPool(POOL_NAME, 3);
        RocksStorePool rocksStorePool = getRockStorePool();
        producerConsumerGrpc = new ProducerConsumerGrpc(rocksStorePool, this::scheduleAtFixedRate);
    }

    private RocksStorePool getRockStorePool() {
        return PCRocksDBAPI.INSTANCE().getRocksStorePoolManager().getRocksStorePool("default");
    }

    private ScheduledFuture<?> scheduleAtFixedRate(Runnable runnable) {
        // Each task the queue hands over first runs after 2 seconds and then repeats every 2
        // seconds.
        return InMemoryTaskExecutor.getExecutor().scheduleAtFixedRate(POOL_NAME, runnable, 2, 2, TimeUnit.SECONDS);
    }

    @Nonnull
    @Override
    public ProducerConsumerGrpc getProducerConsumer() {
        return producerConsumerGrpc;
    }

    public static MickeyProducerConsumerManagerImpl INSTANCE() {
        return INSTANCE;
    }
}
