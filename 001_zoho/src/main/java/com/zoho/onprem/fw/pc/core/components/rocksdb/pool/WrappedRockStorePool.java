package com.zoho.onprem.fw.pc.core.components.rocksdb.pool;

import com.zoho.toolkit.rocksdb.RocksColumn;
import com.zoho.toolkit.rocksdb.RocksColumnOptions;
import com.zoho.toolkit.rocksdb.RocksStore;
import com.zoho.toolkit.rocksdb.RocksStorePool;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nonnull;

import lombok.NonNull;

/**
 * A wrapper around a {@link RocksStorePool} that notifies a {@link RocksStorePoolListener}
 * upon closing or destroying the pool.
 * <p>
 * This class acts as a decorator: all {@link RocksStorePool} methods are
 * forwarded to the underlying pool, but lifecycle events are observed.
 * This allows external components to react to pool closure or destruction.
 * </p>
 */
class WrappedRockStorePool implements RocksStorePool {

    /** The underlying RocksStorePool being wrapped. */
    private final RocksStorePool rocksStorePool;

    /** Listener for lifecycle events (close/destroy). */
    private final RocksStorePoolListener rocksStorePoolListener;

    /**
     * Constructs a new {@code WrappedRockStorePool}.
     *
     * @param rocksStorePool the underlying pool to wrap
     * @param rocksStorePoolListener the listener to notify on lifecycle events
     */
    private WrappedRockStorePool(RocksStorePool rocksStorePool, RocksStorePoolListener rocksStorePoolListener) {
        // The listener is called unconditionally by close and destroy, so it must not be null.
        this.rocksStorePool = rocksStorePool;
        this.rocksStorePoolListener = rocksStorePoolListener;
    }

    /**
     * Returns the names of all RocksDB stores in the pool.
     *
     * @return a collection of store names
     */
    @Override
    public Collection<String> rocksStoreNames() {
        // The query and lookup methods forward unchanged and never call the listener.
        return rocksStorePool.rocksStoreNames();
    }

    /**
     * Returns the names of all column groups in the pool.
     *
     * @return a collection of group names
     */
    @Override
    public Collection<String> groups() {
        return rocksStorePool.groups();
    }

    /**
     * Returns the names of all columns within the specified group.
     *
     * @param group the group name
     * @return a collection of column names in the specified group
     */
    @Override
    public Collection<String> columnsInGroup(@Nonnull String group) {
        return rocksStorePool.columnsInGroup(group);
    }

    /**
     * Returns the names of all columns within the specified store.
     *
     * @param rocksStoreName the name of the RocksDB store
     * @return a collection of column names in the specified store
     */
    @Override
    public Collection<String> columnsInRocksStore(@Nonnull String rocksStoreName) {
        return rocksStorePool.columnsInRocksStore(rocksStoreName);
    }

    /**
     * Returns the base RocksDB store for the pool.
     *
     * @return the base store
     */
    @Override
    public RocksStore baseRocksStore() {
        return rocksStorePool.baseRocksStore();
    }

    /**
     * Returns the name of the RocksDB store that contains the specified column.
     *
     * @param columName the column name
     * @return the store name containing the column
     */
    @Override
    public String rocksStoreNameForColumn(@Nonnull String columName) {
        return rocksStorePool.rocksStoreNameForColumn(columName);
    }

    /**
     * Returns the RocksDB store that contains the specified column.
     *
     * @param columName the column name
     * @return the store containing the column
     */
    @Override
    public RocksStore rocksStoreForColumn(@Nonnull String columName) {
        return rocksStorePool.rocksStoreForColumn(columName);
    }

    /**
     * Returns the RocksDB store with the specified name.
     *
     * @param rocksStoreName the name of the store
     * @return the requested store
     */
    @Override
    public RocksStore rocksStoreFor(@Nonnull String rocksStoreName) {
        return rocksStorePool.rocksStoreFor(rocksStoreName);
    }

