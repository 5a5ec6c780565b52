/*
 * Builds the underlying toolkit cache manager for one CacheManagerType.
 */
package com.zoho.onprem.fw.pc.core.cache;

import javax.annotation.Nonnull;

public interface CacheManagerFactory {

	@Nonnull
	com.zoho.toolkit.cache.CacheManager createCacheManager(@Nonnull CacheManagerType cacheManagerType);

}
