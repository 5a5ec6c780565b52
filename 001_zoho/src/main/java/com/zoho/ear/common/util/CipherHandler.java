package com.zoho.ear.common.util;

import com.zoho.ear.agent.kmsagent.util.KMSAgentKeyManagementCache;
import com.zoho.ear.agent.util.KeyManagementCache;
import com.zoho.ear.common.util.EARException.EARErrorCode;
import com.zoho.ear.encryptagent.module.ModuleKeyObject;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * $ CipherHandler class responsible for generating a cipher using the key and iv that are fetched from the KMS by using an encryption token
 *
 */
public class CipherHandler {
	/**
	 * Shared by every overload. Success is logged at FINE, and failures are logged at SEVERE
	 * before the EARException is thrown.
	 */
	static final Logger LOGGER = Logger.getLogger(CipherHandler.class.getName());

	/**
	 * Return Json object contains Cipher for the key and iv that fetched for the given token and type. 
	 * @param keytoken represents encryption token.
	 * @param type represents type of access (1 = ENCRYPT, 0 = DECRYPT)
	 * @param refreshToken refresh token value.
	 * @param scope cipher algorithm.
	 * @param keyFetchType receives the key fetch type.
	 * @param kmsId KMS ID value.
	 * @param purpose source id passed on to the key cache.
	 * @return Json object containing the cipher
	 * @throws EARException 
	 */
	public static JSONObject generateCipher(String keytoken,int type ,String refreshToken,String scope,JSONObject  keyFetchType,String kmsId, boolean isSearchable,String purpose) throws EARException{
		// Passing null as the String orgId routes to the token-only lookup with the fetched iv.
		return generateCipher(keytoken, null, type, refreshToken, null, scope, keyFetchType, kmsId, isSearchable, purpose);
	}
	
	/**
	 * Return Json object contains Cipher for the key and iv that fetched for the given token and type. 
	 * @param keytoken represents encryption token.
	 * @param type represents type of access (1 = ENCRYPT, 0 = DECRYPT)
	 * @param refreshToken refresh token value.
	 * @param iv initialization vector; the fetched iv is used when null.
	 * @param scope cipher algorithm.
	 * @param keyFetchType receives the key fetch type.
	 * @param kmsId KMS ID value.
	 * @param purpose source id passed on to the key cache.
	 * @return Json object containing the cipher
	 * @throws EARException 
	 */
	public static JSONObject generateCipher(String keytoken,int type ,String refreshToken,byte[] iv,String scope,JSONObject  keyFetchType,String kmsId, boolean isSearchable,String purpose) throws EARException{
		// Routes to the token-only lookup in the same way, but with the caller's iv.
		return generateCipher(keytoken, null, type, refreshToken, iv, scope, keyFetchType, kmsId, isSearchable, purpose);
	}
	/**
	 * Return Json object contains Cipher for the key and iv that fetched for the given organization and type. 
	 * @param orgId represents id of the organization
	 * @param type represents type of access (1 = ENCRYPT, 0 = DECRYPT)
	 * @param refreshToken refresh token value.
	 * @param scope cipher algorithm.
	 * @param keyFetchType receives the key fetch type.
	 * @param kmsId KMS ID value.
	 * @param purpose source id passed on to the key cache.
	 * @return Json object containing the cipher
	 * @throws EARException 
	 */
	public static JSONObject generateCipher(long orgId, int type ,String refreshToken,String scope,JSONObject  keyFetchType,String kmsId, boolean isSearchable,String purpose) throws EARException
	{
		// Delegates with a null iv, so the iv fetched with the key is used.
		return generateCipher(orgId, type, refreshToken, null, scope, keyFetchType, kmsId, isSearchable,purpose);
	}
	/**
	 * Return Json object contains Cipher for the key and iv that fetched for the given token and type. 
	 * @param keytoken represents encryption token.
	 * @param orgId represents id of the organization
	 * @param type represents type of access (1 = ENCRYPT, 0 = DECRYPT)
	 * @param refreshToken refresh token value.
	 * @param scope cipher algorithm.
	 * @param keyFetchType receives the key fetch type.
	 * @param kmsId KMS ID value.
	 * @param purpose source id passed on to the key cache.
	 * @return Json object containing the cipher
	 * @throws EARException 
	 */
	public static JSONObject generateCipher(String keytoken, long orgId, int type, String refreshToken,String scope,JSONObject  keyFetchType,String kmsId, boolean isSearchable,String purpose) throws EARException
	{
		// Delegates to the getCEK overload, passing orgId as leader and a null iv.
		return generateCipher(keytoken, orgId, type, refreshToken, null, scope, keyFetchType, kmsId, isSearchable,purpose);
	}
	/**
	 * Return Json object contains Cipher For the key and iv that fetched for given organization and type.
	 * @param orgId represents id of the organization
	 * @param type represents type of access (1 = ENCRYPT, 0 = DECRYPT)
	 * @param refreshToken refresh token value.
	 * @param iv initialization vector; the fetched iv is used when null.
	 * @param scope cipher algorithm.
	 * @param keyFetchType receives the key fetch type.
	 * @param kmsId KMS ID value.
	 * @param purpose source id passed on to the key cache.
	 * @return Json object containing the cipher.
	 * @throws EARException 
	 */
	public static JSONObject generateCipher(long orgId, int type, String refreshToken,  byte[] iv,String scope,JSONObject  keyFetchType,String kmsId, boolean isSearchable,String purpose) throws EARException
	{
		SecretKeySpec key = null;
		IvParameterSpec ivSpec = null;
		Cipher cipher = null;
		JSONObject keyIv = new JSONObject();
		try
		{
			// getKMSDEK returns the key and iv as ready-made SecretKeySpec and IvParameterSpec
			// objects. A missing entry raises JSONException, which is reported as AKM01.
			keyIv = KeyManagementCache.getKMSDEK(orgId, type, refreshToken, kmsId, isSearchable,purpose);
			key = (SecretKeySpec) keyIv.get("key");
			// A caller-supplied iv takes precedence over the one fetched with the key.
			if(iv!=null)
			{
				ivSpec = new IvParameterSpec(iv);
			}
			else
			{
				ivSpec = (IvParameterSpec) keyIv.get("iv");
			}
			// keyFetchType is an output parameter filled in place. It must be non-null whenever
			// the response carries key_fetch_type.
			if(keyIv.has("key_fetch_type"))
			{
				keyFetchType.put("key_fetch_type", keyIv.getInt("key_fetch_type"));
			}
		}
		catch (JSONException e) 
		{
			LOGGER.log(Level.SEVERE,"KMS:::JSONException while fetching key and iv from response json:::",e);
			// A missing or mistyped field in the key response ends as AKM01. An interrupted fetch
			// ends as AKM17.
			throw new EARException(e, EARErrorCode.AKM01);
		} catch (InterruptedException e) {
			LOGGER.log(Level.SEVERE,"KMS:::InterruptedException while fetching key and iv:::",e);
			throw new EARException(e, EARErrorCode.AKM17);
		}
		// Only type 1 (encrypt) and type 0 (decrypt) build a cipher here. Any other type leaves
		// cipher null and ends in ACP05 below.
		if(type == 1)
		{
			cipher = EncryptUtil.getCipherInstance(key, ivSpec, type, scope);
		}
		else if(type == 0)
		{
			cipher = EncryptUtil.getCipherInstance(key, ivSpec, 0, scope);
		}
		JSONObject cipherObj = new JSONObject();
		if(cipher!=null)
		{
			cipherObj.put("cipher", cipher);
			LOGGER.log(Level.FINE,"::::Cipher has been Successfully Generated:::");
			// kms_id is copied only for encryption. Decryption results carry the cipher alone.
			if(type==1 && keyIv.has("kms_id"))
			{
				cipherObj.put("kms_id", keyIv.get("kms_id"));
			}
		}
	    else
	    {
	    	LOGGER.log(Level.SEVERE,"::::Cipher is null:::");
	    	throw new EARException(EARErrorCode.ACP05);
	    }
		return cipherObj;
	}
	  
