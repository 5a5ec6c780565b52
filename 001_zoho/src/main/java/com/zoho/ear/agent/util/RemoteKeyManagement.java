/*
 * Resolves the data-encryption key stored under a key token for an organization or scope, creating
 * and storing a fresh random key when an encrypt request finds none. getDEK and getKMSModuleDEK
 * follow the same path: look up the token's KMS id row, fetch a wrapping key through
 * KeyManagementCache, then read or store the token's key through KeyManagementDBUtil, and answer
 * in a JSON object carrying key, optional iv, status and err_msg. getBulkDEKs instead reads many
 * stored rows at once and unwraps each with AES-GCM or AES-CTR itself, checking hashes in the CTR
 * case. When remote Redis is enabled, each returned key is re-encrypted by setRedisKey under the
 * Redis master key and cached with the expiry the wrapping-key response supplies.
 */
package com.zoho.ear.agent.util;

import com.adventnet.persistence.DataAccessException;
import com.zoho.ear.common.util.AgentConstants;
import com.zoho.ear.common.util.EARInternalConfiguration;
import com.zoho.ear.common.util.EncryptUtil;
import com.zoho.ear.common.util.HexConverterUtil;
import com.zoho.ear.common.util.RandomGenerator;

import java.io.ByteArrayInputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class generates or retrieves keys and stores them.
 * This class returns a Json object having
 * 		key	 	   - Encryptionkey Base16 encoded
 * 		iv     - Initialization key for encryption algorithm Base16 encoded
 * 		status - status of operation(getKey/store-key)
 * 		err_msg- Error code of any exceptions with keys
 * 
 */
public class RemoteKeyManagement{

