/*
 * Holds the agent's shared constants: HTTP method names, the configuration key and scheme that
 * build the server address, request paths, JSON field names, keypair table and column names, and
 * certificate subject attributes with their default values. callKeyStoreServer concatenates each
 * path directly after the domain, so every path begins with a slash.
 */
package com.zoho.ear.keystoreagent.util;

public class KeyStoreAgentConstants {
	
	// HTTP Method Types
	public static final String POST_METHOD = "POST";
	/**
	 * callKeyStoreServer in KeyStoreManagement sends every request with POST_METHOD.
	 */
	public static final String DELETE_METHOD = "DELETE";
	public static final String GET_METHOD = "GET";
	
	// KeysStore Domain key
	public static final String HTTPS_PREFIX = "https://";
	/**
	 * getKeyStoreDomain reads this configuration key and prepends HTTPS_PREFIX to its value.
	 */
	public static final String KEYSTORE_ENCRYPTION_DOMAIN_KEY = "keystore.encryption.internal.domain";
	
	//Param types
	public static final boolean PARAMTYPE_JSON = true;
	/**
	 * Passed as callKeyStoreServer's paramType argument. PARAMTYPE_JSON (true) sends the params as
	 * JSON, and this false value sends them as string params.
	 */
	public static final boolean PARAMTYPE_STRING = false;

	// Response constants used in all APIs
	public static final String ISCSIGNATURE = "iscsignature";
	/**
	 * callKeyStoreServer treats a response as successful only when its "status" field equals
	 * SUCCESS; otherwise the "err_msg" field becomes the EARException message.
	 */
	public static final String STATUS = "status";
	public static final String SUCCESS = "success";
	public static final String FAILED = "failed";
	public static final String ERR_MSG = "err_msg";
	public static final String AGENT = "agent";
	public static final String SPEC = "spec";
	

		// AGE URI's
		public static final String DELETE_URI = "/deleteKeypair";

		public static final String GENERATE_RSA_URI = "/generateRSAKeypair";
		public static final String GET_RSA_PUB_URI = "/getRSAPublicKey";
		public static final String GET_RSA_PUB_CERT_URI = "/getRSAPublicKeyCert";
		public static final String DECRYPT_RSA_URI = "/decryptWithPrivateKey";
		/**
		 * Bulk decryption is the one path whose non-success response callKeyStoreServer still
		 * returns, provided the response's "data" field is not "-1". This lets partial results
		 * reach the caller.
		 */
		public static final String DECRYPT_BULK_RSA_URI = "/rsa/decryptBulk";
		public static final String ENCRYPT_RSA_URI = "/encryptWithPublicKey";
		public static final String SIGN_RSA_URI = "/rsa/sign";
		public static final String GET_CSR_URI = "/rsa/getCSRCert";
		public static final String KEYSTORE_RSA_URI = "/rsa/keystore";

		public static final String GENERATE_SSHRSA_URI = "/generateSSHRSAKeypair";
		public static final String GET_SSHRSA_PUB_URI = "/getSSHRSAPublicKey";
		public static final String GET_SSHRSA_PRI_URI = "/getSSHRSAPrivateKey";

		public static final String GENERATE_PGP_URI = "/generatePGPKeypair";
		public static final String GET_PGP_PUB_URI = "/getPGPPublicKey";
		public static final String ENCRYPT_PGP_URI = "/encryptWithPGPPublicKey";
		public static final String DECRYPT_PGP_URI = "/decryptWithPGPPrivateKey";
		public static final String REGENERATE_PGP_URI = "/regeneratePGPKeypair";
		
		public static final String GENERATE_AES_URI = "/generateAESKeyIv";
		public static final String GET_AES_URI = "/getAESKeyIv";
		
		public static final String GENERATE_EC_URI = "/ec/generatekeypair";
		public static final String GET_EC_PUB_URI = "/ec/getpublickey";
		public static final String SIGN_EC_URI = "/ec/sign";
		public static final String ENCRYPT_ECIES_URI = "/ec/encryptWithPublicKey";
		public static final String DECRYPT_ECIES_URI = "/ec/decryptWithPrivateKey";
		public static final String VERIFY_EC_URI = "/ec/verifySign";
		public static final String GET_EC_PUB_CERT_URI = "/ec/getPublicKeyCertificate";
		
		public static final String GENERATE_GPG_URI = "/gpg/generatekeypair";
		public static final String GET_GPG_PUB_URI = "/gpg/getpublickey";
		public static final String ENCRYPT_AND_SIGN_GPG_URI = "/gpg/encryptandsign";
		
