// Part of the stand-in for the outside toolkit's gRPC messaging (com.zoho.toolkit.messaging.grpc): durable first-in
// first-out queues, one RocksDB column each in the pool, keyed by an increasing sequence; and the unary gRPC method
// every messaging service has (calls as Java-serialized arrays).
package com.zoho.toolkit.messaging.grpc;

import com.zoho.toolkit.grpc.commons.client.GrpcChannel;
import com.zoho.toolkit.marshaller.BinaryMarshaller;
import com.zoho.toolkit.rocksdb.RocksColumn;
import com.zoho.toolkit.rocksdb.RocksStorePool;

import io.grpc.BindableService;
import io.grpc.CallOptions;
import io.grpc.MethodDescriptor;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.ServerCalls;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Function;

final class Topics {

    private static final MethodDescriptor.Marshaller<byte[]> BYTES = new MethodDescriptor.Marshaller<>() {
        @Override
        public InputStream stream(byte[] value) {
            return new ByteArrayInputStream(value);
        }

        @Override
        public byte[] parse(InputStream stream) {
            try {
                return stream.readAllBytes();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    };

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

    private static MethodDescriptor<byte[], byte[]> method(String service) {
        return MethodDescriptor.<byte[], byte[]>newBuilder().setType(MethodDescriptor.MethodType.UNARY)
                .setFullMethodName(MethodDescriptor.generateFullMethodName(service, "call")).setRequestMarshaller(BYTES)
                .setResponseMarshaller(BYTES).build();
    }

    static BindableService service(String service, Function<Object[], Serializable> handler) {
        MethodDescriptor<byte[], byte[]> method = method(service);
        return () -> ServerServiceDefinition.builder(service).addMethod(method, ServerCalls.asyncUnaryCall((request, observer) -> {
            try {
                Object[] call = (Object[]) BinaryMarshaller.javaSerializationMarshaller().parseBytes(request);
                observer.onNext(BinaryMarshaller.javaSerializationMarshaller().toBytes(new Object[]{handler.apply(call)}));
                observer.onCompleted();
            } catch (RuntimeException e) {
                observer.onError(Status.INTERNAL.withDescription(String.valueOf(e.getMessage())).withCause(e).asRuntimeException());
            }
        })).build();
    }

    @SuppressWarnings("unchecked")
    static <T> T call(GrpcChannel channel, String service, Object... call) {
        byte[] answer = channel.newStub(ch -> ClientCalls.blockingUnaryCall(ch, method(service), CallOptions.DEFAULT,
                BinaryMarshaller.javaSerializationMarshaller().toBytes(call)));
        return (T) ((Object[]) BinaryMarshaller.javaSerializationMarshaller().parseBytes(answer))[0];
    }
}
