// Part of the stand-in for the outside toolkit's RocksDB store pool (com.zoho.toolkit.rocksdb.RocksStorePool): each
// store is a RocksDB database in <baseDirectory>/<prefix><n>; a column is the column family "<group>:<column>" of one
// store. Opening the pool reopens the stores and columns already on disk.
package com.zoho.toolkit.rocksdb;

import org.rocksdb.BlockBasedTableConfig;
import org.rocksdb.ColumnFamilyDescriptor;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.ColumnFamilyOptions;
import org.rocksdb.DBOptions;
import org.rocksdb.LRUCache;
import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.rocksdb.WriteBatch;
import org.rocksdb.WriteBufferManager;
import org.rocksdb.WriteOptions;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class RocksStorePoolImpl implements RocksStorePool {

    private static final Set<RocksStorePoolImpl> OPEN = ConcurrentHashMap.newKeySet();
    private static final String SEPARATOR = ":";

    private final RocksStorePoolOptions options;
    private final LRUCache blockCache;
    private final WriteBufferManager writeBufferManager;
    private final DBOptions dbOptions;
    private final Map<String, Store> stores = new LinkedHashMap<>();
    private boolean closed;

    static {
        RocksDB.loadLibrary();
    }

    private RocksStorePoolImpl(RocksStorePoolOptions options) {
        this.options = options;
        this.blockCache = new LRUCache(options.blockCacheSize());
        this.writeBufferManager = new WriteBufferManager(options.writeBufferCacheSize(), blockCache);
        this.dbOptions = new DBOptions().setCreateIfMissing(true).setCreateMissingColumnFamilies(true)
                .setMaxBackgroundJobs(options.backgroundThreads()).setMaxLogFileSize(options.maxLogFileSize())
                .setKeepLogFileNum(options.noOfLogFilesToKeepPerStore()).setWriteBufferManager(writeBufferManager);
    }

    static RocksStorePool open(RocksStorePoolOptions options) {
        RocksStorePoolImpl pool = new RocksStorePoolImpl(options);
        try {
            Files.createDirectories(options.baseDirectory());
            List<Path> existing;
            try (Stream<Path> dirs = Files.list(options.baseDirectory())) {
                existing = dirs.filter(Files::isDirectory).filter(p -> p.getFileName().toString().startsWith(options.rocksStoreNamePrefix()))
                        .sorted(Comparator.comparing(p -> p.getFileName().toString())).collect(Collectors.toList());
            }
            for (Path dir : existing) {
                pool.openStore(dir.getFileName().toString());
            }
            if (pool.stores.isEmpty()) {
                pool.openStore(pool.storeName(0));
            }
        } catch (IOException e) {
            pool.close();
            throw new UncheckedIOException(e);
        }
        OPEN.add(pool);
        return pool;
    }

    static void closeAll() {
        new ArrayList<>(OPEN).forEach(RocksStorePoolImpl::close);
    }

    private String storeName(int index) {
        return options.rocksStoreNamePrefix() + index;
    }

    private ColumnFamilyOptions columnOptions(long writeBufferSize) {
        BlockBasedTableConfig table = new BlockBasedTableConfig().setBlockCache(blockCache);
        return new ColumnFamilyOptions().setCompressionType(options.compressionType()).setTableFormatConfig(table)
                .setWriteBufferSize(writeBufferSize > 0 ? writeBufferSize : options.writeBufferSize());
    }

    private Store openStore(String name) {
        Path dir = options.baseDirectory().resolve(name);
        try {
            List<byte[]> families = Files.exists(dir.resolve("CURRENT"))
                    ? RocksDB.listColumnFamilies(new Options(), dir.toString()) : List.of(RocksDB.DEFAULT_COLUMN_FAMILY);
            List<ColumnFamilyDescriptor> descriptors = new ArrayList<>();
            for (byte[] family : families) {
                descriptors.add(new ColumnFamilyDescriptor(family, columnOptions(0)));
            }
            List<ColumnFamilyHandle> handles = new ArrayList<>();
            RocksDB db = RocksDB.open(dbOptions, dir.toString(), descriptors, handles);
            Store store = new Store(name, db);
            for (ColumnFamilyHandle handle : handles) {
                String family = new String(handle.getName(), StandardCharsets.UTF_8);
                int at = family.indexOf(SEPARATOR);
                if (at < 0) {
                    store.defaultHandle = handle;
                } else {
                    store.columns.put(family, new Column(store, family.substring(0, at), family.substring(at + 1), handle));
                }
            }
            stores.put(name, store);
            return store;
        } catch (RocksDBException e) {
            throw new IllegalStateException("Cannot open RocksDB store " + dir, e);
        }
    }

    private synchronized void checkOpen() {
        if (closed) {
            throw new IllegalStateException("The RocksDB store pool is closed");
        }
    }

    private Column find(String columnName, String group) {
        for (Store store : stores.values()) {
            Column column = store.columns.get(group + SEPARATOR + columnName);
            if (column != null) {
                return column;
            }
        }
        return null;
    }

    private Column findByName(String columnName) {
        return stores.values().stream().flatMap(s -> s.columns.values().stream()).filter(c -> c.name.equals(columnName)).findFirst().orElse(null);
    }

    private synchronized Column request(String columnName, String group, String storeName, RocksColumnOptions columnOptions) {
        checkOpen();
        Column existing = find(columnName, group);
        if (existing != null) {
            return existing;
        }
        Store store;
        if (storeName != null) {
            store = stores.containsKey(storeName) ? stores.get(storeName) : openStore(storeName);
        } else {
            store = stores.values().stream().filter(s -> s.columns.size() < options.maxNoOfColumnsPerStore()).findFirst()
                    .orElseGet(() -> openStore(storeName(stores.size())));
        }
        String family = group + SEPARATOR + columnName;
        try {
            ColumnFamilyHandle handle = store.db.createColumnFamily(new ColumnFamilyDescriptor(family.getBytes(StandardCharsets.UTF_8),
                    columnOptions(columnOptions == null ? 0 : columnOptions.writeBufferSize())));
            Column column = new Column(store, group, columnName, handle);
            store.columns.put(family, column);
            return column;
        } catch (RocksDBException e) {
            throw new IllegalStateException("Cannot create column " + family, e);
        }
    }

    @Override
    public synchronized Collection<String> rocksStoreNames() {
        return new ArrayList<>(stores.keySet());
    }

    @Override
    public synchronized Collection<String> groups() {
        return stores.values().stream().flatMap(s -> s.columns.values().stream()).map(c -> c.group).collect(Collectors.toCollection(TreeSet::new));
    }

    @Override
    public synchronized Collection<String> columnsInGroup(String group) {
        return stores.values().stream().flatMap(s -> s.columns.values().stream()).filter(c -> c.group.equals(group)).map(c -> c.name)
                .collect(Collectors.toList());
    }

    @Override
    public synchronized Collection<String> columnsInRocksStore(String rocksStoreName) {
        Store store = stores.get(rocksStoreName);
        return store == null ? List.of() : store.columns.values().stream().map(c -> c.name).collect(Collectors.toList());
    }

    @Override
    public synchronized RocksStore baseRocksStore() {
        return stores.values().iterator().next();
    }

    @Override
    public synchronized String rocksStoreNameForColumn(String columnName) {
        Column column = findByName(columnName);
        return column == null ? null : column.store.name;
    }

    @Override
    public synchronized RocksStore rocksStoreForColumn(String columnName) {
        Column column = findByName(columnName);
        return column == null ? null : column.store;
    }

    @Override
    public synchronized RocksStore rocksStoreFor(String rocksStoreName) {
        return stores.get(rocksStoreName);
    }

    @Override
    public RocksColumn requestRocksColumn(String columnName, String group) {
        return request(columnName, group, null, null);
    }

    @Override
    public List<RocksColumn> requestRocksColumns(List<String> columnNames, String group) {
        return columnNames.stream().map(name -> requestRocksColumn(name, group)).collect(Collectors.toList());
    }

    @Override
    public RocksColumn requestRocksColumn(String columnName, String group, String rocksStoreName) {
        return request(columnName, group, rocksStoreName, null);
    }

    @Override
    public RocksColumn requestRocksColumn(String columnName, String group, Function<String, RocksColumnOptions> columnOptions) {
        return request(columnName, group, null, columnOptions.apply(columnName));
    }

    @Override
    public List<RocksColumn> requestRocksColumns(List<String> columnNames, String group, String rocksStoreName) {
        return columnNames.stream().map(name -> requestRocksColumn(name, group, rocksStoreName)).collect(Collectors.toList());
    }

    @Override
    public synchronized void destroyColumn(String columnName, String group) {
        checkOpen();
        Column column = find(columnName, group);
        if (column != null) {
            try {
                column.store.db.dropColumnFamily(column.handle);
            } catch (RocksDBException e) {
                throw new IllegalStateException("Cannot drop column " + columnName, e);
            }
            column.handle.close();
            column.store.columns.remove(group + SEPARATOR + columnName);
        }
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        for (Store store : stores.values()) {
            store.columns.values().forEach(c -> c.handle.close());
            if (store.defaultHandle != null) {
                store.defaultHandle.close();
            }
            store.db.close();
        }
        dbOptions.close();
        writeBufferManager.close();
        blockCache.close();
        OPEN.remove(this);
    }

    @Override
    public synchronized void destroy() {
        close();
        for (String name : stores.keySet()) {
            deleteTree(options.baseDirectory().resolve(name));
        }
        stores.clear();
    }

    private static void deleteTree(Path dir) {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path path : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.delete(path);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private final class Store implements RocksStore {
        private final String name;
        private final RocksDB db;
        private final Map<String, Column> columns = new LinkedHashMap<>();
        private ColumnFamilyHandle defaultHandle;

        private Store(String name, RocksDB db) {
            this.name = name;
            this.db = db;
        }

        @Override
        public String name() {
            return name;
        }

        @Override
        public RocksDB rocksDB() {
            return db;
        }
    }

    private final class Column implements RocksColumn {
        private final Store store;
        private final String group;
        private final String name;
        private final ColumnFamilyHandle handle;

        private Column(Store store, String group, String name, ColumnFamilyHandle handle) {
            this.store = store;
            this.group = group;
            this.name = name;
            this.handle = handle;
        }

        @Override
        public String name() {
            return name;
        }

        @Override
        public String group() {
            return group;
        }

        @Override
        public void put(byte[] key, byte[] value) {
            checkOpen();
            try {
                store.db.put(handle, key, value);
            } catch (RocksDBException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public byte[] get(byte[] key) {
            checkOpen();
            try {
                return store.db.get(handle, key);
            } catch (RocksDBException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void delete(byte[] key) {
            checkOpen();
            try {
                store.db.delete(handle, key);
            } catch (RocksDBException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void putAll(Map<byte[], byte[]> entries) {
            checkOpen();
            try (WriteBatch batch = new WriteBatch(); WriteOptions writeOptions = new WriteOptions()) {
                for (Map.Entry<byte[], byte[]> entry : entries.entrySet()) {
                    batch.put(handle, entry.getKey(), entry.getValue());
                }
                store.db.write(writeOptions, batch);
            } catch (RocksDBException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void forEach(BiConsumer<byte[], byte[]> consumer) {
            checkOpen();
            try (RocksIterator iterator = store.db.newIterator(handle)) {
                for (iterator.seekToFirst(); iterator.isValid(); iterator.next()) {
                    consumer.accept(Arrays.copyOf(iterator.key(), iterator.key().length), iterator.value());
                }
            }
        }

        @Override
        public void clear() {
            List<byte[]> keys = new ArrayList<>();
            forEach((key, value) -> keys.add(key));
            keys.forEach(this::delete);
        }

        @Override
        public long approximateSize() {
            try {
                return store.db.getLongProperty(handle, "rocksdb.estimate-num-keys");
            } catch (RocksDBException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
