/*
 * Encrypts and decrypts database column values as a DTTransformer, choosing the key by the
 * column's UDT name: a service token, an org token or a per-table-and-column token from
 * KeyTokenGenerator. transform and unTransform only check input and dispatch. The private encrypt
 * and decrypt overloads build an AES cipher through CipherHandler with the shared
 * DBEncryptAgent.earOAuthRefreshToken, and return hex text or a UTF-8 string. Non-searchable
 * values carry their IV hex-encoded in front of the ciphertext, while searchable ones hold only
 * ciphertext. The refresh token must be set before any non-empty value of a known type passes
 * through, or the call fails with E000.
 */
package com.zoho.ear.dbencryptagent.udt;

import com.adventnet.db.adapter.DTTransformer;
import com.zoho.ear.agent.util.EARCustomLog;
import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.ear.common.util.CipherHandler;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EncryptUtil;
import com.zoho.ear.common.util.HexConverterUtil;
import com.zoho.ear.common.util.RandomGenerator;
import com.zoho.ear.dbencryptagent.DBEncryptAgent;
import com.zoho.ear.dbencryptagent.KeyTokenGenerator;

import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import org.json.JSONObject;

/**
 * Has no instance fields; the only shared state is static, in DBEncryptAgent and
 * AgentConfiguration, so any instance behaves the same.
 */
public class CipherTextDTTransformer implements DTTransformer {

	private static final Logger LOGGER=java.util.logging.Logger.getLogger(CipherTextDTTransformer.class.getName());
	
	//do decryption
	@Override
	public Object unTransform(String tableName, String columnName, Object value, String udtName) {
		// Null and empty input pass through unchanged. Every failure is caught below, including an
		// unknown UDT name, a missing refresh token or the NullPointerException from a null
		// udtName. AgentConfiguration.throwExceptionOnDecryption then decides between a generic
		// IllegalArgumentException and returning null.
		try {
			String cipherText=null;
			if(value==null) {
				return value;
			}
			else if((cipherText=value.toString()).isEmpty()) {
				// An empty string is returned as it is, so it never reaches the key lookup or the
				// hex decoding.
				return cipherText;
			}
			else if((columnName==null || tableName==null) && (udtName.equals("CTEXT_CEK") || udtName.equals("SEARCHABLE_CTEXT_CEK"))) {
				// Column-key types need both names to look up the key, so a missing one counts as
				// a decryption failure. The IllegalArgumentException thrown here is caught by the
				// general catch below, which logs again and applies the same throw-or-null rule.
				LOGGER.log(Level.SEVERE,"::::DBEncryptAgent:::Exception while Decrypting::::For Table:::{0}::Column:::{1}:::DataType:::{2}",
						new Object[] {tableName,columnName,udtName});
				LOGGER.log(Level.FINE,"::::DBEncryptAgent::::Exception While Decrypting Value:::{0}",new Object[] {value});	
				if(AgentConfiguration.throwExceptionOnDecryption) {
					throw new IllegalArgumentException("DBEncryptAgent:::Exception while Decrypting::::");
				}else {
					value=null;
				}
				return value;
			}
			// This type uses the two-argument decrypt, which reads the whole text as CTR
			// ciphertext with no IV prefix. transform has no branch for it and rejects it as
			// unknown.
			if(udtName.equals("CIPHERTEXT_OEK")) {
				return this.decrypt(cipherText, KeyTokenGenerator.getOrgFLEKeyToken());
			}
			// The remaining types pair a key source with the searchable flag. CTEXT uses the
			// service token, the _OEK suffix the org token and the _CEK suffix the token for this
			// table and column. The SEARCHABLE_ prefix selects the layout without an IV prefix.
			if(udtName.equals("CTEXT")) {
				return this.decrypt(cipherText, KeyTokenGenerator.getServiceFLEKeyToken(), false);
			} else if(udtName.equals("CTEXT_OEK")) {
				return this.decrypt(cipherText, KeyTokenGenerator.getOrgFLEKeyToken(), false);
			} else if(udtName.equals("CTEXT_CEK")) {
				return this.decrypt(cipherText, KeyTokenGenerator.getColumnFLEKeyToken(tableName,columnName), false);
			} else if(udtName.equals("SEARCHABLE_CTEXT")) {
				return this.decrypt(cipherText, KeyTokenGenerator.getServiceFLEKeyToken(), true);
			} else if(udtName.equals("SEARCHABLE_CTEXT_OEK")) {
				return this.decrypt(cipherText, KeyTokenGenerator.getOrgFLEKeyToken(), true);
			} else if(udtName.equals("SEARCHABLE_CTEXT_CEK")) {
				return this.decrypt(cipherText, KeyTokenGenerator.getColumnFLEKeyToken(tableName,columnName), true);
			} else {
				// With throwExceptionOnDecryption off, this exception ends in the general catch
				// and the caller receives null, not an error.
				LOGGER.log(Level.SEVERE,"::::DBEncryptAgent::::Exception while Decrypting::::Unknown Column Name Given::::"+udtName);
				throw new IllegalArgumentException("DBEncryptAgent::::Exception while Decrypting::::Unknown Column Name Given::::"+udtName);
			}
		} catch (EARException exp) {
			// Covers EARException from the cipher path, such as E005_2 or the E000 raised when no
			// refresh token is set. The stored value itself is logged only at FINE level.
			LOGGER.log(Level.SEVERE,"::::DBEncryptAgent:::Exception while Decrypting::::For Table:::{0}::Column:::{1}:::DataType:::{2}:::Exception:::{3}",
					new Object[] {tableName,columnName,udtName,exp});
			LOGGER.log(Level.FINE,"::::DBEncryptAgent::::Exception While Decrypting Value:::{0}",new Object[] {value});	
			if(AgentConfiguration.throwExceptionOnDecryption) {
				throw new IllegalArgumentException("DBEncryptAgent:::Exception while Decrypting::::");
			}else {
				value=null;
			}
		} catch (Exception exp) {
			// Catches everything else with the same policy. This includes the
			// IllegalArgumentException thrown earlier in this try, and the
			// StringIndexOutOfBoundsException from a non-searchable value shorter than 32
			// characters.
			LOGGER.log(Level.SEVERE,"::::DBEncryptAgent:::Exception while Decrypting::::For Table:::{0}::Column:::{1}:::DataType:::{2}:::Exception:::{3}",
					new Object[] {tableName,columnName,udtName,exp});
			LOGGER.log(Level.FINE,"::::DBEncryptAgent::::Exception While Decrypting Value:::{0}",new Object[] {value});	
			if(AgentConfiguration.throwExceptionOnDecryption) {
				throw new IllegalArgumentException("DBEncryptAgent:::Exception while Decrypting::::");
			}else {
				value=null;
			}
		}
		// Reached only after a caught failure in lenient mode, when value has been set to null.
		return value;
	}

