/*
 * Keeps the RocksDB config passed to init in a static field so pool creation can read it through
 * getConfig, and on destroy closes every store pool first and then the shared RocksDB manager.
 */
package com.zoho.onprem.fw.pc.core.components.rocksdb;

import com.zoho.onprem.fw.pc.core.service.PCService;
import com.zoho.toolkit.conf.Config;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Service that manages RocksDB connection pools with lifecycle operations.
 */
public class RocksDBService implements PCService {

    private static final Logger LOGGER = Logger.getLogger(RocksDBService.class.getName());

    /**
     * Static so getConfig needs no service instance; it stays null until init runs.
     */
    private static Config rocksDBConfig;

    @Override
    public void init(final Config rocksdb) {
        rocksDBConfig = rocksdb;
    }

    @Override
    public void destroy() {
        // Pools are closed before the manager below.
        PCRocksDBAPI.INSTANCE().getRocksStorePoolManager().closeAllPool();
        LOGGER.log(Level.INFO, "[PC] Successfully closed all RocksDB store pools.");
        PCRocksDBAPI.INSTANCE().getRocksDBManager().close();
        LOGGER.log(Level.INFO, "[PC] Successfully closed RocksDB manager.");
        LOGGER.log(Level.INFO, "[PC] ## RocksDB Service DESTROYED ##");
    }

    public static Config getConfig() {
        return rocksDBConfig;
    }
}
