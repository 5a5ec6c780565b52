/*
 * Generates RSA key pairs and encrypts and decrypts with them in-process, using the JDK's
 * KeyPairGenerator, KeyFactory and Cipher, with no server call. Keys move as Base64 strings: the
 * private key as PKCS#8 DER and the public key as X.509 SubjectPublicKeyInfo DER, the formats
 * getEncoded returns for RSA. A pair from RSAGenerateUtil can therefore go straight into
 * RSADecryptUtil and RSAEncryptUtil. Each failure is logged, then rethrown as an EARException
 * carrying a method-specific error code.
 */
package com.zoho.ear.keystoreagent;

import com.zoho.ear.common.util.EARException;
import com.zoho.ear.keystoreagent.util.KeyStoreAgentConstants;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import org.json.JSONObject;

/**
 * RSA key generation, encryption and decryption utilities used in standalone mode.
 */
public class StandAloneKeyStoreUtil {

	/**
	 * Logs under KeyStoreAgent's logger name, so these messages are grouped with the agent's
	 * rather than under this class.
	 */
	static final Logger LOGGER = Logger.getLogger(KeyStoreAgent.class.getName());

	/**
	 * This generates RSAKey Pair of size 4096.
	 * 
	 * @return
	 * @throws EARException
	 */
	public static JSONObject RSAGenerateUtil() throws EARException {
		LOGGER.log(Level.INFO, "KeyStoreAgent:::RSA:::Generate KeyPair:::");
		JSONObject keyPair = new JSONObject();
		try {
			KeyPairGenerator kpGen = KeyPairGenerator.getInstance(KeyStoreAgentConstants.RSA);
			// Key size is fixed at 4096 bits here, whatever size a caller of the agent asks for
			// elsewhere.
			kpGen.initialize(4096);

			KeyPair rsaKeyPair = kpGen.generateKeyPair();

			// The pair is returned as JSON whose "privatekey" and "publickey" fields hold the
			// Base64 of the encoded keys.
			keyPair.put(KeyStoreAgentConstants.SPRIVATEKEY,
					Base64.getEncoder().encodeToString(rsaKeyPair.getPrivate().getEncoded()));
			keyPair.put(KeyStoreAgentConstants.SPUBLICKEY,
					Base64.getEncoder().encodeToString(rsaKeyPair.getPublic().getEncoded()));

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "KeyStore Agent " + KeyStoreAgentConstants.RSA
					+ "::::Exception occurred while generating " + KeyStoreAgentConstants.RSA + " keypair:::", e);
			// Any generation failure maps to AKS02, and the underlying cause survives only in the
			// log.
			throw new EARException(EARException.EARErrorCode.AKS02);
		}
		return keyPair;
	}

	/**
	 * This decrypt RSA encrypted data with private key.
	 * 
	 * @param privatekey
	 * @param encryptedData
	 * @return
	 * @throws EARException
	 */
	public static String RSADecryptUtil(String privatekey, String encryptedData) throws EARException {
		LOGGER.log(Level.INFO, "KeyStoreAgent:::" + KeyStoreAgentConstants.RSA + ":::Decrypt data:::");
		// Empty or null input is rejected before any decoding, with AKA21 for the data and AKA36
		// for the key, so the crypto code below never sees them.
		if ((encryptedData == null) || (encryptedData.length() == 0)) {
			LOGGER.log(Level.SEVERE,
					"KeyStoreAgent:::" + KeyStoreAgentConstants.RSA + ":::Given encryptedData is NULL/Empty:::");
			throw new EARException(EARException.EARErrorCode.AKA21);
		}

		if (privatekey == null || privatekey.length() == 0) {
			LOGGER.log(Level.SEVERE,
					"KeyStoreAgent:::" + KeyStoreAgentConstants.RSA + ":::Given private key is NULL/Empty:::");
			throw new EARException(EARException.EARErrorCode.AKA36);
		}

		String decryptedData = "";
		try {
			// The basic Base64 decoder rejects line breaks and URL-safe characters, and the
			// resulting IllegalArgumentException is turned into AKS05 by the catch below.
			byte[] privateKeyBytes = Base64.getDecoder().decode(privatekey);
			PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(privateKeyBytes);
			KeyFactory kf = KeyFactory.getInstance(KeyStoreAgentConstants.RSA);
			PrivateKey privateKey = kf.generatePrivate(spec);

			// The bare "RSA" transformation leaves mode and padding to the provider's defaults, so
			// the encrypting side must use the same provider settings.
			Cipher decryptCipher = Cipher.getInstance(KeyStoreAgentConstants.RSA);
			decryptCipher.init(Cipher.DECRYPT_MODE, privateKey);
			// The ciphertext must be the Base64 of one RSA block, 512 bytes for a 4096-bit key. A
			// wrong key, altered bytes or bad padding all throw and end as AKS05.
			byte[] decryptedBytes = decryptCipher.doFinal(Base64.getDecoder().decode(encryptedData));

			// Bytes become text in the platform default charset, matching data.getBytes in
			// RSAEncryptUtil only when both run with the same default.
			decryptedData = new String(decryptedBytes);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "KeyStore Agent " + KeyStoreAgentConstants.RSA
					+ "::::Exception occurred while decrypting data with " + KeyStoreAgentConstants.RSA + " privatekey:::",
					e);
			throw new EARException(EARException.EARErrorCode.AKS05);
		}
		return decryptedData;
	}
	
	/**
	 * This method encrypt the data with public key.
	 * 
	 * @param publickey
	 * @param data
	 * @return
	 * @throws EARException
	 */
	public static String RSAEncryptUtil(String publickey, String data) throws EARException {
		LOGGER.log(Level.INFO, "KeyStoreAgent:::" + KeyStoreAgentConstants.RSA + ":::Encrypt data:::");
		
		// Same guards as decryption: empty or null data gives AKA21 and an empty or null public
		// key gives AKA30.
		if ((data == null) || (data.length() == 0)) {
			LOGGER.log(Level.SEVERE,
					"KeyStoreAgent:::" + KeyStoreAgentConstants.RSA + ":::Given data is NULL/Empty:::");
			throw new EARException(EARException.EARErrorCode.AKA21);
		}

		if (publickey == null || publickey.length() == 0) {
			LOGGER.log(Level.SEVERE,
					"KeyStoreAgent:::" + KeyStoreAgentConstants.RSA + ":::Given public key is NULL/Empty:::");
			throw new EARException(EARException.EARErrorCode.AKA30);
		}
		String encryptedData = "";
		try {
			byte[] publicKeyBytes = Base64.getDecoder().decode(publickey);
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
			KeyFactory keyFactory = KeyFactory.getInstance(KeyStoreAgentConstants.RSA);
			PublicKey publicKey = keyFactory.generatePublic(keySpec);

			Cipher encryptCipher = Cipher.getInstance(KeyStoreAgentConstants.RSA);
			encryptCipher.init(Cipher.ENCRYPT_MODE, publicKey);

			// One doFinal call holds the whole input. With a 4096-bit key and PKCS#1 v1.5 padding,
			// that allows at most 512 − 11 = 501 bytes; longer data throws and becomes AKS07.
			byte[] encryptedBytes = encryptCipher.doFinal(data.getBytes());

			// Ciphertext is returned as standard Base64, the form RSADecryptUtil decodes.
			encryptedData = Base64.getEncoder().encodeToString(encryptedBytes);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "KeyStore Agent " + KeyStoreAgentConstants.RSA
					+ "::::Exception occurred while encrypting data with " + KeyStoreAgentConstants.RSA + " publickey:::",
					e);
			throw new EARException(EARException.EARErrorCode.AKS07);
		}
		return encryptedData;
		
	}
	
}
