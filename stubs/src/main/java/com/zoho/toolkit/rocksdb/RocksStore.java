// Stand-in for the outside toolkit's RocksDB store (com.zoho.toolkit.rocksdb.RocksStore): one RocksDB database of a
// pool, in a directory of its own, holding the pool's columns as column families.
package com.zoho.toolkit.rocksdb;

import org.rocksdb.RocksDB;

public interface RocksStore {

    String name();

    RocksDB rocksDB();
}
