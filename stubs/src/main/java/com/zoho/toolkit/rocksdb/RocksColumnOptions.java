// Stand-in for the outside toolkit's RocksDB column options (com.zoho.toolkit.rocksdb.RocksColumnOptions): the write
// buffer of a column, the pool's when not set.
package com.zoho.toolkit.rocksdb;

public final class RocksColumnOptions {

    private final long writeBufferSize;

    private RocksColumnOptions(long writeBufferSize) {
        this.writeBufferSize = writeBufferSize;
    }

    public long writeBufferSize() {
        return writeBufferSize;
    }
}