	//start encrption
	@Override
	public Object transform(String tableName, String columnName, Object value, String udtName) {
		// Failures are never turned into null here, unlike unTransform. Every exception is logged
		// and replaced by an IllegalArgumentException with a generic message, so the cause appears
		// only in the log.
		try {
			if(value==null) {
				return value;
			}
			else if((value=value.toString()).toString().isEmpty()) {
				// value now holds its own string form, so the later value.toString() calls read
				// that same string. An empty string is stored without encryption.
				return value;
			}
			else if((columnName==null || tableName==null) && (udtName.equals("CTEXT_CEK") || udtName.equals("SEARCHABLE_CTEXT_CEK"))) {
				// A column key cannot be resolved without both names, so the write is refused and
				// nothing is encrypted.
				LOGGER.log(Level.SEVERE,"::::DBEncryptAgent:::Exception while Encrypting::::For Table:::{0}::Column:::{1}:::DataType:::{2}",
								new Object[] {tableName,columnName,udtName});
				throw new IllegalArgumentException("DBEncryptAgent::::Exception while Encrypting::::");
			}
			// Same UDT-to-key mapping as unTransform. The searchable flag must match on both
			// sides, because the two layouts differ by the IV prefix.
			if(udtName.equals("CTEXT")) {
				return this.encrypt(value.toString(), KeyTokenGenerator.getServiceFLEKeyToken(), false);
			} else if(udtName.equals("CTEXT_OEK")) {
				return this.encrypt(value.toString(), KeyTokenGenerator.getOrgFLEKeyToken(), false);
			} else if(udtName.equals("CTEXT_CEK")) {
				return this.encrypt(value.toString(), KeyTokenGenerator.getColumnFLEKeyToken(tableName,columnName), false);
			} else if(udtName.equals("SEARCHABLE_CTEXT")) {
				return this.encrypt(value.toString(), KeyTokenGenerator.getServiceFLEKeyToken(), true);
			} else if(udtName.equals("SEARCHABLE_CTEXT_OEK")) {
				return this.encrypt(value.toString(), KeyTokenGenerator.getOrgFLEKeyToken(), true);
			} else if(udtName.equals("SEARCHABLE_CTEXT_CEK")) {
				return this.encrypt(value.toString(), KeyTokenGenerator.getColumnFLEKeyToken(tableName, columnName), true);
			} else {
				// CIPHERTEXT_OEK also lands here, since only unTransform handles it.
				LOGGER.log(Level.SEVERE,"::::DBEncryptAgent::::Exception while Encrypting::::Unknown Column Name Given::::"+udtName);
				throw new IllegalArgumentException("DBEncryptAgent::::Exception while Encrypting::::Unknown Column Name Given::::"+udtName);
			}
		} catch (EARException exp) {
			LOGGER.log(Level.SEVERE,"::::DBEncryptAgent:::Exception while Encrypting::::For Table:::{0}::Column:::{1}:::DataType:::{2}:::Exception:::{3}",
					new Object[] {tableName,columnName,udtName,exp});
			throw new IllegalArgumentException("DBEncryptAgent::::Exception while Encrypting::::");
		} catch (Exception exp) {
			LOGGER.log(Level.SEVERE,"::::DBEncryptAgent:::Exception while Encrypting::::For Table:::{0}::Column:::{1}:::DataType:::{2}:::Exception:::{3}",
					new Object[] {tableName,columnName,udtName,exp});
			throw new IllegalArgumentException("DBEncryptAgent::::Exception while Encrypting::::");
		}
	}

