/*
 * Encrypts, decrypts, hashes and hands out key material for an EncryptAgent. Each call first turns
 * a key token, a numeric zaadId or a common-key owner into a javax.crypto Cipher through
 * CipherHandler or KeyManagementCache, then runs that cipher through EncryptUtil.encryptBytes.
 * Every method with a caller token rejects a null token, and nearly every method asks
 * EARInternalConfiguration whether its source id is restricted; that source id also travels with
 * the key request. Non-searchable text is written as "zkms1", a two-digit kms id length, the kms
 * id, a hex IV and hex AES/GCM output, while searchable text is bare hex AES/CBC output. Decrypt
 * methods read that prefix back to pick the mode, the IV slice and the kms id, falling back to a
 * leading 16-byte CBC IV when there is none. Expiry overloads put "<millis>#expiry#" in front of
 * the plaintext before encryption and check or strip it after decryption.
 */
package com.zoho.ear.encryptagent;

import static com.zoho.ear.common.util.HexConverterUtil.BASE16_DECODE;
import static com.zoho.ear.common.util.HexConverterUtil.BASE16_ENCODE;

import com.zoho.ear.agent.util.EARCustomLog;
import com.zoho.ear.agent.util.KeyManagementCache;
import com.zoho.ear.common.util.AgentConstants;
import com.zoho.ear.common.util.CipherHandler;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EARException.EARErrorCode;
import com.zoho.ear.common.util.EARInternalConfiguration;
import com.zoho.ear.common.util.EncryptUtil;
import com.zoho.ear.common.util.RandomGenerator;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance fields: every method builds its own keyFetchType, cipher and output, so nothing
 * carries over from one call to the next inside this class.
 */
public class Cloud extends EncryptAgent {
	
    /**
     * Class-wide java.util.logging logger. Failures are logged at SEVERE right before each
     * EARException is thrown, and step-by-step progress goes to FINE.
     */
    static final Logger LOGGER = Logger
            .getLogger(Cloud.class.getName());
    
	public static String earOAuthRefreshToken = null;

	/**
	 * Returns an AES/CBC/PKCS5Padding encrypt cipher for the key token without using it, so the
	 * caller runs it. The checks run in a fixed order: a null token gives AZA01 before the
	 * restricted-API lookup for ENC_EA01 can give AED10. The searchable flag is passed as true and
	 * no IV argument is given.
	 */
	@Override
	public Cipher getEncryptCipher(String keyToken, String cloudArcAuthToken) throws EARException  {
		if (cloudArcAuthToken == null) {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
			throw new EARException(EARErrorCode.AZA01);
		}
		if (EARInternalConfiguration.isRestrictedApi(cloudArcAuthToken, "ENC_EA01")) {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Restricted API:::");
			throw new EARException(EARErrorCode.AED10);
		}
		// Handed to generateCipher empty; this getter never reads it back, unlike the encrypt and
		// decrypt methods, which log its fields on failure.
		JSONObject keyFetchType = new JSONObject();
		// The null argument is the kms id, so no specific key version is named here; decrypt paths
		// pass the id they parsed from the ciphertext instead.
		JSONObject cipherObj = CipherHandler.generateCipher(keyToken, Cipher.ENCRYPT_MODE,cloudArcAuthToken, "AES/CBC/PKCS5Padding", keyFetchType, null, true, "ENC_EA01");
		// generateCipher returns a JSONObject, so the ready Cipher has to be taken out of "cipher"
		// and cast back.
		Cipher cipher = (Cipher) cipherObj.get("cipher");
		return cipher;
	}

	/**
	 * zaadId counterpart of the key-token getter: it goes through the long overload of
	 * CipherHandler.generateCipher, and ENC_EA02 is checked and passed on as the source id.
	 */
	@Override
	public Cipher getEncryptCipher(long zaadId, String cloudArcAuthToken) throws EARException {
		if (cloudArcAuthToken == null) {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
			throw new EARException(EARErrorCode.AZA01);
		}
		if (EARInternalConfiguration.isRestrictedApi(cloudArcAuthToken, "ENC_EA02")) {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Restricted API:::");
			throw new EARException(EARErrorCode.AED10);
		}
		JSONObject keyFetchType = new JSONObject();
		JSONObject cipherObj = CipherHandler.generateCipher(zaadId, Cipher.ENCRYPT_MODE,cloudArcAuthToken, "AES/CBC/PKCS5Padding", keyFetchType, null, true, "ENC_EA02");
		Cipher cipher = (Cipher) cipherObj.get("cipher");
		return cipher;
	}

	/**
	 * Builds a decrypt-side CBC cipher for the key token under DEC_EA01. The operation passed is
	 * the literal 0, which every decrypt path in this class uses, while encryption always passes
	 * Cipher.ENCRYPT_MODE.
	 */
	@Override
	public Cipher getDecryptCipher(String keyToken, String cloudArcAuthToken) throws EARException {
		if (cloudArcAuthToken == null) {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
			throw new EARException(EARErrorCode.AZA01);
		}
		if (EARInternalConfiguration.isRestrictedApi(cloudArcAuthToken, "DEC_EA01")) {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Restricted API:::");
			throw new EARException(EARErrorCode.AED10);
		}
		JSONObject keyFetchType = new JSONObject();
		// Besides the 0 operation, the arguments match the encrypt getter, so the two ciphers are
		// requested with the same transformation and searchable flag.
		JSONObject cipherObj = CipherHandler.generateCipher(keyToken, 0, cloudArcAuthToken, "AES/CBC/PKCS5Padding", keyFetchType, null, true, "DEC_EA01");
		Cipher cipher = (Cipher) cipherObj.get("cipher");
		return cipher;
	}

	/**
	 * zaadId counterpart of the decrypt-cipher getter; it is restricted under DEC_EA02 and passes
	 * the same 0 operation.
	 */
	@Override
	public Cipher getDecryptCipher(long zaadId, String cloudArcAuthToken) throws EARException {
		if (cloudArcAuthToken == null) {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
			throw new EARException(EARErrorCode.AZA01);
		}
		if (EARInternalConfiguration.isRestrictedApi(cloudArcAuthToken, "DEC_EA02")) {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Restricted API:::");
			throw new EARException(EARErrorCode.AED10);
		}
		JSONObject keyFetchType = new JSONObject();
		JSONObject cipherObj = CipherHandler.generateCipher(zaadId, 0, cloudArcAuthToken, "AES/CBC/PKCS5Padding", keyFetchType, null, true, "DEC_EA02");
		Cipher cipher = (Cipher) cipherObj.get("cipher");
		return cipher;
	}

	/**
	 * Encrypts a UTF-8 string for a key token. Null or empty plaintext is rejected with AED03
	 * before the token is checked, so a null token with empty text reports AED03, not AZA01.
	 * Searchable output is plain hex CBC text with no IV or kms id, and non-searchable output is
	 * the self-describing zkms1 string that decrypt parses back.
	 */
	@Override
	public String encrypt(String keyToken, String plainText, String cloudArcAuthToken, boolean isSearchable) throws EARException {
		if (plainText != null && !plainText.isEmpty()) {
			if (cloudArcAuthToken == null) {
				LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
				throw new EARException(EARErrorCode.AZA01);
			}
			JSONObject keyFetchType = new JSONObject();
			// The source id differs per mode (ENC_EA03 searchable, ENC_EA04 not), so the two modes
			// can be restricted separately; the same id is then passed to generateCipher with the
			// key request.
			String sourceId=isSearchable?"ENC_EA03":"ENC_EA04";
			if (EARInternalConfiguration.isRestrictedApi(cloudArcAuthToken, sourceId)) {
				LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Restricted API:::");
				throw new EARException(EARErrorCode.AED10);
			}
			// Searchable branch: CBC with no generated IV, so the output holds only cipher bytes
			// and decrypt has to rebuild the cipher from the key token alone.
			if(isSearchable){
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypt request received for keyToken:::{0}", new Object[] { keyToken });
				// keyFetchType goes in empty, and the catch block below reads key_fetch_type and
				// keytoken_hash from it, so that handler depends on generateCipher having filled
				// it in.
				JSONObject cipherObj = CipherHandler.generateCipher(keyToken, Cipher.ENCRYPT_MODE, cloudArcAuthToken,"AES/CBC/PKCS5Padding", keyFetchType,null,isSearchable,sourceId);
				Cipher cipher = (Cipher) cipherObj.get("cipher");
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Encryption::::");
				
				byte[] encryptedBytes=null;
				try{
					// The byte length of the UTF-8 encoding is passed, not the char count; "é" is
					// one char but two bytes.
					encryptedBytes = EncryptUtil.encryptBytes(cipher, plainText.getBytes(StandardCharsets.UTF_8),plainText.getBytes(StandardCharsets.UTF_8).length);
				}
				catch(EARException e){
					switch(e.getError()){
						case AED02:  EARCustomLog.log("EARAgent:::BadPaddingException during Encryption::::", keyToken, EARInternalConfiguration.getZaaid(cloudArcAuthToken),keyFetchType.getInt("key_fetch_type") , keyFetchType.getString("keytoken_hash"));  
									 throw new EARException(EARErrorCode.AED02); 
						default : 	 throw e;
					}
				}
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypted Successfully:::Returning CipherText:::");
				// BASE16_ENCODE writes two hex characters per byte, so 16 cipher bytes become a
				// 32-character string.
				String encryptedData = BASE16_ENCODE(encryptedBytes);
				return encryptedData;
			}
			else{
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypt request received:::{0}", new Object[] { keyToken });
				// A fresh random IV for every call. It is written into the output, and decrypt
				// reads it back as the 24 hex characters after the kms id, that is, 12 bytes.
				byte[] ivBytes = RandomGenerator.getAESGCMIV();
				// This overload takes the IV bytes and a GCM transformation; the reply also
				// reports which key was used, under kms_id.
				JSONObject cipherObj = CipherHandler.generateCipher(keyToken, Cipher.ENCRYPT_MODE, cloudArcAuthToken,ivBytes,"AES/GCM/NoPadding", keyFetchType,null,isSearchable,sourceId);
				Cipher cipher = (Cipher) cipherObj.get("cipher");
				// The kms id must go into the output, because decrypt passes it back to
				// generateCipher to get the same key.
				String kmsId = cipherObj.getString("kms_id");
				// The length is zero-padded to two digits, so a 7-character id gives "07". Decrypt
				// reads exactly the two characters at positions 5 and 6.
				String kmsIdLength = String.format("%02d", kmsId.length());

				byte[] encryptedBytes=null;
				try{
					encryptedBytes = EncryptUtil.encryptBytes(cipher, plainText.getBytes(StandardCharsets.UTF_8),plainText.getBytes(StandardCharsets.UTF_8).length);
				}
				catch(EARException e){
					switch(e.getError()){
						case AED02:  EARCustomLog.log("EARAgent:::BadPaddingException during Encryption::::", keyToken, EARInternalConfiguration.getZaaid(cloudArcAuthToken),keyFetchType.getInt("key_fetch_type") , keyFetchType.getString("keytoken_hash"));  
									 throw new EARException(EARErrorCode.AED02); 
						default : 	 throw e;
					}
				}
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypted Successfully:::Returning CipherText:::");
				// Layout for kms id "abc": "zkms1" + "03" + "abc" + 24 hex IV characters + hex
				// cipher bytes, so the IV starts at index 10 and the cipher bytes at index 34.
				String encryptedData = "zkms1" + kmsIdLength + kmsId + BASE16_ENCODE(ivBytes) + BASE16_ENCODE(encryptedBytes);
				return encryptedData;
			}
		} else {
			// Reached for null or empty plaintext; the value is logged and AED03 is thrown.
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Plain text given is NULL/Empty String:::{0}", plainText);
			throw new EARException(EARErrorCode.AED03);
		}
	}

