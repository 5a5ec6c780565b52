package com.zoho.ear.keystoreagent;

import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EARRSAKeyStore;
import com.zoho.ear.keystoreagent.util.KeyStoreAgentConfiguration;
import com.zoho.ear.keystoreagent.util.KeyStoreAgentConstants;
import com.zoho.ear.keystoreagent.util.KeyStoreHttpHandler;

import org.json.JSONObject;

/**
 * Operations shared by both keystore back ends; KeyStoreAgent picks the Cloud or OnPremise
 * subclass. The concrete overloads here only fill in default arguments and delegate, so subclasses
 * implement the abstract full-argument forms and inherit these defaults.
 */
public abstract class KeyStoreManagement {

	/**
	 * Generates RSA keypair with the default size (4096)
	 * 
	 * @return long Key_id
	 * @throws Exception
	 */
	public long generateRSAKeyPair() throws Exception {
		// Default key size is 4096 bits; callers needing another size use the int overload.
		return generateRSAKeyPair(4096);
	}
	
	/**
	 * Generates RSA keypair based on the given key size.
	 * 
	 * @param keysize	Size of the RSA KeyPair to be generated
	 * @return long		KeyID used to access the KeyPair in future
	 * @throws EARException
	 * @throws Exception
	 */
	public abstract long generateRSAKeyPair(int keysize) throws EARException, Exception;
	
	/**
	 *  Gets the RSA public key for the given key_id
	 *  
	 * @param keyId		Key id of the RSA key
	 * @return String	Base64 Encoded form of RSA public key in String 
	 * @throws EARException
	 * @throws Exception
	 */
	public abstract String getRSAPublicKey(long keyId) throws EARException, Exception;
	
	/**
	 * Gets the RSA public key certificate for the given key_id
	 * 
	 * @param keyId
	 * @return String	Base64 Encoded form of RSA public key certificate in String
	 * @throws EARException
	 * @throws Exception
	 */
	public abstract String getRSAPublicKeyCert(long keyId) throws EARException, Exception;
	
	/**
	 * 
	 * Gets the RSA public key certificate for the given key_id, with the subject name as the given common name
	 * 
	 * @param keyId
	 * @param commonName
	 * @return String,	Base64 Encoded form of RSA public key certificate in String
	 * @throws EARException
	 * @throws Exception
	 */
	public abstract String getRSAPublicKeyCert(long keyId, String commonName) throws EARException, Exception;
	
	/**
	 * Decrypt the given data using the RSA private key for the given key_id
	 * 
	 * @param keyId	Keyid of the RSA key
	 * @param data	Data to decrypt
	 * @return String	Base64 decoded form of Decrypted Data in String
	 * @throws EARException
	 * @throws Exception
	 */
	public String decryptWithRSAPrivateKey(long keyId, String data) throws EARException, Exception {
		// Defaults the algorithm to KeyStoreAgentConstants.RSA, the string "RSA".
		return decryptWithRSAPrivateKey(keyId, data, KeyStoreAgentConstants.RSA);
	}
	
	/**
	 * Decrypt the given data using the RSA private key for the given key_id, with the given algorithm
	 * 
	 * @param keyId	Keyid of the RSA key
	 * @param data	Data to decrypt
	 * @param algorithm	Algorithm used
	 * @return String	Base64 decoded form of Decrypted Data in String
	 * @throws EARException
	 * @throws Exception
	 */
	public abstract String decryptWithRSAPrivateKey(long keyId, String data, String algorithm) throws EARException, Exception;
	
	/**
	 * Decrypt multiple data using the RSA private key for the given key_id
	 * 
	 * @param keyId	Keyid of the RSA key
	 * @param data	Datas to decrypt
	 * @return JSONObject	Base64 decoded form of Decrypted Datas in JSONObject
	 * @throws EARException
	 * @throws Exception
	 */
	public JSONObject decryptBulkWithRSAPrivateKey(long keyId, JSONObject data) throws EARException, Exception {
		// Uses the same default algorithm as the single-item decrypt, so both paths use the same
		// cipher name unless the caller passes one.
		return decryptBulkWithRSAPrivateKey(keyId, data, KeyStoreAgentConstants.RSA);
	}
	
