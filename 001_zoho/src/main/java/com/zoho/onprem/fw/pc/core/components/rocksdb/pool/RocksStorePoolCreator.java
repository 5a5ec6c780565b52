package com.zoho.onprem.fw.pc.core.components.rocksdb.pool;

import com.zoho.onprem.fw.pc.core.components.rocksdb.RocksDBService;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.toolkit.commons.byteunits.BinaryByteUnit;
import com.zoho.toolkit.conf.Config;
import com.zoho.toolkit.rocksdb.RocksStorePool;
import com.zoho.toolkit.rocksdb.RocksStorePoolOptions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.rocksdb.CompressionType;

/**
 * Utility class responsible for creating and repairing {@link RocksStorePool} instances.
 * <p>
 * This class ensures that RocksDB directories are validated and corrupted databases are
 * automatically repaired before creating the pool. It fetches pool configurations from
 * {@link RocksDBService} and builds {@link RocksStorePoolOptions} based on the config.
 * </p>
 */
class RocksStorePoolCreator {

    /**
     * Eager singleton; used by RocksStorePoolManagerImpl to build each named pool.
     */
    private static final RocksStorePoolCreator INSTANCE;

    static {
        INSTANCE = new RocksStorePoolCreator();
    }

    /**
     * Creates a {@link RocksStorePool} for the given pool name.
     * <p>
     * Steps performed:
     * <ol>
     *     <li>Fetch the pool configuration from {@link RocksDBService}.</li>
     *     <li>Build {@link RocksStorePoolOptions} based on the config.</li>
     *     <li>Optionally attempt to repair corrupted RocksDB folders.</li>
     *     <li>Return a new {@link RocksStorePool} instance.</li>
     * </ol>
     * </p>
     *
     * @param poolName the name of the RocksDB pool (non-null)
     * @return a new {@link RocksStorePool} instance
     */
    public RocksStorePool createPool(@Nonnull String poolName) {
        // Reads rocksdb_pools.<poolName> from the service config, so RocksDBService.init must
        // already have run.
        Config poolConfig = RocksDBService.getConfig()
                .getConfig("rocksdb_pools")
                .getConfig(poolName);
        RocksStorePoolOptions rocksStorePoolOptions = getOptions(poolConfig);
        // Auto-repair defaults to on and runs before the pool is built, so store directories are
        // checked before the pool opens them.
        if (RocksDBService.getConfig().getBoolean("rocksdb.allowAutoRepair", true)) {
            repairCorruptedRocksDB(rocksStorePoolOptions);
        }
        return RocksStorePool.newInstance(rocksStorePoolOptions);
    }

    /**
     * Attempts to repair corrupted RocksDB folders within the base directory.
     * <p>
     * This is done by iterating over all directories under the base directory that match
     * the RocksDB store name prefix and running the repair logic.
     * </p>
     *
     * @param rocksStorePoolOptions the options containing the base directory and store prefix
     */
    private void repairCorruptedRocksDB(RocksStorePoolOptions rocksStorePoolOptions) {
        CodeBlockExecutor.runAsUnchecked(() -> {
            Path baseDir = rocksStorePoolOptions.baseDirectory();
            // No base directory yet means there are no stores to check.
            if (Files.notExists(baseDir) || !Files.isDirectory(baseDir)) {
                return;
            }
            // Only direct subdirectories named with the configured prefix are checked. With prefix
            // "cache_", "cache_0" is checked but "other" and plain files are not. A non-corruption
            // error in one directory stops the remaining ones.
            try (Stream<Path> stream = Files.list(baseDir)) {
                stream.filter(Files::isDirectory)
                        .filter(path -> path.getFileName().toString().startsWith(rocksStorePoolOptions.rocksStoreNamePrefix()))
                        .forEach(RocksDBRepairManager.INSTANCE()::attemptRepair);
            }
        });
    }

    /**
     * Builds {@link RocksStorePoolOptions} from the given {@link Config}.
     * <p>
     * Includes settings for:
     * <ul>
     *     <li>Column caches (block, write buffer, write buffer cache)</li>
     *     <li>Background threads</li>
     *     <li>Log file configurations</li>
     *     <li>Base data directory</li>
     *     <li>Compression type</li>
     * </ul>
     * </p>
     *
     * @param poolConfig the RocksDB pool configuration
     * @return the built {@link RocksStorePoolOptions}
     */
    private RocksStorePoolOptions getOptions(Config poolConfig) {
        // data_dir and name_prefix have no defaults. Size keys are in MiB, defaulting to 128, 32
        // and 128, so block_cache_size 256 means 256 MiB. Columns per store are fixed at 10 and
        // compression is always LZ4. Threads default to 6, log files to 16 MiB with 5 kept.
        Path baseDataDIr = Paths.get(poolConfig.getString("data_dir"));
        return RocksStorePoolOptions.builder()
                .maxNoOfColumnsPerStore(10)
                .blockCacheSize(poolConfig.getInt("block_cache_size", 128), BinaryByteUnit.MEBIBYTES)
                .writeBufferCacheSize(poolConfig.getInt("write_buffer_cache_size", 128), BinaryByteUnit.MEBIBYTES)
                .writeBufferSize(poolConfig.getInt("write_buffer_size", 32), BinaryByteUnit.MEBIBYTES)
                .backgroundThreads(poolConfig.getInt("bg_threads", 6))
                .maxLogFileSize(poolConfig.getInt("max_log_file_size", 16), BinaryByteUnit.MEBIBYTES)
                .noOfLogFilesToKeepPerStore(poolConfig.getInt("no_log_files", 5))
                .baseDirectory(baseDataDIr)
                .rocksStoreNamePrefix(poolConfig.getString("name_prefix"))
                .compressionType(CompressionType.LZ4_COMPRESSION)
                .build();
    }

    private RocksStorePoolCreator() {
    }

    public static RocksStorePoolCreator INSTANCE() {
        return INSTANCE;
    }
}