	/**
	 * zaadId overload of the string encrypt. Unlike the key-token version it checks the token
	 * first, so a null token gives AZA01 even when the text is empty. Source ids are ENC_EA05 for
	 * searchable and ENC_EA06 otherwise.
	 */
	@Override
	public String encrypt(long zaadId, String plainText, String cloudArcAuthToken, boolean isSearchable) throws EARException {
		if (cloudArcAuthToken == null) {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
			throw new EARException(EARErrorCode.AZA01);
		}
		if (plainText != null && !plainText.isEmpty()) {
			JSONObject keyFetchType = new JSONObject();
			// Chosen before the restriction check, so whether the call is blocked depends on the
			// mode the caller asked for.
			String sourceId=isSearchable?"ENC_EA05":"ENC_EA06";
			if (EARInternalConfiguration.isRestrictedApi(cloudArcAuthToken, sourceId)) {
				LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Restricted API:::");
				throw new EARException(EARErrorCode.AED10);
			}
			if(isSearchable){
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypt request received for orgId:::{0}", new Object[] { zaadId });
				// Searchable: a CBC cipher from the zaadId key, with no IV argument and no kms id
				// in the output.
				JSONObject cipherObj = CipherHandler.generateCipher(zaadId, Cipher.ENCRYPT_MODE, cloudArcAuthToken, "AES/CBC/PKCS5Padding", keyFetchType,null,isSearchable,sourceId);
				Cipher cipher=(Cipher) cipherObj.get("cipher");
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Encryption::::");
				
				byte[] encryptedBytes=null;
				try{
					encryptedBytes = EncryptUtil.encryptBytes(cipher, plainText.getBytes(StandardCharsets.UTF_8),plainText.getBytes(StandardCharsets.UTF_8).length);
				}
				catch(EARException e){
					switch(e.getError()){
						// The custom log gets the zaadId as text and null for the key token hash,
						// since no key token is involved.
						case AED02:  EARCustomLog.log("EARAgent:::BadPaddingException during Encryption::::", Long.toString(zaadId), EARInternalConfiguration.getZaaid(cloudArcAuthToken),keyFetchType.getInt("key_fetch_type") , null);  
									 throw new EARException(EARErrorCode.AED02); 
						default : 	 throw e;
					}
				}
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypted Successfully:::Returning CipherText:::");
				String encryptedData = BASE16_ENCODE(encryptedBytes);
				return encryptedData;
			}
			else{
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypt request received:::{0}", new Object[] { zaadId });
				// A random GCM IV, hex-encoded into the output just as in the key-token overload.
				byte[] ivBytes = RandomGenerator.getAESGCMIV();
				JSONObject cipherObj = CipherHandler.generateCipher(zaadId, Cipher.ENCRYPT_MODE, cloudArcAuthToken, ivBytes, "AES/GCM/NoPadding", keyFetchType,null,isSearchable,sourceId);
				Cipher cipher = (Cipher) cipherObj.get("cipher");
				// The zaadId path also reports its key version, and it is needed in the prefix so
				// decrypt can fetch the same key.
				String kmsId = cipherObj.getString("kms_id");
				String kmsIdLength = String.format("%02d", kmsId.length());
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Encryption::::");

				byte[] encryptedBytes=null;
				try{
					encryptedBytes = EncryptUtil.encryptBytes(cipher , plainText.getBytes(StandardCharsets.UTF_8),plainText.getBytes(StandardCharsets.UTF_8).length);
				}
				catch(EARException e){
					switch(e.getError()){
						case AED02:  EARCustomLog.log("EARAgent:::BadPaddingException during Encryption::::", Long.toString(zaadId), EARInternalConfiguration.getZaaid(cloudArcAuthToken),keyFetchType.getInt("key_fetch_type") , null);  
									 throw new EARException(EARErrorCode.AED02); 
						default : 	 throw e;
					}
				}
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypted Successfully:::Returning CipherText:::");
				// Same zkms1 layout as the key-token encrypt, so either decrypt overload can parse
				// the header.
				String encryptedData = "zkms1" + kmsIdLength + kmsId + BASE16_ENCODE(ivBytes) + BASE16_ENCODE(encryptedBytes);
				return encryptedData;
			}
		} else {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Plain text given is NULL/Empty String:::{0}", plainText);
			throw new EARException(EARErrorCode.AED03);	
		}
	}
	
	/**
	 * Expiry variant measured in whole days. The plaintext is checked first and the expiry marker
	 * is added, and only then do the token null check and the ENC_EA13/ENC_EA14 restriction run.
	 */
	@Override
	public String encrypt(String keyToken,String plainText,String earOAuthToken,boolean isSearchable,int expiry)throws EARException{
		if (plainText != null && !plainText.isEmpty()) {
			// Days become milliseconds: the long cast comes before the multiplication, so 25 days
			// gives 2,160,000,000 ms instead of overflowing int, and 2 days adds 172,800,000 ms.
			// Zero or negative days are not rejected, and since decrypt treats a deadline equal to
			// its clock as expired, such data fails an expiry check.
			long expiryTime= System.currentTimeMillis()+(long)expiry*86400*1000;
			// The absolute deadline becomes part of the encrypted text: with deadline 5000 and
			// plaintext "hi", the string encrypted is "5000#expiry#hi".
			plainText=expiryTime+"#expiry#"+plainText;
			if (earOAuthToken == null) {
				LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
				throw new EARException(EARErrorCode.AZA01);
			}
			String sourceId=isSearchable?"ENC_EA13":"ENC_EA14";
			if (EARInternalConfiguration.isRestrictedApi(earOAuthToken, sourceId)) {
				LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Restricted API:::");
				throw new EARException(EARErrorCode.AED10);
			}
			// Logged at INFO, unlike the FINE logs of the plain encrypt, and records both the key
			// token and the day count.
			LOGGER.log(Level.INFO, ":::EncryptAgent:::Encrypt request received for keyToken:::{0}:::with expiry::::{1}", new Object[] { keyToken , expiry});
			JSONObject keyFetchType = new JSONObject();
			// From here on the two branches match the non-expiry encrypt; only the plaintext,
			// which now carries the marker, and the source ids differ.
			if(isSearchable){
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypt request received for keyToken:::{0}", new Object[] { keyToken });
				// The expiry prefix is encrypted with the data, so searchable output for the same
				// text changes whenever the deadline changes.
				JSONObject cipherObj = CipherHandler.generateCipher(keyToken, Cipher.ENCRYPT_MODE, earOAuthToken,"AES/CBC/PKCS5Padding", keyFetchType,null,isSearchable,sourceId);
				Cipher cipher = (Cipher) cipherObj.get("cipher");
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Encryption::::");
				
				byte[] encryptedBytes=null;
				try{
					encryptedBytes = EncryptUtil.encryptBytes(cipher, plainText.getBytes(StandardCharsets.UTF_8),plainText.getBytes(StandardCharsets.UTF_8).length);
				}
				catch(EARException e){
					switch(e.getError()){
						case AED02:  EARCustomLog.log("EARAgent:::BadPaddingException during Encryption::::", keyToken, EARInternalConfiguration.getZaaid(earOAuthToken),keyFetchType.getInt("key_fetch_type") , keyFetchType.getString("keytoken_hash"));  
									 throw new EARException(EARErrorCode.AED02); 
						default : 	 throw e;
					}
				}
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypted Successfully:::Returning CipherText:::");
				String encryptedData = BASE16_ENCODE(encryptedBytes);
				return encryptedData;
			}
			else{
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypt request received:::{0}", new Object[] { keyToken });
				byte[] ivBytes = RandomGenerator.getAESGCMIV();
				// Non-searchable expiry text uses the same random GCM IV and zkms1 layout as the
				// plain encrypt.
				JSONObject cipherObj = CipherHandler.generateCipher(keyToken, Cipher.ENCRYPT_MODE, earOAuthToken,ivBytes,"AES/GCM/NoPadding", keyFetchType,null,isSearchable,sourceId);
				Cipher cipher = (Cipher) cipherObj.get("cipher");
				String kmsId = cipherObj.getString("kms_id");
				String kmsIdLength = String.format("%02d", kmsId.length());

				byte[] encryptedBytes=null;
				try{
					encryptedBytes = EncryptUtil.encryptBytes(cipher, plainText.getBytes(StandardCharsets.UTF_8),plainText.getBytes(StandardCharsets.UTF_8).length);
				}
				catch(EARException e){
					switch(e.getError()){
						case AED02:  EARCustomLog.log("EARAgent:::BadPaddingException during Encryption::::", keyToken, EARInternalConfiguration.getZaaid(earOAuthToken),keyFetchType.getInt("key_fetch_type") , keyFetchType.getString("keytoken_hash"));  
									 throw new EARException(EARErrorCode.AED02); 
						default : 	 throw e;
					}
				}
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypted Successfully:::Returning CipherText:::");
				// A string that decrypt with checkExpiry can validate, or that decrypt without it
				// will strip back to the original text.
				String encryptedData = "zkms1" + kmsIdLength + kmsId + BASE16_ENCODE(ivBytes) + BASE16_ENCODE(encryptedBytes);
				return encryptedData;
			}
		} else {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Plain text given is NULL/Empty String:::{0}", plainText);
			throw new EARException(EARErrorCode.AED03);
		}
	}
	
	/**
	 * Expiry variant measured in milliseconds, with source ids ENC_EA15 and ENC_EA16; otherwise it
	 * follows the day-based key-token overload.
	 */
	@Override
	public String encrypt(String keyToken,String plainText,String cloudArcAuthToken,boolean isSearchable,long expiryInMilliseconds)throws EARException{
		
		if (plainText != null && !plainText.isEmpty()) {
			
			// Expiries under one minute are rejected with AKM14: 59,999 fails and 60,000 passes.
			// This runs before the token check, so a null token with a short expiry reports AKM14.
			if(expiryInMilliseconds < 60*1000){
				LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Expiry time should be greater than 1 minute");
				throw new EARException(EARErrorCode.AKM14);
			}
			// An absolute deadline in epoch milliseconds, so decrypt can compare it with its own
			// clock without knowing the original duration.
			long expiryTime= System.currentTimeMillis()+(long)expiryInMilliseconds;
			plainText=expiryTime+"#expiry#"+plainText;
			if (cloudArcAuthToken == null) {
				LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
				throw new EARException(EARErrorCode.AZA01);
			}
			// Source ids are distinct from the day-based overload, so the two expiry styles can be
			// restricted independently.
			String sourceId=isSearchable?"ENC_EA15":"ENC_EA16";
			if (EARInternalConfiguration.isRestrictedApi(cloudArcAuthToken, sourceId)) {
				LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Restricted API:::");
				throw new EARException(EARErrorCode.AED10);
			}
			LOGGER.log(Level.INFO, ":::EncryptAgent:::Encrypt request received for keyToken:::{0}:::with expiry::::{1}", new Object[] { keyToken , expiryInMilliseconds});
			JSONObject keyFetchType = new JSONObject();
			if(isSearchable){
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypt request received for keyToken:::{0}", new Object[] { keyToken });
				// The searchable branch still uses CBC without an IV argument; only the marked
				// plaintext differs.
				JSONObject cipherObj = CipherHandler.generateCipher(keyToken, Cipher.ENCRYPT_MODE, cloudArcAuthToken,"AES/CBC/PKCS5Padding", keyFetchType,null,isSearchable,sourceId);
				Cipher cipher = (Cipher) cipherObj.get("cipher");
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Encryption::::");
				
				byte[] encryptedBytes=null;
				try{
					encryptedBytes = EncryptUtil.encryptBytes(cipher, plainText.getBytes(StandardCharsets.UTF_8),plainText.getBytes(StandardCharsets.UTF_8).length);
				}
				catch(EARException e){
					switch(e.getError()){
						case AED02:  EARCustomLog.log("EARAgent:::BadPaddingException during Encryption::::", keyToken, EARInternalConfiguration.getZaaid(cloudArcAuthToken),keyFetchType.getInt("key_fetch_type") , keyFetchType.getString("keytoken_hash"));  
									 throw new EARException(EARErrorCode.AED02); 
						default : 	 throw e;
					}
				}
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypted Successfully:::Returning CipherText:::");
				String encryptedData = BASE16_ENCODE(encryptedBytes);
				return encryptedData;
			}
			else{
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypt request received:::{0}", new Object[] { keyToken });
				byte[] ivBytes = RandomGenerator.getAESGCMIV();
				// GCM branch with a random IV, giving the zkms1 layout as in the other encrypts.
				JSONObject cipherObj = CipherHandler.generateCipher(keyToken, Cipher.ENCRYPT_MODE, cloudArcAuthToken,ivBytes,"AES/GCM/NoPadding", keyFetchType,null,isSearchable,sourceId);
				Cipher cipher = (Cipher) cipherObj.get("cipher");
				String kmsId = cipherObj.getString("kms_id");
				String kmsIdLength = String.format("%02d", kmsId.length());

				byte[] encryptedBytes=null;
				try{
					encryptedBytes = EncryptUtil.encryptBytes(cipher, plainText.getBytes(StandardCharsets.UTF_8),plainText.getBytes(StandardCharsets.UTF_8).length);
				}
				catch(EARException e){
					switch(e.getError()){
						case AED02:  EARCustomLog.log("EARAgent:::BadPaddingException during Encryption::::", keyToken, EARInternalConfiguration.getZaaid(cloudArcAuthToken),keyFetchType.getInt("key_fetch_type") , keyFetchType.getString("keytoken_hash"));  
									 throw new EARException(EARErrorCode.AED02); 
						default : 	 throw e;
					}
				}
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypted Successfully:::Returning CipherText:::");
				// The deadline sits inside the encrypted part, not in the readable header, so it
				// can only be read after decryption.
				String encryptedData = "zkms1" + kmsIdLength + kmsId + BASE16_ENCODE(ivBytes) + BASE16_ENCODE(encryptedBytes);
				return encryptedData;
			}
		} else {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Plain text given is NULL/Empty String:::{0}", plainText);
			throw new EARException(EARErrorCode.AED03);
		}
	}
	

