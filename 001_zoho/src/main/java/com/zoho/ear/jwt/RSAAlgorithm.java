package com.zoho.ear.jwt;

import com.zoho.conf.Configuration;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Holds one shared instance with a private key that is loaded lazily from the
 * "kms.kmslite.jwt.privatekey" setting. The other methods take their keys as arguments and do not
 * use that field.
 */
public class RSAAlgorithm {

    private static final Logger LOGGER = Logger.getLogger(RSAAlgorithm.class.getName());
    
    private static volatile RSAAlgorithm instance = null;
	
	private PrivateKey privateKey;

	/**
	 * The first null check is unlocked so that later calls skip the lock. createInstance checks
	 * again under the lock, so two threads that both see null still end up with one instance.
	 */
	public static RSAAlgorithm getInstance() {
        if(instance == null) {
            instance = createInstance();
        }
        return instance;
    }
	
	private static synchronized RSAAlgorithm createInstance() {
        
        if(instance == null) {
            instance = new RSAAlgorithm();
        }
        return instance;
    }
	
	private RSAAlgorithm() {
		
	}
	
    /**
     * A missing setting leaves privateKey unchanged and raises no error. Bad Base64 or a bad
     * PKCS#8 key is rethrown as a RuntimeException that keeps only the message.
     */
    public void loadPrivateKey() {

        /*
         * Private key is in PKCS#8 format. Encoding of the key is base64
         */
        String privateKeyStr = Configuration.getString("kms.kmslite.jwt.privatekey");
        try {
            if (privateKeyStr != null) {
                byte[] privateKeyBytes = Base64.getDecoder().decode(privateKeyStr);
                PKCS8EncodedKeySpec ks = new PKCS8EncodedKeySpec(privateKeyBytes);
                KeyFactory kf = KeyFactory.getInstance("RSA");
                privateKey = kf.generatePrivate(ks);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "KMSLite:::Initializing PrivateKey {0}",
                    new Object[] { e });
            throw new RuntimeException("Error Initializing PrivateKey :" + e.getMessage());
        }
    }
	
