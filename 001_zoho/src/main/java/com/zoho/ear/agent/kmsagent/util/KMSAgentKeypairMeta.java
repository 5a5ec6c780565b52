/*
 * Holds one stored key pair: its encrypted public key, private key and optional passphrase bytes,
 * together with its master id, algorithm and key size.
 */
package com.zoho.ear.agent.kmsagent.util;

public class KMSAgentKeypairMeta {

	private String algorithm;
	private byte[] encryptedPublickeyBytes = null;
	private byte[] encryptedPrivatekeyBytes = null;
	private byte[] encryptedPassphraseBytes = null;
	/**
	 * masterId and keySize have package access, so code in this package can change them after
	 * construction; the other fields are set only by the constructors.
	 */
	int masterId = 0;
	int keySize;
	
	/**
	 * The only constructor that sets the passphrase; keySize stays 0.
	 */
	public KMSAgentKeypairMeta(byte[] encryptedPublickeyBytes, byte[] encryptedPrivatekeyBytes, byte[] encryptedPassphraseBytes, int masterId, String algorithm) {
		this.algorithm=algorithm;
		this.encryptedPassphraseBytes = encryptedPassphraseBytes;
		this.encryptedPrivatekeyBytes = encryptedPrivatekeyBytes;
		// Arrays are kept by reference, and the getters return those same arrays.
		this.encryptedPublickeyBytes = encryptedPublickeyBytes;
		this.masterId = masterId;
	}
	/**
	 * Passphrase stays null and keySize stays 0.
	 */
	public KMSAgentKeypairMeta(byte[] encryptedPublickeyBytes, byte[] encryptedPrivatekeyBytes, int masterId,String algorithm) {
		this.algorithm=algorithm;
		this.encryptedPrivatekeyBytes = encryptedPrivatekeyBytes;
		this.encryptedPublickeyBytes = encryptedPublickeyBytes;
		this.masterId = masterId;
	}
	/**
	 * Sets keySize; the passphrase stays null.
	 */
	public KMSAgentKeypairMeta(byte[] encryptedPublickeyBytes, byte[] encryptedPrivatekeyBytes, int masterId,String algorithm, int keySize) {
		this.algorithm=algorithm;
		this.encryptedPrivatekeyBytes = encryptedPrivatekeyBytes;
		this.encryptedPublickeyBytes = encryptedPublickeyBytes;
		this.masterId = masterId;
		this.keySize = keySize;
	}
	public String getAlgorithm() {
		return algorithm;
	}
	public byte[] getEncryptedPublickeyBytes() {
		return encryptedPublickeyBytes;
	}
	public byte[] getEncryptedPrivatekeyBytes() {
		return encryptedPrivatekeyBytes;
	}
	public byte[] getEncryptedPassphraseBytes() {
		return encryptedPassphraseBytes;
	}
	public int getMasterId() {
		return masterId;
	}
	public int getKeySize() {
		return keySize;
	}
}
