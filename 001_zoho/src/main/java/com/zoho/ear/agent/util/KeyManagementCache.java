package com.zoho.ear.agent.util;

import com.adventnet.iam.security.SecurityFilterProperties;
import com.zoho.ear.common.util.AgentConstants;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EARInternalConfiguration;
import com.zoho.ear.common.util.EncryptUtil;
import com.zoho.ear.common.util.HexConverterUtil;
import com.zoho.ear.common.util.LRUCacheMap;
import com.zoho.ear.jwt.JWTKeypair;
import com.zoho.ear.jwt.JWTUtil;
import com.zoho.logs.logclient.LogClientThreadLocal;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to get keys from appropriate sources (LRU cache,
 * local/remote Redis, KMS module or KMS server).
 */

public class KeyManagementCache {
    static final Logger LOGGER = Logger.getLogger(KeyManagementCache.class.getName());

    /**
     * Maps zaaid plus kms_id to the cached key, iv and keytoken of per-token and common keys.
     * getKeyIv and getCommonKey fill it and getKeyFromCache reads it. Like every cache here, it is
     * built with the entry limit, eviction batch size and validity from EARInternalConfiguration,
     * the validity read in milliseconds.
     */
    private static final LRUCacheMap<String, JSONObject> KMS_KEY_CACHE = new LRUCacheMap<>(EARInternalConfiguration.maxEntries, EARInternalConfiguration.evictionBatchSize, EARInternalConfiguration.cacheValidity, TimeUnit.MILLISECONDS);

    /**
     * Maps a prefixed key token to its version object holding base_version and latest_version.
     * getKeyFromCache uses it to work out the kms_id that indexes KMS_KEY_CACHE. Without an entry
     * here, only a caller-supplied kmsId can locate the key.
     */
    private static final LRUCacheMap<String, JSONObject> KMS_VERSION_CACHE = new LRUCacheMap<>(EARInternalConfiguration.maxEntries, EARInternalConfiguration.evictionBatchSize, EARInternalConfiguration.cacheValidity, TimeUnit.MILLISECONDS);

    /**
     * Key cache for getKMSDEK, indexed by zaaid plus kms_id. Each entry carries key, iv and the
     * numeric org_id, which the cache-hit path compares with the caller's orgId.
     */
    private static final LRUCacheMap<String, JSONObject> KMS_DEK_KEY_CACHE = new LRUCacheMap<>(EARInternalConfiguration.maxEntries, EARInternalConfiguration.evictionBatchSize, EARInternalConfiguration.cacheValidity, TimeUnit.MILLISECONDS);

    /**
     * Version cache for getKMSDEK, keyed by zaaid followed by the decimal orgId.
     */
    private static final LRUCacheMap<String, JSONObject> KMS_DEK_VERSION_CACHE = new LRUCacheMap<>(EARInternalConfiguration.maxEntries, EARInternalConfiguration.evictionBatchSize, EARInternalConfiguration.cacheValidity, TimeUnit.MILLISECONDS);

    /**
     * KEK key cache indexed by zaaid plus kms_id. getKEK writes entries with a String org_id;
     * getKMSModuleKEK writes entries without one.
     */
    private static final LRUCacheMap<String, JSONObject> KMS_KEK_KEY_CACHE = new LRUCacheMap<>(EARInternalConfiguration.maxEntries, EARInternalConfiguration.evictionBatchSize, EARInternalConfiguration.cacheValidity, TimeUnit.MILLISECONDS);

    /**
     * KEK version cache. getKEK keys it by zaaid plus orgId, and getKMSModuleKEK keys it by zaaid
     * alone.
     */
    private static final LRUCacheMap<String, JSONObject> KMS_KEK_VERSION_CACHE = new LRUCacheMap<>(EARInternalConfiguration.maxEntries, EARInternalConfiguration.evictionBatchSize, EARInternalConfiguration.cacheValidity, TimeUnit.MILLISECONDS);

    /**
     * Module DEK cache for the String-orgId overload of getKMSModuleDEK, keyed by orgId followed
     * by keyToken. It holds the whole fetched response and is also filled in bulk by
     * getBulkKMSModuleDEK.
     */
    private static final LRUCacheMap<String, JSONObject> KMSMODULE_DEK_KEY_CACHE = new LRUCacheMap<>(EARInternalConfiguration.maxEntries, EARInternalConfiguration.evictionBatchSize, EARInternalConfiguration.cacheValidity, TimeUnit.MILLISECONDS);

    /**
     * Module DEK cache for the long-orgId overload, keyed the same way as the String overload's
     * cache but kept separate. It has no version cache, so getOrgKeyFromCache reads it directly by
     * the prefixed token.
     */
    private static final LRUCacheMap<String, JSONObject> KMS_MODULE_DEK_KEY_CACHE = new LRUCacheMap<>(EARInternalConfiguration.maxEntries, EARInternalConfiguration.evictionBatchSize, EARInternalConfiguration.cacheValidity, TimeUnit.MILLISECONDS);
        
    /**
     * CEK key cache indexed by zaaid plus kms_id. Each entry stores keyToken followed by orgId as
     * its keytoken, for the decrypt check in getCEK.
     */
    private static final LRUCacheMap<String, JSONObject> KMS_CEK_KEY_CACHE = new LRUCacheMap<>(EARInternalConfiguration.maxEntries, EARInternalConfiguration.evictionBatchSize, EARInternalConfiguration.cacheValidity, TimeUnit.MILLISECONDS);

    /**
     * CEK version cache keyed by zaaid, orgId and keyToken concatenated.
     */
    private static final LRUCacheMap<String, JSONObject> KMS_CEK_VERSION_CACHE = new LRUCacheMap<>(EARInternalConfiguration.maxEntries, EARInternalConfiguration.evictionBatchSize, EARInternalConfiguration.cacheValidity, TimeUnit.MILLISECONDS);

    /**
     * Per-key lock registry, guarded by synchronizing on the map itself. An entry exists only
     * while at least one caller sits between getLock and removeLock for that key, so the map holds
     * just the keys currently being fetched.
     */
    private static final Map<String, LockObject> LOCK_OBJECT_MAP = new HashMap<>();

    /**
     * Pairs a ReentrantLock with a count of the callers that obtained it through getLock. The
     * counter changes only inside synchronized(LOCK_OBJECT_MAP), so it needs no synchronization of
     * its own.
     */
    private static class LockObject {
        private int counter;
        private final ReentrantLock lock;
    
        public LockObject(ReentrantLock lock) {
            this.lock = lock;
        }
    
        public ReentrantLock getLock() {
            return this.lock;
        }
    
        public void incrementCounter() {
            this.counter++;
        }
    
        public void decrementCounter() {
            this.counter--;
        }
    
        public int getCounter() {
            return this.counter;
        }
    }

    /**
     * Returns the shared lock for keyId, creating it on first use, and counts the caller so
     * removeLock knows when the entry may go. Every call must be paired with exactly one
     * removeLock for the same keyId, which the getters do in their finally blocks. Example: two
     * threads ask for "Z42"; the counter goes to 1, then 2, and both receive the same
     * ReentrantLock.
     */
    private static ReentrantLock getLock(String keyId){
        synchronized(LOCK_OBJECT_MAP){
            LockObject lockObject = LOCK_OBJECT_MAP.get(keyId);
            if(lockObject == null) {
                lockObject = new LockObject(new ReentrantLock());
                LOCK_OBJECT_MAP.put(keyId, lockObject);
            }
            lockObject.incrementCounter();
            return lockObject.getLock();
        }
    }

    /**
     * Undoes one getLock by decrementing the count and dropping the entry when it reaches zero.
     * Continuing the example, the first release leaves the counter at 1 and keeps the lock for the
     * second thread; the second release reaches 0 and removes the entry.
     */
    private static void removeLock(String keyId){
        synchronized (LOCK_OBJECT_MAP) {
            LockObject lockObject = LOCK_OBJECT_MAP.get(keyId);
            lockObject.decrementCounter();
            // Removing the entry only at zero means a thread still waiting on this lock never ends
            // up with a different lock object from a later getLock for the same key.
            if(lockObject.getCounter() == 0) {
                LOCK_OBJECT_MAP.remove(keyId);
            }
        }
    }

    /**
     *  This method is used to look up the key and Iv in the LRU cache.
     *
     * @param zaaid
     * @param prefixedKeytoken
     * @param kmsId               previous kms version
     * @param isSearchable
     * @param operation
     * @param cacheType 1 for regular and 2 for common keytokens
     * @param keyFetchTime
     * @param prefixedKeytokenHash
     * @return JSONObject of keyIv from LRU Cache
     */
    private static JSONObject getKeyFromCache(String zaaid, String prefixedKeytoken, String kmsId, boolean isSearchable, int operation, 
                                               int cacheType, long keyFetchTime, String prefixedKeytokenHash) {
        JSONObject keyiv = null; 
        int keyFetchType;
        // Only cacheType 1 and 2 are accepted, and any other value counts as a miss. The chosen
        // number is only a tag written to key_fetch_type and passed to generateReport; the lookup
        // itself is the same for both types.
        switch(cacheType) {
            case 1:
                keyFetchType = 1;
            break;

            case 2:
                keyFetchType = 11111;
            break;

            default:
                return null;
        }

        try{
            if (prefixedKeytoken != null) {
                // For encrypt (operation 1), a cached version overrides any kmsId passed in:
                // searchable data takes base_version and other data takes latest_version. Example:
                // a version object of base "3" and latest "5" gives kms id "5" for a plain encrypt
                // and "3" for a searchable one.
                if(operation == 1) {
                    if(KMS_VERSION_CACHE.containsKey(prefixedKeytoken)){
                        kmsId = isSearchable ? KMS_VERSION_CACHE.get(prefixedKeytoken).getString("base_version") : KMS_VERSION_CACHE.get(prefixedKeytoken).getString("latest_version");
                    }
                } else {
                    // For other operations, a caller-given kmsId (the version the data was written
                    // with) is kept. base_version is used only when no kmsId is given.
                    if(kmsId == null) {
                        if(KMS_VERSION_CACHE.containsKey(prefixedKeytoken)){
                            kmsId = KMS_VERSION_CACHE.get(prefixedKeytoken).getString("base_version");
                        }
                    }
                }
                // Key entries are indexed by zaaid concatenated with the version id; for example,
                // zaaid "Z" and kms id "5" give "Z5".
                if (KMS_KEY_CACHE.containsKey(zaaid + kmsId)) {
                    keyiv = KMS_KEY_CACHE.get(zaaid + kmsId);
                    // kms_id is attached to the result so callers learn which version the key
                    // belongs to.
                    keyiv.put("kms_id", kmsId);
                }
            }
            if(keyiv == null) {
                return null;
            }
            // The report is written only on a hit; a miss returns before any report is recorded.
            generateReport(operation, keyFetchType, keyFetchTime);
            keyiv.put("key_fetch_type", keyFetchType);
            if(prefixedKeytokenHash != null) {
                keyiv.put("keytoken_hash", prefixedKeytokenHash);
            }
        } catch(Exception e) {
            // Any failure, such as a version object without the expected field, is logged at FINE
            // and treated as a miss, so the caller moves on to the locked fetch.
            LOGGER.log(Level.FINE, "Exception while fetching keyiv from LRU cache::: keytoken:{0}::: {1}", new Object[]{prefixedKeytoken, e});
            return null;
        }
        return keyiv;
    }

