// Part of the stand-in for the outside toolkit's gRPC file transfer (com.zoho.toolkit.grpc.filesync): writes the
// chunks received under a target file or folder. Each file is written beside itself as ".<name>.part" and moved
// into place on its last chunk; MIRROR then deletes, under a folder target, the files not received and not excluded.
package com.zoho.toolkit.grpc.filesync;

import com.zoho.toolkit.grpc.filesync.constants.TransferOption;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class ChunkWriter {

    private final Path target;
    private final boolean directory;
    private final TransferOption option;
    private final List<String> excludes;
    private final BiConsumer<String, Exception> errorHandler;
    private final Set<String> received = new HashSet<>();
    private String current;
    private Path part;
    private OutputStream out;
    private boolean skipping;

    ChunkWriter(Path target, boolean directory, TransferOption option, List<String> excludes, BiConsumer<String, Exception> errorHandler) throws IOException {
        this.target = target;
        this.directory = directory;
        this.option = option;
        this.excludes = excludes;
        this.errorHandler = errorHandler;
        if (directory) {
            Files.createDirectories(target);
        }
    }

    /**
     * A chunk path that leaves the target throws IllegalArgumentException. Without an error handler a write
     * failure throws UncheckedIOException; with one, the handler is told and the rest of that file is skipped.
     */
    void accept(FileSyncMessage message) {
        if (message.type == FileSyncMessage.ABORT) {
            discard();
            return;
        }
        if (!message.path.equals(current)) {
            discard();
            current = message.path;
            skipping = false;
        }
        if (skipping) {
            return;
        }
        Path file = resolve(message.path);
        try {
            if (out == null) {
                Files.createDirectories(file.getParent());
                part = file.resolveSibling("." + file.getFileName() + ".part");
                out = Files.newOutputStream(part);
            }
            out.write(message.data);
            if (message.flag) {
                out.close();
                out = null;
                Files.move(part, file, StandardCopyOption.REPLACE_EXISTING);
                part = null;
                received.add(message.path);
                current = null;
            }
        } catch (IOException ex) {
            discard();
            skipping = true;
            if (errorHandler == null) {
                throw new UncheckedIOException("Unable to write " + file, ex);
            }
            errorHandler.accept(message.path.isEmpty() ? target.toString() : message.path, ex);
        }
    }

    /**
     * Ends the transfer: drops an unfinished file and, for MIRROR into a folder, deletes what was not received.
     */
    void finish() throws IOException {
        discard();
        if (directory && option == TransferOption.MIRROR) {
            List<Path> stale;
            try (Stream<Path> files = Files.walk(target)) {
                stale = files.filter(Files::isRegularFile).filter(file -> {
                    String relative = target.relativize(file).toString().replace('\\', '/');
                    return !received.contains(relative) && !FileTransferOptions.isExcluded(excludes, relative);
                }).collect(Collectors.toList());
            }
            for (Path file : stale) {
                Files.deleteIfExists(file);
            }
        }
    }

    void discard() {
        try {
            if (out != null) {
                out.close();
            }
            if (part != null) {
                Files.deleteIfExists(part);
            }
        } catch (IOException ignored) {
            // the partial file is left; it never replaces the target
        }
        out = null;
        part = null;
    }

    private Path resolve(String relative) {
        if (relative.isEmpty()) {
            return target;
        }
        Path file = target.resolve(relative).normalize();
        if (!directory || !file.startsWith(target) || file.equals(target)) {
            throw new IllegalArgumentException("File path leaves the transfer target: " + relative);
        }
        return file;
    }
}
