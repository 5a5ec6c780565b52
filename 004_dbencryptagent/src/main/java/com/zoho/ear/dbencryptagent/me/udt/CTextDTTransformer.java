package com.zoho.ear.dbencryptagent.me.udt;

import com.adventnet.db.adapter.DTTransformer;
import com.zoho.ear.common.util.CipherHandler;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EARInternalConfiguration;
import com.zoho.ear.common.util.EncryptUtil;
import com.zoho.ear.common.util.HexConverterUtil;
import com.zoho.ear.common.util.RandomGenerator;
import com.zoho.ear.dbencryptagent.KeyTokenGenerator;

import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

/**
 * Encrypts and decrypts column values with a key token chosen by the
 * column's data type.
 */
public class CTextDTTransformer implements  DTTransformer {
		
	private static final Logger LOGGER = Logger.getLogger(CTextDTTransformer.class.getName());
	
	/**
	 * Decrypts the value with the respective data type. Accepted
	 * data types
	 * <ul>
	 * <li><code>CTEXT</code> - decrypted with the service key token, IV taken
	 * from the first 32 hex characters</li><br>
	 * <li><code>CTEXT_CEK</code> - decrypted with the column key token, IV taken
	 * from the first 32 hex characters</li><br>
	 * <li><code>SEARCHABLE_CTEXT</code> - decrypted with the service key token
	 * without a stored IV</li><br>
	 * <li><code>SEARCHABLE_CTEXT_CEK</code> - decrypted with the column key token
	 * without a stored IV</li>
	 * </ul>
	 * 
	 * On failure it returns null unless
	 * EARInternalConfiguration.throwExceptionOnDecryption is enabled, in which
	 * case it throws an IllegalArgumentException. An unknown data type always
	 * fails.
	 * 
	 * @param tableName      the table name for the column key token
	 * @param columnName     the column name for the column key token
	 * @param value          the ciphertext in hex format
	 * @param dataType       the data type of the column
	 * @return The decrypted plaintext in UTF strings format
	 */
	@Override
	public Object unTransform(String tableName, String columnName, Object value, String dataType) {
		try {
			
			if(value == null) { // Return null value as such without decrypting it further
				return value;
			}

			String ciphertext = value.toString();
			if(ciphertext.isEmpty()) {
				return ciphertext;
			}
			
			if(columnName == null || tableName == null) {
				LOGGER.log(Level.SEVERE, "KMSAgent::::DBEncryptAgent:::Exception while Decrypting::::For Table:::{0}::Column:::{1}:::DataType:::{2}", new Object[]{tableName, columnName, dataType});

				LOGGER.log(Level.FINE, "KMSAgent::::DBEncryptAgent::::Exception While Decrypting Value:::{0}", value);

				if(EARInternalConfiguration.throwExceptionOnDecryption) {
					throw new IllegalArgumentException("KMSAgent::::DBEncryptAgent:::Exception while Decrypting::::");
				}

				return null;
			}

			if (dataType.equals("CTEXT")) {
				return decrypt(ciphertext, KeyTokenGenerator.getServiceFLEKeyToken(), false);
			}
			else if (dataType.equals("CTEXT_CEK")) {
				return decrypt(ciphertext, KeyTokenGenerator.getColumnFLEKeyToken(tableName, columnName), false);
			}
			else if (dataType.equals("SEARCHABLE_CTEXT")) {
				return decrypt(ciphertext, KeyTokenGenerator.getServiceFLEKeyToken(), true);
			}
			else if (dataType.equals("SEARCHABLE_CTEXT_CEK")) {
				return decrypt(ciphertext, KeyTokenGenerator.getColumnFLEKeyToken(tableName, columnName), true);
			}
			else {
				LOGGER.log(Level.SEVERE, "KMSAgent::::DBEncryptAgent::::Exception while Decrypting::::Unknown Column Name Given::::" + dataType);
				throw new IllegalArgumentException("KMSAgent::::DBEncryptAgent::::Exception while Decrypting::::Unknown Column Name Given::::" + dataType);
			}
		}
		catch (EARException e) {
			LOGGER.log(Level.SEVERE, "KMSAgent::::DBEncryptAgent:::Exception while Decrypting::::For Table:::{0}::Column:::{1}:::DataType:::{2}:::Exception:::{3}", new Object[]{tableName, columnName, dataType, e});
			
			LOGGER.log(Level.FINE, "KMSAgent::::DBEncryptAgent::::Exception While Decrypting Value:::{0}", value);
			
			if(EARInternalConfiguration.throwExceptionOnDecryption) {
				throw new IllegalArgumentException("KMSAgent::::DBEncryptAgent:::Exception while Decrypting::::");
			}
			
			return null;
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "KMSAgent::::DBEncryptAgent:::Exception while Decrypting::::For Table:::{0}::Column:::{1}:::DataType:::{2}:::Exception:::{3}", new Object[]{tableName, columnName, dataType, e});
			
			LOGGER.log(Level.FINE, "KMSAgent::::DBEncryptAgent::::Exception While Decrypting Value:::{0}", value);
			
			if(EARInternalConfiguration.throwExceptionOnDecryption) {
				throw new IllegalArgumentException("KMSAgent::::DBEncryptAgent:::Exception while Decrypting::::");
			}
			
			return null;
		}
	}

	/**
	 * Encrypts the value with the respective data type. Accepted
	 * data types
	 * <ul>
	 * <li><code>CTEXT</code> - encrypted with the service key token and a random
	 * IV, which is prepended to the result</li><br>
	 * <li><code>CTEXT_CEK</code> - encrypted with the column key token and a
	 * random IV, which is prepended to the result</li><br>
	 * <li><code>SEARCHABLE_CTEXT</code> - encrypted with the service key token
	 * without a random IV, so equal values give equal ciphertexts</li><br>
	 * <li><code>SEARCHABLE_CTEXT_CEK</code> - encrypted with the column key token
	 * without a random IV, so equal values give equal ciphertexts</li>
	 * </ul>
	 * 
	 * Any failure, including a null tableName or columnName and an unknown
	 * data type, throws an IllegalArgumentException.
	 * 
	 * @param tableName      the table name for the column key token
	 * @param columnName     the column name for the column key token
	 * @param value          the plaintext to encrypt
	 * @param dataType       the data type of the column
	 * @return The encrypted ciphertext in Hex format
	 */
	public Object transform(String tableName, String columnName, Object value, String dataType) {
		try {

			if(value == null) { // Return null value as such without encrypting it further
				return value;
			}

			String plaintext = value.toString();
			if(plaintext.isEmpty()) {
				return plaintext;
			}

			if(columnName == null || tableName == null) {
				LOGGER.log(Level.SEVERE, "KMSAgent::::DBEncryptAgent:::Exception while Encrypting::::For Table:::{0}::Column:::{1}:::DataType:::{2}", new Object[]{tableName, columnName, dataType});

				throw new IllegalArgumentException("KMSAgent::::DBEncryptAgent::::Exception while Encrypting::::");
			}
			
			if (dataType.equals("CTEXT")) {
				return encrypt(plaintext, KeyTokenGenerator.getServiceFLEKeyToken(), false);
			}
			else if (dataType.equals("CTEXT_CEK")) {
				return encrypt(plaintext, KeyTokenGenerator.getColumnFLEKeyToken(tableName, columnName), false);
			}
			else if (dataType.equals("SEARCHABLE_CTEXT")) {
				return encrypt(plaintext, KeyTokenGenerator.getServiceFLEKeyToken(), true);
			}
			else if (dataType.equals("SEARCHABLE_CTEXT_CEK")) {
				return encrypt(plaintext, KeyTokenGenerator.getColumnFLEKeyToken(tableName, columnName), true);
			}
			else {
				LOGGER.log(Level.SEVERE,"KMSAgent::::DBEncryptAgent::::Exception while Encrypting::::Unknown Column Name Given::::" + dataType);
				throw new IllegalArgumentException("KMSAgent::::DBEncryptAgent::::Exception while Encrypting::::Unknown Column Name Given::::" + dataType);
			}
		}
		catch(EARException e) {
			LOGGER.log(Level.SEVERE, "KMSAgent::::DBEncryptAgent:::Exception while Encrypting::::For Table:::{0}::Column:::{1}:::DataType:::{2}:::Exception:::{3}", new Object[]{tableName, columnName, dataType, e});
			
			throw new IllegalArgumentException("KMSAgent::::DBEncryptAgent::::Exception while Encrypting::::");
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "KMSAgent::::DBEncryptAgent:::Exception while Encrypting::::For Table:::{0}::Column:::{1}:::DataType:::{2}:::Exception:::{3}", new Object[]{tableName, columnName, dataType, e});
			
			throw new IllegalArgumentException("KMSAgent::::DBEncryptAgent::::Exception while Encrypting::::");
		}
	}
	
	/**
	 * Encrypts the given String with the key of the given key token
	 * 
	 * @param plaintext         the data to encrypt
	 * @param keyToken          the key token
	 * @param isSearchEnabeld   whether to encrypt without a random IV
	 * @return The encrypted ciphertext in Hex format, prefixed by the IV when not searchable
	 * @throws EARException  as checked exception
	 */
	private String encrypt(String plaintext, String keyToken, boolean isSearchEnabeld) throws EARException {

		// Mode 1 selects encryption in CipherHandler
		if (isSearchEnabeld) {
			Cipher encryptCipher = CipherHandler.generateCipher(keyToken, 1, "AES/CBC/PKCS5Padding");
			byte[] encryptedBytes = EncryptUtil.encryptBytes(encryptCipher, plaintext.getBytes(StandardCharsets.UTF_8), plaintext.getBytes(StandardCharsets.UTF_8).length);
			LOGGER.log(Level.FINE, "KMSAgent::::DBEncryptAgent::::Successfully Encrypted");
			return HexConverterUtil.BASE16_ENCODE(encryptedBytes);
		}

		byte[] ivBytes = RandomGenerator.getAESIV();
		Cipher encryptCipher = CipherHandler.generateCipher(keyToken, 1, ivBytes, "AES/CBC/PKCS5Padding");
		byte[] encryptedBytes = EncryptUtil.encryptBytes(encryptCipher, plaintext.getBytes(StandardCharsets.UTF_8), plaintext.getBytes(StandardCharsets.UTF_8).length);
		LOGGER.log(Level.FINE, "KMSAgent::::DBEncryptAgent::::Successfully Encrypted");
		return HexConverterUtil.BASE16_ENCODE(ivBytes) + HexConverterUtil.BASE16_ENCODE(encryptedBytes);
	}
	
	/**
	 * Decrypts the given hex String with the key of the given key token
	 * 
	 * @param ciphertext        the data to decrypt
	 * @param keyToken          the key token
	 * @param isSearchEnabled   whether the data was encrypted without a stored IV
	 * @return The decrypted plaintext in UTF strings format
	 * @throws EARException  as checked exceptions
	 */
	private String decrypt(String ciphertext, String keyToken, boolean isSearchEnabled) throws EARException {

		// Mode 0 selects decryption in CipherHandler
		if (isSearchEnabled) {
			Cipher decryptCipher = CipherHandler.generateCipher(keyToken, 0, "AES/CBC/PKCS5Padding");
			byte[] decryptedBytes = EncryptUtil.encryptBytes(decryptCipher, HexConverterUtil.BASE16_DECODE(ciphertext), HexConverterUtil.BASE16_DECODE(ciphertext).length);
			LOGGER.log(Level.FINE, "KMSAgent::::DBEncryptAgent::::Successfully Decrypted");
			return new String(decryptedBytes, StandardCharsets.UTF_8);
		}

		// The first 32 hex characters hold the IV
		Cipher decryptCipher = CipherHandler.generateCipher(keyToken, 0, HexConverterUtil.BASE16_DECODE(ciphertext.substring(0, 32)), "AES/CBC/PKCS5Padding");
		byte[] decryptedBytes = EncryptUtil.encryptBytes(decryptCipher, HexConverterUtil.BASE16_DECODE(ciphertext.substring(32)), HexConverterUtil.BASE16_DECODE(ciphertext.substring(32)).length);
		LOGGER.log(Level.FINE, "KMSAgent::::DBEncryptAgent::::Successfully Decrypted");
		return new String(decryptedBytes, StandardCharsets.UTF_8);
	}
}
