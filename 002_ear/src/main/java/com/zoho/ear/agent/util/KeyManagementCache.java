/*
 * Resolves AES key/IV material for several kinds of key (per-token key/IV, common keys, DEKs and
 * KEKs), trying in order an in-process LRU cache, then a Redis entry wrapped under a Redis master
 * key, and only then a remote KMS or module server over HTTP POST. Each public lookup builds a
 * cache key from the zaaid of the refresh token (module DEKs use the org id instead), stores
 * whatever the lower tier returns, and reports which tier answered through generateReport. The
 * caches are static and shared across threads and callers, so one lookup's result serves later
 * calls until eviction or expiry. Server failures surface as EARException("E001_1"), while Redis
 * read or unwrap failures are only logged and fall through to the next tier.
 */
package com.zoho.ear.agent.util;

import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EncryptUtil;
import com.zoho.ear.common.util.HexConverterUtil;
import com.zoho.ear.common.util.LRUCacheMap;
import com.zoho.logs.logclient.LogClientThreadLocal;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static state and methods; every lookup reads AgentConfiguration for the zaaid, KMS
 * type and Redis master key, so that configuration must be ready before any call.
 */
public class KeyManagementCache {

    static final Logger LOGGER =  Logger.getLogger(KeyManagementCache.class.getName());

    /**
     * All five caches take their size, eviction batch and lifetime from AgentConfiguration when
     * the class is first loaded, with the lifetime read as milliseconds; later configuration
     * changes do not resize them.
     */
    private static final LRUCacheMap<String, JSONObject> KMS_KEY_CACHE = new LRUCacheMap<>(AgentConfiguration.maxEntries, AgentConfiguration.evictionBatchSize, AgentConfiguration.cacheValidity, TimeUnit.MILLISECONDS) ;
    private static final LRUCacheMap<String, JSONObject> KMS_DEK_KEY_CACHE = new LRUCacheMap<>(AgentConfiguration.maxEntries, AgentConfiguration.evictionBatchSize, AgentConfiguration.cacheValidity, TimeUnit.MILLISECONDS) ;
    private static final LRUCacheMap<String, JSONObject> KMS_KEK_KEY_CACHE = new LRUCacheMap<>(AgentConfiguration.maxEntries, AgentConfiguration.evictionBatchSize, AgentConfiguration.cacheValidity, TimeUnit.MILLISECONDS) ;
    /**
     * Filled only by the String-orgId overload of getKMSModuleDEK, and the next cache only by the
     * long-orgId overload, so the same org and token looked up through both overloads are cached
     * twice.
     */
    private static final LRUCacheMap<String, JSONObject> KMSMODULE_DEK_KEY_CACHE = new LRUCacheMap<>(AgentConfiguration.maxEntries, AgentConfiguration.evictionBatchSize, AgentConfiguration.cacheValidity, TimeUnit.MILLISECONDS) ;
    private static final LRUCacheMap<String, JSONObject> KMS_MODULE_DEK_KEY_CACHE = new LRUCacheMap<>(AgentConfiguration.maxEntries, AgentConfiguration.evictionBatchSize, AgentConfiguration.cacheValidity, TimeUnit.MILLISECONDS) ;