	/**
	 * Day-based expiry for a zaadId. The token and the restriction (ENC_EA17/ENC_EA18) are checked
	 * before the plaintext, the reverse of the key-token expiry overload.
	 */
	@Override
	public String encrypt(long zaadId,String plainText, String earOAuthToken,boolean isSearchable, int expiry) throws EARException {
		if (earOAuthToken == null) {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
			throw new EARException(EARErrorCode.AZA01);
		}
		String sourceId=isSearchable?"ENC_EA17":"ENC_EA18";
		if (EARInternalConfiguration.isRestrictedApi(earOAuthToken, sourceId)) {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Restricted API:::");
			throw new EARException(EARErrorCode.AED10);
		}
		if (plainText != null && !plainText.isEmpty()) {
			// Same day-to-millisecond conversion as the key-token overload; the long cast keeps
			// large day counts from overflowing.
			long expiryTime= System.currentTimeMillis()+(long)expiry*86400*1000;
			plainText=expiryTime+"#expiry#"+plainText;
			LOGGER.log(Level.INFO, ":::EncryptAgent:::Encrypt request received for orgId:::{0}:::with expiry::::{1}", new Object[] { zaadId , expiry});
			JSONObject keyFetchType = new JSONObject();
			if(isSearchable){
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypt request received for orgId:::{0}", new Object[] { zaadId });
				// Searchable CBC from the zaadId key, encrypting the marked plaintext.
				JSONObject cipherObj = CipherHandler.generateCipher(zaadId, Cipher.ENCRYPT_MODE, earOAuthToken,"AES/CBC/PKCS5Padding", keyFetchType,null,isSearchable,sourceId);
				Cipher cipher = (Cipher) cipherObj.get("cipher");
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Encryption::::");
				
				byte[] encryptedBytes=null;
				try{
					encryptedBytes = EncryptUtil.encryptBytes(cipher, plainText.getBytes(StandardCharsets.UTF_8),plainText.getBytes(StandardCharsets.UTF_8).length);
				}
				catch(EARException e){
					switch(e.getError()){
						// As in the other zaadId paths, the custom log gets the zaadId as text and
						// a null hash.
						case AED02:  EARCustomLog.log("EARAgent:::BadPaddingException during Encryption::::", Long.toString(zaadId), EARInternalConfiguration.getZaaid(earOAuthToken),keyFetchType.getInt("key_fetch_type") , null);  
									 throw new EARException(EARErrorCode.AED02); 
						default : 	 throw e;
					}
				}
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypted Successfully:::Returning CipherText:::");
				String encryptedData = BASE16_ENCODE(encryptedBytes);
				return encryptedData;
			}
			else{
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypt request received:::{0}", new Object[] { zaadId });
				byte[] ivBytes = RandomGenerator.getAESGCMIV();
				// Random GCM IV, written to the output as hex after the kms id.
				JSONObject cipherObj = CipherHandler.generateCipher(zaadId, Cipher.ENCRYPT_MODE, earOAuthToken, ivBytes, "AES/GCM/NoPadding", keyFetchType,null,isSearchable,sourceId);
				Cipher cipher = (Cipher) cipherObj.get("cipher");
				String kmsId = cipherObj.getString("kms_id");
				String kmsIdLength = String.format("%02d", kmsId.length());
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Encryption::::");

				byte[] encryptedBytes=null;
				try{
					encryptedBytes = EncryptUtil.encryptBytes(cipher , plainText.getBytes(StandardCharsets.UTF_8),plainText.getBytes(StandardCharsets.UTF_8).length);
				}
				catch(EARException e){
					switch(e.getError()){
						case AED02:  EARCustomLog.log("EARAgent:::BadPaddingException during Encryption::::", Long.toString(zaadId), EARInternalConfiguration.getZaaid(earOAuthToken),keyFetchType.getInt("key_fetch_type") , null);  
									 throw new EARException(EARErrorCode.AED02); 
						default : 	 throw e;
					}
				}
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypted Successfully:::Returning CipherText:::");
				// The standard zkms1 string; the deadline is inside the encrypted payload.
				String encryptedData = "zkms1" + kmsIdLength + kmsId + BASE16_ENCODE(ivBytes) + BASE16_ENCODE(encryptedBytes);
				return encryptedData;
			}
		} else {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Plain text given is NULL/Empty String:::{0}", plainText);
			throw new EARException(EARErrorCode.AED03);	
		}
	}
	
	/**
	 * Millisecond expiry for a zaadId. The restriction (ENC_EA19/ENC_EA20) is checked before the
	 * plaintext and before the one-minute minimum, so a restricted caller gets AED10 even with a
	 * too-short expiry.
	 */
	@Override
	public String encrypt(long zaadId,String plainText,String cloudArcAuthToken,boolean isSearchable,long expiryInMilliseconds)throws EARException{
		if (cloudArcAuthToken == null) {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
			throw new EARException(EARErrorCode.AZA01);
		}
		String sourceId=isSearchable?"ENC_EA19":"ENC_EA20";
		if (EARInternalConfiguration.isRestrictedApi(cloudArcAuthToken, sourceId)) {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Restricted API:::");
			throw new EARException(EARErrorCode.AED10);
		}
		if (plainText != null && !plainText.isEmpty()) {
			
			// Same one-minute minimum as the key-token overload, checked only once the plaintext
			// is known to be non-empty.
			if(expiryInMilliseconds < 60*1000){
				LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Expiry time should be greater than 1 minute");
				throw new EARException(EARErrorCode.AKM14);
			}
			
			// expiryInMilliseconds is already a long here, so the deadline is just the current
			// time plus that value.
			long expiryTime= System.currentTimeMillis()+ expiryInMilliseconds;
			
			plainText=expiryTime+"#expiry#"+plainText;
			LOGGER.log(Level.INFO, ":::EncryptAgent:::Encrypt request received for orgId:::{0}:::with expiry::::{1}", new Object[] { zaadId , expiryInMilliseconds});
			JSONObject keyFetchType = new JSONObject();
			if(isSearchable){
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypt request received for orgId:::{0}", new Object[] { zaadId });
				// Searchable CBC branch, the same as in the day-based zaadId overload.
				JSONObject cipherObj = CipherHandler.generateCipher(zaadId, Cipher.ENCRYPT_MODE, cloudArcAuthToken,"AES/CBC/PKCS5Padding", keyFetchType,null,isSearchable,sourceId);
				Cipher cipher = (Cipher) cipherObj.get("cipher");
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Encryption::::");
				
				byte[] encryptedBytes=null;
				try{
					encryptedBytes = EncryptUtil.encryptBytes(cipher, plainText.getBytes(StandardCharsets.UTF_8),plainText.getBytes(StandardCharsets.UTF_8).length);
				}
				catch(EARException e){
					switch(e.getError()){
						case AED02:  EARCustomLog.log("EARAgent:::BadPaddingException during Encryption::::", Long.toString(zaadId), EARInternalConfiguration.getZaaid(cloudArcAuthToken),keyFetchType.getInt("key_fetch_type") , null);  
									 throw new EARException(EARErrorCode.AED02); 
						default : 	 throw e;
					}
				}
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypted Successfully:::Returning CipherText:::");
				String encryptedData = BASE16_ENCODE(encryptedBytes);
				return encryptedData;
			}
			else{
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypt request received:::{0}", new Object[] { zaadId });
				byte[] ivBytes = RandomGenerator.getAESGCMIV();
				// GCM with a random IV, stored as hex in the header.
				JSONObject cipherObj = CipherHandler.generateCipher(zaadId, Cipher.ENCRYPT_MODE, cloudArcAuthToken, ivBytes, "AES/GCM/NoPadding", keyFetchType,null,isSearchable,sourceId);
				Cipher cipher = (Cipher) cipherObj.get("cipher");
				String kmsId = cipherObj.getString("kms_id");
				String kmsIdLength = String.format("%02d", kmsId.length());
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Encryption::::");

				byte[] encryptedBytes=null;
				try{
					encryptedBytes = EncryptUtil.encryptBytes(cipher , plainText.getBytes(StandardCharsets.UTF_8),plainText.getBytes(StandardCharsets.UTF_8).length);
				}
				catch(EARException e){
					switch(e.getError()){
						case AED02:  EARCustomLog.log("EARAgent:::BadPaddingException during Encryption::::", Long.toString(zaadId), EARInternalConfiguration.getZaaid(cloudArcAuthToken),keyFetchType.getInt("key_fetch_type") , null);  
									 throw new EARException(EARErrorCode.AED02); 
						default : 	 throw e;
					}
				}
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypted Successfully:::Returning CipherText:::");
				// Same layout as every other non-searchable string encrypt.
				String encryptedData = "zkms1" + kmsIdLength + kmsId + BASE16_ENCODE(ivBytes) + BASE16_ENCODE(encryptedBytes);
				return encryptedData;
			}
		} else {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Plain text given is NULL/Empty String:::{0}", plainText);
			throw new EARException(EARErrorCode.AED03);
		}
	}

	/**
	 * Encrypts raw bytes with AES/GCM under the zaadId key and returns a byte array laid out like
	 * the zkms1 string, except that the IV and cipher bytes stay binary instead of hex. There is
	 * no searchable branch: the flag passed is always false.
	 */
	@Override
	public byte[] encrypt(long zaadId, byte[] dataBytes, String cloudArcAuthToken) throws EARException {
		if (cloudArcAuthToken == null) {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
			throw new EARException(EARErrorCode.AZA01);
		}
		// The restriction is checked before the data, so a restricted caller gets AED10 even for
		// null data.
		if (EARInternalConfiguration.isRestrictedApi(cloudArcAuthToken, "ENC_EA07")) {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Restricted API:::");
			throw new EARException(EARErrorCode.AED10);
		}
		// Only null is rejected with AED03; an empty array is encrypted like any other.
		if (dataBytes != null) {
			JSONObject keyFetchType = new JSONObject();
			LOGGER.log(Level.FINE, ":::EncryptAgent:::byte[] Encrypt request received:::{0}", new Object[] { zaadId });
			// A random GCM IV; the byte decrypt copies exactly 12 bytes back out of the array
			// after the kms id.
			byte[] ivBytes = RandomGenerator.getAESGCMIV();
			JSONObject cipherObj = CipherHandler.generateCipher(zaadId, Cipher.ENCRYPT_MODE, cloudArcAuthToken, ivBytes, "AES/GCM/NoPadding", keyFetchType,null,false,"ENC_EA07");
			Cipher cipher = (Cipher) cipherObj.get("cipher");
			String kmsId = cipherObj.getString("kms_id");
			LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Encryption::::");
			
			byte[] encryptedBytes=null;
			try{
				// The whole array is encrypted, with its length passed explicitly.
				encryptedBytes = EncryptUtil.encryptBytes(cipher ,dataBytes,dataBytes.length);
			}
			catch(EARException e){
				switch(e.getError()){
					// The custom log sees the zaadId and a null hash, as on the string paths.
					case AED02:  EARCustomLog.log("EARAgent:::BadPaddingException during Encryption::::", Long.toString(zaadId), EARInternalConfiguration.getZaaid(cloudArcAuthToken),keyFetchType.getInt("key_fetch_type"), null);  
								 throw new EARException(EARErrorCode.AED02); 
					default : 	 throw e;
				}
			}
			LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypted Successfully:::Returning CipherBytes:::");
			// The header pieces are converted with the platform default charset, and the two
			// length digits count the bytes of the kms id, not its chars.
			byte[] zkmsBytes = "zkms1".getBytes();
			byte[] kmsIdBytes = kmsId.getBytes();
			byte[] kmsIdLengthBytes =String.format("%02d", kmsIdBytes.length).getBytes();
			// Total size is 5 + 2 + kms id bytes + IV bytes + cipher bytes; with a 3-byte id and a
			// 12-byte IV the header is 22 bytes, so the cipher bytes start at offset 22.
			byte[] encryptedByteswithiv = new byte[zkmsBytes.length + kmsIdLengthBytes.length + kmsIdBytes.length + ivBytes.length + encryptedBytes.length];
			// Pieces are copied in order: "zkms1" at 0, the length digits at 5, the kms id at 7,
			// then the IV, then the cipher bytes. Each offset is the sum of the lengths before it,
			// so resizing one piece shifts everything after it.
			System.arraycopy(zkmsBytes, 0, encryptedByteswithiv, 0, zkmsBytes.length);
			System.arraycopy(kmsIdLengthBytes, 0, encryptedByteswithiv, zkmsBytes.length , kmsIdLengthBytes.length);
			System.arraycopy(kmsIdBytes, 0, encryptedByteswithiv, zkmsBytes.length + kmsIdLengthBytes.length, kmsIdBytes.length);
			System.arraycopy(ivBytes, 0, encryptedByteswithiv, zkmsBytes.length + kmsIdLengthBytes.length + kmsIdBytes.length, ivBytes.length);
			System.arraycopy(encryptedBytes, 0, encryptedByteswithiv, zkmsBytes.length + kmsIdLengthBytes.length + kmsIdBytes.length + ivBytes.length, encryptedBytes.length);
			// The caller gets one array carrying header, kms id, IV and cipher bytes, which is
			// what the byte decrypt expects.
			return encryptedByteswithiv;
		} else {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::dataBytes given is NULL:::");
			throw new EARException(EARErrorCode.AED03);
		}
	}
	