	/**
	 * Decrypts the whole hex string as AES/CTR/NoPadding under a numeric key token, taking no IV
	 * from the text. Only the CIPHERTEXT_OEK branch of unTransform calls this overload.
	 */
	private String decrypt(String cipherText, long keyToken) throws EARException {
		//Checking refresh token
		if(DBEncryptAgent.earOAuthRefreshToken!=null) {
			JSONObject keyFetchType=new JSONObject();
			// keyFetchType starts empty and is handed to generateCipher. The error path reads
			// key_fetch_type from it, and org.json's getInt throws a JSONException if that key was
			// never set.
			Cipher cipher=CipherHandler.generateCipher(keyToken,0,DBEncryptAgent.earOAuthRefreshToken,"AES/CTR/NoPadding",keyFetchType);
			byte[] value=null;
			try {
				// With no padding in CTR mode, the plain bytes number the same as the decoded
				// ciphertext bytes. The text is decoded twice: once for the bytes and once for
				// their length.
				value=EncryptUtil.encryptBytes(cipher,HexConverterUtil.BASE16_DECODE(cipherText),HexConverterUtil.BASE16_DECODE(cipherText).length);
			}catch(EARException exp) {
				// Only E005_2 gets extra context. It is logged through EARCustomLog with the key
				// token and AgentConfiguration.getZaaid for the refresh token, then rethrown as a
				// fresh EARException with the same code. Any other code is rethrown unchanged.
				switch(exp.getErrorCode()) {
				case "E005_2" :
					EARCustomLog.log("EARAgent:::BadPaddingException while Encrypting/Decrypting::::", Long.toString(keyToken),AgentConfiguration.getZaaid(DBEncryptAgent.earOAuthRefreshToken),keyFetchType.getInt("key_fetch_type"),null);
					throw new EARException("E005_2");
				default : throw exp;
				}
			}
			LOGGER.log(Level.FINE,"::::DBEncryptAgent::::Successfully Decrypted");
			return new String(value,StandardCharsets.UTF_8);
		} else {
			// No cipher is built without a refresh token. E000 goes back to transform or
			// unTransform, which apply their own failure rules.
			LOGGER.log(Level.SEVERE,":::DBEncryptAgent:::RefreshToken is NULL:::Please call DBEncryptAgent.setEARRefreshToken(yourOAuthToken):::");
			throw new EARException("E000");
		}
	}