	/**
	 * Shared by all the static methods; every failure path logs here before it puts status
	 * "failed" into the returned JSON.
	 */
	static final Logger LOGGER = Logger.getLogger(RemoteKeyManagement.class.getName());
	
	
	/**
	 * This method generates or retrieves keys and stores them
	 *
	 * @param keyToken, a unique token under which the key is stored.
	 * @param orgId,organization id.
	 * @param operation, if 1 means new key has to be created when none exists; 0 is a decrypt lookup.
	 * @param refreshToken
	 * @param sourceId
	 * @return KeyIV , contains iv and keys encoded in Base16.
	 */
	public static JSONObject getDEK(String keyToken, String orgId, int operation,String refreshToken,String sourceId)
	{
		
		// Stays empty until getKey replaces it; each early failure return sends back only status
		// and err_msg.
		JSONObject KeyIV = new JSONObject();
		JSONObject orgKeyIv = new JSONObject();
		JSONObject keyObj= new JSONObject();
		int kmsPartitionId = -1;
		// Stays 0 unless the wrapping-key response carries cache_time; the value is handed to
		// setRedisKey as the Redis expiry.
		int cacheExpiry = 0;
		// Switched to "KEK" just before the KEK fetch, so the catch below can say which of the two
		// fetches failed.
		String keyFetchType = "DEK";
		try
		{
				// Read first because the KEK branch needs it; any failure here ends the call
				// before the KMS id lookup is tried.
				kmsPartitionId = KeyManagementDBUtil.getKMSPartitionId(orgId);
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.SEVERE, "KMS Module:::Exception while fetching partition id from DB:::", ex);
			try
			{
				KeyIV.put("status", "failed");
				KeyIV.put("err_msg", "KMS Module:::Partition Id not fetched from DB");
			}
			catch(JSONException e)
			{
				LOGGER.log(Level.SEVERE,"KeyManagement JSON Exception Caught :",e);
			}
			return KeyIV;
		}
		try
		{
			
				// A null or empty result means the token has no KMS row yet, which sends the code
				// to the new-DEK branch below.
				keyObj = KeyManagementDBUtil.getKmsId(keyToken,orgId);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"KeyManagement Exception Caught While searching for KmsId in DB:",e);
			try{
				KeyIV.put("status","failed");
				KeyIV.put("err_msg","KMS Module:::KeyManagement Exception Caught While searching for KmsId in DB");
			}
			catch(JSONException ex)
			{
				LOGGER.log(Level.SEVERE,"KeyManagement JSON Exception Caught :",ex);
			}
			return KeyIV;
		}
		try
		{
				// Three cases: row with KMS_ID fetches that DEK, row with null KMS_ID fetches the
				// organization's KEK, and no row asks getKMSDEK with flag 1 and no id.
				if((keyObj != null) && (!keyObj.isEmpty()))
				{
					//KMS ENABLED ORG
					if(!(keyObj.isNull("KMS_ID")))
					{
						
						// The stored KMS_ID is passed as a decimal string, e.g. 42 becomes "42",
						// together with the organization id as a long.
						orgKeyIv = KeyManagementCache.getKMSDEK(KeyManagementDBUtil.getLongOrgId(orgId), 0, refreshToken, String.valueOf(keyObj.getLong("KMS_ID")), false, sourceId);
					}
					else
					{
						
						keyFetchType ="KEK";
						orgKeyIv = KeyManagementCache.getKEK(orgId,kmsPartitionId,refreshToken, 0, null, sourceId);
					}
				}
				else
				{
					
					// No KMS row: the flag 1 and null id differ from the existing-row call, and
					// orgKeyIv still carries whatever this call returns into getKey and storeKey.
					orgKeyIv = KeyManagementCache.getKMSDEK(KeyManagementDBUtil.getLongOrgId(orgId), 1, refreshToken, null, false, sourceId);
				}
				
		}
		catch(Exception ex)
		{
			String errmsg;
			// keyFetchType only ever holds one of the two literals assigned above, so this
			// identity comparison picks the message from the branch that was taken.
			if(keyFetchType == "DEK")
			{
				LOGGER.log(Level.SEVERE,"KMS Module:::DEK Not fetched from KMS Server:::",ex);
				errmsg = "KMS Module:::DEK Not fetched from KMS Server";
			}
			else
			{
				LOGGER.log(Level.SEVERE,"KMS Module:::KEK Not fetched from KMS Server:::",ex);
				errmsg = "KMS Module:::KEK Not fetched from KMS Server";
			}
				try
				{		
					KeyIV.put("status", "failed");
					KeyIV.put("err_msg",errmsg);
					
				}
				catch(JSONException e)
				{
				LOGGER.log(Level.SEVERE,"KeyManagement JSON Exception Caught :",e);
				}
			return KeyIV;
		}
		
		try
		{
			
			
			// KeyIV is replaced wholesale by the stored record; orgKeyIv, the wrapping key just
			// fetched, is handed in so getKey can use it on that record.
			KeyIV = KeyManagementDBUtil.getKey(keyToken, orgId, orgKeyIv);
			// Copied onto the answer only when the wrapping-key response has it, so callers cannot
			// tell false from absent by this field alone.
			if(orgKeyIv.has("is_byok_enabled"))
			{
				KeyIV.put("is_byok_enabled",orgKeyIv.getBoolean("is_byok_enabled"));
			}
			if(orgKeyIv.has("cache_time"))
			{
				cacheExpiry = orgKeyIv.getInt("cache_time");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"KeyManagement Exception Caught While searching for Key in DB:",e);
			try
			{
				KeyIV.put("status","failed");
				KeyIV.put("err_msg","KMS Module:::KeyManagement Exception Caught While searching for Key in DB");
			}
			catch(JSONException ex)
			{
				LOGGER.log(Level.SEVERE,"KeyManagement JSON Exception Caught :",ex);
			}
			return KeyIV;
		}
		// Only an encrypt request (operation 1) with no stored key creates one; the stored record
		// has to lack "key" for this branch.
		if(!(KeyIV.has("key")) && operation == 1)
		{
			byte[] keyBytes= null;
			LOGGER.log(Level.INFO,"KMS Module::New Encryption Request Recieved:::"+keyToken);
			try
			{
				// A Throwable here is only logged, so keyBytes stays null and storeKey is still
				// called with it.
				keyBytes = RandomGenerator.getAESKey();
			}
			catch(Throwable e)
			{
				e.printStackTrace();
				LOGGER.log(Level.SEVERE, "KMS MODULE:::KeyManagement Exception while generating DEK::::", e);
			}
			
			try
			{
					// The new key is stored before it is put into the answer, so a caller never
					// gets a key that failed to persist through this path.
					KeyManagementDBUtil.storeKey(keyToken, orgId, orgKeyIv, keyBytes, null);
			}
			catch(DataAccessException dae)
			{
				LOGGER.log(Level.SEVERE,"KeyManagement Data Access Exception Caught While inserting Key in DB::::Retrying to get keys::::", dae);
				// A DataAccessException reruns the whole method from the partition lookup; on that
				// pass a key stored by another caller can be found and returned instead of a
				// second one being made.
				return getDEK(keyToken, orgId, operation,refreshToken,sourceId);
			}
			catch(Exception e)
			{				
				  LOGGER.log(Level.SEVERE,"KeyManagement Exception Caught While inserting Key in DB:",e);
				  try
				  {
					KeyIV.put("status","failed");
					KeyIV.put("err_msg","KMS Module:::KeyManagement Exception Caught While inserting Key in DB");
				  }
				  catch(JSONException ex)
				  {
					LOGGER.log(Level.SEVERE,"KeyManagement JSON Exception Caught :",ex);
				  }
				  return KeyIV;
			}
					
			try
			{
				// Only this generation path sets status "success" and the numeric err_msg -1; the
				// existing-key paths return the status fields getKey supplied.
				KeyIV.put("key", HexConverterUtil.BASE16_ENCODE(keyBytes));
				KeyIV.put("status", "success");
				KeyIV.put("err_msg", -1);	
				// Caching is best effort: a failure in setRedisKey falls to the generic catch and
				// the key is still returned.
				if(EARInternalConfiguration.isRemoteRedisUsed(refreshToken)){
					setRedisKey("ze"+ orgId + keyToken, keyBytes, null, refreshToken, cacheExpiry);
				}
			}
			catch (JSONException e)
			{
				LOGGER.log(Level.SEVERE,"KeyManagement JSON Exception Caught While adding Key,iv in json:",e);
			}
			catch(Exception e){
				LOGGER.log(Level.SEVERE, "::::KMS Exception::::While Enrypting RedisKey with RedisMaster::::", e);
			}
		}		
		else if(!(KeyIV.has("key")) && operation == 0)
		{
			LOGGER.log(Level.SEVERE,"KMS Module:::Wrong Decrypt Request(no key present) for decrypt call:::{0}", keyToken);
			try 
			{
					// The audit log needs the zaaid from the refresh token; failure in either is
					// only a warning and does not change the answer.
					EARCustomLog.log("EARAgent:::KMSModule:::Wrong Decrypt Request(no key present) for decrypt call:::", keyToken, EARInternalConfiguration.getZaaid(refreshToken), -1, null);
			}
			catch(Exception e)
			{
				LOGGER.log(Level.WARNING, ":::Audit Log Exception:::while fetching zaaid:::", e);
			}
			try
			{
				KeyIV.put("status","failed");
				KeyIV.put("err_msg","KMS Module:::Wrong Decrypt Request(no key present for decrypt call)");
			}
			catch (JSONException e)
			{
				LOGGER.log(Level.SEVERE,"KeyManagement JSON Exception Caught :",e);
			}
			return KeyIV;
			
		}
		else if(KeyIV.has("key") && operation == 0){	
			try{
				if(EARInternalConfiguration.isRemoteRedisUsed(refreshToken)){
					if(KeyIV.has("iv"))
						setRedisKey("ze"+ orgId + keyToken, HexConverterUtil.BASE16_DECODE(KeyIV.getString("key")), HexConverterUtil.BASE16_DECODE(KeyIV.getString("iv")), refreshToken, cacheExpiry);
					else
						setRedisKey("ze"+ orgId + keyToken, HexConverterUtil.BASE16_DECODE(KeyIV.getString("key")), null, refreshToken, cacheExpiry);
				}
			}
			catch(Exception e){
				LOGGER.log(Level.SEVERE, "::::KMS Exception::::While Enrypting RedisKey with RedisMaster::::", e);
			}
			LOGGER.log(Level.INFO,":::::::::::Existing Key Returned for Decrypt Request::::::::::::"+keyToken);
		}
		else{		
			try{
				if(EARInternalConfiguration.isRemoteRedisUsed(refreshToken)){
					if(KeyIV.has("iv"))
						setRedisKey("ze"+ orgId + keyToken, HexConverterUtil.BASE16_DECODE(KeyIV.getString("key")), HexConverterUtil.BASE16_DECODE(KeyIV.getString("iv")), refreshToken, cacheExpiry);
					else
						setRedisKey("ze"+ orgId + keyToken, HexConverterUtil.BASE16_DECODE(KeyIV.getString("key")), null, refreshToken, cacheExpiry);
				}
			}
			catch(Exception e){
				LOGGER.log(Level.SEVERE, "::::KMS Exception::::While Enrypting RedisKey with RedisMaster::::", e);
			}
			
			LOGGER.log(Level.INFO,":::::::::::Existing Key Returned for encrypt request::::::::::::" + keyToken);
		}
		// Returns the stored record, plus is_byok_enabled when present, for every path that did
		// not return earlier.
		return KeyIV;
	}
	
	
	
	/**
	 * This method generates and retrieves key of KMS Module.
	 *
	 * @param keyToken, a unique token under which the key is stored.
	 * @param scopeId, scope id of the key.
	 * @param operation, if 1 means new key has to be created when none exists; 0 is a decrypt lookup.
	 * @param refreshToken
	 * @param sourceId
	 * @return KeyIV , contains iv and keys encoded in Base16.
	 */
	public static JSONObject getKMSModuleDEK(String keyToken, String scopeId, int operation,String refreshToken,String sourceId)
	{
		
		// Same flow as getDEK, keyed by scopeId, but with no partition lookup; the KEK comes from
		// getKMSModuleKEK.
		JSONObject KeyIV = new JSONObject();
		JSONObject keyObj= new JSONObject();
		int cacheExpiry = 0;
		JSONObject orgKeyIv = new JSONObject();
		String keyFetchType = "DEK";
		try
		{
			
				// Unlike getDEK, the KMS id lookup shares one try with the key fetch, so a lookup
				// failure is reported with the DEK message.
				keyObj = KeyManagementDBUtil.getKmsId(keyToken,scopeId);
				if((keyObj != null) && (!keyObj.isEmpty()))
				{
					//KMS ENABLED ORG
					if(!(keyObj.isNull("KMS_ID")))
					{
						// scopeId must be a decimal long; a non-numeric value throws
						// NumberFormatException and ends in the DEK error message.
						orgKeyIv = KeyManagementCache.getKMSDEK(Long.parseLong(scopeId), 0, refreshToken, String.valueOf(keyObj.getLong("KMS_ID")), false, sourceId);
					}
					else
					{
						
						// Set before the call so that a KEK fetch failure is reported with the KEK
						// message.
						keyFetchType ="KEK";
						orgKeyIv = KeyManagementCache.getKMSModuleKEK(0, refreshToken, null, sourceId);
					}
				}
				else
				{
					
					orgKeyIv = KeyManagementCache.getKMSDEK(Long.parseLong(scopeId), 1, refreshToken, null, false, sourceId);
				}
				
		}
		catch(Exception ex)
		{
			
			String errmsg;
			if(keyFetchType == "DEK")
			{
				LOGGER.log(Level.SEVERE,"KMS Module:::DEK Not fetched from KMS Server:::",ex);
				errmsg = "KMS Module:::DEK Not fetched from KMS Server";
			}
			else
			{
				LOGGER.log(Level.SEVERE,"KMS Module:::KEK Not fetched from KMS Server:::",ex);
				errmsg = "KMS Module:::KEK Not fetched from KMS Server:::";
			}
				try
				{		
					KeyIV.put("status", "failed");
					KeyIV.put("err_msg",errmsg);
					
				}
				catch(JSONException e)
				{
				LOGGER.log(Level.SEVERE,"KeyManagement JSON Exception Caught :",e);
				}
			return KeyIV;
		}
		
		try
		{
			// As in getDEK, the stored record replaces KeyIV and is read using the wrapping key
			// just fetched.
			KeyIV = KeyManagementDBUtil.getKey(keyToken, scopeId, orgKeyIv);
			if(orgKeyIv.has("is_byok_enabled"))
			{
				KeyIV.put("is_byok_enabled",orgKeyIv.getBoolean("is_byok_enabled"));
			}
			if(orgKeyIv.has("cache_time"))
			{
				cacheExpiry = orgKeyIv.getInt("cache_time");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"KeyManagement Exception Caught While searching for Key in DB:",e);
			try
			{
				KeyIV.put("status","failed");
				KeyIV.put("err_msg","KMS Module:::KeyManagement Exception Caught While searching for Key in DB");
			}
			catch(JSONException ex)
			{
				LOGGER.log(Level.SEVERE,"KeyManagement JSON Exception Caught :",ex);
			}
			return KeyIV;
		}
		
		// Creates a key only for operation 1; the layout mirrors getDEK, including the retry on
		// DataAccessException.
		if(!(KeyIV.has("key")) && operation == 1)
		{
			
			byte[] keyBytes= null;
			LOGGER.log(Level.INFO,"KMS Module::New Encryption Request Recieved:::"+keyToken);
			try
			{
				keyBytes = RandomGenerator.getAESKey();
			}
			catch(Throwable e)
			{
				e.printStackTrace();
				LOGGER.log(Level.SEVERE, "KMS MODULE:::KeyManagement Exception while generating DEK::::", e);
			}
			
			try
			{
				KeyManagementDBUtil.storeKey(keyToken, scopeId, orgKeyIv, keyBytes, null);
			}
			catch(DataAccessException dae)
			{
				LOGGER.log(Level.SEVERE,"KeyManagement Data Access Exception Caught While inserting Key in DB::::Retrying to get keys::::", dae);
				// Reruns this method, not getDEK, so the retried lookup keeps using scopeId and
				// the module KEK.
				return getKMSModuleDEK(keyToken, scopeId, operation,refreshToken,sourceId);
			}
			catch(Exception e)
			{				
				  LOGGER.log(Level.SEVERE,"KeyManagement Exception Caught While inserting Key in DB:",e);
				  try
				  {
					KeyIV.put("status","failed");
					KeyIV.put("err_msg","KMS Module:::KeyManagement Exception Caught While inserting Key in DB");
				  }
				  catch(JSONException ex)
				  {
					LOGGER.log(Level.SEVERE,"KeyManagement JSON Exception Caught :",ex);
				  }
				  return KeyIV;
			}
			
			
			try
			{
				KeyIV.put("key", HexConverterUtil.BASE16_ENCODE(keyBytes));
				KeyIV.put("status", "success");
				KeyIV.put("err_msg", -1);	
				if(EARInternalConfiguration.isRemoteRedisUsed(refreshToken)){
					// The Redis entry name joins the literal prefix, scopeId and keyToken in that
					// order, as getDEK does with orgId.
					setRedisKey("ze"+ scopeId + keyToken, keyBytes, null, refreshToken, cacheExpiry);
				}
			}
			catch (JSONException e)
			{
				LOGGER.log(Level.SEVERE,"KeyManagement JSON Exception Caught While adding Key,iv in json:",e);
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, "::::KMS Exception::::While Enrypting RedisKey with RedisMaster::::", e);
			}
		}		
		else if(!(KeyIV.has("key")) && operation == 0)
		{	
			
			LOGGER.log(Level.SEVERE,"KMS Module:::Wrong Decrypt Request(no key present) for decrypt call:::{0}", keyToken);
			try 
			{
				EARCustomLog.log("EARAgent:::KMSModule:::Wrong Decrypt Request(no key present) for decrypt call:::", keyToken, EARInternalConfiguration.getZaaid(refreshToken), -1, null);
			}
			catch(Exception e)
			{
				LOGGER.log(Level.WARNING, ":::Audit Log Exception:::while fetching zaaid:::", e);
			}
			try
			{
				KeyIV.put("status","failed");
				KeyIV.put("err_msg","KMS Module:::Wrong Decrypt Request(no key present for decrypt call)");
			}
			catch (JSONException e)
			{
				LOGGER.log(Level.SEVERE,"KeyManagement JSON Exception Caught :",e);
			}
			return KeyIV;
			
		}
		else if(KeyIV.has("key") && operation == 0){	
			try{
				if(EARInternalConfiguration.isRemoteRedisUsed(refreshToken)){
					if(KeyIV.has("iv"))
						setRedisKey("ze"+ scopeId + keyToken, HexConverterUtil.BASE16_DECODE(KeyIV.getString("key")), HexConverterUtil.BASE16_DECODE(KeyIV.getString("iv")), refreshToken, cacheExpiry);
					else
						setRedisKey("ze"+ scopeId + keyToken, HexConverterUtil.BASE16_DECODE(KeyIV.getString("key")), null, refreshToken, cacheExpiry);
				}
			}
			catch(Exception e){
				LOGGER.log(Level.SEVERE, "::::KMS Exception::::While Enrypting RedisKey with RedisMaster::::", e);
			}
			
			LOGGER.log(Level.INFO,":::::::::::Existing Key Returned for Decrypt Request::::::::::::"+keyToken);
		}
		else{
			try{
				if(EARInternalConfiguration.isRemoteRedisUsed(refreshToken)){
					if(KeyIV.has("iv"))
						setRedisKey("ze"+ scopeId + keyToken, HexConverterUtil.BASE16_DECODE(KeyIV.getString("key")), HexConverterUtil.BASE16_DECODE(KeyIV.getString("iv")), refreshToken, cacheExpiry);
					else
						setRedisKey("ze"+ scopeId + keyToken, HexConverterUtil.BASE16_DECODE(KeyIV.getString("key")), null, refreshToken, cacheExpiry);
				}
			}
			catch(Exception e){
				LOGGER.log(Level.SEVERE, "::::KMS Exception::::While Enrypting RedisKey with RedisMaster::::", e);
			}
		
			LOGGER.log(Level.INFO,":::::::::::Existing Key Returned for encrypt request::::::::::::"+keyToken);
		}
		
		return KeyIV;
	}
	
	/**
	 * Fetches and decrypts the DEKs of the given key tokens of an organization.
	 *
	 * @param orgId
	 * @param keyTokenList
	 * @param refreshToken
	 * @param sourceId
	 * @return status and, on success, the list of decrypted keys under "keylist"
	 */
	public static JSONObject getBulkDEKs(String orgId, List<String> keyTokenList,String refreshToken,String sourceId)
		{
			
			// Reassigned for every row, so each row is unwrapped with the key fetched for its own
			// kms_id, or with the KEK.
			JSONObject orgKeyIv = new JSONObject();
			JSONObject responseJson = new JSONObject();
			int kmsPartitionId = -1;
            try
            {
            		// The partition id is read once up front and reused for every row that has no
            		// kms_id.
            		kmsPartitionId = KeyManagementDBUtil.getKMSPartitionId(orgId);
                 
            }
            catch(Exception ex)
            {
            	LOGGER.log(Level.SEVERE, "KMS Module:::Exception while fetching partition id from DB:::", ex);
            	try
            	{
            		responseJson.put("status", "failed");
            		responseJson.put("err_msg", "KMS Module:::Partition Id not fetched from DB");
            	}
            	catch(JSONException e)
            	{
            		LOGGER.log(Level.SEVERE,"KeyManagement JSON Exception Caught :",e);
            	}
            	return responseJson;
            }
               
              
			JSONObject keyiv;
			JSONObject keyObject;
			JSONArray keyivList = new JSONArray();
			JSONArray jsonArray = new JSONArray();
			String keyToken;
			try
			{
				// Rows come back with lowercase field names, which is why the loop below
				// lowercases the column constants it reads.
				jsonArray= KeyManagementDBUtil.getBulkKeys(orgId, keyTokenList);
			}
			catch(Exception e)
			{
	            try
	            {
	                   responseJson.put("status", "failed");
	                   responseJson.put("err_msg", "KMS Module:::Exception while fetching DEKs from DB");
	            }
	            catch(JSONException ex)
	            {
	                   LOGGER.log(Level.SEVERE,"KeyManagement JSON Exception Caught :",ex);
	               }
	               return responseJson;
			}
			// Each row becomes one entry in keylist; a row that fails to decrypt or verify is
			// skipped, so keylist can be shorter than keyTokenList.
			for(int i = 0; i<jsonArray.length(); i++) {
				keyiv = new JSONObject();
				keyObject = jsonArray.getJSONObject(i);
				keyToken = keyObject.getString("keytoken");
				try {
					try {
						// Rows with kms_id unwrap with that KMS DEK; others use the organization
						// KEK for the partition read above.
						if(keyObject.has("kms_id")) {
							orgKeyIv = KeyManagementCache.getKMSDEK(Long.parseLong(orgId), 0, refreshToken, String.valueOf(keyObject.getLong("kms_id")), false, sourceId);
						}
						else {
							orgKeyIv = KeyManagementCache.getKEK(orgId, kmsPartitionId, refreshToken, 0, null, sourceId);
						}
					}catch(Exception ex)
					{
						// A wrapping-key fetch failure on any row ends the whole call as failed,
						// dropping keys already decrypted for earlier rows.
						LOGGER.log(Level.SEVERE,"KMS Module:::KEK Not fetched from KMS Server:::",ex);
							try
							{		
								responseJson.put("status", "failed");
								responseJson.put("err_msg", "KMS Module:::KEK Not fetched from KMS Server");
							}
							catch(JSONException e)
							{
							LOGGER.log(Level.SEVERE,"KeyManagement JSON Exception Caught :",e);
							}
						return responseJson;
					}
					// The cache result holds ready key and IV specs, unlike the Base16 strings
					// that getDEK returns.
					SecretKeySpec keySpec = (SecretKeySpec) orgKeyIv.get("key");
					IvParameterSpec ivSpec = (IvParameterSpec) orgKeyIv.get("iv"); 
					// A missing key or IV spec fails the whole batch, not just this row.
					if(keySpec != null && ivSpec != null) {
						// Rows marked AES-256/GCM carry their own 12-byte IV inside the encrypted
						// blob; every other algorithm value takes the CTR branch, which uses the
						// cached IV.
						if(keyObject.getString("algorithm").equals("AES-256/GCM"))
						{
							//DECRYPT KEY
							ByteArrayInputStream returnStream = (ByteArrayInputStream)keyObject.get("ENCRYPTED_KEY".toLowerCase());
							// The pushback buffer is sized by MODULE_PREFIX.length, and unreading
							// the five prefix bytes below needs room for at least five.
							PushbackInputStream keywithMasterIv = new PushbackInputStream(returnStream, AgentConstants.MODULE_PREFIX.length);
							byte[] masterIv = new byte[12];
							byte[] kmsIdPrefix = new byte[5];
							// The first five bytes are read and compared with MODULE_PREFIX to
							// tell whether a KMS id header precedes the IV.
							keywithMasterIv.read(kmsIdPrefix, 0, 5);
							if(Arrays.equals(kmsIdPrefix, AgentConstants.MODULE_PREFIX))
							{
								byte[] kmsIdLength = new byte[2];
								keywithMasterIv.read(kmsIdLength, 0, 2);
								// The two length bytes are ASCII decimal digits: bytes "07" parse
								// to 7, so seven id bytes are read and discarded before the IV.
								int kmsIdlen = Integer.parseInt(new String(kmsIdLength));
								byte[] kmsIdvalue = new byte[kmsIdlen];
								keywithMasterIv.read(kmsIdvalue, 0, kmsIdlen);
								// After the header, the next 12 bytes are the GCM IV and
								// everything left is the ciphertext.
								keywithMasterIv.read(masterIv, 0, 12);
							}
							else
							{
								// Without the header, the five bytes read are pushed back so they
								// are read again as the start of the 12-byte IV.
								keywithMasterIv.unread(kmsIdPrefix);
								keywithMasterIv.read(masterIv, 0, 12);
							}
							byte[] key =IOUtils.toByteArray(keywithMasterIv);
							IvParameterSpec uniqueIvSpec = new IvParameterSpec(masterIv);
							// The wrapping key is combined with the per-row IV, not the cached
							// ivSpec, which only the CTR branch uses.
							Cipher decryptCipher = EncryptUtil.getCipherInstance(keySpec, uniqueIvSpec, 0, "AES/GCM/NoPadding");
							try {
							byte[] decryptedKey = EncryptUtil.encryptBytes(decryptCipher, key, key.length);
							// The stored iv, when the row has one, goes through the same
							// decryptCipher as the key and is returned Base16 encoded.
							if(keyObject.has("ENCRYPTED_IV".toLowerCase())) {
							    byte[] iv = IOUtils.toByteArray((ByteArrayInputStream)keyObject.get("ENCRYPTED_IV".toLowerCase()));
							    byte [] decryptedIv = EncryptUtil.encryptBytes(decryptCipher, iv, iv.length);
							    keyiv.put("iv", HexConverterUtil.BASE16_ENCODE(decryptedIv));
								LOGGER.log(Level.FINE,"GCM::::::::::KMS Module::::Key and IV Both Returned::::::::::::{0}", new Object[] {keyToken});
								
							}
							LOGGER.log(Level.INFO,"GCM::::::::::KMS Module::::Key Verified::::::::::::{0}", new Object[] {keyToken});
							keyiv.put("key",HexConverterUtil.BASE16_ENCODE(decryptedKey));
							}
							catch(Exception e)
							{
								// Any exception from the GCM step is treated as a failed
								// verification: the row is logged and skipped, with no hash check
								// on this branch.
								LOGGER.log(Level.SEVERE,"GCM:::KMS MODULE:::Key Verification Failed:::::{0}:::::for OrgId:::{1}", new Object[] {keyToken, orgId});
								continue;
							}
						}
						else
						{
							//DECRYPT KEY
							byte[] key =IOUtils.toByteArray((ByteArrayInputStream)keyObject.get("ENCRYPTED_KEY".toLowerCase()));
							// CTR rows use the cached IV from the wrapping-key response for both
							// the key and the stored iv.
							Cipher decryptCipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, 0, "AES/CTR/NoPadding");
							byte[] decryptedKey = EncryptUtil.encryptBytes(decryptCipher, key, key.length);
							
							byte[] decryptedIv = null;
							String decryptedIvString = null;
							boolean ivCompare = true;
							// With no stored iv, ivCompare stays true, so only the key hash
							// decides the check below.
							if((ByteArrayInputStream)keyObject.get("ENCRYPTED_IV".toLowerCase()) != null)
							{
								
								byte[] iv = IOUtils.toByteArray((ByteArrayInputStream)keyObject.get("ENCRYPTED_IV".toLowerCase()));
								decryptedIv = EncryptUtil.encryptBytes(decryptCipher, iv, iv.length);
								decryptedIvString = HexConverterUtil.BASE16_ENCODE(decryptedIv);
								//VERIFY IV
								ivCompare = (HexConverterUtil.BASE16_ENCODE(EncryptUtil.getHash(decryptedIv)).equals(HexConverterUtil.BASE16_ENCODE(IOUtils.toByteArray((ByteArrayInputStream)keyObject.get("IV_HASH".toLowerCase())))));
								keyiv.put("iv", decryptedIvString);
								LOGGER.log(Level.FINE,"::::::::::KMS Module::::Key and IV Both Returned::::::::::::{0}", new Object[] {keyToken});
							}
							
							// A mismatch of either hash skips the row; the key is put into keyiv
							// only after both checks pass.
							if(!(HexConverterUtil.BASE16_ENCODE(EncryptUtil.getHash(decryptedKey)).equals(HexConverterUtil.BASE16_ENCODE(IOUtils.toByteArray((ByteArrayInputStream)keyObject.get("KEY_HASH".toLowerCase())))))|| !(ivCompare))
							{
								LOGGER.log(Level.SEVERE,":::KMS MODULE:::Key Verification Failed:::::{0}:::::for OrgId:::{1}", new Object[] {keyToken, orgId});
								continue;
							}
							LOGGER.log(Level.INFO,"::::::::::KMS Module::::Key Verified::::::::::::{0}", new Object[] {keyToken});
							keyiv.put("key",HexConverterUtil.BASE16_ENCODE(decryptedKey));
							
						}			
						// The token is echoed in each entry so callers can match keys to tokens
						// despite skipped rows.
						keyiv.put("keytoken",keyToken);
						
						keyivList.put(keyiv);
					}
					else {
						LOGGER.log(Level.SEVERE,":::KMS MODULE:::Unable to Decrypt DEK:::KEK Spec is NULL:::OrgId:{0}", new Object[] {orgId});
						responseJson.put("status", "failed");
						responseJson.put("err_msg", "KMS Module:::KEK Not fetched from KMS Server");
						return responseJson;	
					}
				}
				catch(Exception e) {
					// Any other per-row exception, such as a missing algorithm field, is logged
					// and that row is skipped.
					LOGGER.log(Level.SEVERE,"::::KMS MODULE:::Exception occurred while trying to decrypt DEK:::{0}::::{1}", new Object[] {keyToken,e});
				}
			}		
			// A new object is built here, so status and err_msg set earlier on responseJson never
			// reach a successful answer.
			JSONObject response = new JSONObject();
			response.put("status", "success");
			response.put("keylist", keyivList);
			return response;		
		}
	
	/**
	 * Encrypts the key (and iv, if given) with the redis master key and stores them in the remote redis.
	 *
	 * @param keyToken
	 * @param key
	 * @param iv
	 * @param refreshToken
	 * @param expiry
	 * @throws Exception
	 */
	private static void setRedisKey(String keyToken, byte[] key, byte[] iv, String refreshToken, int expiry) throws Exception{
		// A fresh GCM IV is drawn on each call and stored as the first part of the cached value.
		byte[] masterIv = RandomGenerator.getAESGCMIV();
		IvParameterSpec ivspec = new IvParameterSpec(masterIv);
		Cipher encryptCipher = EncryptUtil.getCipherInstance(EARInternalConfiguration.getRedisMasterKeySpec(refreshToken), ivspec, 1, "AES/GCM/NoPadding");
		String encryptedIv = null;
		if(iv != null){
			// The iv gets its own cipher built from the same master IV, so the one IV prefixed to
			// the key value is the one used for both.
			Cipher encryptIvCipher = EncryptUtil.getCipherInstance(EARInternalConfiguration.getRedisMasterKeySpec(refreshToken), ivspec, 1, "AES/GCM/NoPadding");
			encryptedIv = HexConverterUtil.BASE16_ENCODE(EncryptUtil.encryptBytes(encryptIvCipher, iv, iv.length)); 
		}
		// The cached key value is Base16(masterIv) followed by Base16(ciphertext); the encrypted
		// iv, or null, is passed alongside with the expiry in the same call.
		KMSRedisUtil.setRemoteRedisKey(keyToken, HexConverterUtil.BASE16_ENCODE(masterIv)+ HexConverterUtil.BASE16_ENCODE(EncryptUtil.encryptBytes(encryptCipher, key, key.length)), encryptedIv, refreshToken, expiry);
	}
}