	/**
	 * Return Json object contains Cipher For the key and iv that fetched for given organization and type.
	 * @param keytoken represents encryption token.
	 * @param orgId represents id of the organization; the token key is used when null.
	 * @param type represents type of access (1 = ENCRYPT, 0 or 2 = DECRYPT)
	 * @param refreshToken refresh token value.
	 * @param iv initialization vector; the fetched iv is used when null.
	 * @param scope cipher algorithm.
	 * @param keyFetchType receives the key fetch type and keytoken hash.
	 * @param kmsId KMS ID value.
	 * @param purpose source id passed on to the key cache.
	 * @return Json object containing the cipher.
	 * @throws EARException 
	 */
	public static JSONObject generateCipher(String keytoken, String orgId, int type, String refreshToken,  byte[] iv,String scope,JSONObject keyFetchType,String kmsId,String purpose) throws EARException
	{
		return generateCipher(keytoken, orgId, type, refreshToken, iv, scope, keyFetchType, kmsId, false, purpose);
	}

	public static JSONObject generateCipher(String keytoken, String orgId, int type, String refreshToken,  byte[] iv,String scope,JSONObject keyFetchType,String kmsId,boolean isSearchable,String purpose) throws EARException
	{
		SecretKeySpec key = null;
		IvParameterSpec ivSpec = null;
		Cipher cipher = null;
		JSONObject keyIv = new JSONObject();
		try
		{
			// A non-null orgId selects the module key. Otherwise the key is fetched by token
			// alone.
			if(orgId!=null)
			{
				keyIv = KeyManagementCache.getKMSModuleDEK(keytoken, orgId, type, refreshToken,purpose);
				// The module DEK response holds the key and iv as hex strings, which are decoded
				// here into an AES key and IV. The other caches return key objects directly.
				key = new SecretKeySpec(HexConverterUtil.BASE16_DECODE(keyIv.getString("key")), "AES");
				if(iv!=null)
				{
					ivSpec = new IvParameterSpec(iv);
				}
				else
				{
					ivSpec = new IvParameterSpec(HexConverterUtil.BASE16_DECODE(keyIv.getString("iv")));
				}
			}
			else 
			{				
				keyIv = KeyManagementCache.getKeyIv(keytoken, type, refreshToken, kmsId, isSearchable,purpose);
				key = (SecretKeySpec) keyIv.get("key");
				if(iv!=null)
				{
					ivSpec = new IvParameterSpec(iv);
				}
				else
				{
					ivSpec = (IvParameterSpec) keyIv.get("iv");
				}
			}
			if( keyIv.has("key_fetch_type"))
			{
				keyFetchType.put("key_fetch_type",  keyIv.getInt("key_fetch_type"));
			}
			// keytoken_hash is passed back to the caller through keyFetchType, alongside
			// key_fetch_type.
			if( keyIv.has("keytoken_hash")) {
				keyFetchType.put("keytoken_hash", keyIv.getString("keytoken_hash"));
			}
		}
		catch (JSONException e) 
		{
			LOGGER.log(Level.SEVERE,"KMS:::JSONException while fetching key and iv from response json:::",e);
			throw new EARException(e, EARErrorCode.AKM01);
		} catch (InterruptedException e) {
			LOGGER.log(Level.SEVERE,"KMS:::InterruptedException while fetching key and iv:::",e);
			throw new EARException(e, EARErrorCode.AKM17);
		}
		// Unlike the long-orgId overload, type 2 is also accepted and is run as decryption in mode
		// 0.
		if(type == 1)
		{
			cipher = EncryptUtil.getCipherInstance(key, ivSpec, type, scope);
		}
		else if(type == 0 || type == 2)
		{
			cipher = EncryptUtil.getCipherInstance(key, ivSpec, 0, scope);
		}
		JSONObject cipherObj = new JSONObject();
		if(cipher!=null)
		{
			cipherObj.put("cipher", cipher);
			LOGGER.log(Level.FINE,"::::Cipher has been Successfully Generated:::");
			if(type==1 && keyIv.has("kms_id"))
			{
				cipherObj.put("kms_id", keyIv.get("kms_id"));
			}
		}
	    else
	    {
	    	LOGGER.log(Level.SEVERE,"::::Cipher is null:::");
	    	throw new EARException(EARErrorCode.ACP05);
	    }
		return cipherObj;
	}
	
