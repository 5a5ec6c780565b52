/*
 * Holds process-wide settings and per-refresh-token key material for the KMS agent, all in static
 * fields, so every caller in the JVM shares one copy. Per-token state sits in synchronized maps
 * keyed by refresh token. These maps are filled either by explicit setters or lazily by kmsinit,
 * which fetches an encrypted init response from the server and decrypts it with the JWT keypair.
 * The zaaid, Redis master key, kek id, KMS type and restricted-API getters call kmsinit when their
 * map lacks the token, so the first use of a token triggers the fetch. The key "-1" holds
 * common-key entries, written as a side effect of another token's init.
 */
package com.zoho.ear.common.util;

import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;
import com.zoho.conf.Configuration;
import com.zoho.ear.agent.util.HttpHandler;
import com.zoho.ear.agent.util.KMSRedisUtil;
import com.zoho.ear.agent.util.OAuthUtilLite;
import com.zoho.ear.common.util.EARException.EARErrorCode;
import com.zoho.ear.jwt.JWTKeypair;
import com.zoho.ear.jwt.JWTUtil;
import com.zoho.sas.container.AppResources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal configuration for KMSAgentAPIs
 *
 */

public class EARInternalConfiguration {

    static final Logger LOGGER = Logger.getLogger(EARInternalConfiguration.class.getName());
    public static int maxEntries = 1000;
    public static int evictionBatchSize = 100;
    public static int cacheValidity = 43200000;//12hrs in millisecond
    public static int connectionTimeOut=5000;
    public static int readTimeOut=60000;
    private static boolean isStandAloneMode = false;
    /**
     * Stays -1 until setLRUCacheExpiry is called; once set it holds milliseconds, not seconds.
     */
    private static long lruCacheExpiryTime = -1;
    /**
     * Starts true and is only ever switched to false, by getKMSFileRedisHost or getKMSDBRedisHost
     * when their host setting is missing; nothing here turns it back on.
     */
    private static boolean useRedis = true;
    /**
     * Per refresh token, a JSON object with redishost and redisport, plus kms_redis_user and
     * kms_redis_password when it was registered through setRemoteRedisHostWithAuthentication.
     */
    private static Map<String,JSONObject> remoteRedisHostMap = Collections.synchronizedMap(new HashMap<String, JSONObject>());
    private static Map<String,Boolean> localKMSMap = Collections.synchronizedMap(new HashMap<String, Boolean>());
    private static Map<String,String> kmsModuleRemoteURLMap = Collections.synchronizedMap(new HashMap<String, String>());
    private static int bcryptRounds = 4;
    /**
     * A token's presence here is what kmsinit uses to decide that the token is already
     * initialised. The "-1" entry holds the commonzaaid from the most recent successful init.
     */
    private static Map<String, String> zaaidMap        = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Per token, JSON holding redismasterkey as an AES SecretKeySpec, kms_type as an int and kekId
     * as a decimal string. The "-1" entry holds the common key and is overwritten by each init
     * whose response carries commonredismasterkey.
     */
    private static Map<String, JSONObject> redisMetaMap = Collections.synchronizedMap(new HashMap<String, JSONObject>());
    /**
     * Per token, moduleRedisMaster as an AES SecretKeySpec and kekId as a string, both taken from
     * the module-rek response.
     */
    private static Map<String, JSONObject> remoteRedisMetaMap = Collections.synchronizedMap(new HashMap<String, JSONObject>());
    /**
     * Holds the Redis user and password sent by the init response. The same object is stored under
     * the token and under "-1", so "-1" reflects the last token initialised.
     */
    private static Map<String, JSONObject> redisAuthMap = Collections.synchronizedMap(new HashMap<String, JSONObject>());
    /**
     * Token lists hold restricted API ids without "CK" in them, while the "-1" list holds those
     * containing "CK". Each individual map call is synchronized, but a containsKey followed by a
     * get is not atomic.
     */
    private static Map<String, List<String>> restrictedApisMap = Collections.synchronizedMap(new HashMap<String, List<String>>());
    /**
     * Set only by kmsinit when the response carries both commonredismasterkey and commonkey_check;
     * the last such init wins.
     */
    private static boolean checkCommonKey = false;
    private static boolean kmsAuditLog = false;
    public static boolean throwExceptionOnDecryption = true;
    public static String earOAuthRefreshToken=null;
    /**
     * Evaluated once at class load. getServiceName retries the lookup while this is still null.
     */
    public static String commonServiceName = SecurityFilterProperties.getServiceName();
    /**
     * Set through setZaaid and read only by getPersistence; it is separate from zaaidMap.
     */
    public static String spaceID = null;
    public static boolean isOrgIdEnabled = true;


