/*
 * Static setup calls for the agent: one stores the refresh token and starts KMS, plus Redis when
 * configured, while the others write org-id and service-name settings into static fields of
 * KeyTokenGenerator, all without synchronization.
 */
package com.zoho.ear.dbencryptagent;

import com.zoho.ear.agent.util.KMSRedisUtil;
import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.ear.common.util.EARException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DBEncryptAgent {
    /**
     * Assigned before kmsinit runs, so it keeps the token even if KMS setup then throws.
     */
    public static String earOAuthRefreshToken = null;
    static final Logger LOGGER = Logger.getLogger(DBEncryptAgent.class.getName());

    public static void setEARRefreshToken(String refreshToken) throws EARException {
        if (refreshToken != null) {
            earOAuthRefreshToken = refreshToken;
            // Only the last five characters are logged; a token shorter than five characters
            // throws StringIndexOutOfBoundsException here, before any KMS setup.
            LOGGER.log(Level.INFO, ":::DBEncryptAgent:::Going to initialise KMS Agent for the first time::::{0}",
                    new Object[]{earOAuthRefreshToken.substring(earOAuthRefreshToken.length() - 5)});
            AgentConfiguration.kmsinit(refreshToken);
            // The result is discarded; this runs after kmsinit and before the Redis check.
            AgentConfiguration.getKMSFileRedisHost();
            if(AgentConfiguration.isRedisUsed()){
                KMSRedisUtil.init();
            }
        } else {
            LOGGER.log(Level.SEVERE, ":::DBEncryptAgent:::RefreshToken is NULL:::Please provide valid RefreshToken:::");
            // A null token leaves earOAuthRefreshToken unchanged.
            throw new EARException("E000");

        }
    }

    public static void setEAROrgIdInterface(String className) throws EARException {
        if (className != null) {
            KeyTokenGenerator.orgIdInterfaceClass = className;
            LOGGER.log(Level.INFO, ":::DBEncryptAgent:::EAR OrgId Interface is set successfully::::");
        } else {
            LOGGER.log(Level.SEVERE, ":::DBEncryptAgent:::EAROrgIdInterface classname is NULL:::Please provide valid classname:::");
            throw new EARException("E006_4");
        }
    }

    public static void disableOrgID() {
        LOGGER.log(Level.INFO, ":::DBEncryptAgent:::ORGId Disabled::::");
        // Nothing in this class sets the flag back to true.
        KeyTokenGenerator.orgIdFlag = false;
    }

    public static void setCommonServiceName(String commonServiceName){
        // Unlike the other setters, null is stored without an error.
        KeyTokenGenerator.serviceName = commonServiceName;
        LOGGER.log(Level.INFO, ":::DBEncryptAgent:::Setting Common Service Name::::");
    }
}