	/**
	 * Signs the given payload with the configured private key
	 * 
	 * @param payload
	 * @param algorithm
	 * @return base64url encoded signature
	 */
	public String sign( String payload, String algorithm ) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, InvalidAlgorithmParameterException {

    	// The key loads on the first sign call. The second check is needed because loadPrivateKey
    	// returns silently when the setting is absent.
    	if( privateKey == null ) {
    		loadPrivateKey();
    		if( privateKey == null ) {
    			throw new IllegalArgumentException("Given privatekey is null");
    			
    		}
    	}
        return sign( payload, algorithm, privateKey );   
    }

	
	/**
	 * Signs the given payload
	 * 
	 * @param payload
	 * @param algorithm
	 * @param rsaPrivateKey
	 * @return base64url encoded signature
	 */
	public String sign( String payload, String algorithm, PrivateKey rsaPrivateKey ) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, InvalidAlgorithmParameterException {
    	
    	// This registers BouncyCastle so that algorithm names only it supplies can resolve.
    	// Security.addProvider does nothing when a provider of that name is already installed, so
    	// repeated calls do not add duplicates.
    	Security.addProvider( new BouncyCastleProvider() );

        Signature sig = Signature.getInstance( algorithm );
        sig.initSign(rsaPrivateKey);
        // Signing uses UTF-8 bytes, and verify uses the same encoding. This keeps signatures
        // independent of the platform charset.
        sig.update(payload.getBytes(StandardCharsets.UTF_8));

        byte[] signBytes = sig.sign();
		
		// The signature is base64url without padding. A 2048-bit key gives 256 bytes, which become
		// 342 characters.
		return Base64.getUrlEncoder().withoutPadding().encodeToString(signBytes);

	}
	 /**
     * This method encrypt the given input data with the given public key and the algorithm.
     *
     * @param pubKey encoded public key
     * @param data input data
     * @param algorithm Ex: RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING
     * @return base64url encoded encrypted data
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    public String encryptWithPublicKey(String pubKey, byte[] data, String algorithm) throws NoSuchAlgorithmException,
            InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException{

        // The key uses the standard Base64 alphabet, not base64url, and must be X.509
        // SubjectPublicKeyInfo.
        byte[] publicKeyBytes = Base64.getDecoder().decode(pubKey);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(keySpec);

        Cipher encryptCipher = Cipher.getInstance(algorithm);

        // The match is exact and case-sensitive. For this name the explicit spec sets MGF1 to
        // SHA-256 as well, whereas the JDK default for it uses SHA-1 in MGF1.
        // decryptWithPrivateKey must use the same parameters.
        if (algorithm.equals("RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING")) {
            OAEPParameterSpec oaepParams = new OAEPParameterSpec("SHA-256", "MGF1", new MGF1ParameterSpec("SHA-256"),
                    PSource.PSpecified.DEFAULT);
            encryptCipher.init(Cipher.ENCRYPT_MODE, publicKey, oaepParams);
        } else {
            encryptCipher.init(Cipher.ENCRYPT_MODE, publicKey);
        }

        // RSA encrypts one block. With OAEP SHA-256 and a 2048-bit key the data is limited to 256
        // - 2*32 - 2 = 190 bytes. Longer data throws IllegalBlockSizeException.
        byte[] encryptedBytes = encryptCipher.doFinal(data);

        // Unlike sign, this output keeps its padding. 256 bytes become 344 characters ending in
        // "==".
        return Base64.getUrlEncoder().encodeToString(encryptedBytes);
    }

    
    /**
     * This method decrypt the given input cipher text with the given private key and the algorithm.
     *
     * @param payload base64url encoded encrypted payload
     * @param algorithm Ex: RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING
     * @param rsaPrivateKey private key
     * @return base64 encoded decrypted data
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    public String decryptWithPrivateKey(String payload, String algorithm, PrivateKey rsaPrivateKey) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException,InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {


        byte[] cipherBytes = Base64.getUrlDecoder().decode(payload);

        Cipher decryptCipher = Cipher.getInstance(algorithm);

        if (algorithm.equals("RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING")) {
            OAEPParameterSpec oaepParams = new OAEPParameterSpec("SHA-256", "MGF1", new MGF1ParameterSpec("SHA-256"),
                    PSource.PSpecified.DEFAULT);
            decryptCipher.init(Cipher.DECRYPT_MODE, rsaPrivateKey, oaepParams);
        }
        else {
            decryptCipher.init(Cipher.DECRYPT_MODE, rsaPrivateKey);
        }

        byte[] decryptedBytes = decryptCipher.doFinal(cipherBytes);

        // Plaintext is returned as standard Base64 so that binary data survives as a String.
        return Base64.getEncoder().encodeToString(decryptedBytes);
    }
    
	 /**
     * Verifies signature of payload
     * 
     * @param payload
     * @param signature base64url encoded signature
     * @param algorithm
     * @param rsaPublicKey base64 encoded public key
     * @return true if the signature is valid
     */
	public boolean verify( String payload, String signature, String algorithm, String rsaPublicKey ) throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, SignatureException, InvalidAlgorithmParameterException {

		Security.addProvider( new BouncyCastleProvider() );
		
		byte[] publicKeyBytes = Base64.getDecoder().decode(rsaPublicKey);
        
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        
        PublicKey publicKey = keyFactory.generatePublic(keySpec);

        Signature sig = Signature.getInstance( algorithm );
        sig.initVerify( publicKey );

        sig.update(payload.getBytes(StandardCharsets.UTF_8));
        // The URL decoder accepts the unpadded output of sign.
        byte[] sigToVerify = Base64.getUrlDecoder().decode(signature);

        // A mismatch returns false, while a malformed signature may throw SignatureException
        // instead.
        return sig.verify( sigToVerify );

	}
    
    
}
