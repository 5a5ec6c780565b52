// Stand-in for the outside toolkit's RocksDB manager (com.zoho.toolkit.rocksdb.RocksDBManager): loads the native
// library and closes every pool still open.
package com.zoho.toolkit.rocksdb;

import org.rocksdb.RocksDB;

public final class RocksDBManager {

    private static final RocksDBManager INSTANCE = new RocksDBManager();

    private RocksDBManager() {
        RocksDB.loadLibrary();
    }

    public static RocksDBManager getInstance() {
        return INSTANCE;
    }

    public void close() {
        RocksStorePoolImpl.closeAll();
    }
}