    /**
     * Cache lookup for org-scoped keys. cacheType selects the map pair and the fetch-type tag: 1
     * uses the DEK pair, 2 the KEK pair and 3 the CEK pair, each with a version cache plus a key
     * cache indexed by zaaid plus kms id. Types 4 and 5 use the two module DEK caches, which have
     * no version cache and are indexed by the prefixed token itself. The method returns null on a
     * miss, an expired entry, an unknown type or any exception.
     */
    private static JSONObject getOrgKeyFromCache(String zaaid, String prefixedKeytoken, String kmsId, boolean isSearchable, int operation,
                        int cacheType, long keyFetchTime) {
        LRUCacheMap<String, JSONObject> cacheMap = null;
        LRUCacheMap<String, JSONObject> versionCacheMap = null;
        JSONObject keyiv = null; 
        int keyFetchType;
        switch(cacheType) {
            case 1:
                cacheMap = KMS_DEK_KEY_CACHE;
                versionCacheMap = KMS_DEK_VERSION_CACHE;
                keyFetchType = 11;
            break;
            case 2:
                cacheMap = KMS_KEK_KEY_CACHE;
                versionCacheMap = KMS_KEK_VERSION_CACHE;
                keyFetchType = 1111;
            break;
            case 3:
                cacheMap = KMS_CEK_KEY_CACHE;
                versionCacheMap = KMS_CEK_VERSION_CACHE;
                keyFetchType = 111111;
            break;
            case 4:
                cacheMap = KMSMODULE_DEK_KEY_CACHE;
                keyFetchType = 111;
            break;
            case 5:
                cacheMap = KMS_MODULE_DEK_KEY_CACHE;
                keyFetchType = 111;
            break;

            default:
                return null;
        }
        try {
            if (versionCacheMap !=null ) {
                // Unlike getKeyFromCache, a kmsId passed in always wins here, encrypt included.
                // The version cache is consulted only when kmsId is null.
                if(kmsId == null) {
                    if(versionCacheMap.containsKey(prefixedKeytoken)){
                        if(operation == 1) {
                            kmsId = isSearchable ? versionCacheMap.get(prefixedKeytoken).getString("base_version") : versionCacheMap.get(prefixedKeytoken).getString("latest_version");
                        } else {
                            kmsId = versionCacheMap.get(prefixedKeytoken).getString("base_version");
                        }
                    }
                }
                if (cacheMap.containsKey(zaaid + kmsId)) {
                    keyiv = cacheMap.get(zaaid + kmsId);
                    keyiv.put("kms_id", kmsId);
                }
                if (keyiv != null) {
                    long currentTime = System.currentTimeMillis();
                    long createdTime = cacheMap.getCreatedTime(zaaid + kmsId);
                    long cacheExpiryTime = EARInternalConfiguration.getLRUCacheExpiry();
                    // Besides the map's own validity, entries are dropped once they are older than
                    // the configured LRU expiry, and -1 disables this check. Example: expiry 60000
                    // ms, created at 1000, now 62000; since 61000 < 62000, the entry is removed
                    // and null is returned, sending the caller to Redis or the server.
                    if (cacheExpiryTime != -1 && ((cacheExpiryTime + createdTime) < currentTime)) {
                        cacheMap.remove(zaaid + kmsId);
                        return null;
                    } else {
                        generateReport(operation, keyFetchType, keyFetchTime);
                        keyiv.put("key_fetch_type", keyFetchType);
                    }
                } else {
                    return null;
                }
            } else {
                // Module DEK caches hold the whole response under orgId plus keyToken, so no
                // version resolution is needed.
                if (cacheMap.containsKey(prefixedKeytoken)) {
                    keyiv = cacheMap.get(prefixedKeytoken);
                    long currentTime = System.currentTimeMillis();
                    long createdTime = cacheMap.getCreatedTime(prefixedKeytoken);
                    long cacheExpiryTime = EARInternalConfiguration.getLRUCacheExpiry();
                    // In this branch, an entry is also dropped when its age equals the expiry
                    // exactly, and a null stored value is handled the same way as an expired one.
                    if ((cacheExpiryTime != -1 && ((cacheExpiryTime + createdTime) <= currentTime)) || keyiv == null) {
                        cacheMap.remove(prefixedKeytoken);
                        return null;
                    } else {
                        generateReport(operation, keyFetchType, keyFetchTime);
                        keyiv.put("key_fetch_type", keyFetchType);
                    }
                } else {
                    return null;
                }
            }
        } catch(Exception e) {
            LOGGER.log(Level.FINE, "Exception while fetching keyiv from LRU cache::: keytoken:{0}::: {1}", new Object[]{prefixedKeytoken, e});
            return null;       
        }
        return keyiv;
    }

    /**
     * This method is used to get key and Iv based on the given source of the given version such as cache, Redis and KMS server.
     *
     * @param keyToken
     * @param operation
     * @param refreshToken       Application specific refreshToken
     * @param kmsId              previous kms version
     * @param isSearchable
     * @param sourceId
     * @return key and Iv
     * @throws JSONException
     * @throws EARException
     * @throws InterruptedException
     */
    public static JSONObject getKeyIv(String keyToken, int operation, String refreshToken, String kmsId, boolean isSearchable, String sourceId) throws JSONException, EARException, InterruptedException {
        long startTime = System.currentTimeMillis();
        // The Redis lookup and the keytoken_hash field use the hash of the token. The raw token
        // still forms the version-cache key and the lock key.
        String keytoken_hash = EncryptUtil.getHash(keyToken);
        int kmsType = EARInternalConfiguration.getKMSType(refreshToken);
        String zaaid = EARInternalConfiguration.getZaaid(refreshToken);
        // prefixedKeytoken keys the version cache and the per-key lock. prefixed_keytoken_hash
        // keys Redis and is copied into cache hits as keytoken_hash.
        String prefixedKeytoken = zaaid + keyToken;
        String prefixed_keytoken_hash = zaaid + keytoken_hash;
        JSONObject keyIv = new JSONObject();
        JSONObject params = new JSONObject();
        JSONObject keyIvFromCache = null;

        // Operation 2 skips the caches, the lock and Redis and asks the server directly, sending
        // "0" as the operation parameter. Its result is not cached and carries no key_fetch_type.
        if(operation == 2) {
            params.put("keyLabel", keyToken);
            params.put("operation", String.valueOf(0));
            params.put("kmsType", String.valueOf(kmsType));
            params.put("sourceId", sourceId);
            return getKeyFromKMSServer("/zkms/v1/key", params, true, refreshToken, kmsId, isSearchable, "GET", operation);
        }

        // This first lookup runs without the lock, so the common case costs no lock traffic. The
        // elapsed milliseconds passed in are what generateReport records for a hit.
        if((keyIvFromCache = getKeyFromCache(zaaid, prefixedKeytoken, kmsId, isSearchable, operation, 1, System.currentTimeMillis() - startTime, prefixed_keytoken_hash)) != null) {
            // On decrypt (operation 0), the keytoken stored with the cached key must equal the
            // requested token. Cache entries are indexed by version id rather than by token, so
            // this check raises AKA41 instead of handing back a key that was cached for another
            // token.
            if(operation == 0) {
                if(!keyIvFromCache.get("keytoken").equals(keyToken)) {
                    LOGGER.log(Level.SEVERE, "KMS:::The given keyToken for decrypt {0} does not match with the keyToken {1} used while encrypting:::::", new Object[]{keyToken, keyIvFromCache.get("keytoken")});
                    throw new EARException(EARException.EARErrorCode.AKA41);
                }
            }
            return keyIvFromCache;
        }
        ReentrantLock lock = null;
        try {
            // Per-token lock. tryLock waits at most 2 seconds and its result is not checked, so
            // after the wait the thread proceeds either way. The finally block unlocks only if
            // this thread holds the lock.
            lock = getLock(prefixedKeytoken);
            lock.tryLock(2, TimeUnit.SECONDS);
            // Re-check after the wait. A thread that queued behind another fetch for the same
            // token usually finds the key the first thread cached, saving a second Redis or server
            // round trip.
            if((keyIvFromCache = getKeyFromCache(zaaid, prefixedKeytoken, kmsId, isSearchable, operation, 1, System.currentTimeMillis() - startTime, prefixed_keytoken_hash)) != null) {
                if(operation == 0) {
                    if(!keyIvFromCache.get("keytoken").equals(keyToken)) {
                        LOGGER.log(Level.SEVERE, "KMS:::The given keyToken for decrypt {0} does not match with the keyToken {1} used while encrypting:::::", new Object[]{keyToken, keyIvFromCache.get("keytoken")});
                        throw new EARException(EARException.EARErrorCode.AKA41);
                    }
                }
                return keyIvFromCache;
            }  
            // Redis type 2 selects the "e" key prefix in getKeyFromRedis. A null result (Redis
            // unused, no kek id, a missing entry or a failed decrypt) falls through to the server.
            if ((keyIv = getKeyFromRedis(prefixed_keytoken_hash, 2, refreshToken, kmsType, operation, kmsId, isSearchable, sourceId)) != null) {
                LOGGER.log(Level.FINE, ":::KMS:::KeyIv returned from KMS Redis Cache:::Zaaid:::" + zaaid + "::::Keytoken:::" + keytoken_hash);
                generateReport(operation, 2, System.currentTimeMillis() - startTime);
                keyIv.put("key_fetch_type", 2);
            } else {
                params.put("keyLabel", keyToken);
                params.put("operation", String.valueOf(operation));
                params.put("kmsType", String.valueOf(kmsType));
                params.put("sourceId", sourceId);
                // The server path can throw EARException, for example AKA41 or AKA45 from
                // buildKeyJson when the requested kmsId is absent from the response.
                keyIv = getKeyFromKMSServer("/zkms/v1/key", params, true, refreshToken, kmsId, isSearchable, "GET", operation);
                LOGGER.log(Level.FINE, ":::KMS:::KeyIv returned from KMS server:::Populating in cache:::");
                generateReport(operation, 3, System.currentTimeMillis() - startTime);
                keyIv.put("key_fetch_type", 3);
            }
            keyIv.put("keytoken_hash", keytoken_hash);
            // Only key, iv and the raw keytoken go into the key cache. The version object goes to
            // KMS_VERSION_CACHE so the next lookup can derive the same kms id again.
            JSONObject keyivObj = new JSONObject();
            keyivObj.put("key", keyIv.get("key"));
            keyivObj.put("iv", keyIv.get("iv"));
            keyivObj.put("keytoken", keyToken);
            KMS_VERSION_CACHE.put(prefixedKeytoken, keyIv.getJSONObject("version"));
            // The key cache is indexed by the kms_id that buildKeyJson chose, which is the id
            // getKeyFromCache derives from the version cache on the next call.
            KMS_KEY_CACHE.put(zaaid + keyIv.getString("kms_id"), keyivObj);
        } catch (EARException e) {
            // A mismatch found on the locked cache check has already logged its own message and
            // left keyIvFromCache non-null. This extra message therefore appears only for
            // mismatches reported by Redis or the server.
            if (keyIvFromCache == null && (e.getErrorCode().equals("KKI03") || e.getErrorCode().equals("AKA41"))) {
                LOGGER.log(Level.SEVERE, ":::KMS Exception:::Wrong decrypt request::::The given KeyToken {0} does not match with the KeyToken used while encrypting:::KmsId:::::{1}", new Object[]{keyToken, kmsId});
            }
            LOGGER.log(Level.SEVERE, ":::KMS Exception:::While fetching key and Iv from KMS:::", e);
            throw e;
        } finally{
            // Unlocking is skipped when tryLock timed out. removeLock runs in every case to
            // balance getLock.
            if(lock.isHeldByCurrentThread()){
                lock.unlock();
            }
            removeLock(prefixedKeytoken);
        }
        return keyIv;
    }

