/*
 * Returns the AES key for a module key token within an org, checking a shared in-memory LRU cache
 * first and then the org's key table. If both miss, a fresh key is generated and stored only for
 * source ENC_EA30, and every other source gets the error. The caller's keyFetchType object is
 * written with 111 on a cache hit and with 333 when the key came from the database or was
 * generated.
 */
package com.zoho.ear.agent.util;

import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EARInternalConfiguration;
import com.zoho.ear.common.util.LRUCacheMap;
import com.zoho.ear.common.util.RandomGenerator;
import com.zoho.ear.encryptagent.module.ModuleKeyObject;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ModuleKeyManagementCache {

    private static final Logger LOGGER = Logger.getLogger(ModuleKeyManagementCache.class.getName());
    /**
     * This cache is static and shared by all calls. Its size, eviction batch and entry lifetime in
     * milliseconds come from EARInternalConfiguration when the class loads.
     */
    private static final LRUCacheMap<String, ModuleKeyObject> KMS_MODULE_KEYSTORE_CACHE = new LRUCacheMap<String, ModuleKeyObject>(EARInternalConfiguration.maxEntries, EARInternalConfiguration.evictionBatchSize, EARInternalConfiguration.cacheValidity, TimeUnit.MILLISECONDS);

    public static ModuleKeyObject getModuleKey(String keyToken, long orgId, JSONObject keyFetchType, String sourceId) throws EARException {

        // Example: orgId 42 and keyToken "abc" give cache key "42:abc".
        String prefixToken = orgId + ":" + keyToken;
        ModuleKeyObject keyObj = KMS_MODULE_KEYSTORE_CACHE.get(prefixToken);

        if (keyObj != null) {
            LOGGER.log(Level.FINE, "Module key returned from cache for keytoken {0} orgId {1}", new Object[] {keyToken, orgId});
            keyFetchType.put("key_fetch_type", 111);
            return keyObj;
        } else {
            try {
                LOGGER.log(Level.INFO, "Fetching module key from DB for keytoken {0} orgId {1}", new Object[] {keyToken, orgId});
                // getKey throws AKMM19 when no row matches the token, and that is the code the
                // catch below tests for.
                keyObj = ModuleKeyManagementDBUtil.getKey(keyToken, orgId, sourceId);
            } catch (EARException ex) {
                // A missing key is generated on the fly only for this source
                if ("ENC_EA30".equals(sourceId) && ex.getErrorCode().equals(EARException.EARErrorCode.AKMM19.getErrorCode())) {
                    LOGGER.log(Level.INFO, "Storing new key for keytoken {0} orgId {1}", new Object[] {keyToken, orgId});
                    byte[] key = RandomGenerator.getAESKey();
                    keyObj = ModuleKeyManagementDBUtil.storeKey(keyToken, orgId, key, sourceId);
                } else {
                    throw ex;
                }
            }
            // Both the database path and the generate path end here, so a newly stored key is
            // cached as well.
            if (keyObj != null) {
                KMS_MODULE_KEYSTORE_CACHE.put(prefixToken, keyObj);
                keyFetchType.put("key_fetch_type", 333);
                return keyObj;
            } else {
                LOGGER.log(Level.SEVERE, "KeyObject is null for keytoken {0} orgId {1}", new Object[] {keyToken, orgId});
                throw new EARException(EARException.EARErrorCode.AKMM18);
            }

        }
    }
}