	/**
	 * Searchable CBC encryption that, unlike encrypt with isSearchable true, keeps the kms id. It
	 * returns an EARCipherText whose main value is "zkms0" + two-digit length + kms id + hex
	 * cipher text, together with a list holding the bare hex form and the prefixed form. Source id
	 * ENC_EA21; the plaintext is checked before the token.
	 */
	@Override
	public EARCipherText encryptForSearch(String keyToken, String plainText, String cloudArcAuthToken) throws EARException {
		if (plainText != null && !plainText.isEmpty()) {
			if (cloudArcAuthToken == null) {
				LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
				throw new EARException(EARErrorCode.AZA01);
			}
			JSONObject keyFetchType = new JSONObject();
			JSONObject encryptedDataObject=new JSONObject();
			// Fixed source id: this method has no non-searchable mode.
			String sourceId="ENC_EA21";
			if (EARInternalConfiguration.isRestrictedApi(cloudArcAuthToken, sourceId)) {
				LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Restricted API:::");
				throw new EARException(EARErrorCode.AED10);
			}
			LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypt request received for keyToken:::{0}", new Object[] { keyToken });
			// The searchable flag is fixed to true; the kms id is taken from the reply below so it
			// can go into the prefix.
			JSONObject cipherObj = CipherHandler.generateCipher(keyToken, Cipher.ENCRYPT_MODE, cloudArcAuthToken,"AES/CBC/PKCS5Padding", keyFetchType,null,true,sourceId);
			Cipher cipher = (Cipher) cipherObj.get("cipher");
			String kmsId = cipherObj.getString("kms_id");
			String kmsIdLength = String.format("%02d", kmsId.length());
			LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Encryption::::");
			
			byte[] encryptedBytes=null;
			try{
				// UTF-8 bytes and their byte count are encrypted, as in encrypt.
				encryptedBytes = EncryptUtil.encryptBytes(cipher, plainText.getBytes(StandardCharsets.UTF_8),plainText.getBytes(StandardCharsets.UTF_8).length);
			}
			catch(EARException e){
				switch(e.getError()){
					// The same AED02 handling as the other key-token paths, including the key
					// token hash.
					case AED02:  EARCustomLog.log("EARAgent:::BadPaddingException during Encryption::::", keyToken, EARInternalConfiguration.getZaaid(cloudArcAuthToken),keyFetchType.getInt("key_fetch_type") , keyFetchType.getString("keytoken_hash"));  
								 throw new EARException(EARErrorCode.AED02); 
					default : 	 throw e;
				}
			}
			LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypted Successfully:::Returning CipherText:::");
			// There is no IV part: with kms id "abc" the string is "zkms003abc" followed directly
			// by the hex cipher bytes, and decrypt reads the '0' at index 4 as searchable.
			String prefixedEncryptedData = "zkms0" + kmsIdLength + kmsId + BASE16_ENCODE(encryptedBytes);
			String encryptedData = BASE16_ENCODE(encryptedBytes);
			// The list holds the bare hex first and the prefixed form second, so both spellings of
			// the same cipher bytes are available to the caller.
			ArrayList<String>encryptedDataForSearch=new ArrayList<>();
			encryptedDataForSearch.add(encryptedData);
			encryptedDataForSearch.add(prefixedEncryptedData);
			
			encryptedDataObject.put("encryptedData", prefixedEncryptedData);
			encryptedDataObject.put("encryptedDataForSearch", encryptedDataForSearch);
			
			// The prefixed text is the main value, and the two-element list goes with it.
			return new EARCipherText(prefixedEncryptedData,encryptedDataForSearch);
		} else {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Plain text given is NULL/Empty String:::{0}", plainText);
			throw new EARException(EARErrorCode.AED03);
		}
	}
	
	/**
	 * zaadId counterpart of encryptForSearch with source id ENC_EA22; here the token is checked
	 * before the plaintext.
	 */
	@Override
	public EARCipherText encryptForSearch(long zaadId, String plainText, String cloudArcAuthToken) throws EARException {
		if (cloudArcAuthToken == null) {
				LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
				throw new EARException(EARErrorCode.AZA01);
		}
		if (plainText != null && !plainText.isEmpty()) {
			JSONObject keyFetchType = new JSONObject();
			JSONObject encryptedDataObject=new JSONObject();
			String sourceId="ENC_EA22";
			if (EARInternalConfiguration.isRestrictedApi(cloudArcAuthToken, sourceId)) {
				LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Restricted API:::");
				throw new EARException(EARErrorCode.AED10);
			}
			LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypt request received for orgId:::{0}", new Object[] { zaadId });
			// CBC from the zaadId key with the searchable flag true; the reply gives the kms id
			// used in the zkms0 prefix.
			JSONObject cipherObj = CipherHandler.generateCipher(zaadId, Cipher.ENCRYPT_MODE, cloudArcAuthToken, "AES/CBC/PKCS5Padding", keyFetchType,null,true,sourceId);
			Cipher cipher = (Cipher) cipherObj.get("cipher");
			String kmsId = cipherObj.getString("kms_id");
			String kmsIdLength = String.format("%02d", kmsId.length());
			LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Encryption::::");

			byte[] encryptedBytes=null;
			try{
				encryptedBytes = EncryptUtil.encryptBytes(cipher, plainText.getBytes(StandardCharsets.UTF_8),plainText.getBytes(StandardCharsets.UTF_8).length);
			}
			catch(EARException e){
				switch(e.getError()){
					case AED02:  EARCustomLog.log("EARAgent:::BadPaddingException during Encryption::::", Long.toString(zaadId), EARInternalConfiguration.getZaaid(cloudArcAuthToken),keyFetchType.getInt("key_fetch_type") , null);  
								 throw new EARException(EARErrorCode.AED02); 
					default : 	 throw e;
				}
			}
			LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypted Successfully:::Returning CipherText:::");
			// Same "zkms0" + length + id + hex layout as the key-token version.
			String prefixedEncryptedData = "zkms0" + kmsIdLength + kmsId + BASE16_ENCODE(encryptedBytes);
			String encryptedData = BASE16_ENCODE(encryptedBytes);
			ArrayList<String>encryptedDataForSearch=new ArrayList<>();
			encryptedDataForSearch.add(encryptedData);
			encryptedDataForSearch.add(prefixedEncryptedData);
			
			encryptedDataObject.put("encryptedData", prefixedEncryptedData);
			encryptedDataObject.put("encryptedDataForSearch", encryptedDataForSearch);
			
			return new EARCipherText(prefixedEncryptedData,encryptedDataForSearch);
		} else {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Plain text given is NULL/Empty String:::{0}", plainText);
			throw new EARException(EARErrorCode.AED03);
		}
	}

	/**
	 * Decrypts text from any of the string encrypt paths. A "zkms" prefix overrides the caller's
	 * isSearchable: '0' at index 4 means searchable CBC, anything else means GCM with a stored IV,
	 * and the kms id is cut out and passed on. Without a prefix the caller's flag chooses between
	 * searchable CBC and CBC with a 16-byte IV in the first 32 hex characters.
	 */
	@Override
	public String decrypt(String keyToken, String cipherText, String cloudArcAuthToken,boolean isSearchable) throws EARException {
		
		// Checked before any parsing, so a null token fails with AZA01 whatever the text looks
		// like.
		if (cloudArcAuthToken == null) {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
			throw new EARException(EARErrorCode.AZA01);
		}

		boolean prefix= false;
		String kmsId = null;
		// Parsing "zkms103abc" + rest: char 4 is '1', so the text is not searchable; the digits
		// "03" give length 3; the kms id is "abc" from index 7 to 10; and cipherText becomes
		// everything from index 10, which is hex IV plus hex cipher bytes.
		if (!cipherText.isEmpty() && cipherText.substring(0, 4).equals("zkms")) {
			isSearchable = cipherText.charAt(4) == '0';
			int kmsIdLength = Integer.parseInt(cipherText.substring(5, 7));
			kmsId = cipherText.substring(7, 7 + kmsIdLength);
			cipherText = cipherText.substring(7 + kmsIdLength);
			prefix=true;
		}
		
		JSONObject keyFetchType = new JSONObject();
		// The source id (DEC_EA03 or DEC_EA04) is chosen after the prefix is read, so it reflects
		// the mode found in the ciphertext, not the one the caller passed.
		String sourceId=isSearchable?"DEC_EA03":"DEC_EA04";
		if (EARInternalConfiguration.isRestrictedApi(cloudArcAuthToken, sourceId)) {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Restricted API:::");
			throw new EARException(EARErrorCode.AED10);
		}

		if (isSearchable) {
			LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypt request received for keyToken:::{0}", new Object[] { keyToken });
			LOGGER.log(Level.FINE, ":::EncryptAgent:::Generating Cipher for Decrypt Request:::");
				
			// The kms id parsed from a zkms0 prefix, or null for bare hex, is passed so
			// generateCipher can pick the matching key.
			JSONObject cipherObj = CipherHandler.generateCipher(keyToken, 0,cloudArcAuthToken, "AES/CBC/PKCS5Padding", keyFetchType, kmsId, isSearchable, sourceId);
			Cipher cipher = (Cipher) cipherObj.get("cipher");

			byte[] decryptedBytes= null;
			LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
			try{
				// The same encryptBytes helper is used with the decrypt-side cipher, and its
				// output is read as UTF-8 plaintext.
				decryptedBytes = EncryptUtil.encryptBytes(cipher, BASE16_DECODE(cipherText),BASE16_DECODE(cipherText).length);
			}
			catch(EARException e){
				switch(e.getError()){
					// The AED02 handling says "Decryption" but otherwise matches the encrypt
					// paths.
					case AED02:  EARCustomLog.log("EARAgent:::BadPaddingException during Decryption::::", keyToken, EARInternalConfiguration.getZaaid(cloudArcAuthToken),keyFetchType.getInt("key_fetch_type") , keyFetchType.getString("keytoken_hash"));  
								 throw new EARException(EARErrorCode.AED02); 
					default : 	 throw e;
				}
			}
			LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
			return new String(decryptedBytes,StandardCharsets.UTF_8);
		}
		else if(prefix && !isSearchable){
			// The length must exceed 24 so that at least one character follows the IV; otherwise
			// AED04 is thrown.
			if(cipherText.length() > 24){
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypt request received:::{0}", new Object[] { keyToken });
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Generating Cipher for Decrypt Request:::");
				// The decoded IV goes into the cipher along with the parsed kms id, so the same
				// key and nonce as at encryption are used.
				JSONObject cipherObj = CipherHandler.generateCipher(keyToken, 0, cloudArcAuthToken, BASE16_DECODE(cipherText.substring(0, 24)), "AES/GCM/NoPadding", keyFetchType, kmsId, isSearchable, sourceId);
				Cipher cipher = (Cipher) cipherObj.get("cipher");
				byte[] decryptedBytes=null;
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
				try{
					// Everything after the IV is decoded and run through the GCM cipher.
					decryptedBytes = EncryptUtil.encryptBytes(cipher, BASE16_DECODE(cipherText.substring(24)),BASE16_DECODE(cipherText.substring(24)).length);
				}
				catch(EARException e){
					switch(e.getError()){
						case AED02:  EARCustomLog.log("EARAgent:::BadPaddingException during Decryption::::", keyToken, EARInternalConfiguration.getZaaid(cloudArcAuthToken),keyFetchType.getInt("key_fetch_type") , keyFetchType.getString("keytoken_hash"));  
									 throw new EARException(EARErrorCode.AED02); 
						default : 	 throw e;
					}
				}
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
				return new String(decryptedBytes,StandardCharsets.UTF_8);
			}
			else{
				LOGGER.log(Level.SEVERE, ":::EncryptAgent:::CipherText doesnot contain IV:::");
				throw new EARException(EARErrorCode.AED04);
			}
		} else{
			// No prefix and not searchable: the first 32 hex characters are a 16-byte CBC IV and
			// the rest are cipher bytes; 32 characters or fewer give AED04.
			if(cipherText.length() > 32){
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypt request received:::{0}", new Object[] { keyToken });
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Generating Cipher for Decrypt Request:::");
				// kmsId is still null on this branch, because only prefixed text sets it.
				JSONObject cipherObj = CipherHandler.generateCipher(keyToken, 0, cloudArcAuthToken,BASE16_DECODE(cipherText.substring(0, 32)), "AES/CBC/PKCS5Padding", keyFetchType, kmsId, isSearchable, sourceId);
				Cipher cipher = (Cipher) cipherObj.get("cipher");
				byte[] decryptedBytes=null;
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
				try{
					// Cipher bytes start right after the 32 IV characters.
					decryptedBytes = EncryptUtil.encryptBytes(cipher, BASE16_DECODE(cipherText.substring(32)),BASE16_DECODE(cipherText.substring(32)).length);
				}
				catch(EARException e){
					switch(e.getError()){
						case AED02:  EARCustomLog.log("EARAgent:::BadPaddingException during Decryption::::", keyToken, EARInternalConfiguration.getZaaid(cloudArcAuthToken),keyFetchType.getInt("key_fetch_type") , keyFetchType.getString("keytoken_hash"));  
									 throw new EARException(EARErrorCode.AED02); 
						default : 	 throw e;
					}
				}
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
				return new String(decryptedBytes,StandardCharsets.UTF_8);
			}
			else{
				LOGGER.log(Level.SEVERE, ":::EncryptAgent:::CipherText doesnot contain IV:::");
				throw new EARException(EARErrorCode.AED04);
			}		
		}
	}

