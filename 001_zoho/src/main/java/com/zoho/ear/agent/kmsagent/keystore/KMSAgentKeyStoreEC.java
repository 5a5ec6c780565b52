/*
 * Generates EC key pairs on secp256k1 or secp256r1 and stores them through KMSAgentKeyManagement
 * as hex strings under an algorithm tag. Later calls rebuild keys from that storage to sign,
 * decrypt, export public keys and issue certificates. The curve of a stored key is read back from
 * its tag: "EC_64" means secp256k1, and any other tag's curve is the text after its last
 * underscore. Public-key export and signing each have a web3 path (raw hex, web3j recoverable
 * signatures) and a JCA path (BouncyCastle, X.509-encoded keys, SHA512withECDSA). Encryption and
 * verification take the Base64 X.509 key that getECPublicKey(keyid, false) returns.
 */
package com.zoho.ear.agent.kmsagent.keystore;

import com.zoho.ear.agent.kmsagent.util.KMSAgentKeyManagement;
import com.zoho.ear.common.util.CertificateUtil;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EARException.EARErrorCode;
import com.zoho.ear.common.util.HexConverterUtil;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.IESParameterSpec;
import org.web3j.crypto.ECKeyPair;
import org.web3j.crypto.Sign;
import org.web3j.utils.Numeric;

public class KMSAgentKeyStoreEC {

	private static final Logger LOGGER = Logger.getLogger(KMSAgentKeyStoreEC.class.getName());

	/**
	 * Passing no curve selects secp256k1 and stores the pair under the plain "EC_64" tag.
	 */
	public static long generateECKeyPair() throws Exception {
		return generateECKeyPair(null);
	}
	
	public static long generateECKeyPair(String spec) throws Exception {
		long keyId = -1;
		try {
			String algorithm = null;
			// Registering the provider again on each call is harmless, because
			// Security.addProvider leaves the list unchanged when a provider of that name is
			// already installed.
			Security.addProvider(new BouncyCastleProvider());
			// Example: null gives tag "EC_64" on secp256k1, and "secp256r1" gives
			// "EC_64_secp256r1". Any other name throws AKA39, which the catch below rethrows as
			// AKK02.
			if(spec == null || spec.equals("secp256k1") || spec.equals("secp256r1")) {
				algorithm = spec == null ? "EC_64" : "EC_64_"+spec;
				spec = spec == null ? "secp256k1" : spec;
			}
			else {
				LOGGER.log(Level.SEVERE, "KMS Agent KeyStore EC:::UnSupported Curve Spec  :::");
				throw new EARException(EARErrorCode.AKA39);
			}
			KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("ECDSA", "BC");
			ECGenParameterSpec ecGenParameterSpec = new ECGenParameterSpec(spec); 
			keyPairGenerator.initialize(ecGenParameterSpec, new SecureRandom());
			KeyPair keyPair = keyPairGenerator.generateKeyPair();
			// The web3j pair exposes the private scalar and the 64-byte x||y public point as
			// BigIntegers. toString(16) drops leading zeros, so the read paths must pad the stored
			// hex again.
			ECKeyPair ecKeyPair = ECKeyPair.create(keyPair);
			keyId = KMSAgentKeyManagement.storeKeyPair(ecKeyPair.getPrivateKey().toString(16), ecKeyPair.getPublicKey().toString(16), algorithm,null);
			// A key id of 0 from storage counts as a failed insert.
			if (keyId == 0) {
				LOGGER.log(Level.SEVERE, "KMS Agent KeyStore EC:::Failed to store EC KeyPair:::");
				throw new EARException(EARErrorCode.AKA19);	
			}
			LOGGER.log(Level.INFO, "KMS Agent KeyStore EC:::EC Keypair generated and stored successfully:::");
			return keyId;
		}
		catch (Exception e) {
			// Every failure in this method, including the unsupported-curve and storage errors
			// above, leaves as AKK02.
			LOGGER.log(Level.SEVERE, "KMS Agent KeyStore EC::::Exception occurred while generating EC keypair:::", e);
			throw new EARException(EARErrorCode.AKK02);	
		}
	}
	