	/**
	 * Return Cipher For the module key and iv that fetched for the given scope id and type.
	 * @param keytoken represents encryption token.
	 * @param scopeId represents id of the scope
	 * @param type represents type of access (1 = ENCRYPT, 0 or 2 = DECRYPT)
	 * @param refreshToken refresh token value.
	 * @param iv initialization vector; the fetched iv is used when null.
	 * @param scope cipher algorithm.
	 * @param keyFetchType receives the key fetch type.
	 * @param purpose source id passed on to the key cache.
	 * @return Cipher Object.
	 * @throws EARException 
	 */
	public static Cipher generateCipher(String keytoken, long scopeId, int type, String refreshToken,  byte[] iv,String scope,JSONObject keyFetchType,String purpose) throws EARException
	{
		SecretKeySpec key = null;
		IvParameterSpec ivSpec = null;
		Cipher cipher = null;
		JSONObject keyIv = new JSONObject();
		try
		{
			// The key and iv come hex-encoded from the module DEK lookup by scopeId.
			keyIv = KeyManagementCache.getKMSModuleDEK(keytoken, scopeId, type, refreshToken,purpose);
			key = new SecretKeySpec(HexConverterUtil.BASE16_DECODE(keyIv.getString("key")), "AES");
			if(iv!=null)
			{
				ivSpec = new IvParameterSpec(iv);
			}
			else
			{
				ivSpec = new IvParameterSpec(HexConverterUtil.BASE16_DECODE(keyIv.getString("iv")));
			}
			if(keyIv.has("key_fetch_type"))
			{
				keyFetchType.put("key_fetch_type",keyIv.getInt("key_fetch_type"));
			}
		}
		catch (JSONException e)
		{
			LOGGER.log(Level.SEVERE,"KMS:::JSONException while fetching key and iv from response json:::",e);
			throw new EARException(e, EARErrorCode.AKM01);
		} catch (InterruptedException e) {
			LOGGER.log(Level.SEVERE,"KMS:::InterruptedException while fetching key and iv:::",e);
			throw new EARException(e, EARErrorCode.AKM17);
		}
		if(type == 1)
		{
			cipher = EncryptUtil.getCipherInstance(key, ivSpec, type, scope);
		}
		else if(type == 0 || type == 2)
		{
			cipher = EncryptUtil.getCipherInstance(key, ivSpec, 0, scope);
		}
		if(cipher!=null)
		{
			LOGGER.log(Level.FINE,"::::Cipher has been Successfully Generated:::");
		}
		else
		{
			LOGGER.log(Level.SEVERE,"::::Cipher is null:::");
			throw new EARException(EARErrorCode.ACP05);
		}
		return cipher;
	}
	
	/**
	 * Return Cipher For given sek and iv
	 * @param sek raw AES key bytes
	 * @param iv initialization vector
	 * @param type represents type of access (1 = ENCRYPT, 0 or 2 = DECRYPT)
	 * @param scope cipher algorithm
	 * @return Cipher Object.
	 * @throws EARException 
	 */
	public static Cipher generateCipher(byte[] sek, byte[] iv, int type,String scope) throws EARException
	{
	    SecretKeySpec key = null;
		IvParameterSpec ivSpec = null;
		Cipher cipher = null;
		// sek and iv must be non-null. SecretKeySpec rejects a null or empty key with
		// IllegalArgumentException.
		key = new SecretKeySpec(sek, "AES");
		ivSpec = new IvParameterSpec(iv);
		
		if(type == 1)
		{
			cipher = EncryptUtil.getCipherInstance(key, ivSpec, type, scope);
		}
		else if(type == 0 || type == 2)
		{
			cipher = EncryptUtil.getCipherInstance(key, ivSpec, 0, scope);
		}
		if(cipher!=null)
		{
			LOGGER.log(Level.FINE,"CSK::::Cipher has been Successfully Generated:::");
		}
		else
		{
			LOGGER.log(Level.SEVERE,"::::Cipher is null:::");
			throw new EARException(EARErrorCode.ACP05);
		}
		return cipher;
	}
	
