// Stand-in for the outside toolkit's RocksDB store pool (com.zoho.toolkit.rocksdb.RocksStorePool): named columns in
// groups, spread over RocksDB stores of at most maxNoOfColumnsPerStore columns each, under one base directory.
package com.zoho.toolkit.rocksdb;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

public interface RocksStorePool {

    static RocksStorePool newInstance(RocksStorePoolOptions options) {
        return RocksStorePoolImpl.open(options);
    }

    Collection<String> rocksStoreNames();

    Collection<String> groups();

    Collection<String> columnsInGroup(String group);

    Collection<String> columnsInRocksStore(String rocksStoreName);

    RocksStore baseRocksStore();

    String rocksStoreNameForColumn(String columnName);

    RocksStore rocksStoreForColumn(String columnName);

    RocksStore rocksStoreFor(String rocksStoreName);

    RocksColumn requestRocksColumn(String columnName, String group);

    List<RocksColumn> requestRocksColumns(List<String> columnNames, String group);

    RocksColumn requestRocksColumn(String columnName, String group, String rocksStoreName);

    RocksColumn requestRocksColumn(String columnName, String group, Function<String, RocksColumnOptions> options);

    List<RocksColumn> requestRocksColumns(List<String> columnNames, String group, String rocksStoreName);

    void destroyColumn(String columnName, String group);

    void close();

    void destroy();
}
