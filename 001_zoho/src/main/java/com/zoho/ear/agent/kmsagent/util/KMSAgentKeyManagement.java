/*
 * Keeps encrypted key material in database tables reached through
 * KMSAgentInternalConfiguration.getKMSDBInterface(). These are per-token data keys in
 * KMS_KeyStore; key pairs, AES keys and certificates in KMS_KeyPairStore; and payload request and
 * response keys in two payload tables. Every value written here is encrypted under the configured
 * master key, stored as a fresh GCM nonce followed by the ciphertext, and readers take the first
 * 12 bytes as that nonce before decrypting. getDEK also pushes fetched or newly made keys to the
 * cache behind setRedisKey when that cache is enabled. Request and response keys are read back by
 * label through KMSAgentKeyManagementCache.
 */
package com.zoho.ear.agent.kmsagent.util;

import com.adventnet.persistence.DataAccessException;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EARException.EARErrorCode;
import com.zoho.ear.common.util.EncryptUtil;
import com.zoho.ear.common.util.HexConverterUtil;
import com.zoho.ear.common.util.RandomGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static. The master key, master IV, database interface and cache interface are
 * fetched from KMSAgentInternalConfiguration on each call, so that configuration must be ready
 * before any method here runs. In every EncryptUtil.getCipherInstance call the mode argument is 1
 * on encrypting paths and 0 on decrypting paths.
 */
public class KMSAgentKeyManagement {

	/**
	 * Single logger shared by all static methods; its messages carry the key token, key id or key
	 * label of the request being served.
	 */
	static final Logger LOGGER = Logger.getLogger(KMSAgentKeyManagement.class.getName());

	/**
	 * 
	 * @param keyToken  token identifying the data encryption key
	 * @param operation 1 for encrypt, 0 for decrypt
	 * @return JSONObject with key, iv, status and err_msg
	 */
	public static JSONObject getDEK(String keyToken, int operation) // operation::::::1==encrypt,0==decrypt
			throws JSONException, EARException {

		// Builds a response holding the data key under "key" (SecretKeySpec), its IV under "iv"
		// (IvParameterSpec), status "success" and err_msg -1. A missing row with operation 1
		// creates and stores a new key. A missing row with operation 0 fails with AKA09. An
		// existing row is decrypted for either operation. Example: getDEK("t1", 1) on an empty
		// table inserts a row, and a later getDEK("t1", 0) returns the same key bytes read back
		// from it.
		JSONObject responseJson = new JSONObject();
		KMSAgentKeyMeta kmsKeyMetaObject = null;
		SecretKeySpec keySpec = null;
		IvParameterSpec ivSpec = null;

		// The master IV is used only for rows whose ALGORITHM is not AES-256/GCM, which are
		// decrypted in CTR mode below; GCM rows carry their own nonce.
		keySpec = KMSAgentInternalConfiguration.getMasterKeySpec();
		ivSpec = KMSAgentInternalConfiguration.getMasterIVSpec();

		try {

			List<String> columnNames = Arrays.asList(new String[] { "ENCRYPTED_KEY", "ENCRYPTED_IV", "KEY_HASH",
					"IV_HASH", "ALGORITHM" });
			List<EARCriteria> criteria = Arrays
					.asList(new EARCriteria[] { new EARCriteria("KEY_TOKEN", keyToken, EARCriteria.Comparator.EQUAL) });

			// Any failure in the query or in reading the blob streams is logged and rethrown as
			// AKA05, so a lookup error never falls through to key creation.
			List<Map<String, Object>> queryResult = KMSAgentInternalConfiguration.getKMSDBInterface()
					.getValue("KMS_KeyStore", columnNames, criteria);

			// A null or empty result leaves kmsKeyMetaObject null, which selects either the
			// creation path or the AKA09 path below; only the first row is used otherwise.
			if (queryResult != null && !queryResult.isEmpty()) {
				Map<String, Object> r = queryResult.get(0);

				byte[] keyhash = null;
				byte[] ivhash = null;
				// The hashes are read only when both are present. Rows inserted by this method
				// never set KEY_HASH or IV_HASH, so for them both stay null, and only the CTR
				// branch compares hashes.
				if (((ByteArrayInputStream) r.get("KEY_HASH")) != null
						&& ((ByteArrayInputStream) r.get("IV_HASH")) != null) {
					keyhash = IOUtils.toByteArray((ByteArrayInputStream) r.get("KEY_HASH"));
					ivhash = IOUtils.toByteArray((ByteArrayInputStream) r.get("IV_HASH"));
				}

				kmsKeyMetaObject = new KMSAgentKeyMeta(keyToken,
						IOUtils.toByteArray((ByteArrayInputStream) r.get("ENCRYPTED_KEY")),
						IOUtils.toByteArray((ByteArrayInputStream) r.get("ENCRYPTED_IV")), keyhash, ivhash, 1,
						(String) r.get("ALGORITHM"));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "KMS Agent:::KeyManagement Exception Caught While searching for Key in DB:::", e);
			throw new EARException(e, EARErrorCode.AKA05);
		}

		// Creation path, reached only when no row exists for the token and the caller asked to
		// encrypt.
		if (kmsKeyMetaObject == null && operation == 1) {

			byte[] keyBytes = null;
			byte[] ivBytes = null;
			byte[] encryptedKeyBytes = null;
			byte[] encryptedIVBytes = null;

			LOGGER.log(Level.INFO, "KMS Agent:::New Encryption Request Recieved:::" + keyToken);

			try {
				// These plain bytes are what the caller receives; only their encrypted forms reach
				// the database.
				keyBytes = RandomGenerator.getAESKey();
				ivBytes = RandomGenerator.getAESIV();
			} catch (Exception e) {
				// A generation failure stops before anything is stored and is reported as AKA06.
				LOGGER.log(Level.SEVERE, "KMS Agent:::KeyManagement Exception while generating DEK:::", e);
				throw new EARException(e, EARErrorCode.AKA06); // Exception generating Encryption key and iv
			}

			ByteArrayOutputStream keywithMasterIv = new ByteArrayOutputStream();
			try {
				// ENCRYPTED_IV gets no nonce prefix of its own. The read path decrypts it with the
				// nonce taken from the front of ENCRYPTED_KEY, so both columns must be written
				// together with this one nonce.
				byte[] masterIv = RandomGenerator.getAESGCMIV();

				IvParameterSpec uniqueIvSpec = new IvParameterSpec(masterIv);
				Cipher encryptCipher = EncryptUtil.getCipherInstance(keySpec, uniqueIvSpec, 1,
						"AES/GCM/NoPadding");
				Cipher encryptIvCipher = EncryptUtil.getCipherInstance(keySpec, uniqueIvSpec, 1,
						"AES/GCM/NoPadding");

				encryptedKeyBytes = EncryptUtil.encryptBytes(encryptCipher, keyBytes, keyBytes.length);
				encryptedIVBytes = EncryptUtil.encryptBytes(encryptIvCipher, ivBytes, ivBytes.length);

				// Stored layout of ENCRYPTED_KEY is the nonce first, then the ciphertext; the GCM
				// read branch splits it at 12 bytes.
				keywithMasterIv.write(masterIv);
				keywithMasterIv.write(encryptedKeyBytes);

			} catch (Exception e) {
				// An encryption failure also stops before the insert, as AKA07.
				LOGGER.log(Level.SEVERE,
						"KMS Agent:::KeyManagement Exception Caught While Encrypting DEK with MasterKey:::", e);
				throw new EARException(e, EARErrorCode.AKA07); // Exception occurred While Encrypting Key || IV
			}

			try {

				Map<String, Object> newColumnValue = new HashMap<String, Object>();
				// The row gets MASTER_ID 1 and ALGORITHM AES-256/GCM, and that ALGORITHM value
				// routes later reads of this token to the GCM branch.
				Timestamp time = new Timestamp(System.currentTimeMillis());

				newColumnValue.put("KEY_TOKEN", keyToken);
				newColumnValue.put("ENCRYPTED_KEY", keywithMasterIv.toByteArray());
				newColumnValue.put("ENCRYPTED_IV", encryptedIVBytes);
				newColumnValue.put("CREATED_TIME", time);
				newColumnValue.put("MASTER_ID", 1);
				newColumnValue.put("ALGORITHM", "AES-256/GCM");

				KMSAgentInternalConfiguration.getKMSDBInterface().storeValue("KMS_KeyStore", newColumnValue);

				LOGGER.log(Level.FINE, ":::::::::KMS Agent:::::Key and Iv updated in DB::::::::::::{0}", keyToken);

			} catch (DataAccessException dae) {
				LOGGER.log(Level.SEVERE,
						"KMS Agent:::KeyManagement Data Access Exception Caught While inserting Key in DB::::Retrying to get keys::::",
						dae);
				// After a DataAccessException the method reads again with operation 0. That
				// returns the row if another caller stored one for this token in the meantime, and
				// fails with AKA09 if none exists.
				return getDEK(keyToken, 0);
			} catch (SQLException sqle) {
				// Error code 1062 also triggers a fresh lookup, but with the caller's own
				// operation, so an encrypt request that still finds no row would enter key
				// creation again. Every other SQL error becomes AKA08.
				if (sqle.getErrorCode() == 1062) {
					LOGGER.log(Level.SEVERE,
							"KMS Agent:::KeyManagement Data Access Exception Caught While inserting Key in DB::::Retrying to get keys::::",
							sqle);
					return getDEK(keyToken, operation);
				}
				LOGGER.log(Level.SEVERE, "KMS Agent:::KeyManagement Exception Caught While inserting Key in DB:::",
						sqle);
				throw new EARException(sqle, EARErrorCode.AKA08);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "KMS Agent:::KeyManagement Exception Caught While inserting Key in DB:::", e);
				throw new EARException(e, EARErrorCode.AKA08); // Exception occurred While storing the key, encryptor iv,
																// masterId in DB.
			}

			try {

				// The response for a new key uses the generated plain bytes directly, so no
				// decrypt round trip happens here.
				responseJson.put("key", new SecretKeySpec(keyBytes, "AES"));
				responseJson.put("iv", new IvParameterSpec(ivBytes));
				responseJson.put("status", "success");
				responseJson.put("err_msg", -1);

				// The cache entry is keyed by the token prefixed with "ze". A JSONException or any
				// failure in setRedisKey is only logged, and the response is still returned, since
				// the key is already stored by then.
				if (KMSAgentInternalConfiguration.isRedisUsed()) {
					setRedisKey("ze" + keyToken, keyBytes, ivBytes);
				}

			} catch (JSONException e) {
				LOGGER.log(Level.SEVERE, "KMS Agent:::KeyManagement JSON Exception Caught While adding KeyIv in Json:::",
						e);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE,
						"KMS Agent:::KeyManagement Exception While Enrypting RedisKey with RedisMaster:::", e);
			}

