package com.zoho.ear.payloadencryptagent;

import com.zoho.ear.agent.util.KeyManagementCache;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EARInternalConfiguration;
import com.zoho.ear.common.util.EncryptUtil;
import com.zoho.ear.common.util.LRUCacheMap;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Holds decrypted session keys in an LRU map whose size, eviction batch and validity come from
 * EARInternalConfiguration; the database holds only the KMS-encrypted form.
 */
public class SessionKeyManagementCache {
    static final Logger LOGGER = Logger.getLogger(SessionKeyManagementCache.class.getName());
	
	private static final LRUCacheMap<String, SessionKey> KMS_SESSION_KEY_CACHE = new LRUCacheMap<>(EARInternalConfiguration.maxEntries,
            EARInternalConfiguration.evictionBatchSize, EARInternalConfiguration.cacheValidity, TimeUnit.MILLISECONDS);
	
	/**
    * Stores a session key in the database.
    *
    * @param spaceId The space identifier.
    * @param keyId The key identifier.
    * @param key The session key to store.
    * @param keyExpiry The expiry period for the key in hours.
    * @throws EARException If an error occurs during key storage.
    */
   public static void storeSessionKey(String spaceId, String keyId, String key, int keyExpiry) throws EARException {
       try {
    	   String refreshToken = EARKeyManager.getEARRefreshToken();
           if (refreshToken == null || refreshToken.isEmpty()) {
               LOGGER.log(Level.SEVERE, "EARKeyManager:::RefreshToken is not set:::");
               throw new EARException(EARException.EARErrorCode.APE06);
           }   	   
	       // Fetch DEK from Key Management
           JSONObject keyIv = KeyManagementCache.getKMSDEK(Long.parseLong(spaceId), 1, refreshToken, null, false, "ENC_CS01");
	       // A new DEK is requested with mode 1 and no kms id; its kms_id is stored with the row
	       // so decryption can ask for the same DEK.
	       String kmsId = keyIv.getString("kms_id");
	       SecretKeySpec keySpec = (SecretKeySpec)keyIv.get("key");
		   byte[] encryptedKey = EncryptUtil.encryptKey(key.getBytes(StandardCharsets.UTF_8), keySpec);
		   
	       // Store in DB
           SessionKeyManagementDBUtil.storeSessionKey(spaceId, keyId, encryptedKey, keyExpiry, kmsId);
       } catch (EARException ex) {
    	   // EARException is rethrown as is so codes such as APE06 or AKMM16 reach the caller
    	   // instead of AKMM09.
    	   throw ex;
       }
       catch (Exception e) {
           LOGGER.log(Level.SEVERE,"Exception while Storing Session key with keyId {0} spaceId {1}" , new Object[] {keyId, spaceId});
           LOGGER.log(Level.SEVERE,"Exception while Storing Session key" , e);
           throw new EARException(EARException.EARErrorCode.AKMM09);
       }
   }
   
   /**
    * Retrieves a session key from the cache, or from the database if it is not cached or has expired.
    *
    * @param keyId The key identifier.
    * @param spaceId The space identifier.
    * @return The session key.
    * @throws EARException If an error occurs during key retrieval.
    */
   public static String getSessionKey(String spaceId, String keyId) throws EARException {
	   // The cache key is spaceId and keyId joined by ':'; put and both removes must build it the
	   // same way.
	   SessionKey sessionKey = KMS_SESSION_KEY_CACHE.get(spaceId + ":" + keyId);
	   if (sessionKey != null) {
		   // The key's own expiry is checked separately from the map's validity period.
		   if (!sessionKey.isExpired()) {
			   LOGGER.log(Level.INFO,"Session key fetched from cache with keyId {0} spaceId {1}" , new Object[] {keyId, spaceId});
			   return sessionKey.getKey();
		   }
		   // The stale entry is dropped before reloading; the DB read then fails with AKMM11 if
		   // the stored row has also expired.
		   KMS_SESSION_KEY_CACHE.remove(spaceId + ":" + keyId);
		   LOGGER.log(Level.INFO,"Expired Session key removed from cache with keyId {0} and spaceId {1}" , new Object[] {keyId, spaceId});
	   }
	   // getSessionKeyFromDb throws rather than returning null, so only a loaded key is cached.
	   SessionKey key = SessionKeyManagementDBUtil.getSessionKeyFromDb(spaceId, keyId);
	   KMS_SESSION_KEY_CACHE.put(spaceId + ":" + keyId, key);
	   return key.getKey();
   }
   
   /**
    * Deletes a session key from the cache and the database by its identifier and space ID.
    *
    * @param keyId The key identifier.
    * @param spaceId The space identifier.
    * @throws EARException If an error occurs during key deletion.
    */
   public static void deleteSessionKey(String spaceId, String keyId) throws EARException {
       try {
    	   // The cache entry is removed before the DB delete, so it is gone even when the delete
    	   // then fails with AKMM12.
    	   KMS_SESSION_KEY_CACHE.remove(spaceId + ":" + keyId);
           // Delete from DB
           SessionKeyManagementDBUtil.deleteSessionKey(spaceId, keyId);
       } catch (EARException ex) {
    	   throw ex;
       }
	   catch (Exception e) {
	       LOGGER.log(Level.SEVERE,"Exception while Deleting Session key with keyId {0} spaceId {1}" , new Object[] {keyId, spaceId});
	       LOGGER.log(Level.SEVERE,"Exception while Deleting Session key" , e);
	       throw new EARException(EARException.EARErrorCode.AKMM13);
   	}

   }

}
