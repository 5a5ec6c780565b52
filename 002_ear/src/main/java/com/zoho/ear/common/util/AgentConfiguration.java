/*
 * Holds process-wide KMS agent settings and lazily loads the values the agent needs. Client id,
 * secret, the two Redis hosts, the port and the common refresh token come from the Configuration
 * source through fetchKMSProperties, and their getters reload them when empty. Per-token ZAAID,
 * Redis master key, IV and kms_type come from the server's /kms/initagent endpoint through
 * kmsinit, which getZaaid and the redis meta getters call when their entry is missing. Remote
 * Redis host, local flag and remote module URL are per-token values that callers must set before
 * the matching getters can return them.
 */
package com.zoho.ear.common.util;

import com.zoho.conf.Configuration;
import com.zoho.ear.agent.util.HttpHandler;
import com.zoho.ear.agent.util.KMSRedisUtil;
import com.zoho.ear.agent.util.OAuthUtilLite;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide KMS agent settings, held in static fields. The per-tenant values are kept in maps
 * keyed by refresh token. The maps are synchronized HashMaps; of the methods, only fetchKMSProperties
 * and kmsinit are synchronized.
 */
public class AgentConfiguration
{
	static final Logger LOGGER = Logger.getLogger(AgentConfiguration.class.getName());
	/**
	 * maxEntries and cacheValidity are changed together by configureKeyCache; evictionBatchSize
	 * has no setter here and can only be changed by assigning the public field.
	 */
	public static int maxEntries = 1000;
	public static int evictionBatchSize = 100;
	public static int cacheValidity = 43200000;
	
	/**
	 * Both timeouts are public and mutable; setConnectionTimeOut and setReadTimeOut store the
	 * given value without any range check.
	 */
	public static int connectionTimeOut = 5000;
	public static int readTimeOut = 60000;

	private static Map<String,String> zaaidMap=Collections.synchronizedMap(new HashMap<String,String>()); //REFRESHTOKEN ---> ZAAID
	//REFRESHTOKEN ---> JSON holding redis master key spec, redis master iv spec and kms_type
	private static Map<String,JSONObject> redisMetaMap=Collections.synchronizedMap(new HashMap<String,JSONObject>());
	/**
	 * Maps a refresh token to a JSON object with "redishost" and "redisport", written by
	 * setRemoteRedisHost and read by getRemoteRedisHost and getRemoteRedisPort.
	 */
	private static Map<String, JSONObject> remoteRedisHostMap = Collections.synchronizedMap(new HashMap<String, JSONObject>());
	
	/**
	 * A token with no entry reads as true in getLocalKMSFlag, so local KMS is the default.
	 */
	private static Map<String, Boolean> localKMSMap = Collections.synchronizedMap(new HashMap<String, Boolean>());
	
	/**
	 * A token stored with a null URL counts as present, so getRemoteKMSModuleURL returns null for
	 * it instead of throwing.
	 */
	private static Map<String, String> kmsModuleRemoteURLMap = Collections.synchronizedMap(new HashMap<String, String>());
	
	/**
	 * The six fields below are loaded together by fetchKMSProperties. The "6379" port default does
	 * not stop a reload, and any reload overwrites it with the configured value.
	 */
	private static String kmsClientId=null;
	private static String kmsClientSecret=null;
	private static String kmsFileRedisHost=null;
	private static String kmsDBRedisHost=null;
	private static String kmsModuleRefreshToken=null;
	private static String kmsRedisPort="6379";
	private static String kmsCommonRefreshToken = null;
	
	/**
	 * Set to true by setRemoteRedisHost and never reset in this class, even when the host passed
	 * is null.
	 */
	private static boolean useRemoteRedis = false;
	
	private static int bcryptRounds = 4;
	
	private static boolean isStandAloneMode = false;
	
	/**
	 * Starts true; disableExceptionOnDecryption can only turn it off, so turning it back on needs
	 * a direct assignment.
	 */
	public static boolean throwExceptionOnDecryption=true;
	
	public static void setConnectionTimeOut(int timeout) {
		connectionTimeOut = timeout;
	}
	
	public static void setReadTimeOut(int timeout) {
		readTimeOut = timeout;
	}
	
	/**
	 * Does not touch evictionBatchSize.
	 */
	public static void configureKeyCache(int maxCount, int validity){
		maxEntries = maxCount;
		cacheValidity = validity;
	}
	
	public static void disableExceptionOnDecryption()
	{
		throwExceptionOnDecryption=false;
		LOGGER.log(Level.INFO,"KMS Agent:::Throwing Exception on DBEncryptAgent Decryption diabled:::");
	}