	/**
	 * Decrypt multiple data using the RSA private key for the given key_id, with the given algorithm
	 * 
	 * @param keyId	Keyid of the RSA key
	 * @param data	Datas to decrypt
	 * @param algorithm	Algorithm used
	 * @return JSONObject	Base64 decoded form of Decrypted Datas in JSONObject
	 * @throws EARException
	 * @throws Exception
	 */
	public abstract JSONObject decryptBulkWithRSAPrivateKey(long keyId, JSONObject data, String algorithm) throws EARException, Exception;
	
	/**
	 * Encrypt the given data using the RSA public key.
	 * 
	 * @param publicKey	Public key in String
	 * @param data	Data to encrpt
	 * @return	String	Base64 encoded form of Encrypted Data in String
	 * @throws EARException
	 * @throws Exception
	 */
	public abstract String encryptWithRSAPublicKey(String publicKey, String data) throws EARException, Exception;
	
	/**
	 * Signs the given data with base64 encoding, using the RSA private key.
	 * 
	 * @param keyId
	 * @param data
	 * @return	String,	Base64 encoded form of Signed Data in String
	 * @throws EARException
	 * @throws Exception
	 */
	public String signWithRSAPrivateKey(long keyId, String data) throws EARException, Exception {
		// Defaults isCloudSign to false, so callers of this overload get the non-raw form
		// described on the three-argument overload.
		return signWithRSAPrivateKey(keyId, data, false);
	}
	
	/**
	 * Sign the given data with base64 encoding, using the RSA private key.
	 * 
	 * @param keyId	Key id of the RSA Key
	 * @param data	Data to sign
	 * @param isCloudSign	If this parameter is set to true and if the agent is CLOUD, then the sign data will be directly returned
	 * 								in raw format (encoded using base64).
	 * 						Else the signed data will be encrypted and returned
	 * @return	String	Signed Data in String
	 * @throws EARException
	 * @throws Exception
	 */
	public abstract String signWithRSAPrivateKey(long keyId,String data, boolean isCloudSign) throws EARException, Exception;
	
	/**
	 * Gets the RSA keystore for the given keystore details
	 * 
	 * @param earRSAKeyStore
	 * @return EARRSAKeyStore
	 * @throws Exception
	 * @throws EARException
	 */
	public abstract EARRSAKeyStore getRSAKeyStore(EARRSAKeyStore earRSAKeyStore) throws EARException, Exception;
	
	/**
	 * Gets the RSA CSR (Certificate Signing Request) Certificate for the given key id.
	 * @param keyId
	 * @return
	 * @throws EARException
	 */
	public abstract String getRSACSRCert(long keyId) throws EARException;
	
	/**
	 * Gets the RSA CSR (Certificate Signing Request) Certificate for the given key id.
	 * @param keyId
	 * @param certSubjectName
	 * @return
	 * @throws EARException
	 */
	public abstract String getRSACSRCert(long keyId, JSONObject certSubjectName) throws EARException;
	
	/**
	 * To generate RSA keypair for SSH purpose.
	 * @return kepair id
	 * @throws EARException
	 * @throws Exception
	 */
	public abstract long generateSSHRSAKeyPair() throws EARException, Exception;
	
	/**
	 * To generate RSA keypair for SSH purpose with given keySize.
	 * @param keySize
	 * @return kepair id
	 * @throws EARException
	 * @throws Exception
	 */
	public abstract long generateSSHRSAKeyPair(int keySize) throws EARException, Exception;
	
	/**
	 * To generate RSA keypair for SSH purpose with given owner name.
	 * @param owner
	 * @return kepair id
	 * @throws EARException
	 * @throws Exception
	 */
	public abstract long generateSSHRSAKeyPair(String owner) throws EARException, Exception;
	
	/**
	 * To generate RSA keypair for SSH purpose with given keySize, and owner name.
	 * @param owner
	 * @param keySize
	 * @return kepair id
	 * @throws EARException
	 * @throws Exception
	 */
	public abstract long generateSSHRSAKeyPair(String owner, int keySize) throws EARException, Exception;

	/**
	 * To get SSH specific public key for given keyPairId.
	 * @param keyPairId
	 * @return public key
	 * @throws EARException
	 * @throws Exception
	 */
	public abstract String getSSHRSAPublicKey(long keyPairId) throws EARException, Exception;

