/*
 * Carries an error for the EAR code as a checked exception that holds a code string, a description
 * and an HTTP response code, most often filled in from one constant of the nested EARErrorCode
 * enum. The enum is the catalogue: each constant's name is its code and its constructor argument
 * is its description. The enum-based constructors copy all three values out of the constant at
 * construction time, so the exception keeps only strings and an int. getError() goes back from the
 * stored string to the constant through Enum.valueOf, and getMessage() joins code and description
 * into one line.
 */
package com.zoho.ear.common.util;

public class EARException extends Exception {
	private static final long serialVersionUID = 1518565885972534079L;
	
	/**
	 * Set from EARErrorCode.name() by the enum constructors, or taken as given by the String
	 * constructor, so it may hold a value that matches no constant.
	 */
	private String errorCode;
	private String errorDesc;
	/**
	 * Every constant in EARErrorCode uses the one-argument enum constructor, so this is -1 for
	 * enum-based exceptions and the int default 0 for the String constructor.
	 */
	private int httpResponseCode;
	
	/**
	 * Copies the code, description and HTTP code out of the constant; no cause is set, so
	 * getCause() returns null.
	 */
	public EARException (EARErrorCode code) {
		this.errorCode = code.getErrorCode();
		this.errorDesc = code.getDescription();
		this.httpResponseCode = code.getHttpResponseCode();
	}
	
	/**
	 * Passes the throwable to Exception(Throwable) so it is kept as the cause for stack traces;
	 * getMessage() is overridden below, so the cause's own message does not appear in this
	 * exception's message.
	 */
	public EARException (Throwable e, EARErrorCode code) {
		super(e);
		this.errorCode = code.getErrorCode();
		this.errorDesc = code.getDescription();
		this.httpResponseCode = code.getHttpResponseCode();
	}
	
	/*$$
	 * Accepts a custom errorCode and errorDescription and constructs the error
	 * $$*/
	public EARException (String code, String message) {
		// httpResponseCode is not assigned here, so getHttpResponseCode() returns 0, unlike the -1
		// that the enum constants carry; no cause is recorded either.
		this.errorCode = code;
		this.errorDesc = message;
	}
	
	public String getErrorCode() {
		return this.errorCode;
	}
	
	/**
	 * Resolves the stored code through EARErrorCode.valueOf, which is case-sensitive and needs an
	 * exact constant name; a custom code from the String constructor such as "XYZ" makes it throw
	 * IllegalArgumentException, and a null code throws NullPointerException.
	 */
	public EARErrorCode getError () {
		return EARErrorCode.getError(this.errorCode);
	}
	
	public String getErrorDescription() {
		return this.errorDesc;
	}
	
	/**
	 * -1 for enum-based exceptions and 0 for the custom String constructor; callers cannot tell
	 * either value apart from a real status code unless they check for it.
	 */
	public int getHttpResponseCode () {
		return this.httpResponseCode;
	}
	
	/**
	 * Overrides Throwable.getMessage, so toString() and logged stack traces show this text.
	 * Example: for ACP05 it gives "KMS Error:::ErrorCode: ACP05::::Description : Cipher is NULL";
	 * for a custom code with a null message it gives "...Description : null".
	 */
	public String getMessage () {
		return "KMS Error:::"+"ErrorCode: "+this.errorCode+"::::Description : "+this.errorDesc;
	}

	/*$$
	 *
	 * Error codes with error description and HTTP response code
	 *
	 * $$*/
	public enum EARErrorCode {
		/**
		 * Each constant is declared with only a description, so its HTTP response code falls back
		 * to -1 through the one-argument constructor.
		 */
		ACP01("Exception while generating cipher:::NoSuchAlgorithmException"),
		ACP02("Exception while generating cipher:::NoSuchPaddingException"),
		ACP03("Exception while generating cipher:::InvalidKeyException"),
		ACP04("Exception while generating cipher:::InvalidAlgorithmParameterException"),
		ACP05("Cipher is NULL"),
		ACP06("Exception while Decrypting with Offset:::ShortBufferException"),
		ACP07("Exception while generating cipher:::NoSuchProviderException"),
		
		ADB01("Encryption/Decryption Failed:::OrgId Interface Implementation Error"),
		ADB02("Encryption/Decryption Failed:::OrgId from Interface is Null/ZERO"),
		ADB03("Encryption/Decryption Failed:::ServiceName is NULL"),
		ADB04("DBEncryptAgent:::EAROrgIdInterface classname is NULL"),
		ADB05("DBEncryptAgent:::The given Keytoken is invalid"),
		ADB06("DBEncryptAgent:::Restricted API"),
		ADB07("DBEncryptAgent:::RefreshToken from Interface is Null"),
		
