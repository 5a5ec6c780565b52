/*
 * Marker type for this module's caches, adding no members to the toolkit Cache contract.
 */
package com.zoho.onprem.fw.pc.core.cache;

import com.zoho.toolkit.cache.Cache;

public interface PCCache<K, V> extends Cache<K, V> {
}
