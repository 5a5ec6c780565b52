// Stand-in for the outside toolkit's encrypt/decrypt contract (com.zoho.toolkit.commons.crypto.EnDecrypt).
package com.zoho.toolkit.commons.crypto;

public interface EnDecrypt {

    byte[] encrypt(byte[] plain) throws Exception;

    byte[] decrypt(byte[] cipher) throws Exception;

    String encrypt(String plain) throws Exception;

    String decrypt(String cipher) throws Exception;
}
