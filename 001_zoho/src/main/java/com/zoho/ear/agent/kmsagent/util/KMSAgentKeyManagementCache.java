/*
 * Serves key material to the KMS agent. getDEK checks an in-process LRU cache first, then Redis
 * when it is enabled, then the KMS database through KMSAgentKeyManagement, and it stores each
 * successful Redis or database result in the local cache. The three key-pair getters share one
 * pattern. A cache hit returns at once; otherwise the first matching row is read, its first 12
 * bytes become an AES/GCM IV, and the remaining bytes go through a cipher keyed with the
 * configured master key. The resulting text is then cached under the key label. All caches are
 * static, so every caller in the JVM shares them; failures are never cached and raise EARException
 * (or null from the Redis path).
 */
package com.zoho.ear.agent.kmsagent.util;

import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EncryptUtil;
import com.zoho.ear.common.util.HexConverterUtil;
import com.zoho.ear.common.util.LRUCacheMap;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class KMSAgentKeyManagementCache {

	static final Logger LOGGER = Logger.getLogger(KMSAgentKeyManagementCache.class.getName());

	/**
	 * The four caches are built during static initialisation from KMSAgentInternalConfiguration
	 * (maximum entries, eviction batch size, validity in milliseconds), so that configuration must
	 * be readable when this class first loads. Each DEK entry is a JSONObject holding a
	 * SecretKeySpec under "key" and an IvParameterSpec under "iv".
	 */
	private static final LRUCacheMap<String, JSONObject> KMS_DEK_KEY_CACHE = new LRUCacheMap<>(
			KMSAgentInternalConfiguration.getMaxEntries(), KMSAgentInternalConfiguration.getEvictionBatchSize(),
			KMSAgentInternalConfiguration.getCacheValidity(), TimeUnit.MILLISECONDS);

	/**
	 * Request public keys, request private keys and response public keys are cached separately,
	 * each keyed by key label and holding the decoded string the matching getter returned.
	 */
	private static final LRUCacheMap<String, String> REQUEST_PUBLICKEY_CACHE = new LRUCacheMap<>(
			KMSAgentInternalConfiguration.getMaxEntries(), KMSAgentInternalConfiguration.getEvictionBatchSize(),
			KMSAgentInternalConfiguration.getCacheValidity(), TimeUnit.MILLISECONDS);
	private static final LRUCacheMap<String, String> REQUEST_PRIVATEKEY_CACHE = new LRUCacheMap<>(
			KMSAgentInternalConfiguration.getMaxEntries(), KMSAgentInternalConfiguration.getEvictionBatchSize(),
			KMSAgentInternalConfiguration.getCacheValidity(), TimeUnit.MILLISECONDS);
	private static final LRUCacheMap<String, String> RESPONSE_PUBLICKEY_CACHE = new LRUCacheMap<>(
			KMSAgentInternalConfiguration.getMaxEntries(), KMSAgentInternalConfiguration.getEvictionBatchSize(),
			KMSAgentInternalConfiguration.getCacheValidity(), TimeUnit.MILLISECONDS);

	/**
	 * Method that takes keyToken and operation as input and fetches DEK from local
	 * cache if present, else from Redis if used, else from Database where Encrypted
	 * DEK and IV saved and returns DEK and IV.
	 * 
	 * @param keyToken  - this will be used to fetch corresponding encrypted Data
	 *                  Encryption key from the table
	 * @param operation - dictates whether it is encryption or decryption process
	 * @return JSON holding the key and iv, or null if the Redis entry could not be decrypted
	 * @throws JSONException
	 * @throws EARException
	 */
	public static JSONObject getDEK(String keyToken, int operation) throws JSONException, EARException {
		// This initial empty object is never returned; every exit path returns a cached,
		// Redis-derived or database-derived value instead, or null.
		JSONObject keyIv = new JSONObject();
		// first check is to fetch the key in local cache
		if (KMS_DEK_KEY_CACHE.containsKey(keyToken)) {
			LOGGER.log(Level.FINE,
					":::KMS Agent:::KeyIv returned from Cache:::Keytoken:::" + keyToken);
			// A hit returns the cached JSONObject instance itself, so every caller that hits the
			// cache shares that one object.
			return KMS_DEK_KEY_CACHE.get(keyToken);
		}
		Map<String, String> keymap = null;
		if (KMSAgentInternalConfiguration.isRedisUsed()) {
			// The Redis hash is looked up under the token with the fixed prefix "ze"; a null or
			// empty map falls through to the database path below.
			keymap = KMSAgentInternalConfiguration.getKMSRedisInterface().getKMSAgentRedisKey("ze" + keyToken);

			if (keymap != null && !keymap.isEmpty()) {
				try {
					// Any failure while converting the Redis entry returns null rather than
					// falling back to the database, and nothing is cached, so the next call tries
					// Redis again.
					keyIv = decryptWithMaster(keymap.get("key"), keymap.get("iv"));
					LOGGER.log(Level.FINE,
							":::KMS Agent:::DEK returned from Redis Cache::::Keytoken:::" + keyToken);
					// Only the local cache is filled here; the Redis entry is left as it was.
					KMS_DEK_KEY_CACHE.put(keyToken, keyIv);
					return keyIv;
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE,
							":::KMS Agent:::Exception While Decrypting RedisKey with RedisMaster::::", e);
					return null;
				}
			}
		}
		// getDEKFromDB throws on any non-success response, so the put below only stores a complete
		// key/IV pair.
		keyIv = getDEKFromDB(keyToken, operation);
		KMS_DEK_KEY_CACHE.put(keyToken, keyIv);
		LOGGER.log(Level.FINE,
				":::KMS Agent:::DEK returned from Local KMS DB:::Populated in cache:::");
		return keyIv;
	}

	/**
	 * Method to decrypt the key and IV fetched from REDIS with the master key.
	 * The first 24 hex characters of the encrypted key are the master IV.
	 * 
	 * @param eKey        Encryted Redis Key
	 * @param eIv         Encryted Redis IV
	 * @return JSON holding the decrypted key and iv
	 * @throws Exception
	 */
	private static JSONObject decryptWithMaster(String eKey, String eIv) throws Exception {
		// For example, an 88-character eKey splits into 24 hex characters (12 IV bytes) and 64 hex
		// characters (32 key bytes). An eKey shorter than 24 characters makes substring throw,
		// which getDEK turns into a null return.
		JSONObject returnJson = new JSONObject();
		byte[] masterIv = HexConverterUtil.BASE16_DECODE(eKey.substring(0, 24));
		byte[] key=HexConverterUtil.BASE16_DECODE(eKey.substring(24));
		byte[] iv=HexConverterUtil.BASE16_DECODE(eIv);
		// One cipher object, built from the master key spec, the prefix IV and mode argument 0,
		// processes the key bytes and then the IV bytes, so both values are run under the same
		// master IV.
		Cipher decryptCipher = EncryptUtil.getCipherInstance(KMSAgentInternalConfiguration.getMasterKeySpec(),
				new IvParameterSpec(masterIv), 0, "AES/GCM/NoPadding");
		
		// The key output is wrapped as an AES SecretKeySpec and the IV output as an
		// IvParameterSpec, giving the same JSON shape that getDEKFromDB returns.
		returnJson.put("key", new SecretKeySpec(EncryptUtil.encryptBytes(decryptCipher, key, key.length),"AES"));
		returnJson.put("iv", new IvParameterSpec(EncryptUtil.encryptBytes(decryptCipher, iv, iv.length)));
		return returnJson;
	}

	/**
	 * Method summary - This method fetches the DEK from database
	 *
	 * @param keyToken  the key token
	 * @param operation the operation
	 * @return the Decrypted DEK Key
	 * @throws JSONException the JSON exception
	 * @throws EARException  the ear exception
	 */
	private static JSONObject getDEKFromDB(String keyToken, int operation) throws JSONException, EARException {

		JSONObject keyIv = new JSONObject();
		// Only "key" and "iv" are copied from the response into a fresh object, so cached entries
		// carry no status or other response fields.
		JSONObject response = KMSAgentKeyManagement.getDEK(keyToken, operation);
		// JSONObject.get throws JSONException when "status" is absent; that exception reaches
		// getDEK's caller and nothing is cached.
		if (response.get("status").equals("success")) {
			keyIv.put("key", (SecretKeySpec) response.get("key"));
			keyIv.put("iv", (IvParameterSpec) response.get("iv"));
			return keyIv;
		} else {
			// getString also throws JSONException if "err_msg" is missing, and that exception then
			// surfaces instead of AKA11.
			LOGGER.log(Level.SEVERE,
					":::KMS Agent:::DEK NOT returned from KMS DB:::ERROR While Populating in cache:::" + response.getString("err_msg"));
			throw new EARException(EARException.EARErrorCode.AKA11);
		}
	}
	
	/**
	 * Method used to fetch KMS response public key
	 * @param keyLabel
	 * @throws Exception 
	 */
	public static String getResponsePublicKey(String keyLabel) throws Exception {
		if (RESPONSE_PUBLICKEY_CACHE.containsKey(keyLabel)) {
			LOGGER.log(Level.FINE,
					":::KMS Agent EARKeyManager:::Response Publickey returned from cache:::keylabel:{0}", keyLabel);
			return RESPONSE_PUBLICKEY_CACHE.get(keyLabel);
		}
		SecretKeySpec keySpec = null;
		IvParameterSpec ivSpec = null;
		// The master key is the same for every label; the IV actually given to the cipher is the
		// 12-byte prefix of the stored value read further down.
		keySpec = KMSAgentInternalConfiguration.getMasterKeySpec();
		ivSpec = KMSAgentInternalConfiguration.getMasterIVSpec();
		byte[] encryptedResponsePublickeyBytes = null;
		try {
			List<String> columnNames = Arrays.asList("ENC_PUBLICKEY");
			List<EARCriteria> criteria = Arrays.asList(new EARCriteria("KEY_LABEL", keyLabel, EARCriteria.Comparator.EQUAL));
			// Rows are matched on KEY_LABEL and only the first row's ENC_PUBLICKEY is used; that
			// column value must be a ByteArrayInputStream or the cast fails.
			List<Map<String, Object>> queryResult = KMSAgentInternalConfiguration.getKMSDBInterface().getValue("KMS_PAYLOAD_Web_Client_Key_Table", columnNames, criteria);
			if (queryResult == null || queryResult.isEmpty()) {
				// This AKP02 is thrown inside the try, so the catch below replaces it with AKP07.
				// Callers therefore see AKP07 for both a missing row and any read failure.
				throw new EARException(EARException.EARErrorCode.AKP02);
			}
			Map<String, Object> r = queryResult.get(0);
			ByteArrayInputStream encryptedKeyBytes = (ByteArrayInputStream) r.get("ENC_PUBLICKEY");
			LOGGER.log(Level.FINE, ":::KMS Agent EARKeyManager::::::::::Encrypted Response PublicKey fetched from DB:::keylabel:{0}", keyLabel);
			encryptedResponsePublickeyBytes = IOUtils.toByteArray(encryptedKeyBytes);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, ":::KMS Agent EARKeyManager:::Exception occurred while fetching response publickey:::keylabel:{0}:::{1}", new Object[] {keyLabel, e});
			throw new EARException(EARException.EARErrorCode.AKP07);
		}
		// The stored value is a 12-byte IV followed by the cipher input. For example, a 300-byte
		// value gives 12 IV bytes and 288 cipher bytes. Reading the IV first leaves the stream at
		// the 13th byte for toByteArray.
		ByteArrayInputStream keywithMasterIv = new ByteArrayInputStream(encryptedResponsePublickeyBytes);
		byte[] masterIv = new byte[12];
		keywithMasterIv.read(masterIv, 0, 12);

		byte[] encryptedKey = IOUtils.toByteArray(keywithMasterIv);

		Cipher decryptCipher = EncryptUtil.getCipherInstance(keySpec, new IvParameterSpec(masterIv), 0, "AES/GCM/NoPadding");
		try {
			// The output is decoded with the platform default charset. Any cipher failure is
			// logged as a failed verification and becomes AKP07, and nothing is cached.
			byte[] decryptedKey = EncryptUtil.encryptBytes(decryptCipher, encryptedKey, encryptedKey.length);
			LOGGER.log(Level.INFO, ":::KMS Agent EARKeyManager:::::::Response PublicKey Verified:::keylabel:{0}", keyLabel);
			String publickey = new String(decryptedKey);
			RESPONSE_PUBLICKEY_CACHE.put(keyLabel, publickey);
			return publickey;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, ":::KMS Agent EARKeyManager:::::::Response PublicKey Verification Failed:::keylabel:{0}", keyLabel);
			throw new EARException(EARException.EARErrorCode.AKP07);
		}
	}

	/**
	 * Method used to fetch Request PrivateKey
	 * @param keyLabel
	 * @throws Exception
	 */
	public static String getRequestPrivateKey(String keyLabel) throws Exception {
		if (REQUEST_PRIVATEKEY_CACHE.containsKey(keyLabel)) {
			LOGGER.log(Level.FINE,
					":::KMS Agent EARKeyManager:::Request Privatekey returned from cache:::keylabel:{0}", keyLabel);
			return REQUEST_PRIVATEKEY_CACHE.get(keyLabel);
		}
		SecretKeySpec keySpec = null;
		IvParameterSpec ivSpec = null;
		keySpec = KMSAgentInternalConfiguration.getMasterKeySpec();
		ivSpec = KMSAgentInternalConfiguration.getMasterIVSpec();
		byte[] encryptedRequestPrivatekeyBytes = null;
		try {
			List<String> columnNames = Arrays.asList("ENC_PRIVATEKEY");
			List<EARCriteria> criteria = Arrays.asList(new EARCriteria("KEY_LABEL", keyLabel, EARCriteria.Comparator.EQUAL));
			// Reads ENC_PRIVATEKEY for the label from the same key-pair table that
			// getRequestPublicKey reads ENC_PUBLICKEY from; only the first row is used.
			List<Map<String, Object>> queryResult = KMSAgentInternalConfiguration.getKMSDBInterface().getValue("KMS_PAYLOAD_KeypairStore", columnNames, criteria);
			if (queryResult == null || queryResult.isEmpty()) {
				// Caught below and reported as AKP06, so a missing label and a read error look the
				// same to callers.
				throw new EARException(EARException.EARErrorCode.AKP01);
			}
			Map<String, Object> r = queryResult.get(0);
			encryptedRequestPrivatekeyBytes = IOUtils.toByteArray((ByteArrayInputStream) r.get("ENC_PRIVATEKEY"));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, ":::KMS Agent EARKeyManager:::Exception occurred while fetching request publickey:::keylabel:{0}:::{1}", new Object[] {keyLabel, e});
			throw new EARException(EARException.EARErrorCode.AKP06);
		}
		// Same layout as in getResponsePublicKey: a 12-byte IV prefix, then the cipher input,
		// processed under the configured master key.
		ByteArrayInputStream keywithMasterIv = new ByteArrayInputStream(encryptedRequestPrivatekeyBytes);
		byte[] masterIv = new byte[12];
		keywithMasterIv.read(masterIv, 0, 12);

		byte[] encryptedKey = IOUtils.toByteArray(keywithMasterIv);

		Cipher decryptCipher = EncryptUtil.getCipherInstance(keySpec, new IvParameterSpec(masterIv), 0, "AES/GCM/NoPadding");
		try {
			byte[] decryptedKey = EncryptUtil.encryptBytes(decryptCipher, encryptedKey, encryptedKey.length);
			LOGGER.log(Level.INFO, ":::KMS Agent EARKeyManager:::::::Request PrivateKey Verified:::keylabel:{0}", keyLabel);
			String privatekey = new String(decryptedKey);
			// Cached under the label only after the cipher step succeeds; a failed attempt is
			// retried in full on the next call.
			REQUEST_PRIVATEKEY_CACHE.put(keyLabel, privatekey);
			return privatekey;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, ":::KMS Agent EARKeyManager:::::::Request PrivateKey Verification Failed:::keylabel:{0}", keyLabel);
			throw new EARException(EARException.EARErrorCode.AKP06);
		}
	}
	/**
	 * Method used to fetch Request PublicKey
	 * @param keyLabel
	 * @throws Exception
	 */
	public static String getRequestPublicKey(String keyLabel) throws Exception {
		if (REQUEST_PUBLICKEY_CACHE.containsKey(keyLabel)) {
			LOGGER.log(Level.FINE,
					":::KMS Agent EARKeyManager:::Request Publickey returned from cache:::keylabel:{0}", keyLabel);
			return REQUEST_PUBLICKEY_CACHE.get(keyLabel);
		}
		SecretKeySpec keySpec = null;
		IvParameterSpec ivSpec = null;
		keySpec = KMSAgentInternalConfiguration.getMasterKeySpec();
		ivSpec = KMSAgentInternalConfiguration.getMasterIVSpec();
		byte[] encryptedRequestPublickeyBytes = null;
		try {
			List<String> columnNames = Arrays.asList("ENC_PUBLICKEY");
			List<EARCriteria> criteria = Arrays.asList(new EARCriteria("KEY_LABEL", keyLabel, EARCriteria.Comparator.EQUAL));
			// Same table as getRequestPrivateKey but the ENC_PUBLICKEY column. Errors here surface
			// as AKP06, unlike the AKP07 of the response public key path.
			List<Map<String, Object>> queryResult = KMSAgentInternalConfiguration.getKMSDBInterface().getValue("KMS_PAYLOAD_KeypairStore", columnNames, criteria);
			if (queryResult == null || queryResult.isEmpty()) {
				throw new EARException(EARException.EARErrorCode.AKP01);
			}
			Map<String, Object> r = queryResult.get(0);
			encryptedRequestPublickeyBytes = IOUtils.toByteArray((ByteArrayInputStream) r.get("ENC_PUBLICKEY"));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, ":::KMS Agent EARKeyManager:::Exception occurred while fetching request publickey:::keylabel:{0}:::{1}", new Object[] {keyLabel, e});
			throw new EARException(EARException.EARErrorCode.AKP06);
		}
		ByteArrayInputStream keywithMasterIv = new ByteArrayInputStream(encryptedRequestPublickeyBytes);
		byte[] masterIv = new byte[12];
		// The first 12 bytes are the GCM IV and the remainder is the cipher input, as in the other
		// two getters.
		keywithMasterIv.read(masterIv, 0, 12);

		byte[] encryptedKey = IOUtils.toByteArray(keywithMasterIv);

		Cipher decryptCipher = EncryptUtil.getCipherInstance(keySpec, new IvParameterSpec(masterIv), 0, "AES/GCM/NoPadding");
		try {
			byte[] decryptedKey = EncryptUtil.encryptBytes(decryptCipher, encryptedKey, encryptedKey.length);
			LOGGER.log(Level.INFO, ":::KMS Agent EARKeyManager:::::::Request PublicKey Verified:::keylabel:{0}", keyLabel);
			String publickey = new String(decryptedKey);
			// Cached under the label only after the cipher step succeeds.
			REQUEST_PUBLICKEY_CACHE.put(keyLabel, publickey);
			return publickey;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, ":::KMS Agent EARKeyManager:::::::Request PublicKey Verification Failed:::keylabel:{0}", keyLabel);
			throw new EARException(EARException.EARErrorCode.AKP06);
		}
	}
}