			return responseJson;
			// =========== UPTO THIS**** GENERATES NEW KEY IF KEY NOT PRESENT IN DB FOR
			// ENCRYPT REQ ==========================
		} else if (kmsKeyMetaObject == null && operation == 0) {
			// A decrypt request for an unknown token fails with AKA09, and no key is created.
			LOGGER.log(Level.INFO, "KMS Agent:::Wrong Decrypt Request(no key present for decrypt call):::" + keyToken);
			throw new EARException(EARErrorCode.AKA09); // Request for decrypting with a Key that is not present in
														// Keystore (AGENT Response)
		} else {
			// Only the log message differs between encrypt and decrypt requests on an existing
			// row; both return the stored key.
			if (kmsKeyMetaObject.getEncryptedKeyBytes() != null && operation == 0) {
				LOGGER.log(Level.INFO,
						"KMS Agent:::Existing Key Returned for Decrypt Request::::::::::::" + keyToken);
			} else {
				LOGGER.log(Level.INFO,
						"KMS Agent:::Existing Key Returned for Encrypt request::::::::::::" + keyToken);
			}

			byte[] encryptedKey = kmsKeyMetaObject.getEncryptedKeyBytes();
			byte[] encryptedIV = kmsKeyMetaObject.getEncryptedIVBytes();

			// Rows are routed by their ALGORITHM column. AES-256/GCM rows carry their nonce inside
			// ENCRYPTED_KEY; any other value is decrypted in CTR mode with the configured master
			// IV.
			if (kmsKeyMetaObject.getAlgorithm().equals("AES-256/GCM")) {
				try {
					// stored key is the 12-byte GCM nonce followed by the encrypted key
					ByteArrayInputStream keywithMasterIv = new ByteArrayInputStream(encryptedKey);
					byte[] masterIv = new byte[12];
					keywithMasterIv.read(masterIv, 0, 12);
					// After 12 bytes are read, the stream holds only the ciphertext, which
					// toByteArray collects. Example: a 60-byte ENCRYPTED_KEY splits into a 12-byte
					// nonce and a 48-byte ciphertext.
					byte[] encKey = IOUtils.toByteArray(keywithMasterIv);

					Cipher decryptCipher = EncryptUtil.getCipherInstance(keySpec, new IvParameterSpec(masterIv), 0,
							"AES/GCM/NoPadding");
					// The same decrypt-mode cipher handles the key and then the IV, and both
					// outputs go into the response as plain values.
					byte[] key = EncryptUtil.encryptBytes(decryptCipher, encKey, encKey.length);
					byte[] iv = EncryptUtil.encryptBytes(decryptCipher, encryptedIV, encryptedIV.length);

					LOGGER.log(Level.INFO, "GCM::::::::::KMS Agent::::Key Verified::::::::::::{0}",
							new Object[] { keyToken });

					responseJson.put("status", "success");
					responseJson.put("key", new SecretKeySpec(key, "AES"));
					responseJson.put("iv", new IvParameterSpec(iv));
					responseJson.put("err_msg", -1);

					if (KMSAgentInternalConfiguration.isRedisUsed()) {
						setRedisKey("ze" + keyToken, key, iv);
					}

				} catch (EARException e) {

					LOGGER.log(Level.SEVERE, "GCM:::KMS Agent:::Key Verification Failed::::::::::::{0}",
							new Object[] { keyToken });
					throw new EARException(EARErrorCode.AKA10); // Invalid Key/IV Retrieved from DB
				} catch (IOException e) {
					LOGGER.log(Level.SEVERE,
							"KMS Agent:::KeyManagement Exception Caught While Decrypting DEK with MasterKey:::", e);
					throw new EARException(e, EARErrorCode.AKA14); // Exception occurred While Decrypting Key || IV
				}
			} else {
				// CTR branch: both values are decrypted with the master key and the configured
				// master IV, then checked against the stored hashes before being returned.
				Cipher decryptCipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, 0, "AES/CTR/NoPadding");
				byte[] key = EncryptUtil.encryptBytes(decryptCipher, encryptedKey, encryptedKey.length);
				byte[] iv = EncryptUtil.encryptBytes(decryptCipher, encryptedIV, encryptedIV.length);

				// verify key and iv hash
				if (HexConverterUtil.BASE16_ENCODE(EncryptUtil.getHash(key))
						.equals(HexConverterUtil.BASE16_ENCODE(kmsKeyMetaObject.getKeyHash()))
						&& HexConverterUtil.BASE16_ENCODE(EncryptUtil.getHash(iv))
								.equals(HexConverterUtil.BASE16_ENCODE(kmsKeyMetaObject.getIvHash()))) {
					LOGGER.log(Level.INFO, "::::::::::KMS Agent::::Key Verified::::::::::::" + keyToken);

					responseJson.put("status", "success");
					responseJson.put("key", new SecretKeySpec(key, "AES"));
					responseJson.put("iv", new IvParameterSpec(iv));
					responseJson.put("err_msg", -1);

					if (KMSAgentInternalConfiguration.isRedisUsed()) {
						setRedisKey("ze" + keyToken, key, iv);
					}
				} else {
					LOGGER.log(Level.SEVERE, ":::KMS Agent:::Key Verification Failed::::::::::::" + keyToken);
					throw new EARException(EARErrorCode.AKA10); // Invalid Key/IV Retrieved from DB
				}

			}
			// Reached for both GCM and CTR rows after a successful decrypt and hash check.
			return responseJson;
		}
	}

	/**
	 * Writes a key and IV to the cache under keyToken, each encrypted under the master key. The
	 * key value is hex of a fresh nonce followed by hex of the encrypted key; the IV value is hex
	 * of its ciphertext alone, made with that same nonce. A reader must therefore take the nonce
	 * from the front of the key value; a 12-byte nonce becomes 24 hex characters.
	 */
	protected static void setRedisKey(String keyToken, byte[] key, byte[] iv) throws JSONException, EARException {

		byte[] masterIv = RandomGenerator.getAESGCMIV();

		Cipher encryptCipher = EncryptUtil.getCipherInstance(KMSAgentInternalConfiguration.getMasterKeySpec(),
				new IvParameterSpec(masterIv), 1, "AES/GCM/NoPadding");
		Cipher encryptIvCipher = EncryptUtil.getCipherInstance(KMSAgentInternalConfiguration.getMasterKeySpec(),
				new IvParameterSpec(masterIv), 1, "AES/GCM/NoPadding");

		KMSAgentInternalConfiguration.getKMSRedisInterface()
				.setKMSAgentRedisKey(keyToken,
						HexConverterUtil.BASE16_ENCODE(masterIv) + HexConverterUtil.BASE16_ENCODE(
								EncryptUtil.encryptBytes(encryptCipher, key, key.length)),
						HexConverterUtil.BASE16_ENCODE(EncryptUtil.encryptBytes(encryptIvCipher, iv, iv.length)));

	}

	/**
	 * Decrypts one column of the KMS_KeyPairStore row that matches keyId and whose ALGORITHM
	 * starts with algorithm, and returns it as a string built with the platform default charset.
	 * colName must be ENC_PUBLICKEY, ENC_PRIVATEKEY or ENC_PASSPHRASE; any other name throws
	 * IllegalArgumentException. Example: algorithm "PGP" matches a row stored as "PGP_4096".
	 */
	public static String getKeyPair(long keyId, String colName, String algorithm) throws Exception {

		SecretKeySpec keySpec = KMSAgentInternalConfiguration.getMasterKeySpec();
		KMSAgentKeypairMeta kmsAgentKeypairMetaObject = null;

		try {

			List<String> columnNames = Arrays.asList(
					new String[] { "ENC_PUBLICKEY", "ENC_PRIVATEKEY", "ENC_PASSPHRASE", "MASTER_ID", "ALGORITHM" });
			List<EARCriteria> criteria = Arrays.asList(new EARCriteria[] {
					new EARCriteria("KEYID", keyId, EARCriteria.Comparator.EQUAL),
					new EARCriteria("ALGORITHM", algorithm, EARCriteria.Comparator.STARTS_WITH) });

			List<Map<String, Object>> queryResult = KMSAgentInternalConfiguration.getKMSDBInterface()
					.getValue("KMS_KeyPairStore", columnNames, criteria);
			// The empty-result AKA16 is thrown inside the try; the EARException catch below
			// rethrows it unchanged, so it is not turned into AKA17.
			if (queryResult == null || queryResult.isEmpty()) {
				throw new EARException(EARErrorCode.AKA16);
			}

			Map<String, Object> r = queryResult.get(0);

			ByteArrayInputStream encryptedPublicKey = (ByteArrayInputStream) r.get("ENC_PUBLICKEY");
			ByteArrayInputStream encryptedPrivateKey = (ByteArrayInputStream) r.get("ENC_PRIVATEKEY");
			ByteArrayInputStream encryptedPassPhrase = (ByteArrayInputStream) r.get("ENC_PASSPHRASE");
			// MASTER_ID is unboxed through an int cast, so a null or non-Integer value fails here
			// and is reported as AKA17.
			int masterId = (int) r.get("MASTER_ID");
			String algo = (String) r.get("ALGORITHM");

			LOGGER.log(Level.FINE, ":::KMS Agent KeyStore::::::::::Encrypted KeyPair fetched from DB::::::::{0}",
					new Object[] { keyId });

			// Only the passphrase column is treated as optional; a null passphrase stream leaves
			// the meta object's passphrase bytes null.
			if (encryptedPassPhrase != null) {
				kmsAgentKeypairMetaObject = new KMSAgentKeypairMeta(IOUtils.toByteArray(encryptedPublicKey),
						IOUtils.toByteArray(encryptedPrivateKey), IOUtils.toByteArray(encryptedPassPhrase), masterId,
						algo);
			} else {
				kmsAgentKeypairMetaObject = new KMSAgentKeypairMeta(IOUtils.toByteArray(encryptedPublicKey),
						IOUtils.toByteArray(encryptedPrivateKey), null, masterId, algo);
			}

		} catch (EARException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, ":::KMS Agent KeyStore:::Exception occurred while fetching the AES key:::", e);
			throw new EARException(EARErrorCode.AKA17);

		}

		ByteArrayInputStream keywithMasterIv = null;
		switch (colName) {
		case "ENC_PUBLICKEY":
			keywithMasterIv = new ByteArrayInputStream(kmsAgentKeypairMetaObject.getEncryptedPublickeyBytes());
			break;
		case "ENC_PRIVATEKEY":
			keywithMasterIv = new ByteArrayInputStream(kmsAgentKeypairMetaObject.getEncryptedPrivatekeyBytes());
			break;
		case "ENC_PASSPHRASE":
			// A row stored without a passphrase fails with AKA16 when the passphrase is requested,
			// the same code as a missing row.
			if (kmsAgentKeypairMetaObject.getEncryptedPassphraseBytes() == null) {
				throw new EARException(EARErrorCode.AKA16);
			}
			keywithMasterIv = new ByteArrayInputStream(kmsAgentKeypairMetaObject.getEncryptedPassphraseBytes());
			break;
		default:
			throw new IllegalArgumentException("Unknown column name: " + colName);
		}

		// Every KMS_KeyPairStore blob begins with its 12-byte nonce, and the remainder is the GCM
		// ciphertext.
		byte[] masterIv = new byte[12];
		keywithMasterIv.read(masterIv, 0, 12);
		byte[] encryptedkey = IOUtils.toByteArray(keywithMasterIv);

		Cipher decryptCipher = EncryptUtil.getCipherInstance(keySpec, new IvParameterSpec(masterIv), 0,
				"AES/GCM/NoPadding");
		// Any decrypt failure, such as data that does not authenticate under the master key,
		// surfaces as AKA18 without its cause.
		try {
			byte[] decryptedKey = EncryptUtil.encryptBytes(decryptCipher, encryptedkey, encryptedkey.length);
			LOGGER.log(Level.INFO, ":::KMS Agent KeyStore:::::::Key Verified::::::{0}", new Object[] { keyId });
			return new String(decryptedKey);

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, ":::KMS Agent KeyStore:::::::Key Verification Failed::::::::::{0}",
					new Object[] { keyId });
			throw new EARException(EARErrorCode.AKA18); // Invalid Key/IV Retrieved from DB
		}

	}

	/**
	 * Decrypts every non-null blob of the row with this keyId, with no algorithm filter, into
	 * publickey, privatekey and passphrase entries, each with its own nonce and cipher. A keyId
	 * with no row returns an empty JSONObject rather than an error. A decrypt failure on any
	 * column aborts with AKA18, and entries already decoded are dropped with the unreturned
	 * object.
	 */
	public static JSONObject getKeyPair(long keyId) throws Exception {

		SecretKeySpec keySpec = KMSAgentInternalConfiguration.getMasterKeySpec();
		JSONObject json = new JSONObject();
		List<Map<String, Object>> queryResponse = null;

		try {

			List<String> columnNames = Arrays
					.asList(new String[] { "ENC_PUBLICKEY", "ENC_PRIVATEKEY", "ENC_PASSPHRASE" });

			List<EARCriteria> criteria = Arrays
					.asList(new EARCriteria[] { new EARCriteria("KEYID", keyId, EARCriteria.Comparator.EQUAL) });

			queryResponse = KMSAgentInternalConfiguration.getKMSDBInterface().getValue("KMS_KeyPairStore", columnNames,
					criteria);

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, ":::KMS Agent KeyStore:::Exception occurred while fetching the key:::", e);
			throw new EARException(EARErrorCode.AKA17);

		}

		byte[] masterIv;
		if (!queryResponse.isEmpty()) {

			Map<String, Object> r = queryResponse.get(0);
			ByteArrayInputStream encryptedPublicKey = (ByteArrayInputStream) r.get("ENC_PUBLICKEY");
			ByteArrayInputStream encryptedPrivateKey = (ByteArrayInputStream) r.get("ENC_PRIVATEKEY");
			ByteArrayInputStream encryptedPassPhrase = (ByteArrayInputStream) r.get("ENC_PASSPHRASE");

			if (encryptedPublicKey != null) {
				masterIv = new byte[12];
				encryptedPublicKey.read(masterIv, 0, 12);

				byte[] encryptedPublicKeyBytes = IOUtils.toByteArray(encryptedPublicKey);

				Cipher decryptCipher = EncryptUtil.getCipherInstance(keySpec, new IvParameterSpec(masterIv), 0,
						"AES/GCM/NoPadding");
				try {
					byte[] decryptedPublicKeyBytes = EncryptUtil.encryptBytes(decryptCipher, encryptedPublicKeyBytes,
							encryptedPublicKeyBytes.length);
					LOGGER.log(Level.INFO, ":::KMS Agent KeyStore:::::::Key Verified::::::{0}",
							new Object[] { keyId });
					json.put("publickey", new String(decryptedPublicKeyBytes));
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, ":::KMS Agent KeyStore:::::::Key Verification Failed::::::::::{0}",
							new Object[] { keyId });
					throw new EARException(EARErrorCode.AKA18); // Invalid Key/IV Retrieved from DB
				}
			}
			if (encryptedPrivateKey != null) {
				masterIv = new byte[12];
				encryptedPrivateKey.read(masterIv, 0, 12);

				byte[] encryptedPrivateKeyBytes = IOUtils.toByteArray(encryptedPrivateKey);

				Cipher decryptCipher = EncryptUtil.getCipherInstance(keySpec, new IvParameterSpec(masterIv), 0,
						"AES/GCM/NoPadding");
				try {
					byte[] decryptedPrivateKeyBytes = EncryptUtil.encryptBytes(decryptCipher, encryptedPrivateKeyBytes,
							encryptedPrivateKeyBytes.length);
					LOGGER.log(Level.INFO, ":::KMS Agent KeyStore:::::::Key Verified::::::{0}",
							new Object[] { keyId });
					json.put("privatekey", new String(decryptedPrivateKeyBytes));
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, ":::KMS Agent KeyStore:::::::Key Verification Failed::::::::::{0}",
							new Object[] { keyId });
					throw new EARException(EARErrorCode.AKA18); // Invalid Key/IV Retrieved from DB
				}
			}
			if (encryptedPassPhrase != null) {
				masterIv = new byte[12];
				encryptedPassPhrase.read(masterIv, 0, 12);

				byte[] encryptedPassphraseBytes = IOUtils.toByteArray(encryptedPassPhrase);

				Cipher decryptCipher = EncryptUtil.getCipherInstance(keySpec, new IvParameterSpec(masterIv), 0,
						"AES/GCM/NoPadding");
				try {
					byte[] decryptedPassphraseBytes = EncryptUtil.encryptBytes(decryptCipher, encryptedPassphraseBytes,
							encryptedPassphraseBytes.length);
					LOGGER.log(Level.INFO, ":::KMS Agent KeyStore:::::::Key Verified::::::{0}",
							new Object[] { keyId });
					json.put("passphrase", new String(decryptedPassphraseBytes));
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, ":::KMS Agent KeyStore:::::::Key Verification Failed::::::::::{0}",
							new Object[] { keyId });
					throw new EARException(EARErrorCode.AKA18); // Invalid Key/IV Retrieved from DB
				}
			}
		}
		return json;
	}

	/**
	 * Encrypts the private key, the public key and an optional passphrase, each under its own
	 * fresh nonce, and inserts one KMS_KeyPairStore row, returning the key id that storeValue
	 * gives back. Strings become bytes through the platform default charset, matching the new
	 * String calls in the readers. A null passphrase stores a null ENC_PASSPHRASE, which getPGPKey
	 * and getKeyPair then skip.
	 */
	public static long storeKeyPair(String privatekey, String publickey, String algorithm, String passphrase)
			throws Exception {

		SecretKeySpec keySpec = KMSAgentInternalConfiguration.getMasterKeySpec();

		byte[] prvKeyBytes = privatekey.getBytes();
		byte[] pubKeyBytes = publickey.getBytes();

		byte[] masterIv = RandomGenerator.getAESGCMIV();
		IvParameterSpec privateKeyIvSpec = new IvParameterSpec(masterIv);

		Cipher encryptCipher = EncryptUtil.getCipherInstance(keySpec, privateKeyIvSpec, 1, "AES/GCM/NoPadding");

		byte[] publicMasterIv = RandomGenerator.getAESGCMIV();
		IvParameterSpec publicKeyIvSpec = new IvParameterSpec(publicMasterIv);

		Cipher encryptPublicCipher = EncryptUtil.getCipherInstance(keySpec, publicKeyIvSpec, 1,
				"AES/GCM/NoPadding");

		// Encryption runs before the try block, so cipher errors propagate as EncryptUtil throws
		// them rather than as AKA19.
		byte[] newEncryptedPrivateKeyValue = EncryptUtil.encryptBytes(encryptCipher, prvKeyBytes, prvKeyBytes.length);
		byte[] newEncryptedPublicKeyValue = EncryptUtil.encryptBytes(encryptPublicCipher, pubKeyBytes,
				pubKeyBytes.length);

		byte[] newEncryptedPassphrase = null;
		byte[] passphraseMasterIv;
		ByteArrayOutputStream passPhrasewithMasterIv = new ByteArrayOutputStream();

		if (passphrase != null) {

			byte[] passphraseBytes = passphrase.getBytes();

			passphraseMasterIv = RandomGenerator.getAESGCMIV();
			IvParameterSpec passphraseIvSpec = new IvParameterSpec(passphraseMasterIv);

			Cipher encryptPassphraseCipher = EncryptUtil.getCipherInstance(keySpec, passphraseIvSpec, 1,
					"AES/GCM/NoPadding");

			byte[] encryptedPassphrase = EncryptUtil.encryptBytes(encryptPassphraseCipher, passphraseBytes,
					passphraseBytes.length);

			passPhrasewithMasterIv.write(passphraseMasterIv);
			passPhrasewithMasterIv.write(encryptedPassphrase);
			newEncryptedPassphrase = passPhrasewithMasterIv.toByteArray();
		}

		// Each stored value is its nonce followed by its ciphertext, the layout every reader here
		// splits at 12 bytes.
		ByteArrayOutputStream keywithMasterIv = new ByteArrayOutputStream();
		keywithMasterIv.write(masterIv);
		keywithMasterIv.write(newEncryptedPrivateKeyValue);

		ByteArrayOutputStream pubkeywithMasterIv = new ByteArrayOutputStream();
		pubkeywithMasterIv.write(publicMasterIv);
		pubkeywithMasterIv.write(newEncryptedPublicKeyValue);

		Map<String, Object> newColumnValue = null;
		try {
			newColumnValue = new HashMap<>();
			Timestamp time = new Timestamp(System.currentTimeMillis());
			newColumnValue.put("ENC_PRIVATEKEY", keywithMasterIv.toByteArray());
			newColumnValue.put("ENC_PUBLICKEY", pubkeywithMasterIv.toByteArray());
			newColumnValue.put("MASTER_ID", 1);
			newColumnValue.put("CREATEDTIME", time);
			newColumnValue.put("LASTMODIFIEDTIME", time);
			newColumnValue.put("ALGORITHM", algorithm);
			newColumnValue.put("ENC_PASSPHRASE", newEncryptedPassphrase);
			// The cast from Object needs a Long; any other type throws ClassCastException, which
			// the catch reports as AKA19 even though storeValue has already run.
			long keyId = (long) KMSAgentInternalConfiguration.getKMSDBInterface().storeValue("KMS_KeyPairStore",
					newColumnValue);
			LOGGER.log(Level.FINE,
					":::KMS Agent KeyStore::::::::::{0}:::::::Key Pair Stored in DB::::::::::::{1}",
					new Object[] { algorithm, keyId });
			return keyId;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, ":::KMS Agent KeyStore:::Exception occurred while inserting key in DB:::", e);
			throw new EARException(EARErrorCode.AKA19);

		}

	}

	/**
	 * Returns the decrypted private key and, when the row has one, the passphrase, for the row
	 * matching keyId and an ALGORITHM prefix. The public key is fetched but not returned, and the
	 * passphrase entry is simply absent from the JSON when none is stored.
	 */
	public static JSONObject getPGPKey(long keyId, String algorithm) throws Exception {

		SecretKeySpec keySpec = KMSAgentInternalConfiguration.getMasterKeySpec();
		KMSAgentKeypairMeta kmsAgentKeypairMetaObject = null;

		try {

			List<String> columnNames = Arrays.asList(
					new String[] { "ENC_PUBLICKEY", "ENC_PRIVATEKEY", "ENC_PASSPHRASE", "MASTER_ID", "ALGORITHM" });
			List<EARCriteria> criteria = Arrays.asList(new EARCriteria[] {
					new EARCriteria("KEYID", keyId, EARCriteria.Comparator.EQUAL),
					new EARCriteria("ALGORITHM", algorithm, EARCriteria.Comparator.STARTS_WITH) });

			List<Map<String, Object>> queryResult = KMSAgentInternalConfiguration.getKMSDBInterface()
					.getValue("KMS_KeyPairStore", columnNames, criteria);
			if (queryResult == null || queryResult.isEmpty()) {
				throw new EARException(EARErrorCode.AKA16);
			}

			Map<String, Object> r = queryResult.get(0);

			ByteArrayInputStream encryptedPublicKey = (ByteArrayInputStream) r.get("ENC_PUBLICKEY");
			ByteArrayInputStream encryptedPrivateKey = (ByteArrayInputStream) r.get("ENC_PRIVATEKEY");
			ByteArrayInputStream encryptedPassPhrase = (ByteArrayInputStream) r.get("ENC_PASSPHRASE");
			int masterId = (int) r.get("MASTER_ID");
			String algo = (String) r.get("ALGORITHM");

			LOGGER.log(Level.FINE, ":::KMS Agent KeyStore::::::::::Encrypted KeyPair fetched from DB::::::::{0}",
					new Object[] { keyId });

			if (encryptedPassPhrase != null) {
				kmsAgentKeypairMetaObject = new KMSAgentKeypairMeta(IOUtils.toByteArray(encryptedPublicKey),
						IOUtils.toByteArray(encryptedPrivateKey), IOUtils.toByteArray(encryptedPassPhrase), masterId,
						algo);
			} else {
				kmsAgentKeypairMetaObject = new KMSAgentKeypairMeta(IOUtils.toByteArray(encryptedPublicKey),
						IOUtils.toByteArray(encryptedPrivateKey), null, masterId, algo);
			}

		} catch (EARException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, ":::KMS Agent KeyStore:::Exception occurred while fetching the AES key:::", e);
			throw new EARException(EARErrorCode.AKA17);

		}

		ByteArrayInputStream keywithMasterIv = null;
		ByteArrayInputStream passPhrasewithMasterIv = null;
		// Unlike the column-name variant of getKeyPair, this always decrypts the private key
		// column.
		keywithMasterIv = new ByteArrayInputStream(kmsAgentKeypairMetaObject.getEncryptedPrivatekeyBytes());
		if (kmsAgentKeypairMetaObject.getEncryptedPassphraseBytes() != null) {
			passPhrasewithMasterIv = new ByteArrayInputStream(kmsAgentKeypairMetaObject.getEncryptedPassphraseBytes());
		}

		byte[] masterIv = new byte[12];
		keywithMasterIv.read(masterIv, 0, 12);

		// The passphrase nonce buffer is allocated even when there is no passphrase, but it is
		// filled and used only when passPhrasewithMasterIv is non-null.
		byte[] passphraseMasterIv = new byte[12];
		if (passPhrasewithMasterIv != null) {
			passPhrasewithMasterIv.read(passphraseMasterIv, 0, 12);
		}

		byte[] encryptedkey = IOUtils.toByteArray(keywithMasterIv);
		Cipher decryptCipher = EncryptUtil.getCipherInstance(keySpec, new IvParameterSpec(masterIv), 0,
				"AES/GCM/NoPadding");

		byte[] encryptedPassphrase = passPhrasewithMasterIv != null ? IOUtils.toByteArray(passPhrasewithMasterIv)
				: null;
		Cipher decryptPassphraseCipher = encryptedPassphrase != null ? EncryptUtil.getCipherInstance(keySpec,
				new IvParameterSpec(passphraseMasterIv), 0, "AES/GCM/NoPadding") : null;
		// Private key and passphrase are decrypted in one try, so a failure on either gives AKA18
		// and no partial result.
		try {
			byte[] decryptedKey = EncryptUtil.encryptBytes(decryptCipher, encryptedkey, encryptedkey.length);

			byte[] decryptedPassphrase = encryptedPassphrase != null
					? EncryptUtil.encryptBytes(decryptPassphraseCipher, encryptedPassphrase,
							encryptedPassphrase.length)
					: null;

			LOGGER.log(Level.INFO, ":::KMS Agent KeyStore:::::::Key Verified::::::{0}", new Object[] { keyId });
			JSONObject json = new JSONObject();
			json.put("privatekey", new String(decryptedKey));
			if (decryptedPassphrase != null) {
				json.put("passphrase", new String(decryptedPassphrase));
			}
			return json;

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, ":::KMS Agent KeyStore:::::::Key Verification Failed::::::::::{0}",
					new Object[] { keyId });
			throw new EARException(EARErrorCode.AKA18); // Invalid Key/IV Retrieved from DB
		}

	}

	/**
	 * Re-encrypts and overwrites the private key, public key and passphrase of the row with this
	 * keyId, each under a fresh nonce, and sets LASTMODIFIEDTIME while leaving CREATEDTIME as
	 * stored. Unlike storeKeyPair, the passphrase is required: a null one fails in getBytes before
	 * anything is written. Returns the row count from updateValue.
	 */
	public static int updatePGPKey(long keyId, String privatekey, String publickey, String passphrase)
			throws Exception {

		SecretKeySpec keySpec = KMSAgentInternalConfiguration.getMasterKeySpec();

		byte[] prvKeyBytes = privatekey.getBytes();
		byte[] pubKeyBytes = publickey.getBytes();
		byte[] passphraseBytes = passphrase.getBytes();

		byte[] masterIv = RandomGenerator.getAESGCMIV();
		IvParameterSpec privateKeyIvSpec = new IvParameterSpec(masterIv);

		Cipher encryptCipher = EncryptUtil.getCipherInstance(keySpec, privateKeyIvSpec, 1, "AES/GCM/NoPadding");

		byte[] publicMasterIv = RandomGenerator.getAESGCMIV();
		IvParameterSpec publicKeyIvSpec = new IvParameterSpec(publicMasterIv);
		Cipher encryptPublicCipher = EncryptUtil.getCipherInstance(keySpec, publicKeyIvSpec, 1,
				"AES/GCM/NoPadding");

		byte[] passphraseMasterIv = RandomGenerator.getAESGCMIV();
		IvParameterSpec passphraseIvSpec = new IvParameterSpec(passphraseMasterIv);
		Cipher encryptPassphraseCipher = EncryptUtil.getCipherInstance(keySpec, passphraseIvSpec, 1,
				"AES/GCM/NoPadding");

		byte[] newEncryptedPrivateKeyValue = EncryptUtil.encryptBytes(encryptCipher, prvKeyBytes, prvKeyBytes.length);
		byte[] newEncryptedPublicKeyValue = EncryptUtil.encryptBytes(encryptPublicCipher, pubKeyBytes,
				pubKeyBytes.length);

		byte[] newEncryptedPassphrase = EncryptUtil.encryptBytes(encryptPassphraseCipher, passphraseBytes,
				passphraseBytes.length);

		ByteArrayOutputStream keywithMasterIv = new ByteArrayOutputStream();
		keywithMasterIv.write(masterIv);
		keywithMasterIv.write(newEncryptedPrivateKeyValue);

		ByteArrayOutputStream pubkeywithMasterIv = new ByteArrayOutputStream();
		pubkeywithMasterIv.write(publicMasterIv);
		pubkeywithMasterIv.write(newEncryptedPublicKeyValue);

		ByteArrayOutputStream passPhrasewithMasterIv = new ByteArrayOutputStream();
		passPhrasewithMasterIv.write(passphraseMasterIv);
		passPhrasewithMasterIv.write(newEncryptedPassphrase);

		Map<String, Object> columnValue = null;
		try {
			columnValue = new HashMap<>();
			Timestamp time = new Timestamp(System.currentTimeMillis());
			columnValue.put("ENC_PRIVATEKEY", keywithMasterIv.toByteArray());
			columnValue.put("ENC_PUBLICKEY", pubkeywithMasterIv.toByteArray());
			columnValue.put("MASTER_ID", 1);
			columnValue.put("LASTMODIFIEDTIME", time);
			columnValue.put("ENC_PASSPHRASE", passPhrasewithMasterIv.toByteArray());

			// The ALGORITHM filter is an exact match on PGP_4096, so a keyId whose row has any
			// other algorithm is left untouched and the returned count is 0.
			List<EARCriteria> criteria = Arrays.asList(new EARCriteria[] {
					new EARCriteria("KEYID", keyId, EARCriteria.Comparator.EQUAL),
					new EARCriteria("ALGORITHM", "PGP_4096", EARCriteria.Comparator.EQUAL) });

			int status = KMSAgentInternalConfiguration.getKMSDBInterface().updateValue("KMS_KeyPairStore", columnValue,
					criteria);

			return status;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, ":::KMS Agent KeyStore:::Exception occurred while updating key in DB:::", e);
			throw new EARException(EARErrorCode.AKA19);

		}

	}

	/**
	 * Returns the AES key and IV kept in the KMS_KeyPairStore row for keyId whose ALGORITHM starts
	 * with AES_256, both as strings. The key and the IV each carry their own nonce, so they are
	 * decrypted with two separate ciphers.
	 */
	public static JSONObject getAESKey(long keyId) throws Exception {
		JSONObject returnJson = new JSONObject();
		KMSAgentKeypairMeta keyMeta = null;
		SecretKeySpec keySpec = null;
		IvParameterSpec ivSpec = null;

		keySpec = KMSAgentInternalConfiguration.getMasterKeySpec();
		ivSpec = KMSAgentInternalConfiguration.getMasterIVSpec();

		try {

			List<String> columnNames = Arrays.asList(
					new String[] { "ENC_PUBLICKEY", "ENC_PRIVATEKEY", "ENC_PASSPHRASE", "MASTER_ID", "ALGORITHM" });
			List<EARCriteria> criteria = Arrays.asList(new EARCriteria[] {
					new EARCriteria("KEYID", keyId, EARCriteria.Comparator.EQUAL),
					new EARCriteria("ALGORITHM", "AES_256", EARCriteria.Comparator.STARTS_WITH) });

			List<Map<String, Object>> queryResult = KMSAgentInternalConfiguration.getKMSDBInterface()
					.getValue("KMS_KeyPairStore", columnNames, criteria);
			if (queryResult == null || queryResult.isEmpty()) {
				throw new EARException(EARErrorCode.AKA16);
			}

			Map<String, Object> r = queryResult.get(0);

			ByteArrayInputStream encryptedPublicKey = (ByteArrayInputStream) r.get("ENC_PUBLICKEY");
			ByteArrayInputStream encryptedPrivateKey = (ByteArrayInputStream) r.get("ENC_PRIVATEKEY");
			ByteArrayInputStream encryptedPassPhrase = (ByteArrayInputStream) r.get("ENC_PASSPHRASE");
			int masterId = (int) r.get("MASTER_ID");
			String algo = (String) r.get("ALGORITHM");

			LOGGER.log(Level.FINE, ":::KMS Agent KeyStore::::::::::Encrypted KeyPair fetched from DB::::::::{0}",
					new Object[] { keyId });

			if (encryptedPassPhrase != null) {
				keyMeta = new KMSAgentKeypairMeta(IOUtils.toByteArray(encryptedPublicKey),
						IOUtils.toByteArray(encryptedPrivateKey), IOUtils.toByteArray(encryptedPassPhrase), masterId,
						algo);
			} else {
				keyMeta = new KMSAgentKeypairMeta(IOUtils.toByteArray(encryptedPublicKey),
						IOUtils.toByteArray(encryptedPrivateKey), null, masterId, algo);
			}

		} catch (EARException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, ":::KMS Agent KeyStore:::Exception occurred while fetching the AES key:::", e);
			throw new EARException(EARErrorCode.AKA17);

		}

		// the AES key is kept in the private key column and its iv in the public key column
		ByteArrayInputStream keywithMasterIv = new ByteArrayInputStream(keyMeta.getEncryptedPrivatekeyBytes());
		byte[] masterIv = new byte[12];
		keywithMasterIv.read(masterIv, 0, 12);
		byte[] encryptedkey = IOUtils.toByteArray(keywithMasterIv);

		Cipher decryptCipher = EncryptUtil.getCipherInstance(keySpec, new IvParameterSpec(masterIv), 0,
				"AES/GCM/NoPadding");

		ByteArrayInputStream ivwithMasterIv = new ByteArrayInputStream(keyMeta.getEncryptedPublickeyBytes());
		byte[] aesIvMasterIv = new byte[12];
		ivwithMasterIv.read(aesIvMasterIv, 0, 12);
		byte[] encryptediv = IOUtils.toByteArray(ivwithMasterIv);
		Cipher decryptIvCipher = EncryptUtil.getCipherInstance(keySpec, new IvParameterSpec(aesIvMasterIv), 0,
				"AES/GCM/NoPadding");

		// Both decryptions share one try, so a failure on either gives AKA18.
		try {
			byte[] decryptedKey = EncryptUtil.encryptBytes(decryptCipher, encryptedkey, encryptedkey.length);
			byte[] decryptedIv = EncryptUtil.encryptBytes(decryptIvCipher, encryptediv, encryptediv.length);

			LOGGER.log(Level.INFO, ":::KMS Agent KeyStore:::::::Key Verified::::::{0}", new Object[] { keyId });

			// The values come back as strings made with the platform default charset, the inverse
			// of the getBytes conversion used when key pairs are stored.
			returnJson.put("key", new String(decryptedKey));
			returnJson.put("iv", new String(decryptedIv));

			return returnJson;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, ":::KMS Agent KeyStore:::::::Key Verification Failed::::::::::{0}",
					new Object[] { keyId });
			throw new EARException(EARErrorCode.AKA18); // Invalid Key/IV Retrieved from DB
		}
	}

	/**
	 * Deletes every KMS_KeyPairStore row with this keyId. If no row was deleted it raises AKA16;
	 * database errors propagate unwrapped.
	 */
	public static void deleteKeyPair(long keyId) throws Exception {

		List<EARCriteria> criteria = Arrays
				.asList(new EARCriteria[] { new EARCriteria("KEYID", keyId, EARCriteria.Comparator.EQUAL) });

		int result = KMSAgentInternalConfiguration.getKMSDBInterface().deleteValue("KMS_KeyPairStore", criteria);

		if (result == 0) {
			throw new EARException(EARErrorCode.AKA16);
		}

		LOGGER.log(Level.INFO, ":::KMS Agent KeyStore::::::::KeyPair Deleted in DB:::::::::::::::{0}",
				new Object[] { keyId });

	}

	/**
	 * Encrypts the certificate text under a fresh nonce and stores nonce plus ciphertext in
	 * ENC_CERTIFICATE of the row with this keyId, with no algorithm filter. Returns the
	 * updateValue count, so a keyId with no row gives 0 rather than an error. Encryption runs
	 * before the try, so only the update itself maps to AKA48.
	 */
	public static int updateCertificate(long keyId, String publickeyCertificate)
			throws JSONException, EARException, IOException {

		SecretKeySpec keySpec = KMSAgentInternalConfiguration.getMasterKeySpec();

		byte[] certificateBytes = publickeyCertificate.getBytes();

		byte[] masterIv = RandomGenerator.getAESGCMIV();

		IvParameterSpec certificateIvSpec = new IvParameterSpec(masterIv);
		Cipher encryptCipher = EncryptUtil.getCipherInstance(keySpec, certificateIvSpec, 1, "AES/GCM/NoPadding");

		byte[] encryptedCertificate = EncryptUtil.encryptBytes(encryptCipher, certificateBytes,
				certificateBytes.length);

		ByteArrayOutputStream certificatewithMasterIv = new ByteArrayOutputStream();
		certificatewithMasterIv.write(masterIv);
		certificatewithMasterIv.write(encryptedCertificate);

		Map<String, Object> columnValue = null;
		try {
			columnValue = new HashMap<>();
			Timestamp time = new Timestamp(System.currentTimeMillis());
			columnValue.put("ENC_CERTIFICATE", certificatewithMasterIv.toByteArray());
			columnValue.put("LASTMODIFIEDTIME", time);

			List<EARCriteria> criteria = Arrays
					.asList(new EARCriteria[] { new EARCriteria("KEYID", keyId, EARCriteria.Comparator.EQUAL) });
			int status = KMSAgentInternalConfiguration.getKMSDBInterface().updateValue("KMS_KeyPairStore", columnValue,
					criteria);

			return status;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					":::KMS Agent KeyStore:::Exception occurred while updating certificate in DB:::");
			throw new EARException(EARErrorCode.AKA48);

		}
	}

	/**
	 * There are three outcomes. No row for keyId throws AKA16. A row without ENC_CERTIFICATE
	 * returns null. A stored certificate is split at 12 bytes, decrypted and returned as a string,
	 * and a decrypt failure there gives AKA50.
	 */
	public static String getCertificate(long keyId) throws JSONException, EARException, IOException {

		SecretKeySpec keySpec = KMSAgentInternalConfiguration.getMasterKeySpec();
		List<Map<String, Object>> queryResult = null;

		try {

			List<String> columnNames = Arrays.asList(new String[] { "KEYID", "ENC_CERTIFICATE" });
			List<EARCriteria> criteria = Arrays
					.asList(new EARCriteria[] { new EARCriteria("KEYID", keyId, EARCriteria.Comparator.EQUAL) });

			queryResult = KMSAgentInternalConfiguration.getKMSDBInterface().getValue("KMS_KeyPairStore", columnNames,
					criteria);

			LOGGER.log(Level.FINE, ":::KMS Agent KeyStore::::::::::Encrypted Certificate fetched from DB::::::::{0}",
					new Object[] { keyId });

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					":::KMS Agent KeyStore:::Exception occurred while fetching the certificate:::", e);
			throw new EARException(EARErrorCode.AKA49);

		}

		byte[] masterIv;
		byte[] encryptedCertificateBytes;

		if (queryResult != null && !queryResult.isEmpty()) {

			Map<String, Object> r = queryResult.get(0);

			ByteArrayInputStream encryptedCertificate = (ByteArrayInputStream) r.get("ENC_CERTIFICATE");

			if (encryptedCertificate != null) {
				masterIv = new byte[12];
				encryptedCertificate.read(masterIv, 0, 12);

				encryptedCertificateBytes = IOUtils.toByteArray(encryptedCertificate);
				Cipher decryptCipher = EncryptUtil.getCipherInstance(keySpec, new IvParameterSpec(masterIv), 0,
						"AES/GCM/NoPadding");
				try {
					byte[] decryptedCertificateBytes = EncryptUtil.encryptBytes(decryptCipher,
							encryptedCertificateBytes, encryptedCertificateBytes.length);
					LOGGER.log(Level.INFO, ":::KMS Agent KeyStore:::::::Certificate Verified::::::{0}",
							new Object[] { keyId });
					return new String(decryptedCertificateBytes);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE,
							":::KMS Agent KeyStore:::::::Certificate Verification Failed::::::::::{0}",
							new Object[] { keyId });
					throw new EARException(EARErrorCode.AKA50); // Invalid Certificate Retrieved from DB
				}
			} else
				return null;
		}
		throw new EARException(EARErrorCode.AKA16);

	}

	/**
	 * Returns ALGORITHM from the first row for keyId, or throws AKA16 when there is none; query
	 * failures propagate as the database interface throws them.
	 */
	public static String getAlgorithm(long keyId) throws Exception {

		List<String> columnNames = Arrays.asList(new String[] { "ALGORITHM" });
		List<EARCriteria> criteria = Arrays
				.asList(new EARCriteria[] { new EARCriteria("KEYID", keyId, EARCriteria.Comparator.EQUAL) });

		List<Map<String, Object>> queryResult = KMSAgentInternalConfiguration.getKMSDBInterface()
				.getValue("KMS_KeyPairStore", columnNames, criteria);

		if (queryResult != null && !queryResult.isEmpty()) {

			Map<String, Object> r = queryResult.get(0);

			return (String) r.get("ALGORITHM");

		}
		throw new EARException(EARErrorCode.AKA16);
	}

	/**
	 * Creates a payload request key pair for keyLabel only if KMS_PAYLOAD_KeypairStore has no row
	 * with that label; an existing label fails with AKP09 and leaves the stored pair unchanged.
	 * The pair from KMSAgentPEUtil.generateKeyPair is read through its publickey and privatekey
	 * entries. Each half is encrypted under its own fresh nonce and stored with ALGORITHM RSA and
	 * KEY_SIZE 2048.
	 */
	public static void generateRequestKeyPair(String keyLabel) throws Exception {

		JSONObject keypair = null;
		List<String> columnNames = Arrays.asList(new String[] { "KEY_LABEL" });
		List<EARCriteria> criteria = Arrays
				.asList(new EARCriteria[] { new EARCriteria("KEY_LABEL", keyLabel, EARCriteria.Comparator.EQUAL) });

		List<Map<String, Object>> queryResult = KMSAgentInternalConfiguration.getKMSDBInterface()
				.getValue("KMS_PAYLOAD_KeypairStore", columnNames, criteria);
		// The existence check fetches only KEY_LABEL; a null result is treated the same as an
		// empty one.
		if (queryResult == null || queryResult.isEmpty()) {

			try {
				// A generation failure becomes AKP03 before any row is written.
				keypair = KMSAgentPEUtil.generateKeyPair();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE,
						":::KMS Agent EARKeyManager:::Exception while generating keypair:::",
						e);
				throw new EARException(EARErrorCode.AKP03);
			}

			SecretKeySpec keySpec = null;
			IvParameterSpec ivSpec = null;
			keySpec = KMSAgentInternalConfiguration.getMasterKeySpec();
			ivSpec = KMSAgentInternalConfiguration.getMasterIVSpec();

			byte[] masterIv = RandomGenerator.getAESGCMIV();
			IvParameterSpec privateKeyIvSpec = new IvParameterSpec(masterIv);

			Cipher encryptCipher = EncryptUtil.getCipherInstance(keySpec, privateKeyIvSpec, 1, "AES/GCM/NoPadding");

			byte[] publicMasterIv = RandomGenerator.getAESGCMIV();
			IvParameterSpec publicKeyIvSpec = new IvParameterSpec(publicMasterIv);

			Cipher encryptPublicCipher = EncryptUtil.getCipherInstance(keySpec, publicKeyIvSpec, 1,
					"AES/GCM/NoPadding");

			// getString throws JSONException if either entry is missing, and that propagates as is
			// rather than as an AKP code.
			String publickey = keypair.getString("publickey");

			String privatekey = keypair.getString("privatekey");

			byte[] newEncryptedPrivateKeyValue = EncryptUtil.encryptBytes(encryptCipher, privatekey.getBytes(),
					privatekey.getBytes().length);
			byte[] newEncryptedPublicKeyValue = EncryptUtil.encryptBytes(encryptPublicCipher, publickey.getBytes(),
					publickey.getBytes().length);

			ByteArrayOutputStream keywithMasterIv = new ByteArrayOutputStream();
			keywithMasterIv.write(masterIv);
			keywithMasterIv.write(newEncryptedPrivateKeyValue);

			ByteArrayOutputStream pubkeywithMasterIv = new ByteArrayOutputStream();
			pubkeywithMasterIv.write(publicMasterIv);
			pubkeywithMasterIv.write(newEncryptedPublicKeyValue);

			Map<String, Object> newColumnValue = null;
			try {
				newColumnValue = new HashMap<>();
				Timestamp time = new Timestamp(System.currentTimeMillis());
				newColumnValue.put("KEY_LABEL", keyLabel);
				newColumnValue.put("ENC_PRIVATEKEY", keywithMasterIv.toByteArray());
				newColumnValue.put("ENC_PUBLICKEY", pubkeywithMasterIv.toByteArray());
				newColumnValue.put("ALGORITHM", "RSA");
				newColumnValue.put("KEY_SIZE", 2048);
				newColumnValue.put("MASTER_ID", 1);
				newColumnValue.put("CREATEDTIME", time);
				newColumnValue.put("LASTMODIFIEDTIME", time);

				// Any insert failure, such as a label stored by another call after the check
				// above, is reported as AKP04.
				KMSAgentInternalConfiguration.getKMSDBInterface().storeValue("KMS_PAYLOAD_KeypairStore", newColumnValue);

				LOGGER.log(Level.INFO,
						":::KMS Agent EARKeyManager:::Request Keypair stored successfully:::keylabel:{0}",
						new Object[] { keyLabel });
			} catch (Exception e) {

				LOGGER.log(Level.SEVERE,
						":::KMS Agent EARKeyManager:::Exception while storing keypair:::keylabel:{0}:::{1}",
						new Object[] { keyLabel, e });
				throw new EARException(EARErrorCode.AKP04);

			}

		} else {
			LOGGER.log(Level.INFO, ":::KMS Agent EARKeyManager:::Request Keypair already present:::keylabel:{0}",
					new Object[] { keyLabel });
			throw new EARException(EARErrorCode.AKP09);
		}

	}

	/**
	 * Stores a client's public key for keyLabel, encrypted under a fresh nonce, in
	 * KMS_PAYLOAD_Web_Client_Key_Table together with an expiry in hours. Returns the header id
	 * "KeyId-" + keyLabel, which getResponsePublicKey later parses. Example: keyLabel "abc"
	 * returns "KeyId-abc".
	 */
	public static String storeResponsePublicKey(String keyLabel, String publicKey, int expiry) throws Exception {

		SecretKeySpec keySpec = null;
		IvParameterSpec ivSpec = null;
		keySpec = KMSAgentInternalConfiguration.getMasterKeySpec();
		ivSpec = KMSAgentInternalConfiguration.getMasterIVSpec();

		byte[] masterIv = RandomGenerator.getAESGCMIV();
		IvParameterSpec privateKeyIvSpec = new IvParameterSpec(masterIv);

		Cipher encryptCipher = EncryptUtil.getCipherInstance(keySpec, privateKeyIvSpec, 1, "AES/GCM/NoPadding");

		byte[] newEncryptedPublicKeyValue = EncryptUtil.encryptBytes(encryptCipher, publicKey.getBytes(),
				publicKey.getBytes().length);

		ByteArrayOutputStream pubkeywithMasterIv = new ByteArrayOutputStream();
		pubkeywithMasterIv.write(masterIv);
		pubkeywithMasterIv.write(newEncryptedPublicKeyValue);

		Map<String, Object> newColumnValue = null;
		try {
			newColumnValue = new HashMap<>();
			// expiry is widened to long by 60L before multiplying, so large hour counts do not
			// overflow int. Example: expiry 24 gives 24 × 3,600,000 = 86,400,000 ms, putting
			// EXPIRED_TIME one day after the insert.
			long expiredTime = expiry * 60L * 60L * 1000L;// Expiry in hours
			Timestamp time = new Timestamp(System.currentTimeMillis());
			newColumnValue.put("KEY_LABEL", keyLabel);
			newColumnValue.put("ENC_PUBLICKEY", pubkeywithMasterIv.toByteArray());
			newColumnValue.put("CREATEDTIME", time);
			newColumnValue.put("LASTMODIFIEDTIME", time);
			newColumnValue.put("ALGORITHM", "RSA");
			newColumnValue.put("MASTER_ID", 1);
			newColumnValue.put("KEY_SIZE", 2048);
			newColumnValue.put("EXPIRY", expiry);
			// EXPIRED_TIME uses a second clock read, so it can be a few milliseconds later than
			// CREATEDTIME plus the expiry.
			newColumnValue.put("EXPIRED_TIME", new Timestamp(System.currentTimeMillis() + expiredTime));

			KMSAgentInternalConfiguration.getKMSDBInterface().storeValue("KMS_PAYLOAD_Web_Client_Key_Table",
					newColumnValue);

			LOGGER.log(Level.INFO, ":::KMS Agent EARKeyManager:::Response Publickey stored in DB:::keylabel:{0}",
					new Object[] { keyLabel });

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					":::KMS Agent EARKeyManager:::Exception while storing response publickey:::", e);
			throw new EARException(EARErrorCode.AKP05);
		}
		return "KeyId-" + keyLabel;
	}

	/**
	 * Request keys are read through KMSAgentKeyManagementCache, not straight from the table
	 * written by generateRequestKeyPair.
	 */
	public static String getRequestPublicKey(String keyLabel) throws Exception {

		return KMSAgentKeyManagementCache.getRequestPublicKey(keyLabel);
	}

	/**
	 * Same delegation for the private half of the request pair; the key is selected by label only.
	 */
	public static String getRequestPrivateKey(String keyLabel) throws Exception {

		return KMSAgentKeyManagementCache.getRequestPrivateKey(keyLabel);
	}

	/**
	 * Parses a header id of the form KeyId-label. split with limit 2 cuts only at the first dash,
	 * so "KeyId-a-b" yields label "a-b", and "KeyId-" passes with an empty label. An id without a
	 * dash, or with another prefix such as "Key-a", fails with AKP10.
	 */
	public static String getResponsePublicKey(String headerId) throws Exception {

		String[] headerIdMeta = headerId.split("-", 2);
		if (headerIdMeta.length == 2 && headerIdMeta[0].equals("KeyId")) {

			return KMSAgentKeyManagementCache.getResponsePublicKey(headerIdMeta[1]);
		} else
			throw new EARException(EARErrorCode.AKP10);

	}

	/**
	 * Deletes response public keys whose EXPIRED_TIME is at or before one day ago, so each key
	 * stays in the table for 24 hours past its expiry. Example: a key expiring at 10:00 is removed
	 * by the first run after 10:00 the next day. Any failure, including the delete itself, becomes
	 * AKP08.
	 */
	public static void deleteExpiredResponsePublicKeys() throws Exception {

		try {
			// 24*60*60 is computed in int and then multiplied by 1000l in long, giving 86,400,000
			// ms.
			long currentTime = System.currentTimeMillis() - (24 * 60 * 60 * 1000l);
			List<EARCriteria> criteria = Arrays.asList(new EARCriteria[] {
					new EARCriteria("EXPIRED_TIME", new Timestamp(currentTime), EARCriteria.Comparator.LESS_EQUAL) });
			int rowsDeleted = KMSAgentInternalConfiguration.getKMSDBInterface()
					.deleteValue("KMS_PAYLOAD_Web_Client_Key_Table", criteria);

			LOGGER.log(Level.INFO,
					":::KMS Agent EARKeyManager:::Response Publickeys deleted:::Count : {0} ::::",
					rowsDeleted);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					":::KMS Agent EARKeyManager:::Exception occurred while deleting reponse publickeys:::",
					e);
			throw new EARException(EARErrorCode.AKP08);
		}
	}

}