	/**
	 * zaadId counterpart of the decrypt above, with source ids DEC_EA05 and DEC_EA06. The same
	 * prefix parsing and three-way mode choice apply, and the custom log gets the zaadId instead
	 * of the key token hash.
	 */
	@Override
	public String decrypt(long zaadId, String cipherText, String cloudArcAuthToken, boolean isSearchable) throws EARException {
		
		if (cloudArcAuthToken == null) {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
			throw new EARException(EARErrorCode.AZA01);
		}

		String kmsId = null;
		boolean prefix= false;
		// Same header parsing as the key-token decrypt; a prefix overrides the caller's
		// isSearchable here too.
		if (!cipherText.isEmpty() && cipherText.substring(0, 4).equals("zkms")) {
			isSearchable = cipherText.charAt(4) == '0';
			int kmsIdLength = Integer.parseInt(cipherText.substring(5, 7));
			kmsId = cipherText.substring(7, 7 + kmsIdLength);
			cipherText = cipherText.substring(7 + kmsIdLength);
			prefix=true;
		}
		
		JSONObject keyFetchType = new JSONObject();
		String sourceId=isSearchable?"DEC_EA05":"DEC_EA06";
		if (EARInternalConfiguration.isRestrictedApi(cloudArcAuthToken, sourceId)) {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Restricted API:::");
			throw new EARException(EARErrorCode.AED10);
		}
		
		if (isSearchable) {
			LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypt request received for orgId:::{0}", new Object[] { zaadId });
			LOGGER.log(Level.FINE, ":::EncryptAgent:::Generating Cipher for Decrypt Request:::");
			// Searchable CBC from the zaadId key, with the kms id taken from a zkms0 header or
			// null.
			JSONObject cipherObj = CipherHandler.generateCipher(zaadId, 0,cloudArcAuthToken, "AES/CBC/PKCS5Padding", keyFetchType, kmsId, isSearchable, sourceId);
			Cipher cipher = (Cipher) cipherObj.get("cipher");
			
			byte[] decryptedBytes= null;
			LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
			try{
				decryptedBytes = EncryptUtil.encryptBytes(cipher, BASE16_DECODE(cipherText),BASE16_DECODE(cipherText).length);
			}
			catch(EARException e){
				switch(e.getError()){
					case AED02:  EARCustomLog.log("EARAgent:::BadPaddingException during Decryption::::", Long.toString(zaadId), EARInternalConfiguration.getZaaid(cloudArcAuthToken),keyFetchType.getInt("key_fetch_type") , null);  
								 throw new EARException(EARErrorCode.AED02); 
					default : 	 throw e;
				}
			}
			LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
			return new String(decryptedBytes,StandardCharsets.UTF_8);
		}
		else if(prefix && !isSearchable){
			// GCM branch: 24 hex IV characters, then at least one cipher character.
			if(cipherText.length() > 24){
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypt request received:::{0}", new Object[] { zaadId });
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Generating Cipher for Decrypt Request:::");
				// Uses the decoded 12-byte IV and the parsed kms id.
				JSONObject cipherObj =  CipherHandler.generateCipher(zaadId, 0, cloudArcAuthToken, BASE16_DECODE(cipherText.substring(0, 24)), "AES/GCM/NoPadding", keyFetchType, kmsId, isSearchable, sourceId);
				Cipher cipher = (Cipher) cipherObj.get("cipher");
				byte[] decryptedBytes=null;
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
				try{
					decryptedBytes = EncryptUtil.encryptBytes(cipher, BASE16_DECODE(cipherText.substring(24)),BASE16_DECODE(cipherText.substring(24)).length);
				}
				catch(EARException e){
					switch(e.getError()){
						case AED02:  EARCustomLog.log("EARAgent:::BadPaddingException during Decryption::::", Long.toString(zaadId), EARInternalConfiguration.getZaaid(cloudArcAuthToken),keyFetchType.getInt("key_fetch_type") , null);  
									 throw new EARException(EARErrorCode.AED02); 
						default : 	 throw e;
					}
				}
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
				return new String(decryptedBytes,StandardCharsets.UTF_8);
			}
			else{
				LOGGER.log(Level.SEVERE, ":::EncryptAgent:::CipherText doesnot contain IV:::");
				throw new EARException(EARErrorCode.AED04);
			}
		} else{
			// Headerless non-searchable text: a 32-character hex CBC IV, then the cipher bytes.
			if(cipherText.length() > 32){
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypt request received:::{0}", new Object[] { zaadId });
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Generating Cipher for Decrypt Request:::");
				JSONObject cipherObj = CipherHandler.generateCipher(zaadId, 0, cloudArcAuthToken,BASE16_DECODE(cipherText.substring(0, 32)), "AES/CBC/PKCS5Padding", keyFetchType, kmsId, isSearchable, sourceId);
				Cipher cipher = (Cipher) cipherObj.get("cipher");
				byte[] decryptedBytes=null;
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
				try{
					decryptedBytes = EncryptUtil.encryptBytes(cipher, BASE16_DECODE(cipherText.substring(32)),BASE16_DECODE(cipherText.substring(32)).length);
				}
				catch(EARException e){
					switch(e.getError()){
						case AED02:  EARCustomLog.log("EARAgent:::BadPaddingException during Decryption::::", Long.toString(zaadId), EARInternalConfiguration.getZaaid(cloudArcAuthToken),keyFetchType.getInt("key_fetch_type") , null);  
									 throw new EARException(EARErrorCode.AED02); 
						default : 	 throw e;
					}
				}
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypted Successfully:::Returning PlainText::::"); 
				return new String(decryptedBytes,StandardCharsets.UTF_8);
			}
			else{
				LOGGER.log(Level.SEVERE, ":::EncryptAgent:::CipherText doesnot contain IV:::");
				throw new EARException(EARErrorCode.AED04);
			}
		}
	}

	/**
	 * Same decryption as the four-argument key-token decrypt (source ids DEC_EA10 and DEC_EA11),
	 * but the plaintext is kept in decryptedData so the marker written by the expiry encrypts can
	 * be checked or stripped before returning.
	 */
	@Override
	public String decrypt(String keyToken, String cipherText, String cloudArcAuthToken,boolean isSearchable,boolean checkExpiry) throws EARException {
		String decryptedData = null;
		if (cloudArcAuthToken == null) {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
			throw new EARException(EARErrorCode.AZA01);
		}

		boolean prefix= false;
		String kmsId = null;
		// The prefix is parsed exactly as in the plain decrypt; the expiry handling only starts
		// after decryption.
		if (!cipherText.isEmpty() && cipherText.substring(0, 4).equals("zkms")) {
			isSearchable = cipherText.charAt(4) == '0';
			int kmsIdLength = Integer.parseInt(cipherText.substring(5, 7));
			kmsId = cipherText.substring(7, 7 + kmsIdLength);
			cipherText = cipherText.substring(7 + kmsIdLength);
			prefix=true;
		}
		
		JSONObject keyFetchType = new JSONObject();
		String sourceId=isSearchable?"DEC_EA10":"DEC_EA11";
		if (EARInternalConfiguration.isRestrictedApi(cloudArcAuthToken, sourceId)) {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Restricted API:::");
			throw new EARException(EARErrorCode.AED10);
		}

		if (isSearchable) {
			LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypt request received for keyToken:::{0}", new Object[] { keyToken });
			LOGGER.log(Level.FINE, ":::EncryptAgent:::Generating Cipher for Decrypt Request:::");
				
			JSONObject cipherObj = CipherHandler.generateCipher(keyToken, 0,cloudArcAuthToken, "AES/CBC/PKCS5Padding", keyFetchType, kmsId, isSearchable, sourceId);
			Cipher cipher = (Cipher) cipherObj.get("cipher");

			byte[] decryptedBytes= null;
			LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
			try{
				decryptedBytes = EncryptUtil.encryptBytes(cipher, BASE16_DECODE(cipherText),BASE16_DECODE(cipherText).length);
			}
			catch(EARException e){
				switch(e.getError()){
					case AED02:  EARCustomLog.log("EARAgent:::BadPaddingException during Decryption::::", keyToken, EARInternalConfiguration.getZaaid(cloudArcAuthToken),keyFetchType.getInt("key_fetch_type") , keyFetchType.getString("keytoken_hash"));  
								 throw new EARException(EARErrorCode.AED02); 
					default : 	 throw e;
				}
			}
			LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
			// Stored instead of returned, so the expiry step below sees it.
			decryptedData=new String(decryptedBytes,StandardCharsets.UTF_8);
		}
		else if(prefix && !isSearchable){
			if(cipherText.length() > 24){
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypt request received:::{0}", new Object[] { keyToken });
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Generating Cipher for Decrypt Request:::");
				JSONObject cipherObj = CipherHandler.generateCipher(keyToken, 0, cloudArcAuthToken, BASE16_DECODE(cipherText.substring(0, 24)), "AES/GCM/NoPadding", keyFetchType, kmsId, isSearchable, sourceId);
				Cipher cipher = (Cipher) cipherObj.get("cipher");
				byte[] decryptedBytes=null;
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
				try{
					decryptedBytes = EncryptUtil.encryptBytes(cipher, BASE16_DECODE(cipherText.substring(24)),BASE16_DECODE(cipherText.substring(24)).length);
				}
				catch(EARException e){
					switch(e.getError()){
						case AED02:  EARCustomLog.log("EARAgent:::BadPaddingException during Decryption::::", keyToken, EARInternalConfiguration.getZaaid(cloudArcAuthToken),keyFetchType.getInt("key_fetch_type") , keyFetchType.getString("keytoken_hash"));  
									 throw new EARException(EARErrorCode.AED02); 
						default : 	 throw e;
					}
				}
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
				// GCM result kept for the expiry step.
				decryptedData=new String(decryptedBytes,StandardCharsets.UTF_8);
			}
			else{
				LOGGER.log(Level.SEVERE, ":::EncryptAgent:::CipherText doesnot contain IV:::");
				throw new EARException(EARErrorCode.AED04);
			}
		} else{
			if(cipherText.length() > 32){
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypt request received:::{0}", new Object[] { keyToken });
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Generating Cipher for Decrypt Request:::");
				JSONObject cipherObj = CipherHandler.generateCipher(keyToken, 0, cloudArcAuthToken,BASE16_DECODE(cipherText.substring(0, 32)), "AES/CBC/PKCS5Padding", keyFetchType, kmsId, isSearchable, sourceId);
				Cipher cipher = (Cipher) cipherObj.get("cipher");
				byte[] decryptedBytes=null;
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
				try{
					decryptedBytes = EncryptUtil.encryptBytes(cipher, BASE16_DECODE(cipherText.substring(32)),BASE16_DECODE(cipherText.substring(32)).length);
				}
				catch(EARException e){
					switch(e.getError()){
						case AED02:  EARCustomLog.log("EARAgent:::BadPaddingException during Decryption::::", keyToken, EARInternalConfiguration.getZaaid(cloudArcAuthToken),keyFetchType.getInt("key_fetch_type") , keyFetchType.getString("keytoken_hash"));  
									 throw new EARException(EARErrorCode.AED02); 
						default : 	 throw e;
					}
				}
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
				// Legacy CBC result kept for the expiry step.
				decryptedData=new String(decryptedBytes,StandardCharsets.UTF_8);
			}
			else{
				LOGGER.log(Level.SEVERE, ":::EncryptAgent:::CipherText doesnot contain IV:::");
				throw new EARException(EARErrorCode.AED04);
			}		
		}
		// With checkExpiry, text without "#expiry#" fails with AKM13, and a deadline at or before
		// the current time fails with AKM12: deadline 5000 against a clock of 5000 is already
		// expired.
		if(checkExpiry){
			if(decryptedData.contains("#expiry#")){
				// The part before the first marker is the deadline, and Long.parseLong needs it to
				// be digits only.
				String expirytime=decryptedData.split("#expiry#")[0];
			
				if(System.currentTimeMillis()>=Long.parseLong(expirytime)){
					LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Encrypted Data validity Expired:::");
					throw new EARException(EARErrorCode.AKM12);
				}
				// The regex removes the last deadline digit together with the marker, and limit 2
				// keeps any later "#expiry#" in the payload: "5000#expiry#a#expiry#b" gives
				// "a#expiry#b".
				return decryptedData.split("\\d#expiry#", 2)[1];
			}
			else{
				LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Encrypted data has no expiry time prefix:::");
				throw new EARException(EARErrorCode.AKM13);
			}
		}
		else{
			// Without checkExpiry the marker is still stripped, but only when the text starts with
			// digits followed by "#expiry#"; (?s) lets the payload span several lines. Anything
			// else is returned exactly as decrypted.
			if(decryptedData.matches("(?s)\\d+#expiry#.*")){
				return decryptedData.split("\\d#expiry#", 2)[1];
			}
			return decryptedData;
		}
	}