	/**
	 * Encrypts with AES/CBC/PKCS5Padding under a string key and returns hex text. The searchable
	 * branch passes no IV and returns only the ciphertext. The other branch gets an IV per call
	 * and returns the IV hex followed by the ciphertext hex.
	 */
	private String encrypt(String fieldData, String secretKey, boolean isSearchable) throws EARException {
		//Checking refresh token
		if(DBEncryptAgent.earOAuthRefreshToken!=null) {
			JSONObject keyFetchType=new JSONObject();
			if(isSearchable) {
				Cipher cipher=CipherHandler.generateCipher(secretKey, Cipher.ENCRYPT_MODE, DBEncryptAgent.earOAuthRefreshToken, "AES/CBC/PKCS5Padding", keyFetchType);
				byte[] value=null;
				try {
					// PKCS5 padding rounds the UTF-8 bytes up to the next 16-byte block and always
					// adds at least one byte. For example, 5 bytes become 16 and 16 bytes become
					// 32, that is 32 and 64 hex characters.
					value=EncryptUtil.encryptBytes(cipher, fieldData.getBytes(StandardCharsets.UTF_8), fieldData.getBytes(StandardCharsets.UTF_8).length);
				}catch(EARException exp) {
					switch(exp.getErrorCode()) {
					case "E005_2" :
						// The string-key overloads also log keytoken_hash from keyFetchType.
						// getString throws if generateCipher did not set it, and that
						// JSONException replaces the E005_2.
						EARCustomLog.log("EARAgent:::BadPaddingException while Encrypting/Decrypting::::", secretKey,AgentConfiguration.getZaaid(DBEncryptAgent.earOAuthRefreshToken),keyFetchType.getInt("key_fetch_type"),keyFetchType.getString("keytoken_hash"));
						throw new EARException("E005_2");
					default : throw exp;
					}
				}
				LOGGER.log(Level.FINE,"::::DBEncryptAgent::::Successfully Encrypted");
				return HexConverterUtil.BASE16_ENCODE(value);
			} else {
				// The IV is passed to generateCipher and kept in the output, because decrypt
				// rebuilds the cipher from the first 32 hex characters of the stored value.
				byte[] ivParam=RandomGenerator.getAESIV();
				Cipher cipher=CipherHandler.generateCipher(secretKey,Cipher.ENCRYPT_MODE,DBEncryptAgent.earOAuthRefreshToken,ivParam,"AES/CBC/PKCS5Padding",keyFetchType);
				byte[] value=null;
				try {
					value=EncryptUtil.encryptBytes(cipher, fieldData.getBytes(StandardCharsets.UTF_8),fieldData.getBytes(StandardCharsets.UTF_8).length);
				}catch(EARException exp) {
					switch(exp.getErrorCode()) {
					case "E005_2" :
						EARCustomLog.log("EARAgent:::BadPaddingException while Encrypting/Decrypting::::", secretKey,AgentConfiguration.getZaaid(DBEncryptAgent.earOAuthRefreshToken),keyFetchType.getInt("key_fetch_type"),keyFetchType.getString("keytoken_hash"));
						throw new EARException("E005_2");
					default : throw exp;
					}
				}
				LOGGER.log(Level.FINE,"::::DBEncryptAgent::::Successfully Encrypted");
				// For a 16-byte IV and a 5-byte input this gives 32 + 32 = 64 hex characters, the
				// layout the non-searchable decrypt splits at index 32.
				return HexConverterUtil.BASE16_ENCODE(ivParam)+HexConverterUtil.BASE16_ENCODE(value);
			}
		} else {
			LOGGER.log(Level.SEVERE,":::DBEncryptAgent:::RefreshToken is NULL:::Please call DBEncryptAgent.setEARRefreshToken(yourOAuthToken):::");
			throw new EARException("E000");
		}
	}
	
