/*
 * Encrypts and decrypts strings with AES/CBC/PKCS5Padding and returns the results as hex text. In
 * searchable mode no IV is generated here, so the ciphertext is just the hex of the encrypted
 * bytes. Otherwise a fresh IV is generated and its hex is placed in front, so decrypt must be
 * called with the same isSearchable value that was used to encrypt. The expiry overloads put a
 * millisecond deadline and the marker "#expiry#" in front of the plaintext, then hand off to the
 * basic encrypt. The five-argument decrypt calls the basic decrypt first, then checks that prefix
 * or strips it.
 */
package com.zoho.ear.encryptagent;

import com.zoho.ear.common.util.CipherHandler;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EncryptUtil;
import com.zoho.ear.common.util.HexConverterUtil;
import com.zoho.ear.common.util.RandomGenerator;

import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

public class OnPremise extends EncryptAgent{
	
	//------------ VARIABLE DECLARATION --------------- // 
	
	static final Logger LOGGER = Logger.getLogger(OnPremise.class.getName());
	
	//------------ METHOD DEFINITION --------------- //
	
	@Override
	public String encrypt(String keyToken, String plainText, String refreshToken,boolean isSearchable) throws EARException {

		// Null and empty input both fail with AED03, and this check runs before getBytes can be
		// reached with a null.
		if(plainText == null || plainText.isEmpty()) {
				
			LOGGER.log(Level.SEVERE,":::EncryptAgent:::Plain text given is NULL/Empty String:::{0}",plainText);
			throw new EARException(EARException.EARErrorCode.AED03);
		}
		
		if(isSearchable) {
		
			LOGGER.log(Level.FINE, "KMSAgent:::EncryptAgent:::Encrypt request received:::{0}",new Object[] { keyToken });
			
			// No IV is passed, so the result carries no IV prefix, and the searchable decrypt
			// branch reads the whole string as encrypted bytes.
			Cipher cipher = CipherHandler.generateCipher(keyToken, Cipher.ENCRYPT_MODE, "AES/CBC/PKCS5Padding");
			
			LOGGER.log(Level.FINE, "KMSAgent:::EncryptAgent:::Cipher obtained:::"
					+ "Performing Encryption::::");
			
			byte[] encryptedBytes = EncryptUtil.encryptBytes(cipher, plainText.getBytes(StandardCharsets.UTF_8), plainText.getBytes(StandardCharsets.UTF_8).length);
			
			LOGGER.log(Level.FINE, "KMSAgent:::EncryptAgent:::Encrypted Successfully:::"
					+ "Returning CipherText:::");
								
			return HexConverterUtil.BASE16_ENCODE(encryptedBytes);
		}
		else {
		
			LOGGER.log(Level.FINE, "KMSAgent:::EncryptAgent:::Encrypt request received:::{0}",new Object[] { keyToken });
			
			// A new IV is made on each call, and its hex form becomes the first 32 characters of
			// the result, which decrypt slices off.
			byte[] ivBytes=RandomGenerator.getAESIV();
			
			Cipher cipher = CipherHandler.generateCipher(keyToken, Cipher.ENCRYPT_MODE, ivBytes, "AES/CBC/PKCS5Padding");
			
			LOGGER.log(Level.FINE, "KMSAgent:::EncryptAgent:::Cipher obtained:::"
					+ "Performing Encryption::::");
			
			byte[] encryptedBytes = EncryptUtil.encryptBytes(cipher, plainText.getBytes(StandardCharsets.UTF_8), plainText.getBytes(StandardCharsets.UTF_8).length);
			
			LOGGER.log(Level.FINE, "KMSAgent:::EncryptAgent:::Encrypted Successfully:::"
					+ "Returning CipherText:::");
								
			// Example: a 16-byte IV gives 32 hex characters, and a 5-byte plaintext padded by
			// PKCS5 to one 16-byte block gives 32 more, for 64 characters in all.
			return HexConverterUtil.BASE16_ENCODE(ivBytes)+HexConverterUtil.BASE16_ENCODE(encryptedBytes);
		    
		}
		
	}

	@Override
	public String encrypt(String keyToken, String plainText, String refreshToken,boolean isSearchable, int expiry) throws EARException  {
		if(plainText == null || plainText.isEmpty()) {
			
			LOGGER.log(Level.SEVERE,":::EncryptAgent:::Plain text given is NULL/Empty String:::{0}",plainText);
			
			throw new EARException(EARException.EARErrorCode.AED03);
			
		}
		
		// expiry is given in days
		long expiryTime = System.currentTimeMillis() + (86400000L * expiry);
		
		// The deadline is now plus expiry times 86400000, the number of milliseconds in a day,
		// computed as a long so it cannot overflow an int; expiry 2 adds 172800000. Zero or
		// negative days give a deadline that a checked decrypt already treats as past.
		plainText = expiryTime + "#expiry#" + plainText;
		
		LOGGER.log(Level.INFO,"KMSAgent:::EncryptAgent:::Encrypt request received for keyToken:::{0}:::with expiry::::{1}",new Object[] {keyToken,expiry});
		
		return encrypt(keyToken, plainText, refreshToken, isSearchable);

	}

