// Part of the stand-in for the outside toolkit's gRPC file transfer (com.zoho.toolkit.grpc.filesync): the one
// message both directions use, with its gRPC marshaller and method descriptors.
//   OPEN  : alias, path (the target, relative to the alias), option, directory flag, excludes
//   CHUNK : path (relative to the target, "" for a single file), data, last flag
//   ABORT : path whose chunks so far are to be dropped
package com.zoho.toolkit.grpc.filesync;

import io.grpc.MethodDescriptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

final class FileSyncMessage {

    static final int OPEN = 0;
    static final int CHUNK = 1;
    static final int ABORT = 2;

    static final String SERVICE_NAME = "com.zoho.toolkit.grpc.filesync.FileTransferService";

    final int type;
    final String alias;
    final String path;
    final int option;
    final boolean flag;
    final List<String> excludes;
    final byte[] data;

    FileSyncMessage(int type, String alias, String path, int option, boolean flag, List<String> excludes, byte[] data) {
        this.type = type;
        this.alias = alias;
        this.path = path;
        this.option = option;
        this.flag = flag;
        this.excludes = excludes;
        this.data = data;
    }

    static FileSyncMessage chunk(String path, byte[] data, boolean last) {
        return new FileSyncMessage(CHUNK, "", path, 0, last, List.of(), data);
    }

    static final MethodDescriptor.Marshaller<FileSyncMessage> MARSHALLER = new MethodDescriptor.Marshaller<>() {
        @Override
        public InputStream stream(FileSyncMessage message) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream(message.data.length + 64);
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeByte(message.type);
                out.writeUTF(message.alias);
                out.writeUTF(message.path);
                out.writeByte(message.option);
                out.writeBoolean(message.flag);
                out.writeInt(message.excludes.size());
                for (String exclude : message.excludes) {
                    out.writeUTF(exclude);
                }
                out.writeInt(message.data.length);
                out.write(message.data);
                out.flush();
                return new ByteArrayInputStream(bytes.toByteArray());
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }

        @Override
        public FileSyncMessage parse(InputStream stream) {
            try (DataInputStream in = new DataInputStream(stream)) {
                int type = in.readByte();
                String alias = in.readUTF();
                String path = in.readUTF();
                int option = in.readByte();
                boolean flag = in.readBoolean();
                int count = in.readInt();
                List<String> excludes = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    excludes.add(in.readUTF());
                }
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                return new FileSyncMessage(type, alias, path, option, flag, excludes, data);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
    };

    /**
     * Client stream of OPEN then CHUNK/ABORT messages; the reply is an empty OPEN once the files are in place.
     */
    static final MethodDescriptor<FileSyncMessage, FileSyncMessage> UPLOAD = MethodDescriptor.<FileSyncMessage, FileSyncMessage>newBuilder()
            .setType(MethodDescriptor.MethodType.CLIENT_STREAMING)
            .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "upload"))
            .setRequestMarshaller(MARSHALLER).setResponseMarshaller(MARSHALLER).build();

    /**
     * An OPEN request; the server streams an OPEN header then CHUNK/ABORT messages.
     */
    static final MethodDescriptor<FileSyncMessage, FileSyncMessage> DOWNLOAD = MethodDescriptor.<FileSyncMessage, FileSyncMessage>newBuilder()
            .setType(MethodDescriptor.MethodType.SERVER_STREAMING)
            .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "download"))
            .setRequestMarshaller(MARSHALLER).setResponseMarshaller(MARSHALLER).build();
}
