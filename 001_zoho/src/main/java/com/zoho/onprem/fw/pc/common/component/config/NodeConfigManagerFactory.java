/*
 * Builds cache-backed entity managers, keyed by Long, for PCNode types. The class-based overload
 * wraps the entity class in an EntityManagerConfig and calls the config overload. That overload
 * passes the cache adapter and config straight to
 * PCEntityManagerFactory.createCacheableEntityManager.
 */
package com.zoho.onprem.fw.pc.common.component.config;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.EntityManagerConfig;
import com.zoho.onprem.fw.entity.cache.CacheAdapter;
import com.zoho.onprem.fw.pc.common.component.config.entity.PCNode;
import com.zoho.onprem.fw.pc.core.entity.PCEntityManagerFactory;

import javax.annotation.Nonnull;

public class NodeConfigManagerFactory {

	/**
	 * Use this overload when the entity class is the only setting needed; every other config field
	 * keeps its builder default.
	 */
	public static <N extends PCNode> EntityManager<Long, N> createNodeConfigManager(@Nonnull CacheAdapter<Long, N> cacheAdapter, @Nonnull Class<N> entityClass) {
		// The entityClass passed in is what ties the config to N.
		EntityManagerConfig<Long, N> entityManagerConfig = EntityManagerConfig.<Long, N>builder().entityClass(entityClass).build();
		return createNodeConfigManager(cacheAdapter, entityManagerConfig);
	}

	public static <N extends PCNode> EntityManager<Long, N> createNodeConfigManager(@Nonnull CacheAdapter<Long, N> cacheAdapter, @Nonnull EntityManagerConfig<Long, N> config) {
		return PCEntityManagerFactory.createCacheableEntityManager(cacheAdapter, config);
	}

}
