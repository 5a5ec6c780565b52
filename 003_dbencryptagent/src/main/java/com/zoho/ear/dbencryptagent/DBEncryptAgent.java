/*
 * Configures the encryption agent through static setters. The refresh token initialises the KMS
 * agent configuration, and KMSRedisUtil too when Redis is in use. The other setters write static
 * fields of KeyTokenGenerator, which it reads when a key token is built, so they should run before
 * any value is encrypted or decrypted.
 */
package com.zoho.ear.dbencryptagent;

import com.zoho.ear.agent.util.KMSRedisUtil;
import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.ear.common.util.EARException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DBEncryptAgent 
{
    /**
     * Holds the last non-null token passed in; a null argument throws E000 and leaves it
     * unchanged.
     */
    public static String earOAuthRefreshToken = null;
    static final Logger LOGGER = Logger.getLogger(DBEncryptAgent.class.getName());
    public static void setEARRefreshToken(String earRefreshToken) throws EARException
	{
		if(earRefreshToken != null)
		{
			earOAuthRefreshToken = earRefreshToken;
			// Only the last five characters are logged, so the token needs at least five
			// characters or substring throws before kmsinit runs.
			LOGGER.log(Level.INFO,":::DBEncryptAgent:::Going to initialise KMS Agent for the first time::::{0}",new Object[]{earOAuthRefreshToken.substring(earOAuthRefreshToken.length()-5)});
			AgentConfiguration.kmsinit(earRefreshToken);
			AgentConfiguration.getKMSFileRedisHost();
			if(AgentConfiguration.isRedisUsed())
			{
				KMSRedisUtil.init(earRefreshToken);
			}
		}
		else
		{
			LOGGER.log(Level.SEVERE,":::DBEncryptAgent:::RefreshToken is NULL:::Please provide valid RefreshToken:::");
			throw new EARException("E000");
		}
	}
    public static void setEAROrgIdInterface(String orgIdInterfaceClass) throws EARException
	{
		if(orgIdInterfaceClass != null)
		{
			KeyTokenGenerator.orgIdInterfaceClass = orgIdInterfaceClass;
			LOGGER.log(Level.INFO,":::DBEncryptAgent:::EAR OrgId Interface is set successfully::::");
		}
		else
		{
			LOGGER.log(Level.SEVERE,":::DBEncryptAgent:::EAROrgIdInterface classname is NULL:::Please provide valid classname:::");
			throw new EARException("E006_4");
		}
	}
    /**
     * Makes getColumnFLEKeyToken leave the org id out of column tokens; nothing here sets the flag
     * back to true.
     */
    public static void disableOrgID() 
    {
		LOGGER.log(Level.INFO,":::DBEncryptAgent:::ORGId Disabled::::");
		KeyTokenGenerator.orgIdFlag = false;
	}
    
    public static void setCommonServiceName(String commonServiceName) {
    	KeyTokenGenerator.serviceName = commonServiceName;
    	LOGGER.log(Level.INFO,":::DBEncryptAgent:::Setting Common Service Name::::");
    }
}
