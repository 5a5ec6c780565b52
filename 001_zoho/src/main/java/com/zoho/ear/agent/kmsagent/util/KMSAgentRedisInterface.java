package com.zoho.ear.agent.kmsagent.util;

import java.util.Map;

/**
 * Storage for data keys in Redis, held as hash fields.
 */
public interface KMSAgentRedisInterface {
	/**
	 * Initializes the Redis client
	 */
	void init();
	/**
	 * Used to GET a cached value from the Redis server
	 * @param key Redis cache key
	 * @return Redis value
	 */
	public Map<String,String> getKMSAgentRedisKey(String key);
	/**
	 * Used to SET the Redis cache on the Redis server
	 * @param key  Redis cache key
	 * @param field Redis Field
	 * @param value  Redis value
	 */
	public void setKMSAgentRedisKey(String key, String field, String value);
}
