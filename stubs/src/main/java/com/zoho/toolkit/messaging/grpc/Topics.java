// Part of the stand-in for the outside toolkit's gRPC messaging (com.zoho.toolkit.messaging.grpc): durable first-in
// first-out queues, one RocksDB column each in the pool, keyed by an increasing sequence.
package com.zoho.toolkit.messaging.grpc;

import com.zoho.toolkit.rocksdb.RocksColumn;
import com.zoho.toolkit.rocksdb.RocksStorePool;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

final class Topics {

    private final RocksStorePool pool;
    private final String group;
    private final AtomicLong sequence = new AtomicLong(System.currentTimeMillis() * 1000);

    Topics(RocksStorePool pool, String group) {
        this.pool = pool;
        this.group = group;
    }

    boolean contains(String queue) {
        return pool.columnsInGroup(group).contains(queue);
    }

    void create(String queue) {
        pool.requestRocksColumn(queue, group);
    }

    void append(String queue, byte[] message) {
        pool.requestRocksColumn(queue, group).put(ByteBuffer.allocate(8).putLong(sequence.incrementAndGet()).array(), message);
    }

    /** Hands each queued message to the consumer in order, removing it once the consumer returned. */
    synchronized void drain(String queue, BiConsumer<String, byte[]> consumer) {
        RocksColumn column = pool.requestRocksColumn(queue, group);
        List<byte[][]> pending = new ArrayList<>();
        column.forEach((key, value) -> pending.add(new byte[][]{key, value}));
        for (byte[][] entry : pending) {
            consumer.accept(queue, entry[1]);
            column.delete(entry[0]);
        }
    }
}
