/*
 * Holds one process-wide agent authentication key, which is used only when the system property
 * is.standalone.agent is true. Callers take the shared instance, call initialize once to create
 * the key, and then call validate for each key a request presents. In embedded mode no key exists
 * and validate accepts every input. In standalone mode validate rejects everything until
 * initialize has run.
 */
package com.zoho.onprem.fw.agent.auth;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentAuthManager {

    private static final Logger LOGGER = Logger.getLogger(AgentAuthManager.class.getName());
    private static final AgentAuthManager INSTANCE = new AgentAuthManager();
    private static final String STANDALONE_MODE_PROPERTY = "is.standalone.agent";

    private final boolean standaloneMode;
    private String authKey;

    private AgentAuthManager() {
        // The mode is fixed here when the class loads, so setting the property later has no
        // effect; any value other than "true" (case-insensitive) means embedded.
        this.standaloneMode = Boolean.parseBoolean(System.getProperty(STANDALONE_MODE_PROPERTY, "false"));
    }

    public static AgentAuthManager getInstance() {
        return INSTANCE;
    }

    /**
     * Initializes auth. In embedded mode, no-op. In standalone mode,
     * generates 32 random bytes, URL-safe Base64 encodes them, and logs the result.
     */
    public void initialize() {
        if (!standaloneMode) {
            LOGGER.log(Level.FINE, "[AGENT-AUTH] Running in embedded mode. Authentication disabled.");
            return;
        }

        SecureRandom secureRandom = new SecureRandom();
        // 32 random bytes encode to 43 URL-safe characters without padding, since 256 bits / 6
        // bits per character = 42.67, rounded up.
        byte[] keyBytes = new byte[32];
        secureRandom.nextBytes(keyBytes);
        // Calling initialize again replaces the key, so keys handed out earlier stop validating.
        authKey = Base64.getUrlEncoder().withoutPadding().encodeToString(keyBytes);

        LOGGER.log(Level.INFO, "\n=====================================================");
        LOGGER.log(Level.INFO, "  AGENT AUTH KEY (Standalone Mode)");
        LOGGER.log(Level.INFO, "  {0}", authKey);
        LOGGER.log(Level.INFO, "=====================================================\n");
    }

    /**
     * Validates the provided key.
     * @return true if in embedded mode (no auth required) or if key matches in standalone mode.
     */
    public boolean validate(String providedKey) {
        if (!standaloneMode) {
            return true;
        }
        // Standalone mode was chosen but initialize has not run yet.
        if (authKey == null) {
            LOGGER.log(Level.WARNING, "[AGENT-AUTH] Auth key not initialized. Rejecting request.");
            return false;
        }
        // This is an exact, case-sensitive match, and a null providedKey gives false.
        return authKey.equals(providedKey);
    }

    public String getAuthKey() {
        // Returns null in embedded mode or before initialize.
        return authKey;
    }

    public boolean isStandaloneMode() {
        return standaloneMode;
    }
}
