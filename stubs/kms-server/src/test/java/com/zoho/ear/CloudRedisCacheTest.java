package com.zoho.ear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.zoho.ear.agent.util.KeyManagementCache;
import com.zoho.ear.common.util.EARAgentConfiguration;

import kmsserver.KmsServer;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/** The module keys cached in a real Redis (localhost:6379), encrypted under the module Redis master key. */
class CloudRedisCacheTest {

  @Test
  void moduleKeyGoesThroughRedis() throws Exception {
    KmsServer kms = KmsServer.start(0);
    try {
      kms.settings().forEach((k, v) -> System.setProperty((String) k, (String) v));
      StandaloneTestSupport.initPersistence();
      String token = kms.newRefreshToken();
      EARAgentConfiguration.setEARRefreshToken(token);
      EARAgentConfiguration.setKMSModuleRedisHost("127.0.0.1", 6379, token);
      long orgId = System.nanoTime();

      JSONObject fromDb = KeyManagementCache.getKMSModuleDEK("docs", String.valueOf(orgId), 1, token, "ENC_FE01");
      assertEquals(333, fromDb.getInt("key_fetch_type"));
      try (Jedis redis = new Jedis("127.0.0.1", 6379)) {
        redis.select(1);
        assertFalse(redis.hgetAll("ze" + orgId + "docs").isEmpty(), "the key is cached in Redis");
        assertFalse(redis.hgetAll("ze" + orgId + "docs").containsValue(fromDb.getString("key")), "not in the clear");
      }
      JSONObject fromRedis = KeyManagementCache.getKMSModuleDEK("docs", orgId, 0, token, "DEC_FE01");
      assertEquals(222, fromRedis.getInt("key_fetch_type"));
      assertEquals(fromDb.getString("key"), fromRedis.getString("key"));
    } finally {
      kms.stop();
    }
  }
}