		AEA01("CSK:::Invalid Key Given (Check if the given key size is 256 Bits [32 Bytes])"),
		AEA02("CSK:::IV Not Present in the Encrypted File"),
		
		AED01("Encryption/Decryption Failed:::IllegalBlockSizeException while Encrypting/Decrypting"),
		AED02("Encryption/Decryption Failed:::BadPaddingException while Encrypting/Decrypting"),
		AED03("EncryptAgent:::Plain text given is NULL/Empty String"),
		AED04("EncryptAgent:::CipherText doesnot contain IV"),
		AED05("EncryptAgent:::KeyOwner IAM Service name given is NULL/Empty String"),
		AED06("Encryption/Decryption Failed:::Illegal base16 character"),
		AED07("EncryptAgent:::Plain text given is NULL"),
		AED08("EncryptAgent:::The given keyToken is Invalid"),
		AED09("EncryptAgent:::The given cipherText does not contain KmsId"),
		AED10("EncryptAgent:::Restricted API"),
		AED11("EncryptAgent:::Ciphertext is Null/Empty"),
		AED12("EncryptAgent:::Key Id mismatch"),
		
		AFE01("FileEncryptAgent:::No IVBytes Prefixed to the given File"),
		AFE02("FileEncryptAgent:::This API is NOT supported for Compressed File"),
		AFE03("FileEncryptAgent:::Given Id doesnot match with the Prefixed Id"),
		AFE04("FileEncryptAgent:::Restricted API"),
		
		AHS01("Hashing Failed:::NoSuchAlgorithmException while calculating KeyToken Hash"),
		AHS02("Hashing Failed:::UnsupportedEncodingException while calculating KeyToken Hash"),
		AHS03("Weak BCrypt Hashing:::Hash Rounds Must Not be less than 4"),
		AHS04("Hashing Failed:::InvalidKeyException while generating Hash"),
		
		AKS01("KMS Domain Fetched from ZAC is NULL:::Check configuration.properties File."),
		AKS02("KeyStoreAgent:::Exception occurred while generating Keypair."),
		AKS03("KeyStoreAgent:::Exception occurred while fetching Public key."),
		AKS04("KeyStoreAgent:::Exception occurred while fetching Public key Certificate."),
		AKS05("KeyStoreAgent:::Exception occurred while decrypting data with Private key."),
		AKS06("KeyStoreAgent:::Exception occurred while decrypting bulk data with Private key."),
		AKS07("KeyStoreAgent:::Exception occurred while encrypting data with Public key."),
		AKS08("KeyStoreAgent:::Exception occurred while signing data with Private key."),
		AKS09("KeyStoreAgent:::Exception occurred while fetching Private key."),
		AKS10("KeyStoreAgent:::Exception occurred while re-generating Keypair."),
		AKS11("KeyStoreAgent:::Exception occurred while generating KeyIv."),
		AKS12("KeyStoreAgent:::Exception occurred while fetching KeyIv."),
		AKS13("KeyStoreAgent:::CommonName/OwnerName is not required for Keystore API."),
		AKS14("KeyStoreAgent:::Exception occurred while generating JWE"),
		AKS15("KeyStoreAgent:::Exception occurred while generating JWS"),
		AKS16("KeyStoreAgent:::Exception occurred while verifying JWS"),
		AKS17("KeyStoreAgent:::Exception occurred while decrypting JWE"),
		AKS18("KeyStoreAgent:::Exception occurred while fetching CSR Certificate."),
		AKS19("KeyStoreAgent:::Exception occurred while fetching RSA KeyStore."),