    static {
        try {
            String path =  AppResources.getProperty("server.home");
            String conf          = path + "/conf/kmsagent.properties";
            EARAgentConfiguration.setAgentConfigPath(conf);
        } catch (EARException ex) {
            LOGGER.log(Level.SEVERE,":::KMS Agent:::Exception While loading properties and unable to enable STANDALONE:::");
        }     
    }    

    /**
     * Set standalone mode flag.
     *
     * @param bln
     *
     */
    public static void setStandAloneMode(boolean bln) {
        isStandAloneMode = bln;
        LOGGER.log(Level.INFO,":::KMSAgent:::Setting StandAlone Flag:::{0}",bln);
    }

    /**
     * Returns whether standalone mode is enabled
     *
     * @return
     */
    public static boolean isStandAloneMode() {
        return isStandAloneMode;
    }
    
    /**
     * Set Cache Expiration Time
     * @param seconds
     * @access protected
     */
    protected static void setLRUCacheExpiry(long seconds) {
        // Input is in seconds and is stored in milliseconds. For example, 30 becomes 30000. The
        // multiplication is done in long arithmetic because the parameter is a long.
        lruCacheExpiryTime = (seconds * 1000);
        LOGGER.log(Level.INFO,"EncryptAgent::::CacheTime set:::{0} seconds",seconds);
    }
    
    /**
     * Get Cache Expiration Time
     * @return 
     */
    public static long getLRUCacheExpiry() {
        return lruCacheExpiryTime;
    }

    /**
     * Returns whether redis is enabled
     *
     * @return
     */
    public static boolean isRedisUsed() {
        return useRedis;
    }

    /**
     * Returns whether Remote Redis Host is defined
     *
     * @return
     */
    public static boolean isRemoteRedisUsed(String refreshToken) {
        // True only when a host entry is stored for the token. setRemoteRedisHost skips storing
        // when redishost is null, so such a call leaves this false.
        if(remoteRedisHostMap.containsKey(refreshToken)){
            return true;
        }
        return false;
    }

    /**
     * Requires both credential keys in the stored entry. Entries created by setRemoteRedisHost
     * have neither key, so they always report false here.
     */
    public static boolean isRemoteRedisAuthEnabled(String refreshToken) {
        if(remoteRedisHostMap.containsKey(refreshToken)){
           JSONObject redisConf = remoteRedisHostMap.get(refreshToken);
           if(redisConf.has("kms_redis_user") && redisConf.has("kms_redis_password")) {
           	return true;
	   }
	}
	return false;
    }
    
    public static void setZaaid(String zaaid) {
        // This updates only spaceID, which getPersistence uses. It does not touch zaaidMap, so
        // getZaaid is unaffected.
        EARInternalConfiguration.spaceID = zaaid;
        LOGGER.log(Level.INFO,"EncryptAgent::::zaaid:::{0}",zaaid);
    }

    public static Persistence getPersistence() throws Exception {
        Persistence per = null;
        // With a spaceID the PersistenceLite bean is looked up for that space; without one, the
        // default lookup is used.
        if(EARInternalConfiguration.spaceID != null) {
           per = (Persistence) BeanUtil.lookup("PersistenceLite",EARInternalConfiguration.spaceID);
        }
        else{
           per = (Persistence) BeanUtil.lookup("PersistenceLite");
        }
        return per;
    }