    /**
     * Requests a RocksColumn with default options.
     *
     * @param columName the column name
     * @param group the group name
     * @return the requested RocksColumn
     */
    @Override
    public RocksColumn requestRocksColumn(@Nonnull String columName, @Nonnull String group) {
        // Requesting columns goes straight to the wrapped pool. Only close and destroy add
        // behaviour to this wrapper.
        return rocksStorePool.requestRocksColumn(columName, group);
    }

    /**
     * Requests multiple RocksColumns with default options.
     *
     * @param columnNames list of column names
     * @param group the group name
     * @return list of requested RocksColumns
     */
    @Override
    public List<RocksColumn> requestRocksColumns(@Nonnull List<String> columnNames, @Nonnull String group) {
        return rocksStorePool.requestRocksColumns(columnNames, group);
    }

    /**
     * Requests a RocksColumn from a specific store.
     *
     * @param columnName the column name
     * @param group the group name
     * @param rocksStoreName the store name
     * @return the requested RocksColumn
     */
    @Override
    public RocksColumn requestRocksColumn(@Nonnull String columnName, @Nonnull String group, @Nonnull String rocksStoreName) {
        return rocksStorePool.requestRocksColumn(columnName, group, rocksStoreName);
    }

    /**
     * Requests a RocksColumn with custom options.
     *
     * @param s the column name
     * @param s1 the group name
     * @param function function to configure column options
     * @return the requested RocksColumn
     */
    @Override
    public RocksColumn requestRocksColumn(@NonNull String s, @NonNull String s1, @NonNull Function<String, RocksColumnOptions> function) {
        // Rejects a null s, s1 or function with a NullPointerException naming the parameter,
        // before the wrapped pool is reached. The other request methods only carry @Nonnull and
        // pass values through without checking.
        if (s == null) throw new NullPointerException("s is marked non-null but is null");
        else if (s1 == null) throw new NullPointerException("s1 is marked non-null but is null");
        else if (function == null) throw new NullPointerException("function is marked non-null but is null");
        else return rocksStorePool.requestRocksColumn(s, s1, function);
    }

    /**
     * Requests multiple RocksColumns from a specific store.
     *
     * @param columnNames list of column names
     * @param group the group name
     * @param rocksStoreName the store name
     * @return list of requested RocksColumns
     */
    @Override
    public List<RocksColumn> requestRocksColumns(@Nonnull List<String> columnNames, @Nonnull String group, @Nonnull String rocksStoreName) {
        return rocksStorePool.requestRocksColumns(columnNames, group, rocksStoreName);
    }

    /**
     * Destroys a RocksColumn within the pool.
     *
     * @param columnName the column name
     * @param group the group name
     */
    @Override
    public void destroyColumn(@Nonnull String columnName, @Nonnull String group) {
        // Destroying a single column leaves the pool registered in the manager. Only whole-pool
        // close or destroy notify the listener.
        rocksStorePool.destroyColumn(columnName, group);
    }

    /**
     * Closes the pool and triggers the listener's {@code onClose} callback.
     */
    @Override
    public void close() {
        // The wrapped pool closes first. If close throws, onClose is never called and the pool
        // stays registered in the manager.
        rocksStorePool.close();
        rocksStorePoolListener.onClose();
    }

    /**
     * Destroys the pool and triggers the listener's {@code onDestroy} callback.
     */
    @Override
    public void destroy() {
        // The wrapped pool is destroyed first. If destroy throws, onDestroy is never called and
        // the pool stays registered.
        rocksStorePool.destroy();
        rocksStorePoolListener.onDestroy();
    }

    /**
     * Creates a new {@code WrappedRockStorePool}.
     *
     * @param rocksStorePool the underlying pool to wrap
     * @param rocksStorePoolListener the listener to notify on lifecycle events
     * @return a new wrapped pool instance
     */
    static WrappedRockStorePool create(RocksStorePool rocksStorePool, RocksStorePoolListener rocksStorePoolListener) {
        // The only way to construct this class. Neither argument is checked here.
        return new WrappedRockStorePool(rocksStorePool, rocksStorePoolListener);
    }
}