	/**
	 * To get SSH specific private key for given keyPairId.
	 * @param keyPairId
	 * @return private key
	 * @throws EARException
	 * @throws Exception
	 */
	public abstract String getSSHRSAPrivateKey(long keyPairId) throws EARException, Exception;
	
	 /**
   * Generate PGP keyPair by giving keypairOwner name.
   *
   * @param keypairOwner PGP KeyOwner name
   * @return pgp_key_id
   * @throws EARException
   * @throws Exception
   */
  public long generatePGPKeyPair(String keypairOwner) throws EARException, Exception {
    // Passes 0 as the master key id; the subclass decides how 0 is handled.
    return generatePGPKeyPair(keypairOwner, 0);
  }
  

  /**
   * Generate PGP SubKeyPair by giving keypairOwner name and master key id.
   * 
   * @param keypairOwner PGP KeyOwner name
   * @param key_id The master key id
   * @return pgp_key_id
   * @throws EARException
   * @throws Exception
   */
  public abstract long generatePGPKeyPair(String keypairOwner, long key_id) throws EARException, Exception;
  
  /**
   * Get PGP Publickey by giving keyId.
   *
   * @param key_id The key_id
   * @return PGP Publickey String
   * @throws EARException
   * @throws Exception
   */
  public abstract String getPGPPublicKey(long key_id) throws EARException, Exception;
  
  /**
   * Decrypt data with key_id.
   *
   * @param data The Encrypted data
   * @param key_id The key_id
   * @param masterKeyId The MasterKey_id
   * @param passphrase The passphrase
   * @param isRemovePadding removepadding value
   * @return decryptedData
   * @throws EARException
   * @throws Exception
   */
  public abstract String decryptWithPGPPrivateKey(long key_id,long masterKeyId,String data,boolean isRemovePadding,String passphrase) throws EARException, Exception;
  
  /**
   * Encrypt data with publickey.
   *
   * @param data The Plain Text
   * @param key_id The key_id
   * @param masterKeyId The MasterKey_id
   * @param passphrase The Passphrase
   * @param isRemovePadding removepadding value
   * @return encryptedData
   * @throws EARException
   * @throws Exception
   */
  public abstract String encryptWithPGPPublicKey(long key_id,long masterKeyId,String data,boolean isRemovePadding,String passphrase) throws EARException, Exception;
  
  /**
   * Regenerate PGP keyPair with given keyId and keyOwner name.
   * 
   * @param keypairOwner PGP KeyOwner name
   * @param key_id The key_id
   * @throws EARException
   * @throws Exception
   */
  public void regeneratePGPKeyPair(long key_id,String keypairOwner) throws EARException, Exception {
	  // Follows the same convention as generatePGPKeyPair: 0 is passed as masterKeyId.
	  regeneratePGPKeyPair(key_id, keypairOwner,0);
  }
  
  /**
   * Regenerate PGP SubKeyPair by giving KeyId
   *
   * @param keypairOwner PGP KeyOwner name
   * @param key_id The key_id
   * @param masterKeyId The MasterKey_id
   * @throws EARException
   * @throws Exception
   */
  public abstract void regeneratePGPKeyPair(long key_id,String keypairOwner,long masterKeyId) throws EARException, Exception;
  
  
  public abstract long generateAESKeyIv() throws EARException, Exception;
	 
	/**
	 * Fetches aes key and iv in base64 encoding
	 * {"key": "<Base64Key>"
	 * "iv": "<Base64Iv>"}
	 * @param keyId
	 * @return
	 * @throws EARException
	 * @throws Exception
	 */
	public abstract JSONObject getAESKeyIv(long keyId) throws EARException, Exception;
	
	/**
	 * Generate ECC key pairs
	 * 
	 * @return long
	 * @throws EARException
	 * @throws Exception
	 */
	public abstract long generateECKeyPair() throws EARException, Exception;

	/**
	 * Generate ECC key pairs for the given user id
	 * 
	 * @param userId
	 * @return long
	 * @throws EARException
	 * @throws Exception
	 */
	public abstract long generateECKeyPair(String userId) throws EARException, Exception;
	
	/**
	 * Get ECC public key in compressed format
	 * 
	 * @param keyId
	 * @return
	 * @throws EARException
	 * @throws Exception
	 */
	public String getECPublicKey(long keyId) throws EARException, Exception {
		// Compressed format is the default; pass false for the uncompressed encoding.
		return getECPublicKey(keyId, true);
	}
	
