// Stand-in for the outside toolkit's gRPC file transfer client (com.zoho.toolkit.grpc.filesync.FileTransfer): sends a
// local file or folder to, or fetches one from, the folder of an alias on a node that serves FileTransferService.
package com.zoho.toolkit.grpc.filesync;

import com.zoho.toolkit.grpc.commons.client.GrpcChannel;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.stub.ClientCallStreamObserver;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.ClientResponseObserver;

import java.nio.file.Path;
import java.util.Iterator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

public final class FileTransfer {

    private final String mappingAlias;
    private final Channel channel;

    private FileTransfer(String mappingAlias, GrpcChannel grpcChannel) {
        this.mappingAlias = mappingAlias;
        this.channel = grpcChannel.newStub(grpcChannelBase -> grpcChannelBase);
    }

    public static FileTransfer newFileTransfer(String mappingAlias, GrpcChannel grpcChannel) {
        return new FileTransfer(mappingAlias, grpcChannel);
    }

    /** sendFile with the default options: COPY, nothing left out, failures thrown. */
    public void sendFile(Path source, String relativeTarget) throws Exception {
        sendFile(source, relativeTarget, FileTransferOptions.builder().build());
    }

    /**
     * Writes source (a file, or every file of a folder) at relativeTarget under the remote alias's folder.
     */
    public void sendFile(Path source, String relativeTarget, FileTransferOptions options) throws Exception {
        FileSyncMessage header = new FileSyncMessage(FileSyncMessage.OPEN, mappingAlias, relativeTarget,
                options.transferOption().ordinal(), ChunkSource.isDirectory(source), options.excludeFileFilter(), new byte[0]);
        CompletableFuture<FileSyncMessage> reply = new CompletableFuture<>();
        Object readyLock = new Object();
        @SuppressWarnings("unchecked")
        ClientCallStreamObserver<FileSyncMessage>[] requests = new ClientCallStreamObserver[1];
        ClientCalls.asyncClientStreamingCall(channel.newCall(FileSyncMessage.UPLOAD, CallOptions.DEFAULT), new ClientResponseObserver<FileSyncMessage, FileSyncMessage>() {
            @Override
            public void beforeStart(ClientCallStreamObserver<FileSyncMessage> requestStream) {
                requests[0] = requestStream;
                requestStream.setOnReadyHandler(() -> {
                    synchronized (readyLock) {
                        readyLock.notifyAll();
                    }
                });
            }

            @Override
            public void onNext(FileSyncMessage value) {
                reply.complete(value);
            }

            @Override
            public void onError(Throwable t) {
                reply.completeExceptionally(t);
            }

            @Override
            public void onCompleted() {
                reply.complete(null);
            }
        });
        try (ChunkSource chunks = new ChunkSource(source, options.excludeFileFilter(), options.errorHandler(), header)) {
            FileSyncMessage message;
            while ((message = chunks.next()) != null && !reply.isDone()) {
                synchronized (readyLock) {
                    while (!requests[0].isReady() && !reply.isDone()) {
                        readyLock.wait(100);
                    }
                }
                requests[0].onNext(message);
            }
            if (!reply.isDone()) {
                requests[0].onCompleted();
            }
        } catch (Exception ex) {
            requests[0].onError(ex);
            throw ex;
        }
        await(reply);
    }

    /**
     * Writes the remote file or folder at relativeSource under the alias's folder to target.
     */
    public void getFile(String relativeSource, Path target, FileTransferOptions options) throws Exception {
        FileSyncMessage request = new FileSyncMessage(FileSyncMessage.OPEN, mappingAlias, relativeSource,
                options.transferOption().ordinal(), false, options.excludeFileFilter(), new byte[0]);
        Iterator<FileSyncMessage> messages = ClientCalls.blockingServerStreamingCall(channel, FileSyncMessage.DOWNLOAD, CallOptions.DEFAULT, request);
        FileSyncMessage header = messages.next();
        ChunkWriter writer = new ChunkWriter(target, header.flag, options.transferOption(), options.excludeFileFilter(), options.errorHandler());
        try {
            while (messages.hasNext()) {
                writer.accept(messages.next());
            }
            writer.finish();
        } finally {
            writer.discard();
        }
    }

    private static void await(CompletableFuture<FileSyncMessage> reply) throws Exception {
        try {
            reply.get();
        } catch (ExecutionException ex) {
            throw ex.getCause() instanceof Exception ? (Exception) ex.getCause() : ex;
        }
    }
}
