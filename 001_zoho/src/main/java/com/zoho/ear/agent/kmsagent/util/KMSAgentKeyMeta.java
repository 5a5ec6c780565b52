/*
 * Holds one data encryption key record: its token, encrypted key and IV bytes, optional key and IV
 * hashes, master id and algorithm name, all set only through the constructors.
 */
package com.zoho.ear.agent.kmsagent.util;

public class KMSAgentKeyMeta {

	private String keyToken = null;
	private byte[] encryptedKeyBytes = null;
	private byte[] encryptedIVBytes = null;
	private byte[] keyHash = null;
	private byte[] ivHash = null;
	private int masterId = 0;
	private String algorithm = null;
	
	/**
	 * Leaves keyHash and ivHash null, so getKeyHash and getIvHash return null for objects built
	 * this way.
	 */
	public KMSAgentKeyMeta(String keyToken, byte[] encryptedKeyBytes, byte[] encryptedIVBytes, int masterId, String algorithm) {
		
		this.keyToken = keyToken;
		// Arrays are stored by reference and the getters hand back those same arrays, so later
		// changes by either side show through.
		this.encryptedKeyBytes = encryptedKeyBytes;
		this.encryptedIVBytes = encryptedIVBytes;
		this.masterId = masterId;
		this.algorithm = algorithm;
	}
	
	public KMSAgentKeyMeta(String keyToken, byte[] encryptedKeyBytes, byte[] encryptedIVBytes, byte[] keyHash,
			byte[] ivHash, int masterId, String algorithm) {
		
		this.keyToken = keyToken;
		this.encryptedKeyBytes = encryptedKeyBytes;
		this.encryptedIVBytes = encryptedIVBytes;
		this.keyHash = keyHash;
		this.ivHash = ivHash;
		this.masterId = masterId;
		this.algorithm = algorithm;
	}
	
	public String getKeyToken() {
		return keyToken;
	}
	
	public byte[] getEncryptedKeyBytes() {
		return encryptedKeyBytes;
	}
	
	public byte[] getEncryptedIVBytes() {
		return encryptedIVBytes;
	}
	
	public byte[] getKeyHash() {
		return keyHash;
	}
	
	public byte[] getIvHash() {
		return ivHash;
	}
	
	public int getMasterId() {
		return masterId;
	}
	
	public String getAlgorithm() {
		return algorithm;
	}
}
