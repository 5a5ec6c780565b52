/*
 * Provides AES/CBC encryption and decryption keyed through a key service, plus BCrypt hashing and
 * raw-key encryption, behind one shared EncryptAgent object. setAuthToken stores a refresh token
 * and starts the configuration, the KMS agent and the Redis helper. The instance methods then take
 * a key token or org id plus a refresh token, obtain a Cipher from CipherHandler, and run the
 * bytes through EncryptUtil.encryptBytes in both directions. Ciphertext travels as hex: searchable
 * mode emits only the encrypted bytes, while non-searchable mode puts a fresh IV in front, which
 * decrypt splits off at 32 hex characters. Many methods throw E010_13 in standalone mode and E000
 * when the refresh token is null.
 */
package com.zoho.ear.encryptagent;

import com.zoho.ear.agent.util.KMSRedisUtil;
import com.zoho.ear.agent.util.KeyUtil;
import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.ear.common.util.AgentConstants;
import com.zoho.ear.common.util.CipherHandler;
import com.zoho.ear.common.util.EARException;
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
 * Singleton holder for the agent operations. The private constructor and createInstance limit
 * callers to one object, while the token, hash and configuration state it relies on is static or
 * lives in AgentConfiguration.
 */
public class EncryptAgent {

	static final Logger LOGGER = Logger.getLogger(EncryptAgent.class.getName());
	/**
	 * Process-wide refresh token recorded by setAuthToken. The per-request methods below take
	 * their refresh token as an argument and do not read this field.
	 */
	public static String earOAuthRefreshToken = null;

	private EncryptAgent() {
	}

	/**
	 * A null token raises E000 and leaves the stored token untouched. For a non-null token it
	 * logs, stores the token, then runs fetchKMSProperties, kmsinit and KMSRedisUtil.init in that
	 * order. Calling it again with a new token repeats the full sequence.
	 */
	public static void setAuthToken(String oAuthToken) throws EARException {
		if (oAuthToken != null) {
			if (earOAuthRefreshToken != null) {
				// Only the last five characters of each token are logged. A token shorter than
				// five characters makes substring throw StringIndexOutOfBoundsException before
				// anything is stored.
				LOGGER.log(Level.SEVERE, ":::EncryptAgent Already Initiated::ReSetting Auth Token:::Old Token:::"
						+ earOAuthRefreshToken.substring(earOAuthRefreshToken.length() - 5) + "::::New Token:::"
						+ oAuthToken.substring(oAuthToken.length() - 5));
			} else {
				LOGGER.log(Level.INFO, ":::EncryptAgent:::Setting EncryptAgent Refresh Token for the first time::::"
						+ oAuthToken.substring(oAuthToken.length() - 5));
			}
			// The token is stored before the initialisation calls, so if one of them throws, the
			// new token stays recorded anyway.
			earOAuthRefreshToken = oAuthToken;
			LOGGER.log(Level.INFO, ":::EncryptAgent:::Going to initialise KMS Agent for the first time::::");
			AgentConfiguration.fetchKMSProperties();
			AgentConfiguration.kmsinit(oAuthToken);
			KMSRedisUtil.init();
		} else {
			LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::Please provide valid RefreshToken:::");
			throw new EARException("E000");
		}
	}

	/**
	 * Volatile, so a thread reading instance outside the lock in getInstance sees a fully
	 * constructed object once another thread has published it.
	 */
	private static volatile EncryptAgent instance = null;

	/**
	 * Synchronized second check. Two threads that both saw null in getInstance pass through here
	 * one at a time, and the second finds instance already set and returns the same object.
	 */
	private synchronized static EncryptAgent createInstance() {
		if (instance == null) {
			instance = new EncryptAgent();
		}
		return instance;

	}

	/**
	 * The fast path returns the existing object without locking, so only the first callers reach
	 * createInstance. The assignment from createInstance writes back the same reference it already
	 * stored.
	 */
	public static EncryptAgent getInstance() throws EARException {

		if (instance != null) {
			return instance;
		}
		LOGGER.log(Level.INFO, ":::EncryptAgent:::Creating Single instance:::");
		instance = createInstance();
		return instance;
	}