	/**
	 * Return AES/GCM Cipher For given keyObj and iv
	 * @param keyObj module key holder
	 * @param iv initialization vector
	 * @param type represents type of access (1 = ENCRYPT, 0 = DECRYPT)
	 * @return Cipher Object.
	 * @throws EARException 
	 */
	public static Cipher generateCipher(long scopeId,ModuleKeyObject keyObj,byte[] iv,int type,String scope) throws EARException
	{
		Cipher cipher = null;
		SecretKeySpec key = keyObj.getKey();
		// iv must be non-null; no fetched iv is available on this path.
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		
		if(type == 1)
		{
			// The transformation is always AES/GCM/NoPadding here, whatever scope holds. The key
			// comes from keyObj rather than a KMS fetch.
			cipher = EncryptUtil.getCipherInstance(key, ivSpec, type, "AES/GCM/NoPadding");
		}
		else if(type == 0)
		{
			cipher = EncryptUtil.getCipherInstance(key, ivSpec, 0, "AES/GCM/NoPadding");
		}
		
		if(cipher!=null)
	    {
			return cipher;
	    }
	    else
	    {
	    	LOGGER.log(Level.SEVERE,"::::Cipher is null:::");
	    	throw new EARException(EARErrorCode.ACP05);
	    }
	}

	/**
	 * Return Cipher for the key and iv that fetched from the KMS agent based on the given key and type.
	 * @param keytoken represents encryption token.
     * @param type represents type of access (1 = ENCRYPT, 0 = DECRYPT)
     * @param algorithm cipher algorithm
     * @return Cipher Object.
     * @throws EARException 
     */
	 public static Cipher generateCipher(String keytoken, int type,String algorithm) throws EARException
	 {
			SecretKeySpec key = null;
			IvParameterSpec ivSpec = null;
			Cipher cipher = null;
			JSONObject keyIv =new JSONObject();
			try {	
				// The agent cache supplies both key and iv. This overload cannot override the iv.
				keyIv = KMSAgentKeyManagementCache.getDEK(keytoken,type);
				key = (SecretKeySpec) keyIv.get("key");
				ivSpec = (IvParameterSpec) keyIv.get("iv");
			} catch (JSONException e) {
				LOGGER.log(Level.SEVERE,"KMS Agent:::JSONException while fetching key and iv from Response Json:::",e);
				throw new EARException(e, EARErrorCode.AKM01);
			}
			if(type==1)
			{
				cipher = EncryptUtil.getCipherInstance(key, ivSpec, 1, algorithm);
			}
			else if(type==0)
			{
				cipher = EncryptUtil.getCipherInstance(key, ivSpec, 0, algorithm);
			}
			if(cipher!=null)
			{
				LOGGER.log(Level.FINE,"KMS Agent:::Cipher has been Successfully Generated:::");
			}
			else
		    {
		    	LOGGER.log(Level.SEVERE,"KMS Agent:::Cipher is null:::");
		    	throw new EARException(EARErrorCode.ACP05);
		    }
			return cipher;
		}

	 /**
	  * Description:- 
	  * Return Cipher for the key that fetched from the KMS agent based on the given key and type, with the given iv.
	  * @param keytoken represents encryption token.
	  * @param type represents type of access (1 = ENCRYPT, 0 or 2 = DECRYPT)
	  * @param iv initialization vector
	  * @param algorithm cipher algorithm
	  * @return Cipher Object.
	  * @throws EARException
	  */
	 
	 public static Cipher generateCipher(String keytoken, int type, byte[] iv,String algorithm) throws EARException
	 {
			SecretKeySpec key = null;
			IvParameterSpec ivSpec = null;
			Cipher cipher = null;
			JSONObject keyIv =new JSONObject();
			try {
				keyIv = KMSAgentKeyManagementCache.getDEK(keytoken,type);
				key = (SecretKeySpec) keyIv.get("key");
				// Only the key is taken from the agent response. The caller's iv is always used
				// and must be non-null.
				ivSpec = new IvParameterSpec(iv);
			}
			catch (JSONException e) {
				LOGGER.log(Level.SEVERE,"KMS:::JSONException while fetching key and iv from response json:::",e);
				throw new EARException(e, EARErrorCode.AKM01);
			}
			if(type==1)
			{
				cipher = EncryptUtil.getCipherInstance(key, ivSpec, 1, algorithm);
			}
			else if(type==0 || type == 2)
			{
				cipher = EncryptUtil.getCipherInstance(key, ivSpec, 0, algorithm);
			}
			if(cipher!=null)
			{
				LOGGER.log(Level.FINE,"KMSAgent::::Cipher has been Successfully Generated:::");
			}
			else
		    {
		    	LOGGER.log(Level.SEVERE,"KMSAgent::::Cipher is null:::");
		    	throw new EARException(EARErrorCode.ACP05);
		    }
			return cipher;
		}


