/*
 * Keeps the agent's process-wide settings in static fields and lazily creates three pluggable
 * backends (the master, Redis and DB interfaces) by loading their configured class names through
 * the thread's context class loader. loadConfigProperties is the entry point: it reads a
 * properties file and, only when kms.agent.standalone is "true", sets the master and DB class
 * names, the Redis host and port, the cache limits and the service identifiers. Class names must
 * be set before the first getter call, because each instance is created once and then reused. The
 * master key and IV specs are likewise built once from the master interface and cached.
 */
package com.zoho.ear.agent.kmsagent.util;

import com.zoho.ear.common.util.EARAgentConfiguration;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EARInternalConfiguration;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;

public class KMSAgentInternalConfiguration
{
	static final Logger LOGGER = Logger.getLogger(KMSAgentInternalConfiguration.class.getName());
	/**
	 * Cache limits read by other agent code through the public getters; maxEntries and
	 * cacheValidity can be replaced from the properties file, while evictionBatchSize has no
	 * setter here.
	 */
	private static int maxEntries = 1000;
	private static int evictionBatchSize = 100;
	private static int cacheValidity = 43200000;//removing keys from Cache if it exceeds a time limit i.e(12hrs)
	private static String remoteRedisHost = null;
	private static int remoteRedisPort = 6379;//default redis port
	/**
	 * Public and initially null; it must hold a class name before the master interface is first
	 * needed.
	 */
	public static String masterInterfaceClass=null;
	/**
	 * Default implementation class names; only the DB one can be overridden from the properties
	 * file.
	 */
	private static String kmsRedisInterfaceClass = "com.zoho.ear.agent.kmsagent.util.KMSAgentRedisUtil";
	private static String kmsDBInterfaceClass = "com.zoho.ear.agent.kmsagent.util.KMSAgentDBUtil";
	private static KMSAgentMasterInterface masterInterface = null;
	private static KMSAgentRedisInterface kmsRedisInterface = null;
	private static KMSAgentDBInterface kmsDBInterface = null;
	/**
	 * Built on first request and then reused, so a master key that changes later is not picked up.
	 */
	private static SecretKeySpec masterKeySpec = null;
	private static IvParameterSpec masterIVSpec = null;
	/**
	 * Turned on by setRemoteRedisHost before it initialises the Redis interface, and never turned
	 * off here.
	 */
	private static boolean useRedis = false;

	private static void configureKeyCache ( int maxValidEntries, int cacheValiDity )
	{
		maxEntries = maxValidEntries;
		cacheValidity = cacheValiDity;
	}

	/**
	 * A null name is rejected with AKA01, so a standalone properties file without
	 * kms.agent.master.interface.class aborts loading at this call.
	 */
	private static void setKMSMasterInterfaceClass ( String masterInterfaceClassName ) throws EARException
	{
		if(masterInterfaceClassName != null){
			masterInterfaceClass = masterInterfaceClassName;
		}else{
			LOGGER.log(Level.SEVERE,":::KMS Agent:::MasterInterface classname is NULL:::Please provide valid classname:::");
			throw new EARException ( EARException.EARErrorCode.AKA01 );
		}
	}

	private static void setKMSDBInterfaceClass ( String kmsDBClass ) throws EARException
	{
		kmsDBInterfaceClass = kmsDBClass;
		LOGGER.log(Level.INFO,"KMS Agent:::KMS DB Interface ClassPath is set:::");
	}

	/**
	 * Stores host and port and sets useRedis before calling init on the Redis interface, which may
	 * create that instance now, so the values are already in place when init runs.
	 */
	private static void setRemoteRedisHost ( String host, int port ) throws EARException
	{
		remoteRedisHost = host;
		remoteRedisPort = port;
		useRedis = true;
		KMSAgentInternalConfiguration.getKMSRedisInterface().init();
		LOGGER.log(Level.INFO,"KMS Agent:::Remote Redis Host Set for KMS Agent:::");
	}

	protected static int  getRemoteRedisPort()
	{
		return remoteRedisPort;
	}

	/**
	 * Logs and returns null when no host was configured, so callers must handle null.
	 */
	protected static String  getRemoteRedisHost()
	{
		if(remoteRedisHost != null){
			return remoteRedisHost;
		}else {
			LOGGER.log(Level.SEVERE,"KMS::: RedisHost is not set for KMS Agent::::");
			return null;
		} 
	}

	protected static boolean isRedisUsed()
	{
		return useRedis;
	}

	/**
	 * Double check: getKMSRedisInterface reads the field without locking, and this method tests it
	 * again under the class lock, so threads that race here create only one instance.
	 */
	private static synchronized KMSAgentRedisInterface createKMSRedisInterfaceInstance ()
			throws EARException 
	{
		if ( kmsRedisInterface == null )
		{
			try
			{
				LOGGER.log(Level.INFO,":::KMS Agent:::Creating Instance for KMS Redis Interface:::");
				kmsRedisInterface = ( KMSAgentRedisInterface ) Thread
						.currentThread().getContextClassLoader()
						.loadClass( kmsRedisInterfaceClass )
						.newInstance();
			}
			catch (InstantiationException | IllegalAccessException
					| ClassNotFoundException e)
			{
				LOGGER.log(Level.SEVERE,":::KMS Agent:::Exception while Creating Instance for KMS Redis Interface:::"+e);
				throw new EARException ( e, EARException.EARErrorCode.AKA03);
			}
		}
		return kmsRedisInterface;
	}