    /**
     * Fetches a key/IV pair for a key token, with the report's fetch-type 1, 2 or 3 marking a hit
     * in the local cache, in Redis or at the KMS server.
     */
    public static JSONObject getKeyIv(String keyToken, int operation, String refreshToken) throws JSONException, EARException {
        long startTime = System.currentTimeMillis();
        // The hash, not the raw token, is what goes to Redis and to the KMS server; only the local
        // cache key keeps the raw token.
        String keytoken_hash = EncryptUtil.getHash(keyToken);
        int kmsType = AgentConfiguration.getKMSType(refreshToken);
        String zaaid = AgentConfiguration.getZaaid(refreshToken);
        // Prefixing with the zaaid keeps tokens of different accounts apart in the shared cache;
        // e.g. zaaid "Z1" and token "t9" give the cache key "Z1t9".
        String prefixedKeytoken = zaaid + keyToken;
        String prefixed_keytoken_hash = zaaid + keytoken_hash;
        JSONObject keyIv = new JSONObject();
        JSONObject params = new JSONObject();
        // Operation 2 skips every cache, asks the server with operation "0", returns the server's
        // answer without storing it, and writes no report.
        if (operation == 2) {
            params.put("keytoken", keytoken_hash);
            params.put("operation", String.valueOf(0));
            params.put("kms_type", String.valueOf(kmsType));
            return getKeyFromKMSServer("/getKeyIv", params, refreshToken);
        } else if (KMS_KEY_CACHE.containsKey(prefixedKeytoken)) {
            generateReport(operation, 1, System.currentTimeMillis() - startTime);
            return KMS_KEY_CACHE.get(prefixedKeytoken);
        } else if ((keyIv = getKeyFromRedis(prefixed_keytoken_hash, 2, refreshToken, kmsType)) != null) {
            LOGGER.log(Level.FINE, ":::KMS:::KeyIv returned from KMS Redis Cache:::Zaaid:::" + zaaid + "::::Keytoken:::" + keytoken_hash);
            generateReport(operation, 2, System.currentTimeMillis() - startTime);
        } else {
            params.put("keytoken", keytoken_hash);
            params.put("operation", String.valueOf(operation));
            params.put("kms_type", String.valueOf(kmsType));
            keyIv = getKeyFromKMSServer("/getKeyIv", params, refreshToken);
            LOGGER.log(Level.FINE, ":::KMS:::KeyIv returned from KMS server:::Populating in cache:::");
            generateReport(operation, 3, System.currentTimeMillis() - startTime);
        }
        // Reached only by the Redis and server branches, so a value found in Redis is copied into
        // the local cache for later calls.
        KMS_KEY_CACHE.put(prefixedKeytoken, keyIv);
        return keyIv;
    }
    
    /**
     * Same three-tier lookup as getKeyIv for a key shared under an owner, reported as fetch types
     * 11111, 22222 and 33333 and sent to /kms/getCommonKey.
     */
    public static JSONObject getCommonKey(String keyToken, String owner, int operation, String refreshToken) throws JSONException, EARException {
        long startTime = System.currentTimeMillis();
        int kmsType = AgentConfiguration.getKMSType(refreshToken);
        String zaaid = AgentConfiguration.getZaaid(refreshToken);
        // The owner is part of the key, so one token has a separate entry per owner; this key,
        // unhashed, is also the Redis lookup key.
        String prefixedKeytoken = zaaid + keyToken + owner;
        JSONObject keyIv = new JSONObject();
        JSONObject params = new JSONObject();
        if (KMS_KEY_CACHE.containsKey(prefixedKeytoken)) {
            generateReport(operation, 11111, System.currentTimeMillis() - startTime);
            return KMS_KEY_CACHE.get(prefixedKeytoken);
        } else if ((keyIv = getKeyFromRedis(prefixedKeytoken, 2, refreshToken, kmsType)) != null) {
            LOGGER.log(Level.FINE, ":::KMS:::KeyIv returned from KMS Redis Cache:::Zaaid::{0}::::Keytoken:::{1}",new Object[]{zaaid,prefixedKeytoken});
            generateReport(operation, 22222, System.currentTimeMillis() - startTime);
        } else {
            // Unlike getKeyIv, the raw token goes to the server here, together with the owner.
            params.put("keytoken", keyToken);
            params.put("owner", owner);
            params.put("operation", String.valueOf(operation));
            params.put("kms_type", String.valueOf(kmsType));
            keyIv = getKeyFromKMSServer("/kms/getCommonKey", params, refreshToken);
            LOGGER.log(Level.FINE, ":::KMS:::KeyIv returned from KMS server:::Populating in cache:::");
            generateReport(operation, 33333, System.currentTimeMillis() - startTime);
        }
        KMS_KEY_CACHE.put(prefixedKeytoken, keyIv);
        return keyIv;
    }


