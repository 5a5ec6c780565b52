/*
 * Hands out memoised PCCache wrappers for in-memory, local RocksDB and centralised caches, keyed
 * first by CacheManagerType and then by cache name. On a miss, the get-or-create helpers build the
 * wrapper once inside ConcurrentHashMap.computeIfAbsent. The underlying toolkit manager comes from
 * a MultiTenantContainer whose resolver reads the type that createCache has just put in a
 * thread-local. Typed persistable caches first make sure marshallers exist for their key and value
 * classes. initialise must run before the default-options in-memory overload is used.
 */
package com.zoho.onprem.fw.pc.core.cache;

import com.zoho.onprem.fw.multitenant.MultiTenantContainer;
import com.zoho.onprem.fw.pc.common.errorcode.impl.PCCommonErrorCodes;
import com.zoho.onprem.fw.pc.core.components.grpc.PCGrpcAPI;
import com.zoho.onprem.fw.pc.core.components.grpc.server.GrpcServerManager;
import com.zoho.onprem.fw.pc.core.components.rocksdb.PCRocksDBAPI;
import com.zoho.onprem.fw.pc.util.DistExecutor;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;
import com.zoho.toolkit.cache.Cache;
import com.zoho.toolkit.cache.remote.CacheManagerService;
import com.zoho.toolkit.cache.remote.RemoteCache;
import com.zoho.toolkit.cache.remote.RemoteCacheManager;
import com.zoho.toolkit.cache.remote.RemoteCacheOptions;
import com.zoho.toolkit.cache.rocks.RocksPooledCacheOptions;
import com.zoho.toolkit.conf.Config;
import com.zoho.toolkit.marshaller.BinaryMarshaller;

import java.io.Serializable;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

class CacheManagerImpl extends CacheManager {

	private static final Logger LOGGER = Logger.getLogger(CacheManagerImpl.class.getName());
	/**
	 * Eager singleton, so the constructor and its config lookup run when the class loads.
	 */
	private static final CacheManagerImpl INSTANCE = new CacheManagerImpl();

	/**
	 * Holds one toolkit cache manager per CacheManagerType. The resolver ignores the service name
	 * it receives and returns the thread's current type, and close(type) removes managers by that
	 * same key.
	 */
	private final MultiTenantContainer<CacheManagerType, String, com.zoho.toolkit.cache.CacheManager> multiTenantContainer;
	private final ThreadLocal<CacheManagerType> threadLocal = new ThreadLocal<>();

	/**
	 * Maps type to cache name to PCCache. The service name is not part of the key, so a second
	 * service asking for the same type and name gets the wrapper built for the first one.
	 */
	private final Map<CacheManagerType, Map<String, PCCache<?, ?>>> cacheMap = new ConcurrentHashMap<>();

	/**
	 * Null until initialise runs. convert reads its getters, so any cache not already memoised
	 * needs initialise first.
	 */
	private CacheOptions defaultCacheOptions;

	private CacheManagerImpl() {
		// The factory class comes from the cache.manager.factory.class setting, falling back to
		// DefaultCacheManagerFactory.
		final var cacheManagerFactory = PCUtil.getConfig().getInstance("cache.manager.factory.class", new DefaultCacheManagerFactory());
		this.multiTenantContainer = MultiTenantContainer.createInstance(serviceName -> threadLocal.get(), () -> {
			throw new IllegalArgumentException();
		}, cacheManagerFactory::createCacheManager);
	}

