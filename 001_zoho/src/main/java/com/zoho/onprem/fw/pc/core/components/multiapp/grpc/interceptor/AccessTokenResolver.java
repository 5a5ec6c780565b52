/*
 * Returns the decrypted access token and keeps the last encrypted and decrypted pair, so
 * decryption runs only when the supplier's encrypted value changes.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.grpc.interceptor;

import com.zoho.onprem.fw.pc.common.ear.PCEnDecryptUtil;

import java.util.Objects;
import java.util.function.Supplier;

class AccessTokenResolver {

    private final Supplier<String> encryptedAccessTokenSupplier;

    private AccessTokenCache accessTokenCache;

    public String getAccessToken() {
        String encryptedAccessToken = encryptedAccessTokenSupplier.get();
        // For example, two calls that see the same encrypted string decrypt once. A third call
        // with a new string decrypts again and replaces the cached pair.
        if(Objects.isNull(accessTokenCache) || !accessTokenCache.getEncryptedAccessToken().equals(encryptedAccessToken)) {
            String decryptedAccessToken = PCEnDecryptUtil.getDefaultInstance().decrypt(encryptedAccessToken);
            accessTokenCache = AccessTokenCache.create(encryptedAccessToken, decryptedAccessToken);
        }
        return accessTokenCache.getDecryptedAccessToken();
    }

    private AccessTokenResolver(Supplier<String> encryptedAccessTokenSupplier) {
        this.encryptedAccessTokenSupplier = encryptedAccessTokenSupplier;
    }

    static AccessTokenResolver create(Supplier<String> encryptedAccessTokenSupplier) {
        return new AccessTokenResolver(encryptedAccessTokenSupplier);
    }

}
