// Stand-in for the outside toolkit's gRPC file transfer service (com.zoho.toolkit.grpc.filesync.FileTransferService):
// receives files sent by FileTransfer.sendFile and serves the files FileTransfer.getFile asks for, each under the
// folder of an alias of its file mapping.
package com.zoho.toolkit.grpc.filesync;

import com.zoho.toolkit.grpc.filesync.constants.TransferOption;

import io.grpc.BindableService;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.stub.ServerCallStreamObserver;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileTransferService implements BindableService {

    private static final Logger LOGGER = Logger.getLogger(FileTransferService.class.getName());

    private final FileMapping fileMapping = new FileMapping();

    public FileMapping fileMapping() {
        return fileMapping;
    }

    @Override
    public ServerServiceDefinition bindService() {
        return ServerServiceDefinition.builder(FileSyncMessage.SERVICE_NAME)
                .addMethod(FileSyncMessage.UPLOAD, ServerCalls.asyncClientStreamingCall(this::upload))
                .addMethod(FileSyncMessage.DOWNLOAD, ServerCalls.asyncServerStreamingCall(this::download))
                .build();
    }

    private StreamObserver<FileSyncMessage> upload(StreamObserver<FileSyncMessage> responseObserver) {
        return new StreamObserver<>() {
            private ChunkWriter writer;
            private boolean failed;

            @Override
            public void onNext(FileSyncMessage message) {
                if (failed) {
                    return;
                }
                try {
                    if (writer == null) {
                        Path target = fileMapping.resolve(message.alias, message.path);
                        writer = new ChunkWriter(target, message.flag, TransferOption.values()[message.option], message.excludes, null);
                    } else {
                        writer.accept(message);
                    }
                } catch (Exception ex) {
                    fail(ex);
                }
            }

            @Override
            public void onError(Throwable t) {
                if (writer != null) {
                    writer.discard();
                }
            }

            @Override
            public void onCompleted() {
                if (failed) {
                    return;
                }
                try {
                    if (writer != null) {
                        writer.finish();
                    }
                    responseObserver.onNext(new FileSyncMessage(FileSyncMessage.OPEN, "", "", 0, true, List.of(), new byte[0]));
                    responseObserver.onCompleted();
                } catch (Exception ex) {
                    fail(ex);
                }
            }

            private void fail(Exception ex) {
                failed = true;
                if (writer != null) {
                    writer.discard();
                }
                LOGGER.log(Level.INFO, "File upload refused or failed", ex);
                responseObserver.onError(status(ex).withDescription(ex.getMessage()).asRuntimeException());
            }
        };
    }

    private void download(FileSyncMessage request, StreamObserver<FileSyncMessage> responseObserver) {
        ChunkSource source;
        try {
            Path root = fileMapping.resolve(request.alias, request.path);
            if (!Files.exists(root)) {
                responseObserver.onError(Status.NOT_FOUND.withDescription("No such file: " + request.path).asRuntimeException());
                return;
            }
            FileSyncMessage header = new FileSyncMessage(FileSyncMessage.OPEN, "", "", request.option, ChunkSource.isDirectory(root), List.of(), new byte[0]);
            source = new ChunkSource(root, request.excludes, null, header);
        } catch (Exception ex) {
            responseObserver.onError(status(ex).withDescription(ex.getMessage()).asRuntimeException());
            return;
        }
        // Sends while the client can take more; gRPC calls the handler again when it can.
        ServerCallStreamObserver<FileSyncMessage> observer = (ServerCallStreamObserver<FileSyncMessage>) responseObserver;
        observer.setOnCancelHandler(source::close);
        observer.setOnReadyHandler(new Runnable() {
            private boolean done;

            @Override
            public void run() {
                try {
                    while (!done && observer.isReady()) {
                        FileSyncMessage message = source.next();
                        if (message == null) {
                            done = true;
                            observer.onCompleted();
                        } else {
                            observer.onNext(message);
                        }
                    }
                } catch (RuntimeException ex) {
                    done = true;
                    source.close();
                    observer.onError(status(ex).withDescription(ex.getMessage()).asRuntimeException());
                }
            }
        });
    }

    private static Status status(Exception ex) {
        return ex instanceof IllegalArgumentException ? Status.PERMISSION_DENIED : Status.INTERNAL;
    }
}