	/**
	 * $Description -  Return Json object contains Cipher for the common key and iv that fetched for the given token and type. 
	 * @param keytoken represents encryption token.
	 * @param leader owner of the common key.
	 * @param type type of access (1 = ENCRYPT, 0 or 2 = DECRYPT)
	 * @param iv initialization vector; the fetched iv is used when null.
	 * @param scope cipher algorithm.
	 * @param keyFetchType receives the key fetch type.
	 * @param kmsId KMS ID value.
	 * @param isSearchable searchable flag passed on to the key cache. 
	 * @param purpose source id passed on to the key cache.
	 * @return Json object containing the cipher.
	 * @throws EARException EAR exception.
	 */
	public static JSONObject generateCommonKeyCipher(String keytoken, String leader, int type, byte[] iv,String scope,JSONObject  keyFetchType,String kmsId, boolean isSearchable,String purpose) throws EARException
	{
		SecretKeySpec key = null;
		IvParameterSpec ivSpec = null;
		Cipher cipher = null;
		JSONObject keyIv = new JSONObject();
		try
		{
			// The common key is looked up by keytoken and leader, and no refresh token is
			// involved.
			keyIv = KeyManagementCache.getCommonKey(keytoken,leader, type, kmsId, isSearchable,purpose);
			key = (SecretKeySpec) keyIv.get("key");
			if(iv!=null)
			{
				ivSpec = new IvParameterSpec(iv);
			}
			else
			{
				ivSpec = (IvParameterSpec) keyIv.get("iv");
			}
			if(keyIv.has("key_fetch_type"))
			{
				keyFetchType.put("key_fetch_type", keyIv.getInt("key_fetch_type"));
			}
		}
		catch (JSONException e) {
			LOGGER.log(Level.SEVERE,"KMS:::JSONException while fetching key and iv from response json:::",e);
			throw new EARException(e, EARErrorCode.AKM01);
		} catch (InterruptedException e) {
			LOGGER.log(Level.SEVERE,"KMS:::InterruptedException while fetching key and iv:::",e);
			throw new EARException(e, EARErrorCode.AKM17);
		}
		if(type == 1)
		{
			cipher = EncryptUtil.getCipherInstance(key, ivSpec, type, scope);
		}
		else if(type == 0 || type == 2)
		{
			cipher = EncryptUtil.getCipherInstance(key, ivSpec, 0, scope);
		}
		JSONObject cipherObj =new JSONObject();
		if(cipher!=null)
		{
			cipherObj.put("cipher", cipher);
			LOGGER.log(Level.FINE,"::::Cipher has been Successfully Generated:::");
			if(type==1 && keyIv.has("kms_id"))
			{
				cipherObj.put("kms_id", keyIv.get("kms_id"));
			}
		}
	    else
	    {
	    	LOGGER.log(Level.SEVERE,"::::Cipher is null:::");
	    	throw new EARException(EARErrorCode.ACP05);
	    }
		return cipherObj;
	}

	/**
	 * $Description -  Return Json object contains Cipher for the key and iv that fetched for the given token and type. 
     * @param keytoken represents encryption token.
     * @param leader represents id of the organization.
     * @param type type of access (1 = ENCRYPT, 0 = DECRYPT)
     * @param refreshToken refresh token value.
     * @param iv initialization vector; the fetched iv is used when null.
     * @param scope cipher algorithm.
     * @param keyFetchType receives the key fetch type.
     * @param kmsId KMS ID value.
     * @param isSearchable searchable flag passed on to the key cache. 
     * @param purpose source id passed on to the key cache.
     * @return Json object containing the cipher.
     * @throws EARException EAR exception.
     */
	public static JSONObject generateCipher(String keytoken, long leader, int type, String refreshToken,byte[] iv,String scope,JSONObject  keyFetchType,String kmsId, boolean isSearchable,String purpose) throws EARException
	{
		SecretKeySpec key = null;
		IvParameterSpec ivSpec = null;
		Cipher cipher = null;
		JSONObject keyIv = new JSONObject();
		
		try
		{
			// getCEK looks the key up by keytoken and leader.
			keyIv = KeyManagementCache.getCEK(keytoken, leader, type, refreshToken, kmsId, isSearchable,purpose);
			key = (SecretKeySpec) keyIv.get("key");
			if(iv!=null)
			{
				ivSpec = new IvParameterSpec(iv);
			}
			else
			{
				ivSpec = (IvParameterSpec) keyIv.get("iv");
			}
			if(keyIv.has("key_fetch_type")){
				keyFetchType.put("key_fetch_type", keyIv.getInt("key_fetch_type"));
			}
		}
		catch (JSONException e)
		{
			LOGGER.log(Level.SEVERE,"KMS:::JSONException while fetching key and iv from response json:::");
	        throw new EARException(e, EARErrorCode.AKM01);
		} catch (InterruptedException e) {
			LOGGER.log(Level.SEVERE,"KMS:::InterruptedException while fetching key and iv:::",e);
			throw new EARException(e, EARErrorCode.AKM17);
		}
		
		// Only types 1 and 0 are accepted here; type 2 ends in ACP05.
		if(type == 1)
		{
			cipher = EncryptUtil.getCipherInstance(key, ivSpec, type, scope);
		}
		else if(type == 0)
		{
			cipher = EncryptUtil.getCipherInstance(key, ivSpec, 0, scope);
		}
		JSONObject cipherObj = new JSONObject();
		if(cipher!=null)
		{
			cipherObj.put("cipher", cipher);
			LOGGER.log(Level.FINE,"::::Cipher has been Successfully Generated:::");
			if(type==1 && keyIv.has("kms_id"))
			{
				cipherObj.put("kms_id", keyIv.get("kms_id"));
			}
		}
	    else
	    {
	    	LOGGER.log(Level.SEVERE,"::::Cipher is null:::");
	    	throw new EARException(EARErrorCode.ACP05);
	    }
		
		return cipherObj;
	}

	/**
	 * $Description -  Return Json object contains Cipher for the key and iv that fetched for the given token and type, positioned at the given offset. 
	 * @param keytoken represents encryption token.
	 * @param type type of access (1 = ENCRYPT, 0 = DECRYPT)
	 * @param refreshToken refresh token value.
	 * @param iv initialization vector; the fetched iv is used when null.
	 * @param offset offset value.
	 * @param scope cipher algorithm.
	 * @param keyFetchType receives the key fetch type.
	 * @param kmsId KMS ID value.
	 * @param purpose source id passed on to the key cache.
	 * @return Json object containing the cipher.
	 * @throws EARException EAR exception.
	 */
	public static JSONObject generateCipher(String keytoken,int type ,String refreshToken,byte[] iv,long offset,String scope,JSONObject  keyFetchType,String kmsId, boolean isSearchable,String purpose) throws EARException
	{
		// Passing null as the String orgId routes to the token-only offset lookup. isSearchable is
		// not forwarded, and the result holds only the cipher.
		return generateCipher(keytoken, null, type, refreshToken, iv, offset, scope, keyFetchType, kmsId,purpose);
	}
	
