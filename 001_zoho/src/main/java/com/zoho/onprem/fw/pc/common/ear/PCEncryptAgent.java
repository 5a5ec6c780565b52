package com.zoho.onprem.fw.pc.common.ear;

import javax.crypto.Cipher;

import lombok.NonNull;

/**
 * Implementations are loaded by PCEarUtil from configuration or reached through PCEnDecryptUtil.
 * The keyless overloads may throw UnsupportedOperationException, as DefaultEncryptAgent does.
 * Lombok adds no null checks to abstract methods, so each implementation must annotate its own
 * parameters.
 */
public interface PCEncryptAgent {

	/**
	 * Encrypts the given plain text. 
	 * The encryption key will be retrieved from KMS itself.
	 * 
	 * @param plainText
	 * @return Encrypted Cipher Text
	 */
	public String encrypt(@NonNull String plainText);
	
	/**
	 * Encrypts the given plain text
	 * @param encryptionKey
	 * @param plainText
	 * @return Encrypted Cipher Text
	 */
	public String encrypt(@NonNull String encryptionKey, @NonNull String plainText);
	
	/**
	 * Encrypts the plainText using given encryptCipher.
	 * @param encryptCipher
	 * @param plainText
	 * @return Encrypted Cipher text
	 */
	public String encrypt(@NonNull Cipher encryptCipher, @NonNull String plainText);
	
	/**
	 * Decrypts the given cipher text. 
	 * The decryption key will be retrieved from KMS itself.
	 * 
	 * @param cipherText
	 * @return The decrypted clear text.
	 */
	public String decrypt(@NonNull String cipherText);
	
	/**
	 * Decrypts the given cipher text
	 * @param decryptionKey
	 * @param cipherText
	 * @return clear text
	 */
	public String decrypt(@NonNull String decryptionKey, @NonNull String cipherText);
	
	/**
	 * Decrypts the cipherText using given decryptCipher.
	 * @param decryptCipher
	 * @param cipherText
	 * @return decrypted clear text
	 */
	public String decrypt(@NonNull Cipher decryptCipher, @NonNull String cipherText);
}