	protected static KMSAgentRedisInterface getKMSRedisInterface()
			throws EARException 
	{
		if ( kmsRedisInterface != null )
		{
			return kmsRedisInterface;
		}
		return createKMSRedisInterfaceInstance();
	}

	/**
	 * Same pattern as the Redis factory; load or instantiation failures are wrapped as AKA04.
	 */
	private static synchronized KMSAgentDBInterface createKMSDBInterfaceInstance ()
			throws EARException 
	{
		if ( kmsDBInterface == null )
		{
			try
			{
				LOGGER.log(Level.INFO,":::KMS Agent:::Creating Instance for KMS DB Interface:::");
				kmsDBInterface = ( KMSAgentDBInterface ) Thread
						.currentThread().getContextClassLoader()
						.loadClass( kmsDBInterfaceClass )
						.newInstance();
			}
			catch (InstantiationException | IllegalAccessException
					| ClassNotFoundException e)
			{
				LOGGER.log(Level.SEVERE,":::KMS Agent:::Exception while Creating Instance for KMS DB Interface:::"+e);
				throw new EARException ( e, EARException.EARErrorCode.AKA04);
			}
		}
		return kmsDBInterface;
	}

	protected static KMSAgentDBInterface getKMSDBInterface()
			throws EARException 
	{
		if ( kmsDBInterface != null )
		{
			return kmsDBInterface;
		}
		return createKMSDBInterfaceInstance();
	}

	/**
	 * Failures, including NullPointerException, are wrapped as AKA02.
	 */
	private static synchronized KMSAgentMasterInterface createMasterInterfaceInstance ()
			throws EARException 
	{
		if ( masterInterface == null )
		{
			try
			{
				LOGGER.log(Level.INFO,":::KMS Agent:::Creating Instance for KMS Master Interface:::");
				masterInterface = ( KMSAgentMasterInterface ) Thread
						.currentThread().getContextClassLoader()
						.loadClass( masterInterfaceClass )
						.newInstance();
			}
			catch (InstantiationException | IllegalAccessException
					| ClassNotFoundException | NullPointerException e)
			{
				LOGGER.log(Level.SEVERE,":::KMS Agent:::Exception while Creating Instance for KMS Master Interface:::"+e);
				throw new EARException ( e, EARException.EARErrorCode.AKA02);
			}
		}
		return masterInterface;
	}

	private static KMSAgentMasterInterface getMasterInterface()
			throws EARException 
	{
		if ( masterInterface != null )
		{
			return masterInterface;
		}
		return createMasterInterfaceInstance();
	}

	/**
	 * Fetches the master record from the master interface and wraps its key bytes as an AES key;
	 * createMasterIVSpec fetches the record again, separately, for the IV.
	 */
	private static SecretKeySpec createMasterKeySpec ()
			throws JSONException , EARException
	{
		KMSAgentMaster master = KMSAgentInternalConfiguration
				.getMasterInterface().getMasterKey();

		byte[] masterKeyBytes = master.getMasterKey();
		masterKeySpec = new SecretKeySpec(
				masterKeyBytes,
				"AES" );
		return masterKeySpec;
	}

	private static IvParameterSpec createMasterIVSpec ()
			throws JSONException , EARException 
	{
		KMSAgentMaster master = KMSAgentInternalConfiguration
				.getMasterInterface().getMasterKey();
		byte[] masterIVBytes;
		masterIVBytes = master.getMasterIv();

		masterIVSpec = new IvParameterSpec(masterIVBytes);
		return masterIVSpec;
	}

	protected static SecretKeySpec getMasterKeySpec () throws JSONException, EARException
	{
		if ( masterKeySpec != null )
			return masterKeySpec;
		return createMasterKeySpec();
	}

	protected static IvParameterSpec getMasterIVSpec () throws JSONException, EARException
	{
		if ( masterIVSpec != null )
			return masterIVSpec;
		return createMasterIVSpec();
	}

	public static int getMaxEntries ()
	{
		return maxEntries;
	}

	public static int getEvictionBatchSize ()
	{
		return evictionBatchSize;
	}

	public static int getCacheValidity ()
	{
		return cacheValidity;
	}

