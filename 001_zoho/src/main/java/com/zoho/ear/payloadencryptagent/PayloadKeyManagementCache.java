/*
 * Fetches request key pairs, client response public keys and server key metadata from the remote
 * key server and keeps them in memory for the cloud-mode branches of EARKeyManager. Each key
 * getter first checks its own LRU cache. On a miss it picks a service or org endpoint from the key
 * id, calls getKeyFromKMSServer, caches the returned "key" string and returns it.
 * getKeyFromKMSServer hands JWTKeypair's public key to HttpHandler and decrypts the reply's
 * encryptedResponseJson as a JWE with the matching private key. Storing a client public key posts
 * directly through HttpHandler and returns the key id the server assigns.
 */
package com.zoho.ear.payloadencryptagent;

import com.adventnet.iam.security.SecurityFilterProperties;
import com.zoho.ear.agent.util.HttpHandler;
import com.zoho.ear.agent.util.OAuthUtilLite;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EARInternalConfiguration;
import com.zoho.ear.common.util.LRUCacheMap;
import com.zoho.ear.jwt.JWTKeypair;
import com.zoho.ear.jwt.JWTUtil;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayloadKeyManagementCache {
	
	private static final Logger LOGGER = Logger.getLogger(PayloadKeyManagementCache.class.getName());

	/**
	 * Keyed by keyId. The constructor takes maxEntries, evictionBatchSize and cacheValidity (in
	 * milliseconds) from EARInternalConfiguration, and the same settings are used for all three
	 * caches.
	 */
	private static final LRUCacheMap<String, String> KMS_REQUEST_PUBLICKEY_CACHE = new LRUCacheMap<String, String>(EARInternalConfiguration.maxEntries, EARInternalConfiguration.evictionBatchSize,EARInternalConfiguration.cacheValidity,TimeUnit.MILLISECONDS);

	private static final LRUCacheMap<String, String> KMS_REQUEST_PRIVATEKEY_CACHE = new LRUCacheMap<String, String>(EARInternalConfiguration.maxEntries, EARInternalConfiguration.evictionBatchSize,EARInternalConfiguration.cacheValidity,TimeUnit.MILLISECONDS);

	private static final LRUCacheMap<String, String> KMS_RESPONSE_PUBLICKEY_CACHE = new LRUCacheMap<String, String>(EARInternalConfiguration.maxEntries, EARInternalConfiguration.evictionBatchSize,EARInternalConfiguration.cacheValidity,TimeUnit.MILLISECONDS);

	/**
	 * Once loaded, this is held for the life of the class with no expiry or reset here, so later
	 * changes to server key metadata are not seen by this class.
	 */
	private static JSONArray serverKeyMeta = null;

	protected static JSONArray getServerKeyMeta() throws EARException , Exception {
		if(serverKeyMeta == null) {
			JSONObject keyMeta  = new JSONObject();
			try {
				// The metadata call uses empty params and no OAuth.
				keyMeta = getKeyFromKMSServer("/kms/pe/requestkeymeta", "GET", new JSONObject(), false, null);
			}
			catch(Exception e) {
				
				// The caught exception is discarded, so callers see only APE05.
				throw new EARException(EARException.EARErrorCode.APE05);
                    
			}
			// getJSONArray throws if the reply has no server_key_meta array. The field then stays
			// null, and the next call fetches again.
			serverKeyMeta = keyMeta.getJSONArray("server_key_meta");
		}
		return serverKeyMeta;
	}

	protected static String getRequestPublicKey(String keyId) throws EARException , Exception {
		JSONObject keyMeta = null;
		if(KMS_REQUEST_PUBLICKEY_CACHE.containsKey(keyId)) {
			LOGGER.log(Level.FINE,"EARKeyManager:::Key returned from Cache:::{0}",new Object[]{keyId});
			return KMS_REQUEST_PUBLICKEY_CACHE.get(keyId);
		}
		JSONObject params =  new JSONObject();
		params.put("key_id", keyId);
		try {
			// A keyId equal to the configured service name selects the service endpoint,
			// authenticated with the EAR refresh token and sent with empty params. Any other keyId
			// is sent as key_id to the org endpoint without OAuth.
			if(keyId.equals(SecurityFilterProperties.getServiceName())) {

				String refreshToken = EARKeyManager.getEARRefreshToken();
				// Because this check sits inside the try, its APE06 reaches the caller as APE01,
				// like every other failure in the block.
				if(refreshToken == null || refreshToken.isEmpty()) {
                    LOGGER.log(Level.SEVERE,"EARKeyManager:::RefreshToken is not set:::");
                    throw new EARException(EARException.EARErrorCode.APE06);
                }
                keyMeta = getKeyFromKMSServer("/kms/pe/service/requestpublickey", "GET", new JSONObject(), true, refreshToken);
				
			}
			else {
				keyMeta = getKeyFromKMSServer("/kms/pe/requestpublickey", "GET", params, false, null);
			}
		}
		catch(Exception e) {
            LOGGER.log(Level.SEVERE,"EARKeyManager:::Exception while fetching request Public Key:::{0}",new Object[]{keyId});
            throw new EARException(EARException.EARErrorCode.APE01);
        }
		LOGGER.log(Level.INFO,"EARKeyManager:::Key returned from KMS Server:::Populating in cache:::{0}",new Object[]{keyId});
		// Only the "key" field is cached. If getString finds no such field it throws, and nothing
		// is cached.
		KMS_REQUEST_PUBLICKEY_CACHE.put(keyId, keyMeta.getString("key"));
		return keyMeta.getString("key");
	}


	protected static String getRequestPrivateKey(String keyId) throws EARException , Exception {
		JSONObject keyMeta = null;
		if(KMS_REQUEST_PRIVATEKEY_CACHE.containsKey(keyId)) {
			LOGGER.log(Level.FINE,"EARKeyManager:::Key returned from Cache:::{0}",new Object[]{keyId});
			return KMS_REQUEST_PRIVATEKEY_CACHE.get(keyId);
		}
		JSONObject params =  new JSONObject();
		params.put("key_id", keyId);
		try {

			// Same routing as getRequestPublicKey, but against the private-key endpoints; failures
			// surface as APE02.
			if(keyId.equals(SecurityFilterProperties.getServiceName())) {
				String refreshToken = EARKeyManager.getEARRefreshToken();
                if(refreshToken == null || refreshToken.isEmpty()) {
                    LOGGER.log(Level.SEVERE,"EARKeyManager:::RefreshToken is not set:::");
                    throw new EARException(EARException.EARErrorCode.APE06);
                }
                keyMeta = getKeyFromKMSServer("/kms/pe/service/requestprivatekey", "GET", new JSONObject(), true, refreshToken);
			} else {
				keyMeta = getKeyFromKMSServer("/kms/pe/requestprivatekey", "GET", params, false,null);
			}
		}
		catch(Exception e) {            
            LOGGER.log(Level.SEVERE,"EARKeyManager:::Exception while fetching request Private Key:::{0}",new Object[]{keyId});
            throw new EARException(EARException.EARErrorCode.APE02);
		}
		LOGGER.log(Level.INFO,"EARKeyManager:::Key returned from KMS Server:::Populating in cache:::{0}",new Object[]{keyId});
		KMS_REQUEST_PRIVATEKEY_CACHE.put(keyId, keyMeta.getString("key"));
		return keyMeta.getString("key");
	}


	protected static String storePublicKey(String orgId,String clientId, String publicKey, int expiry) throws EARException, Exception {
		JSONObject params =  new JSONObject();
		params.put("publickey", publicKey);
		params.put("client_id", clientId);
		params.put("expiry", String.valueOf(expiry));

		JSONObject response  = null;
		// An orgId made only of letters, the empty string included, is treated as a service name
		// and must equal the configured one, else APE07. Any id with a digit or another character,
		// for example "60012345", takes the org path with org_id and no OAuth.
		if (orgId.matches("^[a-zA-Z]*$")) {
			if(!orgId.equals(SecurityFilterProperties.getServiceName())) {
				LOGGER.log(Level.SEVERE,"EARKeyManager:::Invalid service name:::{0}", new Object[]{orgId});
				throw new EARException(EARException.EARErrorCode.APE07);
			}
            String refreshToken = EARKeyManager.getEARRefreshToken();
            if(refreshToken == null || refreshToken.isEmpty()) {
                LOGGER.log(Level.SEVERE,"EARKeyManager:::RefreshToken is not set:::");
                throw new EARException(EARException.EARErrorCode.APE06);
			}
			params.put("service_name", orgId);				
			// This call passes null as the last argument where getKeyFromKMSServer passes a public
			// key. The reply is read as plain JSON, with no JWE decryption step.
			response  = HttpHandler.getHTTPResponse(OAuthUtilLite.getKeyStoreDomain()+"/kms/pe/service/responsepublickey", params,"POST", true, refreshToken,null);
		}
		else {
			 params.put("org_id", orgId);
			response  = HttpHandler.getHTTPResponse(OAuthUtilLite.getKeyStoreDomain()+"/kms/pe/responsepublickey", params,"POST", false, null,null);
		}
       
        // response.get throws if status is missing. On failure err_msg is logged and APE04 is
        // thrown. The cache is not updated either way; stored keys are fetched later through
        // getClientPublicKey.
        if(response.get("status").equals("success")) {
            LOGGER.log(Level.INFO,"EARKeyManager:::Response PublicKey added successfully:::{0}: ClientId:{1}", new Object[]{orgId,clientId});
            return response.getString("key_id");
        }
        else {
            
            LOGGER.log(Level.SEVERE,"EARKeyManager:::Error while adding response publickey:::{0}: ClientId:{1}:::{2}", new Object[]{orgId,clientId,response.getString("err_msg")});
            throw new EARException(EARException.EARErrorCode.APE04);   
        }       
	
	}


	protected static String getClientPublicKey(String keyId) throws EARException, Exception {
		JSONObject keyMeta = null;
		if(KMS_RESPONSE_PUBLICKEY_CACHE.containsKey(keyId)) {
			LOGGER.log(Level.FINE,"EARKeyManager:::Key returned from Cache:::{0}",new Object[]{keyId});
			return KMS_RESPONSE_PUBLICKEY_CACHE.get(keyId);
		}
		JSONObject params =  new JSONObject();
		params.put("key_id", keyId);
		try {
            // The text before the first hyphen decides the route. For example, "KeyId-9f3a" begins
            // with "KeyId" and uses the OAuth service endpoint. Any other prefix, or an id without
            // a hyphen other than "KeyId" itself, goes to the org endpoint. Unlike the request-key
            // paths, the service call here keeps key_id in params.
            if(keyId.split("-")[0].equals("KeyId")) {

                String refreshToken = EARKeyManager.getEARRefreshToken();

                if(refreshToken == null || refreshToken.isEmpty()) {
                    LOGGER.log(Level.SEVERE,"EARKeyManager:::RefreshToken is not set:::");
                    throw new EARException(EARException.EARErrorCode.APE06);
                }

                keyMeta = getKeyFromKMSServer("/kms/pe/service/responsepublickey", "GET", params, true, refreshToken);
            }
			else {
				keyMeta = getKeyFromKMSServer("/kms/pe/responsepublickey", "GET", params, false, null);
			}
		}
		catch(Exception e) {
			// Every failure, including a missing refresh token, is reported as APE03 and is not
			// logged here.
			throw new EARException(EARException.EARErrorCode.APE03);
		}
		LOGGER.log(Level.INFO,"EARKeyManager:::Key returned from KMS Server:::Populating in cache:::{0}",new Object[]{keyId});
		KMS_RESPONSE_PUBLICKEY_CACHE.put(keyId, keyMeta.getString("key"));
		return keyMeta.getString("key");
	}

	 protected static JSONObject getKeyFromKMSServer(String kmsURI, String method, JSONObject params, boolean oauth, String refreshToken) throws JSONException, EARException, Exception {
		 
		 // The JWTKeypair instance supplies both the public key handed to HttpHandler and the
		 // private key that decrypts the reply.
		 JWTKeypair keypair = JWTKeypair.getInstance();
		JSONObject response = HttpHandler.getHTTPResponse(OAuthUtilLite.getKeyStoreDomain()+kmsURI, params,method, oauth, refreshToken, keypair.getPublicKey());
        
	    // The decrypted bytes become a String using the platform default charset and are parsed as
	    // the real response body.
	    String decryptedResponse = new String(JWTUtil.decryptJWE( response.getString("encryptedResponseJson"),keypair.getPrivateKey() ));
	 	response = new JSONObject(decryptedResponse);

	 	 // Success is judged from the decrypted body's status field. Otherwise err_msg is logged
	 	 // and AHT01 is thrown; each caller in this class catches it and throws its own code
	 	 // instead.
	 	 if(response.get("status").equals("success")) {

	         return response;
	     }
	     else {            
	         LOGGER.log(Level.SEVERE,"EARKeyManager:::Key NOT returned from KMS:::ERROR While Populating in cache:::{0}", 
	                                                  new Object[]{ response.getString("err_msg")});
	         throw new EARException(EARException.EARErrorCode.AHT01);
	     }
	    
	 }

}
