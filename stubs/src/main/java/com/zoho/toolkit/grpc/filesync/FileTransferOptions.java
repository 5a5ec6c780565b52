// Stand-in for the outside toolkit's file transfer options (com.zoho.toolkit.grpc.filesync.FileTransferOptions):
// the mode, the relative paths left out (a path, a folder prefix or a glob) and the handler of a file that
// cannot be read or written on this side.
package com.zoho.toolkit.grpc.filesync;

import com.zoho.toolkit.grpc.filesync.constants.TransferOption;

import java.nio.file.FileSystems;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

public final class FileTransferOptions {

    private final TransferOption transferOption;
    private final List<String> excludeFileFilter;
    private final BiConsumer<String, Exception> errorHandler;

    private FileTransferOptions(Builder builder) {
        this.transferOption = builder.transferOption;
        this.excludeFileFilter = Collections.unmodifiableList(new ArrayList<>(builder.excludeFileFilter));
        this.errorHandler = builder.errorHandler;
    }

    public static Builder builder() {
        return new Builder();
    }

    public TransferOption transferOption() {
        return transferOption;
    }

    public List<String> excludeFileFilter() {
        return excludeFileFilter;
    }

    /**
     * Null when failures are to be thrown.
     */
    public BiConsumer<String, Exception> errorHandler() {
        return errorHandler;
    }

    static boolean isExcluded(List<String> excludes, String relativePath) {
        for (String exclude : excludes) {
            String entry = exclude.replace('\\', '/');
            if (relativePath.equals(entry) || relativePath.startsWith(entry.endsWith("/") ? entry : entry + "/")
                    || FileSystems.getDefault().getPathMatcher("glob:" + entry).matches(Paths.get(relativePath))) {
                return true;
            }
        }
        return false;
    }

    public static final class Builder {
        private TransferOption transferOption = TransferOption.COPY;
        private List<String> excludeFileFilter = new ArrayList<>();
        private BiConsumer<String, Exception> errorHandler;

        public Builder transferOption(TransferOption transferOption) {
            this.transferOption = transferOption;
            return this;
        }

        public Builder excludeFileFilter(List<String> excludeFileFilter) {
            this.excludeFileFilter = new ArrayList<>(excludeFileFilter);
            return this;
        }

        public Builder errorHandler(BiConsumer<String, Exception> errorHandler) {
            this.errorHandler = errorHandler;
            return this;
        }

        public FileTransferOptions build() {
            return new FileTransferOptions(this);
        }
    }
}
