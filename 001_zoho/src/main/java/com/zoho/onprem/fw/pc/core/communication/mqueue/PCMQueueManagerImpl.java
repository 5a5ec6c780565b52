/*
 * Keeps one ProducerConsumerGrpc per string key, all backed by the "default" RocksDB store pool
 * and sharing one named scheduler pool for their periodic work. getOrCreateMQueue asks the
 * multi-tenant container for the key's instance, and the factory lambda builds a new queue
 * whenever the container needs one. The singleton and its scheduler pool are created when the
 * class loads, so the pool exists before any queue schedules work.
 */
package com.zoho.onprem.fw.pc.core.communication.mqueue;

import com.zoho.onprem.fw.multitenant.MultiTenantContainer;
import com.zoho.onprem.fw.pc.common.inmemory.task.InMemoryTaskExecutor;
import com.zoho.onprem.fw.pc.core.components.rocksdb.PCRocksDBAPI;
import com.zoho.toolkit.messaging.grpc.ProducerConsumerGrpc;
import com.zoho.toolkit.rocksdb.RocksStorePool;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

class PCMQueueManagerImpl implements PCMQueueManager {

    private static final PCMQueueManagerImpl INSTANCE = new PCMQueueManagerImpl();
    private static final String POOL_NAME = "PC_MQUEUE";

    private final MultiTenantContainer<String, String, ProducerConsumerGrpc> mQueueMultiTenantContainer;

    private PCMQueueManagerImpl() {
        InMemoryTaskExecutor.getExecutor().createSchedulerPool(POOL_NAME, 3);

        // The key is passed through unchanged by the first function, and the second supplier
        // throws a RuntimeException whenever the container calls it.
        mQueueMultiTenantContainer = MultiTenantContainer.createInstance(key -> key, () -> {
            throw new RuntimeException();
        }, key -> {
            RocksStorePool rocksStorePool = getRockStorePool();
            return new ProducerConsumerGrpc(rocksStorePool, this::scheduleAtFixedRate);
        });
    }

    private RocksStorePool getRockStorePool() {
        return PCRocksDBAPI.INSTANCE().getRocksStorePoolManager().getRocksStorePool("default");
    }

    private ScheduledFuture<?> scheduleAtFixedRate(Runnable runnable) {
        return InMemoryTaskExecutor.getExecutor().scheduleAtFixedRate(POOL_NAME, runnable, 2, 2, TimeUnit.SECONDS);
    }

    @Nonnull
    @Override
    public ProducerConsumerGrpc getOrCreateMQueue(@Nonnull String key) {
        return mQueueMultiTenantContainer.getOrCreateInstance(key);
    }

    public static PCMQueueManagerImpl INSTANCE() {
        return INSTANCE;
    }
}
