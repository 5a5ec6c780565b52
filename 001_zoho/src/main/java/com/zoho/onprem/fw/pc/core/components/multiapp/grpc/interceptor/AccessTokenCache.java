package com.zoho.onprem.fw.pc.core.components.multiapp.grpc.interceptor;

/**
 * This class holds previously used encrypted access token and its respective decrypted version.
 *
 * Use {@link #create(String, String)} to create an object of this class.
 */
class AccessTokenCache {

    /**
     * The decrypted value is reused only while the encrypted token stays equal to this one.
     */
    private final String encryptedAccessToken;
    private final String decryptedAccessToken;

    public String getEncryptedAccessToken() {
        return encryptedAccessToken;
    }

    public String getDecryptedAccessToken() {
        return decryptedAccessToken;
    }

    private AccessTokenCache(String encryptedAccessToken, String decryptedAccessToken) {
        this.encryptedAccessToken = encryptedAccessToken;
        this.decryptedAccessToken = decryptedAccessToken;
    }

    /**
     * Pairs an encrypted token with its decrypted form.
     */
    static AccessTokenCache create(String encryptedAccessToken, String decryptedAccessToken) {
        return new AccessTokenCache(encryptedAccessToken, decryptedAccessToken);
    }

}
