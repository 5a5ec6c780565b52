package com.zoho.ear.jwt;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JWTUtil {

	private static final Logger LOGGER = Logger.getLogger(JWTUtil.class.getName());

	/**
	 * decryptJWE - Decrypts the JWE payload using the provided private key.
	 * 
	 * @param payload - The JWE payload to be decrypted.
	 * @param privateKeyStr   - The base64 PKCS#8 private key in string format.
	 * @return  decrypted payload.
	 * @throws  Exception - If the decryption fails.
	 */
	public static String decryptJWE(String payload, String privateKeyStr) throws Exception{
		PrivateKey privateKey = null;
		// A fresh instance each call, whose own random key differs from the one the sender
		// wrapped.
		AESAlgorithm aesEncryption = new AESAlgorithm();
		RSAAlgorithm rsaEncryption = RSAAlgorithm.getInstance();
		try {
			// privateKeyStr must be standard Base64 of PKCS#8 bytes, the form
			// JWTKeypair.getPrivateKey returns.
			byte[] privateKeyBytes = Base64.getDecoder().decode(privateKeyStr);
			PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(privateKeyBytes);
			KeyFactory kf = KeyFactory.getInstance("RSA");
			privateKey = kf.generatePrivate(spec);
			LOGGER.log(Level.INFO, "::::::::RSA privatekey converted::::::::::");
			JWTToken jwt = new JWTToken(payload);
			return jwt.decrypt(aesEncryption, rsaEncryption,
					privateKey);

		} catch (Exception e) {
			// Logged and rethrown unchanged, so callers still see the original exception type.
			LOGGER.log(Level.SEVERE, "Exception while decrypting JWE token.", e);
			throw e;
		}
	}
}