	/**
	 * With is_web3_key true, the stored x||y hex is returned unchanged. Otherwise it is rebuilt
	 * into a Base64 X.509 key on the curve named by the key's tag.
	 */
	public static String getECPublicKey(long keyid,boolean is_web3_key) throws Exception {
		try {	
			if(is_web3_key) {
				return KMSAgentKeyManagement.getKeyPair(keyid, "ENC_PUBLICKEY", "EC_64");
			}
			else {
				Security.addProvider(new BouncyCastleProvider());
				String publickey = KMSAgentKeyManagement.getKeyPair(keyid, "ENC_PUBLICKEY", "EC_64");
				String algorithm = KMSAgentKeyManagement.getAlgorithm(keyid).trim();
				String spec = null;	
				if(algorithm.equals("EC_64")) {
					spec = "secp256k1";
				}
				else {
					String[] splitSpec = algorithm.split("_");
					// Example: "EC_64_secp256r1" splits into "EC", "64" and "secp256r1", and the
					// last part becomes the curve.
					spec = splitSpec[splitSpec.length - 1];
				}
				BigInteger bigIntPublicKey = new BigInteger(publickey,16);
				// Padding to 64 bytes restores leading zeros lost in hex. The first 32 bytes are x
				// and the last 32 are y, which matches the 256-bit curves that generation allows.
				byte[] bytes = Numeric.toBytesPadded(bigIntPublicKey, 64);
				BigInteger x = Numeric.toBigInt(Arrays.copyOfRange(bytes, 0, 32));
				BigInteger y = Numeric.toBigInt(Arrays.copyOfRange(bytes, 32, 64));
				ECPoint ecPoint = new ECPoint(x,y);
				ECGenParameterSpec ecSpec = new ECGenParameterSpec(spec);
				KeyFactory keyFactory = KeyFactory.getInstance("EC","BC");
				// AlgorithmParameters turns the curve name into the JCA ECParameterSpec that
				// ECPublicKeySpec needs.
				AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC", "BC");
			    parameters.init(ecSpec);
			    ECParameterSpec ecParameterSpec = parameters.getParameterSpec(ECParameterSpec.class);
			    ECPublicKeySpec pubKeySpec = new ECPublicKeySpec(ecPoint, ecParameterSpec);
			    PublicKey publicKey = keyFactory.generatePublic(pubKeySpec);
				return Base64.getEncoder().encodeToString(publicKey.getEncoded());
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "KMS Agent KeyStore EC:::Exception occurred while fetching data:::", e);
			throw new EARException(EARErrorCode.AKK03);	
		}
	}

	/**
	 * Returns the stored private scalar as hex, which every private-key operation here parses with
	 * radix 16.
	 */
	protected static String getECPrivateKey(long keyid) throws Exception {
		return KMSAgentKeyManagement.getKeyPair(keyid, "ENC_PRIVATEKEY", "EC_64");
	}