	@Override
	public String encrypt(String keyToken, String plainText, String refreshToken,boolean isSearchable, long expiryInMilliseconds) throws EARException {
		if(plainText == null || plainText.isEmpty()) {

			LOGGER.log(Level.SEVERE,":::EncryptAgent:::Plain text given is NULL/Empty String:::{0}",plainText);
			
			throw new EARException(EARException.EARErrorCode.AED03);
			
		}
		
		// The minimum is one minute: 60000 passes, and 59999 fails with AKM14.
		if(expiryInMilliseconds < 60000L) {

			LOGGER.log(Level.SEVERE,":::EncryptAgent:::Expiry time should be greater than 1 minute");
			
			throw new EARException(EARException.EARErrorCode.AKM14);
			
		}
		
		
		long expiryTime = System.currentTimeMillis() + expiryInMilliseconds;
		
		plainText = expiryTime + "#expiry#" + plainText;
		
		LOGGER.log(Level.INFO,"KMSAgent:::EncryptAgent:::Encrypt request received for keyToken:::{0}:::with expiry::::{1}",new Object[] {keyToken,expiryInMilliseconds});
		
		return encrypt(keyToken, plainText, refreshToken, isSearchable);

	}

	@Override
	public String decrypt(String keyToken, String cipherText,String refreshToken,boolean isSearchable) throws EARException {

        if(isSearchable) {
		
        	LOGGER.log(Level.FINE, "KMSAgent:::EncryptAgent:::Decrypt request received:::{0}",new Object[] { keyToken });
			
			LOGGER.log(Level.FINE, "KMSAgent:::EncryptAgent:::Generating Cipher for Decrypt Request:::");
			
			// mode 0 selects decryption in CipherHandler
			Cipher cipher = CipherHandler.generateCipher(keyToken, 0, "AES/CBC/PKCS5Padding");
			
			byte[] decryptedBytes = null;
			
			LOGGER.log(Level.FINE, "KMSAgent:::EncryptAgent:::Cipher obtained:::"
					+ "Performing Decryption::::");
			
			
			// encryptBytes runs the cipher in the mode it was built with, so here it decrypts the
			// whole hex-decoded string.
			decryptedBytes= EncryptUtil.encryptBytes(cipher, HexConverterUtil.BASE16_DECODE(cipherText),HexConverterUtil.BASE16_DECODE(cipherText).length);
			
			
			LOGGER.log(Level.FINE, "KMSAgent:::EncryptAgent:::Decrypted Successfully:::"
					+ "Returning PlainText::::");
			
			return new String(decryptedBytes, StandardCharsets.UTF_8);
        
        
        }
        else {
        
		
		// the first 32 hex characters hold the IV
		if(cipherText.length() > 32){
			
			LOGGER.log(Level.FINE, "KMSAgent:::EncryptAgent:::Decrypt request received:::{0}",new Object[] { keyToken });
			
			LOGGER.log(Level.FINE, ":KMSAgent::EncryptAgent:::Generating Cipher for Decrypt Request:::");
			
			// The IV is decoded from the 32-character prefix, and everything from index 32 on is
			// the encrypted data.
			Cipher cipher = CipherHandler.generateCipher(keyToken, 0, HexConverterUtil.BASE16_DECODE(cipherText.substring(0,32)), "AES/CBC/PKCS5Padding");
			
			byte[] decryptedBytes = null;
			
			LOGGER.log(Level.FINE, "KMSAgent:::EncryptAgent:::Cipher obtained:::"
					+ "Performing Decryption::::");
			
			
			decryptedBytes= EncryptUtil.encryptBytes(cipher, HexConverterUtil.BASE16_DECODE(cipherText.substring(32)),HexConverterUtil.BASE16_DECODE(cipherText.substring(32)).length);
			
			
			LOGGER.log(Level.FINE, "KMSAgent:::EncryptAgent:::Decrypted Successfully:::"
					+ "Returning PlainText::::");
			
			return new String(decryptedBytes, StandardCharsets.UTF_8);
			
			
		}
		
		else{
				
				// A string of 32 or fewer characters cannot hold both an IV and data, so it fails
				// with AED04.
				LOGGER.log(Level.SEVERE, ":::EncryptAgent:::CipherText doesnot contain IV:::");
				throw new EARException(EARException.EARErrorCode.AED04);
				
			}
			
		}

	}

	@Override
	public String decrypt(String keyToken, String cipherText, String refreshToken, boolean isSearchable, boolean checkExpiry) throws EARException {
		String decryptedData = decrypt(keyToken, cipherText, refreshToken, isSearchable);
		if(checkExpiry) {
			// When checkExpiry is set, a missing marker is an error (AKM13) rather than being
			// passed through.
			if(decryptedData.contains("#expiry#")) {
				String expirytime = decryptedData.split("#expiry#")[0];
				// The deadline is exclusive, so decrypting at or after it fails with AKM12.
				// Splitting on a digit plus the marker with limit 2 keeps only the text after the
				// first marker; for example, "5000#expiry#a#expiry#b" yields "a#expiry#b".
				if(System.currentTimeMillis() < Long.parseLong(expirytime)) {
					return decryptedData.split("\\d#expiry#", 2)[1];
				}
				else {
					LOGGER.log(Level.SEVERE,":::EncryptAgent:::Encrypted Data validity Expired:::");
					throw new EARException(EARException.EARErrorCode.AKM12);
				}
			}
			else {
				LOGGER.log(Level.SEVERE,":::EncryptAgent:::Encrypted data has no expiry time prefix:::");
				throw new EARException(EARException.EARErrorCode.AKM13);
			}
		}
		else {
			// The prefix is stripped only when the text starts with digits and the marker, and
			// (?s) lets the rest span newlines; anything else, such as data encrypted without
			// expiry, comes back unchanged.
			if(decryptedData.matches("(?s)\\d+#expiry#.*")) {
				return decryptedData.split("\\d#expiry#", 2)[1];
			}
			else {
				return decryptedData;
			}
		}
	}


}