	/**
	 * $Description -  Return Cipher For the key and iv that fetched for given organization and type, positioned at the given offset.
     * @param orgId represents id of the organization
     * @param type type of access (1 = ENCRYPT, 0 = DECRYPT)
     * @param refreshToken refresh token value.
     * @param iv initialization vector; the fetched iv is used when null.
     * @param offset offset value.
     * @param scope cipher algorithm.
     * @param keyFetchType receives the key fetch type.
     * @param kmsId KMS ID value.
     * @param isSearchable searchable flag passed on to the key cache. 
     * @param purpose source id passed on to the key cache.
     * @return Cipher object.
     * @throws EARException EAR exception.
     */
	public static Cipher generateCipher(long orgId, int type, String refreshToken, byte[] iv, long offset, String scope,JSONObject  keyFetchType,String kmsId, boolean isSearchable,String purpose) throws EARException
	{
		SecretKeySpec key = null;
		IvParameterSpec ivSpec = null;
		Cipher cipher = null;
		// This is how many bytes into its 16-byte block the offset falls. The IV is moved to the
		// start of that block, and the cipher then consumes skip throwaway bytes, so the next byte
		// processed lines up with offset. The offset must be non-negative, because a negative
		// remainder makes new byte[skip] throw NegativeArraySizeException.
		int skip = (int)(offset%16L);
		JSONObject keyIv = new JSONObject();
		
		try
		{
			keyIv = KeyManagementCache.getKMSDEK(orgId, type, refreshToken, kmsId, isSearchable,purpose);
			key = (SecretKeySpec) keyIv.get("key");
			if(iv!=null)
			{
				// offset-skip is a multiple of 16, so the IV moves by whole blocks only. This
				// lines up with the stream only if the algorithm in scope advances the IV as a
				// big-endian counter once per 16-byte block.
				ivSpec = calculateIVForOffset(new IvParameterSpec(iv), offset-skip);
			}
			else
			{
				ivSpec = calculateIVForOffset((IvParameterSpec) keyIv.get("iv"), offset-skip);
			}
			if(keyIv.has("key_fetch_type"))
			{
				keyFetchType.put("key_fetch_type", keyIv.getInt("key_fetch_type"));
			}
		}
		catch (JSONException e) 
		{
			LOGGER.log(Level.SEVERE,"KMS:::JSONException while fetching key and iv from response json:::",e);
			throw new EARException(e, EARErrorCode.AKM01);
		} catch (InterruptedException e) {
			LOGGER.log(Level.SEVERE,"KMS:::InterruptedException while fetching key and iv:::",e);
			throw new EARException(e, EARErrorCode.AKM17);
		}
		
		// Types 1 and 0 only; type 2 is not accepted by the offset overloads.
		if(type == 1)
		{
			cipher = EncryptUtil.getCipherInstance(key, ivSpec, type, scope);
		}
		else if(type == 0)
		{
			cipher = EncryptUtil.getCipherInstance(key, ivSpec, 0, scope);
		}
		if(cipher!=null)
		{
			LOGGER.log(Level.FINE,"::::Cipher has been Successfully Generated with offset:::");
			byte[] skipBuffer = new byte[skip];
			try {
				// Runs skip zero bytes through the cipher in place to advance its position inside
				// the first block. When skip is 0 this is an empty update. The output is
				// discarded, and a ShortBufferException is reported as ACP04.
				cipher.update(skipBuffer, 0, skip, skipBuffer);
			} catch (ShortBufferException e) {
				LOGGER.log(Level.SEVERE,"KMS:::ShortBufferException while Decrypting with offset:::");
				throw new EARException(e, EARErrorCode.ACP04);
			}
			// The throwaway output was produced with the key, so it is cleared before the array is
			// dropped.
			Arrays.fill(skipBuffer, (byte)0);
		}
		else
		{
			LOGGER.log(Level.SEVERE,"KMS::::Cipher is null:::");
			throw new EARException(EARErrorCode.ACP05);
		}
		return cipher;
	}

