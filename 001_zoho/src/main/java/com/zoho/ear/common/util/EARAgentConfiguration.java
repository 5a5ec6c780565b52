package com.zoho.ear.common.util;

import com.zoho.ear.agent.kmsagent.util.KMSAgentInternalConfiguration;
import com.zoho.ear.agent.util.EARHandlerConfiguration;
import com.zoho.ear.agent.util.KMSRedisUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Static entry points a service calls to configure the encryption agent; each setter writes shared
 * static state in EARInternalConfiguration or EARHandlerConfiguration, so a value applies to the
 * whole JVM.
 */
public class EARAgentConfiguration
{
    static final Logger LOGGER = Logger.getLogger(EARAgentConfiguration.class.getName());
    
    /**
     * To set the Connection Timeout between EARAgent and KMSServer
     * @param timeout
     *        Timeout
     */
    public static void setConnectionTimeOut(int timeout)
    {
    	EARInternalConfiguration.connectionTimeOut = timeout;
    }    
    /**
     * To set the Read Timeout between EARAgent and KMSServer
     * @param timeout
     *        Timeout
     */
    public static void setReadTimeOut(int timeout)
    {
    	EARInternalConfiguration.readTimeOut = timeout;
    }

    /**
     * To Configure keyCache in EARAgent.
     * @param maxNumEntries 
     *          - Max Number of Entries the keyCache store
     * @param cacheDuration 
     *           - Duration of cache validity
     */
    public static void configureKeyCache(int maxNumEntries, int cacheDuration)
    {
    	// Neither value is range-checked here; zero or negative values are passed through
    	// unchanged.
    	EARInternalConfiguration.maxEntries = maxNumEntries;
    	EARInternalConfiguration.cacheValidity = cacheDuration;
    }
    /**
     * To disable the Exception while decrypting from DBEncryptAgent.
     */
    public static void disableExceptionOnDecryption()
    {
    	// No method in this class sets the flag back to true, so the change lasts for the JVM's
    	// lifetime.
    	EARInternalConfiguration.throwExceptionOnDecryption = false;
    	LOGGER.log(Level.INFO, "KMS Agent:::Throwing Exception on DBEncryptAgent Decryption disabled:::");
    }
    
    /**
     * To set the absolute path of the configuration properties file of KMS Agent.This will enable KMS Agent STANDALONE
     * @param kmsAgentConfFilepath
     *          - Absolute path of the agent configuration file.
     * @exception EARException
     */
    public static void setAgentConfigPath(String kmsAgentConfFilepath) throws EARException
    {
    	File file  = new File(kmsAgentConfFilepath);
    	if(!file.exists())
    	{
    		LOGGER.log(Level.SEVERE, "::::KMS Agent Configuration properties file not Found:::{0}::::", kmsAgentConfFilepath);
			throw new EARException(EARException.EARErrorCode.AKA52);
    	}
    	LOGGER.log(Level.INFO, ":::::::::::LOADING KMS AGENT CONFIGURATION PROPERTIES FOR FIRST TIME::::::::::::");
		// A missing file reaches the caller as AKA52; an EARException while loading is logged
		// and rethrown, so the caller learns that STANDALONE was not enabled.
		try {
			KMSAgentInternalConfiguration.loadConfigProperties(kmsAgentConfFilepath);
		} 
		catch (EARException e)
		{
			LOGGER.log(Level.SEVERE, ":::KMS Agent:::Exception While loading properties and unable to enable STANDALONE:::");
			throw e;
		}
    }
    
    /**
	 * To set Custom EarHandler Implementation class by the service
	 * 
	 * Service should create a class which implements the
	 * earHandlerInterface.
	 * 
	 * @param implClassName   - EarHandlerImplementation class fully qualified name                        
	 * @exception EARException
	 */
    public static void setEarHandlerImpl(String implClassName) throws EARException {
        
        // Only null is rejected; an empty or unloadable class name is stored as given.
        if(implClassName!=null) {
            EARHandlerConfiguration.earHandlerImplClass=implClassName;
            LOGGER.log(Level.INFO, ":::EarHandler Implementation class is set successfully::::");
        }
        else {
            LOGGER.log(Level.SEVERE, ":::EarHandler Implementation class is NULL:::Please provide valid classname:::");
            throw new EARException(EARException.EARErrorCode.AKA43);
        }

    }
    