		AKA01("KMS Agent:::MasterInterface classname is NULL"),
		AKA02("KMS Agent:::KMS Master Interface Implementation Error"),
		AKA03("KMS Agent:::KMS Redis Interface Implementation Error"),
		AKA04("KMS Agent:::KMS DB Interface Implementation Error"),
		AKA05("KMS Agent:::KeyManagement Exception Caught While searching for Key in DB"),
		AKA06("KMS Agent:::KeyManagement Exception while generating DEK"),
		AKA07("KMS Agent:::KeyManagement Exception Caught While Encrypting DEK with MasterKey"),
		AKA08("KMS Agent:::KeyManagement Exception Caught While inserting Key in DB"),
		AKA09("KMS Agent:::Wrong Decrypt Request(no key present for decrypt call)"),
		AKA10("KMS Agent:::DEK is Corrupted"),
		AKA11("KMS Agent:::Local KMS DB call returned failure status."),
		AKA12("KMS Agent:::UnSupported Format for Long Value of KeyToken."),
		AKA13("EAR Agent:::UnSupported API."),
		AKA14("KMS Agent:::KeyManagement Exception Caught While Decrypting DEK with MasterKey"),
		AKA15("KMS Agent:::Duplicate Key Exception"),
		AKA16("The given keyid is not present."),
		AKA17("Exception occurred while fetching the key."),
		AKA18("Key Verification Failed:::Corrupted Key."),
		AKA19("Exception occurred while inserting the key."),
		AKA20("The given key size is Invalid."),
		AKA21("The given data is NULL/Empty."),
		AKA22("The given common name is NULL/Empty."),
		AKA23("The given json object is NULL/Empty."),
		AKA24("Exception occurred while updating the key."),
		AKA25("Key is NULL."),
		AKA26("Message failed integrity check."),
		AKA27("Signature Not TRUSTWORTHY.Bad File."),
		AKA28("OnepassSignature is NULL."),
		AKA29("The given json object has exceeded the limited number of keyValue pairs."),
		AKA30("The given public key is NULL/Empty."),
		AKA31("The given key owner is NULL/Empty."),
		AKA32("The given user Id is NULL/Empty."),
		AKA33("The given sender Id is NULL/Empty."),
		AKA34("The given recipient Id is NULL/Empty."),
		AKA35("Exception occurred while deleting the key."),
		AKA36("The given private key is NULL/Empty."),
		AKA37("UnSupported API for EAR Agent cloud service."),
		AKA38("The given signature is NULL/Empty. "),
		AKA39("The given curve spec is not supported. "),
		AKA40("The given curve spec is NULL/Empty. "),
		AKA41("Wrong decrypt request:::KeyId mismatch:::"),
		AKA42("EarHandler Implementation Error"),
		AKA43("EarHandler Implementation class name is NULL"),
		AKA44("EARHandler:::Unexpected data type:::"),
		AKA45("Wrong encrypt request :::The given kmsId does not belong to the orgId"),
		AKA46("The given comment is NULL/Empty."),
		AKA47("The JSON and the Common Name (CN) within it must not be null or empty."),
		AKA48("Exception occurred while inserting the certificate."),
		AKA49("Exception occurred while fetching the certificate."),
		AKA50("Verification Failed while decrypting certificate"),
		AKA51("Exception occurred while updating the certificate."),
		AKA52("KMS Agent:::Error while reading Configuration properties."),
		
		AKK01("KMSAgent KeyStore:::CommonName/OwnerName is not given for standalone API."),
		AKK02("KMSAgent KeyStore:::Exception occurred while generating Keypair."),
		AKK03("KMSAgent KeyStore:::Exception occurred while fetching Public key."),
		AKK04("KMSAgent KeyStore:::Exception occurred while fetching Public key Certificate."),
		AKK05("KMSAgent KeyStore:::Exception occurred while decrypting data with Private key."),
		AKK06("KMSAgent KeyStore:::Exception occurred while decrypting bulk data with Private key."),
		AKK07("KMSAgent KeyStore:::Exception occurred while encrypting data with Public key."),
		AKK08("KMSAgent KeyStore:::Exception occurred while signing data with Private key."),
		AKK09("KMSAgent KeyStore:::Exception occurred while re-generating Keypair."),
		AKK10("KMSAgent KeyStore:::Exception occurred while fetching Private key."),
		AKK11("KMSAgent KeyStore:::Exception occurred while fetching KeyIv."),
		AKK12("KMSAgent KeyStore:::Exception occurred while verifying sign with  Public key."),
		AKK13("KMSAgent KeyStore:::Exception occured while generating SSHRSA Keypair"),
		AKK14("KMSAgent Keystore:::Failed to store SSHRSA Keypair"),
		AKK15("KMSAgent KeyStore:::Exception while extracting RSA key from PGP privatekey"),
		AKK16("KMSAgent KeyStore:::Exception while generating JWS Token"),
		AKK17("KMSAgent KeyStore:::Exception while generating JWE Token"),
		AKK18("KMSAgent KeyStore:::Exception while verifing JWS Token"),
		AKK19("KMSAgent KeyStore:::Exception while decrypting JWE Token"),
		AKK20("KMSAgent KeyStore:::Comment is not given for standalone API"),
		AKK21("KMSAgent KeyStore:::Exception occurred while fetching CSR Certificate."),