	/**
	 * $Description -  Return Json object contains Cipher For the key and iv that fetched for given organization and type, positioned at the given offset.
     * @param keytoken represents encryption token.
     * @param orgId represents id of the organization; the token key is used when null.
     * @param type type of access (1 = ENCRYPT, 0 = DECRYPT)
     * @param refreshToken refresh token value.
     * @param iv initialization vector; the fetched iv is used when null.
     * @param offset offset value.
     * @param scope cipher algorithm.
     * @param keyFetchType receives the key fetch type and keytoken hash.
     * @param kmsId KMS ID value.
     * @param purpose source id passed on to the key cache.
     * @return Json object containing the cipher.
     * @throws EARException EAR exception.
     */
	public static JSONObject generateCipher(String keytoken,String orgId, int type, String refreshToken, byte[] iv, long offset, String scope,JSONObject  keyFetchType,String kmsId, String purpose) throws EARException
	{
		SecretKeySpec key = null;
		IvParameterSpec ivSpec = null;
		Cipher cipher = null;
		// Block alignment works as in the long-orgId offset overload: the IV moves to offset-skip,
		// then skip bytes are consumed.
		int skip = (int)(offset%16L);
		JSONObject keyIv = new JSONObject();
		
		try
		{
			if(orgId!=null) {
				keyIv = KeyManagementCache.getKMSModuleDEK(keytoken, orgId, type, refreshToken,purpose);
				key = new SecretKeySpec(HexConverterUtil.BASE16_DECODE(keyIv.getString("key")), "AES");
				if(iv!=null) {
					ivSpec = calculateIVForOffset(new IvParameterSpec(iv), offset-skip);
				}
				else {
					ivSpec = calculateIVForOffset(new IvParameterSpec(HexConverterUtil.BASE16_DECODE(keyIv.getString("iv"))), offset-skip);
				}
			}
			else {
				
				keyIv = KeyManagementCache.getKeyIv(keytoken, type, refreshToken, kmsId, false,purpose);
				key = (SecretKeySpec) keyIv.get("key");
				
				if(iv!=null) {
					ivSpec = calculateIVForOffset(new IvParameterSpec(iv), offset-skip);
				}
				else {
					ivSpec = calculateIVForOffset((IvParameterSpec) keyIv.get("iv"), offset-skip);
				}
			}
			if(keyIv.has("key_fetch_type")) {
				keyFetchType.put("key_fetch_type", keyIv.getInt("key_fetch_type"));
			}
			if( keyIv.has("keytoken_hash")) {
				keyFetchType.put("keytoken_hash", keyIv.getString("keytoken_hash"));
			}
		}
		catch (JSONException e) 
		{
			LOGGER.log(Level.SEVERE,"KMS:::JSONException while fetching key and iv from response json:::",e);
			throw new EARException(e, EARErrorCode.AKM01);
		} catch (InterruptedException e) {
			LOGGER.log(Level.SEVERE,"KMS:::InterruptedException while fetching key and iv:::",e);
			throw new EARException(e, EARErrorCode.AKM17);
		}
		
		if(type == 1)
		{
			cipher = EncryptUtil.getCipherInstance(key, ivSpec, type, scope);
		}
		else if(type == 0)
		{
			cipher = EncryptUtil.getCipherInstance(key, ivSpec, 0, scope);
		}
		if(cipher!=null)
		{
			LOGGER.log(Level.FINE,"::::Cipher has been Successfully Generated with offset:::");
			byte[] skipBuffer = new byte[skip];
			try {
				// Consumes the partial block so the returned cipher starts exactly at offset.
				cipher.update(skipBuffer, 0, skip, skipBuffer);
			} catch (ShortBufferException e) {
				LOGGER.log(Level.SEVERE,"KMS:::ShortBufferException while Decrypting with offset:::");
				throw new EARException(e, EARErrorCode.ACP04);
			}
			Arrays.fill(skipBuffer, (byte)0);
			
			// Only the cipher is returned here. kms_id is not copied, even for encryption.
			JSONObject cipherObj = new JSONObject();
			cipherObj.put("cipher", cipher);
			return cipherObj;
		}
		else
		{
			LOGGER.log(Level.SEVERE,"KMS::::Cipher is null:::");
			throw new EARException(EARErrorCode.ACP05);
		}
	}

	/**
	 * $Description -  Return Cipher For the module key and iv that fetched for given scope id and type, positioned at the given offset.
     * @param keytoken represents encryption token.
     * @param leader represents id of the scope
     * @param type type of access (1 = ENCRYPT, 0 = DECRYPT)
     * @param refreshToken refresh token value.
     * @param iv initialization vector; the fetched iv is used when null.
     * @param offset offset value.
     * @param scope cipher algorithm.
     * @param keyFetchType receives the key fetch type.
     * @param purpose source id passed on to the key cache.
     * @return Cipher object.
     * @throws EARException EAR exception.
     */
	public static Cipher generateCipher(String keytoken,long leader, int type, String refreshToken, byte[] iv, long offset, String scope,JSONObject  keyFetchType,String purpose) throws EARException
	{
		SecretKeySpec key = null;
		IvParameterSpec ivSpec = null;
		Cipher cipher = null;
		// Block alignment works the same way as in the other offset overloads.
		int skip = (int)(offset%16L);
		JSONObject keyIv = new JSONObject();
		
		try {
			
			// As with the scope-id lookup, the key and iv arrive as hex strings, and leader is
			// passed as the module id.
			keyIv = KeyManagementCache.getKMSModuleDEK(keytoken, leader, type, refreshToken,purpose);
			key = new SecretKeySpec(HexConverterUtil.BASE16_DECODE(keyIv.getString("key")), "AES");
			
			if(iv!=null) {
				ivSpec = calculateIVForOffset(new IvParameterSpec(iv), offset-skip);
			}
			else {
				ivSpec = calculateIVForOffset(new IvParameterSpec(HexConverterUtil.BASE16_DECODE(keyIv.getString("iv"))), offset-skip);
			}
			if(keyIv.has("key_fetch_type")) {
				keyFetchType.put("key_fetch_type", keyIv.getInt("key_fetch_type"));
			}
		}catch (JSONException e) {
			LOGGER.log(Level.SEVERE,"KMS:::JSONException while fetching key and iv from response json:::",e);
			throw new EARException(e, EARErrorCode.AKM01);
		} catch (InterruptedException e) {
			LOGGER.log(Level.SEVERE,"KMS:::InterruptedException while fetching key and iv:::",e);
			throw new EARException(e, EARErrorCode.AKM17);
		}
		
		if(type == 1) {
			cipher = EncryptUtil.getCipherInstance(key, ivSpec, type, scope);
		}
		else if(type == 0) {
			cipher = EncryptUtil.getCipherInstance(key, ivSpec, 0, scope);
		}
		if(cipher!=null)
		{
			LOGGER.log(Level.FINE,"::::Cipher has been Successfully Generated with offset:::");
			byte[] skipBuffer = new byte[skip];
			try {
				cipher.update(skipBuffer, 0, skip, skipBuffer);
			} catch (ShortBufferException e) {
				LOGGER.log(Level.SEVERE,"KMS:::ShortBufferException while Decrypting with offset:::");
				throw new EARException(e, EARErrorCode.ACP04);
			}
			Arrays.fill(skipBuffer, (byte)0);
		}
		else
		{
			LOGGER.log(Level.SEVERE,"KMS::::Cipher is null:::");
			throw new EARException(EARErrorCode.ACP05);
		}
		return cipher;
	}

