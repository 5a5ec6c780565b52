/*
 * Singleton agent that implements the key-less encrypt and decrypt overloads with CryptoUtil.
 * Keyed and Cipher-based calls still use the inherited DefaultEncryptAgent path.
 */
package com.zoho.onprem.fw.pc.common.ear.crypto;

import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.onprem.fw.pc.common.ear.DefaultEncryptAgent;

import lombok.NonNull;

public class CryptoEncryptAgent extends DefaultEncryptAgent {
	
	private static final CryptoEncryptAgent INSTANCE = new CryptoEncryptAgent();

	@Override
	public String encrypt(@NonNull String plainText) {
		return CryptoUtil.encrypt(plainText);
	}
	
	@Override
	public String decrypt(@NonNull String cipherText) {
		return CryptoUtil.decrypt(cipherText);
	}

	/**
	 * The constructor is private, so INSTANCE is the only instance.
	 */
	private CryptoEncryptAgent() {
	}
	
	public static CryptoEncryptAgent getINSTANCE() {
		return INSTANCE;
	}
	
}
