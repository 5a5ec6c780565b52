package com.zoho.ear.encryptagent.module;

import com.zoho.ear.agent.util.EARCustomLog;
import com.zoho.ear.agent.util.ModuleKeyManagementCache;
import com.zoho.ear.agent.util.ModuleKeyManagementDBUtil;
import com.zoho.ear.common.util.CipherHandler;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EARInternalConfiguration;
import com.zoho.ear.common.util.EncryptUtil;
import com.zoho.ear.common.util.HexConverterUtil;
import com.zoho.ear.common.util.RandomGenerator;

import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import org.json.JSONObject;

public class ModuleEncryptAgent {

	// Logger
	private static final Logger LOGGER = Logger.getLogger(ModuleEncryptAgent.class.getName());
	private static volatile ModuleEncryptAgent instance = null;

	// Creating Single instance
	private static synchronized ModuleEncryptAgent createInstance() {

		if (instance == null) {
			LOGGER.log(Level.INFO, ":::ModuleEncryptAgent:::Creating Single instance:::");
			instance = new ModuleEncryptAgent();
		}
		return instance;

	}

	public static ModuleEncryptAgent getInstance() {
		if (instance != null) {
			return instance;
		} else {
			instance = createInstance();
		}
		return instance;
	}
	
	/**
	 * Method definition to Encrypt Data
	 * 
	 * @param keyToken Module Key to be used for encryption
	 * @param orgId ZOID to be used for encryption
	 * @param plainText Data to be encrypted
	 * @return encrypted data as "zkms", key id length, key id, IV and cipher text in hexadecimal format
	 * @throws EARException
	 */
	public String encrypt(String keyToken, long orgId, String plainText) throws EARException {
		
		String sourceId = "ENC_EA30";
		
		if (EARInternalConfiguration.getEARRefreshToken() == null) {
			
			LOGGER.log(Level.SEVERE,"Module Keystore Encrypt Agent:::Refresh Token is null");
			throw new EARException(EARException.EARErrorCode.AZA01);
			
		}
		
		if (plainText == null || plainText.isEmpty()) {
			
			LOGGER.log(Level.SEVERE,"Module Keystore Encrypt Agent:::Plain text given is NULL/Empty String:::{0}", plainText);
			throw new EARException(EARException.EARErrorCode.AED03);
			
		}
		
		if(EARInternalConfiguration.isRestrictedApi(EARInternalConfiguration.getEARRefreshToken(), sourceId)) {
			
			LOGGER.log(Level.SEVERE,"Module Keystore Encrypt Agent:::Restricted API:::");
			throw new EARException(EARException.EARErrorCode.AED10);
			
		}
		
		JSONObject keyFetchType = new JSONObject();

		ModuleKeyObject keyObj = ModuleKeyManagementCache.getModuleKey(keyToken, orgId, keyFetchType, sourceId);

		byte[] ivBytes = RandomGenerator.getAESGCMIV();

		Cipher cipher = CipherHandler.generateCipher(orgId, keyObj, ivBytes, Cipher.ENCRYPT_MODE, sourceId);
		String keyId = String.valueOf(keyObj.getKeyId());
		String keyIdLength = String.format("%02d", keyId.length());
		byte[] encryptedBytes = null;
		try {
			encryptedBytes = EncryptUtil.encryptBytes(cipher, plainText.getBytes(StandardCharsets.UTF_8),
					plainText.getBytes(StandardCharsets.UTF_8).length);

		} catch (EARException e) {
			switch (e.getError()) {
			case AED02:
				EARCustomLog.log("KMS Module Keystore Agent:::BadPaddingException during Encryption::::",
						Long.toString(orgId),
						EARInternalConfiguration.getZaaid(EARInternalConfiguration.getEARRefreshToken()),
						keyFetchType.getInt("key_fetch_type"), null);
				throw new EARException(EARException.EARErrorCode.AED02);
			default:
				throw e;
			}

		}

		LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypted Successfully:::" + "Returning CipherText:::");

		String encryptedData = "zkms" + keyIdLength + keyId + HexConverterUtil.BASE16_ENCODE(ivBytes) + HexConverterUtil.BASE16_ENCODE(encryptedBytes);

		return encryptedData;

		}
		
	
	/**
	 * Method definition to Decrypt Encrypted Data
	 * 
	 * @param keyToken Module Key to be used for decryption
	 * @param orgId ZOID to be used for decryption
	 * @param cipherText Data to be decrypted
	 * @return Decrypted data in String format
	 * @throws EARException
	 */