	@Override
	protected void initialise(Config config) {
		// Defaults for missing keys: all four flags off, expiry 10 minutes, initial capacity 100
		// and maximum size 1000.
		this.defaultCacheOptions = CacheOptions.builder()
		                                         .enableSoftValues(config.getBoolean("im.cache.enable.soft.value", false))
		                                         .enableWeakKeys(config.getBoolean("im.cache.enable.weak.keys", false))
		                                         .enableWeakValues(config.getBoolean("im.cache.enable.weak.values", false))
		                                         .enableStats(config.getBoolean("im.cache.enable.stats", false))
		                                         .expireAfter(config.getInt("im.cache.alive.time.in.min", 10))
		                                         .initialCapacity(config.getInt("im.cache.initial.Capacity", 100))
		                                         .maxSize(config.getInt("im.cache.max.size", 1000)).build();
		LOGGER.log(Level.INFO, "Default cache options configured successfully from configuration file.");

		// Through DistExecutor.runSilentlyIfPrimary, builds a manager whose caches hold raw byte
		// arrays in the "pc_centralised_cache" RocksDB bridge. It then adds a manager service and
		// a cache service to the "default" gRPC server, restarting that server.
		DistExecutor.runSilentlyIfPrimary(() -> {
			final var rocksPoolCacheBridge = PCRocksDBAPI.INSTANCE().getRocksPoolCacheBridge("pc_centralised_cache");
			RocksPooledCacheOptions<byte[], byte[]> cacheOptions = RocksPooledCacheOptions.builder()
			                                                                               .keyMarshaller(BinaryMarshaller.byteArrayMarshaller())
			                                                                               .valueMarshaller(BinaryMarshaller.byteArrayMarshaller())
			                                                                               .rocksPoolCacheBridge(rocksPoolCacheBridge)
			                                                                               .build();
			com.zoho.toolkit.cache.CacheManager cacheManager = com.zoho.toolkit.cache.CacheManager.defaultManager();

			// The manager service uses createCache, while the cache service uses getOrCreateCache
			// so repeated names reuse a cache. Both keep bytes, leaving typed marshalling to
			// callers.
			final var cacheManagerService = CacheManagerService.of(cacheManager, name -> cacheManager.createCache(name, cacheOptions));
			final var cacheService = com.zoho.toolkit.cache.remote.CacheService.rawCacheOf(name -> cacheManager.getOrCreateCache(name, n -> cacheOptions));
			CodeBlockExecutor.runAsUnchecked(() -> GrpcServerManager.getInstance().addServicesAndRestart("default",
			                                                                                        List.of(cacheManagerService, cacheService)));
		});
	}

	@Override
	@Nonnull
	public <K, V> PCCache<K, V> getOrCreateInMemoryCache(@Nonnull String serviceName, @Nonnull String cacheName) {
		return getOrCreateInMemoryCache(serviceName, cacheName, defaultCacheOptions);
	}

	@Override
	@Nonnull
	public <K, V> PCCache<K, V> getOrCreateInMemoryCache(@Nonnull String serviceName, @Nonnull String cacheName, @Nonnull CacheOptions cacheOptions) {
		// The supplier runs only on a memo miss; a hit returns the stored wrapper and ignores
		// cacheOptions.
		return getOrCreateInMemoryCache(cacheName, () -> {
			final Cache<K, V> cache = createCache(CacheManagerType.DEFAULT, () -> {
				final com.zoho.toolkit.cache.CacheOptions<K, V> mickeyCacheOptions = convert(cacheOptions);
				return multiTenantContainer.getOrCreateInstance(serviceName).createCache(cacheName, mickeyCacheOptions);
			});
			LOGGER.log(Level.FINE, "[PC] Successfully created a in-memory cache {0} for the service name {1}", new Object[] { cacheName, serviceName });
			return PCCacheImpl.createCache(cache);
		});
	}

	/**
	 * maxSize becomes maximumSize and the expiry in minutes becomes a Duration, so 10 gives
	 * Duration.ofMinutes(10).
	 */
	private <K, V> com.zoho.toolkit.cache.CacheOptions<K, V> convert(CacheOptions cacheOptions) {
		return com.zoho.toolkit.cache.CacheOptions.<K, V>builder().enableSoftValues(cacheOptions.isEnableSoftValues()).enableWeakValues(cacheOptions.isEnableWeakValues()).enableWeakKeys(
				cacheOptions.isEnableWeakKeys()).enableStats(cacheOptions.isEnableStats()).initialCapacity(cacheOptions.getInitialCapacity()).maximumSize(
				cacheOptions.getMaxSize()).expireAfter(Duration.ofMinutes(cacheOptions.getExpireAfter())).build();
	}

	@Override
	@Nonnull
	public PCCache<String, String> getOrCreatePersistableCache(@Nonnull String serviceName, @Nonnull String cacheName) {
		return getOrCreatePersistableCache(serviceName, cacheName, String.class, String.class);
	}

	@Override
	@Nonnull
	public <K, V> PCCache<K, V> getOrCreatePersistableCache(@Nonnull String serviceName, @Nonnull String cacheName, @Nonnull Class<K> keyType,
	                                                        @Nonnull Class<V> valueType) {
		return getOrCreateRocksDBCache(CacheManagerType.LOCAL_ROCKS_DB, cacheName, () -> {
			final Cache<K, V> cache = createCache(CacheManagerType.LOCAL_ROCKS_DB,
					() -> createTypedCache(multiTenantContainer.getOrCreateInstance(serviceName), CacheManagerType.LOCAL_ROCKS_DB, cacheName, keyType, valueType));
			LOGGER.log(Level.FINE, "[PC] Successfully created a persistable cache {0} for the service {1}", new Object[] { cacheName, serviceName });
			return PCCacheImpl.createCache(cache);
		});
	}