    /**
     * This method is used to get key and Iv based on the given source of the given version such as cache, Redis and KMS server.
     *
     * @param keyToken
     * @param owner
     * @param operation
     * @param kmsId                    Previous KMS version
     * @param isSearchable
     * @param sourceId
     * @return key and Iv
     * @throws JSONException
     * @throws EARException
     * @throws InterruptedException
     */
    public static JSONObject getCommonKey(String keyToken, String owner, int operation, String kmsId, boolean isSearchable, String sourceId) throws JSONException, EARException, InterruptedException {
        long startTime = System.currentTimeMillis();
        // The calling service's name is the consumer: it is checked against consumer lists from
        // Redis and sent to the server.
        String consumer = SecurityFilterProperties.getServiceName();
        // Common keys use the literal "-1" in place of an application refresh token, both for
        // configuration lookups (zaaid, KMS type) and for the HTTP call.
        String refreshToken = "-1";
        String prefixedKeytoken = null;
        String prefixedKeytoken_for_lock = null;
        int kmsType = -1;
        String zaaid = null;

        JSONObject keyIv = new JSONObject();
        JSONObject params = new JSONObject();
        JSONObject keyIvFromCache = null;
        String keyId = keyToken + " " +owner;

        // Until a zaaid is known for "-1", prefixedKeytoken stays null. getKeyFromCache then skips
        // the lookup, and the lock is taken under the null key.
        if (EARInternalConfiguration.getZaaid(refreshToken) != null) {
            zaaid = EARInternalConfiguration.getZaaid(refreshToken);
            prefixedKeytoken = zaaid + keyToken + owner;
        }

        if ((keyIvFromCache = getKeyFromCache(zaaid, prefixedKeytoken, kmsId, isSearchable, operation, 2, System.currentTimeMillis() - startTime, null)) != null) {
            if (operation == 0) {
                // Common keys store keyToken followed by owner as their token, so token "t1" with
                // owner "svcA" is stored as "t1svcA", and a decrypt must match that exactly.
                if(!keyIvFromCache.get("keytoken").equals(keyToken + owner)) {
                    LOGGER.log(Level.SEVERE, "KMS:::The given keytoken/owner for decrypt {0} does not match with the keytoken/owner {1} used while encrypting:::", new Object[]{keyId, keyIvFromCache.get("keytoken")});
                    throw new EARException(EARException.EARErrorCode.AKA41);
                }
            }
            return keyIvFromCache;
        }
        // kmsType stays -1 when the configuration reports none, and that value later skips Redis
        // altogether.
        if (EARInternalConfiguration.getKMSType(refreshToken) != -1) {
            kmsType = EARInternalConfiguration.getKMSType(refreshToken);
        }

        ReentrantLock lock = null;
        try {
            // The lock key is saved separately because prefixedKeytoken may be rebuilt after a
            // server fetch, while removeLock must receive the same key that getLock did.
            prefixedKeytoken_for_lock = prefixedKeytoken;
            lock = getLock(prefixedKeytoken_for_lock);
            lock.tryLock(2, TimeUnit.SECONDS);
            if ((keyIvFromCache = getKeyFromCache(zaaid, prefixedKeytoken, kmsId, isSearchable, operation, 2, System.currentTimeMillis() - startTime, null)) != null) {
                if (operation == 0) {
                    if(!keyIvFromCache.get("keytoken").equals(keyToken + owner)) {
                        LOGGER.log(Level.SEVERE, "KMS:::The given keytoken/owner for decrypt {0} does not match with the keytoken/owner {1} used while encrypting:::", new Object[]{keyId, keyIvFromCache.get("keytoken")});
                        throw new EARException(EARException.EARErrorCode.AKA41);
                    }
                }
                return keyIvFromCache;
            }
            // Redis type 2 again, but keyed by the plain prefixed token rather than a hash.
            if (kmsType != -1 && (keyIv = getKeyFromRedis(prefixedKeytoken, 2, refreshToken, kmsType, operation, kmsId, isSearchable, sourceId)) != null) {
                if (keyIv.has("consumer") && EARInternalConfiguration.checkCommonkey()) {
                    String value = (String) keyIv.get("consumer");
                    List<String> listOfConsumer =  Arrays.asList(value.split(","));
                    // Access is allowed when the consumer list names this service, contains "all",
                    // or the owner is this service itself. Example: list "svcA,svcB", service
                    // "svcC" and owner "svcD" fail all three and raise AKM15; with owner "svcC"
                    // the request passes. The check runs only when checkCommonkey() is enabled.
                    if(!listOfConsumer.contains(consumer) && !listOfConsumer.contains("all") && !owner.equals(consumer)) {
                        LOGGER.log(Level.INFO, "Service name {0} is not in the intended consumers list for the keytoken {1}", new Object[]{consumer, keyToken});
                        throw new EARException(EARException.EARErrorCode.AKM15);
                    }
                }
                LOGGER.log(Level.FINE, ":::KMS:::KeyIv returned from KMS Redis Cache:::Zaaid::{0}::::Keytoken:::{1}", new Object[]{zaaid, prefixedKeytoken});
                generateReport(operation, 22222, System.currentTimeMillis() - startTime);
                keyIv.put("key_fetch_type", 22222);
            }
            else {
                params.put("keyLabel", keyToken);
                params.put("owner", owner);
                params.put("operation", String.valueOf(operation));
                params.put("consumer", consumer);
                params.put("sourceId", sourceId);
                // The common-key server call goes without OAuth and without kmsType. A ZAAID in
                // the response is stored for "-1", so later calls can build the prefixed token and
                // hit the cache.
                keyIv = getKeyFromKMSServer("/zkms/v1/common-key", params, false, refreshToken, kmsId, isSearchable, "GET", operation);
                LOGGER.log(Level.FINE, ":::KMS:::KeyIv returned from KMS server:::Populating in cache:::");
                generateReport(operation, 33333, System.currentTimeMillis() - startTime);
                keyIv.put("key_fetch_type", 33333);
                if(keyIv.has("ZAAID")) {
                    zaaid = keyIv.getString("ZAAID");
                }
                // Rebuilt so the version cache entry uses the zaaid from the response. If no zaaid
                // was returned or known, the key starts with the text "null".
                prefixedKeytoken = zaaid + keyToken + owner;
                EARInternalConfiguration.updateZaaid(refreshToken, zaaid);    
            }
            JSONObject keyIvObj = new JSONObject();
            keyIvObj.put("key", keyIv.get("key"));
            keyIvObj.put("iv", keyIv.get("iv"));
            keyIvObj.put("keytoken", keyToken + owner);
            KMS_VERSION_CACHE.put(prefixedKeytoken, keyIv.getJSONObject("version"));
            KMS_KEY_CACHE.put(zaaid + keyIv.getString("kms_id"), keyIvObj);
        } catch (EARException e) {
            if (keyIvFromCache == null && (e.getErrorCode().equals("KCK03") || e.getErrorCode().equals("AKA41"))) {
                LOGGER.log(Level.SEVERE, ":::KMS Exception:::Wrong decrypt request::::The given KeyToken/Owner {0} does not match with the KeyToken/Owner used while encrypting:::KmsId:::::{1}", new Object[]{keyId, kmsId});
            }
            LOGGER.log(Level.SEVERE, ":::KMS Exception:::While fetching key and Iv from KMS:::", e);
            throw e;
        } finally{
            if(lock.isHeldByCurrentThread()){
                lock.unlock();
            }
            removeLock(prefixedKeytoken_for_lock);
        }
        return keyIv;
    }

    /**
     * This method is used to get DEK key based on the given source such as cache, Redis and KMS server.
     *
     * @param orgId              Organization ID
     * @param operation          Operation type(1 for encrypt and 0 for decrypt)
     * @param refreshToken       Application specific refreshToken
     * @param kmsId              Previous KMS version
     * @param isSearchable
     * @param sourceId
     * @return key and Iv
     */