	/**
	 * $Description -  Return Cipher for the key and iv that fetched from the KMS agent based on the given key and type, positioned at the given offset.
     * @param keytoken represents encryption token.
     * @param type type of access (1 = ENCRYPT, 0 = DECRYPT)
     * @param iv initialization vector; the fetched iv is used when null.
     * @param offset offset value.
     * @param algorithm cipher algorithm.
     * @return Cipher Object.
     * @throws EARException EAR exception.
     */
	 public static Cipher generateCipher(String keytoken, int type, byte[] iv,long offset,String algorithm) throws EARException
	 {
			SecretKeySpec key = null;
			IvParameterSpec ivSpec = null;
			Cipher cipher = null;
			// Same block alignment as the other offset overloads. When no iv is passed in, the
			// agent response must carry one.
			int skip = (int)(offset%16L);
			JSONObject keyIv =new JSONObject();
			try {
				keyIv = KMSAgentKeyManagementCache.getDEK(keytoken,type);
				key = (SecretKeySpec) keyIv.get("key");
				
				if(iv!=null)
				{
					ivSpec = calculateIVForOffset(new IvParameterSpec(iv), offset-skip);
				}
				else
				{
					ivSpec = calculateIVForOffset((IvParameterSpec) keyIv.get("iv"), offset-skip);
				}
			}
			catch (JSONException e) {
				LOGGER.log(Level.SEVERE,"KMS Agent:::JSONException while fetching key and iv from response json:::",e);
				throw new EARException(e, EARErrorCode.AKM01);
			}
			if(type==1)
			{
				cipher = EncryptUtil.getCipherInstance(key, ivSpec, 1, algorithm);
			}
			else if(type==0)
			{
				cipher = EncryptUtil.getCipherInstance(key, ivSpec, 0, algorithm);
			}
			if(cipher!=null)
			{
				LOGGER.log(Level.FINE,"KMS Agent:::Cipher has been Successfully Generated with offset:::");
				byte[] skipBuffer = new byte[skip];
				try {
					cipher.update(skipBuffer, 0, skip, skipBuffer);
				} 
				catch (ShortBufferException e) {
					LOGGER.log(Level.SEVERE,"KMS Agent:::ShortBufferException while Decrypting with offset:::");
					throw new EARException(e, EARErrorCode.ACP04);
				}
				Arrays.fill(skipBuffer, (byte)0);
			}
			else
			{
				LOGGER.log(Level.SEVERE,"KMS Agent:::Cipher is null:::");
				throw new EARException(EARErrorCode.ACP05);
			}
			return cipher;
		}
	 
	 /**
	  * IV value increased based on given block offset.
	  * @param iv	initialization vector.
	  * @param blockOffset	block offset value.
	  * @return IV value after offset operation.
	  */
	 private static IvParameterSpec calculateIVForOffset(IvParameterSpec iv, long blockOffset)
	 {
		 // Reads the IV as an unsigned big-endian 128-bit number. Signum 1 keeps a first byte of
		 // 0x80 or above from making the value negative.
		 BigInteger ivBI = new BigInteger(1, iv.getIV());
		 // Adds the number of whole 16-byte blocks before the target. Callers pass offset minus
		 // skip, which is already a multiple of 16, so the division is exact. For example, offset
		 // 37 gives skip 5, blockOffset 32 and an increment of 2.
		 BigInteger ivForOffsetBI = ivBI.add(BigInteger.valueOf(blockOffset/16));
		 
		 // toByteArray gives the shortest two's complement form, so its length varies. It is 17
		 // bytes when the top bit is set or a carry runs past 128 bits, and fewer than 16 when the
		 // leading bytes are zero.
		 byte[] ivForOffsetBA = ivForOffsetBI.toByteArray();
		 
		 IvParameterSpec ivForOffset;
		 
		 // Only the last 16 bytes are kept, which drops the sign byte and any carry, so the
		 // counter wraps modulo 2^128. An IV of sixteen 0xFF bytes plus 1 gives 2^128, whose
		 // 17-byte form 01 00..00 reduces to sixteen zero bytes. An input IV longer than 16 bytes
		 // is cut to its low 16 bytes the same way.
		 if(ivForOffsetBA.length>=16) {
			 ivForOffset = new IvParameterSpec(ivForOffsetBA, ivForOffsetBA.length-16, 16);
		 }
		 else {
			 // Shorter results are left-padded with zeros back to 16 bytes. An IV whose only
			 // non-zero byte is a final 05, with no offset, becomes the single byte 05, which is
			 // copied into the last position.
			 byte[] ivForOffsetBASized = new byte[16];
			 System.arraycopy(ivForOffsetBA, 0, ivForOffsetBASized, 16-ivForOffsetBA.length, ivForOffsetBA.length);
			 ivForOffset = new IvParameterSpec(ivForOffsetBASized);
		 }
		 LOGGER.log(Level.FINE,"::::IV has been Successfully Generated for offset:::");
		 return ivForOffset;
	 }
}