    /**
     * Looks up the DEK of a numeric org, reporting fetch types 11, 22 and 33; the KMS type is read
     * only after a local cache miss.
     */
    public static JSONObject getKMSDEK(long orgId, int operation, String refreshToken) throws JSONException, EARException {
        long startTime = System.currentTimeMillis();
        String zaaid = AgentConfiguration.getZaaid(refreshToken);
        // A long concatenates as its decimal digits, so zaaid "Z1" and org 42 give "Z142", which
        // is both the local key and, after the "dek" prefix, the Redis key.
        String prefixedKeytoken=zaaid+orgId;
        JSONObject keyIv = new JSONObject();
        JSONObject params = new JSONObject();
        if(KMS_DEK_KEY_CACHE.containsKey(prefixedKeytoken)) {
            generateReport(operation, 11, System.currentTimeMillis() - startTime);
            return KMS_DEK_KEY_CACHE.get(prefixedKeytoken);
        } else {
            int kmsType = AgentConfiguration.getKMSType(refreshToken);
            if((keyIv = getKeyFromRedis(prefixedKeytoken, 22, refreshToken, kmsType)) != null) {
                LOGGER.log(Level.FINE, ":::KMS::::DEK returned from KMS Redis Cache:::Zaaid:::" + zaaid + "::::Keytoken:::" + orgId);
                generateReport(operation, 22, System.currentTimeMillis() - startTime);
            } else {
                params.put("org_id", String.valueOf(orgId));
                params.put("operation", String.valueOf(operation));
                params.put("kms_type", String.valueOf(kmsType));
                keyIv = getKeyFromKMSServer("/kms/getDEK", params, refreshToken);
                LOGGER.log(Level.FINE, ":::KMS:::DEK returned from KMS server:::Populated in cache:::");
                generateReport(operation, 33, System.currentTimeMillis() - startTime);
            }
            // Stores the Redis or server result; the local-hit branch has already returned above.
            KMS_DEK_KEY_CACHE.put(prefixedKeytoken, keyIv);
            return keyIv;
        }
    }

    /**
     * Looks up an org's KEK, reporting fetch types 1111, 2222 and 3333 with mode 0; addKEK fills
     * the same cache under the same key, so a KEK just added is found here without a remote call.
     */
    protected static JSONObject getKEK(String orgId, int kmsPartitionId, String refreshToken) throws JSONException, EARException {
        long startTime = System.currentTimeMillis();
        String zaaid = AgentConfiguration.getZaaid(refreshToken);
        // The local key uses orgId as passed, while the Redis key and the server request below use
        // KeyManagementDBUtil.getLongOrgId(orgId).
        String prefixedKeytoken = zaaid + orgId;
        JSONObject keyIv = new JSONObject();
        JSONObject params = new JSONObject();
        if(KMS_KEK_KEY_CACHE.containsKey(prefixedKeytoken)) {
            LOGGER.log(Level.FINE, ":::KMS Module:::KEK returned from Cache:::Zaaid:::" + zaaid + "::::Keytoken:::" + orgId);
            generateReport(0, 1111, System.currentTimeMillis() - startTime);
            return KMS_KEK_KEY_CACHE.get(prefixedKeytoken);
        } else {
            int kmsType = AgentConfiguration.getKMSType(refreshToken);
            if ((keyIv = getKeyFromRedis(zaaid + KeyManagementDBUtil.getLongOrgId(orgId), 2222, refreshToken, kmsType)) != null) {
                LOGGER.log(Level.FINE, ":::KMS Module:::KEK returned from KMS Redis Cache:::Zaaid:::" + zaaid + "::::Keytoken:::" + orgId);
                generateReport(0, 2222, System.currentTimeMillis() - startTime);
            } else {
                // partition_id is sent only on this path; getKMSModuleKEK asks the same endpoint
                // without it.
                params.put("org_id", String.valueOf(KeyManagementDBUtil.getLongOrgId(orgId)));
                params.put("partition_id", String.valueOf(kmsPartitionId));
                params.put("kms_type", String.valueOf(kmsType));
                keyIv = getKeyFromKMSServer("/kms/getKEK", params, refreshToken);
                LOGGER.log(Level.FINE, ":::KMS Module:::KEK returned from KMS server:::Populating in cache:::");
                generateReport(0, 3333, System.currentTimeMillis() - startTime);
            }
            KMS_KEK_KEY_CACHE.put(prefixedKeytoken, keyIv);
        }
        return keyIv;
    }

