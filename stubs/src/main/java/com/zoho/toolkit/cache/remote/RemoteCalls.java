// Part of the stand-in for the outside toolkit's remote caches (com.zoho.toolkit.cache.remote) and messaging: the one
// unary gRPC method each remote cache and messaging service has; calls and answers travel as Java-serialized arrays.
package com.zoho.toolkit.cache.remote;

import com.zoho.toolkit.grpc.commons.client.GrpcChannel;
import com.zoho.toolkit.marshaller.BinaryMarshaller;

import io.grpc.BindableService;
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
import java.util.function.Function;

public final class RemoteCalls {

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

    private RemoteCalls() {
    }

    private static MethodDescriptor<byte[], byte[]> method(String service) {
        return MethodDescriptor.<byte[], byte[]>newBuilder().setType(MethodDescriptor.MethodType.UNARY)
                .setFullMethodName(MethodDescriptor.generateFullMethodName(service, "call")).setRequestMarshaller(BYTES)
                .setResponseMarshaller(BYTES).build();
    }

    public static BindableService service(String service, Function<Object[], Serializable> handler) {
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
    public static <T> T call(GrpcChannel channel, String service, Object... call) {
        byte[] answer = channel.newStub(ch -> ClientCalls.blockingUnaryCall(ch, method(service), io.grpc.CallOptions.DEFAULT,
                BinaryMarshaller.javaSerializationMarshaller().toBytes(call)));
        return (T) ((Object[]) BinaryMarshaller.javaSerializationMarshaller().parseBytes(answer))[0];
    }
}
