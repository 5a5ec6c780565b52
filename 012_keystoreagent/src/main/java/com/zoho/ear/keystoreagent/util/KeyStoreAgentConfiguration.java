package com.zoho.ear.keystoreagent.util;

import com.zoho.conf.Configuration;
import com.zoho.ear.common.util.EARException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class KeyStoreAgentConfiguration {
	
	private static final Logger LOGGER = Logger.getLogger(KeyStoreAgentConfiguration.class.getName());
	
	/**
	 *This method is used to get Keystore Domain using Key
	 */
	public static String getKeyStoreDomain() throws EARException{
		
		String keystoreDomain = null;
		
		LOGGER.log(Level.FINE, "KMS::::::Fetching KMS KeyStore Domain from ZAC Configuration:::");
		
			keystoreDomain = Configuration.getString(KeyStoreAgentConstants.KEYSTORE_ENCRYPTION_DOMAIN_KEY);
		
		// A missing or empty value stops here with AKS01, so no address is built from the prefix
		// alone.
		if(keystoreDomain == null || keystoreDomain.isEmpty()){
			
			LOGGER.log(Level.INFO,"KMS::::KMS KeyStore Domain Fetched from ZAC is NULL:::Check configuration.properties File:::{0}",new Object[]{keystoreDomain});
			
			throw new EARException(EARException.EARErrorCode.AKS01);
		}
		
		// The stored value must be a bare host without a scheme, or the prefix would be doubled.
		keystoreDomain = KeyStoreAgentConstants.HTTPS_PREFIX+keystoreDomain;
		
		LOGGER.log(Level.FINE, "KMS::::KMS KeyStore Domain Fetched from ZAC::::::{0}",new Object[]{keystoreDomain});
		
		return keystoreDomain;
		
	
	}
	
	

}
