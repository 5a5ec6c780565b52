package com.zoho.ear.encryptagent;

import com.zoho.ear.common.util.CipherHandler;
import com.zoho.ear.common.util.EARAgentConfiguration;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EARException.EARErrorCode;
import com.zoho.ear.common.util.EARInternalConfiguration;
import com.zoho.ear.common.util.EncryptUtil;
import com.zoho.ear.common.util.HexConverterUtil;
import com.zoho.ear.common.util.RandomGenerator;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;
import org.mindrot.jbcrypt.BCrypt;

/**
 * Encrypt Agent is the main entry, used to perform all encrypt related operations and also for auth token set and get
 */
public class EncryptAgent 
{
	static final Logger LOGGER = Logger.getLogger(EncryptAgent.class.getName());
	protected EncryptAgent(){

	}

	/**
	 * auth token used to load data from field
	 * @deprecated
	 * @param authToken
	 * 		authtoken when requested for EAR generate token 
	 * @throws EARException
	 * 		The EARException will be thrown with the corresponding EARErrorCode
	 */
	@Deprecated
	public static void setAuthToken(String authToken) throws EARException
	{

	}
	/**
	 * This refresh Token is used only to perform EAR operations on LocalAgent
	 */
	public static String earOAuthRefreshToken = null;

	private static volatile EncryptAgent instance;
	private static String getType = null;

	/**
	 * Synchronized so that racing first callers build only one agent. The standalone flag is read
	 * once here, so a later change to it does not switch an agent that already exists.
	 */
	private synchronized static EncryptAgent createInstance() 
	{
		if (instance == null) 
		{
			// Non-standalone mode builds Cloud and standalone mode builds OnPremise. A base-class
			// method below that only logs and throws AKA13 is reached whenever the chosen subclass
			// does not override it.
			if(!EARInternalConfiguration.isStandAloneMode())
			{
				// getType is set alongside instance and only names the mode in unsupported-API log
				// lines. It stays null until the first getInstance call.
				getType="Cloud";
				instance = new Cloud();
			}
			else
			{
				getType="Onpremise";
				instance = new OnPremise();
			}

		}

		return instance;
	}

	/**
	 * Create EncryptAgent instance only once
	 * @return
	 * 		EncryptAgent instance
	 * @throws EARException
	 * 		The EARException will be thrown with the corresponding EARErrorCode
	 */
	public static EncryptAgent getInstance() throws EARException 
	{
		// Double check
		if (instance != null) 
		{
			return instance;
		}
		// This path reads instance without a lock. createInstance repeats the null check under its
		// lock, so two callers racing here still receive the same object.
		LOGGER.log(Level.INFO, ":::EncryptAgent:::" + "Creating Single instance" + ":::");
		instance = createInstance();

		return instance;
	}