	/**
	 * The web3 path signs Base64-decoded bytes and returns a hex string. The JCA path signs
	 * data.getBytes() in the platform charset and returns Base64 DER.
	 */
	public static String signWithECPrivateKey(long keyid, String data,boolean is_web3_key) throws Exception {
		String signedData = null;
		try {	
			if(is_web3_key) {
				BigInteger bigIntPrivateKey = new BigInteger(getECPrivateKey(keyid),16);
				ECKeyPair ecKeyPair = ECKeyPair.create(bigIntPrivateKey);
				// With false, web3j signs the decoded bytes as given, without hashing them first,
				// so the caller must pass the digest.
				Sign.SignatureData sigData = Sign.signMessage(Base64.getDecoder().decode(data), ecKeyPair,false);
				// The output is "0x" followed by v, r and s in that order. Masking with 0xFF keeps
				// v unsigned; for example, a v of 27 is written as "1b".
				signedData = "0x" + Integer.toHexString(sigData.getV() & 0xFF)+HexConverterUtil.BASE16_ENCODE(sigData.getR())+HexConverterUtil.BASE16_ENCODE(sigData.getS());
				LOGGER.log(Level.INFO, "KMS Agent KeyStore EC:::Data with EC privatekey signed successfully:::");
			}
			else {
				Security.addProvider(new BouncyCastleProvider());
				BigInteger bigIntPrivateKey = new BigInteger(getECPrivateKey(keyid),16);
				String algorithm = KMSAgentKeyManagement.getAlgorithm(keyid).trim();
				String spec = null;	
				if(algorithm.equals("EC_64")) {
					spec = "secp256k1";
				}
				else {
					String[] splitSpec = algorithm.split("_");
					spec = splitSpec[splitSpec.length - 1];
				}
				// The private path uses BouncyCastle's named-curve spec, which pairs with its own
				// ECPrivateKeySpec, rather than the AlgorithmParameters route used for public
				// keys.
				ECNamedCurveParameterSpec ecSpec = ECNamedCurveTable.getParameterSpec(spec);
				ECPrivateKeySpec privateKeySpec = new ECPrivateKeySpec(bigIntPrivateKey, ecSpec);
				KeyFactory keyFactory = KeyFactory.getInstance("ECDSA","BC");
		    	PrivateKey privateKey = keyFactory.generatePrivate(privateKeySpec);
		    	// verifyWithECPublicKey uses the same algorithm and the same default-charset
		    	// bytes, so it accepts these signatures when given the matching public key.
		    	Signature ecdsaSign = Signature.getInstance("SHA512withECDSA");
		    	ecdsaSign.initSign(privateKey);
		    	ecdsaSign.update(data.getBytes());
		    	byte[] signature = ecdsaSign.sign();
		    	signedData = Base64.getEncoder().encodeToString(signature);
		    	LOGGER.log(Level.INFO, "KMS Agent KeyStore EC:::Data signed with EC privatekey successfully:::");
			}
			return signedData;
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "KMS Agent KeyStore EC:::Exception occurred while signing data with EC privatekey:::", e);
			throw new EARException(EARErrorCode.AKK08);	
		}
	}
	
	public static String encryptWithECPublicKey(String publickey, String data) throws Exception {
		// Strings are encoded as UTF-8, the same charset decryptWithECPrivateKey uses to turn
		// plaintext bytes back into a String.
		return encryptWithECPublicKey(publickey, data.getBytes(StandardCharsets.UTF_8));
	}
	
	public static String encryptWithECPublicKey(String publickey, byte[] data) throws Exception {
		String encryptedData = null;
		try {
			Security.addProvider(new BouncyCastleProvider());          
			byte[] publicKeyBytes = Base64.getDecoder().decode(publickey);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("EC","BC");
            PublicKey publicKey = keyFactory.generatePublic(keySpec);
            // ECIES with a SHA-512 based scheme. The IES spec below has no derivation or encoding
            // vectors and a 256-bit MAC key, and decryption must use identical parameters.
            Cipher encryptCipher = Cipher.getInstance("ECIESwithSHA512", "BC");
			IESParameterSpec spec = new IESParameterSpec(null,null,256);
			encryptCipher.init(Cipher.ENCRYPT_MODE, publicKey,spec);
			byte[] encryptedBytes = encryptCipher.doFinal(data);
			encryptedData = Base64.getEncoder().encodeToString(encryptedBytes);
			LOGGER.log(Level.INFO, "KMS Agent KeyStore EC:::Data encrypted with EC publickey successfully:::");	
			return encryptedData;
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "KMS Agent KeyStore EC:::Exception occurred while encrypting data with EC publickey:::", e);
			throw new EARException(EARErrorCode.AKK07);	
		}
	}
	
	/**
	 * Expects Base64 output of encryptWithECPublicKey made with this key's public half. The
	 * plaintext is decoded as UTF-8, so byte input that is not valid UTF-8 comes back altered.
	 */
	public static String decryptWithECPrivateKey(long keyid, String data) throws Exception {
		String decryptedData = null;
		try {
			Security.addProvider(new BouncyCastleProvider()); 
			BigInteger bigIntPrivateKey = new BigInteger(getECPrivateKey(keyid),16);
			String algorithm = KMSAgentKeyManagement.getAlgorithm(keyid).trim();
			String spec = null;	
			if(algorithm.equals("EC_64")) {
				spec = "secp256k1";
			}
			else {
				String[] splitSpec = algorithm.split("_");
				spec = splitSpec[splitSpec.length - 1];
			}
			ECNamedCurveParameterSpec ecSpec = ECNamedCurveTable.getParameterSpec(spec);
			ECPrivateKeySpec privateKeySpec = new ECPrivateKeySpec(bigIntPrivateKey, ecSpec);
		    KeyFactory keyFactory = KeyFactory.getInstance("ECDSA","BC");
		    PrivateKey privateKey = keyFactory.generatePrivate(privateKeySpec);
			Cipher decryptCipher = Cipher.getInstance("ECIESwithSHA512", "BC");
			// Matches the parameters used in encryptWithECPublicKey; any difference makes the MAC
			// check fail and throws AKK05.
			IESParameterSpec spec1 = new IESParameterSpec(null,null,256);
			decryptCipher.init(Cipher.DECRYPT_MODE, privateKey,spec1);
			byte[] decryptedBytes = decryptCipher.doFinal(Base64.getDecoder().decode(data));	
			decryptedData = new String(decryptedBytes, StandardCharsets.UTF_8);
			LOGGER.log(Level.INFO, "KMS Agent KeyStore EC:::Data decrypted with EC privatekey successfully:::");
			return decryptedData;
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "KMS Agent KeyStore EC:::Exception occurred while decrypting data with EC privatekey:::", e);
			throw new EARException(EARErrorCode.AKK05);	
		}	
	}
	
	/**
	 * A signature that does not match returns false. Malformed Base64, a bad key or a bad
	 * signature encoding throw AKK12 instead.
	 */
	public static boolean verifyWithECPublicKey(String publickey,String data, String signature) throws Exception  {
		boolean verified = false;
		try {
			Security.addProvider(new BouncyCastleProvider());          
			byte[] publicKeyBytes = Base64.getDecoder().decode(publickey);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("EC","BC");
            PublicKey publicKey = keyFactory.generatePublic(keySpec);
    		Signature sign = Signature.getInstance("SHA512withECDSA","BC");
   			sign.initVerify(publicKey);
   			sign.update(data.getBytes());
   			verified = sign.verify(Base64.getDecoder().decode(signature));   		
	    	return verified;
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "KMS Agent KeyStore EC:::Exception occurred while verifying sign with EC publickey:::", e);
			throw new EARException(EARErrorCode.AKK12);	
		}
	}

	/**
	 * Passes both halves of the same stored pair to CertificateUtil and returns the encoded
	 * certificate as Base64.
	 */
	public static String getECPublicKeyCertificate(long keyid,String commonName,String signAlgorithm) throws Exception {
		String pubKeyCertificate = null;
		try {
			// A failure inside getECPublicKey arrives here as AKK03 and is rethrown as AKK04.
			byte[] publicKeyBytes = Base64.getDecoder().decode(getECPublicKey(keyid,false));
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("ECDSA", "BC");
            PublicKey publicKey = keyFactory.generatePublic(keySpec);
            BigInteger bigIntPrivateKey = new BigInteger(getECPrivateKey(keyid),16);
			String algorithm = KMSAgentKeyManagement.getAlgorithm(keyid).trim();
			String spec = null;	
			if(algorithm.equals("EC_64")) {
				spec = "secp256k1";
			}
			else {
				String[] splitSpec = algorithm.split("_");
				spec = splitSpec[splitSpec.length - 1];
			}
			ECNamedCurveParameterSpec ecSpec = ECNamedCurveTable.getParameterSpec(spec);
			ECPrivateKeySpec privateKeySpec = new ECPrivateKeySpec(bigIntPrivateKey, ecSpec);
		    KeyFactory kf = KeyFactory.getInstance("ECDSA", "BC");
		    PrivateKey privateKey = kf.generatePrivate(privateKeySpec);
		    // A null signature algorithm defaults to SHA512withECDSA, the algorithm used by the
		    // signing methods above.
		    signAlgorithm = signAlgorithm == null ? "SHA512withECDSA" : signAlgorithm;
		    pubKeyCertificate = Base64.getEncoder().encodeToString(CertificateUtil.generateECCertificate(commonName,	publicKey, privateKey, signAlgorithm));
			return pubKeyCertificate;
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "KMS Agent KeyStore EC :::: Exception occured while fetching EC PublicKey Certificate:::",e);
			throw new EARException(EARErrorCode.AKK04);	
		}
	}
}