    public static JSONObject getKMSDEK(long orgId, int operation, String refreshToken, String kmsId, boolean isSearchable, String sourceId) throws JSONException, EARException, InterruptedException {
        long startTime = System.currentTimeMillis();
        String zaaid = EARInternalConfiguration.getZaaid(refreshToken);
        // The cache, the lock and Redis all use zaaid followed by the decimal orgId, so "Z" and 42
        // give "Z42". getKeyFromRedis relies on this layout to recover 42 by stripping the zaaid.
        String prefixedKeytoken = zaaid + orgId;
        JSONObject keyIv = new JSONObject();
        JSONObject params = new JSONObject();
        JSONObject keyIvFromCache = new JSONObject();
        int kmsType = EARInternalConfiguration.getKMSType(refreshToken);

        // For encrypt, kmsId is replaced by the EARHandler KMSIDFORENCRYPTION value for this org.
        // When that value is null, the version cache or the server response chooses the version.
        if(operation == 1) {
            kmsId = getKmsIdFromEARHandler(orgId, kmsId);
        }

        if((keyIvFromCache = getOrgKeyFromCache(zaaid, prefixedKeytoken, kmsId, isSearchable, operation, 1, System.currentTimeMillis() - startTime)) != null) {
            // The cached entry's org_id is compared with the request. On encrypt, any mismatch
            // raises AKA45. On decrypt, a mismatch is accepted only if the cached org is in the
            // EARHandler associated list of the requested org; otherwise it raises AKA41. Other
            // operations pass through unchecked.
            if(keyIvFromCache.getLong("org_id") != orgId) {
                if(operation == 1) {
                    LOGGER.log(Level.SEVERE, "KMS:::The given kmsId {0} does not belong to the orgId {1} :::::", new Object[]{kmsId, orgId});
                    throw new EARException(EARException.EARErrorCode.AKA45);
                }
                if(operation == 0 && !isOrgIdAssociated(keyIvFromCache.getLong("org_id"), orgId)) {
                    LOGGER.log(Level.SEVERE, "KMS:::The given orgId for decrypt {0} does not match with the orgId {1} used while encrypting :::::", new Object[]{orgId, keyIvFromCache.getLong("org_id")});
                    throw new EARException(EARException.EARErrorCode.AKA41);
                }
            }
            return keyIvFromCache;
        }
        ReentrantLock lock = null;
        try {
            lock = getLock(prefixedKeytoken);
            lock.tryLock(2, TimeUnit.SECONDS);
            if((keyIvFromCache = getOrgKeyFromCache(zaaid, prefixedKeytoken, kmsId, isSearchable, operation, 1, System.currentTimeMillis() - startTime)) != null) {
                if(keyIvFromCache.getLong("org_id") != orgId) {
                    if(operation == 1) {
                        LOGGER.log(Level.SEVERE, "KMS:::The given kmsId {0} does not belong to the orgId {1} :::::", new Object[]{kmsId, orgId});
                        throw new EARException(EARException.EARErrorCode.AKA45);
                    }
                    if(operation == 0 && !isOrgIdAssociated(keyIvFromCache.getLong("org_id"), orgId)) {
                        LOGGER.log(Level.SEVERE, "KMS:::The given orgId for decrypt {0} does not match with the orgId {1} used while encrypting :::::", new Object[]{orgId, keyIvFromCache.getLong("org_id")});
                        throw new EARException(EARException.EARErrorCode.AKA41);
                    }
                }
                return keyIvFromCache;
            }
            // Redis type 22 selects the "dek" prefix. On a decrypt mismatch there, getKeyFromRedis
            // may already have resolved the key through refetchKMSDEK, which marks the result with
            // refetch_dek.
            if((keyIv = getKeyFromRedis(prefixedKeytoken, 22, refreshToken, kmsType, operation, kmsId, isSearchable, sourceId)) != null) {
                // BYOK keys are logged at INFO and others at FINE. The log line is skipped for
                // refetched keys, because those were fetched for an associated org rather than for
                // orgId.
                Level level = ( keyIv.has("is_byok_enabled") && keyIv.getBoolean("is_byok_enabled")) ? Level.INFO : Level.FINE;
                boolean byokEnabled = keyIv.has("is_byok_enabled") ? keyIv.getBoolean("is_byok_enabled") : false;
                if (!keyIv.has("refetch_dek")) {
                    LOGGER.log(level, ":::KMS::::DEK returned from KMS Redis Cache:::Zaaid:::{0}::::OrgId:::{1}::::BYOK Enabled:::{2}", new Object[]{zaaid, orgId, byokEnabled});
                }
                generateReport(operation, 22, System.currentTimeMillis() - startTime);
                keyIv.put("key_fetch_type", 22);
            } else {
                params.put("orgId", String.valueOf(orgId));
                params.put("operation", String.valueOf(operation));
                params.put("kmsType", String.valueOf(kmsType));
                params.put("sourceId", sourceId);
                keyIv = getKeyFromKMSServer("/zkms/v1/dek", params, true,  refreshToken, kmsId, isSearchable, "GET", operation);
                Level level = ( keyIv.has("is_byok_enabled") && keyIv.getBoolean("is_byok_enabled")) ? Level.INFO : Level.FINE;
                boolean byokEnabled = keyIv.has("is_byok_enabled") ? keyIv.getBoolean("is_byok_enabled") : false;
                if (!keyIv.has("refetch_dek")) {
                    LOGGER.log(level, ":::KMS:::DEK returned from KMS server:::Populated in cache:::Zaaid:::{0}::::OrgId:::{1}::::BYOK Enabled:::{2}", new Object[]{zaaid, orgId, byokEnabled});
                }
                generateReport(operation, 33, System.currentTimeMillis() - startTime);
                keyIv.put("key_fetch_type", 33);
            }
            // BYOK keys are never stored in the LRU caches, so each request for them reaches Redis
            // or the server. Refetched keys are not stored either, since the org_id written here
            // would be the requested org while the key came from an associated one.
            if(!keyIv.has("is_byok_enabled") || !keyIv.getBoolean("is_byok_enabled")) {
                if (!keyIv.has("refetch_dek")) {  //No i18n
                    JSONObject keyIvObj = new JSONObject();
                    keyIvObj.put("key", keyIv.get("key"));
                    keyIvObj.put("iv", keyIv.get("iv"));
                    keyIvObj.put("org_id", orgId);
                    KMS_DEK_VERSION_CACHE.put(prefixedKeytoken, keyIv.getJSONObject("version"));
                    KMS_DEK_KEY_CACHE.put(zaaid + keyIv.getString("kms_id"), keyIvObj);
                }
            }
        } catch (EARException e) {
            // AKA45 is always followed by the org/kmsId message. KDE03 and AKA41 get it only when
            // neither cache check hit.
            if (keyIvFromCache == null && (e.getErrorCode().equals("KDE03") || e.getErrorCode().equals("AKA41")) || e.getErrorCode().equals("AKA45")) {
                if(operation == 0) {
                    LOGGER.log(Level.SEVERE, ":::KMS Exception:::Wrong decrypt request::::The given orgId {0} does not match with the orgId used while encrypting:::KmsId:::::{1}", new Object[]{orgId, kmsId});
                } else {
                    LOGGER.log(Level.SEVERE, ":::KMS Exception:::The given kmsId {0} does not belong to the orgId {1} :::::", new Object[]{kmsId, orgId});
                }
            }
            LOGGER.log(Level.SEVERE, ":::KMS Exception:::While fetching key and Iv from KMS:::", e);
            throw e;
        } finally{
            if(lock.isHeldByCurrentThread()){
                lock.unlock();
            }
            removeLock(prefixedKeytoken);
        }
        return keyIv;
    }

    /**
     * This method is used to get CEK key based on the given source of the given version such as cache, Redis and KMS server.
     *
     * @param keyToken
     * @param orgId
     * @param operation
     * @param refreshToken     Application specific refresh token
     * @param kmsId            previous kmsId
     * @param isSearchable
     * @param sourceId
     * @return key and Iv
     * @throws EARException
     * @throws JSONException
     * @throws InterruptedException
    */

    public static JSONObject getCEK(String keyToken, long orgId, int operation, String refreshToken, String kmsId, boolean isSearchable, String sourceId) throws JSONException, EARException, InterruptedException {
        long startTime = System.currentTimeMillis();
        int kmsType = EARInternalConfiguration.getKMSType(refreshToken);
        String zaaid = EARInternalConfiguration.getZaaid(refreshToken);
        // Key layout is zaaid, orgId and keyToken concatenated, so "Z", 42 and "t1" give "Z42t1".
        String prefixedKeytoken = zaaid + orgId + keyToken;
        String keyId = keyToken + " " + orgId;
        JSONObject keyIv = new JSONObject();
        JSONObject params = new JSONObject();
        JSONObject keyIvFromCache = new JSONObject();
        
        if((keyIvFromCache = getOrgKeyFromCache(zaaid, prefixedKeytoken, kmsId, isSearchable, operation, 3, System.currentTimeMillis() - startTime)) != null) {
            if (operation == 0) {
                // CEK entries store keyToken followed by orgId (for example "t142"), and a decrypt
                // must match that string exactly.
                if(!keyIvFromCache.get("keytoken").equals(keyToken + orgId)) {
                    LOGGER.log(Level.SEVERE, "KMS:::The given keyToken/orgId for decrypt {0} does not match with the keyToken/orgId {1} used while encrypting :::", new Object[]{keyId, keyIvFromCache.get("keytoken")});
                    throw new EARException(EARException.EARErrorCode.AKA41);
                }
            }
            return keyIvFromCache;
        }

        ReentrantLock lock = null;
        try {
            lock = getLock(prefixedKeytoken);
            lock.tryLock(2, TimeUnit.SECONDS);
            if((keyIvFromCache = getOrgKeyFromCache(zaaid, prefixedKeytoken, kmsId, isSearchable, operation, 3, System.currentTimeMillis() - startTime)) != null) {
                if (operation == 0) {
                    if(!keyIvFromCache.get("keytoken").equals(keyToken + orgId)) {
                        LOGGER.log(Level.SEVERE, "KMS:::The given keyToken/orgId for decrypt {0} does not match with the keyToken/orgId {1} used while encrypting :::", new Object[]{keyId, keyIvFromCache.get("keytoken")});
                        throw new EARException(EARException.EARErrorCode.AKA41);
                    }
                }
                return keyIvFromCache;
            }
            // Redis type 222222 selects the "cek" key prefix.
            if((keyIv = getKeyFromRedis(prefixedKeytoken, 222222, refreshToken, kmsType, operation, kmsId, isSearchable, sourceId)) != null) {
                LOGGER.log(Level.FINE, ":::KMS:::KeyIv returned from KMS Redis Cache:::Zaaid::: {0} :::: {1} :::", new Object[]{zaaid, prefixedKeytoken});
                generateReport(operation, 222222, System.currentTimeMillis() - startTime);
                keyIv.put("key_fetch_type", 222222);
            } else {
                params.put("keyLabel", keyToken);
                params.put("orgId", String.valueOf(orgId));
                params.put("serviceName", EARInternalConfiguration.getServiceName());
                params.put("operation", String.valueOf(operation));
                params.put("kmsType", String.valueOf(kmsType));
                params.put("sourceId", sourceId);
                // CEKs use the same /zkms/v1/dek endpoint as DEKs, with keyLabel and serviceName
                // added to the parameters. Because of the shared URI, a decrypt mismatch here can
                // also trigger refetchKMSDEK inside getKeyFromKMSServer.
                keyIv = getKeyFromKMSServer("/zkms/v1/dek", params, true, refreshToken, kmsId, isSearchable, "GET", operation);
                LOGGER.log(Level.FINE, ":::KMS:::KeyIv returned from KMS server:::Populating in cache:::");
                generateReport(operation, 333333, System.currentTimeMillis() - startTime);
                keyIv.put("key_fetch_type", 333333);
            }
            // KEY_TOKEN is added only to the returned object, not to the cached entry.
            keyIv.put("KEY_TOKEN", keyToken);
            JSONObject keyIvObj = new JSONObject();
            keyIvObj.put("key", keyIv.get("key"));
            keyIvObj.put("iv", keyIv.get("iv"));
            keyIvObj.put("keytoken", keyToken + orgId);
            KMS_CEK_VERSION_CACHE.put(prefixedKeytoken, keyIv.getJSONObject("version"));
            KMS_CEK_KEY_CACHE.put(zaaid + keyIv.getString("kms_id"), keyIvObj);
        } catch (EARException e) {
            if (keyIvFromCache == null && (e.getErrorCode().equals("KCE03") || e.getErrorCode().equals("AKA41"))) {
                LOGGER.log(Level.SEVERE, ":::KMS Exception:::Wrong decrypt request::::The given keyToken/orgId {0} does not match with the keyToken/orgId used while encrypting:::KmsId:::::{1}", new Object[]{keyId, kmsId});
            }
            LOGGER.log(Level.SEVERE, ":::KMS Exception:::While fetching key and Iv from KMS:::", e);
            throw e;
        } finally{
            if(lock.isHeldByCurrentThread()){
                lock.unlock();
            }
            removeLock(prefixedKeytoken);
        }
        return keyIv;
    }

    /**
     * This method is used to get the KEK of the given orgId from sources such as cache, Redis and KMS server.
     *
     * @param orgId             Organization ID
     * @param kmsPartitionId    Partition ID
     * @param refreshToken      Application specific refreshToken
     * @param operation         Operation type(1 for encrypt and 0 for decrypt)
     * @param kmsId             previous kms version
     * @param sourceId
     * @return key and Iv
     * @throws JSONException
     * @throws EARException
     * @throws InterruptedException
     */

