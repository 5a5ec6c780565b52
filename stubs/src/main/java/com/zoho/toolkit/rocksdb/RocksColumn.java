// Stand-in for the outside toolkit's RocksDB column (com.zoho.toolkit.rocksdb.RocksColumn): a column family of a store,
// keys and values as bytes.
package com.zoho.toolkit.rocksdb;

import java.util.Map;
import java.util.function.BiConsumer;

public interface RocksColumn {

    String name();

    String group();

    void put(byte[] key, byte[] value);

    byte[] get(byte[] key);

    void delete(byte[] key);

    void putAll(Map<byte[], byte[]> entries);

    /** Every entry in key order; the consumer sees copies. */
    void forEach(BiConsumer<byte[], byte[]> consumer);

    /** Deletes every entry. */
    void clear();

    long approximateSize();
}