	/**
	 * Works like the string-key encrypt, but the key is a numeric token. The error log receives
	 * the token as a decimal string and null where the hash would go.
	 */
	private String encrypt(String fieldData, long keyToken, boolean isSearchable) throws EARException {
		//Checking refresh token
		if(DBEncryptAgent.earOAuthRefreshToken!=null) {
			JSONObject keyFetchType=new JSONObject();
			if(isSearchable) {
				Cipher cipher=CipherHandler.generateCipher(keyToken, Cipher.ENCRYPT_MODE, DBEncryptAgent.earOAuthRefreshToken, "AES/CBC/PKCS5Padding", keyFetchType);
				byte[] value=null;
				try{
					value=EncryptUtil.encryptBytes(cipher, fieldData.getBytes(StandardCharsets.UTF_8), fieldData.getBytes(StandardCharsets.UTF_8).length);
				}catch(EARException exp) {
					switch(exp.getErrorCode()) {
					case "E005_2" :
						EARCustomLog.log("EARAgent:::BadPaddingException while Encrypting/Decrypting::::", Long.toString(keyToken),AgentConfiguration.getZaaid(DBEncryptAgent.earOAuthRefreshToken),keyFetchType.getInt("key_fetch_type"),null);
						throw new EARException("E005_2");
					default : throw exp;
					}
				}
				LOGGER.log(Level.FINE,"::::DBEncryptAgent::::Successfully Encrypted");
				// Only the ciphertext hex is returned, which the searchable decrypt decodes whole.
				return HexConverterUtil.BASE16_ENCODE(value);
			} else {
				byte[] ivParam=RandomGenerator.getAESIV();
				Cipher cipher=CipherHandler.generateCipher(keyToken,Cipher.ENCRYPT_MODE,DBEncryptAgent.earOAuthRefreshToken,ivParam,"AES/CBC/PKCS5Padding",keyFetchType);
				byte[] value=null;
				try{
					value=EncryptUtil.encryptBytes(cipher, fieldData.getBytes(StandardCharsets.UTF_8),fieldData.getBytes(StandardCharsets.UTF_8).length);
				}catch(EARException exp) {
					switch(exp.getErrorCode()) {
					case "E005_2" :
						EARCustomLog.log("EARAgent:::BadPaddingException while Encrypting/Decrypting::::", Long.toString(keyToken),AgentConfiguration.getZaaid(DBEncryptAgent.earOAuthRefreshToken),keyFetchType.getInt("key_fetch_type"),null);
						throw new EARException("E005_2");
					default : throw exp;
					}
				}
				LOGGER.log(Level.FINE,"::::DBEncryptAgent::::Successfully Encrypted");
				return HexConverterUtil.BASE16_ENCODE(ivParam)+HexConverterUtil.BASE16_ENCODE(value);
			}
			
		} else {
			LOGGER.log(Level.SEVERE,":::DBEncryptAgent:::RefreshToken is NULL:::Please call DBEncryptAgent.setEARRefreshToken(yourOAuthToken):::");
			throw new EARException("E000");
		}
	}

	/**
	 * Reverses the string-key encrypt. The searchable branch decodes the whole text. The other
	 * branch takes the IV from the first 32 hex characters and the ciphertext from the rest.
	 * Either way the plain bytes are read back as a UTF-8 string.
	 */
	private String decrypt(String cipherText, String secretKey, boolean isSearchable) throws EARException {
		//Checking refresh token
		if(DBEncryptAgent.earOAuthRefreshToken!=null) {
			JSONObject keyFetchType=new JSONObject();
			if(isSearchable) {
				Cipher cipher=CipherHandler.generateCipher(secretKey, 0, DBEncryptAgent.earOAuthRefreshToken, "AES/CBC/PKCS5Padding", keyFetchType);
				byte[] value=null;
				try{
					value=EncryptUtil.encryptBytes(cipher, HexConverterUtil.BASE16_DECODE(cipherText),HexConverterUtil.BASE16_DECODE(cipherText).length);
				}catch(EARException exp) {
					switch(exp.getErrorCode()) {
					case "E005_2" :
						EARCustomLog.log("EARAgent:::BadPaddingException while Encrypting/Decrypting::::", secretKey,AgentConfiguration.getZaaid(DBEncryptAgent.earOAuthRefreshToken),keyFetchType.getInt("key_fetch_type"),keyFetchType.getString("keytoken_hash"));
						throw new EARException("E005_2");
					default : throw exp;
					}
				}
				LOGGER.log(Level.FINE,"::::DBEncryptAgent::::Successfully Decrypted");
				return new String(value,StandardCharsets.UTF_8);
			}
			else {
				//the first 32 hex characters hold the IV
				Cipher cipher=CipherHandler.generateCipher(secretKey,0,DBEncryptAgent.earOAuthRefreshToken,HexConverterUtil.BASE16_DECODE(cipherText.substring(0,32)),"AES/CBC/PKCS5Padding",keyFetchType);
				byte[] value=null;
				try {
					// Text shorter than 32 characters makes substring throw
					// StringIndexOutOfBoundsException, which the general catch in unTransform
					// handles.
					value=EncryptUtil.encryptBytes(cipher,HexConverterUtil.BASE16_DECODE(cipherText.substring(32)),HexConverterUtil.BASE16_DECODE(cipherText.substring(32)).length);
				}catch(EARException exp) {
					switch(exp.getErrorCode()) {
					case "E005_2" :
						EARCustomLog.log("EARAgent:::BadPaddingException while Encrypting/Decrypting::::", secretKey,AgentConfiguration.getZaaid(DBEncryptAgent.earOAuthRefreshToken),keyFetchType.getInt("key_fetch_type"),keyFetchType.getString("keytoken_hash"));
						throw new EARException("E005_2");
					default : throw exp;
					}
				}
				LOGGER.log(Level.FINE,"::::DBEncryptAgent::::Successfully Decrypted");
				return new String(value,StandardCharsets.UTF_8);
			}
		} else {
			LOGGER.log(Level.SEVERE,":::DBEncryptAgent:::RefreshToken is NULL:::Please call DBEncryptAgent.setEARRefreshToken(yourOAuthToken):::");
			throw new EARException("E000");
		}
	}