	/**
	 * Get ECC public key
	 * 
	 * @param keyId
	 * @param compressed mentions whether to be in compressed or uncompressed format.
	 * @return
	 * @throws EARException
	 * @throws Exception
	 */
	public abstract String getECPublicKey(long keyId, boolean compressed) throws EARException, Exception;

	/**
	 * Sign data with given keyid using ECDSA algorithm
	 * 
	 * @param keyId The ecc key
	 * @param data
	 * @return signed data in BASE64 encoded
	 * @throws EARException
	 * @throws Exception
	 */
	public String signWithECPrivateKey(long keyId, String data) throws EARException, Exception {
		// Base64 output is the default; pass false to the three-argument form for raw signature
		// data.
		return signWithECPrivateKey(keyId, data, true);
	}
	
	/**
	 * Sign data with given keyid using ECDSA algorithm
	 * @param isEncoded mentions to return data in BASE64 encoded or raw data
	 */
	public abstract String signWithECPrivateKey(long keyId, String data, boolean isEncoded) throws EARException, Exception;
	
	/**
	 * ECIES based encryption using publicKey
	 * 
	 * @param publicKey
	 * @param data
	 * @return BASE64 encoded cipher data
	 * @throws EARException
	 * @throws Exception
	 */
	public abstract String encryptWithECPublicKey(String publicKey, String data) throws EARException, Exception;
	
	/**
	 * Decrypt data using privateKey stored in KMS
	 * 
	 * @param keyId
	 * @param data
	 * @return decrypted data
	 * @throws EARException
	 * @throws Exception
	 */
	public abstract String decryptWithECPrivateKey(long keyId, String data) throws EARException, Exception;
	
	/**
	 * Verify the data using the signing signature with Public Key
	 * 
	 * @param publicKey
	 * @param data
	 * @param sign
	 * @return true if data signing matches with signature
	 * @throws EARException
	 * @throws Exception
	 */
	public abstract boolean verifyWithECPublicKey(String publicKey, String data, String sign) throws EARException, Exception;
	
	/**
	 * Get X509 PEM format Certificate using given keyid
	 * 
	 * @param keyId
	 * @param commonName
	 * @return PEM format certificate in base64 encoded
	 * @throws EARException
	 * @throws Exception
	 */
	public String getECPublicKeyCertificate(long keyId, String commonName) throws EARException, Exception {
		// A null certSubjectName is passed, so only commonName shapes the certificate subject.
		return getECPublicKeyCertificate(keyId, commonName, null);
	}
	
	
	/**
	 * Get PEM format Certificate using given keyid and if certSubjectName is passed it uses that subject name for the generation of the certificate
	 * 
	 * @param keyId
	 * @param commonName
	 * @param certSubjectName
	 * @return PEM format certificate in base64 encoded
	 * @throws EARException
	 * @throws Exception
	 */
	public abstract String getECPublicKeyCertificate(long keyId, String commonName, String certSubjectName) throws EARException, Exception;
	
	/**
	 * Generate GPG keyPair by giving keypairOwner name.
	 *
	 * @param keypairOwner GPG KeyOwner name
	 * @return gpg_key_id
	 * @throws EARException
	 * @throws Exception
	 */
	public abstract long generateGPGKeyPair(String keypairOwner) throws EARException, Exception;
	
	/**
	 * Get GPG Publickey by giving keyId.
	 *
	 * @param key_id The key_id
	 * @return GPG Publickey String
	 * @throws EARException
	 * @throws Exception
	 */
	public abstract String getGPGPublicKey(long key_id) throws EARException, Exception;
	
	/**
	 * Encrypt and sign with GPG Public key and GPG Private Key.
	 *
	 * @param key_id The signed private key
	 * @param data The data to sign and encrypt
	 * @param encryption_key The encryption key
	 * @param signing_key The signing key
	 * @param passphrase The passphrase
	 * @return The encrypted and signed data
	 * @throws EARException
	 * @throws Exception
	 */
	public abstract String encryptAndSignWithGPG(long key_id,String data,String encryption_key,String signing_key,String passphrase) throws EARException, Exception;
	
