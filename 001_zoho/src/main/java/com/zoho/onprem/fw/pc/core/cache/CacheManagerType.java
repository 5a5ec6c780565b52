/*
 * Selects which toolkit manager and memo map a cache belongs to.
 */
package com.zoho.onprem.fw.pc.core.cache;

public enum CacheManagerType {

	DEFAULT,
	LOCAL_ROCKS_DB,
	REMOTE_CACHE;

}