	/**
	 * Numeric-token counterpart of the string-key decrypt, with the same two layouts. Its error
	 * log passes null where the string version passes keytoken_hash.
	 */
	private String decrypt(String cipherText, long keyToken, boolean isSearchable) throws EARException {
		//Checking refresh token
		if(DBEncryptAgent.earOAuthRefreshToken!=null) {
			JSONObject keyFetchType=new JSONObject();
			if(isSearchable) {
				 Cipher cipher=CipherHandler.generateCipher(keyToken, 0, DBEncryptAgent.earOAuthRefreshToken, "AES/CBC/PKCS5Padding", keyFetchType);
				 byte[] value=null;
				 try{
					value=EncryptUtil.encryptBytes(cipher, HexConverterUtil.BASE16_DECODE(cipherText),HexConverterUtil.BASE16_DECODE(cipherText).length);
				 }catch(EARException exp) {
					 switch(exp.getErrorCode()) {
					case "E005_2" :
						EARCustomLog.log("EARAgent:::BadPaddingException while Encrypting/Decrypting::::", Long.toString(keyToken),AgentConfiguration.getZaaid(DBEncryptAgent.earOAuthRefreshToken),keyFetchType.getInt("key_fetch_type"),null);
						throw new EARException("E005_2");
					default : throw exp;
					}
				 }
				 LOGGER.log(Level.FINE,"::::DBEncryptAgent::::Successfully Decrypted");
				 return new String(value,StandardCharsets.UTF_8);
			}
			else {
				//the first 32 hex characters hold the IV
				Cipher cipher=CipherHandler.generateCipher(keyToken,0,DBEncryptAgent.earOAuthRefreshToken,HexConverterUtil.BASE16_DECODE(cipherText.substring(0,32)),"AES/CBC/PKCS5Padding",keyFetchType);
				byte[] value=null;
				try {
					// For example, a 64-character value splits into a 32-character IV and 32
					// characters of ciphertext, that is one 16-byte block.
					value=EncryptUtil.encryptBytes(cipher,HexConverterUtil.BASE16_DECODE(cipherText.substring(32)),HexConverterUtil.BASE16_DECODE(cipherText.substring(32)).length);
				}catch(EARException exp) {
					switch(exp.getErrorCode()) {
					case "E005_2" :
						EARCustomLog.log("EARAgent:::BadPaddingException while Encrypting/Decrypting::::", Long.toString(keyToken),AgentConfiguration.getZaaid(DBEncryptAgent.earOAuthRefreshToken),keyFetchType.getInt("key_fetch_type"),null);
						throw new EARException("E005_2");
					default : throw exp;
					}
				}
				LOGGER.log(Level.FINE,"::::DBEncryptAgent::::Successfully Decrypted");
				return new String(value,StandardCharsets.UTF_8);
			}
		} else {
			// Same E000 path as the other overloads; unTransform turns it into null or an
			// exception according to throwExceptionOnDecryption.
			LOGGER.log(Level.SEVERE,":::DBEncryptAgent:::RefreshToken is NULL:::Please call DBEncryptAgent.setEARRefreshToken(yourOAuthToken):::");
			throw new EARException("E000");
		}
		
	}

}
