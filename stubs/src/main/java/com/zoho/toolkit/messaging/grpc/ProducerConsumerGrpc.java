// Stand-in for the outside toolkit's gRPC message queue (com.zoho.toolkit.messaging.grpc.ProducerConsumerGrpc):
// durable queues per topic in a RocksDB store pool; a producer pushes to the queue of the node its channel reaches
// (its push service), a consumer drains the local queue; the pull service hands queued messages to a remote caller.
package com.zoho.toolkit.messaging.grpc;

import com.zoho.toolkit.cache.remote.RemoteCalls;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;
import com.zoho.toolkit.marshaller.BinaryMarshaller;
import com.zoho.toolkit.rocksdb.RocksStorePool;

import io.grpc.BindableService;

import java.util.ArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.function.Function;

public class ProducerConsumerGrpc {

    private static final String PUSH = "toolkit.messaging.ProducerConsumer.Push";
    private static final String PULL = "toolkit.messaging.ProducerConsumer.Pull";

    private final Topics topics;
    private final Admin admin;

    public ProducerConsumerGrpc(RocksStorePool pool, Function<Runnable, ScheduledFuture<?>> scheduler) {
        this.topics = new Topics(pool, "mq");
        this.admin = new Admin(topics);
    }

    public Admin admin() {
        return admin;
    }

    public BindableService pushService() {
        return RemoteCalls.service(PUSH, call -> {
            topics.append((String) call[0], (byte[]) call[1]);
            return null;
        });
    }

    public BindableService pullService() {
        return RemoteCalls.service(PULL, call -> {
            ArrayList<byte[]> messages = new ArrayList<>();
            topics.drain((String) call[0], (topic, message) -> messages.add(message));
            return messages;
        });
    }

    public <T> Consumer<T> newConsumerWithPush(String topic, BinaryMarshaller<T> marshaller) {
        return (handler, scheduler) -> scheduler.apply(() -> topics.drain(topic, (name, bytes) -> handler.accept(name, marshaller.parseBytes(bytes))));
    }

    public <T> Producer<T> newProducerWithPush(String topic, BinaryMarshaller<T> marshaller, GrpcChannel channel) {
        return (name, message) -> RemoteCalls.call(channel, PUSH, name, marshaller.toBytes(message));
    }
}