	/**
	 * Returns a reusable encrypt Cipher for a key token, with no IV argument, for the
	 * encrypt(Cipher, ...) overloads. Their output therefore carries no IV prefix, and it pairs
	 * with a cipher from getDecryptCipher for the same key token.
	 */
	public Cipher getEncryptCipher(String keyToken, String refreshToken) throws EARException {
		if (!AgentConfiguration.isStandAloneMode()) {
			if (refreshToken != null) {
				// AES/CBC/PKCS5Padding is the JCE transformation for AES in CBC mode with PKCS#5
				// padding, which pads the input to whole 16-byte blocks.
				return CipherHandler.generateCipher(keyToken, Cipher.ENCRYPT_MODE, refreshToken,
						"AES/CBC/PKCS5Padding");
			} else {
				LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
				throw new EARException("E000");
			}
		} else {
			LOGGER.log(Level.SEVERE, "KMSAgent:::EncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
			throw new EARException("E010_13");
		}
	}

	/**
	 * Same as the key-token version, except that the key is chosen by org id.
	 */
	public Cipher getEncryptCipher(long orgId, String refreshToken) throws EARException {
		if (!AgentConfiguration.isStandAloneMode()) {
			if (refreshToken != null) {
				return CipherHandler.generateCipher(orgId, Cipher.ENCRYPT_MODE, refreshToken,
						"AES/CBC/PKCS5Padding");
			} else {
				LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
				throw new EARException("E000");
			}
		} else {
			LOGGER.log(Level.SEVERE, "KMSAgent:::EncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
			throw new EARException("E010_13");
		}
	}

	/**
	 * Passes 0 as the operation where the encrypt getters pass Cipher.ENCRYPT_MODE. Otherwise the
	 * call matches getEncryptCipher, including the absent IV.
	 */
	public Cipher getDecryptCipher(String keyToken, String refreshToken) throws EARException {
		if (!AgentConfiguration.isStandAloneMode()) {
			if (refreshToken != null) {
				return CipherHandler.generateCipher(keyToken, 0, refreshToken,
						"AES/CBC/PKCS5Padding");
			} else {
				LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
				throw new EARException("E000");
			}
		} else {
			LOGGER.log(Level.SEVERE, "KMSAgent:::EncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
			throw new EARException("E010_13");
		}
	}

	/**
	 * Org-id counterpart of the key-token getDecryptCipher, with the same null-token and
	 * standalone checks.
	 */
	public Cipher getDecryptCipher(long orgId, String refreshToken) throws EARException {
		if (!AgentConfiguration.isStandAloneMode()) {
			if (refreshToken != null) {
				return CipherHandler.generateCipher(orgId, 0, refreshToken,
						"AES/CBC/PKCS5Padding");
			} else {
				LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
				throw new EARException("E000");
			}
		} else {
			LOGGER.log(Level.SEVERE, "KMSAgent:::EncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
			throw new EARException("E010_13");
		}
	}

	/**
	 * Picks one of four cipher setups by mode and flag. Outside standalone mode the refresh token
	 * is required and passed to CipherHandler; in standalone mode it is ignored and the overloads
	 * without a token are used. A null plainText throws NullPointerException at getBytes.
	 */
	public String encrypt(String keyToken, String plainText, String refreshToken, boolean isSearchable)
			throws EARException {
		if (!AgentConfiguration.isStandAloneMode()) {
			if (refreshToken == null) {
				LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
				throw new EARException("E000");
			}
			// No IV is generated or passed, so the result carries no IV prefix. decrypt must then
			// be called with isSearchable true to parse it.
			if (isSearchable) {
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypt request received for keyToken:::{0}",
						new Object[] { keyToken });
				Cipher cipher = null;
				cipher = CipherHandler.generateCipher(keyToken, Cipher.ENCRYPT_MODE, refreshToken,
						"AES/CBC/PKCS5Padding");
				byte[] encryptedBytes = null;
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Encryption::::");
				// The UTF-8 bytes of the text are encrypted in one call, and the length argument
				// covers the whole array. For example, "café" is 5 bytes, because é takes two.
				encryptedBytes = EncryptUtil.encryptBytes(cipher, plainText.getBytes(StandardCharsets.UTF_8),
						plainText.getBytes(StandardCharsets.UTF_8).length);
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypted Successfully:::Returning CipherText:::");
				return HexConverterUtil.BASE16_ENCODE(encryptedBytes);
			} else {
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypt request received:::{0}",
						new Object[] { keyToken });
				Cipher cipher = null;
				// A fresh IV is made for each call. decrypt slices cipherText at index 32, so it
				// expects this IV to hex-encode to exactly 32 characters, that is 16 bytes.
				byte[] ivBytes = RandomGenerator.getAESIV();
				cipher = CipherHandler.generateCipher(keyToken, Cipher.ENCRYPT_MODE, refreshToken, ivBytes,
						"AES/CBC/PKCS5Padding");
				byte[] encryptedBytes = null;
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Encryption::::");
				encryptedBytes = EncryptUtil.encryptBytes(cipher, plainText.getBytes(StandardCharsets.UTF_8),
						plainText.getBytes(StandardCharsets.UTF_8).length);
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypted Successfully:::Returning CipherText:::");
				// Example layout: a 16-byte IV gives 32 hex characters, and a 5-byte plaintext
				// padded to one 16-byte block gives 32 more. The result is 64 characters with the
				// IV first.
				return HexConverterUtil.BASE16_ENCODE(ivBytes) + HexConverterUtil.BASE16_ENCODE(encryptedBytes);
			}
		} else {
			// The standalone branches call the CipherHandler overloads that take no refresh token,
			// so a null refreshToken is accepted here.
			if (isSearchable) {
				LOGGER.log(Level.FINE, "KMSAgent:::EncryptAgent:::Encrypt request received:::{0}",
						new Object[] { keyToken });
				Cipher cipher = null;
				cipher = CipherHandler.generateCipher(keyToken, Cipher.ENCRYPT_MODE,
						"AES/CBC/PKCS5Padding");
				byte[] encryptedBytes = null;
				LOGGER.log(Level.FINE, "KMSAgent:::EncryptAgent:::Cipher obtained:::Performing Encryption::::");
				encryptedBytes = EncryptUtil.encryptBytes(cipher, plainText.getBytes(StandardCharsets.UTF_8),
						plainText.getBytes(StandardCharsets.UTF_8).length);
				LOGGER.log(Level.FINE, "KMSAgent:::EncryptAgent:::Encrypted Successfully:::Returning CipherText:::");
				return HexConverterUtil.BASE16_ENCODE(encryptedBytes);
			} else {
				LOGGER.log(Level.FINE, "KMSAgent:::EncryptAgent:::Encrypt request received:::{0}",
						new Object[] { keyToken });
				Cipher cipher = null;
				byte[] ivBytes = RandomGenerator.getAESIV();
				cipher = CipherHandler.generateCipher(keyToken, Cipher.ENCRYPT_MODE, ivBytes,
						"AES/CBC/PKCS5Padding");
				byte[] encryptedBytes = null;
				LOGGER.log(Level.FINE, "KMSAgent:::EncryptAgent:::Cipher obtained:::Performing Encryption::::");
				encryptedBytes = EncryptUtil.encryptBytes(cipher, plainText.getBytes(StandardCharsets.UTF_8),
						plainText.getBytes(StandardCharsets.UTF_8).length);
				LOGGER.log(Level.FINE, "KMSAgent:::EncryptAgent:::Encrypted Successfully:::Returning CipherText:::");
				return HexConverterUtil.BASE16_ENCODE(ivBytes) + HexConverterUtil.BASE16_ENCODE(encryptedBytes);
			}
		}
	}

	/**
	 * Org-id version of the four-argument encrypt, with the same searchable and IV-prefixed
	 * formats. It has no standalone branch and throws E010_13 in that mode.
	 */
	public String encrypt(long orgId, String plainText, String refreshToken, boolean isSearchable) throws EARException {
		if (!AgentConfiguration.isStandAloneMode()) {
			if (refreshToken == null) {
				LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
				throw new EARException("E000");
			}
			if (isSearchable) {
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypt request received for orgId:::{0}",
						new Object[] { orgId });
				Cipher cipher = null;
				cipher = CipherHandler.generateCipher(orgId, Cipher.ENCRYPT_MODE, refreshToken,
						"AES/CBC/PKCS5Padding");
				byte[] encryptedBytes = null;
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Encryption::::");
				encryptedBytes = EncryptUtil.encryptBytes(cipher, plainText.getBytes(StandardCharsets.UTF_8),
						plainText.getBytes(StandardCharsets.UTF_8).length);
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypted Successfully:::Returning CipherText:::");
				return HexConverterUtil.BASE16_ENCODE(encryptedBytes);
			} else {
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypt request received:::{0}", new Object[] { orgId });
				Cipher cipher = null;
				byte[] ivBytes = RandomGenerator.getAESIV();
				cipher = CipherHandler.generateCipher(orgId, Cipher.ENCRYPT_MODE, refreshToken, ivBytes,
						"AES/CBC/PKCS5Padding");
				byte[] encryptedBytes = null;
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Encryption::::");
				encryptedBytes = EncryptUtil.encryptBytes(cipher, plainText.getBytes(StandardCharsets.UTF_8),
						plainText.getBytes(StandardCharsets.UTF_8).length);
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypted Successfully:::Returning CipherText:::");
				return HexConverterUtil.BASE16_ENCODE(ivBytes) + HexConverterUtil.BASE16_ENCODE(encryptedBytes);
			}
		} else {
			LOGGER.log(Level.SEVERE, "KMSAgent:::EncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
			throw new EARException("E010_13");
		}
	}

	/**
	 * Locks on the cipher because a javax.crypto.Cipher holds internal state and is not safe for
	 * concurrent use, so threads sharing one cipher run here one at a time. The output is hex with
	 * no IV prefix.
	 */
	public String encrypt(Cipher encryptCipher, String plainText) throws EARException {
		synchronized (encryptCipher) {

			byte[] encryptedBytes = null;
			byte[] plainbytes = plainText.getBytes(StandardCharsets.UTF_8);
			encryptedBytes = EncryptUtil.encryptBytes(encryptCipher, plainbytes, plainbytes.length);
			return HexConverterUtil.BASE16_ENCODE(encryptedBytes);
		}
	}

	/**
	 * Byte-array variant: no hex or UTF-8 conversion, with the same lock on the shared cipher.
	 */
	public byte[] encrypt(Cipher encryptCipher, byte[] dataBytes) throws EARException {
		synchronized (encryptCipher) {
			byte[] encryptedBytes = null;
			encryptedBytes = EncryptUtil.encryptBytes(encryptCipher, dataBytes, dataBytes.length);
			return encryptedBytes;
		}
	}

	/**
	 * Puts an absolute expiry time in epoch milliseconds and the marker #expiry# in front of the
	 * text, then delegates to the four-argument encrypt. The time and marker are therefore
	 * encrypted together with the data.
	 */
	public String encrypt(String keyToken, String plainText, String refreshToken, boolean isSearchable, int expiry)
			throws EARException {
		if (!AgentConfiguration.isStandAloneMode()) {
			if (refreshToken == null) {
				LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
				throw new EARException("E000");
			}
			// The 1000L literal makes the product long arithmetic before expiry is applied:
			// 24*60*60 is 86,400, and times 1000L it is 86,400,000 ms per day. With expiry 2 and
			// now 5,000, expiryTime is 172,805,000. An expiry of 0 or below yields a time not
			// after now, which the checking decrypt then rejects with E001_24.
			long expiryTime = System.currentTimeMillis() + (24 * 60 * 60 * 1000L * expiry);

			// Example: plainText "abc" becomes "172805000#expiry#abc" before encryption.
			plainText = (expiryTime + "#expiry#") + plainText;
			LOGGER.log(Level.INFO, ":::EncryptAgent:::Encrypt request received for keyToken:::{0}:::with expiry::::{1}",
					new Object[] { keyToken, expiry });
			return encrypt(keyToken, plainText, refreshToken, isSearchable);
		} else {
			LOGGER.log(Level.SEVERE, "KMSAgent:::EncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
			throw new EARException("E010_13");
		}
	}

	/**
	 * Org-id form of the expiry encrypt. It uses the same prefix format and delegates to the
	 * org-id encrypt.
	 */
	public String encrypt(long orgId, String plainText, String refreshToken, boolean isSearchable, int expiry)
			throws EARException {
		if (!AgentConfiguration.isStandAloneMode()) {
			if (refreshToken == null) {
				LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
				throw new EARException("E000");
			}
			long expiryTime = System.currentTimeMillis() + (24 * 60 * 60 * 1000L * expiry);

			plainText = (expiryTime + "#expiry#") + plainText;
			LOGGER.log(Level.INFO, ":::EncryptAgent:::Encrypt request received for orgId:::{0}:::with expiry::::{1}",
					new Object[] { orgId, expiry });
			return encrypt(orgId, plainText, refreshToken, isSearchable);
		} else {
			LOGGER.log(Level.SEVERE, "KMSAgent:::EncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
			throw new EARException("E010_13");
		}
	}

	/**
	 * Reverses the four-argument keyToken encrypt. isSearchable must match the flag used when
	 * encrypting, because it decides whether the first 32 hex characters are read as the IV.
	 * Standalone mode uses the token-less CipherHandler overloads, as encrypt does.
	 */
	public String decrypt(String keyToken, String cipherText, String refreshToken, boolean isSearchable)
			throws EARException {
		if (!AgentConfiguration.isStandAloneMode()) {
			if (refreshToken == null) {
				LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
				throw new EARException("E000");
			}
			Cipher cipher = null;
			byte[] decryptedBytes = null;
			if (isSearchable) {
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypt request received for keyToken:::{0}",
						new Object[] { keyToken });
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Generating Cipher for Decrypt Request:::");
				// Passes 0 as the operation, unlike Cipher.ENCRYPT_MODE on the encrypt side. The
				// same EncryptUtil.encryptBytes helper then runs the cipher over the decoded
				// bytes.
				cipher = CipherHandler.generateCipher(keyToken, 0, refreshToken,
						"AES/CBC/PKCS5Padding");
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
				decryptedBytes = EncryptUtil.encryptBytes(cipher, HexConverterUtil.BASE16_DECODE(cipherText),
						HexConverterUtil.BASE16_DECODE(cipherText).length);
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
				// The decrypted bytes are read as UTF-8, mirroring the getBytes(UTF_8) call on the
				// encrypt side.
				return new String(decryptedBytes, StandardCharsets.UTF_8);
			} else {
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypt request received:::{0}", new Object[] { keyToken });
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Generating Cipher for Decrypt Request:::");
				// The first 32 hex characters decode to the 16-byte IV, and everything from index
				// 32 on is the ciphertext. Text shorter than 32 characters makes substring throw
				// StringIndexOutOfBoundsException.
				cipher = CipherHandler.generateCipher(keyToken, 0, refreshToken,
						HexConverterUtil.BASE16_DECODE(cipherText.substring(0, 32)),
						"AES/CBC/PKCS5Padding");
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
				decryptedBytes = EncryptUtil.encryptBytes(cipher, HexConverterUtil.BASE16_DECODE(cipherText.substring(32)),
						HexConverterUtil.BASE16_DECODE(cipherText.substring(32)).length);
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
				return new String(decryptedBytes, StandardCharsets.UTF_8);
			}
		} else {
			if (isSearchable) {
				LOGGER.log(Level.FINE, "KMSAgent:::EncryptAgent:::Decrypt request received:::{0}",
						new Object[] { keyToken });
				LOGGER.log(Level.FINE, "KMSAgent:::EncryptAgent:::Generating Cipher for Decrypt Request:::");
				Cipher cipher = null;
				cipher = CipherHandler.generateCipher(keyToken, 0,
						"AES/CBC/PKCS5Padding");
				byte[] decryptedBytes = null;
				LOGGER.log(Level.FINE, "KMSAgent:::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
				decryptedBytes = EncryptUtil.encryptBytes(cipher, HexConverterUtil.BASE16_DECODE(cipherText),
						HexConverterUtil.BASE16_DECODE(cipherText).length);
				LOGGER.log(Level.FINE, "KMSAgent:::EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
				return new String(decryptedBytes, StandardCharsets.UTF_8);
			} else {
				LOGGER.log(Level.FINE, "KMSAgent:::EncryptAgent:::Decrypt request received:::{0}",
						new Object[] { keyToken });
				LOGGER.log(Level.FINE, ":KMSAgent::EncryptAgent:::Generating Cipher for Decrypt Request:::");
				Cipher cipher = CipherHandler.generateCipher(keyToken, 0,
						HexConverterUtil.BASE16_DECODE(cipherText.substring(0, 32)),
						"AES/CBC/PKCS5Padding");
				byte[] decryptedBytes = null;
				LOGGER.log(Level.FINE, "KMSAgent:::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
				decryptedBytes = EncryptUtil.encryptBytes(cipher, HexConverterUtil.BASE16_DECODE(cipherText.substring(32)),
						HexConverterUtil.BASE16_DECODE(cipherText.substring(32)).length);
				LOGGER.log(Level.FINE, "KMSAgent:::EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
				return new String(decryptedBytes, StandardCharsets.UTF_8);
			}
		}
	}

	/**
	 * Org-id decrypt with the same searchable and IV-split formats. It has no standalone path.
	 */
	public String decrypt(long orgId, String cipherText, String refreshToken, boolean isSearchable) throws EARException {
		if (!AgentConfiguration.isStandAloneMode()) {
			if (refreshToken == null) {
				LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
				throw new EARException("E000");
			}
			Cipher cipher = null;
			byte[] decryptedBytes = null;
			if (isSearchable) {
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypt request received for orgId:::{0}",
						new Object[] { orgId });
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Generating Cipher for Decrypt Request:::");
				cipher = CipherHandler.generateCipher(orgId, 0, refreshToken,
						"AES/CBC/PKCS5Padding");
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
				decryptedBytes = EncryptUtil.encryptBytes(cipher, HexConverterUtil.BASE16_DECODE(cipherText),
						HexConverterUtil.BASE16_DECODE(cipherText).length);
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
				return new String(decryptedBytes, StandardCharsets.UTF_8);
			} else {
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypt request received:::{0}", new Object[] { orgId });
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Generating Cipher for Decrypt Request:::");
				cipher = CipherHandler.generateCipher(orgId, 0, refreshToken,
						HexConverterUtil.BASE16_DECODE(cipherText.substring(0, 32)),
						"AES/CBC/PKCS5Padding");
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
				decryptedBytes = EncryptUtil.encryptBytes(cipher, HexConverterUtil.BASE16_DECODE(cipherText.substring(32)),
						HexConverterUtil.BASE16_DECODE(cipherText.substring(32)).length);
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
				return new String(decryptedBytes, StandardCharsets.UTF_8);
			}
		} else {
			LOGGER.log(Level.SEVERE, "KMSAgent:::EncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
			throw new EARException("E010_13");
		}
	}

	/**
	 * Pairs with encrypt(Cipher, String). It decodes the whole hex string, with no IV to strip,
	 * under a lock on the shared cipher.
	 */
	public String decrypt(Cipher decryptCipher, String cipherText) throws EARException {
		synchronized (decryptCipher) {
			byte[] decryptedBytes = null;
			byte[] cipherbytes = HexConverterUtil.BASE16_DECODE(cipherText);
			decryptedBytes = EncryptUtil.encryptBytes(decryptCipher, cipherbytes, cipherbytes.length);
			return new String(decryptedBytes, StandardCharsets.UTF_8);
		}
	}

	/**
	 * Byte variant of the cipher-based decrypt. The input must be raw ciphertext bytes, not hex.
	 */
	public byte[] decrypt(Cipher decryptCipher, byte[] cipherDataBytes) throws EARException {
		synchronized (decryptCipher) {
			byte[] decryptedBytes = null;
			decryptedBytes = EncryptUtil.encryptBytes(decryptCipher, cipherDataBytes, cipherDataBytes.length);
			return decryptedBytes;
		}
	}

	/**
	 * Decrypts, then handles the expiry prefix written by the expiry-taking encrypt. With
	 * checkExpiry the prefix is required: a missing marker gives E001_26, and a time not later
	 * than now gives E001_24. Without checkExpiry a well-formed prefix is stripped if present;
	 * otherwise the text is returned as is, so data encrypted without expiry still reads back.
	 */
	public String decrypt(String keyToken, String cipherText, String refreshToken, boolean isSearchable,
			boolean checkExpiry) throws EARException {
		if (!AgentConfiguration.isStandAloneMode()) {
			if (refreshToken == null) {
				LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
				throw new EARException("E000");
			}
			String decryptedData = decrypt(keyToken, cipherText, refreshToken, isSearchable);
			if (checkExpiry) {
				if (decryptedData.contains("#expiry#")) {
					// The text before the first marker must parse as a long; otherwise
					// Long.parseLong throws NumberFormatException.
					String expirytime = decryptedData.split("#expiry#")[0];
					if (System.currentTimeMillis() < Long.parseLong(expirytime)) {
						// Splitting on a digit followed by the marker, limited to two parts, keeps
						// any later marker inside the data. Example: "172805000#expiry#a#expiry#b"
						// splits at "0#expiry#" into "17280500" and "a#expiry#b", and the second
						// part is returned.
						return decryptedData.split("\\d#expiry#", 2)[1];
					} else {
						LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Encrypted Data validity Expired:::");
						throw new EARException("E001_24");
					}
				} else {
					LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Encrypted data has no expiry time prefix:::");
					throw new EARException("E001_26");
				}
			} else {
				// The (?s) flag lets . match line breaks, so multi-line data after the prefix
				// still matches. The whole string must begin with one or more digits followed by
				// the marker.
				if (decryptedData.matches("(?s)\\d+#expiry#.*")) {
					return decryptedData.split("\\d#expiry#", 2)[1];
				} else {
					return decryptedData;
				}
			}
		} else {
			LOGGER.log(Level.SEVERE, "KMSAgent:::EncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
			throw new EARException("E010_13");
		}
	}

	/**
	 * Org-id form of the expiry-aware decrypt, with the same error codes and prefix handling.
	 */
	public String decrypt(long orgId, String cipherText, String refreshToken, boolean isSearchable, boolean checkExpiry)
			throws EARException {
		if (!AgentConfiguration.isStandAloneMode()) {
			if (refreshToken == null) {
				LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
				throw new EARException("E000");
			}
			String decryptedData = decrypt(orgId, cipherText, refreshToken, isSearchable);
			if (checkExpiry) {
				if (decryptedData.contains("#expiry#")) {
					String expirytime = decryptedData.split("#expiry#")[0];
					if (System.currentTimeMillis() < Long.parseLong(expirytime)) {
						return decryptedData.split("\\d#expiry#", 2)[1];
					} else {
						LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Encrypted Data validity Expired for orgId Decrypt:::");
						throw new EARException("E001_24");
					}
				} else {
					LOGGER.log(Level.SEVERE,
							":::EncryptAgent:::Encrypted data has no expiry time prefix for orgId Decrypt:::");
					throw new EARException("E001_26");
				}

			} else {
				if (decryptedData.matches("(?s)\\d+#expiry#.*")) {
					return decryptedData.split("\\d#expiry#", 2)[1];
				} else {
					return decryptedData;
				}
			}
		} else {
			LOGGER.log(Level.SEVERE, "KMSAgent:::EncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
			throw new EARException("E010_13");
		}
	}

	/**
	 * Only values of 4 or more are stored. A value of 3 or below raises E004_3 and keeps the
	 * previous setting.
	 */
	public static void setHashRounds(int rounds) throws EARException {
		if (rounds > 3) {
			AgentConfiguration.setBCryptHashRounds(rounds);
			LOGGER.log(Level.INFO, ":::EncryptAgent:::Hash Rounds Set:::" + rounds);
		} else {
			LOGGER.log(Level.SEVERE,
					":::EncryptAgent:::Weak BCrypt Hashing:::Hash Rounds is less than 4:::" + rounds);
			throw new EARException("E004_3");
		}
	}

	/**
	 * jBCrypt's gensalt treats the configured value as a base-2 logarithm of the work, so each
	 * increment doubles hashing time. The salt is random, so hashing the same text twice gives
	 * different strings.
	 */
	public static String getHash(String plaintext) {
		return BCrypt.hashpw(plaintext, BCrypt.gensalt(AgentConfiguration.getBCrpytHashRounds()));
	}

	/**
	 * checkpw reads the salt and cost from the stored hash itself. Hashes made under an earlier
	 * round setting therefore still verify after setHashRounds changes it.
	 */
	public static boolean verifyHash(String plaintext, String hashed) {
		return BCrypt.checkpw(plaintext, hashed);
	}

	/**
	 * Delegates to KeyUtil.getKey after the null-token and standalone checks, passing operation
	 * through unchanged.
	 */
	public JSONObject getAESKey(String keyToken, int operation, String refreshToken)
			throws EARException, JSONException {
		if (!AgentConfiguration.isStandAloneMode()) {
			if (refreshToken == null) {
				LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
				throw new EARException("E000");
			}
			return KeyUtil.getKey(keyToken, operation, refreshToken);
		} else {
			LOGGER.log(Level.SEVERE, "KMSAgent:::EncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
			throw new EARException("E010_13");
		}
	}

	/**
	 * Delegates to KeyUtil.isKeyTokenPresent after the same null-token and standalone checks.
	 */
	public boolean isKeyTokenValid(String keyToken, String refreshToken) throws JSONException, EARException {
		if (!AgentConfiguration.isStandAloneMode()) {
			if (refreshToken == null) {
				LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
				throw new EARException("E000");
			}
			return KeyUtil.isKeyTokenPresent(keyToken, refreshToken);
		} else {
			LOGGER.log(Level.SEVERE, "KMSAgent:::EncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
			throw new EARException("E010_13");
		}
	}

	/**
	 * Encrypts with a key token owned by the named service, using the common refresh token from
	 * AgentConfiguration instead of a caller-supplied one. That token is not null-checked here.
	 * The output formats match the four-argument encrypt: bare hex when searchable, IV hex plus
	 * ciphertext hex otherwise.
	 */
	public String encryptWithCommonKey(String keyToken, String keyOwnerIAMServiceName, String plainText,
			boolean isSearchable) throws EARException {
		if (!AgentConfiguration.isStandAloneMode()) {
			String refreshToken = AgentConfiguration.getKMSCommonRefreshToken();
			if (isSearchable) {
				LOGGER.log(Level.FINE, ":::EncryptAgent Common:::Encrypt request received:::{0}", new Object[] { keyToken });
				Cipher cipher = null;
				// The searchable path passes null explicitly as the IV.
				cipher = CipherHandler.generateCommonKeyCipher(keyToken, keyOwnerIAMServiceName, Cipher.ENCRYPT_MODE, refreshToken,
						null, "AES/CBC/PKCS5Padding");
				byte[] encryptedBytes = null;
				LOGGER.log(Level.FINE, ":::EncryptAgent Common:::Cipher obtained:::Performing Encryption::::");
				encryptedBytes = EncryptUtil.encryptBytes(cipher, plainText.getBytes(StandardCharsets.UTF_8),
						plainText.getBytes(StandardCharsets.UTF_8).length);
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypted Successfully:::Returning CipherText:::");
				return HexConverterUtil.BASE16_ENCODE(encryptedBytes);
			} else {
				LOGGER.log(Level.FINE, ":::EncryptAgent Common:::Encrypt request received:::{0}", new Object[] { keyToken });
				Cipher cipher = null;
				byte[] ivBytes = RandomGenerator.getAESIV();
				cipher = CipherHandler.generateCommonKeyCipher(keyToken, keyOwnerIAMServiceName, Cipher.ENCRYPT_MODE, refreshToken, ivBytes,
						"AES/CBC/PKCS5Padding");
				byte[] encryptedBytes = null;
				LOGGER.log(Level.FINE, ":::EncryptAgent Common:::Cipher obtained:::Performing Encryption::::");
				encryptedBytes = EncryptUtil.encryptBytes(cipher, plainText.getBytes(StandardCharsets.UTF_8),
						plainText.getBytes(StandardCharsets.UTF_8).length);
				LOGGER.log(Level.FINE, ":::EncryptAgent Common:::Encrypted Successfully:::Returning CipherText:::");
				return HexConverterUtil.BASE16_ENCODE(ivBytes) + HexConverterUtil.BASE16_ENCODE(encryptedBytes);
			}
		} else {
			LOGGER.log(Level.SEVERE, "KMSAgent:::EncryptAgent Common:::UnSupported API for StandAlone KMSAgent:::");
			throw new EARException("E010_13");
		}
	}

	/**
	 * Counterpart of encryptWithCommonKey. The isSearchable flag, key token and service name must
	 * match those used for encryption, and the same 32-character IV split applies in
	 * non-searchable mode.
	 */
	public String decryptWithCommonKey(String keyToken, String keyOwnerIAMServiceName, String cipherText,
			boolean isSearchable) throws EARException {
		if (!AgentConfiguration.isStandAloneMode()) {
			String refreshToken = AgentConfiguration.getKMSCommonRefreshToken();
			if (isSearchable) {
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypt request received:::{0}", new Object[] { keyToken });
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Generating Cipher for Decrypt Request:::");
				Cipher cipher = null;
				cipher = CipherHandler.generateCommonKeyCipher(keyToken, keyOwnerIAMServiceName, 0, refreshToken, null,
						"AES/CBC/PKCS5Padding");
				byte[] decryptedBytes = null;
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
				decryptedBytes = EncryptUtil.encryptBytes(cipher, HexConverterUtil.BASE16_DECODE(cipherText),
						HexConverterUtil.BASE16_DECODE(cipherText).length);
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
				return new String(decryptedBytes, StandardCharsets.UTF_8);
			} else {
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypt request received:::{0}", new Object[] { keyToken });
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Generating Cipher for Decrypt Request:::");
				Cipher cipher = CipherHandler.generateCommonKeyCipher(keyToken, keyOwnerIAMServiceName, 0, refreshToken,
						HexConverterUtil.BASE16_DECODE(cipherText.substring(0, 32)), "AES/CBC/PKCS5Padding");
				byte[] decryptedBytes = null;
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
				decryptedBytes = EncryptUtil.encryptBytes(cipher, HexConverterUtil.BASE16_DECODE(cipherText.substring(32)),
						HexConverterUtil.BASE16_DECODE(cipherText.substring(32)).length);
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
				return new String(decryptedBytes, StandardCharsets.UTF_8);
			}
		} else {
			LOGGER.log(Level.SEVERE, "KMSAgent:::EncryptAgent Common:::UnSupported API for StandAlone KMSAgent:::");
			throw new EARException("E010_13");
		}
	}
	
	/**
	 * Writes an older layout: hex of AgentConstants.IV_PREFIX, then hex of the IV, then the
	 * ciphertext hex.
	 */
	@Deprecated
	public String encrypt(String keyToken, String plainText, String refreshToken) throws EARException {
		if (!AgentConfiguration.isStandAloneMode()) {
			if (refreshToken == null) {
				LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
				throw new EARException("E000");
			}
			LOGGER.log(Level.INFO, ":::EncryptAgent:::Encrypt request received for keyToken:::{0}",
					new Object[] { keyToken });
			LOGGER.log(Level.FINE, ":::EncryptAgent:::Generating Cipher For Encrypt Request:::");
			Cipher cipher = null;
			byte[] ivBytes = RandomGenerator.getAESIV();
			cipher = CipherHandler.generateCipher(keyToken, Cipher.ENCRYPT_MODE, refreshToken, ivBytes,
					"AES/CBC/PKCS5Padding");
			byte[] encryptedBytes = null;
			LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Encryption::::");
			encryptedBytes = EncryptUtil.encryptBytes(cipher, plainText.getBytes(StandardCharsets.UTF_8),
					plainText.getBytes(StandardCharsets.UTF_8).length);
			LOGGER.log(Level.INFO, ":::EncryptAgent:::Encrypted Successfully:::Returning CipherText:::");
			// The deprecated decrypt compares the first 16 hex characters with this prefix and
			// reads the IV from characters 16 to 48. The layout therefore relies on the prefix
			// encoding to 16 characters and the IV to 32.
			return HexConverterUtil.BASE16_ENCODE(AgentConstants.IV_PREFIX) + HexConverterUtil.BASE16_ENCODE(ivBytes)
					+ HexConverterUtil.BASE16_ENCODE(encryptedBytes);

		} else {
			LOGGER.log(Level.SEVERE, "KMSAgent:::EncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
			throw new EARException("E010_13");
		}
	}

	/**
	 * Accepts two formats. Text starting with the hex IV prefix is split into the IV at 16..48 and
	 * the ciphertext from 48, then decrypted as AES/CBC/PKCS5Padding. Any other text is decrypted
	 * whole as AES/CTR/NoPadding with no IV passed. Input shorter than 16 characters makes the
	 * first substring throw.
	 */
	@Deprecated
	public String decrypt(String keyToken, String cipherText, String refreshToken) throws EARException {
		if (!AgentConfiguration.isStandAloneMode()) {
			if (refreshToken == null) {
				LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
				throw new EARException("E000");
			}
			LOGGER.log(Level.INFO, ":::EncryptAgent:::Decrypt request received for keyToken:::{0}",
					new Object[] { keyToken });
			LOGGER.log(Level.FINE, ":::EncryptAgent:::Generating Cipher for Decrypt Request:::");
			Cipher cipher = null;
			if (cipherText.substring(0, 16).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.IV_PREFIX))) {
				cipher = CipherHandler.generateCipher(keyToken, 0, refreshToken,
						HexConverterUtil.BASE16_DECODE(cipherText.substring(16, 48)),
						"AES/CBC/PKCS5Padding");
				byte[] decryptedBytes = null;
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
				decryptedBytes = EncryptUtil.encryptBytes(cipher,
						HexConverterUtil.BASE16_DECODE(cipherText.substring(48)),
						HexConverterUtil.BASE16_DECODE(cipherText.substring(48)).length);
				LOGGER.log(Level.INFO, ":::EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
				return new String(decryptedBytes, StandardCharsets.UTF_8);
			} else {
				cipher = CipherHandler.generateCipher(keyToken, 0, refreshToken,
						"AES/CTR/NoPadding");
				byte[] decryptedBytes = null;
				LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
				decryptedBytes = EncryptUtil.encryptBytes(cipher, HexConverterUtil.BASE16_DECODE(cipherText),
						HexConverterUtil.BASE16_DECODE(cipherText).length);
				LOGGER.log(Level.INFO, ":::EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
				return new String(decryptedBytes, StandardCharsets.UTF_8);

			}
		} else {
			LOGGER.log(Level.SEVERE, "KMSAgent:::EncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
			throw new EARException("E010_13");
		}
	}

	// EAR - CSK MODE

	public String encrypt(String encryptionKey, String plainText) throws EARException {
		// Raw-key mode: the caller supplies a Base64 AES key instead of a key token, and neither a
		// refresh token nor standalone mode is consulted. The output layout matches non-searchable
		// encrypt: 32 hex characters of IV, then the ciphertext hex.
		LOGGER.log(Level.FINE, "EncryptAgent:::Encrypt request received:::");
		Cipher cipher = null;
		byte[] ivBytes = RandomGenerator.getAESIV();
		// Invalid Base64 text makes the decoder throw IllegalArgumentException before the length
		// check. Example: a 44-character string ending in one '=' decodes to 32 bytes and passes.
		byte[] keyBytes = Base64.getDecoder().decode(encryptionKey);
		// Only 32-byte (256-bit) keys are accepted. 16- and 24-byte AES keys are refused with
		// E011_1.
		if (keyBytes.length == 32) {
			cipher = CipherHandler.generateCipher(keyBytes, ivBytes, Cipher.ENCRYPT_MODE, "AES/CBC/PKCS5Padding");
			byte[] encryptedBytes = null;
			LOGGER.log(Level.FINE, "EncryptAgent:::Cipher obtained:::Performing Encryption::::");
			encryptedBytes = EncryptUtil.encryptBytes(cipher, plainText.getBytes(StandardCharsets.UTF_8),
					plainText.getBytes(StandardCharsets.UTF_8).length);
			LOGGER.log(Level.FINE, "EncryptAgent:::Encrypted Successfully:::Returning CipherText:::");
			return HexConverterUtil.BASE16_ENCODE(ivBytes) + HexConverterUtil.BASE16_ENCODE(encryptedBytes);
		} else {
			LOGGER.log(Level.SEVERE, "EncryptAgent:::CSK:::Invalid Key Given:::Key Size is not 256 Bits [32 Bytes]:::");
			throw new EARException("E011_1");
		}
	}

	/**
	 * Inverse of the raw-key encrypt. It decodes the same Base64 key, takes the first 32 hex
	 * characters as the IV and the rest as ciphertext. In these raw-key overloads the IV comes
	 * before the mode in the CipherHandler argument list, unlike the key-token overloads.
	 */
	public String decrypt(String decryptionKey, String cipherText) throws EARException {
		LOGGER.log(Level.FINE, "EncryptAgent:::Decrypt request received:::");
		byte[] keyBytes = Base64.getDecoder().decode(decryptionKey);
		if (keyBytes.length == 32) {
			Cipher cipher = CipherHandler.generateCipher(keyBytes, HexConverterUtil.BASE16_DECODE(cipherText.substring(0, 32)),
					0, "AES/CBC/PKCS5Padding");
			LOGGER.log(Level.FINE, "EncryptAgent:::Generating Cipher for Decrypt Request:::");
			byte[] decryptedBytes = null;
			LOGGER.log(Level.FINE, "EncryptAgent:::Cipher obtained:::Performing Decryption::::");
			decryptedBytes = EncryptUtil.encryptBytes(cipher, HexConverterUtil.BASE16_DECODE(cipherText.substring(32)),
					HexConverterUtil.BASE16_DECODE(cipherText.substring(32)).length);
			LOGGER.log(Level.FINE, "EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
			return new String(decryptedBytes, StandardCharsets.UTF_8);
		} else {
			LOGGER.log(Level.SEVERE, "EncryptAgent:::CSK:::Invalid Key Given:::Key Size is not 256 Bits [32 Bytes]:::");
			throw new EARException("E011_1");
		}
	}
}