		//JWE/JWS
		public static final String GENERATE_JWE = "/generateJWE";
		public static final String GENERATE_JWS = "/generateJWS";
		public static final String VERIFY_JWS= "/verifyJWS";
		public static final String DECRYPT_JWS= "/decryptJWE";

	// KeyPairStore Table and column names	
	public static final String KEYPAIRSTORETABLE = "KMS_KeyPairStore";
	/**
	 * ENC_PRIVATEKEY and ENC_PUBLICKEY equal ENC_PREFIX followed by PRIVATEKEY and PUBLICKEY, so
	 * renaming one requires renaming the other.
	 */
	public static final String ENC_PRIVATEKEY = "ENC_PRIVATEKEY";
	public static final String ENC_PUBLICKEY = "ENC_PUBLICKEY";
	public static final String CREATEDTIME = "CREATEDTIME";
	public static final String LASTMODIFIEDTIME = "LASTMODIFIEDTIME";
	public static final String ENC_PASSPHRASE = "ENC_PASSPHRASE";
	public static final String KEYID = "KEYID";
	public static final String MASTERID = "MASTERID";
	/**
	 * StandAloneKeyStoreUtil uses this as the algorithm name for KeyPairGenerator, KeyFactory and
	 * Cipher. The decrypt overloads in KeyStoreManagement also pass it as the default algorithm.
	 */
	public static final String RSA = "RSA";
	public static final String PRIVATEKEY = "PRIVATEKEY";
	public static final String PUBLICKEY = "PUBLICKEY";
	public static final String ENC_PREFIX = "ENC_";
	
	// Different data objects in JSONObjects
	public static final String SKEYID = "keyid";
	public static final String SKEYSIZE = "keysize";
	public static final String SPUBLICKEY ="publickey";
	/**
	 * RSAGenerateUtil writes the Base64 keys under these two field names.
	 */
	public static final String SPRIVATEKEY ="privatekey";
	public static final String COMMONNAME = "common_name";
	public static final String SPUBLICKEYCERT = "publickeycert";
	public static final String SENC_DATA = "encrypted_data";
	public static final String SALGORITHM = "algorithm";
	/**
	 * callKeyStoreServer compares this response field with "-1" when deciding whether a failed
	 * bulk decryption is still returned.
	 */
	public static final String SDATA = "data";
	public static final String SFAILED_KEYS = "failedKeys";
	public static final String SREMOVE_PADDING = "remove_padding";
	public static final String SSIGNED_DATA = "signed_data";
	public static final String SOWNER = "owner";
	public static final String SEXPIRY = "expiry";
	public static final String SAES_KEY_ID = "aes_key_id";
	public static final String SKEY_ID = "key_id";
	public static final String SCB_PUB_KEY = "scb_publickey";
	public static final String VERIFY = "verify";	
	public static final String SSIGN = "sign";	
	public static final String SUSER_ID = "user_id";
	public static final String SSENDER_ID = "sender_id";
	public static final String SRECIPIENT_ID = "recipient_id";
	public static final String SKEY = "key";
	public static final String SIV = "iv";
	public static final String IS_WEB3_KEY = "is_web3_key";
	public static final String SIGN = "signature";
	public static final String VERIFY_SIGN = "verify_sign";
	public static final String CUSTOM_HEADER = "custom_header";
	public static final String COMMENT = "comment";
	public static final String SCSRCERT = "csr_cert";
	public static final String SCERTSUBJECTNAME = "certSubjectName";
	public static final String SPASSWORD = "password";
	public static final String SCERTIFICATES = "certificates";
	public static final String SKEYSTORE = "keystore";

	// ORGANIZATION CONSTANTS
	public static final String ZOHO_COM = ".vendor.example";
	public static final String ZOHO = "vendor";
	public static final String IN = "In";
	public static final String TAMILNADU = "TamilNadu";
	public static final String CHENNAI = "Chennai";
	public static final String SECURITY_EMAIL = "security@vendor.example";
	public static final int CERT_EXPIRY = 1825;
	/**
	 * PROVIDER and BC hold the same provider name.
	 */
	public static final String PROVIDER = "BC";
	public static final String SIGNATURE_ALGORITHM = "SHA256WithRSAEncryption";
	/**
	 * Standard X.500 attribute short names used to build certificate subject names.
	 */
	public static final String COMMON_NAME = "CN";
	public static final String ORGANIZATION = "O";
	public static final String LOCALITY = "L";
	public static final String STATE = "ST";
	public static final String COUNTRY = "C";
	/**
	 * Attribute name under which an email address is placed in a subject name.
	 */
	public static final String EMAIL_ADDRESS = "EMAILADDRESS";
	
	//Provider 
	public static final String BC = "BC";
	
	// Default Key size constants
	public static final int DEFAULT_SSHRSA_KEYSIZE = 1024;
}