    protected static JSONObject getKEK(String orgId, int kmsPartitionId, String refreshToken, int operation, String kmsId, String sourceId) throws JSONException, EARException, InterruptedException {
        long startTime = System.currentTimeMillis();
        String zaaid = EARInternalConfiguration.getZaaid(refreshToken);
        // orgId is a String here. The cache and lock keys use it as given, while Redis and the
        // server use KeyManagementDBUtil.getLongOrgId(orgId).
        String prefixedKeytoken = zaaid + orgId;
        JSONObject keyIv = new JSONObject();
        JSONObject params = new JSONObject();
        JSONObject keyIvFromCache = new JSONObject();

        // isSearchable is fixed to false, so an encrypt without a kmsId resolves to
        // latest_version.
        if((keyIvFromCache = getOrgKeyFromCache(zaaid, prefixedKeytoken, kmsId, false, operation, 2, System.currentTimeMillis() - startTime)) != null) {
            if(operation == 0) {
                // Cached KEK entries store org_id as the String that was passed in, so equals
                // compares the two strings.
                if(!keyIvFromCache.get("org_id").equals(orgId)) {
                    LOGGER.log(Level.SEVERE, "KMS:::The given orgId for decrypt {0} does not match with the orgId {1} used while encrypting :::::", new Object[]{orgId, keyIvFromCache.getLong("org_id")});
                    throw new EARException(EARException.EARErrorCode.AKA41);
                }
            }
            return keyIvFromCache;
        }
        int kmsType = EARInternalConfiguration.getKMSType(refreshToken);
        ReentrantLock lock = null;
        try {
            lock = getLock(prefixedKeytoken);
            lock.tryLock(2, TimeUnit.SECONDS);
            if((keyIvFromCache = getOrgKeyFromCache(zaaid, prefixedKeytoken, kmsId, false, operation, 2, System.currentTimeMillis() - startTime)) != null) {
                if(operation == 0) {
                    if(!keyIvFromCache.get("org_id").equals(orgId)) {
                        LOGGER.log(Level.SEVERE, "KMS:::The given orgId for decrypt {0} does not match with the orgId {1} used while encrypting :::::", new Object[]{orgId, keyIvFromCache.getLong("org_id")});
                        throw new EARException(EARException.EARErrorCode.AKA41);
                    }
                }
                return keyIvFromCache;
            }
            
            // Redis type 2222 selects the "kek" key prefix.
            if ((keyIv = getKeyFromRedis(zaaid + KeyManagementDBUtil.getLongOrgId(orgId), 2222, refreshToken, kmsType, operation, kmsId, false, sourceId)) != null) {
                Level level = ( keyIv.has("is_byok_enabled") && keyIv.getBoolean("is_byok_enabled")) ? Level.INFO : Level.FINE;
                boolean byokEnabled = keyIv.has("is_byok_enabled") ? keyIv.getBoolean("is_byok_enabled") : false;
                LOGGER.log(level, ":::KMS Module:::KEK returned from KMS Redis Cache:::Zaaid:::{0}::::OrgId:::{1}::::BYOK Enabled:::{2}", new Object[]{zaaid, orgId, byokEnabled});
                generateReport(0, 2222, System.currentTimeMillis() - startTime);
                keyIv.put("key_fetch_type", 2222);
            } else {
                params.put("orgId", String.valueOf(KeyManagementDBUtil.getLongOrgId(orgId)));
                params.put("partitionId", String.valueOf(kmsPartitionId));
                params.put("kmsType", String.valueOf(kmsType));
                params.put("sourceId", sourceId);
                keyIv = getKeyFromKMSServer("/zkms/v1/kek", params, true, refreshToken, kmsId, false, "GET", operation);
                Level level = ( keyIv.has("is_byok_enabled") && keyIv.getBoolean("is_byok_enabled")) ? Level.INFO : Level.FINE;
                boolean byokEnabled = keyIv.has("is_byok_enabled") ? keyIv.getBoolean("is_byok_enabled") : false;
                LOGGER.log(level, ":::KMS Module:::KEK returned from KMS server:::Populating in cache:::Zaaid:::{0}::::OrgId:::{1}::::BYOK Enabled:::{2}", new Object[]{zaaid, orgId, byokEnabled});
                generateReport(0, 3333, System.currentTimeMillis() - startTime);
                keyIv.put("key_fetch_type", 3333);
            }
            // As with DEKs, BYOK KEKs are never put into the LRU caches.
            if(!keyIv.has("is_byok_enabled") || !keyIv.getBoolean("is_byok_enabled")) {
                JSONObject keyIvObj = new JSONObject();
                keyIvObj.put("key", keyIv.get("key"));
                keyIvObj.put("iv", keyIv.get("iv"));
                keyIvObj.put("org_id", orgId);
                KMS_KEK_VERSION_CACHE.put(prefixedKeytoken, keyIv.getJSONObject("version"));
                KMS_KEK_KEY_CACHE.put(zaaid + keyIv.getString("kms_id"), keyIvObj);
            }
        } catch (EARException e) {
            if ((e.getErrorCode().equals("KEK03") || e.getErrorCode().equals("AKA41")) && keyIvFromCache == null) {
                LOGGER.log(Level.SEVERE, ":::KMS Exception:::Wrong decrypt request::::The given orgId {0} does not match with the orgId used while encrypting:::KmsId:::::{1}", new Object[]{orgId, kmsId});
            }
            LOGGER.log(Level.SEVERE, ":::KMS Exception:::While fetching key and Iv from KMS:::", e);
            throw e;
        } finally{
            if(lock.isHeldByCurrentThread()){
                lock.unlock();
            }
            removeLock(prefixedKeytoken);
        }
        return keyIv;
    }

    /**
     * This method is used to get the KMS Module's KEK for the zaaid from sources such as cache, Redis and KMS server.
     *
     * @param operation
     * @param refreshToken      Application specific refreshToken
     * @param kmsId             previous kms version
     * @param sourceId
     * @return key and Iv
     * @throws JSONException
     * @throws EARException
     * @throws InterruptedException
     */

    protected static JSONObject getKMSModuleKEK(int operation, String refreshToken, String kmsId, String sourceId) throws JSONException, EARException, InterruptedException {
        long startTime = System.currentTimeMillis();
        String zaaid = EARInternalConfiguration.getZaaid(refreshToken);
        JSONObject keyIv = new JSONObject();
        JSONObject params = new JSONObject();
        JSONObject keyIvFromCache = new JSONObject();

        // zaaid alone serves as the cache key and the lock key, and this method shares the KMS_KEK
        // caches with getKEK. Cache hits get no org check.
        if((keyIvFromCache = getOrgKeyFromCache(zaaid, zaaid, kmsId, false, operation, 2, System.currentTimeMillis() - startTime)) != null) {
            return keyIvFromCache;
        }
        int kmsType = EARInternalConfiguration.getKMSType(refreshToken);
        ReentrantLock lock = null;
        try {
            lock = getLock(zaaid);
            lock.tryLock(2, TimeUnit.SECONDS);
            if((keyIvFromCache = getOrgKeyFromCache(zaaid, zaaid, kmsId, false, operation, 2, System.currentTimeMillis() - startTime)) != null) {
                return keyIvFromCache;
            }
            if ((keyIv = getKeyFromRedis(zaaid, 2222, refreshToken, kmsType, operation, kmsId, false, sourceId)) != null) {
                LOGGER.log(Level.FINE, ":::KMS Module:::KEK returned from Redis Cache:::Zaaid:::" + zaaid);
                generateReport(operation, 2222, System.currentTimeMillis() - startTime);
                keyIv.put("key_fetch_type", 2222);
            } else {
                // The zaaid is sent as orgId to the KEK endpoint.
                params.put("orgId", zaaid);
                params.put("kmsType", String.valueOf(kmsType));
                params.put("sourceId", sourceId);
                keyIv = getKeyFromKMSServer("/zkms/v1/kek", params, true, refreshToken, kmsId, false, "GET", operation);
                LOGGER.log(Level.FINE, ":::KMS Module:::KEK returned from KMS server:::Populated in cache:::");
                generateReport(operation, 5555, System.currentTimeMillis() - startTime);
                keyIv.put("key_fetch_type", 5555);
            }
            // No org_id is stored, and BYOK responses are cached here like any other.
            JSONObject keyIvObj = new JSONObject();
            keyIvObj.put("key", keyIv.get("key"));
            keyIvObj.put("iv", keyIv.get("iv"));
            KMS_KEK_VERSION_CACHE.put(zaaid, keyIv.getJSONObject("version"));
            KMS_KEK_KEY_CACHE.put(zaaid + keyIv.getString("kms_id"), keyIvObj);
        } catch (EARException e) {
            if ((e.getErrorCode().equals("KEK03") || e.getErrorCode().equals("AKA41")) && keyIvFromCache == null) {
                LOGGER.log(Level.SEVERE, ":::KMS Exception:::Wrong decrypt request::::The given orgId {0} does not match with the orgId used while encrypting:::KmsId:::::{1}", new Object[]{zaaid, kmsId});
            }
            LOGGER.log(Level.SEVERE, ":::KMS Exception:::While fetching key and Iv from KMS:::", e);
            throw e;
        } finally{
            if(lock.isHeldByCurrentThread()){
                lock.unlock();
            }
            removeLock(zaaid);
        }
        return keyIv;
    }

    /**
     * This method is used to get KMS Module's key based on the given source of the given orgID such as cache, remote Redis, local KMS or remote KMS server.
     * 
     * @param keyToken
     * @param orgId
     * @param operation
     * @param refreshToken      Application specific refresh token
     * @param sourceId
     * @return key and Iv
     * @throws JSONException
     * @throws EARException
     * @throws InterruptedException
     */

     public static JSONObject getKMSModuleDEK(String keyToken, String orgId, int operation, String refreshToken,
     String sourceId) throws JSONException, EARException, InterruptedException {
        long startTime = System.currentTimeMillis();
        // orgId followed by keyToken. getBulkKMSModuleDEK uses the same layout, so bulk-loaded
        // entries are hits here.
        String prefixedKeytoken = orgId + keyToken;
        JSONObject keyIv = new JSONObject();
        //LRU cache
        if((keyIv = getOrgKeyFromCache("", prefixedKeytoken, "", false, operation, 4, System.currentTimeMillis() - startTime)) != null) {
            return keyIv;
        }

        ReentrantLock lock = null;
        try {
            lock = getLock(prefixedKeytoken);
            lock.tryLock(2, TimeUnit.SECONDS);
            if((keyIv = getOrgKeyFromCache("", prefixedKeytoken, "", false, operation, 4, System.currentTimeMillis() - startTime)) != null) {
                return keyIv;
            }

            //Remote REDIS

            if ((keyIv = getKeyFromRedis(prefixedKeytoken, 222, refreshToken, EARInternalConfiguration.getKMSType(refreshToken), operation, null, false, sourceId)) != null) {
                // Type 222 reads from the remote Redis with a "ze" prefix when that store is
                // configured. Otherwise getKeyFromRedis returns null, because type 222 never gets
                // a kek id for the local Redis.
                Level level = ( keyIv.has("is_byok_enabled") && keyIv.getBoolean("is_byok_enabled")) ? Level.INFO : Level.FINE;
                boolean byokEnabled = keyIv.has("is_byok_enabled") ? keyIv.getBoolean("is_byok_enabled") : false;
                LOGGER.log(level, ":::KMS Module:::DEK returned from DOCS Redis Cache:::OrgId:::{0}::::Keytoken:::{1}::::BYOK Enabled:::{2}", new Object[]{orgId, keyToken, byokEnabled});
                generateReport(operation, 222, System.currentTimeMillis() - startTime);
                keyIv.put("key_fetch_type", 222);
            }



            else {
                // local KMS
                if (EARInternalConfiguration.getLocalKMSFlag(refreshToken)) {
                    // The local flag chooses between RemoteKeyManagement.getDEK in-process and the
                    // remote module's /kms/getDEK over HTTP. Both raise AHT01 unless the response
                    // status is success.
                    keyIv = getDEKForLocal(keyToken, orgId, operation, refreshToken, sourceId);
                    Level level = ( keyIv.has("is_byok_enabled") && keyIv.getBoolean("is_byok_enabled")) ? Level.INFO : Level.FINE;
                    boolean byokEnabled = keyIv.has("is_byok_enabled") ? keyIv.getBoolean("is_byok_enabled") : false;
                    LOGGER.log(level, ":::KMS Module:::DEK returned from Local DB:::Populated in cache:::OrgId:::{0}::::Keytoken:::{1}::::BYOK Enabled:::{2}", new Object[]{orgId, keyToken, byokEnabled});
                    generateReport(operation, 333, System.currentTimeMillis() - startTime);
                } else { // Remote KMS entered here when local is false
                    keyIv = getKeyFromRemoteServer(keyToken, orgId, operation, 333, refreshToken, sourceId);
                    Level level = ( keyIv.has("is_byok_enabled") && keyIv.getBoolean("is_byok_enabled")) ? Level.INFO : Level.FINE;
                    boolean byokEnabled = keyIv.has("is_byok_enabled") ? keyIv.getBoolean("is_byok_enabled") : false;
                    LOGGER.log(level, ":::KMS Module:::DEK returned from DOCS server:::Populated in cache:::OrgId:::{0}::::Keytoken:::{1}::::BYOK Enabled:::{2}", new Object[]{orgId, keyToken, byokEnabled});
                    generateReport(operation, 333, System.currentTimeMillis() - startTime);
                }
                // Both branches tag the result 333. The returned object is the module's full
                // response, status field included.
                keyIv.put("key_fetch_type", 333);
            }
            if(!keyIv.has("is_byok_enabled") || !keyIv.getBoolean("is_byok_enabled")) {
                // The whole response is cached rather than a reduced key object, so later hits
                // return the same fields. BYOK responses are not cached.
                KMSMODULE_DEK_KEY_CACHE.put(prefixedKeytoken, keyIv);
            }      
        } finally{
            if(lock.isHeldByCurrentThread()){
                lock.unlock();
            }
            removeLock(prefixedKeytoken);
        }
        return keyIv;	
    }

