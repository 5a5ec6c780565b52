/*
 * Holds a module key together with its token and numeric id. ModuleEncryptAgent compares the id,
 * as a string, against the id embedded in the ciphertext before decrypting.
 */
package com.zoho.ear.encryptagent.module;

import com.zoho.ear.common.util.HexConverterUtil;

import javax.crypto.spec.SecretKeySpec;

public class ModuleKeyObject {

	private String keyToken = null;
	private Long keyId = null;
	private SecretKeySpec key = null;

	public ModuleKeyObject(String keyToken, Long keyId, SecretKeySpec key) {
		setKeyToken(keyToken);
		setKeyId(keyId);
		setKey(key);
	}

	public String getKeyToken() {
		return keyToken;
	}

	public void setKeyToken(String keyToken) {
		this.keyToken = keyToken;
	}

	public Long getKeyId() {
		return keyId;
	}

	public void setKeyId(Long keyId) {
		this.keyId = keyId;
	}

	public SecretKeySpec getKey() {
		return key;
	}

	/**
	 * Hex-encodes the raw key bytes; if no key was set, getKey() returns null and this call
	 * throws.
	 */
	public String getKeyAsString() {
		return HexConverterUtil.BASE16_ENCODE(getKey().getEncoded());
	}

	public void setKey(SecretKeySpec key) {
		this.key = key;
	}

}