    /**
     * Set Remote Redis Host link to EncryptAgent Library
     *
     * @param redishost
     * @param redisport
     * @param refreshToken
     *
     * @throws EARException
     */
    public static void setRemoteRedisHost(String redishost, int redisport, String refreshToken) throws EARException {
        	// The keypair is fetched before the null-token check, so a keypair failure is reported
        	// as AKS18 even when refreshToken is null.
        	JWTKeypair keypair;
        	try {
			keypair = JWTKeypair.getInstance();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while generating JWT keypair", e);
			throw new EARException(EARErrorCode.AKS18);
        	}
        try {
            if (refreshToken == null) {
                LOGGER.log(Level.SEVERE,":::KMS Agent:::RefreshToken is NULL:::Please send valid refreshToken:::");
                // This EARException is not caught by the JSONException handler below, so it
                // reaches the caller.
                throw new EARException(EARErrorCode.AKMM05);
            }
            JSONObject redishostJSON = new JSONObject();
            redishostJSON.put("redishost", redishost);
            redishostJSON.put("redisport", redisport);
            // fetch the module redis master key and kek id from the KMS server
            try {
            	// The request carries the agent's public key, and the server's reply is a JWE in
            	// encryptedResponseJson that only the matching private key can decrypt. The
            	// decrypted JSON gives moduleRedisMaster as hex for an AES key, and kekId as a
            	// long that is stored as a string.
            	JSONObject resp = HttpHandler.getHTTPResponse(OAuthUtilLite.getEARDomain() + "/zkms/v1/module-rek", new JSONObject(), "GET", true, refreshToken, keypair.getPublicKey());
            	String respStr = new String(JWTUtil.decryptJWE(resp.getString("encryptedResponseJson"), keypair.getPrivateKey()));
            	resp = new JSONObject(respStr);
            	JSONObject remoteRedisMeta = new JSONObject();
				remoteRedisMeta.put("moduleRedisMaster", new SecretKeySpec(HexConverterUtil.BASE16_DECODE(resp.getString("moduleRedisMaster")), "AES"));
				remoteRedisMeta.put("kekId", String.valueOf(resp.getLong("kekId")));
				remoteRedisMetaMap.put(refreshToken, remoteRedisMeta);
            }
            catch(Exception ex) {
            	// A failed key fetch is only logged and registration still continues.
            	// getRemoteRedisMasterKeySpec retries the fetch later when the entry is missing.
            	LOGGER.log(Level.SEVERE,"::::Exception while fetching Remote redis Kek Id :::",ex);
            }
            if (redishost!=null) {
                remoteRedisHostMap.put(refreshToken, redishostJSON); //No I18N
            }
            // The host entry is stored before the pool is requested. The false argument contrasts
            // with the true passed by the authenticated variant.
            KMSRedisUtil.getRemoteJedisPool(refreshToken, false);
            LOGGER.log(Level.INFO,"KMS Agent:::Remote Redis Host Set for KMS Module:::");
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE,"KMS Agent:::Json Exception while in setting Remote Redis Host:::",ex);
        }
    }

    /**
     * Set Remote Redis Host link to EncryptAgent Library with Authentication information
     *
     * @param redishost
     * @param redisport
     * @param refreshToken
     * @param redisUserName
     * @param redisPassword
     *
     * @throws EARException
     */
    public static void setRemoteRedisHostWithAuthentication(String redishost, int redisport, String refreshToken,String redisUserName,String redisPassword)
                                                                                                                        throws EARException {
        try {
            if (refreshToken == null) {
                // Unlike the other setters, a null token returns silently here instead of throwing
                // AKMM05.
                return;
            }
            JSONObject redisHostWithAuthJSON = new JSONObject();
            redisHostWithAuthJSON.put("redishost", redishost);
            redisHostWithAuthJSON.put("redisport", redisport);
            redisHostWithAuthJSON.put("kms_redis_user",redisUserName);
            redisHostWithAuthJSON.put("kms_redis_password",redisPassword);
            // The entry is stored only when host, user and password are all non-null. When it is
            // stored, it replaces any earlier unauthenticated entry for the same token. Unlike
            // setRemoteRedisHost, no module-rek key is fetched here.
            if (redishost!=null && redisUserName!= null && redisPassword!=null) {
                remoteRedisHostMap.put(refreshToken, redisHostWithAuthJSON);
            }
            KMSRedisUtil.getRemoteJedisPool(refreshToken,true);
            LOGGER.log(Level.INFO,"KMS Agent:::Remote Redis Host and Authentication credentials Set for KMS Module:::");
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE,":::KMS Agent:::Json Exception while in setting Remote Redis Host and Authentication credentials:::",ex);
        }
    }

    /**
     * Set Flag "IS_LOCAL_KMS"(Used for Local and Remote Redis Host)
     * 
     * @param flag
     * @param refreshToken 
     * @throws EARException
     */ 
    public static void setLocalKMSFlag(boolean flag, String refreshToken) throws EARException {
        if (refreshToken != null) {
            // Overwrites any earlier flag for the token.
            localKMSMap.put(refreshToken, flag);
            LOGGER.log(Level.INFO,"KMS Agent:::Local KMS FLAG SET:::{0}",flag);
        }else{  
            LOGGER.log(Level.SEVERE,":::KMS Agent:::RefreshToken is NULL:::Please send valid refreshToken:::");
            throw new EARException(EARErrorCode.AKMM05);
        }  
    }

    /**
     * Get "IS_LOCAL_KMS" Flag status
     * @param refreshToken 
     * @return 
     */ 
    public static boolean getLocalKMSFlag(String refreshToken) { 
        if(localKMSMap.containsKey(refreshToken)){
            return localKMSMap.get(refreshToken);
        }
        // Tokens never registered through setLocalKMSFlag count as local, so the default is true.
        return true;
    } 

    /**
     * Set Remote KMS Service URL
     * @param remoteURL
     * @param refreshToken 
     * @throws EARException
     */ 
    public static void setRemoteKMSModuleURL(String remoteURL, String refreshToken) throws EARException {
        if (refreshToken != null) {
            kmsModuleRemoteURLMap.put(refreshToken, remoteURL);
        }else{  
            LOGGER.log(Level.SEVERE,":::KMS Agent:::RefreshToken is NULL:::Please send valid refreshToken:::");
            throw new EARException(EARErrorCode.AKMM05);
        }  
    }

    /**
     * Get Remote KMS Service URL
     * @param refreshToken 
     * @return remoteURL
     * @throws EARException 
     */ 
    public static String getRemoteKMSModuleURL(String refreshToken) throws EARException {
        // Uses containsKey rather than a null check, so a null URL stored through
        // setRemoteKMSModuleURL is returned as null instead of raising AKMM04.
        if(kmsModuleRemoteURLMap.containsKey(refreshToken)){
            return kmsModuleRemoteURLMap.get(refreshToken);
        }else{
            LOGGER.log(Level.SEVERE,":::KMS Module:::Remote KMS Module URL is NULL:::Please set Remote URL For KMS Module:::");
            throw new EARException(EARErrorCode.AKMM04);
        }
    } 

    /**
     * Set Hash Rounds for BCrypt Algorithm
     * @param rounds
     */
    public static void setBCryptHashRounds(int rounds) {
        // No range check is done here; the value is stored as given and read back by
        // getBCrpytHashRounds.
        bcryptRounds = rounds;
    }

    /**
     * Get configured Hash Rounds for BCrypt Algorithm
     *
     * @return
     */
    public static int getBCrpytHashRounds() {
        return bcryptRounds;
    }
    
    /**
     * Get KMS Client id configured in ZAC
     * @return 
     * @throws EARException 
     */
    public static String getKMSClientId() throws EARException{       
        String kms_client_id=Configuration.getString("kms.client.id");
        // A missing setting and an empty one are treated alike and both raise AZC03.
        if(kms_client_id==null || kms_client_id.isEmpty()){
            LOGGER.log(Level.INFO,"KMS::::ClientId Fetched from ZAC is NULL:::Check configuration.properties File:::");
            throw new EARException(EARErrorCode.AZC03);
        }
        return kms_client_id;
    }
    
    /**
     * Get KMS Client Secret value configured in ZAC
     * @return 
     * @throws EARException 
     */
    public static String getKMSClientSecret() throws EARException{
        String kms_client_secret=Configuration.getString("kms.client.secret");
        
        if(kms_client_secret==null || kms_client_secret.isEmpty()){  
            LOGGER.log(Level.INFO,"KMS::::ClientSecret Fetched from ZAC is NULL:::Check configuration.properties File:::");
            throw new EARException(EARErrorCode.AZC04);
        }
        return kms_client_secret;
    }
    
    /**
     * Get KMS file redis Host Ip configured in ZAC
     * @return
     * @throws EARException 
     */
    public static String getKMSFileRedisHost() throws EARException{
        String kms_file_redis_host=Configuration.getString("kms.file.redis.ip");
        
        // A null or empty host does not throw. It disables Redis for the whole process and returns
        // the null or empty value unchanged to the caller.
        if(kms_file_redis_host==null || kms_file_redis_host.isEmpty()){  
            LOGGER.log(Level.INFO,"KMS::::FileRedisIp Fetched from ZAC is NULL:::");
            useRedis = false;
            LOGGER.log(Level.INFO,"KMS::::Redis is disabled in the deployment:::");
        }
        return kms_file_redis_host;
    }
    
    /**
     * Get KMS DB redis Host Ip configured in ZAC
     * @return 
     * @throws EARException 
     */
    public static String getKMSDBRedisHost() throws EARException{
        String kms_db_redis_host=Configuration.getString("kms.db.redis.ip");
        
        // Works the same way as the file-host check above: a missing DB Redis host also turns
        // useRedis off.
        if(kms_db_redis_host==null || kms_db_redis_host.isEmpty()){   
            LOGGER.log(Level.INFO,"KMS::::DBRedisIp Fetched from ZAC is NULL:::");
            useRedis = false;
            LOGGER.log(Level.INFO,"KMS::::Redis is disabled in the deployment:::");
        }
        return kms_db_redis_host;
    }
    
    /**
     * Get Kms redis port configured in ZAC
     * @return 
     */
    public static int getKMSRedisPort() throws EARException{
        String kms_redis_port=Configuration.getString("kms.redis.port");
        
        if(kms_redis_port!=null && !kms_redis_port.isEmpty()){
            // Integer.parseInt throws NumberFormatException for a non-numeric value, and that
            // exception is not converted to an EARException.
            return Integer.parseInt(kms_redis_port);
        }else{  
            LOGGER.log(Level.INFO,"KMS::::RedisPort Fetched from ZAC is NULL:::Check configuration.properties File:::");
            throw new EARException(EARErrorCode.AZC07);
        }
    }
    
    /**
     * Get KMS Remote Redis port
     * @return
     */
    public static int getRemoteRedisPort(String refreshToken){
        // Returns 0 both when no host is registered and when the stored port cannot be read as an
        // int.
        if(remoteRedisHostMap.containsKey(refreshToken)){
            try {
                    return remoteRedisHostMap.get(refreshToken).getInt("redisport");
            } catch(JSONException ex) {
                    LOGGER.log(Level.SEVERE,"KMS Agent:::Json Exception while in getting Remote Redis Port:::",ex);
            }
        }
        return 0;
    }

    /**
     * Get KMS Remote Redis Credentials
     * @param refreshToken
     * @return
     */
    public static JSONObject getRemoteRedisCredentials(String refreshToken){
		JSONObject redisCredentials = null;
		// Returns null when there is no entry. It also returns null when the entry lacks the
		// credential keys, as entries from setRemoteRedisHost do, because getString then throws a
		// JSONException that is caught here.
		if(remoteRedisHostMap.containsKey(refreshToken)){
			try {
				String redisUserName = remoteRedisHostMap.get(refreshToken).getString("kms_redis_user");
				String redisPassword = remoteRedisHostMap.get(refreshToken).getString("kms_redis_password");
				redisCredentials = new JSONObject();
				redisCredentials.put("kms_redis_user", redisUserName);
				redisCredentials.put("kms_redis_password", redisPassword);

			} catch(JSONException ex) {
				LOGGER.log(Level.SEVERE,"KMS Agent:::Json Exception while getting Remote Redis Credentials:::",ex);
			}
		}
		return redisCredentials;
	}
    
    /**
     * Get KMS Common RefreshToken configured in ZAC
     * @return 
     * @throws EARException 
     */
    public static String getKMSCommonRefreshToken() throws EARException{
        String kms_common_refreshtoken=Configuration.getString("kms.common.refreshtoken");
        
        if(kms_common_refreshtoken!=null && !kms_common_refreshtoken.isEmpty()){
            return kms_common_refreshtoken;
        }else{  
            LOGGER.log(Level.INFO,"KMS::::Common RefreshToken Fetched from ZAC is NULL:::Check configuration.properties File:::");
            throw new EARException(EARErrorCode.AZC08);
        }
    }
    
    /**
     * Get KMS remote Redis Host
     * @return
     */
    public static String getRemoteRedisHost(String refreshToken){
        // Returns null when no remote host is registered for the token.
        if(remoteRedisHostMap.containsKey(refreshToken)){
            try {
                return remoteRedisHostMap.get(refreshToken).getString("redishost");
            } catch(JSONException ex) {
                LOGGER.log(Level.SEVERE,"KMS Agent:::Json Exception while in getting Remote Redis Host:::",ex);
            }
        }
        return null;
    }
    /**
     * Initializing zaaid, redis master keys, redis credentials and restricted APIs from the KMS server
     * @param refreshToken
     * @throws EARException
     */   
     public static synchronized void kmsinit(String refreshToken) throws EARException {
         JWTKeypair keypair;
         try {
        	 keypair = JWTKeypair.getInstance();
         } catch (Exception e) {
        	 LOGGER.log(Level.SEVERE,"Exception while generating JWT keypair", e);
        	 throw new EARException(EARErrorCode.AKS18);
         }
         // the common key token "-1" is never fetched from the server
         if( (zaaidMap == null || !zaaidMap.containsKey(refreshToken)) && !refreshToken.equals("-1")) {
             JSONObject jasonResp;
             try {
            	 // make call
                 jasonResp = HttpHandler.getHTTPResponse(OAuthUtilLite.getEARDomain() + "/kms/initagent", new JSONObject(), "GET", true, refreshToken, keypair.getPublicKey());
                 // Same JWE exchange as the module-rek call: the response is decrypted with the
                 // private key that pairs with the public key sent in the request.
                 String respStr = new String(JWTUtil.decryptJWE(jasonResp.getString("encryptedResponseJson"), keypair.getPrivateKey()));
                 jasonResp = new JSONObject(respStr);
                 // valid JSON Response
                 if(jasonResp.get("status").equals("success")) {

                	// Fetch restricted APIs
                 	try {
                        if(jasonResp.has("restricted_apis")) {
	                    	// Splits the comma list by whether each id contains "CK". For example,
	                    	// "ENC,CK_DEC" gives the token [ENC] and "-1" gets [CK_DEC]. The "-1"
	                    	// list is replaced on every init that carries restricted_apis.
	                    	String[] apiList = ((String)jasonResp.get("restricted_apis")).split(",");
	                    	List<String> restrictedApiList = new ArrayList<String>();
	                    	List<String> restrictedCommonKeyApiList = new ArrayList<String>();
				for(String api:apiList){
				       // common kek api list
	                    		if(api.contains("CK")) {
	                    			restrictedCommonKeyApiList.add(api);
	                    		} else {
	                    			restrictedApiList.add(api);
	                    		}
	                    	}                    		
	                    	restrictedApisMap.put(refreshToken, restrictedApiList);
	                    	restrictedApisMap.put("-1", restrictedCommonKeyApiList); //No I18N
                        } else {
                        	// Without restricted_apis the token gets an empty list, so later
                        	// checks find nothing restricted; the "-1" list is left as it was.
                        	restrictedApisMap.put(refreshToken, new ArrayList<String>()); 
                        }
                     } catch(Exception ex) {
                     	// Only logged, so the token may end up with no list at all.
                     	LOGGER.log(Level.SEVERE,"KMS:::Exception while fetching restricted APIs", ex);
                     }

             		// Fetch redis info
	                 try {
	                     JSONObject redisMeta = new JSONObject();
						// The token's own meta is stored before the common meta is built. That
						// order lets the catch below tell whether the token's own meta was stored
						// before the failure.
						redisMeta.put("redismasterkey", new SecretKeySpec(HexConverterUtil.BASE16_DECODE(jasonResp.getString("redismasterkey")), "AES"));
						redisMeta.put("kms_type", jasonResp.getInt("kms_type"));
						redisMeta.put("kekId", String.valueOf(jasonResp.getLong("kekId")));
						redisMetaMap.put(refreshToken, redisMeta);
	                     // The common key is optional. When it is present, its kms type and kek id
	                     // fields are required, and a missing one jumps to the catch below.
	                     if(jasonResp.has("commonredismasterkey")){
	                         JSONObject commonRedisMeta = new JSONObject(); 
							commonRedisMeta.put("redismasterkey", new SecretKeySpec(HexConverterUtil.BASE16_DECODE(jasonResp.getString("commonredismasterkey")), "AES"));
							commonRedisMeta.put("kms_type", jasonResp.getInt("common_kms_type"));
							commonRedisMeta.put("kekId", String.valueOf(jasonResp.getLong("commonkey_kekId")));
							
							if(jasonResp.has("commonkey_check")) {
								checkCommonKey = jasonResp.getBoolean("commonkey_check");
							}
							redisMetaMap.put("-1", commonRedisMeta);
	                     }
	                 } catch(Exception ex) {
	                         LOGGER.log(Level.SEVERE,"KMS::::Exeption while generating Cipher for Redis Master:::", ex); //No I18N
	                         // If the failure came after the token's own meta was stored, for
	                         // example in the common part, init continues. Otherwise it throws
	                         // AOA02, which the outer EARException handler rewraps.
	                         if(!redisMetaMap.containsKey(refreshToken)) {
	                             throw new EARException(EARErrorCode.AOA02);
	                         }
	                 }
			
	                 // A missing zaaid or commonzaaid throws a JSONException into the outer
	                 // handler. When the token's meta exists, that handler only logs, so the zaaid
	                 // may not be stored and the next getter call repeats the fetch. If only
	                 // commonzaaid is missing, the token's zaaid is kept but the credential and
	                 // audit-log steps are skipped.
	                 zaaidMap.put(refreshToken, jasonResp.getString("zaaid")); //No I18N
	                 zaaidMap.put("-1", jasonResp.getString("commonzaaid")); //No I18N
	                 // Both fields are needed. The same credentials are stored for the token and
	                 // for "-1".
	                 if(jasonResp.has("kms_redis_user") && jasonResp.has("kms_redis_password")){
	                	 JSONObject redisAuth = new JSONObject();
	                	 redisAuth.put("kms_redis_user", jasonResp.getString("kms_redis_user"));
	                	 redisAuth.put("kms_redis_password", jasonResp.getString("kms_redis_password"));
	                	 redisAuthMap.put(refreshToken, redisAuth);
				 redisAuthMap.put("-1", redisAuth);
	                 }
	                 if(jasonResp.has("kms_audit_log")){
	                	 // A process-wide flag; the last init that carries kms_audit_log decides
	                	 // it.
	                	 kmsAuditLog = jasonResp.getBoolean("kms_audit_log");	                	 
	                 }
	                 LOGGER.log(Level.INFO,"KMS::::ZAAID/RedisMaster/RedisCredentials fetched from KMS server::::Success"); 
             	 } else {
             		LOGGER.log(Level.SEVERE,"KMS ZAAID/RedisMaster/RedisCredentials fetch failure response::::Failed{0}",jasonResp.get("err_msg")); //No I18N
             		throw new EARException(EARErrorCode.AOA02);
             	 }
             } catch(JSONException ex) {
                 LOGGER.log(Level.SEVERE, ":::JSONException while fetching ZAAID/RedisMaster/RedisCredentials from response:::", ex); //No I18N
                 // Only a JSON failure before the token's Redis meta existed is fatal here.
                 if(!redisMetaMap.containsKey(refreshToken)) {
                     throw new EARException(EARErrorCode.AOA02);
                 }
             } catch (EARException ex) {
                 LOGGER.log(Level.SEVERE,"KMS::::ZAAID/RedisMaster/RedisCredentials fetched from KMS server::::Failed", ex); //No I18N
                 // Catches the AOA02 raised for a non-success status and the one raised for
                 // missing meta, and keeps the original as the cause.
                 throw new EARException(ex, EARErrorCode.AOA02);
             } catch (Exception ex) {
            	LOGGER.log(Level.SEVERE, ":::Exception while decrypting response JSON:::", ex); //No I18N
            	// Covers HTTP, decryption and any other failure, all reported as AKS17.
            	throw new EARException(EARErrorCode.AKS17);
             }
         }
     }
     
    public static boolean isAuditLogEnabled(){
    	return kmsAuditLog;
    }

    /**
     * Get zaaid
     * @return zaaid
     * @throws EARException
     */
    public static String getZaaid(String refreshToken) throws EARException{
        // Triggers kmsinit on first use. For "-1", kmsinit fetches nothing, so the result is
        // whatever an earlier token's init stored, or null.
        if(zaaidMap==null || !zaaidMap.containsKey(refreshToken)) {
            //Refetching zaaid
            LOGGER.log(Level.SEVERE,"KMS::::ZAAID is NULL:::Trying to refetch from KMS server");
            kmsinit(refreshToken);
            LOGGER.log(Level.SEVERE,"ZAAID After Refetching from server:::{0}",zaaidMap.get(refreshToken));
        }
        return zaaidMap.get(refreshToken);
    }

    public static String getRedisKekId(String refreshToken) throws JSONException, EARException{
        if(redisMetaMap==null || !redisMetaMap.containsKey(refreshToken)){
            LOGGER.log(Level.SEVERE,"KMS:::RedisMeta is NULL:::Trying to fetch again from KMS Server::::");
            kmsinit(refreshToken);
        }
        // kekId was stored by kmsinit as String.valueOf of a long, so it is read back as a String.
        return (String)redisMetaMap.get(refreshToken).get("kekId");
    }
       
    /**
     * Get key spec for Redis Master
     * @return key spec
     * @throws JSONException
     * @throws EARException
     */
    public static SecretKeySpec getRedisMasterKeySpec(String refreshToken) throws JSONException, EARException{
        if(redisMetaMap==null || !redisMetaMap.containsKey(refreshToken)){
            LOGGER.log(Level.SEVERE,"KMS:::RedisMeta is NULL:::Trying to fetch again from KMS Server::::");
            kmsinit(refreshToken);
        }
        // The value is the AES SecretKeySpec built from the hex redismasterkey during kmsinit.
        return (SecretKeySpec)redisMetaMap.get(refreshToken).get("redismasterkey");
    }
    
    /**
     * Get key spec for Redis Master for Remote Redis server
     * @return key spec
     * @throws JSONException
     * @throws EARException
     */ 
    public static SecretKeySpec getRemoteRedisMasterKeySpec(String refreshToken) throws JSONException, EARException{
    	// Unlike kmsinit this method is not synchronized, so concurrent first calls can each fetch
    	// and store the key; the last put wins.
    	JWTKeypair keypair;
    	try {
    		keypair = JWTKeypair.getInstance();
    	} catch (Exception e) {
    		LOGGER.log(Level.SEVERE,"Exception while generating JWT keypair", e);
    		throw new EARException(EARErrorCode.AKS18);
    	}
    	try {
    		// Fetches the module key lazily, using the same request and decryption as
    		// setRemoteRedisHost.
    		if(remoteRedisMetaMap==null || !remoteRedisMetaMap.containsKey(refreshToken)){
                        LOGGER.log(Level.SEVERE,"KMS:::Remote RedisMeta is NULL:::Trying to fetch again from KMS Server::::");
            		JSONObject resp = HttpHandler.getHTTPResponse(OAuthUtilLite.getEARDomain() + "/zkms/v1/module-rek", new JSONObject(), "GET", true, refreshToken, keypair.getPublicKey());
                	String respStr = new String(JWTUtil.decryptJWE(resp.getString("encryptedResponseJson"), keypair.getPrivateKey()));
                	resp = new JSONObject(respStr);
                	JSONObject remoteRedisMeta = new JSONObject();
					remoteRedisMeta.put("moduleRedisMaster", new SecretKeySpec(HexConverterUtil.BASE16_DECODE(resp.getString("moduleRedisMaster")), "AES"));
					remoteRedisMeta.put("kekId", String.valueOf(resp.getLong("kekId")));
					remoteRedisMetaMap.put(refreshToken, remoteRedisMeta);
            	}
    		return (SecretKeySpec)remoteRedisMetaMap.get(refreshToken).get("moduleRedisMaster");
    	}
    	catch (Exception ex) {
        	LOGGER.log(Level.SEVERE, ":::Exception while decrypting response JSON:::", ex); //No I18N
        	throw new EARException(EARErrorCode.AKS17);
        }
    	
    }
    
    /**
     * @return KMS Type, -1 for the common key when not yet fetched
     * @throws JSONException
     * @throws EARException 
     */
    public static int getKMSType(String refreshToken) throws JSONException, EARException{
    	if(redisMetaMap==null || !redisMetaMap.containsKey(refreshToken)){
            // For "-1" with no common meta yet, this returns -1 instead of calling kmsinit, which
            // would fetch nothing for that key anyway.
            if(refreshToken.equals("-1")) { //No I18N
                return -1;
            } else {
                LOGGER.log(Level.SEVERE,"KMS:::RedisMeta is NULL:::Trying to fetch again from KMS Server::::");
                kmsinit(refreshToken);
            }
        }
       return (int) redisMetaMap.get(refreshToken).getInt("kms_type");
    }
    
    public static boolean checkCommonkey() {
        return checkCommonKey;
    }
    
    /**
     * Update zaaid for the given refresh token
     * @throws JSONException
     * @throws EARException
     */
    public static void updateZaaid(String refreshToken, String zaaid) throws JSONException, EARException{
        // Overwrites any fetched value. Since kmsinit treats a stored zaaid as done, storing one
        // here for a new token also stops kmsinit from fetching the other data for that token.
        zaaidMap.put(refreshToken, zaaid);
    }

    /**
     * Get KMS redis Auth Credentials
     * @return
     * @throws JSONException
     * @throws EARException
     */
    public static JSONObject getRedisCredentials(String refreshToken) throws JSONException, EARException {
        JSONObject redisCredentials = null;
        // Returns a fresh JSON object with the two fields, or null when kmsinit stored no
        // credentials for the token.
        if(redisAuthMap!=null && redisAuthMap.containsKey(refreshToken)){
            redisCredentials = new JSONObject();
            String redisUserName = redisAuthMap.get(refreshToken).getString("kms_redis_user");
            String redisPassword = redisAuthMap.get(refreshToken).getString("kms_redis_password");
            redisCredentials.put("kms_redis_user", redisUserName);
            redisCredentials.put("kms_redis_password", redisPassword);
            return redisCredentials;
        } else {
            LOGGER.log(Level.SEVERE,"KMS:::Redis Credentials are NULL:::Returning null value::::");
            return null;
        }
    }

    /**
     * Check whether the API is restricted
     * @return
     * @throws JSONException
     * @throws EARException
     */
    public static boolean isRestrictedApi(String refreshToken, String actualSourceId) throws JSONException, EARException{
        if (refreshToken == null) {
            // A null token means the id is searched across every stored list, including "-1".
            // Iterating a Collections.synchronizedMap needs this explicit lock on the map.
            synchronized (restrictedApisMap) {
            for(Map.Entry<String, List<String>> entry:restrictedApisMap.entrySet()) {
                List<String> sourceList = entry.getValue();
                if (sourceList.contains(actualSourceId))
                    return true;
            }
            }
            return false;

        } else if ("-1".equals(refreshToken)) { //No I18N
            // The common list is consulted without any fetch; when no init has stored it yet,
            // nothing counts as restricted.
            if (restrictedApisMap.get("-1") != null) {
                return restrictedApisMap.get("-1").contains(actualSourceId);
            }
            return false;
        } else {
            if(restrictedApisMap==null || !restrictedApisMap.containsKey(refreshToken)) {
                // A first-time token triggers kmsinit, after which its own list is used.
                kmsinit(refreshToken);
            }
            return restrictedApisMap.get(refreshToken).contains(actualSourceId);
                }

    }

    /**
     * Get refresh token for the Account
     * @return actualRefreshToken
     * @throws EARException
     */
    public static String getEARRefreshToken() throws EARException{	
        // The public earOAuthRefreshToken field must be assigned before this is called; otherwise
        // AZA01 is thrown.
        if(earOAuthRefreshToken != null){	
            return earOAuthRefreshToken;	
        }else{
            LOGGER.log(Level.SEVERE,":::RefreshToken is NULL:::Please set RefreshToken :::");	
            throw new EARException(EARErrorCode.AZA01);	
        }
    }
    
    public static String getServiceName() throws EARException{
        if(commonServiceName != null){	
            return commonServiceName;	
        }
        LOGGER.log(Level.INFO,"::: DBEncryptAgent:::ServiceName is NULL:::Trying to fetch again from SecurityFilterProperties:::");
        // Retries the lookup on each call until it yields a value, then caches it in
        // commonServiceName for later calls.
        commonServiceName = SecurityFilterProperties.getServiceName();
        if(commonServiceName != null){
               return commonServiceName;
       }else{
               LOGGER.log(Level.SEVERE,"::: DBEncryptAgent:::ServiceName is NULL:::");
               throw new EARException(EARErrorCode.ADB03);
       }
    }
}
