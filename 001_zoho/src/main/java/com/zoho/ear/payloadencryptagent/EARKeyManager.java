/*
 * Implements PayloadEncryptionKeyManager by sending each key lookup or store to one of two
 * backends, chosen on every call by EARInternalConfiguration.isStandAloneMode(). In standalone
 * mode KMSAgentKeyManagement handles client and request keys; otherwise PayloadKeyManagementCache
 * fetches them from the key server. Symmetric session-key calls go to SessionKeyManagementCache
 * and are refused in standalone mode, while request key-pair generation and expired client-key
 * cleanup are refused outside it. None of the methods here read the HttpServletRequest or JSON
 * metadata arguments. Each mode refusal logs a warning and throws EARException with the matching
 * code.
 */
package com.zoho.ear.payloadencryptagent;

import com.adventnet.iam.security.PayloadEncryptionKeyManager;
import com.zoho.ear.agent.kmsagent.util.KMSAgentKeyManagement;
import com.zoho.ear.common.util.EARAgentConfiguration;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EARInternalConfiguration;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class EARKeyManager implements PayloadEncryptionKeyManager {

    private static final Logger LOGGER = Logger.getLogger(EARKeyManager.class.getName());

    private static final String PROVIDER_NAME = "EAR_KEY_MANAGER";

    public String getProviderName() {
        return PROVIDER_NAME;
    }

    /**
     * Returns the key id under which the client public key was stored. In cloud mode orgId decides
     * which key-server endpoint is used, and expiry is passed on unchanged.
     */
    public String storeClientPublicKey(HttpServletRequest request, String orgId, String clientId, String publicKey,
            int expiry, JSONObject keyMetaData) throws Exception {
        if (EARInternalConfiguration.isStandAloneMode()) {
            return KMSAgentKeyManagement.storeResponsePublicKey(clientId, publicKey, expiry);
        } else {
            return PayloadKeyManagementCache.storePublicKey(orgId, clientId, publicKey, expiry);
        }
    }

    public String getClientPublicKey(HttpServletRequest request, String keyId, JSONObject keyMetaData) throws Exception {
        if (EARInternalConfiguration.isStandAloneMode()) {
            return KMSAgentKeyManagement.getResponsePublicKey(keyId);
        } else {
            return PayloadKeyManagementCache.getClientPublicKey(keyId);
        }
    }

    public JSONArray getServerKeyMeta(HttpServletRequest request) throws Exception {

        // There is no mode branch here: server key metadata always comes from
        // PayloadKeyManagementCache, which fetches it once and then reuses it.
        return PayloadKeyManagementCache.getServerKeyMeta();
    }

    public String getServerPrivateKey(HttpServletRequest request, String keyId, JSONObject keyMetaData) throws Exception {
        // Request keys are looked up by keyId in both modes. In cloud mode a keyId equal to the
        // configured service name selects the service endpoint inside PayloadKeyManagementCache.
        if (EARInternalConfiguration.isStandAloneMode()) {
            return KMSAgentKeyManagement.getRequestPrivateKey(keyId);
        } else {
            return PayloadKeyManagementCache.getRequestPrivateKey(keyId);
        }
    }

    public String getServerPublicKey(HttpServletRequest request, String keyId, JSONObject keyMetaData) throws Exception {
        if (EARInternalConfiguration.isStandAloneMode()) {
            return KMSAgentKeyManagement.getRequestPublicKey(keyId);
        } else {
            return PayloadKeyManagementCache.getRequestPublicKey(keyId);
        }
    }

    public static void generateRequestKeyPair(String keyLabel) throws Exception {
        // Only standalone mode may generate a request key pair. Cloud mode is rejected with AKA37
        // before KMSAgentKeyManagement is reached.
        if (!EARInternalConfiguration.isStandAloneMode()) {
            LOGGER.log(Level.WARNING, "EARKeyManager:::Unsupported API for EAR cloud service:::");
            throw new EARException(EARException.EARErrorCode.AKA37);
        }
        KMSAgentKeyManagement.generateRequestKeyPair(keyLabel);
    }

    @Deprecated
    public static void setEARRefreshToken(String refreshToken) throws EARException {
        // The mode check runs before the null/empty check, so a standalone caller gets AKA13 even
        // when the token is null.
        if (EARInternalConfiguration.isStandAloneMode()) {
            LOGGER.log(Level.WARNING, ":::KMS Agent EARKeyManager:::UnSupported API for StandAlone KMSAgent:::");
            throw new EARException(EARException.EARErrorCode.AKA13);
        }
        if (refreshToken == null || refreshToken.isEmpty()) {
            LOGGER.log(Level.SEVERE, "EARKeyManager:::RefreshToken is NULL/Empty:::");
            throw new EARException(EARException.EARErrorCode.APE06);
        }
        // Only the last five characters of the token go to the log.
        LOGGER.log(Level.INFO, "EARKeyManager:::EAR RefreshToken is set:::{0}",
                new Object[] { refreshToken.substring(refreshToken.length() - 5) });
        EARAgentConfiguration.setEARRefreshToken(refreshToken);
    }

    public static String getEARRefreshToken() throws EARException {
        if (EARInternalConfiguration.isStandAloneMode()) {
            LOGGER.log(Level.WARNING, ":::KMS Agent EARKeyManager:::UnSupported API for StandAlone KMSAgent:::");
            throw new EARException(EARException.EARErrorCode.AKA13);
        }
        // Returns the field held on EARInternalConfiguration directly. The
        // PayloadKeyManagementCache callers check the result for null or empty before using it.
        return EARInternalConfiguration.earOAuthRefreshToken;
    }

    public static void deleteExpiredClientPublicKeys() throws Exception {
        // This is the reverse of the session-key rule: cleanup of expired client public keys
        // exists only in standalone mode, and cloud mode gets AKA37.
        if (!EARInternalConfiguration.isStandAloneMode()) {
            LOGGER.log(Level.WARNING, "EARKeyManager:::Unsupported API for EAR cloud service:::");
            throw new EARException(EARException.EARErrorCode.AKA37);
        }
        KMSAgentKeyManagement.deleteExpiredResponsePublicKeys();

    }

    /*
    * Getting securekey specific to application
    */

	public String getSymmetricKey(HttpServletRequest request, String spaceId, String keyId, JSONObject jsonObject) throws Exception {
	    // Session keys are keyed by both spaceId and keyId, and an empty string counts as missing.
	    // So getSymmetricKey(req, "", "k1", meta) fails with AKMM15 without touching the cache.
	    if (EARInternalConfiguration.isStandAloneMode()) {
            LOGGER.log(Level.WARNING, ":::KMS Agent EARKeyManager:::UnSupported API for StandAlone KMSAgent:::");
            throw new EARException(EARException.EARErrorCode.AKA13);
        }
        if (validateNotNull(spaceId) && validateNotNull(keyId)) {
            return SessionKeyManagementCache.getSessionKey(spaceId, keyId);
        } else {
            LOGGER.log(Level.SEVERE, "Null values found in required parameter");
            throw new EARException(EARException.EARErrorCode.AKMM15);
        }
	}
	
	/*
    * Storing the derived secure key 
    */
	public void storeSymmetricKey(HttpServletRequest request, String spaceId, String keyId, String sharedKey, int keyExpiry, JSONObject jsonObject) throws Exception {
	    if (EARInternalConfiguration.isStandAloneMode()) {
            LOGGER.log(Level.WARNING, ":::KMS Agent EARKeyManager:::UnSupported API for StandAlone KMSAgent:::");
            throw new EARException(EARException.EARErrorCode.AKA13);
        }
        // All three of spaceId, keyId and sharedKey must be non-empty. keyExpiry is handed to
        // SessionKeyManagementCache without any check here, so zero or negative values are left to
        // that class.
        if (validateNotNull(spaceId) && validateNotNull(keyId) && validateNotNull(sharedKey)) {
            SessionKeyManagementCache.storeSessionKey(spaceId, keyId, sharedKey, keyExpiry);
        } else {
            LOGGER.log(Level.SEVERE, "Null values found in required parameter");
            throw new EARException(EARException.EARErrorCode.AKMM15);
        }
	}
	
	/*
	 *    Deleting symmetrickey
	 */
	public void deleteSymmetricKey(HttpServletRequest request, String spaceId, String keyId, JSONObject jsonObject)	throws Exception {
	    if (EARInternalConfiguration.isStandAloneMode()) {
            LOGGER.log(Level.WARNING, ":::KMS Agent EARKeyManager:::UnSupported API for StandAlone KMSAgent:::");
            throw new EARException(EARException.EARErrorCode.AKA13);
        }
        // The mode check comes first, then the same non-empty check as getSymmetricKey.
        if (validateNotNull(spaceId) && validateNotNull(keyId)) {
            SessionKeyManagementCache.deleteSessionKey(spaceId, keyId);
        } else {
            LOGGER.log(Level.SEVERE, "Null values found in required parameter");
            throw new EARException(EARException.EARErrorCode.AKMM15);
        }
	}
	
    public static void deleteExpiredKeys(String spaceId) throws EARException {
        // Unlike the session-key methods, this has no mode check and no argument check: spaceId
        // goes straight to SessionKeyManagementDBUtil.
        SessionKeyManagementDBUtil.cleanupExpiredKeys(spaceId);
    }
    
    /**
     * True only for a non-null, non-empty string. Whitespace-only values such as " " still pass.
     */
    private static boolean validateNotNull(String param) {
        if ((param != null) && (!param.isEmpty())) {
            return true;
        }
        return false;
    }
}
