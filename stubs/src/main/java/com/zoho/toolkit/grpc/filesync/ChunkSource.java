// Part of the stand-in for the outside toolkit's gRPC file transfer (com.zoho.toolkit.grpc.filesync): reads a file,
// or the files of a folder less the excluded ones, as a header message followed by 64 KiB chunks.
package com.zoho.toolkit.grpc.filesync;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class ChunkSource implements AutoCloseable {

    private static final int CHUNK_SIZE = 64 * 1024;

    private final Path root;
    private final BiConsumer<String, Exception> errorHandler;
    private final Deque<String> pending;
    private FileSyncMessage header;
    private String current;
    private InputStream in;

    /**
     * A missing root throws NoSuchFileException. Without an error handler, a file that cannot be read throws
     * UncheckedIOException from next(); with one, the handler is told and the file is dropped (ABORT).
     */
    ChunkSource(Path root, List<String> excludes, BiConsumer<String, Exception> errorHandler, FileSyncMessage header) throws IOException {
        if (!Files.exists(root)) {
            throw new NoSuchFileException(root.toString());
        }
        this.root = root;
        this.errorHandler = errorHandler;
        this.header = header;
        if (Files.isDirectory(root)) {
            try (Stream<Path> files = Files.walk(root)) {
                this.pending = files.filter(Files::isRegularFile)
                        .map(file -> root.relativize(file).toString().replace('\\', '/'))
                        .filter(relative -> !FileTransferOptions.isExcluded(excludes, relative))
                        .sorted().collect(Collectors.toCollection(ArrayDeque::new));
            }
        } else {
            this.pending = new ArrayDeque<>(List.of(""));
        }
    }

    static boolean isDirectory(Path root) {
        return Files.isDirectory(root);
    }

    /**
     * The next message, or null when every file has been sent.
     */
    FileSyncMessage next() {
        if (header != null) {
            FileSyncMessage first = header;
            header = null;
            return first;
        }
        while (true) {
            if (in == null) {
                if (pending.isEmpty()) {
                    return null;
                }
                current = pending.poll();
                try {
                    in = Files.newInputStream(current.isEmpty() ? root : root.resolve(current));
                } catch (IOException ex) {
                    failed(ex);
                    continue;
                }
            }
            try {
                byte[] buffer = in.readNBytes(CHUNK_SIZE);
                boolean last = buffer.length < CHUNK_SIZE;
                if (last) {
                    closeCurrent();
                }
                return FileSyncMessage.chunk(current, buffer.length == CHUNK_SIZE ? buffer : Arrays.copyOf(buffer, buffer.length), last);
            } catch (IOException ex) {
                closeCurrent();
                failed(ex);
                return new FileSyncMessage(FileSyncMessage.ABORT, "", current, 0, false, List.of(), new byte[0]);
            }
        }
    }

    private void failed(IOException ex) {
        if (errorHandler == null) {
            throw new UncheckedIOException("Unable to read " + (current.isEmpty() ? root : root.resolve(current)), ex);
        }
        errorHandler.accept(current.isEmpty() ? root.toString() : current, ex);
    }

    private void closeCurrent() {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException ignored) {
            // nothing was written through it
        }
        in = null;
    }

    @Override
    public void close() {
        closeCurrent();
        pending.clear();
    }
}