    /**
     * To set the cache expiry for KMSAgent Key Cache
     * 
     * @param expiryInSeconds - Expiry in seconds
     */
    public static void setCacheExpiry(long expiryInSeconds)
    {
        EARInternalConfiguration.setLRUCacheExpiry(expiryInSeconds);
    }
    
    
    /**
     * To Configure the EAR Refresh Token in EncyrptionAgent. This sets the RefreshToken as well as intializes KMSAgent.
     * 
     * @param currOAuthRefreshToken - RefershToken Generated for the Encryption Service Realm
     * @throws EARException 
     * @exception EARException
     */
    public static void setEARRefreshToken(String currOAuthRefreshToken) throws EARException
    {
        // Only null is rejected; an empty or short token passes this check, but the logging below
        // takes the last five characters, so any token shorter than five characters throws
        // StringIndexOutOfBoundsException before anything is stored.
        if (currOAuthRefreshToken != null)
        {
            // A second call is allowed and replaces the stored token; it is logged at SEVERE so a
            // re-initialisation stands out, and only the last five characters of each token are
            // written to the log.
            if (EARInternalConfiguration.earOAuthRefreshToken != null)
            {
                LOGGER.log(Level.SEVERE, ":::EARAgent Already Initiated::ReSetting Auth Token:::Old Token:::{0}::::New Token:::{1}",
                        new Object[]{EARInternalConfiguration.earOAuthRefreshToken.substring(EARInternalConfiguration.earOAuthRefreshToken.length()-5), currOAuthRefreshToken.substring(currOAuthRefreshToken.length()-5)});
            }
            else
            {
                LOGGER.log(Level.INFO, ":::EARAgent:::Setting EAREncryptAgent Refresh Token for the first time::::{0}", new Object[]{currOAuthRefreshToken.substring(currOAuthRefreshToken.length()-5)});
            }
            // The token is stored before kmsinit so that the Redis initialisation below reads the
            // same value; on a repeated call kmsinit runs again with the new token.
            EARInternalConfiguration.earOAuthRefreshToken = currOAuthRefreshToken;
            LOGGER.log(Level.INFO, ":::EARAgent:::Going to initialise KMS Agent for the first time::::");
            EARInternalConfiguration.kmsinit(currOAuthRefreshToken);
            // This lookup runs before isRedisUsed, so the Redis decision is made after KMS
            // initialisation.
            EARInternalConfiguration.getKMSFileRedisHost();
            if (EARInternalConfiguration.isRedisUsed())
            {
                KMSRedisUtil.init(EARInternalConfiguration.earOAuthRefreshToken);
            }
        }
        else
        {
            LOGGER.log(Level.SEVERE, ":::EARAgent:::RefreshToken is NULL:::Please provide valid RefreshToken:::");
            throw new EARException(EARException.EARErrorCode.AZA01);
        }
    }
    
    /**
     * To set BCrypt Hash Rounds
     * @param rounds
     *        Hash Rounds
     *        Minimum 4.
     * @throws EARException
     */
    
    public static void setHashRounds (int rounds) throws EARException
    {
        // A value above 3 is accepted, so the minimum is 4; 3, 0 and negative values throw AHS03
        // and leave the stored rounds unchanged.
        if(rounds >3)
        {
            EARInternalConfiguration.setBCryptHashRounds(rounds);
            LOGGER.log(Level.INFO, ":::EARAgentConfiguration:::Hash Rounds Set:::{0}", new Object[]{rounds});
        }
        else
        {
            LOGGER.log(Level.SEVERE, ":::EARAgentConfiguration:::Weak BCrypt Hashing:::Hash Rounds is less than 4:::{0}",new Object[]{rounds});
            throw new EARException(EARException.EARErrorCode.AHS03);
        }
    }
    
    /**
     * To Set KMS Server URL
     * @param kmsURL
     *        KMS Server url
     * @param refreshToken
     *            refresh token of the current user
     */
    public static void setKMSModuleURL(String kmsURL, String refreshToken) throws EARException
    {
        LOGGER.log(Level.INFO, ":::EARAgentConfiguration:::Setting KMS MODULE REMOTE SERVER URL:::{0}", new Object[]{kmsURL});
        // The remote URL is stored before the local KMS flag is cleared, and both calls receive
        // the same refresh token.
        EARInternalConfiguration.setRemoteKMSModuleURL(kmsURL, refreshToken);
        EARInternalConfiguration.setLocalKMSFlag(false, refreshToken);
    }
    
    /**
     * To Set KMS Host(Redis)
     * @param kmsHost
     *        Redis Server url
     * @param kmsPort
     *        Redis Server port
     * @param refreshToken 
     *            refresh token of the current user
     * @throws JSONException
     * @throws EARException 
     */
    public static void setKMSModuleRedisHost(String kmsHost, int kmsPort, String refreshToken) throws JSONException, EARException
    {
        LOGGER.log(Level.INFO, ":::EARAgentConfiguration:::Setting KMS MODULE Redis Host:::");
        EARInternalConfiguration.setRemoteRedisHost(kmsHost, kmsPort, refreshToken);
    }
    
    /**
     * To Set KMS Host(Redis) with authentication
     * @param kmsHost
     *        Redis Server url
     * @param kmsPort
     *        Redis Server port
     * @param refreshToken 
     *            refresh token of the current user
     * @param userName
     *        Redis user
     * @param password
     *        Redis password
     * @throws JSONException
     * @throws EARException 
     */
    public static void setKMSModuleRedisHostWithAuthentication(String kmsHost, int kmsPort, String refreshToken, String userName, String password ) throws JSONException, EARException
    {
        LOGGER.log(Level.INFO, ":::EARAgentConfiguration:::Setting KMS MODULE Redis Host with Authentication:::");
        EARInternalConfiguration.setRemoteRedisHostWithAuthentication(kmsHost, kmsPort, refreshToken,userName,password);
    }
    
    /**
     * To set Common Service Name while multiservice setting
     */
    public static void setCommonServiceName(String commonServiceName)
    {
        // Stored without validation, so null replaces any earlier name.
        EARInternalConfiguration.commonServiceName = commonServiceName;
        LOGGER.log(Level.INFO, ":::EARAgentConfiguration:::Setting Common Service Name::::");
    }

     /**
	 * To disable the ORGId in encryption agent 
	 */
	public static void disableOrgID() {
		 LOGGER.log(Level.INFO, ":::DBEncryptAgent:::ORGId Disabled::::");
		 // As with the decryption flag, nothing here re-enables the ORG ID once disabled.
		 EARInternalConfiguration.isOrgIdEnabled = false;
	}
}