	/**
	 * zaadId version of the expiry-aware decrypt, with source ids DEC_EA12 and DEC_EA13 and the
	 * same marker rules. The token is checked before the prefix is parsed.
	 */
	@Override
	public String decrypt(long zaadId, String cipherText, String cloudArcAuthToken, boolean isSearchable, boolean checkExpiry) throws EARException {
		if (cloudArcAuthToken == null) {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
			throw new EARException(EARErrorCode.AZA01);
		}
		String decryptedData = null; 
		String kmsId = null;
		boolean prefix= false;
		// Header parsing identical to the other decrypts, and it overrides isSearchable.
		if (!cipherText.isEmpty() && cipherText.substring(0, 4).equals("zkms")) {
			isSearchable = cipherText.charAt(4) == '0';
			int kmsIdLength = Integer.parseInt(cipherText.substring(5, 7));
			kmsId = cipherText.substring(7, 7 + kmsIdLength);
			cipherText = cipherText.substring(7 + kmsIdLength);
			prefix=true;
		}
		
		JSONObject keyFetchType = new JSONObject();
		String sourceId=isSearchable?"DEC_EA12":"DEC_EA13";
		if (EARInternalConfiguration.isRestrictedApi(cloudArcAuthToken, sourceId)) {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Restricted API:::");
			throw new EARException(EARErrorCode.AED10);
		}
		
		if (isSearchable) {
			LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypt request received for orgId:::{0}", new Object[] { zaadId });
			LOGGER.log(Level.FINE, ":::EncryptAgent:::Generating Cipher for Decrypt Request:::");
			JSONObject cipherObj = CipherHandler.generateCipher(zaadId, 0,cloudArcAuthToken, "AES/CBC/PKCS5Padding", keyFetchType, kmsId, isSearchable, sourceId);
			Cipher cipher = (Cipher) cipherObj.get("cipher");
			
			byte[] decryptedBytes= null;
			LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
			try{
				decryptedBytes = EncryptUtil.encryptBytes(cipher, BASE16_DECODE(cipherText),BASE16_DECODE(cipherText).length);
			}
			catch(EARException e){
				switch(e.getError()){
					case AED02:  EARCustomLog.log("EARAgent:::BadPaddingException during Decryption::::", Long.toString(zaadId), EARInternalConfiguration.getZaaid(cloudArcAuthToken),keyFetchType.getInt("key_fetch_type") , null);  
								 throw new EARException(EARErrorCode.AED02); 
					default : 	 throw e;
				}
			}
			LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");

			// Kept for the expiry step rather than returned.
			decryptedData=new String(decryptedBytes,StandardCharsets.UTF_8);
		}
		else if(prefix && !isSearchable){
			if(cipherText.length() > 24){
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypt request received:::{0}", new Object[] { zaadId });
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Generating Cipher for Decrypt Request:::");
				JSONObject cipherObj =  CipherHandler.generateCipher(zaadId, 0, cloudArcAuthToken, BASE16_DECODE(cipherText.substring(0, 24)), "AES/GCM/NoPadding", keyFetchType, kmsId, isSearchable, sourceId);
				Cipher cipher = (Cipher) cipherObj.get("cipher");
				byte[] decryptedBytes=null;
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
				try{
					decryptedBytes = EncryptUtil.encryptBytes(cipher, BASE16_DECODE(cipherText.substring(24)),BASE16_DECODE(cipherText.substring(24)).length);
				}
				catch(EARException e){
					switch(e.getError()){
						case AED02:  EARCustomLog.log("EARAgent:::BadPaddingException during Decryption::::", Long.toString(zaadId), EARInternalConfiguration.getZaaid(cloudArcAuthToken),keyFetchType.getInt("key_fetch_type") , null);  
									 throw new EARException(EARErrorCode.AED02); 
						default : 	 throw e;
					}
				}
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
				decryptedData=new String(decryptedBytes,StandardCharsets.UTF_8);
			}
			else{
				LOGGER.log(Level.SEVERE, ":::EncryptAgent:::CipherText doesnot contain IV:::");
				throw new EARException(EARErrorCode.AED04);
			}
		} else{
			if(cipherText.length() > 32){
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypt request received:::{0}", new Object[] { zaadId });
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Generating Cipher for Decrypt Request:::");
				JSONObject cipherObj = CipherHandler.generateCipher(zaadId, 0, cloudArcAuthToken,BASE16_DECODE(cipherText.substring(0, 32)), "AES/CBC/PKCS5Padding", keyFetchType, kmsId, isSearchable, sourceId);
				Cipher cipher = (Cipher) cipherObj.get("cipher");
				byte[] decryptedBytes=null;
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
				try{
					decryptedBytes = EncryptUtil.encryptBytes(cipher, BASE16_DECODE(cipherText.substring(32)),BASE16_DECODE(cipherText.substring(32)).length);
				}
				catch(EARException e){
					switch(e.getError()){
						case AED02:  EARCustomLog.log("EARAgent:::BadPaddingException during Decryption::::", Long.toString(zaadId), EARInternalConfiguration.getZaaid(cloudArcAuthToken),keyFetchType.getInt("key_fetch_type") , null);  
									 throw new EARException(EARErrorCode.AED02); 
						default : 	 throw e;
					}
				}
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypted Successfully:::Returning PlainText::::"); 
				decryptedData=new String(decryptedBytes,StandardCharsets.UTF_8);
			}
			else{
				LOGGER.log(Level.SEVERE, ":::EncryptAgent:::CipherText doesnot contain IV:::");
				throw new EARException(EARErrorCode.AED04);
			}
		}
		// Same AKM13/AKM12 rules as the key-token version; only the log text names the zaadId
		// path.
		if(checkExpiry){
			if(decryptedData.contains("#expiry#")){
				String expirytime=decryptedData.split("#expiry#")[0];
			
				if(System.currentTimeMillis()>=Long.parseLong(expirytime)){
					LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Encrypted Data validity Expired for orgId Decrypt:::");
					throw new EARException(EARErrorCode.AKM12);
				}
				// Strips the deadline and marker with the same limit-2 split.
				return decryptedData.split("\\d#expiry#", 2)[1];
			}
			else{
				LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Encrypted data has no expiry time prefix for orgId Decrypt:::");
				throw new EARException(EARErrorCode.AKM13);
			}
		}
		else{
			// Data encrypted without an expiry passes through unchanged, while marked data is
			// stripped even though no deadline check is made.
			if(decryptedData.matches("(?s)\\d+#expiry#.*")){
				return decryptedData.split("\\d#expiry#", 2)[1];
			}
			return decryptedData;
		}
	}

	/**
	 * Reverses the byte-array encrypt. A "zkms1" header means GCM with a 12-byte IV and a kms id;
	 * any other start is read as a 16-byte CBC IV followed by cipher bytes. Arrays of 12 bytes or
	 * fewer give AED04, and source id DEC_EA07 is used for both layouts.
	 */
	@Override
	public byte[] decrypt(long zaadId, byte[] cipherDataBytes, String cloudArcAuthToken) throws EARException {
		if (cloudArcAuthToken == null) {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
			throw new EARException(EARErrorCode.AZA01);
		}
		JSONObject keyFetchType = new JSONObject();
		if (EARInternalConfiguration.isRestrictedApi(cloudArcAuthToken, "DEC_EA07")) {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Restricted API:::");
			throw new EARException(EARErrorCode.AED10);
		}
		// The more-than-12-bytes check is also what allows the first five bytes to be read as the
		// prefix below.
		if (cipherDataBytes.length > 12) {
			LOGGER.log(Level.FINE, ":::EncryptAgent:::byte[] Decrypt request received:::{0}", new Object[] { zaadId });
			// Two IV buffers are prepared, and only the one matching the detected layout gets
			// filled.
			byte[] ivBytes = new byte[16];
			byte[] GCMIvBytes=new byte[12];
			byte[] encryptedBytes = null;
			
			String kmsId =null;
			// Bytes 0 to 4 are read as text with the default charset and compared with "zkms1".
			String prefix=new String(cipherDataBytes,0,5);
			JSONObject cipherObj = new JSONObject();
			if(prefix.equals("zkms1")){
				// For a 40-byte input with id length 3: digits at 5–6, id at 7–9, IV at 10–21, and
				// 40 − (7+3+12) = 18 cipher bytes from offset 22.
				int kmsIdLength=Integer.parseInt(new String(cipherDataBytes, 5, 2));
				kmsId=new String(cipherDataBytes, 7, kmsIdLength);
				encryptedBytes = new byte[cipherDataBytes.length-(7+kmsIdLength+GCMIvBytes.length)];
				System.arraycopy(cipherDataBytes, 7+kmsIdLength, GCMIvBytes, 0, GCMIvBytes.length);
				System.arraycopy(cipherDataBytes, (7+kmsIdLength+GCMIvBytes.length), encryptedBytes, 0, encryptedBytes.length);
				// GCM cipher with the copied IV and the parsed kms id, searchable flag false.
				cipherObj = CipherHandler.generateCipher(zaadId, 0, cloudArcAuthToken, GCMIvBytes, "AES/GCM/NoPadding", keyFetchType,kmsId,false,"DEC_EA07");
			}
			else{
				// Headerless input: the first 16 bytes are the IV, so 48 bytes leave 32 cipher
				// bytes, and no kms id is passed.
				encryptedBytes = new byte[cipherDataBytes.length - 16];
				System.arraycopy(cipherDataBytes, 0, ivBytes, 0, ivBytes.length);
				System.arraycopy(cipherDataBytes, ivBytes.length, encryptedBytes, 0, encryptedBytes.length);
				cipherObj = CipherHandler.generateCipher(zaadId, 0, cloudArcAuthToken, ivBytes, "AES/CBC/PKCS5Padding", keyFetchType,null,false,"DEC_EA07");
			}
			LOGGER.log(Level.FINE, ":::EncryptAgent:::Generating Cipher for Decrypt Request:::");
			Cipher cipher = (Cipher) cipherObj.get("cipher");
			
			byte[] decryptedBytes=null;
			LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
			try{
				// Runs whichever cipher was built over the cipher bytes only; the header and IV
				// were already split off.
				decryptedBytes = EncryptUtil.encryptBytes(cipher, encryptedBytes,encryptedBytes.length);
			}
			catch(EARException e){
				switch(e.getError()){
					case AED02:  EARCustomLog.log("EARAgent:::BadPaddingException during Decryption::::", Long.toString(zaadId), EARInternalConfiguration.getZaaid(cloudArcAuthToken),keyFetchType.getInt("key_fetch_type") , null);  
								 throw new EARException(EARErrorCode.AED02); 
					default : 	 throw e;
				}
			}
			LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypted Successfully:::Returning dataBytes::::");
			return decryptedBytes;
		} else {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::cipherDataBytes doesnot contain IV:::");
			throw new EARException(EARErrorCode.AED04);
		}
	}

	/**
	 * Computes an HMAC-SHA256 of the plaintext with the raw bytes of the AES key fetched for the
	 * key token, under source id ENC_EA12. Only the key from the lookup is used; the iv in the
	 * same result is ignored.
	 */
	@Override
	public String generateHMACHash(String keyToken, String plainText, String cloudArcAuthToken) throws EARException {
		if (cloudArcAuthToken == null) {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
			throw new EARException(EARErrorCode.AZA01);
		}
		if (EARInternalConfiguration.isRestrictedApi(cloudArcAuthToken, "ENC_EA12")) {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Restricted API:::");
			throw new EARException(EARErrorCode.AED10);
		}
		LOGGER.log(Level.FINE, ":::EncryptAgent:::Hash generation request received for keyToken:::{0}", new Object[] { keyToken });
		JSONObject keyiv;
		// JSONException and InterruptedException from the cache lookup are wrapped as AKM01 and
		// AKM17, with the original kept as the cause.
		try{
			keyiv = KeyManagementCache.getKeyIv(keyToken, Cipher.ENCRYPT_MODE, cloudArcAuthToken, null, true, "ENC_EA12");
		}
		catch(JSONException e){
			LOGGER.log(Level.SEVERE, "KMS:::JSONException while fetching key and iv from response json:::", e);
			throw new EARException(e, EARErrorCode.AKM01);
		}
		catch(InterruptedException e){
			LOGGER.log(Level.SEVERE, "KMS:::InterruptedException while fetching key and iv:::", e);
			throw new EARException(e, EARErrorCode.AKM17);
		}
		// The cast assumes the cache result holds a SecretKeySpec under "key".
		SecretKeySpec keySpec = (SecretKeySpec) keyiv.get("key");
		byte[] key = keySpec.getEncoded();
		// The AES key bytes are reused under the HmacSHA256 algorithm name, and verifyHMACHash
		// rebuilds the key the same way to recompute the hash.
		SecretKeySpec hmacKeySpec = new SecretKeySpec(key, "HmacSHA256");
		return EncryptUtil.getHash(plainText, hmacKeySpec);
	}