    /**
     * Fetches the account-level KEK keyed by the zaaid alone, and shares KMS_KEK_KEY_CACHE with
     * getKEK, whose keys are zaaid plus org id.
     */
    protected static JSONObject getKMSModuleKEK(int operation, String refreshToken) throws JSONException, EARException {
        long startTime = System.currentTimeMillis();
        String zaaid = AgentConfiguration.getZaaid(refreshToken);
        JSONObject keyIv = new JSONObject();
        JSONObject params = new JSONObject();
        if(KMS_KEK_KEY_CACHE.containsKey(zaaid)) {
            generateReport(operation, 1111, System.currentTimeMillis() - startTime);
            return KMS_KEK_KEY_CACHE.get(zaaid);
        } else {
            int kmsType = AgentConfiguration.getKMSType(refreshToken);
            if((keyIv = getKeyFromRedis(zaaid, 2222, refreshToken, kmsType)) != null) {
                LOGGER.log(Level.FINE, ":::KMS Module:::KEK returned from Redis Cache:::Zaaid:::" + zaaid);
                generateReport(operation, 2222, System.currentTimeMillis() - startTime);
            } else {
                // The zaaid itself is sent as org_id, and a server fetch is reported as 5555
                // rather than 3333.
                params.put("org_id", zaaid);
                params.put("kms_type", String.valueOf(kmsType));
                keyIv = getKeyFromKMSServer("/kms/getKEK", params, refreshToken);
                LOGGER.log(Level.FINE, ":::KMS Module:::KEK returned from KMS server:::Populated in cache:::");
                generateReport(operation, 5555, System.currentTimeMillis() - startTime);
            }
            KMS_KEK_KEY_CACHE.put(zaaid, keyIv);
            return keyIv;
        }
    }

    /**
     * Always creates a KEK on the KMS server, with no cache check, and overwrites any cached KEK
     * for the org, reporting mode 1 with fetch type 4444.
     */
    protected static JSONObject addKEK(String orgId, String refreshToken) throws Exception {
        long startTime = System.currentTimeMillis();
        String zaaid = AgentConfiguration.getZaaid(refreshToken);
        String prefixedKeytoken = zaaid + orgId;
        JSONObject keyIv = new JSONObject();
        // 4444 is the only type addKeyInRemoteServer builds a request for, so it must be passed
        // unchanged.
        keyIv = addKeyInRemoteServer(orgId, 4444, refreshToken);
        LOGGER.log(Level.FINE, ":::KMS Module:::KEK returned from KMS server:::Populating in cache:::");
        generateReport(1, 4444, System.currentTimeMillis() - startTime);
        // The stored value also carries partition_id, which KEKs fetched through getKEK do not.
        KMS_KEK_KEY_CACHE.put(prefixedKeytoken, keyIv);
        return keyIv;
    }
    
    /**
     * Module DEK lookup keyed by org and token without the zaaid; after cache and remote Redis it
     * uses the local module when getLocalKMSFlag is set, else the remote module server, reporting
     * 111, 222 or 333.
     */
    public static JSONObject getKMSModuleDEK(String keyToken, String orgId, int operation, String refreshToken) throws JSONException, EARException {
        long startTime = System.currentTimeMillis();
        // e.g. orgId "42" and token "abc" give "42abc", used for both the local cache and the
        // remote Redis lookup.
        String prefixedKeytoken=orgId+keyToken;
        JSONObject keyIv = new JSONObject();
        if(KMSMODULE_DEK_KEY_CACHE.containsKey(prefixedKeytoken)) {
            generateReport(operation, 111, System.currentTimeMillis() - startTime);
            return KMSMODULE_DEK_KEY_CACHE.get(prefixedKeytoken);
        } else if((keyIv = getKeyFromRedis(prefixedKeytoken, 222, refreshToken, AgentConfiguration.getKMSType(refreshToken))) != null) {
            LOGGER.log(Level.FINE, ":::KMS Module:::DEK returned from DOCS Redis Cache:::OrgId:::"+orgId+"::::Keytoken:::"+keyToken);
            generateReport(operation, 222, System.currentTimeMillis() - startTime);
        } else if(AgentConfiguration.getLocalKMSFlag(refreshToken)) {
            // Either lower tier stores the module's full success response, whereas a Redis hit
            // stores only hex "key" and "iv" strings, so cached values can differ in shape.
            keyIv = getDEKForLocal(keyToken, orgId, operation, refreshToken);
            LOGGER.log(Level.FINE, ":::KMS Module:::DEK returned from Local DB:::Populated in cache:::");
            generateReport(operation, 333, System.currentTimeMillis() - startTime);
        } else {
            keyIv = getKeyFromRemoteServer(keyToken, orgId, operation, 333, refreshToken);
            LOGGER.log(Level.FINE, ":::KMS Module:::DEK returned from DOCS server:::Populated in cache:::");
            generateReport(operation,333,System.currentTimeMillis()-startTime);
        }
        KMSMODULE_DEK_KEY_CACHE.put(prefixedKeytoken, keyIv);
        return keyIv;
    }
    