	@Override
	@Nonnull
	public PCCache<String, String> getOrCreatePersistableCentralisedCache(@Nonnull String serviceName, @Nonnull String cacheName) {
		return getOrCreatePersistableCentralisedCache(serviceName, cacheName, String.class, String.class);
	}

	@Override
	@Nonnull
	public <K, V> PCCache<K, V> getOrCreatePersistableCentralisedCache(@Nonnull String serviceName, @Nonnull String cacheName,
	                                                                   @Nonnull Class<K> keyType, @Nonnull Class<V> valueType) {
		// Same path as the local persistable cache but under REMOTE_CACHE, which picks the
		// centralised branch below and its own toolkit manager.
		return getOrCreateRocksDBCache(CacheManagerType.REMOTE_CACHE, cacheName, () -> {
			final Cache<K, V> cache = createCache(CacheManagerType.REMOTE_CACHE,
					() -> createTypedCache(multiTenantContainer.getOrCreateInstance(serviceName), CacheManagerType.REMOTE_CACHE, cacheName, keyType, valueType));
			LOGGER.log(Level.FINE, "[PC] Successfully created a persistable centralized cache {0} for the service {1}", new Object[] { cacheName, serviceName });
			return PCCacheImpl.createCache(cache);
		});
	}

	/**
	 * Registering first means both getMarshaller calls find a marshaller. DEFAULT falls to the
	 * final throw, since in-memory caches never come here.
	 */
	private <K, V> Cache<K, V> createTypedCache(final com.zoho.toolkit.cache.CacheManager cacheManager, final CacheManagerType cacheManagerType, final String cacheName,
	                                            final Class<K> keyType, final Class<V> valueType) {
		registerMarshallerIfNotRegistered(keyType);
		registerMarshallerIfNotRegistered(valueType);

		final BinaryMarshaller<K> keyMarshaller = PCMarshallerRegistry.getMarshaller(keyType);
		final BinaryMarshaller<V> valueMarshaller = PCMarshallerRegistry.getMarshaller(valueType);
		final var rocksDBAPI = PCRocksDBAPI.INSTANCE();
		if (cacheManagerType.equals(CacheManagerType.REMOTE_CACHE)) {
			// A RemoteCacheManager gets the typed marshallers in RemoteCacheOptions; any other
			// manager builds the cache locally over the shared byte-array store.
			if (cacheManager instanceof RemoteCacheManager) {
				return cacheManager.createCache(cacheName, RemoteCacheOptions.<K, V>builder().keyMarshaller(keyMarshaller).valueMarshaller(valueMarshaller).build());
			}
			RocksPooledCacheOptions<byte[], byte[]> rawCacheOptions = RocksPooledCacheOptions.builder().keyMarshaller(BinaryMarshaller.byteArrayMarshaller()).valueMarshaller(
					BinaryMarshaller.byteArrayMarshaller()).rocksPoolCacheBridge(rocksDBAPI.getRocksPoolCacheBridge("pc_centralised_cache")).build();
			// Reuses a raw cache of this name if this manager already has one, and RemoteCache
			// converts typed keys and values to and from its bytes.
			final var rawCache = cacheManager.<byte[], byte[]>getOrCreateCache(cacheName, n -> rawCacheOptions);
			return RemoteCache.<K, V>create(rawCache, keyMarshaller, valueMarshaller);
		} else if (cacheManagerType.equals(CacheManagerType.LOCAL_ROCKS_DB)) {
			// Local persistable caches use the "default" RocksDB bridge with the typed marshallers
			// directly.
			return cacheManager.<K, V>createCache(cacheName,
					RocksPooledCacheOptions.<K, V>builder().keyMarshaller(keyMarshaller).valueMarshaller(valueMarshaller).rocksPoolCacheBridge(rocksDBAPI.getRocksPoolCacheBridge("default")).build());
		} else {
			throw new UnsupportedOperationException("Un supported manager type passed");
		}
	}

	// TODO support marshallers for unsafe
	@Override
	@Nonnull
	public <K, V> PCCache<K, V> getOrCreateUnsafeCache(@Nonnull String serviceName, @Nonnull String cacheName, @Nonnull Class<K> keyType,
	                                                   @Nonnull Class<V> valueType) {
		throw new UnsupportedOperationException();
	}

