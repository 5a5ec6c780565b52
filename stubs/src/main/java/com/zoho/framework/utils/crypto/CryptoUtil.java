// Stand-in for the outside framework's default at-rest encryption of strings (com.zoho.framework.utils.crypto.CryptoUtil):
// AES-256-GCM under the key of AES256EnDecrypt, Base64 text.
package com.zoho.framework.utils.crypto;

import com.zoho.toolkit.commons.crypto.AES256EnDecrypt;

public final class CryptoUtil {

    private CryptoUtil() {
    }

    /** A key or cipher failure throws IllegalStateException. */
    public static String encrypt(String plainText) {
        try {
            return new AES256EnDecrypt().encrypt(plainText);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to encrypt", e);
        }
    }

    /** A wrong key, altered text or cipher failure throws IllegalStateException. */
    public static String decrypt(String cipherText) {
        try {
            return new AES256EnDecrypt().decrypt(cipherText);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to decrypt", e);
        }
    }
}