	public static boolean isRemoteRedisUsed() {
		return useRemoteRedis;
	}
	
	/**
	 * A null token throws E008_8 before any state changes. After that, the remote flag is set even
	 * if the host is null. A JSONException is logged and swallowed. Example: ("h", 6380, "t")
	 * stores {"redishost":"h","redisport":6380}, so getRemoteRedisPort("t") returns 6380.
	 */
	public static void setRemoteRedisHost(String redisHost, int redisPort,
			String refreshToken) throws EARException {

		try {

			if (refreshToken == null) {
				LOGGER.log(
						Level.SEVERE,
						":::KMS Agent:::RefreshToken is NULL:::Please send vaid refreshToken:::");
				throw new EARException("E008_8");
			}
			
			useRemoteRedis = true;

			JSONObject redisHostJson = new JSONObject();
			redisHostJson.put("redishost", redisHost);
			redisHostJson.put("redisport", redisPort);

			// With a null host nothing is stored, so any earlier entry for this token stays in
			// place.
			if (redisHost != null) {
				remoteRedisHostMap.put(refreshToken, redisHostJson);
			}

			// Runs after the put, so a host stored by this call is already in the map when the
			// pool lookup happens.
			KMSRedisUtil.getRemoteJedisPool(refreshToken);

			LOGGER.log(Level.INFO,
					"KMS Agent:::Remote Redis Host Set for KMS Module:::");

		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE,
					"KMS Agent:::Json Exception while in setting Remote Redis Host:::" + e);
		}
	}
	
	/**
	 * Stores the flag per token; a null token is rejected with E008_8 and nothing is stored.
	 */
	public static void setLocalKMSFlag(boolean isLocal, String refreshToken)
			throws EARException {

		if (refreshToken != null) {
			localKMSMap.put(refreshToken, isLocal);
			LOGGER.log(Level.INFO,"KMS Agent:::Local KMS FLAG SET:::" + isLocal);
		} else {
			LOGGER.log(Level.SEVERE,
					":::KMS Agent:::RefreshToken is NULL:::Please send vaid refreshToken:::");
			throw new EARException("E008_8");
		}
	}
	
	/**
	 * A null or unknown token falls through to true, because containsKey is false for it.
	 */
	public static boolean getLocalKMSFlag(String refreshToken) {

		if (localKMSMap.containsKey(refreshToken)) {
			return localKMSMap.get(refreshToken);
		}

		return true;
	}
	
	/**
	 * Accepts null, which makes getKMSModuleRefreshToken throw E008 until a non-null value is set.
	 */
	public static void setKMSModuleRefreshToken(String refreshToken)
	{
			kmsModuleRefreshToken=refreshToken;
	}

	public static String getKMSModuleRefreshToken() throws EARException{
	
		if(kmsModuleRefreshToken!=null){
			return kmsModuleRefreshToken;
		}else{
			LOGGER.log(Level.SEVERE,":::KMS Module:::RefreshToken is NULL:::Please set RefreshToken For KMS Module:::");
			throw new EARException("E008");
		}
	}
	
	/**
	 * A null token throws E008_8; the URL itself is stored unchecked, null included.
	 */
	public static void setRemoteKMSModuleURL(String remoteURL, String refreshToken)
			throws EARException {

		if (refreshToken != null) {
			kmsModuleRemoteURLMap.put(refreshToken, remoteURL);
		} else {
			LOGGER.log(
					Level.SEVERE,
					":::KMS Agent:::RefreshToken is NULL:::Please send vaid refreshToken:::");
			throw new EARException("E008_8");
		}
	
	}
	
	/**
	 * Uses containsKey rather than a null check, so an unknown token throws E008_7 while a token
	 * stored with a null URL returns null.
	 */
	public static String getRemoteKMSModuleURL(String refreshToken) throws EARException{
			
		if (kmsModuleRemoteURLMap.containsKey(refreshToken)) {
		return kmsModuleRemoteURLMap.get(refreshToken);
		}else{
				LOGGER.log(Level.SEVERE,":::KMS Module:::Remote KMS Module URL is NULL:::Please set Remote URL For KMS Module:::");
				throw new EARException("E008_7");
			}
	}
	
	/**
	 * No range check; the stored value is returned as-is by getBCrpytHashRounds, default 4.
	 */
	public static void setBCryptHashRounds(int rounds)
	{
		bcryptRounds=rounds;
	}

	public static int getBCrpytHashRounds(){
		return bcryptRounds;
	}
	
	/**
	 * Reloads only when one of client id, secret, both Redis hosts, port or common refresh token is
	 * null or empty. All
	 * six fields are overwritten before they are checked. The first bad value throws its own code,
	 * E013_3 through E013_8, in the order checked. The fields stay as read, so a later call
	 * fetches everything again.
	 */
	public static synchronized void  fetchKMSProperties() throws EARException{
		
		if(kmsClientId==null||kmsClientSecret==null||kmsFileRedisHost==null||kmsDBRedisHost==null||
				kmsClientId.isEmpty()||kmsClientSecret.isEmpty()||kmsFileRedisHost.isEmpty()||kmsDBRedisHost.isEmpty()||
				kmsRedisPort==null||kmsRedisPort.isEmpty()||
				kmsCommonRefreshToken==null||kmsCommonRefreshToken.isEmpty())
		{
			LOGGER.log(Level.INFO,"KMS::::::Fetching KMS Properties from ZAC Configuration:::");
			kmsClientId=Configuration.getString("kms.client.id");
			kmsClientSecret=Configuration.getString("kms.client.secret");
			kmsFileRedisHost=Configuration.getString("kms.file.redis.ip");
			kmsDBRedisHost=Configuration.getString("kms.db.redis.ip");
			// The port stays a string here; getKMSRedisPort parses it on each call.
			kmsRedisPort=Configuration.getString("kms.redis.port");
			kmsCommonRefreshToken = Configuration.getString("kms.common.refreshtoken");
			if(kmsClientId==null||kmsClientId.isEmpty())
			{
				LOGGER.log(Level.INFO,"KMS::::ClientId Fetched from ZAC is NULL:::Check configuration.properties File:::");
				throw new EARException("E013_3");
			}else{
				LOGGER.log(Level.INFO,"KMS::::ClientId Fetched from ZAC successfully::::::");
			}
			
			if(kmsClientSecret==null||kmsClientSecret.isEmpty())
			{
				LOGGER.log(Level.INFO,"KMS::::ClientSecret Fetched from ZAC is NULL:::Check configuration.properties File:::");
				throw new EARException("E013_4");
			}else{
				LOGGER.log(Level.INFO,"KMS::::ClientSecret Fetched from ZAC successfully::::::");
			}
			
			if(kmsFileRedisHost==null||kmsFileRedisHost.isEmpty())
			{
				LOGGER.log(Level.INFO,"KMS::::FileRedisIp Fetched from ZAC is NULL:::Check configuration.properties File:::");
				throw new EARException("E013_5");
			}else{
				LOGGER.log(Level.INFO,"KMS::::FileRedisIp Fetched from ZAC successfully::::::");
			}
			
			if(kmsDBRedisHost==null||kmsDBRedisHost.isEmpty())
			{
				LOGGER.log(Level.INFO,"KMS::::DBRedisIp Fetched from ZAC is NULL:::Check configuration.properties File:::");
				throw new EARException("E013_6");
			}else{
				LOGGER.log(Level.INFO,"KMS::::DBRedisIp Fetched from ZAC successfully::::::");
			}
			
			if(kmsRedisPort==null||kmsRedisPort.isEmpty())
			{
				LOGGER.log(Level.INFO,"KMS::::RedisPort Fetched from ZAC is NULL:::Check configuration.properties File:::");
				throw new EARException("E013_7");
			}else{
				LOGGER.log(Level.INFO,"KMS::::RedisPort Fetched from ZAC successfully::::::");
			}
			
			if(kmsCommonRefreshToken==null||kmsCommonRefreshToken.isEmpty())
			{
				LOGGER.log(Level.INFO,"KMS::::Common RefreshToken Fetched from ZAC is NULL:::Check configuration.properties File:::");
				throw new EARException("E013_8");
			}else{
				LOGGER.log(Level.INFO,"KMS::::Common RefreshToken Fetched from ZAC successfully::::::");
			}

		}
	}

	/**
	 * Reloads only when this one field is null or empty. Any EARException from fetchKMSProperties
	 * propagates to the caller.
	 */
	public static String getKMSClientId() throws EARException{

		if(kmsClientId==null||kmsClientId.isEmpty())
		{
			LOGGER.log(Level.SEVERE,"ClientId is NULL:::Trying to fetch again from ZAC::::");
			fetchKMSProperties();
			// Logs only the last five characters of the id.
			LOGGER.log(Level.INFO,"Client Id After fetching again from ZAC:::{0}",new Object[]{kmsClientId.substring(kmsClientId.length()-5)});
		}
		return kmsClientId;
	}
	
	public static String getKMSClientSecret() throws EARException{
		
		if(kmsClientSecret==null||kmsClientSecret.isEmpty())
		{
			LOGGER.log(Level.SEVERE,"kmsClientSecret is NULL:::Trying to fetch again from ZAC::::");
			fetchKMSProperties();
			LOGGER.log(Level.INFO,"kmsClientSecret fetched again from ZAC:::");
		}
		return kmsClientSecret;
	}
	
	public static String getKMSFileRedisHost() throws EARException{

		if(kmsFileRedisHost==null||kmsFileRedisHost.isEmpty())
		{
			LOGGER.log(Level.SEVERE,"KMS FILE RedisHost is NULL:::Trying to fetch again from ZAC::::");
			fetchKMSProperties();
			LOGGER.log(Level.INFO,"File Redis Host After fetching again from ZAC:::{0}",new Object[]{kmsFileRedisHost});
		}
		return kmsFileRedisHost;
	}
	
	public static String getKMSDBRedisHost() throws EARException{

		if(kmsDBRedisHost==null||kmsDBRedisHost.isEmpty()){
			LOGGER.log(Level.SEVERE,"KMS DB RedisHost is NULL:::Trying to fetch again from ZAC::::");
			fetchKMSProperties();
			LOGGER.log(Level.INFO,"DB Redis Host After fetching again from ZAC:::{0}",new Object[]{kmsDBRedisHost});
		}
		return kmsDBRedisHost;
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException if the configured port is not a decimal
	 * integer.
	 */
	public static int getKMSRedisPort() throws EARException{
		
		if(kmsRedisPort==null||kmsRedisPort.isEmpty()){
			LOGGER.log(Level.SEVERE,"KMS Redis Port is NULL:::Trying to fetch again from ZAC::::");
			fetchKMSProperties();
			LOGGER.log(Level.INFO,"Redis Port After fetching again from ZAC:::{0}",new Object[]{kmsRedisPort});
		}
		return Integer.parseInt(kmsRedisPort);
	}

	/**
	 * Returns 0 both for a token with no entry and when "redisport" cannot be read as an int.
	 */
	public static int getRemoteRedisPort(String refreshToken) {
		if (remoteRedisHostMap.containsKey(refreshToken)) {
			try {
				return remoteRedisHostMap.get(refreshToken).getInt("redisport");
			} catch (JSONException e) {
				LOGGER.log(Level.SEVERE, "KMS Agent:::Json Exception while in getting Remote Redis Port:::" + e);
				return 0;
			}

		}
		return 0;
	}

	public static String getKMSCommonRefreshToken() throws EARException {

		if (kmsCommonRefreshToken == null || kmsCommonRefreshToken.isEmpty()) {
			LOGGER.log(Level.SEVERE, "kmsCommonRefreshToken is NULL:::Trying to fetch again from ZAC::::");
			fetchKMSProperties();
			LOGGER.log(Level.INFO, "kmsCommonRefreshToken fetched again from ZAC:::");
		}

		return kmsCommonRefreshToken;
	}
	
	/**
	 * Returns null for an unknown token or when "redishost" cannot be read as a string.
	 */
	public static String getRemoteRedisHost(String refreshToken) {

		if (remoteRedisHostMap.containsKey(refreshToken)) {
			try {
				return remoteRedisHostMap.get(refreshToken).getString("redishost");
			} catch (JSONException e) {
				LOGGER.log(Level.SEVERE, "KMS Agent:::Json Exception while in getting Remote Redis Host:::" + e);
				return null;
			}

		}
		return null;

	}

	/**
	 * Runs the server round trip only when no ZAAID or no redis meta is cached for this token. A "status" other
	 * than "success" leaves both maps untouched, so the next call tries again. A JSONException is
	 * only logged. Only an EARException from the HTTP call is rethrown, wrapped as E002_9.
	 */
	public static synchronized void kmsinit(String refreshToken)
			throws EARException {
		
		if(zaaidMap==null||!zaaidMap.containsKey(refreshToken)||redisMetaMap==null||!redisMetaMap.containsKey(refreshToken))
		{
			try {
				// Sends a GET with an empty JSON body to the EAR domain plus "/kms/initagent" for
				// this refresh token.
				JSONObject response=HttpHandler.getHTTPResponse(OAuthUtilLite.getEARDomain()+"/kms/initagent", new JSONObject(), "GET", true,refreshToken);
				// A response without "status" makes get throw JSONException, which the outer catch
				// only logs.
				if(response.get("status").equals("success"))
				{
					try {
						JSONObject redisMeta=new JSONObject();
						// The key and IV arrive hex-encoded and are decoded into an AES
						// SecretKeySpec and an IvParameterSpec. They are stored as objects inside
						// the JSON, so the getters cast them back.
						redisMeta.put("redismasterkey", new SecretKeySpec(HexConverterUtil.BASE16_DECODE(response.getString("redismasterkey")),"AES"));
						redisMeta.put("redismasteriv", new IvParameterSpec(HexConverterUtil.BASE16_DECODE(response.getString("redismasteriv"))));
						redisMeta.put("kms_type", response.getInt("kms_type"));
						redisMetaMap.put(refreshToken, redisMeta);
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE,"KMS::::Exeption while generating Cipher for Redis Master:::",e);
					}
					// Stored after the redis meta, and only on a "success" status.
					zaaidMap.put(refreshToken, response.getString("zaaid"));
					LOGGER.log(Level.INFO,"KMS::::ZAAID/RedisMaster fetched from KMS server::::Success");
				}else{
					LOGGER.log(Level.SEVERE,"KMS ZAAID/RedisMaster fetch failure response::::Failed"+response.get("err_msg"));
				}
			} catch (JSONException e) {
				LOGGER.log(Level.SEVERE,":::JSONException while fetching ZAAID/RedisMaster from response:::",e);
			} catch (EARException e) {
				LOGGER.log(Level.SEVERE,"KMS::::ZAAID/RedisMaster fetched from KMS server::::Failed",e);
				throw new EARException(e,"E002_9");
			}
		}
	}

	/**
	 * If kmsinit gets a non-success status or a JSON error, nothing is stored and this returns
	 * null.
	 */
	public static String getZaaid(String refreshToken) throws EARException{
		
		if(zaaidMap==null||!zaaidMap.containsKey(refreshToken))
		{
			LOGGER.log(Level.SEVERE, "KMS::::ZAAID is NULL:::Trying to refetch from KMS server");
			kmsinit(refreshToken);
			LOGGER.log(Level.SEVERE, "ZAAID After Refetching from server:::"+zaaidMap.get(refreshToken));
		}
		
		return zaaidMap.get(refreshToken);
	}
	
	/**
	 * Relies on kmsinit to fill redisMetaMap. kmsinit skips the server whenever both a ZAAID and
	 * redis meta are already cached for this token.
	 */
	public static SecretKeySpec getRedisMasterKeySpec(String refreshToken) throws JSONException, EARException {
		
		if(redisMetaMap==null||!redisMetaMap.containsKey(refreshToken))
		{
			LOGGER.log(Level.SEVERE,"KMS:::RedisMeta is NULL:::Trying to fetch again from KMS Server::::");
			kmsinit(refreshToken);
		}
		// The cast matches the SecretKeySpec object that kmsinit stores under "redismasterkey".
		return (SecretKeySpec) redisMetaMap.get(refreshToken).get("redismasterkey");
	}

	/**
	 * Same lazy pattern as getRedisMasterKeySpec; the value is the IvParameterSpec that kmsinit
	 * built from the hex IV.
	 */
	public static IvParameterSpec getRedisMasterIvSpec(String refreshToken) throws JSONException, EARException {
		if(redisMetaMap==null||!redisMetaMap.containsKey(refreshToken))
		{
			LOGGER.log(Level.SEVERE,"KMS:::RedisMeta is NULL:::Trying to fetch again from KMS Server::::");
			kmsinit(refreshToken);
		}
		return (IvParameterSpec) redisMetaMap.get(refreshToken).get("redismasteriv");
	}
	
	/**
	 * Same lazy pattern; kms_type was stored with getInt by kmsinit and is read back as an int.
	 */
	public static int getKMSType(String refreshToken) throws JSONException, EARException {
		if(redisMetaMap==null||!redisMetaMap.containsKey(refreshToken))
		{
			LOGGER.log(Level.SEVERE,"KMS:::RedisMeta is NULL:::Trying to fetch again from KMS Server::::");
			kmsinit(refreshToken);
		}
		return redisMetaMap.get(refreshToken).getInt("kms_type");
	}
	
	/**
	 * Only stores the flag and logs it; isStandAloneMode returns it unchanged.
	 */
	public static void setStandAloneMode(boolean standAloneFlag) {
		isStandAloneMode=standAloneFlag;
		LOGGER.log(Level.INFO,":::KMSAgent:::Setting StandAlone Flag:::"+standAloneFlag);
	}
	
	public static boolean isStandAloneMode() {
		return isStandAloneMode;
	}

}
