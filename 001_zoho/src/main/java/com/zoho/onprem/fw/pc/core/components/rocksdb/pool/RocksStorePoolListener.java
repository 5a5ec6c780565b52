package com.zoho.onprem.fw.pc.core.components.rocksdb.pool;

/**
 * Listener interface for RocksStorePool lifecycle events.
 * <p>
 * Implementations of this interface can be registered to receive
 * notifications when a RocksStorePool is either closed or destroyed.
 * </p>
 */
interface RocksStorePoolListener {

    /**
     * Called when the RocksStorePool is closed.
     */
    void onClose();

    /**
     * Called when the RocksStorePool is destroyed.
     */
    void onDestroy();
}
