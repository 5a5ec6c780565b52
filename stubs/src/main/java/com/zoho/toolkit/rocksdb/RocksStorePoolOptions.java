// Stand-in for the outside toolkit's RocksDB pool options (com.zoho.toolkit.rocksdb.RocksStorePoolOptions).
package com.zoho.toolkit.rocksdb;

import com.zoho.toolkit.commons.byteunits.BinaryByteUnit;

import org.rocksdb.CompressionType;

import java.nio.file.Path;

public final class RocksStorePoolOptions {

    private int maxNoOfColumnsPerStore = 10;
    private long blockCacheSize = BinaryByteUnit.MEBIBYTES.toBytes(128);
    private long writeBufferCacheSize = BinaryByteUnit.MEBIBYTES.toBytes(128);
    private long writeBufferSize = BinaryByteUnit.MEBIBYTES.toBytes(32);
    private int backgroundThreads = 6;
    private long maxLogFileSize = BinaryByteUnit.MEBIBYTES.toBytes(16);
    private int noOfLogFilesToKeepPerStore = 5;
    private Path baseDirectory;
    private String rocksStoreNamePrefix;
    private CompressionType compressionType = CompressionType.NO_COMPRESSION;

    private RocksStorePoolOptions() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public int maxNoOfColumnsPerStore() {
        return maxNoOfColumnsPerStore;
    }

    public long blockCacheSize() {
        return blockCacheSize;
    }

    public long writeBufferCacheSize() {
        return writeBufferCacheSize;
    }

    public long writeBufferSize() {
        return writeBufferSize;
    }

    public int backgroundThreads() {
        return backgroundThreads;
    }

    public long maxLogFileSize() {
        return maxLogFileSize;
    }

    public int noOfLogFilesToKeepPerStore() {
        return noOfLogFilesToKeepPerStore;
    }

    public Path baseDirectory() {
        return baseDirectory;
    }

    public String rocksStoreNamePrefix() {
        return rocksStoreNamePrefix;
    }

    public CompressionType compressionType() {
        return compressionType;
    }

    public static final class Builder {
        private final RocksStorePoolOptions options = new RocksStorePoolOptions();

        public Builder maxNoOfColumnsPerStore(int columns) {
            options.maxNoOfColumnsPerStore = columns;
            return this;
        }

        public Builder blockCacheSize(int size, BinaryByteUnit unit) {
            options.blockCacheSize = unit.toBytes(size);
            return this;
        }

        public Builder writeBufferCacheSize(int size, BinaryByteUnit unit) {
            options.writeBufferCacheSize = unit.toBytes(size);
            return this;
        }

        public Builder writeBufferSize(int size, BinaryByteUnit unit) {
            options.writeBufferSize = unit.toBytes(size);
            return this;
        }

        public Builder backgroundThreads(int threads) {
            options.backgroundThreads = threads;
            return this;
        }

        public Builder maxLogFileSize(int size, BinaryByteUnit unit) {
            options.maxLogFileSize = unit.toBytes(size);
            return this;
        }

        public Builder noOfLogFilesToKeepPerStore(int files) {
            options.noOfLogFilesToKeepPerStore = files;
            return this;
        }

        public Builder baseDirectory(Path directory) {
            options.baseDirectory = directory;
            return this;
        }

        public Builder rocksStoreNamePrefix(String prefix) {
            options.rocksStoreNamePrefix = prefix;
            return this;
        }

        public Builder compressionType(CompressionType type) {
            options.compressionType = type;
            return this;
        }

        public RocksStorePoolOptions build() {
            if (options.baseDirectory == null || options.rocksStoreNamePrefix == null) {
                throw new IllegalArgumentException("baseDirectory and rocksStoreNamePrefix are required");
            }
            return options;
        }
    }
}