    /**
     * Same lookup for a numeric org, but a miss always goes to RemoteKeyManagement.getKMSModuleDEK
     * and checks its status here instead of through getDEKForLocal.
     */
    public static JSONObject getKMSModuleDEK(String keyToken, long orgId, int operation, String refreshToken) throws JSONException, EARException{
        long startTime = System.currentTimeMillis();
        // The long is converted to its decimal digits, so org 42 and token "abc" give "42abc",
        // matching the String overload's key for "42".
        String prefixedKeytoken=orgId+keyToken;
        JSONObject keyIv = new JSONObject();
        if(KMS_MODULE_DEK_KEY_CACHE.containsKey(prefixedKeytoken)) {
            generateReport(operation,111,System.currentTimeMillis()-startTime);
            return KMS_MODULE_DEK_KEY_CACHE.get(prefixedKeytoken) ;
        } else if ((keyIv = getKeyFromRedis(prefixedKeytoken, 222, refreshToken, AgentConfiguration.getKMSType(refreshToken))) != null) {
            LOGGER.log(Level.FINE, ":::KMS Module:::DEK returned from Remote Redis Cache:::OrgId:::"+orgId+"::::Keytoken:::"+keyToken);
            generateReport(operation, 222, System.currentTimeMillis() - startTime);
        } else {
            keyIv = RemoteKeyManagement.getKMSModuleDEK(keyToken, String.valueOf(orgId), operation, refreshToken);
            // A response without "status" makes get throw JSONException rather than EARException.
            if(!keyIv.get("status").equals("success")){
                LOGGER.log(Level.SEVERE, ":::KMS Module:::DEK NOT returned from KMS Module:::ERROR While Populating in cache:::" + keyIv.getString("err_msg"));
                throw new EARException("E001_1");
            } else {
                LOGGER.log(Level.FINE, ":::KMS Module:::DEK returned from Local DB:::Populated in cache:::");
                generateReport(operation, 333, System.currentTimeMillis() - startTime);
            }
        }
        KMS_MODULE_DEK_KEY_CACHE.put(prefixedKeytoken, keyIv);
        return keyIv;
    }