    /**
     * This method is used to get KMS Module's key based on the given source of the given orgID such as cache, remote Redis and the KMS module.
     * 
     * @param keyToken
     * @param orgId
     * @param operation
     * @param refreshToken      Application specific refresh token
     * @param sourceId
     * @return key and Iv
     * @throws JSONException
     * @throws EARException
     * @throws InterruptedException
     */

    public static JSONObject getKMSModuleDEK(String keyToken, long orgId, int operation,String refreshToken, String sourceId) throws JSONException, EARException, InterruptedException {
        long startTime = System.currentTimeMillis();
        // Decimal orgId followed by keyToken, stored in KMS_MODULE_DEK_KEY_CACHE and kept apart
        // from the String overload's cache.
        String prefixedKeytoken = orgId + keyToken;
        JSONObject keyIv = new JSONObject();

        if((keyIv = getOrgKeyFromCache("", prefixedKeytoken, "", false, operation, 5, System.currentTimeMillis() - startTime)) != null) {
            return keyIv;
        }

        ReentrantLock lock = null;
        try {
            lock = getLock(prefixedKeytoken);
            lock.tryLock(2, TimeUnit.SECONDS);
            if((keyIv = getOrgKeyFromCache("", prefixedKeytoken, "", false, operation, 5, System.currentTimeMillis() - startTime)) != null) {
                return keyIv;
            }
            if ((keyIv = getKeyFromRedis(prefixedKeytoken, 222, refreshToken, EARInternalConfiguration.getKMSType(refreshToken), operation, null, false, sourceId)) != null) {
                Level level = ( keyIv.has("is_byok_enabled") && keyIv.getBoolean("is_byok_enabled")) ? Level.INFO : Level.FINE;
                boolean byokEnabled = keyIv.has("is_byok_enabled") ? keyIv.getBoolean("is_byok_enabled") : false;
                LOGGER.log(level, ":::KMS Module:::DEK returned from Remote Redis Cache:::OrgId:::{0}::::Keytoken:::{1}::::BYOK Enabled:::{2}", new Object[]{orgId, keyToken, byokEnabled});
                generateReport(operation, 222, System.currentTimeMillis() - startTime);
                keyIv.put("key_fetch_type", 222);
            } else {
                // This overload always goes through RemoteKeyManagement, with no local/remote
                // switch, and raises AHT01 unless the status is success.
                keyIv = RemoteKeyManagement.getKMSModuleDEK(keyToken, String.valueOf(orgId), operation, refreshToken, sourceId);
                if(!keyIv.get("status").equals("success")) {
                    LOGGER.log(Level.SEVERE, ":::KMS Module:::DEK NOT returned from KMS Module:::ERROR While Populating in cache:::" + keyIv.getString("err_msg"));
                    throw new EARException(EARException.EARErrorCode.AHT01);
                }
                Level level = ( keyIv.has("is_byok_enabled") && keyIv.getBoolean("is_byok_enabled")) ? Level.INFO : Level.FINE;
                boolean byokEnabled = keyIv.has("is_byok_enabled") ? keyIv.getBoolean("is_byok_enabled") : false;
                LOGGER.log(level, ":::KMS Module:::DEK returned from Local DB:::Populated in cache:::OrgId:::{0}::::Keytoken:::{1}::::BYOK Enabled:::{2}", new Object[]{orgId, keyToken, byokEnabled});
                generateReport(operation, 333, System.currentTimeMillis() - startTime);
                keyIv.put("key_fetch_type", 333);
            }
            
            if(!keyIv.has("is_byok_enabled") || !keyIv.getBoolean("is_byok_enabled")) {
                KMS_MODULE_DEK_KEY_CACHE.put(prefixedKeytoken, keyIv);
            }
        } finally{
            if(lock.isHeldByCurrentThread()){
                lock.unlock();
            }
            removeLock(prefixedKeytoken);
        }
        return keyIv;       
    }

    /**
     * This method is used to fetch DEKs in bulk from the local KMS or the remote KMS module and store them in the cache.
     * 
     * @param orgId
     * @param keyTokenList
     * @param refreshToken
     * @param sourceId
     * @throws EARException
     */
    public static void getBulkKMSModuleDEK(String orgId, List<String> keyTokenList, String refreshToken, String sourceId) throws EARException {
        // Fills the String-orgId module cache directly, without locks, Redis or BYOK filtering.
        // Each list entry must carry keytoken, which is removed before the entry is cached.
        JSONArray dekLists = new JSONArray();
        if (EARInternalConfiguration.getLocalKMSFlag(refreshToken)) { 
            dekLists = getBulkDEKsForLocal(keyTokenList, orgId, refreshToken, sourceId);
        } else {
            // The remote branch re-initialises the KMS configuration for the refresh token before
            // calling the module.
            EARInternalConfiguration.kmsinit(refreshToken);
            dekLists = getKeysFromRemoteServer(new JSONArray(keyTokenList), orgId, refreshToken, sourceId);
        }
        for (int i = 0; i < dekLists.length(); i++) {
            JSONObject dekObject = dekLists.getJSONObject(i);
            String keyToken = dekObject.getString("keytoken");
            dekObject.remove("keytoken");
            // Example: orgId "42" and keytoken "t1" are cached under "42t1", the same key that
            // getKMSModuleDEK("t1", "42", ...) looks up.
            KMSMODULE_DEK_KEY_CACHE.put(orgId + keyToken, dekObject);
        }
    }

    /**
     * This method is used to get Bulk DEK's key from the remote KMS Server.
     * 
     * @param keytokenList
     * @param orgId
     * @param refreshToken
     * @param sourceId
     * @throws JSONException
     * @throws EARException
     */
    private static JSONArray getKeysFromRemoteServer(JSONArray keytokenList, String orgId, String refreshToken, String sourceId) throws JSONException, EARException {
        String remoteURL = null;
        JSONObject response = null;
        JSONObject params = new JSONObject();
        params.put("org_id", orgId);
        // The token list is sent as a single JSON-array string in keytokenlist.
        params.put("keytokenlist", keytokenList.toString());
        remoteURL = EARInternalConfiguration.getRemoteKMSModuleURL(refreshToken) + "/kms/bulk/getDEK"; //No i18n
        try {
            response = HttpHandler.getHTTPResponse(remoteURL, params, "POST", true, refreshToken, null);
            // A non-success status raises AHT01. The catch then wraps that error, and any
            // EARException from the HTTP call, into a new AHT01 with the cause attached.
            if (!response.getString("status").equals("success")) {
                LOGGER.log(Level.SEVERE, ":::KMS:::Bulk Keys NOT returned from KMS:::ERROR While Populating in cache:::" , response.getString("err_msg"));
                throw new EARException(EARException.EARErrorCode.AHT01);
            }
            return response.getJSONArray("keylist");
        } catch (EARException e) {
            LOGGER.log(Level.SEVERE, ":::KMS:::Bulk Keys NOT returned from KMS:::ERROR While Populating in cache:::", e);
            throw new EARException(e, EARException.EARErrorCode.AHT01);
        }
    }

