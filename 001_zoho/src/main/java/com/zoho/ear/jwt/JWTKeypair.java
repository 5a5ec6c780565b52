package com.zoho.ear.jwt;

import java.util.logging.Logger;

/** This class is a singleton holding a generated RSA keypair.
 */

public class JWTKeypair {
	static final Logger LOGGER = Logger.getLogger(JWTKeypair.class.getName());
	private static JWTKeypair instance;
	private String publicKey;
	private String privateKey;
	
	/**
	 * Generates one key pair per class loader on first call; synchronized so concurrent first
	 * calls do not generate two. If generation throws, instance stays null and the next call tries
	 * again.
	 */
	public static synchronized JWTKeypair getInstance() throws Exception {
		if(instance == null) {
			instance = new JWTKeypair();
		}
		return instance;
	}
	/**
	 * Generates a rsa key pair.
	 * @throws Exception
	 */
	private JWTKeypair() throws Exception{
		AuthenticationUtil.KeypairMeta keypair = AuthenticationUtil.generateKeyPair();
		this.publicKey = keypair.getEncodedPublicKey();
		this.privateKey = keypair.getEncodedPrivateKey();		
	}
	/**
	 * @return the public key as a string in base64.
	 */
	public String getPublicKey() {
		return this.publicKey;
	}
	/**
	 * @return the private key as a string in base64.
	 */
	public String getPrivateKey() {
		return this.privateKey;
	}
	
}