	/**
	 * Recomputes the HMAC with the key token's key, fetched under DEC_EA09 with operation 0, and
	 * compares it with the given signature. A null signature returns false.
	 */
	@Override
	public boolean verifyHMACHash(String keyToken, String plainText, String hashedSignature, String cloudArcAuthToken) throws EARException {
		if (cloudArcAuthToken == null) {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
			throw new EARException(EARErrorCode.AZA01);
		}
		if (EARInternalConfiguration.isRestrictedApi(cloudArcAuthToken, "DEC_EA09")) {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Restricted API:::");
			throw new EARException(EARErrorCode.AED10);
		}
		LOGGER.log(Level.FINE, ":::EncryptAgent:::Hash verification request received for keyToken:::{0}", new Object[] { keyToken });
		JSONObject keyiv;
		try{
			// Fetched with operation 0 instead of Cipher.ENCRYPT_MODE, unlike generateHMACHash;
			// the searchable flag is true in both.
			keyiv = KeyManagementCache.getKeyIv(keyToken, 0, cloudArcAuthToken, null, true, "DEC_EA09");
		}
		catch(JSONException e){
			LOGGER.log(Level.SEVERE, "KMS:::JSONException while fetching key and iv from response json:::", e);
			throw new EARException(e, EARErrorCode.AKM01);
		}
		catch(InterruptedException e){
			LOGGER.log(Level.SEVERE, "KMS:::InterruptedException while fetching key and iv:::", e);
			throw new EARException(e, EARErrorCode.AKM17);
		}
		SecretKeySpec keySpec = (SecretKeySpec) keyiv.get("key");
		byte[] key = keySpec.getEncoded();
		SecretKeySpec hmacKeySpec = new SecretKeySpec(key, "HmacSHA256");
		// MessageDigest.isEqual compares the UTF-8 bytes of both hash strings without returning at
		// the first difference; the null check short-circuits before any hash is computed.
		return hashedSignature != null && MessageDigest.isEqual(EncryptUtil.getHash(plainText, hmacKeySpec).getBytes(StandardCharsets.UTF_8), hashedSignature.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Exposes the raw key and iv for a key token under ENC_EA09, converting the SecretKeySpec and
	 * IvParameterSpec from the cache into byte arrays under "key" and "iv". The caller's operation
	 * value is passed through unchanged.
	 */
	@Override
	public JSONObject getAESKey(String keyToken, int operation, String cloudArcAuthToken) throws JSONException, EARException {
		if (cloudArcAuthToken == null) {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
			throw new EARException(EARErrorCode.AZA01);
		}
		if (EARInternalConfiguration.isRestrictedApi(cloudArcAuthToken, "ENC_EA09")) {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Restricted API:::");
			throw new EARException(EARErrorCode.AED10);
		}
		JSONObject keyIvSpec;
		try{
			// Unlike the cipher paths, the lookup goes straight to KeyManagementCache with no kms
			// id.
			keyIvSpec = KeyManagementCache.getKeyIv(keyToken, operation, cloudArcAuthToken, null, true, "ENC_EA09");
		}
		catch(JSONException e){
			LOGGER.log(Level.SEVERE, "KMS:::JSONException while fetching key and iv from response json:::", e);
			throw new EARException(e, EARErrorCode.AKM01);
		}
		catch(InterruptedException e){
			LOGGER.log(Level.SEVERE, "KMS:::InterruptedException while fetching key and iv:::", e);
			throw new EARException(e, EARErrorCode.AKM17);
		}
		// Both casts assume the cache result holds a SecretKeySpec under "key" and an
		// IvParameterSpec under "iv".
		byte[] key = ((SecretKeySpec) keyIvSpec.get("key")).getEncoded();
		byte[] iv = ((IvParameterSpec) keyIvSpec.get("iv")).getIV();
		JSONObject keyIv = new JSONObject();
		keyIv.put("key", key);
		keyIv.put("iv", iv);
		return keyIv;
	}

	/**
	 * zaadId version: key material comes from KeyManagementCache.getKMSDEK under ENC_EA10, with no
	 * kms id and the searchable flag true.
	 */
	@Override
	public JSONObject getAESKey(long zaadId, int operation, String cloudArcAuthToken) throws JSONException, EARException {
		if (cloudArcAuthToken == null) {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
			throw new EARException(EARErrorCode.AZA01);
		}
		if (EARInternalConfiguration.isRestrictedApi(cloudArcAuthToken, "ENC_EA10")) {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Restricted API:::");
			throw new EARException(EARErrorCode.AED10);
		}
		JSONObject keyIvSpec;
		try{
			keyIvSpec = KeyManagementCache.getKMSDEK(zaadId, operation, cloudArcAuthToken, null, true, "ENC_EA10");
		}
		catch(JSONException e){
			LOGGER.log(Level.SEVERE, "KMS:::JSONException while fetching key and iv from response json:::", e);
			throw new EARException(e, EARErrorCode.AKM01);
		}
		catch(InterruptedException e){
			LOGGER.log(Level.SEVERE, "KMS:::InterruptedException while fetching key and iv:::", e);
			throw new EARException(e, EARErrorCode.AKM17);
		}
		// Converted to plain byte arrays, as in the key-token version; no kms id is returned here.
		byte[] key = ((SecretKeySpec) keyIvSpec.get("key")).getEncoded();
		byte[] iv = ((IvParameterSpec) keyIvSpec.get("iv")).getIV();
		JSONObject keyIv = new JSONObject();
		keyIv.put("key", key);
		keyIv.put("iv", iv);
		return keyIv;
	}

	/**
	 * Looks up a zaadId key either by the given kms id or, when none is given, the current one,
	 * under ENC_EA11 with the searchable flag false. The result also carries the kms id, so a
	 * caller that passed null learns which key it got.
	 */
	@Override
	public JSONObject getAESKey(long zaadId, String kmsId, String cloudArcAuthToken) throws JSONException, EARException {
		if (cloudArcAuthToken == null) {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
			throw new EARException(EARErrorCode.AZA01);
		}
		if (EARInternalConfiguration.isRestrictedApi(cloudArcAuthToken, "ENC_EA11")) {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Restricted API:::");
			throw new EARException(EARErrorCode.AED10);
		}
		// Without a kmsId the current key is fetched for encryption, otherwise the given one for decryption
		int operation = 0;
		if (kmsId == null) {
			operation = Cipher.ENCRYPT_MODE;
		}
		JSONObject keyIvSpec;
		try{
			// The searchable flag is false here, unlike the other two getAESKey overloads.
			keyIvSpec = KeyManagementCache.getKMSDEK(zaadId, operation, cloudArcAuthToken, kmsId, false, "ENC_EA11");
		}
		catch(JSONException e){
			LOGGER.log(Level.SEVERE, "KMS:::JSONException while fetching key and iv from response json:::", e);
			throw new EARException(e, EARErrorCode.AKM01);
		}
		catch(InterruptedException e){
			LOGGER.log(Level.SEVERE, "KMS:::InterruptedException while fetching key and iv:::", e);
			throw new EARException(e, EARErrorCode.AKM17);
		}
		byte[] key = ((SecretKeySpec) keyIvSpec.get("key")).getEncoded();
		byte[] iv = ((IvParameterSpec) keyIvSpec.get("iv")).getIV();
		// Prefers the kms id from the lookup result and falls back to the one passed in. With null
		// passed and no kms_id in the result, "kms_id" is put as null, which org.json's put treats
		// as removing the key.
		kmsId = keyIvSpec.has("kms_id") ? keyIvSpec.getString("kms_id") : kmsId;
		JSONObject keyIv = new JSONObject();
		keyIv.put("key", key);
		keyIv.put("iv", iv);
		keyIv.put("kms_id", kmsId);
		return keyIv;
	}

	/**
	 * Deprecated check that only rejects a null token and then delegates to
	 * KeyManagementCache.isKeyTokenPresent; no restricted-API check runs here.
	 */
	@Override
	@Deprecated
	public boolean isKeyTokenValid(String keyToken, String cloudArcAuthToken) throws JSONException, EARException {
		if (cloudArcAuthToken == null) {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
			throw new EARException(EARErrorCode.AZA01);
		}
		return KeyManagementCache.isKeyTokenPresent(keyToken, cloudArcAuthToken);
	}

	/**
	 * Encrypts with a shared key owned by the named service, using the common refresh token from
	 * configuration instead of a caller token. A null or empty service name gives AED05 and is
	 * checked first; then comes the restriction check, then empty plaintext gives AED03. Output
	 * formats match encrypt: bare hex CBC when searchable, zkms1 GCM otherwise.
	 */
	@Override
	public String encryptWithCommonKey(String keyToken, String keyOwnerIAMServiceName, String plainText, boolean isSearchable) throws EARException {
		if (keyOwnerIAMServiceName != null && !keyOwnerIAMServiceName.isEmpty()) {
			// The token is read from configuration and used only for the custom log's zaaid; the
			// cipher request below passes null in its place.
			String cloudArcAuthToken = EARInternalConfiguration.getKMSCommonRefreshToken();
			String sourceId=isSearchable?"ENC_CK01":"ENC_CK02";
			// The restriction lookup receives "-1" as its token argument rather than the common
			// token.
			if (EARInternalConfiguration.isRestrictedApi("-1", sourceId)) {
				LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Restricted API:::");
				throw new EARException(EARErrorCode.AED10);
			}
			if (plainText != null && !plainText.isEmpty()) {
				JSONObject keyFetchType = new JSONObject();
				if(isSearchable){
					LOGGER.log(Level.FINE, ":::EncryptAgent Common:::Encrypt request received:::{0}", new Object[] { keyToken });
					// The IV argument is null, so searchable common-key text, like other
					// searchable text, carries no IV.
					JSONObject cipherObj = CipherHandler.generateCommonKeyCipher(keyToken, keyOwnerIAMServiceName, Cipher.ENCRYPT_MODE, null, "AES/CBC/PKCS5Padding", keyFetchType, null, isSearchable, sourceId);
					Cipher cipher = (Cipher) cipherObj.get("cipher");
					LOGGER.log(Level.FINE, ":::EncryptAgent Common:::Cipher obtained:::Performing Encryption::::");
					
					byte[] encryptedBytes=null;
					try{
						encryptedBytes = EncryptUtil.encryptBytes(cipher, plainText.getBytes(StandardCharsets.UTF_8),plainText.getBytes(StandardCharsets.UTF_8).length);
					}
					catch(EARException e){
						switch(e.getError()){
							// The log identifies the key as "keyToken/serviceName", and the zaaid
							// is derived from the common token, not from a caller.
							case AED02:  EARCustomLog.log("EARAgent:::BadPaddingException during Encryption::::", keyToken + "/" + keyOwnerIAMServiceName, EARInternalConfiguration.getZaaid(cloudArcAuthToken),keyFetchType.getInt("key_fetch_type") , null);  
										 throw new EARException(EARErrorCode.AED02); 
							default : 	 throw e;
						}
					}
					LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypted Successfully:::Returning CipherText:::");
					String encryptedData = BASE16_ENCODE(encryptedBytes);
					return encryptedData;
				}
				else{
					LOGGER.log(Level.FINE, ":::EncryptAgent Common:::Encrypt request received:::{0}", new Object[] { keyToken });
					byte[] ivBytes = RandomGenerator.getAESGCMIV();
					// The literal "ENC_CK02" equals sourceId on this branch, since isSearchable is
					// false here.
					JSONObject cipherObj = CipherHandler.generateCommonKeyCipher(keyToken, keyOwnerIAMServiceName, Cipher.ENCRYPT_MODE, ivBytes, "AES/GCM/NoPadding", keyFetchType, null, isSearchable, "ENC_CK02");
					Cipher cipher = (Cipher) cipherObj.get("cipher");
					String kmsId = cipherObj.getString("kms_id");
					String kmsIdLength = String.format("%02d", kmsId.length());
					LOGGER.log(Level.FINE, ":::EncryptAgent Common:::Cipher obtained:::Performing Encryption::::");

					byte[] encryptedBytes=null;
					try{
						encryptedBytes = EncryptUtil.encryptBytes(cipher, plainText.getBytes(StandardCharsets.UTF_8),plainText.getBytes(StandardCharsets.UTF_8).length);
					}
					catch(EARException e){
						switch(e.getError()){
							case AED02:  EARCustomLog.log("EARAgent:::BadPaddingException during Encryption::::", keyToken + "/" + keyOwnerIAMServiceName, EARInternalConfiguration.getZaaid(cloudArcAuthToken),keyFetchType.getInt("key_fetch_type") , null);  
										 throw new EARException(EARErrorCode.AED02); 
							default : 	 throw e;
						}
					}
					LOGGER.log(Level.FINE, ":::EncryptAgent Common:::Encrypted Successfully:::Returning CipherText:::");
					// Same zkms1 layout as encrypt, so decryptWithCommonKey can parse it.
					String encryptedData = "zkms1" + kmsIdLength + kmsId + BASE16_ENCODE(ivBytes) + BASE16_ENCODE(encryptedBytes);
					return encryptedData;
				}
			} else {
				LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Plain text given is NULL/Empty String:::{0}", plainText);
				throw new EARException(EARErrorCode.AED03);
			}
		} else {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::KeyOwner IAM Service name given is NULL/Empty String:::{0}", keyOwnerIAMServiceName);
			throw new EARException(EARErrorCode.AED05);
		}
	}

	/**
	 * Decrypts text from encryptWithCommonKey with the same prefix parsing and three-way mode
	 * choice as decrypt. It uses the common refresh token and source ids DEC_CK01/DEC_CK02,
	 * checked against "-1".
	 */
	@Override
	public String decryptWithCommonKey(String keyToken, String keyOwnerIAMServiceName, String cipherText, boolean isSearchable) throws EARException {
		if (keyOwnerIAMServiceName != null && !keyOwnerIAMServiceName.isEmpty()) {
			String cloudArcAuthToken = EARInternalConfiguration.getKMSCommonRefreshToken();
			String kmsId = null;
			boolean prefix= false;
			// The header overrides the caller's isSearchable, as in the other decrypts.
			if (!cipherText.isEmpty() && cipherText.substring(0, 4).equals("zkms")) {
				isSearchable = cipherText.charAt(4) == '0';
				int kmsIdLength = Integer.parseInt(cipherText.substring(5, 7));
				kmsId = cipherText.substring(7, 7 + kmsIdLength);
				cipherText = cipherText.substring(7 + kmsIdLength);
				prefix=true;
			}
			JSONObject keyFetchType = new JSONObject();
			String sourceId=isSearchable?"DEC_CK01":"DEC_CK02";
			if (EARInternalConfiguration.isRestrictedApi("-1", sourceId)) {
				LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Restricted API:::");
				throw new EARException(EARErrorCode.AED10);
			}
			// Searchable common-key text: CBC with no IV argument and the kms id from a zkms0
			// header if present.
			if (isSearchable) {
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypt request received:::{0}", new Object[] { keyToken });
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Generating Cipher for Decrypt Request:::");
				JSONObject cipherObj = CipherHandler.generateCommonKeyCipher(keyToken, keyOwnerIAMServiceName, 0, null, "AES/CBC/PKCS5Padding", keyFetchType, kmsId, isSearchable, sourceId);
				Cipher cipher = (Cipher) cipherObj.get("cipher");
				byte[] decryptedBytes=null;
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
				try{
					decryptedBytes = EncryptUtil.encryptBytes(cipher, BASE16_DECODE(cipherText),BASE16_DECODE(cipherText).length);
				}
				catch(EARException e){
					switch(e.getError()){
						case AED02:  EARCustomLog.log("EARAgent:::BadPaddingException during Decryption::::", keyToken + "/" + keyOwnerIAMServiceName, EARInternalConfiguration.getZaaid(cloudArcAuthToken),keyFetchType.getInt("key_fetch_type") , null);  
									 throw new EARException(EARErrorCode.AED02); 
						default : 	 throw e;
					}
				}
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
				return new String(decryptedBytes,StandardCharsets.UTF_8);
			}
			else if(prefix && !isSearchable){
				// GCM layout: a 24-character hex IV, then at least one cipher character; otherwise
				// AED04.
				if(cipherText.length() > 24){
					LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypt request received:::{0}", new Object[] { keyToken });
					LOGGER.log(Level.FINE, ":::EncryptAgent:::Generating Cipher for Decrypt Request:::");
					JSONObject cipherObj = CipherHandler.generateCommonKeyCipher(keyToken, keyOwnerIAMServiceName, 0, BASE16_DECODE(cipherText.substring(0, 24)), "AES/GCM/NoPadding", keyFetchType, kmsId, isSearchable, sourceId);
					Cipher cipher = (Cipher) cipherObj.get("cipher");
					byte[] decryptedBytes=null;
					LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
					try{
						decryptedBytes = EncryptUtil.encryptBytes(cipher, BASE16_DECODE(cipherText.substring(24)),BASE16_DECODE(cipherText.substring(24)).length);
					}
					catch(EARException e){
						switch(e.getError()){
							case AED02:  EARCustomLog.log("EARAgent:::BadPaddingException during Decryption::::", keyToken + "/" + keyOwnerIAMServiceName, EARInternalConfiguration.getZaaid(cloudArcAuthToken),keyFetchType.getInt("key_fetch_type") , null);  
										 throw new EARException(EARErrorCode.AED02); 
							default : 	 throw e;
						}
					}
					LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
					return new String(decryptedBytes,StandardCharsets.UTF_8);
				}
				else{
					LOGGER.log(Level.SEVERE, ":::EncryptAgent:::CipherText doesnot contain IV:::");
					throw new EARException(EARErrorCode.AED04);
				}
			} else{
				// Headerless non-searchable text: a 32-character hex CBC IV, then the cipher
				// bytes.
				if(cipherText.length() > 32){
					LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypt request received:::{0}", new Object[] { keyToken });
					LOGGER.log(Level.FINE, ":::EncryptAgent:::Generating Cipher for Decrypt Request:::");
					JSONObject cipherObj = CipherHandler.generateCommonKeyCipher(keyToken, keyOwnerIAMServiceName, 0, BASE16_DECODE(cipherText.substring(0, 32)), "AES/CBC/PKCS5Padding", keyFetchType, kmsId, isSearchable, sourceId);
					Cipher cipher = (Cipher) cipherObj.get("cipher");
					byte[] decryptedBytes=null;
					LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
					try{
						decryptedBytes = EncryptUtil.encryptBytes(cipher, BASE16_DECODE(cipherText.substring(32)),BASE16_DECODE(cipherText.substring(32)).length);
					}
					catch(EARException e){
						switch(e.getError()){
							case AED02:  EARCustomLog.log("EARAgent:::BadPaddingException during Decryption::::", keyToken + "/" + keyOwnerIAMServiceName, EARInternalConfiguration.getZaaid(cloudArcAuthToken),keyFetchType.getInt("key_fetch_type") , null);  
										 throw new EARException(EARErrorCode.AED02); 
							default : 	 throw e;
						}
					}
					LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
					return new String(decryptedBytes,StandardCharsets.UTF_8);
				}
				else{
					LOGGER.log(Level.SEVERE, ":::EncryptAgent:::CipherText doesnot contain IV:::");
					throw new EARException(EARErrorCode.AED04);
				}
			}
		} else {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::KeyOwner IAM Service name given is NULL/Empty String:::{0}", keyOwnerIAMServiceName);
			throw new EARException(EARErrorCode.AED05);
		}
	}

	/**
	 * Deprecated three-argument encrypt: always GCM under ENC_EA08 and always zkms1 output. The
	 * plaintext is not validated here, and errors from encryptBytes, AED02 included, propagate
	 * unchanged without custom logging.
	 */
	@Override
	@Deprecated
	public String encrypt(String keyToken, String plainText, String cloudArcAuthToken) throws EARException {
		if (cloudArcAuthToken == null) {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
			throw new EARException(EARErrorCode.AZA01);
		}
		if (EARInternalConfiguration.isRestrictedApi(cloudArcAuthToken, "ENC_EA08")) {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Restricted API:::");
			throw new EARException(EARErrorCode.AED10);
		}
		JSONObject keyFetchType = new JSONObject();
		LOGGER.log(Level.INFO, ":::EncryptAgent:::Encrypt request received for keyToken:::{0}", new Object[] { keyToken });
		LOGGER.log(Level.FINE, ":::EncryptAgent:::Generating Cipher For Encrypt Request:::");
		byte[] ivBytes = RandomGenerator.getAESGCMIV();
		// Random IV and GCM, with the searchable flag fixed to false.
		JSONObject cipherObj = CipherHandler.generateCipher(keyToken, Cipher.ENCRYPT_MODE, cloudArcAuthToken, ivBytes, "AES/GCM/NoPadding", keyFetchType,null,false,"ENC_EA08");
		Cipher cipher = (Cipher) cipherObj.get("cipher");
		String kmsId = cipherObj.getString("kms_id");
		String kmsIdLength = String.format("%02d", kmsId.length());
		byte[] encryptedBytes = null;
		LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Encryption::::");

		encryptedBytes = EncryptUtil.encryptBytes(cipher, plainText.getBytes(StandardCharsets.UTF_8),plainText.getBytes(StandardCharsets.UTF_8).length);
		LOGGER.log(Level.INFO, ":::EncryptAgent:::Encrypted Successfully:::Returning CipherText:::");
		// Same zkms1 string as the newer encrypt, so either decrypt can read it.
		return "zkms1" + kmsIdLength + kmsId + BASE16_ENCODE(ivBytes) + BASE16_ENCODE(encryptedBytes);
	}

	/**
	 * Deprecated decrypt that accepts three layouts, tested in order: zkms1 GCM, then a hex
	 * IV_PREFIX marker followed by a 16-byte CBC IV, and otherwise AES/CTR with no IV taken from
	 * the text. Source id DEC_EA08 is used for all three.
	 */
	@Override
	@Deprecated
	public String decrypt(String keyToken, String cipherText, String cloudArcAuthToken) throws EARException {
		if (cloudArcAuthToken == null) {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
			throw new EARException(EARErrorCode.AZA01);
		}
		if (EARInternalConfiguration.isRestrictedApi(cloudArcAuthToken, "DEC_EA08")) {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Restricted API:::");
			throw new EARException(EARErrorCode.AED10);
		}
		JSONObject keyFetchType = new JSONObject();
		LOGGER.log(Level.INFO, ":::EncryptAgent:::Decrypt request received for keyToken:::{0}", new Object[] { keyToken });
		LOGGER.log(Level.FINE, ":::EncryptAgent:::Generating Cipher for Decrypt Request:::");
		String kmsId = null;
		// Parses the zkms1 header as the newer decrypt does; the IV is the next 24 hex characters
		// and the rest is cipher output.
		if (cipherText.substring(0, 5).equals("zkms1")) {
			int kmsIdLength = Integer.parseInt(cipherText.substring(5, 7));
			kmsId = cipherText.substring(7, 7 + kmsIdLength);
			cipherText = cipherText.substring(7 + kmsIdLength);

			JSONObject cipherObj = CipherHandler.generateCipher(keyToken, 0, cloudArcAuthToken, BASE16_DECODE(cipherText.substring(0, 24)), "AES/GCM/NoPadding", keyFetchType, kmsId, false, "DEC_EA08");
			Cipher cipher = (Cipher) cipherObj.get("cipher");
			byte[] decryptedBytes = null;
			LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
			decryptedBytes = EncryptUtil.encryptBytes(cipher, BASE16_DECODE(cipherText.substring(24)),BASE16_DECODE(cipherText.substring(24)).length);
			LOGGER.log(Level.INFO, ":::EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
			return new String(decryptedBytes,StandardCharsets.UTF_8);
		} else if (cipherText.substring(0, 16).equals(BASE16_ENCODE(AgentConstants.IV_PREFIX))) {
			JSONObject cipherObj = CipherHandler.generateCipher(keyToken, 0, cloudArcAuthToken, BASE16_DECODE(cipherText.substring(16, 48)), "AES/CBC/PKCS5Padding", keyFetchType, kmsId, false, "DEC_EA08");
			Cipher cipher = (Cipher) cipherObj.get("cipher");
			byte[] decryptedBytes = null;
			LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
			decryptedBytes = EncryptUtil.encryptBytes(cipher, BASE16_DECODE(cipherText.substring(48)),BASE16_DECODE(cipherText.substring(48)).length);
			LOGGER.log(Level.INFO, ":::EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
			return new String(decryptedBytes,StandardCharsets.UTF_8);
		} else {
			// Fallback: the whole string is hex cipher output for AES/CTR/NoPadding, and no IV
			// argument is passed to generateCipher.
			JSONObject cipherObj = CipherHandler.generateCipher(keyToken, 0, cloudArcAuthToken, "AES/CTR/NoPadding",keyFetchType, kmsId, false, "DEC_EA08");
			Cipher cipher = (Cipher) cipherObj.get("cipher");
			byte[] decryptedBytes = null;
			LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
			// The full decoded text is run through the CTR cipher, since no header or IV was split
			// off.
			decryptedBytes = EncryptUtil.encryptBytes(cipher, BASE16_DECODE(cipherText),BASE16_DECODE(cipherText).length);
			LOGGER.log(Level.INFO, ":::EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
			return new String(decryptedBytes,StandardCharsets.UTF_8);

		}
	}
}
