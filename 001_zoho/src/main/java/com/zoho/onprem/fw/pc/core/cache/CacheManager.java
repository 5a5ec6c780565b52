/*
 * Declares get-or-create methods for in-memory, persistable, centralised persistable and unsafe
 * caches, addressed by service name and cache name, with some overloads taking options or key and
 * value classes. initialise and close frame the lifecycle, and getAllCache returns the caches held
 * for one CacheManagerType.
 */
package com.zoho.onprem.fw.pc.core.cache;

import com.zoho.toolkit.conf.Config;

import java.util.Map;

import javax.annotation.Nonnull;

public abstract class CacheManager {

	@Nonnull
	public abstract <K, V> PCCache<K, V> getOrCreateInMemoryCache(@Nonnull String serviceName, @Nonnull String cacheName);

	@Nonnull
	public abstract <K, V> PCCache<K, V> getOrCreateInMemoryCache(@Nonnull String serviceName, @Nonnull String cacheName, @Nonnull CacheOptions cacheOptions);

	@Nonnull
	public abstract PCCache<String, String> getOrCreatePersistableCache(@Nonnull String serviceName, @Nonnull String cacheName);

	@Nonnull
	public abstract <K, V> PCCache<K, V> getOrCreatePersistableCache(@Nonnull String serviceName, @Nonnull String cacheName, @Nonnull Class<K> keyType,
	                                                                 @Nonnull Class<V> valueType);

	@Nonnull
	public abstract PCCache<String, String> getOrCreatePersistableCentralisedCache(@Nonnull String serviceName, @Nonnull String cacheName);

	@Nonnull
	public abstract <K, V> PCCache<K, V> getOrCreatePersistableCentralisedCache(@Nonnull String serviceName, @Nonnull String cacheName,
	                                                                            @Nonnull Class<K> keyType, @Nonnull Class<V> valueType);

	@Nonnull
	public abstract <K, V> PCCache<K, V> getOrCreateUnsafeCache(@Nonnull String serviceName, @Nonnull String cacheName, @Nonnull Class<K> keyType,
	                                                            @Nonnull Class<V> valueType);

	@Nonnull
	public abstract <K, V> PCCache<K, V> getOrCreateUnsafeCache(@Nonnull String serviceName, @Nonnull String cacheName);

	/**
	 * Protected, so only the package and subclasses can configure the manager from a Config.
	 */
	protected abstract void initialise(Config config);

	/**
	 * Protected like initialise, so shutdown is driven from inside the package or a subclass.
	 */
	protected abstract void close();

	public abstract Map<String, PCCache<?, ?>> getAllCache(CacheManagerType cacheManagerType);
}