	/**
	 * set the hash rounds for bcrypt algorithm
	 * @param rounds
	 * 		number of bcrypt hash rounds
	 * @throws EARException 
	 * 		The EARException will be thrown with the corresponding EARErrorCode	 
	 */
	@Deprecated
	public static void setHashRounds(int rounds) throws EARException
	{
		EARAgentConfiguration.setHashRounds(rounds);
	}
	/**
	 * Generate a hash to given plain text using blowfish algorithm
	 * @param text
	 * 		Plain text
	 * @return
	 * 		returns hash text
	 * @throws EARException 
	 * 		The EARException will be thrown with the corresponding EARErrorCode	 
	 */
	public static String getHash(String text) throws EARException 
	{
		// The restriction check runs before anything else, so a restricted caller gets AED10
		// whatever the input. Each public API passes its own code string.
		if(EARInternalConfiguration.isRestrictedApi(null,"ENC_EA24"))
		{
			LOGGER.log(Level.SEVERE,":::EncryptAgent:::"+"Restricted API"+":::");
			throw new EARException(EARErrorCode.AED10);
		}
		// The round count is read from EARInternalConfiguration on every call. The result embeds a
		// fresh salt and the cost, so hashing the same text twice gives two different strings.
		return BCrypt.hashpw(text, BCrypt.gensalt(EARInternalConfiguration.getBCrpytHashRounds()));
	}
	/**
	 * Verify the hash of a text using blowfish algorithm
	 * @param text
	 * 		Plain text
	 * @param hashedText
	 * 		Hashed text to check
	 * @return
	 * 		returns true if given plain text's hash matches with provided hash. else returns false
	 * @throws EARException 
	 * 		The EARException will be thrown with the corresponding EARErrorCode	 
	 */
	public static boolean verifyHash(String text,String hashedText) throws EARException 
	{
		if(EARInternalConfiguration.isRestrictedApi(null,"ENC_EA25"))
		{
			LOGGER.log(Level.SEVERE,":::EncryptAgent:::"+"Restricted API"+":::");
			throw new EARException(EARErrorCode.AED10);
		}
		// checkpw reads the salt and cost from hashedText itself, so hashes made under an older
		// round count still verify.
		return BCrypt.checkpw(text, hashedText);
	}
	/**
	 * get Encryption Cipher using key token
	 * @param keyToken
	 * 		token from which encryption key is retrieved
	 * @param CloudEARRefreshToken
	 * 		cloud refresh token with EAR.READ scope
	 * @return
	 * 		returns encryption cipher
	 * @throws EARException
	 * 		The EARException will be thrown with the corresponding EARErrorCode
	 */
	public Cipher getEncryptCipher(String keyToken,String CloudEARRefreshToken) throws EARException 
	{	
		// This is the base behaviour for every key-based operation. The subclass picked in
		// createInstance serves those it overrides, and anything else logs the mode and fails with
		// AKA13.
		LOGGER.log(Level.SEVERE, "EncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
		throw new  EARException(EARErrorCode.AKA13);
	}
	
	/**
	 * get Encryption Cipher using org id and loblr
	 * @param orgId
	 * 		orgId in which blob field is present
	 * @param loblr
	 * 		loblr of the blob field which is used to retrieve encryption key
	 * @return
	 * 		returns encryption cipher
	 * @throws EARException
	 * 		The EARException will be thrown with the corresponding EARErrorCode
	 */
	public Cipher getEncryptCipher(long orgId,String loblr) throws EARException 
	{	
		LOGGER.log(Level.SEVERE, "EncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
		throw new EARException(EARErrorCode.AKA13);
	}
	
	/**
	 * get Decryption Cipher using key token
	 * @param keyToken
	 * 		token from which decryption key is retrieved
	 * @param CloudEARRefreshToken
	 * 		cloud refresh token with EAR.READ scope
	 * @return
	 * 		returns decryption cipher
	 * @throws EARException
	 * 		The EARException will be thrown with the corresponding EARErrorCode
	 */
	public Cipher getDecryptCipher(String keyToken,String CloudEARRefreshToken) throws EARException
	{	
		LOGGER.log(Level.SEVERE, "EncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
		throw new EARException(EARErrorCode.AKA13);
	}
	
	/**
	 * get Decryption Cipher using org id and loblr
	 * @param orgId
	 * 		orgId in which blob field is present
	 * @param loblr
	 * 		loblr of the blob field which is used to retrieve decryption key
	 * @return
	 * 		returns decryption cipher
	 * @throws EARException
	 * 		The EARException will be thrown with the corresponding EARErrorCode
	 */
	public Cipher getDecryptCipher(long orgId,String loblr) throws EARException 
	{	
		LOGGER.log(Level.SEVERE, "EncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
		throw new EARException(EARErrorCode.AKA13);
	}
	
	/**
	 * Encrypt given text using loblr and org id (usage: to store into field)
	 * @param orgId
	 * 		orgId in which field is present
	 * @param plainText
	 * 		the plainText given text will be encrypted
	 * @param loblr
	 * 		loblr of the field which is used to get key for encryption
	 * @param isSearchable
	 * 		boolean value whether needs to make data searchable or not
	 * @return
	 * 		returns base16 encoded of String type
	 * @throws EARException 
	 * 		The EARException will be thrown with the corresponding EARErrorCode	 
	 */
	public String encrypt(long orgId, String plainText, String loblr, boolean isSearchable) throws EARException 
	{
		LOGGER.log(Level.SEVERE, "EncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
		throw new EARException(EARErrorCode.AKA13);
	}
	/**
	 * Encrypt given text using encryptCipher of type Object (usage: to store into field)
	 * @param encryptCipher
	 * 		cipher is used to encrypt plain text
	 * @param plainText
	 * 		text will be encrypted
	 * @return
	 * 		returns base16 encoded of String type
	 * @throws EARException 
	 * 		The EARException will be thrown with the corresponding EARErrorCode	 
	 */
    public String encrypt(Cipher encryptCipher, String plainText) throws EARException 
	{
    	if(EARInternalConfiguration.isRestrictedApi(null,"ENC_EA26"))
		{
			LOGGER.log(Level.SEVERE,":::EncryptAgent:::"+"Restricted API"+":::");
			throw new EARException(EARErrorCode.AED10);
		}
		byte[] encryptedBytes= null;
		// A Cipher keeps state between calls, so each use holds that cipher's monitor. Callers
		// sharing one cipher run one at a time, while distinct ciphers do not block each other.
		synchronized(encryptCipher)
		{
			// Null and empty text are both rejected with AED03. The byte[] overload below accepts
			// an empty array.
			if(plainText == null || plainText.isEmpty()) 
			{
				LOGGER.log(Level.SEVERE,":::EncryptAgent:::"+"Plain text given is NULL/Empty String"+":::{0}",plainText);
				throw new EARException(EARErrorCode.AED03);
			}
			byte[] plainbytes = plainText.getBytes(StandardCharsets.UTF_8);
			encryptedBytes = EncryptUtil.encryptBytes(encryptCipher,plainbytes,plainbytes.length);
			// The ciphertext bytes come back hex encoded, so the string is twice as long as the
			// encrypted byte count.
			return HexConverterUtil.BASE16_ENCODE(encryptedBytes);
		}		
	}
    /**
	 * Encrypt given data bytes using encryptCipher
	 * @param encryptCipher
	 * 		cipher is used to encrypt plain text
	 * @param dataBytes
	 * 		bytes to encrypt
	 * @return
	 * 		returns encrypted data bytes
	 * @throws EARException 
	 * 		The EARException will be thrown with the corresponding EARErrorCode	 
	 */
    public byte[] encrypt(Cipher encryptCipher, byte[] dataBytes) throws EARException 
	{
    	if(EARInternalConfiguration.isRestrictedApi(null,"ENC_EA27"))
		{
			LOGGER.log(Level.SEVERE,":::EncryptAgent:::"+"Restricted API"+":::");
			throw new EARException(EARErrorCode.AED10);
		}
		byte[] encryptedBytes= null;
		synchronized(encryptCipher)
		{
			if(dataBytes==null) 
			{
				LOGGER.log(Level.SEVERE,":::EncryptAgent:::"+"Plain text given is NULL"+":::");
				throw new EARException(EARErrorCode.AED03);
			}
			// The whole array is passed with its full length. An empty array is encrypted rather
			// than rejected.
			encryptedBytes = EncryptUtil.encryptBytes(encryptCipher,dataBytes,dataBytes.length);
			return encryptedBytes;
		}
	}
    /**
	 * Encrypt given text using keytoken and refresh token (usage: to store into field)
	 * @param keyToken
	 * 		token which is used to get key for encryption
	 * @param text
	 * 		text will get encrypted
	 * @param CloudEARRefreshToken
	 * 		cloud refresh token with EAR.READ scope
	 * @param isSearchable
	 * 		boolean value whether needs to make data searchable or not
	 * @return
	 * 		returns base16 encoded of String type
	 * @throws EARException 
	 * 		The EARException will be thrown with the corresponding EARErrorCode	 
	 */	
	public String encrypt(String keyToken, String text, String CloudEARRefreshToken,boolean isSearchable) throws EARException 
	{
		LOGGER.log(Level.SEVERE, "EncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
		throw new EARException(EARErrorCode.AKA13);
	}


	/**
	 * Encrypt given text using keytoken and refresh token (usage: to store into field)
	 * @param keyToken
	 * 		token which is used to get key for encryption
	 * @param text
	 * 		text will get encrypted
	 * @param CloudEARRefreshToken
	 * 		cloud refresh token with EAR.READ scope
	 * @return
	 * 		returns base16 encoded of String type
	 * @throws EARException 
	 * 		The EARException will be thrown with the corresponding EARErrorCode	 
	 */
	public String encrypt(String keyToken, String text, String CloudEARRefreshToken,boolean isSearchable,int tokenDuration) throws EARException 
	{
		LOGGER.log(Level.SEVERE, "EncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
		throw new EARException(EARErrorCode.AKA13);
	}

	/**
	 * Encrypt given text using keytoken and refresh token (usage: to store into field)
	 * @param keyToken
	 * 		token which is used to get key for encryption
	 * @param text
	 * 		text will get encrypted
	 * @param CloudEARRefreshToken
	 * 		cloud refresh token with EAR.READ scope
	 * @return
	 * 		returns base16 encoded of String type
	 * @throws EARException 
	 * 		The EARException will be thrown with the corresponding EARErrorCode	 
	 */
	public String encrypt(String keyToken, String text, String CloudEARRefreshToken,boolean isSearchable, long endTime) throws EARException {

		LOGGER.log(Level.SEVERE, "EncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
		throw new EARException(EARErrorCode.AKA13);
	}
	
	/**
	 * Encrypt given text using loblr and org id (usage: to store into field)
	 * @param orgId
	 * 		orgId in which field is present
	 * @param plainText
	 * 		the plainText given text will be encrypted
	 * @param loblr
	 * 		loblr of the field which is used to get key for encryption
	 * @param tokenDuration
	 * 		Duration the user want will be valid
	 * @return
	 * 		returns base16 encoded of String type
	 * @throws EARException 
	 * 		The EARException will be thrown with the corresponding EARErrorCode	 
	 */
	public String encrypt(long orgId, String plainText, String loblr, boolean isSearchable, int tokenDuration) throws EARException 
	{
		LOGGER.log(Level.SEVERE, "EncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
		throw new EARException(EARErrorCode.AKA13);
	}

	/**
	 * Encrypt given text using loblr and org id (usage: to store into field)
	 * @param orgId
	 * 		orgId in which field is present
	 * @param plainText
	 * 		the plainText given text will be encrypted
	 * @param loblr
	 * 		loblr of the field which is used to get key for encryption
	 * @param endTime
	 * 		expiry in milliseconds
	 * @return
	 * 		returns base16 encoded of String type
	 * @throws EARException 
	 * 		The EARException will be thrown with the corresponding EARErrorCode	 
	 */
	public String encrypt(long orgId, String plainText, String loblr, boolean isSearchable, long endTime) throws EARException 
	{
		LOGGER.log(Level.SEVERE, "EncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
		throw new EARException(EARErrorCode.AKA13);
	}


	/**
	 * Encrypt given bytes (usage: to store into field)
	 * @param orgId
	 * 		orgId in which field is present
	 * @param dataBytes
	 * 		data will get encrypted
	 * @param loblr
	 * 		loblr of the field which is used to get key for encryption
	 * @return
	 * 		returns encrypted bytes
	 * @throws EARException 
	 * 		The EARException will be thrown with the corresponding EARErrorCode	 
	 */
	public byte[] encrypt(long orgId, byte[] dataBytes, String loblr) throws EARException 
	{
		LOGGER.log(Level.SEVERE, "EncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
		throw new EARException(EARErrorCode.AKA13);
	}

	/**
	 * This is the key-token variant of encryptForSearch. In the base class it only logs the mode
	 * and throws AKA13.
	 */
	public EARCipherText encryptForSearch(String keyToken, String text, String CloudEARRefreshToken) throws EARException 
	{
		LOGGER.log(Level.SEVERE, "EncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
		throw new EARException(EARErrorCode.AKA13);
	}
	
	/**
	 * Encrypt given text using loblr and org id (usage: to store into field and used for searching field)
	 * @param orgId
	 * 		orgId in which field is present
	 * @param plainText
	 * 		the plainText given text will be encrypted
	 * @param loblr
	 * 		loblr of the field which is used to get key for encryption
	 * @return
	 * 		encrypted data along with its searchable encrypted data
	 * @throws EARException 
	 * 		The EARException will be thrown with the corresponding EARErrorCode	 
	 */
	public EARCipherText encryptForSearch(long orgId, String plainText, String loblr) throws EARException 
	{
		LOGGER.log(Level.SEVERE, "EncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
		throw new EARException(EARErrorCode.AKA13);
	}	
	
	/**
	 * Decrypt given text using keytoken and refresh token
	 * @param keyToken
	 * 		token which is used to get key for decryption
	 * @param text
	 * 		text will get decrypted
	 * @param CloudEARRefreshToken
	 * 		cloud refresh token with EAR.READ scope
	 * @return
	 * 		returns String type decrypted string 
	 * @throws EARException 
	 * 		The EARException will be thrown with the corresponding EARErrorCode	 
	 */
	public String decrypt(String keyToken, String text, String CloudEARRefreshToken,boolean isSearchable) throws EARException 
	{
		LOGGER.log(Level.SEVERE, "EncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
		throw new EARException(EARErrorCode.AKA13);
	}
	
	/**
	 * Decrypt given text using loblr and org id
	 * @param orgId
	 * 		orgId in which field is present
	 * @param text
	 * 		the cipher text which will be decrypted
	 * @param loblr
	 * 		loblr of the field which is used to get key for decryption
	 * @param isSearchable
	 * 		boolean value tells whether data is search able or not
	 * @return
	 * 		returns String type decrypted string
	 * @throws EARException 
	 * 		The EARException will be thrown with the corresponding EARErrorCode	 
	 */
	public String decrypt(long orgId, String text, String loblr, boolean isSearchable) throws EARException 
	{
		LOGGER.log(Level.SEVERE, "EncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
		throw new EARException(EARErrorCode.AKA13);
	}
	/**
	 * Decrypt given text using decryptCipher of type cipher (blobfield's operation)
	 * @param decryptCipher
	 * 		cipher is used to decrypt plain text
	 * @param cipherText
	 * 		text will be decrypted
	 * @return 
	 * 		return type string plain text
	 * @throws EARException 
	 * 		The EARException will be thrown with the corresponding EARErrorCode	 
	 */
	public String decrypt(Cipher decryptCipher, String cipherText) throws EARException 
	{
		if(EARInternalConfiguration.isRestrictedApi(null,"DEC_EA14"))
		{
			LOGGER.log(Level.SEVERE,":::EncryptAgent:::"+"Restricted API"+":::");
			throw new EARException(EARErrorCode.AED10);
		}
		byte[] decryptedBytes= null;
		synchronized(decryptCipher)
		{
			byte[] cipherbytes = HexConverterUtil.BASE16_DECODE(cipherText);	
			// encryptBytes serves decryption as well, because the direction comes from the mode
			// the cipher was initialised with, not from this method.
			decryptedBytes = EncryptUtil.encryptBytes(decryptCipher,cipherbytes,cipherbytes.length);
			// Bytes are read as UTF-8 to mirror the UTF-8 encoding used in encrypt(Cipher,
			// String).
			return new String(decryptedBytes,StandardCharsets.UTF_8);
		}		
	}
	
	
	/**
	 * Decrypt given data bytes using decryptCipher
	 * @param decryptCipher
	 * 		cipher is used to decrypt plain text
	 * @param cipherDataBytes
	 * 		bytes to decrypt
	 * @return
	 * 		returns decrypted data bytes
	 * @throws EARException 
	 * 		The EARException will be thrown with the corresponding EARErrorCode	 
	 */
	public byte[] decrypt(Cipher decryptCipher, byte[] cipherDataBytes) throws EARException 
	{
		if(EARInternalConfiguration.isRestrictedApi(null,"DEC_EA15"))
		{
			LOGGER.log(Level.SEVERE,":::EncryptAgent:::"+"Restricted API"+":::");
			throw new EARException(EARErrorCode.AED10);
		}
		byte[] decryptedBytes= null;
		synchronized(decryptCipher)
		{
			// The decrypted bytes are returned as they are, with no charset conversion, matching
			// encrypt(Cipher, byte[]).
			decryptedBytes = EncryptUtil.encryptBytes(decryptCipher,cipherDataBytes,cipherDataBytes.length);
			return decryptedBytes;
		}
	}
	
	/**
	 * Decrypt given text using key token
	 * @param keyToken
	 * 		token which is used to get key for decryption
	 * @param cipherText
	 * 		the ciphertext given will be decrypted
	 * @param loblr
	 * 		loblr of the field which is used to get key for decryption
	 * @param checkExpiry
	 * 		whether the expiry is checked
	 * @return
	 * 		returns String type decrypted string
	 * @throws EARException 
	 * 		The EARException will be thrown with the corresponding EARErrorCode	 
	 */
	public String decrypt(String keyToken, String cipherText, String loblr,boolean isSearchable,boolean checkExpiry) throws EARException 
	{
		LOGGER.log(Level.SEVERE, "EncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
		throw new EARException(EARErrorCode.AKA13);
	}

	/**
	 * Decrypt given text using loblr and org id
	 * @param orgId
	 * 		orgId in which field is present
	 * @param cipherText
	 * 		the ciphertext given will be decrypted
	 * @param loblr
	 * 		loblr of the field which is used to get key for decryption
	 * @param checkExpiry
	 * 		whether the expiry is checked
	 * @return
	 * 		returns String type decrypted string
	 * @throws EARException 
	 * 		The EARException will be thrown with the corresponding EARErrorCode	 
	 */
	public String decrypt(long orgId, String cipherText, String loblr,boolean isSearchable,boolean checkExpiry) throws EARException 
	{
		LOGGER.log(Level.SEVERE, "EncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
		throw new EARException(EARErrorCode.AKA13);
	}
	/**
	 * Decrypt given data bytes using orgId and loblr
	 * @param orgId
	 * 		orgId in which field is present
	 * @param cipherDataBytes
	 * 		data will get decrypted
	 * @param loblr
	 * 		loblr of the field which is used to get key for decryption
	 * @return
	 * 		returns decrypted bytes
	 * @throws EARException 
	 * 		The EARException will be thrown with the corresponding EARErrorCode	 
	 */
	public byte[] decrypt(long orgId, byte[] cipherDataBytes, String loblr) throws EARException 
	{
		LOGGER.log(Level.SEVERE, "EncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
		throw new EARException(EARErrorCode.AKA13);
	}
	/**
	 * Generates the HMAC hash of the given plain text using the key belonging to the given key token
	 * @param keyToken
	 * 		token which is used to get key for HMAC generation
	 * @param plainText
	 * 		plain text to be hashed
	 * @param CloudEARRefreshToken
	 * 		cloud refresh token with EAR.READ scope
	 * @return
	 * 		returns base16 encoded String
	 * @throws EARException
	 * 		The EARException will be thrown with the corresponding EARErrorCode
	 */
	public String generateHMACHash(String keyToken,String plainText,String CloudEARRefreshToken) throws EARException
	{
		LOGGER.log(Level.SEVERE, "EncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
		throw new EARException(EARErrorCode.AKA13);
	}
	
	/**
	 * Verifies the HMAC hash of the given plain text using the key belonging to the given key token
	 * @param keyToken
	 * 		token which is used to get key for HMAC generation
	 * @param plainText
	 * 		plain text which is to be verified
	 * @param hashedSignature
	 * 		base16 encoded hash which is already generated of corresponding plain text using generateHMACHash API
	 * @param CloudEARRefreshToken
	 * 		cloud refresh token with EAR.READ scope
	 * @return
	 * 		returns true if given plain text's hash matches with provided plain text
	 * @throws EARException
	 * 		The EARException will be thrown with the corresponding EARErrorCode
	 */
	public boolean verifyHMACHash(String keyToken,String plainText,String hashedSignature,String CloudEARRefreshToken) throws EARException 
	{
		LOGGER.log(Level.SEVERE, "EncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
		throw new EARException(EARErrorCode.AKA13);
	}
	/**
	 * gets key from field using keytoken and opcode
	 * @param keyToken
	 * 		token from which key is retrieved
	 * @param opCode
	 * 		used for which operation key is needed
	 * @param CloudEARRefreshToken
	 * 		cloud refresh token with EAR.READ scope
	 * @return
	 * 		JSONObject keyValue with keyValue as key and Key as value
	 * @throws EARException 
	 * 		The EARException will be thrown with the corresponding EARErrorCode
	 * @throws JSONException 
	 * 		thrown when the key JSON cannot be handled
	 */
	public JSONObject getAESKey(String keyToken, int opCode,String CloudEARRefreshToken)  throws JSONException, EARException 
	{
		LOGGER.log(Level.SEVERE, "EncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
		throw new EARException(EARErrorCode.AKA13);
	}
	/**
	 * gets key using org id and opcode
	 * @param orgId
	 * 		orgId for which key is retrieved
	 * @param opCode
	 * 		used for which operation key is needed
	 * @param CloudEARRefreshToken
	 * 		cloud refresh token with EAR.READ scope
	 * @return JSONObject holding the key
	 * @throws EARException
	 * 		The EARException will be thrown with the corresponding EARErrorCode
	 * @throws JSONException
	 * 		thrown when the key JSON cannot be handled
	 */
	public JSONObject getAESKey(long orgId, int opCode,String CloudEARRefreshToken) throws JSONException, EARException 
	{
		LOGGER.log(Level.SEVERE, "EncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
		throw new EARException(EARErrorCode.AKA13);
	}
	/**
	 * gets key using org id and kmsId
	 * @param orgId
	 * 		orgId for which key is retrieved
	 * @param loblr
	 * 		kmsId of the key to be retrieved
	 * @param CloudEARRefreshToken
	 * 		cloud refresh token with EAR.READ scope
	 * @return JSONObject holding the key
	 * @throws EARException
	 * 		The EARException will be thrown with the corresponding EARErrorCode
	 * @throws JSONException
	 * 		thrown when the key JSON cannot be handled
	 */
	public JSONObject getAESKey(long orgId, String loblr,String CloudEARRefreshToken) throws JSONException, EARException 
	{
		LOGGER.log(Level.SEVERE, "EncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
		throw new EARException(EARErrorCode.AKA13);
	}

	/**
	 * Checks whether the given key token is valid
	 * @param keyToken
	 * 		key token to be checked
	 * @param CloudEARRefreshToken
	 * 		cloud refresh token with EAR.READ scope
	 * @return true if the key token is valid
	 * @throws EARException 
	 * 		The EARException will be thrown with the corresponding EARErrorCode
	 * @throws JSONException 
	 * 		thrown when the key JSON cannot be handled
	 * @deprecated
	 */
	@Deprecated
	public boolean isKeyTokenValid(String keyToken,String CloudEARRefreshToken) throws JSONException, EARException
	{
		LOGGER.log(Level.SEVERE, "EncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
		throw new EARException(EARErrorCode.AKA13);
	}
	/**
	 *  encrypts text which can be used to search cipher text. Data gets encrypted with common key.
	 * @param keyToken
	 * 		Key Token of current service's key.
	 * @param keyOwnerIAMServiceName
	 * 		IAM Service Name of service to whom key belongs.
	 * @param text
	 * 		text will get encrypted
	 * @param isSearchable
	 * 		boolean value tells whether data is search able or not
	 * @return returns the encrypted data base 16 encoded format.
	 * @throws EARException
	 * 		The EARException will be thrown with the corresponding EARErrorCode
	 */
	public String encryptWithCommonKey(String keyToken,String keyOwnerIAMServiceName,String text,boolean isSearchable) throws EARException 
	{
		LOGGER.log(Level.SEVERE, "EncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
		throw new EARException(EARErrorCode.AKA13);
	}
	
	/**
	 *  decrypts text which is encrypted  with common key.
	 * @param keyToken
	 * 		Key Token of current service's key.
	 * @param keyOwnerIAMServiceName
	 * 		IAM Service Name of service to whom key belongs.
	 * @param cipherText
	 * 		Data which is encrypted with common key.
	 * @param isSearchable
	 * 		boolean value tells whether data is search able or not.
	 * @return returns the decrypted data.
	 * @throws EARException
	 * 		The EARException will be thrown with the corresponding EARErrorCode
	 */
	public String decryptWithCommonKey(String keyToken,String keyOwnerIAMServiceName,String cipherText,boolean isSearchable) throws EARException 
	{
		LOGGER.log(Level.SEVERE, "EncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
		throw new EARException(EARErrorCode.AKA13);
	}
	/**
	 * Encrypt given text using keytoken and refresh token
	 * @param keyToken
	 * 		token which is used to get key for encryption
	 * @param plainText
	 * 		text will get encrypted
	 * @param refreshToken
	 * 		cloud refresh token with EAR.READ scope
	 * @return returns base16 encoded of String type
	 * @throws EARException
	 * 		The EARException will be thrown with the corresponding EARErrorCode
	 * @deprecated
	 */
	@Deprecated
	public String encrypt(String keyToken, String plainText, String refreshToken) throws EARException 
	{
		LOGGER.log(Level.SEVERE, "EncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
		throw new EARException(EARErrorCode.AKA13);
	}
	/**
	 * Decrypt given text using keytoken and refresh token
	 * @param keyToken
	 * 		token which is used to get key for decryption
	 * @param cipherText
	 * 		cipherText to be Decrypted
	 * @param refreshToken
	 * 		cloud refresh token with EAR.READ scope
	 * @return PlainText by decrypting the given cipherText
	 * @throws EARException
	 * 		The EARException will be thrown with the corresponding EARErrorCode
	 * @deprecated
	 */
	@Deprecated
	public String decrypt(String keyToken, String cipherText, String refreshToken) throws EARException 
	{
		LOGGER.log(Level.SEVERE, "EncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
		throw new EARException(EARErrorCode.AKA13);
	}
	
	/**
	 * Encrypts the data with the given Base64 encoded 256-bit key using AES/GCM
	 * @param encryptionKey Base64 encoded 32 byte key
	 * @param plainText plainText to be Encrypted
	 * @return CipherText with "zkms1" prepended, followed by the hex IV and hex encrypted data
	 * @throws EARException
	 * 		The EARException will be thrown with the corresponding EARErrorCode
	 */
	public String encrypt(String encryptionKey, String plainText) throws EARException
	{
		if(EARInternalConfiguration.isRestrictedApi(null,"ENC_EA28"))
		{
			LOGGER.log(Level.SEVERE,":::EncryptAgent:::"+"Restricted API"+":::");
			throw new EARException(EARErrorCode.AED10);
		}
		// Only null is rejected here with AED07. An empty string is encrypted, unlike
		// encrypt(Cipher, String), which rejects it with AED03.
		if(plainText!=null) 
		{
			LOGGER.log(Level.FINE,"EncryptAgent:::Encrypt request received:::");
			Cipher cipher=null;
			// A fresh IV is drawn per call and written in front of the ciphertext, because decrypt
			// reads it back from there. Reusing an IV under the same key breaks GCM.
			byte[] ivBytes=RandomGenerator.getAESGCMIV();
			// Text that is not valid Base64 makes the JDK decoder throw IllegalArgumentException,
			// which is not wrapped in EARException.
			byte[] decryptionKeyBytes = Base64.getDecoder().decode(encryptionKey);
			// Only 32-byte (256-bit) keys pass. For example, a 44-character Base64 string ending
			// in one '=' decodes to 32 bytes.
			if(decryptionKeyBytes.length==32)
			{
				cipher=CipherHandler.generateCipher(decryptionKeyBytes,ivBytes,Cipher.ENCRYPT_MODE,"AES/GCM/NoPadding");
				LOGGER.log(Level.FINE,"EncryptAgent:::Cipher obtained:::Performing Encryption::::");
				byte[] encryptedBytes=EncryptUtil.encryptBytes(cipher, plainText.getBytes(StandardCharsets.UTF_8), plainText.getBytes(StandardCharsets.UTF_8).length);
				LOGGER.log(Level.FINE,"EncryptAgent:::Encrypted Successfully:::Returning CipherText:::");
				// The layout is "zkms1", then the hex IV, then the hex ciphertext. decrypt takes
				// the next 24 hex characters (12 bytes) after the prefix as the IV, so getAESGCMIV
				// has to keep that size.
				return "zkms1"+HexConverterUtil.BASE16_ENCODE(ivBytes)+HexConverterUtil.BASE16_ENCODE(encryptedBytes);
			}
			else 
			{
				LOGGER.log(Level.SEVERE,"EncryptAgent:::CSK:::Invalid Key Given:::Key Size is not 256 Bits [32 Bytes]:::");
				throw new EARException(EARErrorCode.AEA01);
			}
		}
		else 
		{
			LOGGER.log(Level.SEVERE,":::EncryptAgent:::"+"Plain text given is NULL String"+":::{0}",plainText);
			throw new EARException(EARErrorCode.AED07);
		}		
	}
	
	/**
	 * Decrypts the data with the given Base64 encoded 256-bit key
	 * @param decryptionKey Base64 encoded 32 byte key
	 * @param cipherText cipherText to be Decrypted, either "zkms1" prefixed (AES/GCM) or unprefixed (AES/CBC)
	 * @return Decrypted PlainText from CipherText
	 * @throws EARException
	 * 		The EARException will be thrown with the corresponding EARErrorCode
	 */
	public String decrypt(String decryptionKey, String cipherText) throws EARException 
	{
		if(EARInternalConfiguration.isRestrictedApi(null,"DEC_EA16"))
		{
			LOGGER.log(Level.SEVERE,":::EncryptAgent:::"+"Restricted API"+":::");
			throw new EARException(EARErrorCode.AED10);
		}
		// Text of 24 characters or fewer is rejected with AED04 before the key is decoded. Passing
		// this check also leaves enough characters for the substring(0, 5) prefix test below.
		if(cipherText.length()>24)
		{
			LOGGER.log(Level.FINE,"EncryptAgent:::Decrypt request received:::");
			byte[] decryptionKeyBytes = Base64.getDecoder().decode(decryptionKey);
			if(decryptionKeyBytes.length==32)
			{
				Cipher cipher=null;
				byte[] decryptedBytes = null;
				// The prefix picks the format: "zkms1" means GCM with a 24-hex-character IV after
				// the prefix, and anything else is read as CBC with a 32-hex-character IV at the
				// very start.
				if(cipherText.substring(0, 5).equals("zkms1")) // AES/GCM format with 12 byte IV
				{
					// The prefix is stripped first, so the offsets below count from the IV. For
					// "zkms1" + 24 hex + data, the IV is characters 5 to 28 of the original text.
					cipherText = cipherText.substring(5);
					cipher=CipherHandler.generateCipher(decryptionKeyBytes, HexConverterUtil.BASE16_DECODE(cipherText.substring(0,24)), 0,"AES/GCM/NoPadding");
					LOGGER.log(Level.FINE,"EncryptAgent:::Generating Cipher for Decrypt Request:::");
					LOGGER.log(Level.FINE,"EncryptAgent:::Cipher obtained:::Performing Decryption::::");
					decryptedBytes = EncryptUtil.encryptBytes(cipher,HexConverterUtil.BASE16_DECODE(cipherText.substring(24)),HexConverterUtil.BASE16_DECODE(cipherText.substring(24)).length);
					LOGGER.log(Level.FINE,"EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
					return new String(decryptedBytes,StandardCharsets.UTF_8);
				}
				else // AES/CBC format with 16 byte IV
				{
					// CBC text carries no prefix: the first 32 hex characters are a 16-byte IV and
					// the rest is ciphertext. Output of encrypt(String, String) always takes the
					// GCM branch instead.
					cipher=CipherHandler.generateCipher(decryptionKeyBytes, HexConverterUtil.BASE16_DECODE(cipherText.substring(0,32)), 0,"AES/CBC/PKCS5Padding");
					LOGGER.log(Level.FINE,"EncryptAgent:::Generating Cipher for Decrypt Request:::");
					LOGGER.log(Level.FINE,"EncryptAgent:::Cipher obtained:::Performing Decryption::::");
					decryptedBytes = EncryptUtil.encryptBytes(cipher,HexConverterUtil.BASE16_DECODE(cipherText.substring(32)),HexConverterUtil.BASE16_DECODE(cipherText.substring(32)).length);
					LOGGER.log(Level.FINE,"EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
					return new String(decryptedBytes,StandardCharsets.UTF_8);
				}
			}
			else 
			{
				LOGGER.log(Level.SEVERE,"EncryptAgent:::CSK:::Invalid Key Given:::Key Size is not 256 Bits [32 Bytes]:::");
				throw new EARException(EARErrorCode.AEA01);
			}
		}
		else 
		{
			LOGGER.log(Level.SEVERE,":::EncryptAgent:::"+"CipherText doesnot contain IV"+":::");
			throw new EARException(EARErrorCode.AED04);
		}
	}
	
	/**
	 * Gets the MetadataKey(KmsId) of the cipherText(If the cipherText is Encrypted through EAR-Storage)
	 * @param cipherText
	 * 		CipherText which is encrypted through EAR-Storage
	 * @return KmsId(MetadataKey) of the given cipherText
	 * @throws EARException
	 * 		The EARException will be thrown with the corresponding EARErrorCode
	 */
	public String getKmsId(String cipherText) throws EARException
	{		
		if(EARInternalConfiguration.isRestrictedApi(null,"ENC_EA29"))
		{
			LOGGER.log(Level.SEVERE,":::EncryptAgent:::"+"Restricted API"+":::");
			throw new EARException(EARErrorCode.AED10);
		}
		String kmsId = null;
		// Empty text is rejected with AED09, the same code as text without the prefix.
		if(cipherText.isEmpty())
		{
			LOGGER.log(Level.SEVERE,":::EncryptAgent:::"+"The given cipherText does not contain KmsId");
			throw new EARException(EARErrorCode.AED09);
		}
		else
		{
			// Only the first four characters are compared, so any character may follow "zkms". The
			// byte[] overload requires exactly "zkms1".
			if(cipherText.substring(0, 4).equals("zkms"))
			{				
				// The header is "zkms", one skipped character, two decimal digits giving the id
				// length, then the id. For example, "zkms1" + "05" + "abcde" + data gives len 5
				// and kmsId "abcde".
				int len = Integer.parseInt(cipherText.substring(5,7));
				kmsId = cipherText.substring(7, 7+len);
				cipherText = cipherText.substring(7+len);
			}
			else
			{
				LOGGER.log(Level.SEVERE,":::EncryptAgent:::"+"The given cipherText does not contain KmsId");
				throw new EARException(EARErrorCode.AED09);
			}
		}
		return kmsId;
	}
	
	/**
	 * Gets the MetadataKey(KmsId) of the cipherData Bytes(If the cipherText is Encrypted through EAR-Storage)
	 * @param cipherDataBytes
	 * 		Cipher data bytes which are encrypted through EAR-Storage
	 * @return KmsId(MetadataKey) of the given cipher data
	 * @throws EARException
	 * 		The EARException will be thrown with the corresponding EARErrorCode
	 */
	public String getKmsId(byte[] cipherDataBytes) throws EARException
	{		
		if(EARInternalConfiguration.isRestrictedApi(null,"ENC_EA30"))
		{
			LOGGER.log(Level.SEVERE,":::EncryptAgent:::"+"Restricted API"+":::");
			throw new EARException(EARErrorCode.AED10);
		}
		String kmsId = null;
		// The prefix must be exactly "zkms1" here. An empty array fails the length test and gets
		// AED09 like any other text without the prefix.
		if(cipherDataBytes.length>0 && new String(cipherDataBytes,0,5).equals("zkms1"))
		{				
			// Offsets 5 and 6 hold two decimal digits for the id length, so an id is at most 99
			// bytes. For example, "zkms1" + "12" is followed by 12 bytes of id.
			int len = Integer.parseInt(new String(cipherDataBytes,5,2));
			// Offsets count bytes, and the bytes are turned into text with the platform default
			// charset.
			kmsId = new String(cipherDataBytes,7,len);
		}
		else
		{
			LOGGER.log(Level.SEVERE,":::EncryptAgent:::"+"The given cipherText does not contain KmsId");
			throw new EARException(EARErrorCode.AED09);
		}
		return kmsId;
	}
	
}