	/**
	 * Reads the file at the given path; any read failure is logged and rethrown as AKA44, and the
	 * stream is closed in finally, where close errors are only logged at FINE.
	 */
	public static void loadConfigProperties ( String resource ) throws EARException
	{
		Properties prop = new Properties();
		InputStream is = null;
		try
		{
			is = new FileInputStream( resource );
			prop.load( is );
		}
		catch ( Exception e )
		{
			LOGGER.log(Level.SEVERE,":::::::::::Exception While reading KMS Agent configuration properties::::::::::::",e);
			throw new EARException ( EARException.EARErrorCode.AKA44 );
		}
		finally
		{
			if ( is != null )
			{
				try
				{
					is.close();
				}
				catch ( Exception e )
				{
					LOGGER.log(Level.FINE,":::KMS Agent:::Exception while closing configuration properties file:::",e);
				}
			}
		}
		String isstandalone = prop.getProperty("kms.agent.standalone");
		// Only the exact value "true" counts; anything else skips every setting below, and the
		// method still logs success.
		if ( isstandalone != null && ! isstandalone.trim().equals("") && isstandalone.equals("true") ) {
			EARInternalConfiguration.setStandAloneMode(true);
			String masterinterface = prop.getProperty("kms.agent.master.interface.class");
			String dbinterface = prop.getProperty("kms.agent.db.interface.class");
			String redishost = prop.getProperty("kms.agent.remote.redis.host");
			String redisport = prop.getProperty("kms.agent.remote.redis.port");
			String agentspaceid=prop.getProperty("kms.agent.spaceid");
			String servicename=prop.getProperty("kms.agent.common.service.name");
			String disableorgid=prop.getProperty("kms.agent.disable.orgid");			
			// Runs before the optional settings, so a missing master class name aborts the rest of
			// the loading.
			setKMSMasterInterfaceClass(masterinterface);
			LOGGER.log(Level.FINE, ":::KMS MASTER INTERFACE CLASS:{0}:::", masterinterface);


			// A blank DB class name keeps the KMSAgentDBUtil default.
			if(dbinterface != null && ! dbinterface.trim().equals("")) {
			setKMSDBInterfaceClass(dbinterface);
			LOGGER.log(Level.FINE, ":::KMS DB INTERFACE CLASS:{0}:::", dbinterface);
			}

			// Redis is enabled only when both host and port are non-blank; a non-integer port such
			// as "abc" makes parseInt throw before setRemoteRedisHost runs, and that error is
			// logged, not rethrown.
			if ( redishost != null && ! redishost.trim().equals("") ) {
				if ( redisport != null && ! redisport.trim().equals("") ) {
					try {
						setRemoteRedisHost(redishost, Integer.parseInt(redisport));		
						LOGGER.log(Level.FINE, ":::REMOTE REDIS HOST:{0}:::", redishost);
						LOGGER.log(Level.FINE, ":::REMOTE REDIS PORT:{0}:::", redisport);
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE,":::KMS Agent:::Please provide valid Remote Redis port:::");
					}
				} else {
					LOGGER.log(Level.FINE, ":::REMOTE REDIS HOST:{0}:::", redishost);
					LOGGER.log(Level.SEVERE,":::KMS Agent:::Remote Redis Port is not set:::");
				}
			}

			String maxentry = prop.getProperty("kms.agent.max.entries");
			String cachevalidity = prop.getProperty("kms.agent.cache.validity");
			// Both cache values must be present; if either fails to parse, configureKeyCache is
			// not called and both keep their previous values.
			if(maxentry != null && ! maxentry.trim().equals("") && cachevalidity != null && ! cachevalidity.trim().equals("")) {
				try {
					configureKeyCache(Integer.parseInt(maxentry), Integer.parseInt(cachevalidity));
					LOGGER.log(Level.FINE, ":::MAX NUMBER OF KEYS IN CACHE:{0}:::", maxentry);
					LOGGER.log(Level.FINE, ":::CACHE VALIDITY:{0}:::", cachevalidity);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE,":::KMS Agent:::PLease provide integer values only:::MaxEntry:{0}:::CacheValidity:{1}:::", new Object[]{maxentry, cachevalidity});
				}
			}
			// A missing service name or space id is logged as SEVERE but does not stop loading.
			if(servicename != null && ! servicename.trim().equals("")) {
			EARAgentConfiguration.setCommonServiceName(servicename);
			LOGGER.log(Level.FINE, ":::DB COMMON SERVICE NAME:{0}:::", servicename);
			}else{LOGGER.log(Level.SEVERE,":::KMS Agent:::DB Encrypt Agent Common Service Name is NULL/Empty:::Please provide valid service Name:::");}
			if(agentspaceid != null && ! agentspaceid.trim().equals("")) {
				EARInternalConfiguration.setZaaid(agentspaceid);
				LOGGER.log(Level.FINE, ":::DB COMMON SERVICE ZAAID:{0}:::", agentspaceid);
			}else{LOGGER.log(Level.SEVERE,":::KMS Agent:::DB Encrypt Agent Common Service ZAAID is NULL/Empty:::Please provide valid service zaaid:::");}
			// As with standalone mode, only the exact string "true" disables org IDs.
			if(disableorgid != null && ! disableorgid.trim().isEmpty() && disableorgid.equals("true")){
				EARAgentConfiguration.disableOrgID();
				LOGGER.log(Level.FINE, ":::ORGId Disabled:::");
			}
		}
		LOGGER.log(Level.INFO,":::::::::::KMS AGENT CONFIGURATION PROPERTIES LOADED SUCCESSFULLY::::::::::::");
	}
}
