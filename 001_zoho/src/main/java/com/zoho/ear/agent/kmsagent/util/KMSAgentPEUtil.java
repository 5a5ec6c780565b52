/*
 * Generates a fresh 2048-bit RSA key pair with the default JCA provider and returns both halves as
 * Base64 text in a JSONObject.
 */
package com.zoho.ear.agent.kmsagent.util;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.json.JSONObject;

public class KMSAgentPEUtil {
	/**
	 * generating a RSA keypair
	 * @return JSON with the Base64 encoded publickey and privatekey
	 * @throws Exception
	 */
	public static JSONObject generateKeyPair() throws Exception {
		int keysize = 2048;
		KeyPairGenerator kpGen = KeyPairGenerator.getInstance("RSA");
		kpGen.initialize(keysize);
		KeyPair rsaKeyPair = kpGen.generateKeyPair();
		// getEncoded gives the private key in PKCS#8 form and the public key in X.509
		// SubjectPublicKeyInfo form, encoded with the standard padded Base64 alphabet.
		String privateKey = Base64.getEncoder().encodeToString(rsaKeyPair.getPrivate().getEncoded());
		String publicKey = Base64.getEncoder().encodeToString(rsaKeyPair.getPublic().getEncoded());
		JSONObject keyPairObject = new JSONObject();
		keyPairObject.put("publickey", publicKey);
		keyPairObject.put("privatekey", privateKey);
		return keyPairObject;
	}
}