	public String decrypt(String keyToken, long orgId, String cipherText) throws EARException {

		String sourceId = "ENC_EA31";
		
		if (EARInternalConfiguration.getEARRefreshToken() == null) {

			LOGGER.log(Level.SEVERE, "Module Keystore Encrypt Agent:::Refresh Token is null");
			throw new EARException(EARException.EARErrorCode.AZA01);

		}
		
		if(EARInternalConfiguration.isRestrictedApi(EARInternalConfiguration.getEARRefreshToken(), sourceId)) {
			
			LOGGER.log(Level.SEVERE,"Module Keystore Encrypt Agent:::Restricted API:::");
			throw new EARException(EARException.EARErrorCode.AED10);
			
		}
		
		String keyId = null;

		if (cipherText == null || cipherText.isEmpty()) {

			LOGGER.log(Level.SEVERE, "Cipher text is Empty for ciphertext {0}", cipherText);
			throw new EARException(EARException.EARErrorCode.AED11);

		}

		else {

			JSONObject keyFetchType = new JSONObject();

			ModuleKeyObject keyObj = ModuleKeyManagementCache.getModuleKey(keyToken, orgId, keyFetchType, sourceId);

			if (cipherText.startsWith("zkms")) {

				int keyIdLength = Integer.parseInt(cipherText.substring(4, 6));

				keyId = cipherText.substring(6, 6 + keyIdLength);

				cipherText = cipherText.substring(6 + keyIdLength);

			}

			if (keyId == null || !keyId.equals(String.valueOf(keyObj.getKeyId()))) {

				LOGGER.log(Level.SEVERE, "KEY ID Mismatch Key Id from key {0} Key Id from cipherText {1}", new Object[]{keyObj.getKeyId(), keyId});

				throw new EARException(EARException.EARErrorCode.AED12);

			}

			byte[] ivBytes = HexConverterUtil.BASE16_DECODE(cipherText.substring(0, 24));
			
			byte[] decryptedBytes = null;

			// mode 0 selects decryption in CipherHandler
			Cipher cipher = CipherHandler.generateCipher(orgId, keyObj, ivBytes, 0, sourceId);

			try {
				
				decryptedBytes = EncryptUtil.encryptBytes(cipher, HexConverterUtil.BASE16_DECODE(cipherText.substring(24)),HexConverterUtil.BASE16_DECODE(cipherText.substring(24)).length);

			} catch (EARException e) {
				
				switch (e.getError()) {
				case AED02:
					EARCustomLog.log("EARAgent:::BadPaddingException during Decryption::::", keyToken,
							EARInternalConfiguration.getZaaid(EARInternalConfiguration.getEARRefreshToken()),
							keyFetchType.getInt("key_fetch_type"), keyFetchType.getString("keytoken_hash"));
					throw new EARException(EARException.EARErrorCode.AED02);
				default:
					throw e;
				}

			}

			return new String(decryptedBytes, StandardCharsets.UTF_8);
		}
	}
	
	/**
	 * Method definition to get Module Key
	 * 
	 * @param keyToken Module Key to be fetched
	 * @param orgId ZOID to be used for fetching key
	 * @return Module Key Object
	 * @throws EARException
	 */
	public ModuleKeyObject getKey(String keyToken, long orgId) throws EARException {
		
		String sourceId = "ENC_EA32";
		
		if (EARInternalConfiguration.getEARRefreshToken() == null) {

			LOGGER.log(Level.SEVERE, "Module Keystore Encrypt Agent:::Refresh Token is null");
			throw new EARException(EARException.EARErrorCode.AZA01);

		}
		
		if(EARInternalConfiguration.isRestrictedApi(EARInternalConfiguration.getEARRefreshToken(), sourceId)) {
			
			LOGGER.log(Level.SEVERE,"Module Keystore Encrypt Agent:::Restricted API:::");
			throw new EARException(EARException.EARErrorCode.AED10);
			
		}
		
		JSONObject keyFetchType = new JSONObject();

		ModuleKeyObject keyObj = ModuleKeyManagementCache.getModuleKey(keyToken, orgId, keyFetchType, sourceId);
		
		return keyObj;
	}
	
	/**
	 * Method definition to replicate Module Key from one ZOID to another
	 * 
	 * @param keyToken Module Key to be replicated
	 * @param sourceOrgId ZOID to get Module Key from
	 * @param destinationOrgId ZOID to replicate Module Key to
	 * @throws EARException
	 */
	public void replicateKey(String keyToken, long sourceOrgId, long destinationOrgId) throws EARException {

		String sourceId = "ENC_EA33";
		
		if (EARInternalConfiguration.getEARRefreshToken() == null) {

			LOGGER.log(Level.SEVERE,"Module Keystore Encrypt Agent:::Refresh Token is null");
			throw new EARException(EARException.EARErrorCode.AZA01);

		}
		
		if(EARInternalConfiguration.isRestrictedApi(EARInternalConfiguration.getEARRefreshToken(), sourceId)) {
			
			LOGGER.log(Level.SEVERE,"Module Keystore Encrypt Agent:::Restricted API:::");
			throw new EARException(EARException.EARErrorCode.AED10);
			
		}
		
		ModuleKeyManagementDBUtil.replicateKey(keyToken, sourceOrgId, destinationOrgId, sourceId); 
   }	

}
