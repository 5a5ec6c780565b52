/*
 * Exposes three deprecated static methods that pass their arguments on to EARAgentConfiguration,
 * so other services can change EAR agent settings through this class; it holds only a logger.
 */
package com.zoho.ear.dbencryptagent;

import com.zoho.ear.common.util.EARAgentConfiguration;
import com.zoho.ear.common.util.EARException;

import java.util.logging.Logger;

/**
 * It Enables other Service to manage EAR related configurations using this
 * agent's public methods.
 *
 */
public class DBEncryptAgent {
	
	static final Logger LOGGER = Logger.getLogger(DBEncryptAgent.class.getName());
	
    @Deprecated
    public static void setEARRefreshToken(String refreshToken) throws EARException {
    	// Any EARException raised by the configuration call reaches the caller unchanged.
    	EARAgentConfiguration.setEARRefreshToken(refreshToken);
    }

    @Deprecated
    public static void disableOrgID() {
    	EARAgentConfiguration.disableOrgID();
    }
    
    @Deprecated
    public static void setCommonServiceName(String commonServiceName) {
    	EARAgentConfiguration.setCommonServiceName(commonServiceName);
    }
}