		AKP01("KMS Agent EARKeyManager:::Request KeyPair not found:::"),
		AKP02("KMS Agent EARKeyManager:::The given clientid not found:::"),
		AKP03("KMS Agent EARKeyManager:::Error while generating keypair:::"),
		AKP04("KMS Agent EARKeyManager:::Error while storing request keypair:::"),
		AKP05("KMS Agent EARKeyManager:::Error while storing response publickey:::"),
		AKP06("KMS Agent EARKeyManager:::Error while fetching request key:::"),
		AKP07("KMS Agent EARKeyManager:::Error while fetching response key:::"),
		AKP08("KMS Agent EARKeyManager:::Error while deleting expired response keys:::"),
		AKP09("KMS Agent EARKeyManager:::Request KeyPair already present:::"),
		AKP10("KMS Agent EARKeyManager:::Invalid HeaderId:::"),

		AKMM01("KMS Module:::Refresh Token Not Set for KMS Module:::KMS Module Refresh Token must be SET."),
		AKMM02("KMS Module:::DEK is Corrupted"),
		AKMM03("KMS Module:::KEK is not fetched properly"),
		AKMM04("KMS Module:::Remote KMS Module URL Not Set"),
		AKMM05("KMS Module:::RefreshToken is NULL:::Please send valid refreshToken to the API"),
		AKMM06("KMS Module:::The given KeyId is not present in KMS Module"),
		AKMM07("KMS Module:::Delete Key can be called only by Module Owner"),
		AKMM08("KMS Module:::Exception While Deleting DEK in KMS Module"),
		AKMM09("KMS Session Key:::Exception while storing session key"),
		AKMM10("KMS Session Key:::Exception While fetching session key"),
		AKMM11("KMS Session Key:::Trying to fetch expired keys"),
		AKMM12("KMS Session Key:::Session key not found for keyId"),
		AKMM13("KMS Session Key:::Exception while deleting session key"),
		AKMM14("KMS Module:::Given keyToken list is NULL/EMPTY"),
		AKMM15("KMS Session Key:::Null values found in required parameter"),
		AKMM16("KMS Session Key:::Key already exists with given key id"),
		AKMM17("KMS Module - Exception while storing module key"),
		AKMM18("KMS Module - Exception while fetching module key"),
		AKMM19("KMS Module - Key does not exist with given keyToken"),

		AMM01("KMS Module Key Migration:::Exception while fetching KEK for new Org"),
		AMM02("KMS Module Key Migration:::JSONException while storing encrypted DEK for new Org"),
		AMM03("KMS Module Key Migration:::Exception while storing encrypted DEK for new Org"),
		AMM04("KMS Module Key Migration:::Encrypted DEK not present in old Org"),
		AMM05("KMS Module Key Migration:::Exception while fetching partition id "),
		AMM06("KMS Module Key Migration:::Exception while fetching KEK for new Org"),
		
		AZA01("Refresh Token Not Set:::KMS Refresh Token must be SET."),
		AZA02("Access Token Not Set:::KMS Access Token must be set for Non IAM case."),
		AZA03("KMS Domain Not Set:::KMS Domain must be set for Non IAM case."),
		AZA04("KMS Domain is NULL:::KMS Domain from IAM is null."),
		
		AOA01("AccessToken Generation Failed"),
		AOA02("KMSInit Failed"),

		AZC01("KMS Domain Fetched from ZAC is NULL:::Check configuration.properties File"),
		AZC02("IAM Domain Fetched from ZAC is NULL:::Check configuration.properties File"),
		AZC03("KMSClientId Fetched from ZAC is NULL:::Check configuration.properties File"),
		AZC04("KMSClientSecret Fetched from ZAC is NULL:::Check configuration.properties File"),
		AZC05("KMSFileRedisIp Fetched from ZAC is NULL:::Check configuration.properties File"),
		AZC06("KMSDBRedisIp Fetched from ZAC is NULL:::Check configuration.properties File"),
		AZC07("KMSRedisPort Fetched from ZAC is NULL:::Check configuration.properties File"),
		AZC08("KMS Common RefreshToken Fetched from ZAC is NULL:::Check configuration.properties File"),

