/*
 * Implements the encrypt agent contract by passing keyed and Cipher-based encryption and
 * decryption to the shared EncryptAgent instance. Its checked EARException is rewrapped in a
 * RuntimeException, so callers never handle checked exceptions. The two key-less overloads have no
 * backing here and throw UnsupportedOperationException; subclasses such as CryptoEncryptAgent
 * override just those two.
 */
package com.zoho.onprem.fw.pc.common.ear;

import com.zoho.ear.common.util.EARException;
import com.zoho.ear.encryptagent.EncryptAgent;

import javax.crypto.Cipher;

import lombok.NonNull;

public class DefaultEncryptAgent implements PCEncryptAgent {

	/**
	 * Every call to this key-less variant fails, because this class has no way to look up a key on
	 * its own.
	 */
	@Override
	public String encrypt(@NonNull String plainText) {
		throw new UnsupportedOperationException("KMS Agent not implemented");
	}
	
	@Override
	public String encrypt(@NonNull String encryptionKey, @NonNull String plainText) {
		// Any EARException from the shared agent is rethrown unchecked, with the original
		// exception as its cause; the other three keyed or Cipher-based methods follow the same
		// pattern.
		try {
			return EncryptAgent.getInstance().encrypt(encryptionKey, plainText);
		} catch (EARException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public String encrypt(@NonNull Cipher encryptCipher, @NonNull String plainText) {
		try {
			return EncryptAgent.getInstance().encrypt(encryptCipher, plainText);
		} catch (EARException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String decrypt(@NonNull String cipherText) {
		throw new UnsupportedOperationException("KMS Agent not implemented");
	}
	
	@Override
	public String decrypt(@NonNull String decryptionKey, @NonNull String cipherText) {
		try {
			return EncryptAgent.getInstance().decrypt(decryptionKey, cipherText);
		} catch (EARException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String decrypt(@NonNull Cipher decryptCipher, @NonNull String cipherText) {
		try {
			return EncryptAgent.getInstance().decrypt(decryptCipher, cipherText);
		} catch (EARException e) {
			throw new RuntimeException(e);
		}
	}

}