    /**
     * Maps a fetch type to a Redis key prefix: 2 to "e", 22 to "dek", 2222 to "kek"; any other
     * type yields null, so callers go on to their next tier.
     */
    private static JSONObject getKeyFromRedis(String keyToken, int type, String refreshToken, int kmsType){
        Map<String, String> keymap = null;
        if (type == 2){
            keymap = KMSRedisUtil.getRedisKey("e" + keyToken, kmsType);
        } else if (type == 22){
            keymap = KMSRedisUtil.getRedisKey("dek" + keyToken, kmsType);
        } else if (type == 2222) {
            keymap = KMSRedisUtil.getRedisKey("kek" + keyToken, kmsType);
        } else if (type == 222 && AgentConfiguration.isRemoteRedisUsed()) {
            // Type 222 reads the remote Redis with the unprefixed token and is tried only when
            // isRemoteRedisUsed is true; otherwise it falls to the final null.
            keymap = KMSRedisUtil.getRemoteRedisKey(keyToken, refreshToken);
            if (keymap != null && !keymap.isEmpty()) {
                try {
                    // Returns hex strings instead of key specs, matching the module DEK shape the
                    // module tiers also return.
                    return decryptKMSModuleDEKWithRedisMaster(keymap.get("key"), keymap.get("iv"), refreshToken);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "::::KMS Exception::::While Decrypting RedisKey with RedisMaster::::", e);
                }
            }
            // Returning here keeps a remote-Redis entry from also being unwrapped by
            // decryptWithRedisMaster below.
            return null;
        }
        // An empty or missing map means a miss; a failed unwrap is logged and also reported as a
        // miss, so a bad Redis entry never stops the server fallback.
        if (keymap != null && !keymap.isEmpty()) {
            try {
                return decryptWithRedisMaster(keymap.get("key"), keymap.get("iv"), refreshToken);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "::::KMS Exception::::While Decrypting RedisKey with RedisMaster::::", e);
            }
        }
        return null;
    }

    /**
     * Unwraps a hex-encoded key and IV stored in Redis into an AES SecretKeySpec and an
     * IvParameterSpec, the same shape getKeyFromKMSServer returns.
     */
    private static JSONObject decryptWithRedisMaster(String eKey, String eIv, String refreshToken) throws Exception {
        JSONObject returnJson = new JSONObject();
        byte[] key = HexConverterUtil.BASE16_DECODE(eKey);
        byte[] iv = HexConverterUtil.BASE16_DECODE(eIv);
        // In CTR mode the cipher XORs a keystream, so running stored bytes through encryptBytes
        // recovers the plain bytes; the key and the IV are passed through one cipher instance in
        // turn.
        Cipher decryptCipher = EncryptUtil.getCipherInstance(AgentConfiguration.getRedisMasterKeySpec(refreshToken), AgentConfiguration.getRedisMasterIvSpec(refreshToken), 0, "AES/CTR/NoPadding");
        returnJson.put("key", new SecretKeySpec(EncryptUtil.encryptBytes(decryptCipher, key, key.length), "AES"));
        returnJson.put("iv", new IvParameterSpec(EncryptUtil.encryptBytes(decryptCipher, iv, iv.length)));
        return returnJson;
    }

    /**
     * Same unwrap as decryptWithRedisMaster, but hex-encodes the results so the value matches the
     * string form of module DEK responses.
     */
    private static JSONObject decryptKMSModuleDEKWithRedisMaster(String eKey, String eIv, String refreshToken) throws Exception {
        JSONObject returnJson = new JSONObject();
        byte[] key = HexConverterUtil.BASE16_DECODE(eKey);
        byte[] iv = HexConverterUtil.BASE16_DECODE(eIv);
        Cipher decryptCipher = EncryptUtil.getCipherInstance(AgentConfiguration.getRedisMasterKeySpec(refreshToken), AgentConfiguration.getRedisMasterIvSpec(refreshToken), 0, "AES/CTR/NoPadding");
        returnJson.put("key", HexConverterUtil.BASE16_ENCODE(EncryptUtil.encryptBytes(decryptCipher, key, key.length)));
        returnJson.put("iv", HexConverterUtil.BASE16_ENCODE(EncryptUtil.encryptBytes(decryptCipher, iv, iv.length)));
        return returnJson;
    }

    /**
     * Posts params to the EAR domain plus kmsURI and turns the hex "key" and "iv" of a success
     * response into AES key and IV specs.
     */
    private static JSONObject getKeyFromKMSServer(String kmsURI, JSONObject params, String refreshToken) throws JSONException, EARException {
        JSONObject keyIv = new JSONObject();
        // The boolean argument and refresh token go to HttpHandler unchanged, so each request runs
        // with the calling account's credentials.
        JSONObject response = HttpHandler.getHTTPResponse(OAuthUtilLite.getEARDomain() + kmsURI, params, "POST", true, refreshToken);
        // Any status other than "success" is logged with err_msg and thrown as
        // EARException("E001_1"), so nothing is cached on failure.
        if (response.get("status").equals("success")) {
            keyIv.put("key", new SecretKeySpec(HexConverterUtil.BASE16_DECODE(response.getString("key")),"AES"));
            keyIv.put("iv", new IvParameterSpec(HexConverterUtil.BASE16_DECODE(response.getString("iv"))));
            return keyIv;
        } else {
            LOGGER.log(Level.SEVERE, ":::KMS:::KeyIv NOT returned from KMS:::ERROR While Populating in cache:::" + response.getString("err_msg"));
            throw new EARException("E001_1");
        }
    }

    /**
     * Asks the remote module server for a DEK and returns its whole success response rather than
     * building key specs.
     */
    private static JSONObject getKeyFromRemoteServer(String keyToken, String orgId, int operation, int type, String refreshToken) throws JSONException, EARException {
        JSONObject params = new JSONObject();
        String remoteURL = null;
        // Type 333 is the only type that sets the URL and parameters, and it is the only value
        // getKMSModuleDEK passes.
        if (type == 333) {
            params.put("keytoken", keyToken);
            params.put("org_id", orgId);
            params.put("operation", String.valueOf(operation));
            remoteURL = AgentConfiguration.getRemoteKMSModuleURL(refreshToken) + "/kms/getDEK";
        }
        JSONObject response = HttpHandler.getHTTPResponse(remoteURL, params, "POST", true, refreshToken);
        if (response.get("status").equals("success")) {
            return response;
        } else {
            LOGGER.log(Level.SEVERE, ":::KMS:::KeyIv NOT returned from KMS:::ERROR While Populating in cache:::" + response.getString("err_msg"));
            throw new EARException("E001_1");
        }
    }

    /**
     * Creates a KEK for an org on the KMS server and returns the new key, IV and the partition_id
     * the server assigned.
     */
    private static JSONObject addKeyInRemoteServer(String keyToken, int type, String refreshToken) throws JSONException, EARException {
        JSONObject params = new JSONObject();
        JSONObject keyIv = new JSONObject();
        String kmsURL = null;
        if (type == 4444) {
            params.put("org_id", String.valueOf(KeyManagementDBUtil.getLongOrgId(keyToken)));
            params.put("kms_type", String.valueOf(AgentConfiguration.getKMSType(refreshToken)));
            kmsURL = OAuthUtilLite.getEARDomain() + "/kms/addKEK";
        }
        JSONObject response = HttpHandler.getHTTPResponse(kmsURL, params, "POST", true, refreshToken);
        if (response.get("status").equals("success")) {
            keyIv.put("key", new SecretKeySpec(HexConverterUtil.BASE16_DECODE(response.getString("key")),"AES"));
            keyIv.put("iv", new IvParameterSpec(HexConverterUtil.BASE16_DECODE(response.getString("iv"))));
            // getInt throws JSONException if a success response lacks a numeric partition_id.
            keyIv.put("partition_id", response.getInt("partition_id"));
            return keyIv;
        } else {
            LOGGER.log(Level.SEVERE, ":::KMS:::KeyIv NOT returned from KMS server:::ERROR While Populating in cache:::" + response.getString("err_msg"));
            throw new EARException("E001_1");
        }
    }

    /**
     * Fetches a DEK through RemoteKeyManagement.getDEK and passes on its success response
     * unchanged, or logs err_msg and throws EARException("E001_1").
     */
    private static JSONObject getDEKForLocal(String keyToken, String orgId, int operation, String refreshToken) throws JSONException, EARException {
        JSONObject response = RemoteKeyManagement.getDEK(keyToken, orgId, operation, refreshToken);
        if (response.get("status").equals("success")) {
            return response;
        } else {
            LOGGER.log(Level.SEVERE, ":::KMS Module:::DEK NOT returned from KMS Module:::ERROR While Populating in cache:::" + response.getString("err_msg"));
            throw new EARException("E001_1");
        }
    }

    /**
     * Records mode, fetch tier code and elapsed milliseconds as custom fields on a single FINE log
     * record.
     */
    private static void generateReport(int mode, int keyfetch_type, long keyfetch_time){
        Map<String, Object> customFields = new HashMap<>();
        customFields.put("_c_mode", mode);
        customFields.put("_c_keyfetch_type", keyfetch_type);
        customFields.put("_c_keyfetch_time", keyfetch_time);
        // The fields live in a thread-local, so they are set just before the report record is
        // logged.
        LogClientThreadLocal.setCustomFields(customFields);
        try {
            LOGGER.log(Level.FINE, ":::::KMS Report:::::");
        } finally {
            // Clearing in finally keeps these fields off later log records on the same thread even
            // if logging throws; when FINE is disabled, no report record is written at all.
            LogClientThreadLocal.clearCustomFields();
        }
    }
}
