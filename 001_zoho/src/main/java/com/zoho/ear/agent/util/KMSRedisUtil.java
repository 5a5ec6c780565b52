/*
 * Reads and writes cached key material in three Redis stores through lazily built, shared static
 * Jedis pools. getRedisKey routes by kmsType to a file store or a DB store, which both hold plain
 * strings. The remote store holds hashes with a "key" field, an optional "iv" field and a flag;
 * they are read with hgetAll, written by setRemoteRedisKey and removed by deleteRemoteRedisKey.
 * Each pool is created at most once under the class lock, from host, port and credentials in
 * EARInternalConfiguration, and init can build the file and DB pools up front. Each operation
 * borrows a connection, wraps it with instrumentJedis and closes the wrapper in a finally block;
 * failed reads are logged and give null.
 */
package com.zoho.ear.agent.util;

import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EARInternalConfiguration;
import com.zoho.ear.jedis.v448.DefaultJedisClientConfig;
import com.zoho.ear.jedis.v448.HostAndPort;
import com.zoho.ear.jedis.v448.Jedis;
import com.zoho.ear.jedis.v448.JedisClientConfig;
import com.zoho.ear.jedis.v448.JedisPool;
import com.zoho.ear.jedis.v448.JedisPoolConfig;
import com.zoho.ear.jedis.v448.exceptions.JedisConnectionException;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class KMSRedisUtil {
	
	private static final Logger LOGGER = Logger.getLogger(KMSRedisUtil.class.getName());		
	/**
	 * Pools are volatile so the unlocked null check in the getters sees a pool fully published by
	 * another thread; each stays null until host and credentials allow it to be built, and no code
	 * here resets one.
	 */
	private static volatile JedisPool kmsFileJedisPool = null;
	private static volatile JedisPool kmsDBJedisPool = null;
	private static volatile JedisPool remoteJedisPool = null;

	/**
	 * Pool limits: at most 28 connections and 8 idle; TIMEOUT is in milliseconds and serves as
	 * both the wait for a free connection and the connect timeout.
	 */
	private final static int MAXTOTAL = 28;
	private final static int MAXIDLE = 8;
	private final static int TIMEOUT = 1000;

	/**
	 * Failures here are only logged, so a pool that could not be built is retried lazily on the
	 * next lookup.
	 */
	public static void init(String refreshToken) {
		getKMSFileJedisPool(refreshToken);
		getKMSDBJedisPool(refreshToken);
	}
	
	/**
	 * kmsType 3 selects the file Redis; every other value, unknown ones included, goes to the DB
	 * Redis.
	 */
	protected static String getRedisKey(String keytoken, int kmsType, String refreshToken){
		if(kmsType == 3) {
			return getKMSFileRedisKey(keytoken,refreshToken);
		}
		return getKMSDBRedisKey(keytoken,refreshToken);
	}

	/**
	 * Returns the string stored under keytoken, or null when the pool cannot be built, the key is
	 * absent or any exception occurs.
	 */
	private static String getKMSFileRedisKey(String keytoken, String refreshToken){
		String cachedKey = null;
		Jedis jedis = null;
		// A first attempt to build the pool; if host or credentials are missing it stays null and
		// the else branch logs, so the caller reads the key from the database.
		if (kmsFileJedisPool == null) {
			getKMSFileJedisPool(refreshToken);
		}
		if (kmsFileJedisPool != null) {
			try {
				// The getter returns the pool that already exists here; getResource borrows a
				// connection and waits up to TIMEOUT ms when all 28 are in use.
				jedis = instrumentJedis(getKMSFileJedisPool(refreshToken).getResource(), EARInternalConfiguration.getKMSFileRedisHost() );
				cachedKey = jedis.get(keytoken);
				
				LOGGER.log(Level.FINE, "::::Key fetched from File Redis Cache::::" + keytoken);
			}
			catch (JedisConnectionException ex1) {
				LOGGER.log(Level.WARNING, ":::Exception while connecting to File Redis:::" + ex1);
				return cachedKey;
			}
			catch (Exception ex3) {
				LOGGER.log(Level.SEVERE, "::::Exception while fetching "+keytoken+" key from File Redis Cache::::" + ex3);
				return cachedKey;
			}
			finally {
				if (jedis != null) {
					jedis.close();
				}
			}
		} 
		else {
			LOGGER.log(Level.WARNING, ":::Unable to make connection with File Redis:::RedisHost is null:::Key will be Fetched from DB");
		}
		return cachedKey;
	}

	/**
	 * Same flow as the file variant, against the DB Redis pool and host.
	 */
	private static String getKMSDBRedisKey(String keytoken, String refreshToken){

		String cachedKey = null;
		Jedis jedis = null;
		if (kmsDBJedisPool == null) {
			getKMSDBJedisPool(refreshToken);
		}
		if (kmsDBJedisPool != null) {
			try {
				jedis = instrumentJedis(getKMSDBJedisPool(refreshToken).getResource(), EARInternalConfiguration.getKMSDBRedisHost());
				cachedKey = jedis.get(keytoken);
				
				LOGGER.log(Level.FINE, "::::Key fetched from DB Redis Cache::::" + keytoken);
			}
			catch (JedisConnectionException ex1) {
				LOGGER.log(Level.WARNING, ":::Exception while connecting to DB Redis:::" + ex1);
				return cachedKey;
			}
			catch (Exception ex3) {
				LOGGER.log(Level.SEVERE, "::::Exception while fetching "+keytoken+" key from DB Redis Cache::::" + ex3);
				return cachedKey;
			}
			finally {
				if (jedis != null) {
					jedis.close();
				}
			}
		} 
		else {
			LOGGER.log(Level.WARNING, ":::Unable to make connection with DB Redis:::RedisHost is null:::Key will be Fetched from DB");
		}
		return cachedKey;
	}

	/**
	 * Returns the whole hash under keytoken, e.g. key, iv and is_byok_enabled as written by
	 * setRemoteRedisKey, or null on an unbuilt pool or an error; authEnabled only matters if this
	 * call creates the pool.
	 */
	protected static Map<String, String> getRemoteRedisKey(String keytoken, String refreshToken, boolean authEnabled){
		Map<String, String> cachedKey = null;
		Jedis jedis = null;
		if (remoteJedisPool == null) {
			getRemoteJedisPool(refreshToken, authEnabled);
		}
		if (remoteJedisPool != null) {
			try {
				jedis = instrumentJedis(getRemoteJedisPool(refreshToken, authEnabled).getResource(), EARInternalConfiguration.getRemoteRedisHost(refreshToken));
				cachedKey = jedis.hgetAll(keytoken);
				
				LOGGER.log(Level.FINE, "KMS Module::::Key fetched from Remote Redis Cache::::" + keytoken);
			}
			catch (JedisConnectionException ex1) {
				LOGGER.log(Level.WARNING, "KMS Module::::Exception while connecting to Remote Redis:::" + ex1);
				return cachedKey;
			}
			catch (Exception ex3) {
				LOGGER.log(Level.SEVERE, "KMS Module:::::Exception while fetching "+keytoken+" key from Remote Redis Cache::::" + ex3);
				return cachedKey;
			}
			finally {
				if (jedis != null) {
					jedis.close();
				}
			}
		} 
		else {
			LOGGER.log(Level.WARNING, "KMS Module::::Unable to make connection with Remote Redis:::RedisHost is null:::Key will be Fetched from DB");
		}
		return cachedKey;
	}

	/**
	 * Errors are logged and swallowed, so a failed write just leaves the key uncached and the
	 * caller carries on.
	 */
	public static void setRemoteRedisKey(String keytoken, String key, String iv, String refreshToken, int expiry) {
		
		Map<String, String> keymap = new HashMap<>();
		keymap.put("key", key);
		
		if(iv != null) {
			keymap.put("iv", iv);
		}

		Jedis jedis = null;

		if (remoteJedisPool == null) {
			// Here the auth choice for a new remote pool comes from configuration, while the read
			// and delete methods take it from their caller.
			getRemoteJedisPool(refreshToken, EARInternalConfiguration.isRemoteRedisAuthEnabled(refreshToken));
		}
		if (remoteJedisPool != null) {
			try {
				jedis = instrumentJedis(getRemoteJedisPool(refreshToken, EARInternalConfiguration.isRemoteRedisAuthEnabled(refreshToken)).getResource(), EARInternalConfiguration.getRemoteRedisHost(refreshToken));

				// With a positive expiry the hash also gets is_byok_enabled=false and a TTL of
				// expiry seconds, so 3600 drops it after an hour; zero or a negative value writes
				// it with no TTL and without that flag field.
				if(expiry > 0) {
					keymap.put("is_byok_enabled", "false");
					jedis.hmset(keytoken, keymap);
					jedis.expire(keytoken, expiry);
				}
				else {
					jedis.hmset(keytoken, keymap);
				}
				LOGGER.log(Level.INFO, "::::Key Added to Remote Redis Cache::::{0}" , new Object[]{keytoken});
			}
			catch (JedisConnectionException ex1) {
				LOGGER.log(Level.WARNING, ":::Exception while connecting to Remote Redis:::" + ex1);
			}
			catch (Exception ex2) {
				LOGGER.log(Level.SEVERE, "::::Exception while adding key in Remote Redis Cache::::", ex2);
			}
			finally {
				if (jedis != null) {
					jedis.close();
				}
			}
		} 
		else {
			LOGGER.log(Level.WARNING, "KMS Module::::Unable to make connection with Remote Redis:::RedisHost is null:::Key will not be cached in Redis");
		}
	}

	/**
	 * With no remote host configured the pool is null, and the NullPointerException from
	 * getResource falls into the generic handler and is logged.
	 */
	public static void deleteRemoteRedisKey(String keytoken, String refreshToken, boolean authEnabled) {
		Jedis jedis = null;
		try {
			jedis = instrumentJedis(getRemoteJedisPool(refreshToken, authEnabled).getResource(), EARInternalConfiguration.getRemoteRedisHost(refreshToken));
			jedis.del(keytoken);
		}
		catch (JedisConnectionException ex1) {
			LOGGER.log(Level.WARNING, ":::Exception while connecting to Redis:::" + ex1);
			// Connection failures are rethrown after logging so the caller can see that Redis is
			// unreachable; all other errors are only logged.
			throw ex1;
		}
		catch (Exception ex2) {
			LOGGER.log(Level.SEVERE, "::::Exception while deleting key from Redis Cache::::", ex2);
		}
		finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}

	/**
	 * The outer null check skips the lock once the pool exists, and the inner check stops two
	 * threads that both saw null from each creating a pool. An EARException from the config
	 * lookups is logged and leaves the pool null.
	 */
	private static JedisPool getKMSFileJedisPool(String refreshToken) {
		try {
			if (kmsFileJedisPool == null) {
				synchronized (KMSRedisUtil.class) {
					String redisHost = EARInternalConfiguration.getKMSFileRedisHost();
					JSONObject redisCredentials = EARInternalConfiguration.getRedisCredentials(refreshToken);
					if (kmsFileJedisPool == null && redisHost != null) {					
						JedisPoolConfig poolConfig = new JedisPoolConfig();
						poolConfig.setMaxTotal(MAXTOTAL);
						poolConfig.setMaxWaitMillis(TIMEOUT);
						poolConfig.setMaxIdle(MAXIDLE);
						if(redisCredentials != null) {
							String redisUserName = redisCredentials.optString("kms_redis_user", null);
							String redisPassword = redisCredentials.optString("kms_redis_password", null);
							if(redisUserName != null && redisPassword != null) {
								LOGGER.log(Level.INFO, "::::Creating Jedis Pool::::For File Redis:::Authentication:True:::");
								// Connects to database 1 with the user and password from
								// kms_redis_user and kms_redis_password; if either is missing no
								// pool is created and lookups fall back.
								JedisClientConfig clientConfig = DefaultJedisClientConfig.builder().connectionTimeoutMillis(TIMEOUT).database(1).clientName("KMSFileRedisPool").user(redisUserName).password(redisPassword).build();
								kmsFileJedisPool = new JedisPool(poolConfig,
										new HostAndPort(redisHost, EARInternalConfiguration.getKMSRedisPort()),clientConfig);
							}
							else {
								LOGGER.log(Level.WARNING, "::::KMS File Redis Credentials are NULL:::" );
							}
						}
						else {
							LOGGER.log(Level.WARNING, "::::KMS File Redis Credentials are NULL:::" );
						}
					}
				}
			}
		}
		catch (EARException ex1) {
			LOGGER.log(Level.WARNING, ":::KMS File Redis IP/Port is NULL:::{0}", ex1.getMessage());
		}
		return kmsFileJedisPool;
	}

	/**
	 * Same steps as getKMSFileJedisPool, using the DB host and its own client name with the same
	 * port and credentials.
	 */
	private static JedisPool getKMSDBJedisPool(String refreshToken) {
		try {
			if (kmsDBJedisPool == null) {
				synchronized (KMSRedisUtil.class) {
					String redisHost = EARInternalConfiguration.getKMSDBRedisHost();
					JSONObject redisCredentials = EARInternalConfiguration.getRedisCredentials(refreshToken);
					if (kmsDBJedisPool == null && redisHost != null) {					
						JedisPoolConfig poolConfig = new JedisPoolConfig();
						poolConfig.setMaxTotal(MAXTOTAL);
						poolConfig.setMaxWaitMillis(TIMEOUT);
						poolConfig.setMaxIdle(MAXIDLE);
						if(redisCredentials != null) {
							String redisUserName = redisCredentials.optString("kms_redis_user", null);
							String redisPassword = redisCredentials.optString("kms_redis_password", null);
							if(redisUserName != null && redisPassword != null) {
								LOGGER.log(Level.INFO, "::::Creating Jedis Pool::::For DB Redis:::Authentication:True:::");
								JedisClientConfig clientConfig = DefaultJedisClientConfig.builder().connectionTimeoutMillis(TIMEOUT).database(1).clientName("KMSDBRedisPool").user(redisUserName).password(redisPassword).build();
								kmsDBJedisPool = new JedisPool(poolConfig,
										new HostAndPort(redisHost, EARInternalConfiguration.getKMSRedisPort()),clientConfig);
							}
							else {
								LOGGER.log(Level.WARNING, "::::KMS DB Redis Credentials are NULL:::" );
							}
						}
						else {
							LOGGER.log(Level.WARNING, "::::KMS DB Redis Credentials are NULL:::" );
						}
					}
				}
			}
		}
		catch (EARException ex1) {
			LOGGER.log(Level.WARNING, ":::KMS DB Redis IP/PORT is NULL:::{0}", ex1.getMessage());
		}
		return kmsDBJedisPool;
	}

	/**
	 * Public and without the EARException handler. With authEnabled, a missing user or password
	 * still leads to a pool without authentication, not to no pool. All remote pools use database
	 * 1.
	 */
	public static JedisPool getRemoteJedisPool(String refreshToken, boolean authEnabled) {
		if (remoteJedisPool == null) {
			synchronized (KMSRedisUtil.class) {
				String remoteRedisHost = EARInternalConfiguration.getRemoteRedisHost(refreshToken);
				if (remoteJedisPool == null && remoteRedisHost != null) {					
					JedisPoolConfig poolConfig = new JedisPoolConfig();
					poolConfig.setMaxTotal(MAXTOTAL);
					poolConfig.setMaxWaitMillis(TIMEOUT);
					poolConfig.setMaxIdle(MAXIDLE);
					if(authEnabled) {
						JSONObject remoteRedisCredentials = EARInternalConfiguration.getRemoteRedisCredentials(refreshToken);						
						String remoteRedisUserName = remoteRedisCredentials.optString("kms_redis_user", null);
						String remoteRedisPassword = remoteRedisCredentials.optString("kms_redis_password", null);
						if(remoteRedisUserName != null && remoteRedisPassword != null) {
							LOGGER.log(Level.INFO, "::::Creating Jedis Pool for KMS Module::::For Remote Redis:::Authentication:True:::");
							DefaultJedisClientConfig clientConfig = DefaultJedisClientConfig.builder().connectionTimeoutMillis(TIMEOUT).database(1).clientName("KMSModuleRedisPool").user(remoteRedisUserName).password(remoteRedisPassword).build();
							remoteJedisPool = new JedisPool(poolConfig, new HostAndPort(remoteRedisHost, EARInternalConfiguration.getRemoteRedisPort(refreshToken)),clientConfig);
						}
						else {
							LOGGER.log(Level.INFO, "::::Creating Jedis Pool for KMS Module::::For Remote Redis:::Authentication:False:::" );
							// Arguments are host, port, TIMEOUT ms, a null password (no auth),
							// database 1 and the client name.
							remoteJedisPool = new JedisPool(poolConfig, remoteRedisHost, EARInternalConfiguration.getRemoteRedisPort(refreshToken), TIMEOUT, null, 1, "KMSModuleRedisPool");
						}
					}
					else {
						LOGGER.log(Level.INFO, "::::Creating Jedis Pool for KMS Module::::For Remote Redis:::Authentication:False:::" );
						remoteJedisPool = new JedisPool(poolConfig, remoteRedisHost, EARInternalConfiguration.getRemoteRedisPort(refreshToken), TIMEOUT, null, 1, "KMSModuleRedisPool");
					}
				}
			}
		}
		return remoteJedisPool;
	}

	/**
	 * Hands callers a WrappedJedis built from the borrowed connection and the host it came from,
	 * so their close calls go through the wrapper.
	 */
	private static Jedis instrumentJedis(Jedis jedis, String ip) {
		Jedis wrappedJedis = new WrappedJedis(jedis,ip, null);
		return wrappedJedis;
	}
}