	@Override
	@Nonnull
	public <K, V> PCCache<K, V> getOrCreateUnsafeCache(@Nonnull String serviceName, @Nonnull String cacheName) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void close() {
		// Closes every per-type manager, then drops all wrappers so later calls build fresh
		// caches.
		multiTenantContainer.removeAll(com.zoho.toolkit.cache.CacheManager::close);
		cacheMap.clear();
	}

	/**
	 * The memo entry goes first, so the next request for this type builds a new wrapper and
	 * manager. For REMOTE_CACHE the "pc_centralised_cache" gRPC channel is closed too.
	 */
	protected void close(CacheManagerType cacheManagerType) {
		cacheMap.remove(cacheManagerType);
		Optional.ofNullable(multiTenantContainer.remove(cacheManagerType)).ifPresent(cacheManager -> {
			cacheManager.close();
			if(cacheManagerType == CacheManagerType.REMOTE_CACHE) {
				PCGrpcAPI.INSTANCE().getChannelManager().closeChannel("pc_centralised_cache");
			}
		});
	}

	/**
	 * The finally clears the type even when the supplier throws, so a pooled thread carries no
	 * stale type into a later lookup.
	 */
	private <K, V> Cache<K, V> createCache(CacheManagerType type, Supplier<Cache<K, V>> supplier) {
		try {
			threadLocal.set(type);
			return supplier.get();
		} finally {
			threadLocal.remove();
		}
	}

	/**
	 * Reads the memo first; on a miss, computeIfAbsent at both levels makes concurrent callers for
	 * one name share a single wrapper. The supplier runs inside the inner computeIfAbsent, so it
	 * must not touch that map. The cast is unchecked: asking again with other K and V returns the
	 * first wrapper.
	 */
	private <K, V> PCCache<K, V> getOrCreateInMemoryCache(String cacheName, Supplier<PCCache<K, V>> supplier) {
		return NullSafeExecutor.orElseGet((PCCache<K, V>) getCache(CacheManagerType.DEFAULT, cacheName), () -> {
			final Map<String, PCCache<?, ?>> cacheKeyPCCacheMap = cacheMap.computeIfAbsent(CacheManagerType.DEFAULT, key -> new ConcurrentHashMap<>());
			return (PCCache<K, V>) cacheKeyPCCacheMap.computeIfAbsent(cacheName, name -> supplier.get());
		});
	}

	private <K, V> PCCache<K, V> getOrCreateRocksDBCache(CacheManagerType cacheManagerType, String cacheName, Supplier<PCCache<K, V>> supplier) {
		return NullSafeExecutor.orElseGet((PCCache<K, V>) getCache(cacheManagerType, cacheName), () -> {
			final Map<String, PCCache<?, ?>> cacheKeyPCCacheMap = cacheMap.computeIfAbsent(cacheManagerType, key -> new ConcurrentHashMap<>());
			return (PCCache<K, V>) cacheKeyPCCacheMap.computeIfAbsent(cacheName, name -> supplier.get());
		});
	}

	@Override
	public Map<String, PCCache<?, ?>> getAllCache(CacheManagerType cacheManagerType) {
		// Returns the live inner map, not a copy, or null if no cache of this type exists since
		// the last close.
		return cacheMap.get(cacheManagerType);
	}

	private void registerMarshallerIfNotRegistered(Class<?> clazz) {
		// A class that already has a marshaller keeps it; otherwise a Serializable class such as
		// String gets Java serialization, and any other class throws UNKNOWN_TYPE_ERROR.
		NullSafeExecutor.executeIfNotPresent(PCMarshallerRegistry.getMarshaller(clazz), () -> {
			if (Serializable.class.isAssignableFrom(clazz)) {
				PCMarshallerRegistry.registerMarshaller(clazz, BinaryMarshaller.javaSerializationMarshaller());
			} else {
				throw PCCommonErrorCodes.UNKNOWN_TYPE_ERROR.getRuntimeError("Unknown class type for registering marshaller");
			}
		});
	}

	private PCCache<?, ?> getCache(final CacheManagerType cacheManagerType, final String cacheName) {
		// Null when the type has no map yet or the name is not in it.
		return NullSafeExecutor.tryGet(cacheMap.get(cacheManagerType), cacheKeyPCacheMap -> cacheKeyPCacheMap.get(cacheName)).orElse(null);
	}

	static CacheManagerImpl INSTANCE() {
		return INSTANCE;
	}
}