	/**
	  * Generates JWE for the given data and given senderId and recipientId
	  * 
	  * @param senderId The senderId
	  * @param data The data to encrypt
	  * @param recipientId The recipientId
	  * 
	  * @param encryptionType The encryption type like RSA_OAEP_256_A256GCM, RSA_OAEP_512_A256GCM 
	  * @return jwe string
	  * @throws EARException
	  * @throws Exception
	  */
	 public abstract String generateJWE(String senderId,JSONObject data,String recipientId,String encryptionType) throws EARException,Exception;
	 
	 /**
	  * Generates JWE for the given data and given senderId and recipientId
	  * 
	  * @param senderId The senderId
	  * @param data The data to encrypt
	  * @param recipientId The recipientId
	  * @return jwe string
	  * @throws EARException
	  * @throws Exception
	  */
	 public abstract String generateJWE(String senderId,String data,String recipientId) throws EARException,Exception;
	 
	 /**
	  * Generates JWS for the given data and given senderId
	  * 
	  * @param senderId The senderId
	  * @param data The data to sign
	  * @param customHeader custom header data to include in JWS header
	  * @param signType The signing type like RS256, RS512 
	  * @return jws string
	  * @throws EARException
	  * @throws Exception
	  */
	 public abstract String generateJWS(long senderId,String data,JSONObject customHeader,String signType) throws EARException,Exception;
	 
	 /**
	  * Generates JWS for the given data and given senderId
	  * 
	  * @param senderId The senderId
	  * @param data The data to sign
	  * @param signType The signing type like RS256, RS512 
	  * @return jws string
	  * @throws EARException
	  * @throws Exception
	  */
	 public abstract String generateJWS(long senderId,String data,String signType) throws EARException,Exception;
	 
	 /**
	   * Verifies the JWS against the given payload
	   *
	   * @param jws
	   * @param payload
	   * @return true if the JWS is valid
	   * @throws EARException
	   * @throws Exception
	   */
	public abstract boolean verifyJWS(String jws, String payload) throws EARException, Exception;
	  
	  /**
	   * Decrypts JWE and returns the payload
	   *
	   * @param jwe
	   * @param recipientId
	   * @return payload
	   * @throws EARException
	   * @throws Exception
	   */
	 public abstract String decryptJWE(long recipientId,String jwe) throws EARException,Exception;

	/**
	 * Deletes the keypair for the given keyId
	 *
	 * @throws EARException
	 * @throws Exception
	 */
	public abstract void deleteKeypair(long keyId) throws EARException,Exception;

	/**
	 * 
	 * @param keyStoreMethod
	 * @param params
	 * @param paramType - true : JSON Params // false : String Params
	 * @return
	 * @throws Exception 
	 */
	public static JSONObject callKeyStoreServer(String keyStoreMethod,JSONObject params,boolean paramType) throws Exception {

		JSONObject keyStoreResponse;

		keyStoreResponse = KeyStoreHttpHandler.getHTTPResponse(KeyStoreAgentConfiguration.getKeyStoreDomain()+keyStoreMethod,params,KeyStoreAgentConstants.POST_METHOD,paramType);

		// The status field must be present; org.json getString throws JSONException when it is
		// missing, and that escapes as a plain Exception rather than EARException. The comparison
		// with "success" is exact and case-sensitive.
		if(keyStoreResponse.getString(KeyStoreAgentConstants.STATUS).equals(KeyStoreAgentConstants.SUCCESS)){

			return keyStoreResponse;
		
		} else {

			// The bulk decrypt endpoint may report a non-success status and still be returned.
			// Only a data value whose string form is "-1", for example the number -1, is treated
			// as a failure. Callers of this URI must inspect status themselves. get throws
			// JSONException if data is absent.
			if(keyStoreMethod.equals(KeyStoreAgentConstants.DECRYPT_BULK_RSA_URI) &&  (!keyStoreResponse.get(KeyStoreAgentConstants.SDATA).toString().equals("-1"))) {
				
				return keyStoreResponse;
				
			}

			// Every other non-success response becomes an AGE01 EARException carrying the server's
			// err_msg; if err_msg is absent, getString throws JSONException instead.
			throw new EARException("AGE01",keyStoreResponse.getString(KeyStoreAgentConstants.ERR_MSG));
		}

	}

	
	
}
