/*
 * Caches key material per key token as a Redis hash on a remote server, through one Jedis pool
 * shared by the whole class and created on first need. init() tries to build the pool early. The
 * getter and setter use the cache only if the pool already exists; otherwise they log and try to
 * create it so a later call can succeed. The pool is built only when the configured remote host is
 * non-null. Each call borrows a connection and closes it in finally; failures are logged and
 * swallowed, so a failed read yields null and a failed write is skipped.
 */
package com.zoho.ear.agent.kmsagent.util;

import com.zoho.ear.jedis.v448.Jedis;
import com.zoho.ear.jedis.v448.JedisPool;
import com.zoho.ear.jedis.v448.JedisPoolConfig;
import com.zoho.ear.jedis.v448.exceptions.JedisConnectionException;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KMSAgentRedisUtil implements KMSAgentRedisInterface {

   private static final Logger LOGGER = Logger.getLogger(KMSAgentRedisUtil.class.getName());
   /**
    * Stays null until a remote host is configured and a call reaches getKMSJedisPool; shared by
    * every instance.
    */
   private static JedisPool kmsJedisPool = null;
   /**
    * Caps the pool at 28 connections; with all of them borrowed, getResource waits up to TIMEOUT
    * (1000 ms).
    */
   private static final int MAXTOTAL = 28;
   private static final int MAXIDLE = 8;
   private static final int TIMEOUT = 1000;

   @Override
   public void init() {
      getKMSJedisPool();
   }

   @Override
   public Map<String, String> getKMSAgentRedisKey(String keytoken) {

      // Stays null when there is no pool or the fetch fails, so a null result means nothing came
      // from the cache.
      Map<String, String> map = null;
      Jedis jedis = null;
      if (kmsJedisPool != null) {
         try {
            jedis = getKMSJedisPool().getResource();
            // hgetAll returns every field of the hash; for entries written by setKMSAgentRedisKey
            // that is "key" and "iv".
            map = jedis.hgetAll(keytoken);
            LOGGER.log(Level.FINE, "KMS Agent::::Key fetched from Remote Redis Cache::::" + keytoken);
         } catch (JedisConnectionException e) {
            LOGGER.log(Level.WARNING, "KMS Agent::::Exception while connecting to Remote Redis:::" + e);
         } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "KMS Agent:::::Exception while fetching " + keytoken + " key from Remote Redis Cache::::" + e);
         } finally {
            if (jedis != null) {
               jedis.close();
            }
         }
      } else {
         LOGGER.log(Level.WARNING, "KMS Agent::::Unable to make connection with Remote Redis:::RedisHost is null:::Key will be Fetched from DB");
         // This call still returns null; creating the pool here lets the next call use the cache.
         getKMSJedisPool();
      }
      return map;
   }

   @Override
   public void setKMSAgentRedisKey(String keytoken, String key, String iv) {

      // Stored as one hash per token with the two fields getKMSAgentRedisKey reads back.
      Map<String, String> keymap = new HashMap<>();
      keymap.put("key", key);
      keymap.put("iv", iv);
      Jedis jedis = null;
      if (kmsJedisPool != null) {
         try {
            jedis = getKMSJedisPool().getResource();
            jedis.hmset(keytoken, keymap);
            LOGGER.log(Level.INFO, "KMS Agent::::Key Added to Remote Redis Cache::::" + keytoken);
         } catch (JedisConnectionException e) {
            LOGGER.log(Level.WARNING, "KMS Agent:::Exception while connecting to Remote Redis:::" + e);
         } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "KMS Agent::::Exception while adding key in Remote Redis Cache::::", e);
         } finally {
            if (jedis != null) {
               jedis.close();
            }
         }
      } else {
         LOGGER.log(Level.WARNING, "KMS Agent::::Unable to make connection with Remote Redis:::RedisHost is null:::Key will not be cached in Redis");
         getKMSJedisPool();
      }
   }

   private static JedisPool getKMSJedisPool() {

      // The unlocked check keeps the usual path free of locking; the check is repeated inside the
      // lock so concurrent first callers build only one pool.
      if (kmsJedisPool == null) {
         synchronized (KMSAgentRedisUtil.class) {
            // The host is read on every attempt, so a host configured later is picked up by a
            // later call.
            String remoteRedisHost = KMSAgentInternalConfiguration.getRemoteRedisHost();
            if (kmsJedisPool == null && remoteRedisHost != null) {
               LOGGER.log(Level.INFO, "::::Creating Jedis Pool for KMS Agent::::For Remote Redis:::");
               JedisPoolConfig poolConfig = new JedisPoolConfig();
               poolConfig.setMaxTotal(MAXTOTAL);    //MaxTotal Defines the max number of connections supported to hosts.
               poolConfig.setMaxWaitMillis(TIMEOUT);
               poolConfig.setMaxIdle(MAXIDLE);      //MaxIdle Defines the maximum number of connections in the pool waiting to be used.
               // Arguments after the host are the configured port, a 1000 ms socket timeout, no
               // password and database index 1.
               kmsJedisPool = new JedisPool(poolConfig, remoteRedisHost, KMSAgentInternalConfiguration.getRemoteRedisPort(), 1000, null, 1);
            }
         }
      }
      return kmsJedisPool;
   }
}