		AHT01("Failure Response from Remote Server:::Remote Server call returned failure status."),
		AHT02("Remote Server Call Failed:::HTTP call to Remote Server failed:::<HTTP_GATEWAY_TIMEOUT>"),
		AHT03("Remote Server Call Failed:::HTTP call to Remote Server failed:::<HTTP_UNAVAILABLE>"),
		AHT04("Remote Server Call Failed:::HTTP call to Remote Server failed:::<HTTP_BAD_REQUEST>"),
		AHT05("Remote Server Call Failed:::HTTP call to Remote Server failed:::<HTTP_INTERNAL_SERVER>"),
		AHT06("Remote Server Call Failed:::HTTP call to Remote Server failed:::Response code is not 200"),
		AHT07("Remote Server Call Failed:::HTTP call to Remote Server failed due to MalformedURLException"),
		AHT08("Remote Server Call Failed:::Remote Server is not responding:::ConnectException"),
		AHT09("Remote Server Call Failed:::ProtocolException"),
		AHT10("Remote Server Call Failed:::JSONException While constructing url params"),
		AHT11("Remote Server Call Failed:::IOException While contacting Remote Server"),
		AHT12("IOException While closing HttpHandler streams"),
		AHT13("Remote Server Call Failed:::Exception while generating isc-signature"),
		AHT14("UnsupportedEncodingException :::Exception caught while encoding Url params"),
		
		AKM01("JSONException while fetching key and iv from Response Json"),
		AKM02("Exception While Deleting Key"),
		AKM03("Key will NOT be Deleted in KMS for COMMON/PUBLIC SPACE (-1)"),
		AKM04("The given keytoken is not present in KMS"),
		AKM05("The given orgId is not present in KMS"),
		AKM06("Exception While Deleting DEK"),
		AKM07("Exception While Deleting KEK"),
		AKM08("Exception While Archiving Key in KMS"),
		AKM09("Exception While Archiving DEK in KMS"),
		AKM10("Exception While Archiving KEK in KMS"),
		AKM11("Size of the fileId List should not be greater than 1000"),
		AKM12("Encrypted Data validity expired"),
		AKM13("Encrypted data has no expiry time prefix"),
		AKM14("The given expiry time is less than 1 minute"),
		AKM15("Get CommonKey:::: Service name is not in the intended consumers list:::"),
		AKM16("Exception while fetching Key and Iv from server"),
		AKM17("InterruptedException while fetching key and iv"),
		AKM18("Deprecated API"),

		APE01("EARKeyManager:::Error while fetching Request Public Key"),
		APE02("EARKeyManager:::Error while fetching Request Private Key"),
		APE03("EARKeyManager:::Error while fetching Response Public Key"),
		APE04("EARKeyManager:::Error while adding response Public Key"),
		APE05("EARKeyManager:::Error while fetching server key meta"),
		APE06("EARKeyManager:::RefreshToken is NULL/Empty:::"),
		APE07("EARKeyManager:::Invalid service name:::"),

		/**
		 * Sole constant in its prefix group; the semicolon after it ends the constant list, and
		 * new constants must go before it.
		 */
		AGE01("General Exception occured");

		/**
		 * Fixed per constant at class initialization; the enum has no setters, so the values never
		 * change at runtime.
		 */
		private String description;
		private int httpResponseCode;

		/**
		 * Delegates to the two-argument constructor with -1, which serves as "no HTTP code"; every
		 * constant above goes through this path.
		 */
		EARErrorCode (String description) {
			this(description,-1);
		}

		EARErrorCode (String description, int httpResponseCode) {
			this.description = description;
			this.httpResponseCode = httpResponseCode;
		}

		/**
		 * Returns name(), so the code text is exactly the constant's identifier, e.g. "AKA15" for
		 * AKA15.
		 */
		public String getErrorCode () {
			return this.name();
		}

		public String getDescription () {
			return this.description;
		}

		public int getHttpResponseCode() {
			return this.httpResponseCode;
		}

		/**
		 * Returns the input unchanged when it names a constant, e.g. "AED03" gives "AED03"; it
		 * therefore acts as a check and throws IllegalArgumentException for unknown names or
		 * NullPointerException for null.
		 */
		public static String getErrorCode (String code) {
			return EARErrorCode.valueOf(code).name();
		}

		/**
		 * Thin wrapper over valueOf with the same exceptions for unknown or null names;
		 * EARException.getError() relies on it.
		 */
		public static EARErrorCode getError (String code) {
			return EARErrorCode.valueOf(code);
		}

		/**
		 * Reads the private field directly; "AHS03" yields "Weak BCrypt Hashing:::Hash Rounds Must
		 * Not be less than 4".
		 */
		public static String getDescription (String code) {
			return EARErrorCode.valueOf(code).description;
		}
	}
}