    /**
     * This method is used to get key and Iv from Redis.
     * 
     * @param keyToken
     * @param type
     * @param refreshToken
     * @param kmsType
     * @param operation
     * @param Kms_ID
     * @param isSearchable
     * @param sourceId
     * @throws EARException
     */
    private static JSONObject getKeyFromRedis(String keyToken, int type, String refreshToken, int kmsType, int operation, String Kms_ID, boolean isSearchable, String sourceId) throws EARException {
        Map<String, String> keymap = null;
        String eKeyObj = null;
        JSONObject keyIv = new JSONObject();
        // The kek id ends every local Redis key, so entries stored under another Redis master id
        // are not read. It is null for type 222 or when the lookup fails, and both cases skip the
        // local Redis.
        String kekId = getRedisKekId(refreshToken, type);
        // Module DEKs (type 222) come from the remote Redis as a map with key and optional iv,
        // is_byok_enabled and consumer fields, stored under "ze" plus the token.
        if (type == 222 && EARInternalConfiguration.isRemoteRedisUsed(refreshToken)) {
            keymap = KMSRedisUtil.getRemoteRedisKey("ze" + keyToken, refreshToken, EARInternalConfiguration.isRemoteRedisAuthEnabled(refreshToken));
            if (keymap != null && !keymap.isEmpty()) {
                JSONObject decryptedMaster = null;
                try {
                    if (keymap.containsKey("iv")) {
                        // The iv is decrypted only when present. The result holds hex strings, not
                        // key specs.
                        decryptedMaster = decryptKMSModuleDEKWithRedisMaster(keymap.get("key"), keymap.get("iv"), refreshToken);
                    } else {
                        decryptedMaster = decryptKMSModuleDEKWithRedisMaster(keymap.get("key"), null, refreshToken);
                    }
                    if (keymap.containsKey("is_byok_enabled")) {
                        decryptedMaster.put("is_byok_enabled", Boolean.parseBoolean(keymap.get("is_byok_enabled")));
                    }
                    if (keymap.containsKey("consumer")) {
                        decryptedMaster.put("consumer", keymap.get("consumer"));
                    }
                    return decryptedMaster;
                } catch (Exception e) {
                    // Any decrypt or parse failure is logged and treated as a miss, so the caller
                    // goes on to the server.
                    LOGGER.log(Level.SEVERE, "::::KMS Exception::::While Decrypting RedisKey with RedisMaster::::", e);
                    return null;
                }
            } else {
                return null;
            }
        }
        if (kekId != null) {
            // type chooses the prefix: 2 gives "e", 22 "dek", 2222 "kek" and 222222 "cek", and the
            // kek id is appended. For example, type 22, token "Z42" and kek id "7" give "dekZ427".
            // Any other type, or Redis being unused, leaves eKeyObj null and returns null.
            if (type == 2 && EARInternalConfiguration.isRedisUsed()) {
                eKeyObj = KMSRedisUtil.getRedisKey("e" + keyToken + kekId, kmsType, refreshToken);
            } else if (type == 22 && EARInternalConfiguration.isRedisUsed()) {
                eKeyObj = KMSRedisUtil.getRedisKey("dek" + keyToken + kekId, kmsType, refreshToken);
            } else if (type == 2222 && EARInternalConfiguration.isRedisUsed()) {
                eKeyObj = KMSRedisUtil.getRedisKey("kek" + keyToken + kekId, kmsType, refreshToken);
            } else if (type == 222222 && EARInternalConfiguration.isRedisUsed()) {
                eKeyObj = KMSRedisUtil.getRedisKey("cek" + keyToken + kekId, kmsType, refreshToken);
            }

            if (eKeyObj != null && !eKeyObj.isEmpty()) {
                try {
                    JSONObject decrypted_response = decryptWithRedisMaster(eKeyObj, refreshToken);
                    keyIv = buildKeyJson(decrypted_response, keyToken, type, Kms_ID, operation, isSearchable);
                    return keyIv;
                } catch (EARException e) {
                    // For a DEK decrypt whose kmsId is not in the stored entry, the org is retried
                    // through its associated orgIds. The orgId is recovered by stripping the
                    // zaaid, so "Z42" minus "Z" gives 42; String.valueOf matches the "null" prefix
                    // produced when zaaid is null. Calls from refetchKMSDEK carry sourceId
                    // "DEC_RD01" and skip this step, which keeps the retry from recursing.
                    if (operation == 0 && type == 22 && sourceId != "DEC_RD01") {
                        JSONObject refetchKeyIv = refetchKMSDEK(Long.parseLong(keyToken.substring(String.valueOf(EARInternalConfiguration.getZaaid(refreshToken)).length())), operation, refreshToken, Kms_ID, isSearchable);
                        if (refetchKeyIv != null) {
                            return refetchKeyIv;
                        }
                    }
                    // If no associated org yields a key, the original error reaches the getter.
                    throw e;
                } catch (Exception e) {
                    // Failures other than EARException, such as a bad hex string or JSON, count as
                    // a miss.
                    LOGGER.log(Level.SEVERE, "::::KMS Exception::::While Decrypting RedisKey with RedisMaster::::", e);
                    return null;
                }
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns null for module DEKs (type 222) and on any configuration error, and either result
     * makes getKeyFromRedis skip the local Redis.
     */
    private static String getRedisKekId(String refreshToken, int type) {
        try {
            if (type == 222) {
                return null;
            } else {
                return EARInternalConfiguration.getRedisKekId(refreshToken);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, ":::Exception while fetching Redis KekId:::", e);
            return null;
        }
    }

    /**
     * The stored value is hex. The first 24 hex characters are a 12-byte GCM IV, and the rest is
     * the ciphertext, so a string of 24 + 2n characters yields a 12-byte IV and n input bytes. The
     * decrypted UTF-8 text is the JSON that buildKeyJson then reads.
     */
    private static JSONObject decryptWithRedisMaster(String eKey, String refreshToken) throws Exception {
        byte[] iv = HexConverterUtil.BASE16_DECODE(eKey.substring(0, 24));
        byte[] encString = HexConverterUtil.BASE16_DECODE(eKey.substring(24));
        Cipher decryptCipher = EncryptUtil.getCipherInstance(EARInternalConfiguration.getRedisMasterKeySpec(refreshToken), new IvParameterSpec(iv), 0, "AES/GCM/NoPadding");  //No i18n
        byte[] decryptedBytes = EncryptUtil.encryptBytes(decryptCipher,encString, encString.length);
        String decString = new String(decryptedBytes, StandardCharsets.UTF_8);
        JSONObject returnJson = new JSONObject(decString);
        return returnJson;
    }

    /**
     * Uses the same 12-byte IV layout but with the remote Redis master key spec, and only the key
     * bytes follow it. The separate iv field, when present, is run through the same cipher, and
     * both results are hex-encoded.
     */
    private static JSONObject decryptKMSModuleDEKWithRedisMaster(String eKey, String eIv, String refreshToken) throws Exception {
        JSONObject returnJson = new JSONObject();
        byte[] iv = HexConverterUtil.BASE16_DECODE(eKey.substring(0, 24));
        byte[] key = HexConverterUtil.BASE16_DECODE(eKey.substring(24));
        Cipher decryptCipher = EncryptUtil.getCipherInstance(EARInternalConfiguration.getRemoteRedisMasterKeySpec(refreshToken), new IvParameterSpec(iv), 0, "AES/GCM/NoPadding");  //No i18n
        returnJson.put("key", HexConverterUtil.BASE16_ENCODE(EncryptUtil.encryptBytes(decryptCipher, key, key.length))); //No i18n
        if (eIv != null) {
            byte[] hexIv = HexConverterUtil.BASE16_DECODE(eIv);
            returnJson.put("iv", HexConverterUtil.BASE16_ENCODE(EncryptUtil.encryptBytes(decryptCipher,hexIv, hexIv.length)));  //No i18n
        }
        return returnJson;
    }

    /**
     * This method is used to get key and Iv from KMS server.
     * 
     * @param kmsURI
     * @param params
     * @param oauth
     * @param refreshToken
     * @param kmsId
     * @param isSearchable
     * @param httpMethod
     * @param operation
     * @throws JSONException
     * @throws EARException
     */
    private static JSONObject getKeyFromKMSServer(String kmsURI, JSONObject params, boolean oauth, String refreshToken, String kmsId, boolean isSearchable, String httpMethod, int operation) throws JSONException, EARException {
        JSONObject keyIv = new JSONObject();
        JWTKeypair keypair;
        try {
            // The JWT key pair must be available before any request. Its public key travels with
            // the request and its private key opens the JWE in encryptedResponseJson; failure to
            // get it ends the call with AKS18.
            keypair = JWTKeypair.getInstance();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while generating JWT keypair", e);
            throw new EARException(EARException.EARErrorCode.AKS18);
        }
        try {
            // The URL is the EAR domain plus kmsURI.
            JSONObject response = HttpHandler.getHTTPResponse(OAuthUtilLite.getEARDomain() + kmsURI, params, httpMethod,  oauth, refreshToken, keypair.getPublicKey());
            String decryptedResponse = new String(JWTUtil.decryptJWE(response.getString("encryptedResponseJson"), keypair.getPrivateKey()));
            response = new JSONObject(decryptedResponse);
            keyIv = buildKeyJson(response, params, kmsURI, kmsId, operation, isSearchable);
            try {
                // When the server reports a Redis master id other than the configured kek id,
                // kmsinit reloads the configuration so later Redis reads use the new master. A
                // failure there is only logged and does not affect the returned key.
                if (response.has("latestRedisMasterId") && !String.valueOf(response.getLong("latestRedisMasterId")).equals(getRedisKekId(refreshToken, 0))) {
                    EARInternalConfiguration.kmsinit(refreshToken);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, ":::KMSInit Failed during Redis MasterKey updation:::" , e);
            }
            return keyIv;
        } catch (EARException e) {
            // Decrypt mismatches (KDE03 or AKA41) on the DEK endpoint retry through associated
            // orgIds, using the orgId parameter parsed as a long. Requests that already come from
            // refetchKMSDEK with sourceId "DEC_RD01" skip this. If nothing is found, the original
            // error is rethrown.
            if(operation == 0) {
                if ((e.getErrorCode().equals("KDE03") || e.getErrorCode().equals("AKA41"))) {
                    if(kmsURI == "/zkms/v1/dek" && params.getString("sourceId") != "DEC_RD01") {
                        if((keyIv = refetchKMSDEK(Long.parseLong(params.getString("orgId")), operation, refreshToken, kmsId, isSearchable))!= null){
                            return keyIv;
                        }
                    }
                }
            }
            throw e;
        } catch (Exception e) {
            // Any other failure, including JWE decryption or JSON parsing, becomes AKS17.
            LOGGER.log(Level.SEVERE, ":::Exception while decrypting response JSON:::", e);
            throw new EARException(EARException.EARErrorCode.AKS17);
        }
    }

    /**
     * This method is used to get key and Iv from remote KMS server.
     * 
     * @param keyToken
     * @param orgId
     * @param operation
     * @param type
     * @param refreshToken
     * @param sourceId
     * @throws JSONException
     * @throws EARException
     */
    private static JSONObject getKeyFromRemoteServer(String keyToken, String orgId, int operation, int type, String refreshToken, String sourceId) throws JSONException, EARException {
        JSONObject params = new JSONObject();
        String remoteURL = null;
        JSONObject response = null;

        // The parameters and the /kms/getDEK URL are built for type 333, the type both module-DEK
        // callers pass.
        if (type == 333) {
            params.put("keytoken", keyToken);
            params.put("org_id", orgId);
            params.put("operation", String.valueOf(operation));
            params.put("sourceId", sourceId);

            remoteURL = EARInternalConfiguration.getRemoteKMSModuleURL(refreshToken) + "/kms/getDEK"; //No i18n
        }
        try {
            response = HttpHandler.getHTTPResponse(remoteURL, params, "POST", true, refreshToken, null);
            // On success the full response is returned, status included. Any EARException, the
            // status failure included, is re-raised as a fresh AHT01 without the cause.
            if (!response.get("status").equals("success")) {
                LOGGER.log(Level.SEVERE, ":::KMS:::KeyIv NOT returned from KMS:::ERROR While Populating in cache:::" + response.getString("err_msg"));
                throw new EARException(EARException.EARErrorCode.AHT01);
            }
            return response;
        } catch (EARException e) {
            LOGGER.log(Level.SEVERE, ":::KMS:::KeyIv NOT returned from KMS:::ERROR While Populating in cache:::{0}", e);
            throw new EARException(EARException.EARErrorCode.AHT01);
        }
    }

    /**
     * This method is used to get bulk Keys from local KMS.
     * 
     * @param keyTokenList
     * @param orgId
     * @param refreshToken
     * @param sourceId
     * @throws EARException
     */
    private static JSONArray getBulkDEKsForLocal(List<String> keyTokenList, String orgId, String refreshToken, String sourceId) throws EARException {
        // Fetches the DEKs in-process. The keylist array is returned only when the status is
        // success; otherwise err_msg is logged and AHT01 is raised.
        JSONObject response = RemoteKeyManagement.getBulkDEKs(orgId, keyTokenList, refreshToken, sourceId);
        if(response.get("status").equals("success")) {
            return response.getJSONArray("keylist");   
        }
        LOGGER.log(Level.SEVERE, ":::KMS Module:::Bulk DEKs NOT returned from KMS Module:::ERROR While Populating in cache:::{0}", new Object[]{response.getString("err_msg")});
        throw new EARException(EARException.EARErrorCode.AHT01);
    }

    /**
     * This method is used to get DEK from local KMS.
     * 
     * @param keyToken
     * @param orgId
     * @param operation
     * @param refreshToken
     * @param sourceId
     * @throws JSONException
     * @throws EARException
     */
    private static JSONObject getDEKForLocal(String keyToken, String orgId, int operation, String refreshToken, String sourceId) throws JSONException, EARException {
        // Fetches one DEK in-process and returns the whole response on success; otherwise it logs
        // err_msg and raises AHT01.
        JSONObject response = RemoteKeyManagement.getDEK(keyToken, orgId, operation, refreshToken, sourceId);
        if(response.get("status").equals("success")) {
            return response;   
        }
        LOGGER.log(Level.SEVERE, ":::KMS Module:::DEK NOT returned from KMS Module:::ERROR While Populating in cache:::",response.getString("err_msg"));
        throw new EARException(EARException.EARErrorCode.AHT01);
    }

    /**
     * Asks the EAR domain's /isTokenPresent endpoint whether data exists for this token, sending
     * only the token's hash. The answer is the response's isEncrypted flag.
     */
    public static boolean isKeyTokenPresent(String keyToken, String refreshToken) throws JSONException, EARException {
        String keytoken_hash = EncryptUtil.getHash(keyToken);
        String remoteURL = OAuthUtilLite.getEARDomain() + "/isTokenPresent";
        JSONObject response = HttpHandler.getHTTPResponse(remoteURL, new JSONObject().put("keytoken", keytoken_hash), "POST", true, refreshToken, null);
        return response.getBoolean("isEncrypted");
    }

    /**
     * This method is used to build a JSONObject with the given key, Iv, kmsId, and version values.
     *
     * @param response
     * @param params
     * @param kmsURI
     * @param kmsId         previous kmsID
     * @param operation
     * @param isSearchable
     * @return
     * @throws EARException 
     */
    private static JSONObject buildKeyJson(JSONObject response, JSONObject params, String kmsURI, String kmsId, int operation, boolean isSearchable) throws EARException {
        // The response carries one hex key field per version id, plus base_version, latest_version
        // and iv. Without a kmsId, encrypt takes base_version when searchable and latest_version
        // otherwise, and every other operation takes base_version. Example: base 3, latest 5, a
        // non-searchable encrypt gives kms id "5", and the key is read from field "5". A given
        // kmsId must name a field in the response, else AKA45 is raised on encrypt and AKA41
        // otherwise.
        JSONObject keyIv = new JSONObject();
        if(kmsId == null) {
            if(operation == 1) {
                kmsId = isSearchable ?  Long.toString(response.getLong("base_version")) : Long.toString(response.getLong("latest_version"));
            } else {
                kmsId = Long.toString(response.getLong("base_version"));
            }
        }
        else {
            if(!response.has(kmsId)) {
                /* The given kmsId is not present in the response,
                *  i.e. it doesn't belong to this organization.
                */
                if(operation == 1) {
                    throw new EARException(EARException.EARErrorCode.AKA45);
                } else {
                    throw new EARException(EARException.EARErrorCode.AKA41);
                }
            }
        }
        // Key and IV become SecretKeySpec and IvParameterSpec objects, so key caches filled from
        // this result hold those objects rather than hex.
        keyIv.put("key", new SecretKeySpec(HexConverterUtil.BASE16_DECODE(response.getString(kmsId)), "AES"));
        keyIv.put("iv", new IvParameterSpec(HexConverterUtil.BASE16_DECODE(response.getString("iv"))));
        keyIv.put("kms_id", kmsId);
        JSONObject versionObj = new JSONObject();
        // Versions are stored as strings so getKeyFromCache can read them with getString and use
        // them directly as kms ids.
        versionObj.put("base_version", Long.toString(response.getLong("base_version")));
        versionObj.put("latest_version", Long.toString(response.getLong("latest_version")));
        keyIv.put("version", versionObj);
        if(response.has("is_byok_enabled")) {
            keyIv.put("is_byok_enabled", response.getBoolean("is_byok_enabled"));   
        }
        // ZAAID is passed on so getCommonKey can store it in the configuration.
        if(response.has("ZAAID")) {
            keyIv.put("ZAAID", response.getString("ZAAID"));
        }
        if(response.has("consumer")) { //No i18n
            keyIv.put("consumer", response.get("consumer"));
        }
        return keyIv;
    }
    
    /**
     * Applies the same version selection to a decrypted Redis entry. It differs from the other
     * overload only in copying cache_time where that one copies ZAAID.
     */
    private static JSONObject buildKeyJson(JSONObject decrypted_response, String keyToken, int type, String kmsId, int operation ,boolean isSearchable) throws EARException {
        JSONObject keyIv = new JSONObject();
        if(kmsId == null) {
            if(operation == 1) {
                kmsId = isSearchable ?  Long.toString(decrypted_response.getLong("base_version")) : Long.toString(decrypted_response.getLong("latest_version"));
            } else {
                kmsId = Long.toString(decrypted_response.getLong("base_version"));
            }
        }
        else {
            if(!decrypted_response.has(kmsId)) {
                /* The given kmsId is not present in the response,
                *  i.e. it doesn't belong to this organization.
                */
                if(operation == 1) {
                    throw new EARException(EARException.EARErrorCode.AKA45);
                } else {
                    throw new EARException(EARException.EARErrorCode.AKA41);
                }
            }
        }
        keyIv.put("key", new SecretKeySpec(HexConverterUtil.BASE16_DECODE(decrypted_response.getString(kmsId)), "AES"));
        keyIv.put("iv", new IvParameterSpec(HexConverterUtil.BASE16_DECODE(decrypted_response.getString("iv"))));
        keyIv.put("kms_id", kmsId);
        JSONObject versionObj = new JSONObject();
        versionObj.put("base_version", Long.toString(decrypted_response.getLong("base_version")));
        versionObj.put("latest_version", Long.toString(decrypted_response.getLong("latest_version")));
        keyIv.put("version", versionObj);
        if(decrypted_response.has("is_byok_enabled")) {
            keyIv.put("is_byok_enabled", decrypted_response.getBoolean("is_byok_enabled"));   
        }
        if(decrypted_response.has("cache_time")) { //No i18n
            keyIv.put("cache_time", decrypted_response.getInt("cache_time")); //No i18n
        }
        if(decrypted_response.has("consumer")) { //No i18n
            keyIv.put("consumer", decrypted_response.get("consumer"));
        }
        return keyIv;
    }

    /**
     * This method is used to fetch KMS DEK using the orgIds associated with the given orgId.
     * 
     * @param orgId
     * @param operation
     * @param refreshToken
     * @param kmsId
     * @param isSearchable
     * @throws EARException
     */
    public static JSONObject refetchKMSDEK(long orgId, int operation, String refreshToken, String kmsId, boolean isSearchable) throws EARException {
        JSONObject keyIv = null;
        List<Long> associatedOrgIdList = null;
        // The EARHandler ASSOCIATEDORGIDLIST value for this org is cast to a List, and a
        // ClassCastException from the cast raises AKA44.
        Object orgIdObj = orgId;
        try{
            Object associatedOrgIdListObj ;
            if((associatedOrgIdListObj =EARHandlerConfiguration.getValue(AgentConstants.EARHandleraction.ASSOCIATEDORGIDLIST, orgIdObj)) != null){
                associatedOrgIdList = (List<Long>) associatedOrgIdListObj;
            }
        } catch (ClassCastException e) {
            LOGGER.log(Level.SEVERE, ":::Unexpected data type:::The given associated orgIdList {0} is not of type List<Long>", associatedOrgIdList);
            throw new EARException(EARException.EARErrorCode.AKA44);
        }
        if(associatedOrgIdList != null) {
            LOGGER.log(Level.INFO, ":::The given orgId {0} does not match with prefixed KmsId ::: Attempting to decrypt using the OrgId provided by the interface method :::", orgId);
            // Associated orgs are tried in list order through getKMSDEK with sourceId "DEC_RD01",
            // so their own mismatches do not refetch again. The first success is returned with
            // refetch_dek added; getKMSDEK checks only that the key is present, not its false
            // value. Failures are logged and skipped, and null means no associated org worked.
            for (Long associatedOrgId : associatedOrgIdList) {
                try {
                    LOGGER.log(Level.INFO, "::::Trying to fetch key and Iv for {0} :::", associatedOrgId);
                    keyIv = KeyManagementCache.getKMSDEK(associatedOrgId, operation, refreshToken, kmsId, isSearchable, "DEC_RD01");
                    keyIv.put("refetch_dek", false);
                    return keyIv;
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "::::Exception while fetching key and Iv for {0}::::", associatedOrgId);
                }
            }
        }
        return null;
    }

    /**
     * True only when the EARHandler list for mismatchOrgId contains orgId. For example, a list of
     * [7, 9] for 42 makes isOrgIdAssociated(9, 42) true and isOrgIdAssociated(8, 42) false.
     */
    public static boolean isOrgIdAssociated(long orgId, long mismatchOrgId) throws EARException {
        List<Long> associatedOrgIdList = null;
        Object orgIdObj = mismatchOrgId;
        try{
            Object associatedOrgIdListObj ;
            if((associatedOrgIdListObj = EARHandlerConfiguration.getValue(AgentConstants.EARHandleraction.ASSOCIATEDORGIDLIST, orgIdObj)) != null){
                associatedOrgIdList = (List<Long>) associatedOrgIdListObj;
            }
        } catch (ClassCastException e) {
            LOGGER.log(Level.SEVERE, ":::Unexpected data type:::The given associated orgIdList {0} is not of type List<Long>", associatedOrgIdList);
            throw new EARException(EARException.EARErrorCode.AKA44);
        }
        // Returns false when EARHandler has no associated list for mismatchOrgId.
        if(associatedOrgIdList != null) {
            LOGGER.log(Level.INFO, ":::The given orgId  {0} does not match with prefixed KmsId ::: Attempting to decrypt using the OrgId provided by the interface method :::", mismatchOrgId);
            return associatedOrgIdList.contains(orgId);
        }
        return false;
    }

    /**
     * Returns the handler's KMSIDFORENCRYPTION value for the org, replacing the incoming kmsId
     * even when that value is null. A value that fails the String cast raises AKA44.
     */
    private static String getKmsIdFromEARHandler(long orgId, String kmsId) throws EARException {
            Object orgIdObj = orgId;
            try{
                if(( kmsId =(String) EARHandlerConfiguration.getValue(AgentConstants.EARHandleraction.KMSIDFORENCRYPTION, orgIdObj)) != null){
                    LOGGER.log(Level.INFO, ":::KMS:::KmsId returned from EARHandler for encryption {0}:::", kmsId);
                }
                return kmsId;
            } catch (ClassCastException e) {
                LOGGER.log(Level.SEVERE, ":::KMS:::Unexpected data type:::The given kmsId {0} is not of type String", kmsId);
                throw new EARException(EARException.EARErrorCode.AKA44);
            }
    }

    /**
     * Attaches the mode, the fetch type and the elapsed milliseconds as thread-local custom log
     * fields for a single FINE log line. It removes them in finally so they do not attach to later
     * log lines on the same thread.
     */
    private static void generateReport(int mode, int keyfetch_type, long keyfetch_time) {
        LogClientThreadLocal.addCustomField("application", "_c_mode", mode);
        LogClientThreadLocal.addCustomField("application", "_c_keyfetch_type", keyfetch_type);
        LogClientThreadLocal.addCustomField("application", "_c_keyfetch_time", keyfetch_time);
        try {
            LOGGER.log(Level.FINE, ":::::KMS Report:::::{0}", new Object[]{keyfetch_type});
        } finally {
            LogClientThreadLocal.removeCustomField("application", "_c_mode");
            LogClientThreadLocal.removeCustomField("application", "_c_keyfetch_type");
            LogClientThreadLocal.removeCustomField("application", "_c_keyfetch_time");
        }
    }
}
