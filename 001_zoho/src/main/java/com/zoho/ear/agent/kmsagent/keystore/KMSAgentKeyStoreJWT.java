/*
 * Builds and reads JWS and JWE tokens for the KMS agent key store. Signing and decryption look up
 * an RSA private key by numeric id through KMSAgentKeyManagement, while encryption and
 * verification take a public key string from the caller. A stored key is either a PGP key, marked
 * by a "passphrase" entry and unpacked by KMSAgentKeyStorePGP, or a Base64 PKCS#8 RSA key decoded
 * with KeyFactory. No method keeps state; each logs a failure and rethrows it as an EARException
 * with its own error code, and the shorter overloads pass a null custom header.
 */
package com.zoho.ear.agent.kmsagent.keystore;

import com.zoho.ear.agent.kmsagent.util.KMSAgentKeyManagement;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EARException.EARErrorCode;
import com.zoho.ear.jwt.AESAlgorithm;
import com.zoho.ear.jwt.JWTGenerator;
import com.zoho.ear.jwt.JWTToken;
import com.zoho.ear.jwt.RSAAlgorithm;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class KMSAgentKeyStoreJWT {

	private static final Logger LOGGER = Logger.getLogger(KMSAgentKeyStoreJWT.class.getName());
	
	/**
	 * Signs data with the private key stored under keyId. Custom header entries are copied as
	 * strings before the key is fetched, and a null customheader adds none.
	 */
	public static String generateJWS(long keyId, String data,JSONObject customheader, String algorithm) throws EARException {
		JWTGenerator.Builder jwsBuilder = JWTGenerator.newBuilder();
		RSAAlgorithm rsaAlg = RSAAlgorithm.getInstance();
		PrivateKey privateKey = null;
		JSONObject privateKeyObject=null;
		if(customheader != null) {
			for( String key : customheader.keySet()) {
				String value = customheader.getString(key);
				jwsBuilder.setCustomHeader(key, value);
			}
		}
		try {
			try{
				privateKeyObject = KMSAgentKeyManagement.getKeyPair(keyId);
			}catch (Exception e) {
				LOGGER.log(Level.SEVERE,"::::::::Exception occured while fetching privateKey::::::::::",e);
				throw new EARException(EARErrorCode.AKK10);
			}
			// A PGP key also supplies the token's key id and the "ver" and "key_typ" headers, set
			// after the caller's custom entries; extraction errors are reported as AKK15.
			if( privateKeyObject.has("passphrase")) {
				JSONObject keyObject = null;
				try {
					keyObject = KMSAgentKeyStorePGP.extractRSAKeyFromPGP(privateKeyObject);
					LOGGER.log(Level.INFO,"KMS Agent KeyStore JWT:::RSA key extracted from PGP Privatekey:::::::::");
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE,"KMS Agent KeyStore JWT:::Exception while extracting RSA key from PGP privatekey::::::::",e);
					throw new EARException(EARErrorCode.AKK15);
				}
				privateKey = (PrivateKey)keyObject.get("privatekey");
				jwsBuilder.setKeyId(keyObject.getString("key_id"));
				jwsBuilder.setCustomHeader("ver", "1.0");
				jwsBuilder.setCustomHeader("key_typ", "PGP");
			}
			else {
				// The non-PGP form must be Base64 text holding a PKCS#8 RSA private key, or
				// decoding or generatePrivate throws and the call ends with AKK16.
				byte[] privateKeyBytes = Base64.getDecoder().decode(privateKeyObject.getString("privatekey"));
				PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(privateKeyBytes);
				KeyFactory kf = KeyFactory.getInstance("RSA");
				privateKey = kf.generatePrivate(spec);
				LOGGER.log(Level.INFO,"KMS Agent KeyStore JWT:::RSA privatekey converted::::::::");
			}
			// A null algorithm leaves the builder's algorithm unset by this method.
			if(algorithm != null) {
				jwsBuilder.setAlgorithm(algorithm);
			}
			// The payload is the UTF-8 bytes of data in URL-safe Base64 without padding, so "hi"
			// (0x68 0x69) is signed as "aGk" rather than "aGk=".
			return jwsBuilder.build().sign(rsaAlg,privateKey,Base64.getUrlEncoder().withoutPadding().encodeToString(data.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"KMS Agent KeyStore JWT:::Exception while generating JWS Token::::::::",e);
			throw new EARException(EARErrorCode.AKK16);
		}
	}
	
	public static String generateJWS(long keyId, String data, String algorithm) throws EARException {
		return generateJWS(keyId,data,null,algorithm);
	}
	
	/**
	 * Encrypts data for the holder of publicKey, always with A256GCM content encryption and the
	 * given key-management algorithm, which is set even when null; custom headers are copied as in
	 * generateJWS.
	 */
	public static String generateJWE(String data,JSONObject customheader, String publicKey,String algorithm) throws EARException {
		AESAlgorithm aesEncryption = new AESAlgorithm();
		RSAAlgorithm rsaEncryption = RSAAlgorithm.getInstance();
		JWTGenerator.Builder jweBuilder = JWTGenerator.newBuilder();
		jweBuilder.setAlgorithm(algorithm)
		.setEncryptionAgorithm("A256GCM")
		.setPayload(data);
		if(customheader != null) {
			for( String key : customheader.keySet()) {
				String value = customheader.getString(key);
				jweBuilder.setCustomHeader(key, value);
			}
		}
		try {
			// Any failure while building or encrypting is reported as AKK17.
			return jweBuilder.build().encrypt(aesEncryption, rsaEncryption,publicKey);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"KMS Agent KeyStore JWT:::Exception while generating JWE Token::::::::",e);
			throw new EARException(EARErrorCode.AKK17);
		}
	}
	
	public static String generateJWE(String data,String publicKey,String algorithm) throws EARException {
		return generateJWE(data,null,publicKey,algorithm);
	}
	
	/**
	 * Parses data as a token and returns whatever its verify reports for publicKey; a parse or
	 * verify exception becomes AKK18.
	 */
	public static boolean verifyJWS(String data,String publicKey) throws EARException {
		RSAAlgorithm rsaEncryption = RSAAlgorithm.getInstance();
		JWTToken jwt = null;
		try {
			jwt = new JWTToken(data);
			return jwt.verify(rsaEncryption, publicKey);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"KMS Agent KeyStore JWT:::Exception while verifing JWS Token::::::::",e);
			throw new EARException(EARErrorCode.AKK18);
		}
	}
	
	/**
	 * Decrypts a JWE token with the private key stored under keyId, resolved the same two ways as
	 * in generateJWS.
	 */
	public static String decryptJWE(long keyId,String data) throws EARException {
		AESAlgorithm aesEncryption = new AESAlgorithm();
		RSAAlgorithm rsaEncryption = RSAAlgorithm.getInstance();
		PrivateKey privateKey = null;
		JSONObject privateKeyObject = null;
		try {
			try{
				privateKeyObject = KMSAgentKeyManagement.getKeyPair(keyId);
			}catch (Exception e) {
				LOGGER.log(Level.SEVERE,"::::::::Exception occured while fetching privateKey::::::::::",e);
				throw new EARException(EARErrorCode.AKK10);
			}
			// A "passphrase" entry marks a PGP key; otherwise the Base64 PKCS#8 form is read.
			if( privateKeyObject.has("passphrase")) {
				// Unlike generateJWS, PGP extraction errors here are not given their own code and
				// end up as AKK19.
				privateKey = (PrivateKey)KMSAgentKeyStorePGP.extractRSAKeyFromPGP(privateKeyObject).get("privatekey");
				LOGGER.log(Level.INFO,"KMS Agent KeyStore JWT:::RSA key extracted from PGP Privatekey:::::::::");
			}
			else {
				byte[] privateKeyBytes = Base64.getDecoder().decode(privateKeyObject.getString("privatekey"));
				PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(privateKeyBytes);
				KeyFactory kf = KeyFactory.getInstance("RSA");
				privateKey = kf.generatePrivate(spec);
				LOGGER.log(Level.INFO,"KMS Agent KeyStore JWT:::RSA privatekey converted::::::::");
			}
			// The token is parsed only after the key is ready, so a malformed token also ends as
			// AKK19.
			JWTToken jwt = new JWTToken(data);
			return jwt.decrypt(aesEncryption, rsaEncryption, privateKey);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"KMS Agent KeyStore JWT:::Exception while decrypting JWE Token::::::::",e);
			throw new EARException(EARErrorCode.AKK19);
		}
	}
	
}
