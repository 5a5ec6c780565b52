/*
 * Encrypts and decrypts database column values by a data-type name: transform turns a value's text
 * into hex cipher text and unTransform turns it back. Each picks a key source (a service key
 * token, an organisation token, or a column token built from table and column names) and a
 * searchable or non-searchable mode, then calls a private encrypt or decrypt overload. Every
 * overload checks a refresh token and a restricted-API rule, gets a Cipher from CipherHandler,
 * runs it through EncryptUtil and converts with HexConverterUtil. Non-searchable output written by
 * transform carries a "zkms" header, which decryption parses to choose the cipher, IV and KMS id.
 */
package com.zoho.ear.dbencryptagent.udt;

import com.adventnet.db.adapter.DTTransformer;
import com.zoho.ear.agent.util.EARCustomLog;
import com.zoho.ear.common.util.CipherHandler;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EARException.EARErrorCode;
import com.zoho.ear.common.util.EARInternalConfiguration;
import com.zoho.ear.common.util.EncryptUtil;
import com.zoho.ear.common.util.HexConverterUtil;
import com.zoho.ear.common.util.RandomGenerator;
import com.zoho.ear.dbencryptagent.KeyTokenGenerator;

import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import org.json.JSONObject;

/**
 * Holds no instance fields, only the shared logger, so each call reads its key tokens and refresh
 * token afresh from KeyTokenGenerator and EARInternalConfiguration.
 */
public class CipherTextDTTransformer implements DTTransformer
{
	/**
	 * Failures are logged at SEVERE with table, column and data type; the raw column value is only
	 * written at FINE.
	 */
	private static final Logger LOGGER = Logger.getLogger(CipherTextDTTransformer.class.getName());

	// Decryption
	@Override
	public Object unTransform(String tableName, String columnName, Object value, String dataType)
	{
		// Decrypts one stored value by dataType. Any failure inside the try, including the
		// IllegalArgumentExceptions thrown below, lands in a catch that logs it and then either
		// throws a new IllegalArgumentException or returns null, as
		// EARInternalConfiguration.throwExceptionOnDecryption decides. A caller with the flag off
		// therefore sees null rather than an exception.
		try
		{
			// A null cell stays null without touching any key.
			if(value == null)
			{
				return value;
			}
			String cipherText = value.toString();
			// An empty string is returned as is; the decrypt overloads slice the first four
			// characters, which an empty string does not have.
			if(cipherText.isEmpty())
			{
				return cipherText;
			}
			else if((columnName == null || tableName == null) && (dataType.equals("CTEXT_CEK") || dataType.equals("SEARCHABLE_CTEXT_CEK")))
			{
				// Column-key types build their key token from tableName + columnName, so they
				// cannot work without both names.
				LOGGER.log(Level.SEVERE, "::::DBEncryptAgent:::Exception while Decrypting::::For Table:::{0}::Column:::{1}:::DataType:::{2}", new Object[] { tableName, columnName, dataType });
				LOGGER.log(Level.FINE, "::::DBEncryptAgent::::Exception While Decrypting Value:::{0}", new Object[] { value });
				// Because this throw is inside the try, the catch (Exception) below catches it,
				// logs a second time and applies the same flag check again.
				if(EARInternalConfiguration.throwExceptionOnDecryption)
				{
					throw new IllegalArgumentException("DBEncryptAgent:::Exception while Decrypting::::");
				}
				return null;
			}
			
			// CIPHERTEXT_OEK exists only on this side: transform has no branch for it. It reads
			// values in the CTR layout handled by the four-argument decrypt.
			if(dataType.equals("CIPHERTEXT_OEK"))
			{
				// The organisation token object supplies org_id, used as the long key token, and
				// refresh_token; a missing key makes org.json throw JSONException, which the
				// generic catch handles.
				JSONObject orgIdFLEKeyTokenObj = KeyTokenGenerator.getOrgFLEKeyToken();
				return decrypt(cipherText, orgIdFLEKeyTokenObj.getLong("org_id"), "DEC_DB07", orgIdFLEKeyTokenObj.getString("refresh_token"));
			}
			else if(dataType.equals("CTEXT"))
			{
				// Service-key types use a string key token and the refresh token in
				// EARInternalConfiguration.earOAuthRefreshToken, which the overload reads itself.
				return decrypt(cipherText, KeyTokenGenerator.getServiceFLEKeyToken(), false, "DEC_DB01");
			}
			else if(dataType.equals("CTEXT_OEK"))
			{
				JSONObject orgIdFLEKeyTokenObj = KeyTokenGenerator.getOrgFLEKeyToken();
				return decrypt(cipherText, orgIdFLEKeyTokenObj.getLong("org_id"), false, "DEC_DB02", orgIdFLEKeyTokenObj.getString("refresh_token"));
			}
			else if(dataType.equals("CTEXT_CEK"))
			{
			
				JSONObject columnFLEKeyTokenObj = KeyTokenGenerator.getColumnFLEKeyToken();
				// The column key token is the plain concatenation of table and column names, e.g.
				// table "Users" and column "Email" give "UsersEmail"; org_id and refresh_token
				// come from the column token object.
				return decrypt(cipherText, tableName + columnName, columnFLEKeyTokenObj.getLong("org_id"), false, "DEC_DB03", columnFLEKeyTokenObj.getString("refresh_token"));
			}
			else if(dataType.equals("SEARCHABLE_CTEXT"))
			{
				// The searchable flag passed here is only the default: a value that begins with
				// the zkms header has its mode taken from the header instead.
				return decrypt(cipherText, KeyTokenGenerator.getServiceFLEKeyToken(), true, "DEC_DB04");
			}
			else if(dataType.equals("SEARCHABLE_CTEXT_OEK"))
			{
				JSONObject orgIdFLEKeyTokenObj = KeyTokenGenerator.getOrgFLEKeyToken();
				return decrypt(cipherText, orgIdFLEKeyTokenObj.getLong("org_id"), true, "DEC_DB05", orgIdFLEKeyTokenObj.getString("refresh_token"));
			}
			else if(dataType.equals("SEARCHABLE_CTEXT_CEK"))
			{
				JSONObject columnFLEKeyTokenObj = KeyTokenGenerator.getColumnFLEKeyToken();
				return decrypt(cipherText, tableName + columnName, columnFLEKeyTokenObj.getLong("org_id"), true, "DEC_DB06", columnFLEKeyTokenObj.getString("refresh_token"));
			}
			else
			{
				// An unknown dataType throws here, but the catch below turns that into null when
				// throwExceptionOnDecryption is off. A null dataType fails with
				// NullPointerException on equals and is handled the same way.
				LOGGER.log(Level.SEVERE, "::::DBEncryptAgent::::Exception while Decrypting::::Unknown Column Name Given::::" + dataType);
				throw new IllegalArgumentException("DBEncryptAgent::::Exception while Decrypting::::Unknown Column Name Given::::" + dataType);
			}
		}
		catch (EARException e)
		{
			// EAR errors, such as AZA01 when no refresh token is set, ADB06 for a restricted API
			// or AED02 logged as a padding failure, follow the same flag rule as other failures;
			// the thrown exception carries no cause.
			LOGGER.log(Level.SEVERE, "::::DBEncryptAgent:::Exception while Decrypting::::For Table:::{0}::Column:::{1}:::DataType:::{2}:::Exception:::{3}",
					new Object[] { tableName, columnName, dataType, e });
			LOGGER.log(Level.FINE, "::::DBEncryptAgent::::Exception While Decrypting Value:::{0}", new Object[] { value });
			if(EARInternalConfiguration.throwExceptionOnDecryption)
			{
				throw new IllegalArgumentException("DBEncryptAgent:::Exception while Decrypting::::");
			}
			return null;
		}
		catch (Exception e)
		{
			// Catches runtime failures too, for instance StringIndexOutOfBoundsException from a
			// value shorter than the header fields the decrypt overloads slice, or
			// NumberFormatException from a malformed length field.
			LOGGER.log(Level.SEVERE, "::::DBEncryptAgent:::Exception while Decrypting::::For Table:::{0}::Column:::{1}:::DataType:::{2}:::Exception:::{3}",
					new Object[] { tableName, columnName, dataType, e });
			LOGGER.log(Level.FINE, "::::DBEncryptAgent::::Exception While Decrypting Value:::{0}", new Object[] { value });
			if(EARInternalConfiguration.throwExceptionOnDecryption)
			{
				throw new IllegalArgumentException("DBEncryptAgent:::Exception while Decrypting::::");
			}
			return null;
		}
	}

	// Encryption
	@Override
	public Object transform(String tableName, String columnName, Object value, String dataType)
	{
		// Encrypts one value by dataType. Unlike unTransform it never returns null for a failure:
		// every exception, including the IllegalArgumentExceptions thrown inside the try, is
		// logged and replaced by a new IllegalArgumentException with a generic message. Detailed
		// text, such as the unknown type name, appears only in the log.
		try
		{
			// Null and empty values are stored unchanged, which matches unTransform passing them
			// back untouched.
			if(value == null)
			{
				return value;
			}
			String columnValue = value.toString();
			if(columnValue.isEmpty())
			{
				return columnValue;
			}
			else if((columnName == null || tableName == null) && (dataType.equals("CTEXT_CEK") || dataType.equals("SEARCHABLE_CTEXT_CEK")))
			{
				// Without both names the column key token tableName + columnName cannot be formed,
				// so the write is refused.
				LOGGER.log(Level.SEVERE, "::::DBEncryptAgent:::Exception while Encrypting::::For Table:::{0}::Column:::{1}:::DataType:::{2}", new Object[] { tableName, columnName, dataType });
				throw new IllegalArgumentException("DBEncryptAgent::::Exception while Encrypting::::");
			}
			
			if(dataType.equals("CTEXT"))
			{
				// Non-searchable types pass prefix true, so their output starts with the zkms
				// header followed by a GCM IV from RandomGenerator.getAESGCMIV and the cipher
				// text.
				return encrypt(columnValue, KeyTokenGenerator.getServiceFLEKeyToken(), false, "ENC_DB01", true);
			}
			else if(dataType.equals("CTEXT_OEK"))
			{
				JSONObject orgIdFLEKeyTokenObj = KeyTokenGenerator.getOrgFLEKeyToken();
				return encrypt(columnValue, orgIdFLEKeyTokenObj.getLong("org_id"), false, "ENC_DB02", true, orgIdFLEKeyTokenObj.getString("refresh_token"));
			}
			else if(dataType.equals("CTEXT_CEK"))
			{
				JSONObject columnFLEKeyTokenObj = KeyTokenGenerator.getColumnFLEKeyToken();
				// Same tableName + columnName key token as on the decrypt side; it must match
				// exactly for the value to be read back.
				return encrypt(columnValue, tableName + columnName, columnFLEKeyTokenObj.getLong("org_id"), false, "ENC_DB03", true, columnFLEKeyTokenObj.getString("refresh_token"));
			}
			else if(dataType.equals("SEARCHABLE_CTEXT"))
			{
				// Searchable types pass prefix false and use CBC with no IV supplied by this
				// class, so their output is bare hex. unTransform reads it through the searchable
				// path only because the dataType selects that path.
				return encrypt(columnValue, KeyTokenGenerator.getServiceFLEKeyToken(), true, "ENC_DB04", false);
			}
			else if(dataType.equals("SEARCHABLE_CTEXT_OEK"))
			{
				JSONObject orgIdFLEKeyTokenObj = KeyTokenGenerator.getOrgFLEKeyToken();
				return encrypt(columnValue, orgIdFLEKeyTokenObj.getLong("org_id"), true, "ENC_DB05", false, orgIdFLEKeyTokenObj.getString("refresh_token"));
			}
			else if(dataType.equals("SEARCHABLE_CTEXT_CEK"))
			{
				JSONObject columnFLEKeyTokenObj = KeyTokenGenerator.getColumnFLEKeyToken();
				return encrypt(columnValue, tableName + columnName, columnFLEKeyTokenObj.getLong("org_id"), true, "ENC_DB06", false, columnFLEKeyTokenObj.getString("refresh_token"));
			}
			else
			{
				// The unknown type name is logged here; the catch below rethrows with a generic
				// message.
				LOGGER.log(Level.SEVERE, "::::DBEncryptAgent::::Exception while Encrypting::::Unknown Column Name Given::::" + dataType);
				throw new IllegalArgumentException("DBEncryptAgent::::Exception while Encrypting::::Unknown Column Name Given::::" + dataType);
			}
		}
		catch (EARException e)
		{
			// Both catches log the failure and throw IllegalArgumentException whatever
			// throwExceptionOnDecryption says; that flag governs decryption only.
			LOGGER.log(Level.SEVERE, "::::DBEncryptAgent:::Exception while Encrypting::::For Table:::{0}::Column:::{1}:::DataType:::{2}:::Exception:::{3}",
					new Object[] { tableName, columnName, dataType, e });
			throw new IllegalArgumentException("DBEncryptAgent::::Exception while Encrypting::::");
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "::::DBEncryptAgent:::Exception while Encrypting::::For Table:::{0}::Column:::{1}:::DataType:::{2}:::Exception:::{3}",
					new Object[] { tableName, columnName, dataType, e });
			throw new IllegalArgumentException("DBEncryptAgent::::Exception while Encrypting::::");
		}
	}

	/**
	 * Decrypts the CIPHERTEXT_OEK layout: the whole value is hex-decoded and run through an
	 * AES/CTR/NoPadding cipher built from the organisation key token, with no header parsing and
	 * no IV taken from the text. The refresh token comes from the organisation token object; null
	 * fails with AZA01 after a SEVERE log.
	 */
	private String decrypt(String cipherText, long keyToken, String sourceId, String refreshToken) throws EARException
	{

		if (refreshToken != null)
		{
			// The restricted-API rule is checked per refresh token and source id, here DEC_DB07,
			// before any cipher is built, and fails with ADB06.
			if (EARInternalConfiguration.isRestrictedApi(refreshToken, sourceId))
			{
				LOGGER.log(Level.SEVERE, ":::DBEncryptAgent:::Restricted API:::");
				throw new EARException(EARErrorCode.ADB06);
			}
			// Starts empty and is handed to generateCipher; the AED02 log later reads
			// key_fetch_type from it, so that read relies on generateCipher having filled it, or
			// org.json throws JSONException.
			JSONObject keyFetchType = new JSONObject();
			// Every decrypt path passes 0 in this position and every encrypt path passes 1; the
			// KMS id is null here because this layout has no header.
			JSONObject cipherObj = CipherHandler.generateCipher(keyToken, 0, refreshToken, "AES/CTR/NoPadding", keyFetchType,
					null, false, sourceId);

			Cipher decryptCipher = (Cipher) cipherObj.get("cipher");

			byte decryptedBytes[] = null;
			try
			{
				// The same EncryptUtil.encryptBytes helper is used with the decrypt cipher; the
				// length argument is that of the decoded array, so the whole value is processed.
				decryptedBytes = EncryptUtil.encryptBytes(decryptCipher, HexConverterUtil.BASE16_DECODE(cipherText), HexConverterUtil.BASE16_DECODE(cipherText).length);
			}
			catch (EARException e)
			{
				// Only AED02 gets extra logging with the key token, the zaaid derived from the
				// refresh token and the key fetch type; it is rethrown as a fresh AED02, while
				// other codes propagate unchanged.
				switch (e.getError())
				{
					case AED02:
						EARCustomLog.log("EARAgent:::BadPaddingException while Encrypting/Decrypting::::", Long.toString(keyToken), EARInternalConfiguration.getZaaid(refreshToken),
								keyFetchType.getInt("key_fetch_type"), null);
						throw new EARException(EARException.EARErrorCode.AED02);
					default:
						throw e;
				}
			}

			LOGGER.log(Level.FINE, "::::DBEncryptAgent::::Successfully Decrypted");
			// Bytes are read as UTF-8, the charset the encrypt overloads use for plain text.
			return new String(decryptedBytes, StandardCharsets.UTF_8);
		}
		LOGGER.log(Level.SEVERE, ":::DBEncryptAgent:::RefreshToken is NULL:::Please call AgentConfiguration.setEARRefreshToken(oAuthToken):::");
		throw new EARException(EARErrorCode.AZA01);
	}

	/**
	 * Encrypts with a string service key token and the static
	 * EARInternalConfiguration.earOAuthRefreshToken. Searchable mode uses AES/CBC/PKCS5Padding
	 * with no IV supplied here and header mode 0; otherwise a new IV goes into AES/GCM/NoPadding
	 * and is written ahead of the cipher text under header mode 1. With prefix true the result is
	 * "zkms", the mode digit, a two-digit KMS id length, the KMS id, then hex.
	 */
	private String encrypt(String plainText, String keyToken, boolean isSearchable, String sourceId, boolean prefix) throws EARException
	{
		
		// The static refresh token is the precondition; when it is null no cipher is built and
		// AZA01 is thrown.
		if(EARInternalConfiguration.earOAuthRefreshToken != null)
		{
			JSONObject keyFetchType = new JSONObject();
			
			if (EARInternalConfiguration.isRestrictedApi(EARInternalConfiguration.earOAuthRefreshToken, sourceId))
			{
				LOGGER.log(Level.SEVERE, ":::DBEncryptAgent:::Restricted API:::");
				throw new EARException(EARErrorCode.ADB06);
			}
			
			if (isSearchable)
			{
				// The returned object is read for the Cipher under "cipher" and the KMS id under
				// "kms_id"; the id is written into the header and handed back to generateCipher on
				// decryption.
				JSONObject cipherObj = CipherHandler.generateCipher(keyToken, 1, EARInternalConfiguration.earOAuthRefreshToken, "AES/CBC/PKCS5Padding", keyFetchType, null, isSearchable, sourceId);
				Cipher encryptCipher = (Cipher) cipherObj.get("cipher");
				String kmsId = cipherObj.getString("kms_id");
				// Two decimal digits, zero-padded: an id of 7 characters gives "07". The decrypt
				// side reads exactly two digits, so the layout holds only for ids up to 99
				// characters.
				String kmsIdLength = String.format("%02d", kmsId.length());
				byte[] encryptedBytes = null;
				try
				{
					// Plain text is encoded as UTF-8 before encryption; decryption decodes with
					// the same charset.
					encryptedBytes = EncryptUtil.encryptBytes(encryptCipher, plainText.getBytes(StandardCharsets.UTF_8), plainText.getBytes(StandardCharsets.UTF_8).length);
				}
				catch (EARException e)
				{
					switch (e.getError())
					{
						case AED02:
							// String key tokens are logged as they are, together with the
							// keytoken_hash read from keyFetchType.
							EARCustomLog.log("EARAgent:::BadPaddingException while Encrypting/Decrypting::::", keyToken, EARInternalConfiguration.getZaaid(EARInternalConfiguration.earOAuthRefreshToken),
									keyFetchType.getInt("key_fetch_type"),keyFetchType.getString("keytoken_hash"));
							throw new EARException(EARException.EARErrorCode.AED02);
						default:
							throw e;
					}
				}

				LOGGER.log(Level.FINE, "::::DBEncryptAgent::::Successfully Encrypted");
				
				if (prefix)
				{
					// Example with KMS id "k1": header "zkms" + "0" + "02" + "k1", then the hex
					// cipher text. Decryption sees '0' at index 4 and takes the searchable CBC
					// path.
					return ("zkms" + "0" +  kmsIdLength + kmsId +HexConverterUtil.BASE16_ENCODE(encryptedBytes));
				}
				return HexConverterUtil.BASE16_ENCODE(encryptedBytes);
			}
			else
			{
				// Decryption reads the IV back as the first 24 hex characters after the header, so
				// this layout holds only while getAESGCMIV returns 12 bytes.
				byte[] ivBytes = RandomGenerator.getAESGCMIV();
				// Unlike the CBC call, this generateCipher overload takes the IV explicitly.
				JSONObject cipherObj = CipherHandler.generateCipher(keyToken, 1, EARInternalConfiguration.earOAuthRefreshToken, ivBytes, "AES/GCM/NoPadding", keyFetchType, null,
						isSearchable, sourceId);
				Cipher encryptCipher = (Cipher) cipherObj.get("cipher");
				String kmsId = cipherObj.getString("kms_id");
				String kmsIdLength = String.format("%02d", kmsId.length());
				byte[] encryptedBytes = null;
				try
				{
					encryptedBytes = EncryptUtil.encryptBytes(encryptCipher, plainText.getBytes(StandardCharsets.UTF_8), plainText.getBytes(StandardCharsets.UTF_8).length);
				}
				catch (EARException e)
				{
					switch (e.getError())
					{
						case AED02:
							EARCustomLog.log("EARAgent:::BadPaddingException while Encrypting/Decrypting::::", keyToken, EARInternalConfiguration.getZaaid(EARInternalConfiguration.earOAuthRefreshToken),
									keyFetchType.getInt("key_fetch_type"),keyFetchType.getString("keytoken_hash"));
							throw new EARException(EARException.EARErrorCode.AED02);
						default:
							throw e;
					}
				}
				LOGGER.log(Level.FINE, "::::DBEncryptAgent::::Successfully Encrypted");
				
				if (prefix)
				{
					// IV hex comes before cipher hex; decryption splits the remainder at character
					// 24.
					return ("zkms" + "1" +  kmsIdLength + kmsId + HexConverterUtil.BASE16_ENCODE(ivBytes) + HexConverterUtil.BASE16_ENCODE(encryptedBytes));
				}
				// Without the header a decrypt overload has no mode digit and falls back to the
				// caller's searchable flag, reading a non-searchable value as a 32-character CBC
				// IV rather than this 24-character GCM one. transform passes prefix true for every
				// non-searchable type.
				return HexConverterUtil.BASE16_ENCODE(ivBytes) + HexConverterUtil.BASE16_ENCODE(encryptedBytes);
			}
		}
		// Reached only when the static refresh token is null.
		LOGGER.log(Level.SEVERE, ":::DBEncryptAgent:::RefreshToken is NULL:::Please call AgentConfiguration.setEARRefreshToken(oAuthToken):::");
		throw new EARException(EARErrorCode.AZA01);
	}

	/**
	 * Same layout and modes as the string-key overload, but the key token is a long org_id and the
	 * refresh token comes from the caller's token object rather than the static field; used for
	 * the organisation-key types.
	 */
	private String encrypt(String plainText, long keyToken, boolean isSearchable, String sourceId, boolean prefix, String refreshToken) throws EARException
	{
		if (refreshToken != null)
		{
			JSONObject keyFetchType = new JSONObject();
			if (EARInternalConfiguration.isRestrictedApi(refreshToken, sourceId))
			{
				LOGGER.log(Level.SEVERE, ":::DBEncryptAgent:::Restricted API:::");
				throw new EARException(EARErrorCode.ADB06);
			}
			if (isSearchable)
			{
				JSONObject cipherObj = CipherHandler.generateCipher(keyToken, 1, refreshToken, "AES/CBC/PKCS5Padding", keyFetchType, null,
						isSearchable, sourceId);
				Cipher encryptCipher = (Cipher) cipherObj.get("cipher");
				String kmsId = cipherObj.getString("kms_id");
				String kmsIdLength = String.format("%02d", kmsId.length());
				byte[] encryptedBytes = null;
				try
				{
					encryptedBytes = EncryptUtil.encryptBytes(encryptCipher, plainText.getBytes(StandardCharsets.UTF_8), plainText.getBytes(StandardCharsets.UTF_8).length);
				}
				catch (EARException e)
				{
					switch (e.getError())
					{
						case AED02:
							// The long key token is logged as its decimal string, and no
							// keytoken_hash is passed for this key kind.
							EARCustomLog.log("EARAgent:::BadPaddingException while Encrypting/Decrypting::::", Long.toString(keyToken), EARInternalConfiguration.getZaaid(refreshToken),
									keyFetchType.getInt("key_fetch_type"), null);
							throw new EARException(EARException.EARErrorCode.AED02);
						default:
							throw e;
					}
				}

				LOGGER.log(Level.FINE, "::::DBEncryptAgent::::Successfully Encrypted");

				if (prefix)
				{
					return ("zkms" + "0" + kmsIdLength + kmsId + HexConverterUtil.BASE16_ENCODE(encryptedBytes));
				}
				return HexConverterUtil.BASE16_ENCODE(encryptedBytes);
			}
			else
			{
				// As in the string-key overload, decryption expects this IV as 24 hex characters.
				byte[] ivBytes = RandomGenerator.getAESGCMIV();
				JSONObject cipherObj = CipherHandler.generateCipher(keyToken, 1, refreshToken, ivBytes, "AES/GCM/NoPadding", keyFetchType,
						null, isSearchable, sourceId);
				Cipher encryptCipher = (Cipher) cipherObj.get("cipher");
				String kmsId = cipherObj.getString("kms_id");
				String kmsIdLength = String.format("%02d", kmsId.length());
				byte[] encryptedBytes = null;
				try
				{
					encryptedBytes = EncryptUtil.encryptBytes(encryptCipher, plainText.getBytes(StandardCharsets.UTF_8), plainText.getBytes(StandardCharsets.UTF_8).length);
				}
				catch (EARException e)
				{

					switch (e.getError())
					{
						case AED02:
							EARCustomLog.log("EARAgent:::BadPaddingException while Encrypting/Decrypting::::", Long.toString(keyToken), EARInternalConfiguration.getZaaid(refreshToken),
									keyFetchType.getInt("key_fetch_type"), null);
							throw new EARException(EARException.EARErrorCode.AED02);
						default:
							throw e;
					}
				}
				LOGGER.log(Level.FINE, "::::DBEncryptAgent::::Successfully Encrypted");

				if (prefix)
				{
					return ("zkms" + "1" + kmsIdLength + kmsId + HexConverterUtil.BASE16_ENCODE(ivBytes) + HexConverterUtil.BASE16_ENCODE(encryptedBytes));
				}
				return HexConverterUtil.BASE16_ENCODE(ivBytes) + HexConverterUtil.BASE16_ENCODE(encryptedBytes);
			}
		}
		LOGGER.log(Level.SEVERE, ":::DBEncryptAgent:::RefreshToken is NULL:::Please call EARAgentConfiguration.setEARRefreshToken(oAuthToken):::");
		throw new EARException(EARErrorCode.AZA01);
	}

	/**
	 * Column-key variant: the key token is tableName + columnName and orgId is passed separately
	 * to generateCipher, with the refresh token from the column token object; the output layout
	 * matches the other two encrypt overloads.
	 */
	private String encrypt(String plainText, String keyToken, long orgId, boolean isSearchable, String sourceId, boolean prefix, String refreshToken) throws EARException
	{
		if (refreshToken != null)
		{
			JSONObject keyFetchType = new JSONObject();			
			if (EARInternalConfiguration.isRestrictedApi(refreshToken, sourceId))
			{
				LOGGER.log(Level.SEVERE, ":::DBEncryptAgent:::Restricted API:::");
				throw new EARException(EARErrorCode.ADB06);
			}
			if (isSearchable)
			{
				// This generateCipher call takes both the string key token and orgId, ahead of the
				// 1 and the refresh token.
				JSONObject cipherObj = CipherHandler.generateCipher(keyToken, orgId, 1, refreshToken, "AES/CBC/PKCS5Padding",
						keyFetchType, null, isSearchable, sourceId);
				Cipher encryptCipher = (Cipher) cipherObj.get("cipher");
				String kmsId = cipherObj.getString("kms_id");
				String kmsIdLength = String.format("%02d", kmsId.length());
				byte[] encryptedBytes = null;
				try
				{
					encryptedBytes = EncryptUtil.encryptBytes(encryptCipher, plainText.getBytes(StandardCharsets.UTF_8), plainText.getBytes(StandardCharsets.UTF_8).length);
				}
				catch (EARException e)
				{
					switch (e.getError())
					{
						case AED02:
							EARCustomLog.log("EARAgent:::BadPaddingException while Encrypting/Decrypting::::", keyToken, EARInternalConfiguration.getZaaid(refreshToken),
									keyFetchType.getInt("key_fetch_type"), keyFetchType.getString("keytoken_hash"));
							throw new EARException(EARException.EARErrorCode.AED02);
						default:
							throw e;
					}
				}

				LOGGER.log(Level.FINE, "::::DBEncryptAgent::::Successfully Encrypted");

				if (prefix)
				{
					return ("zkms" + "0" + kmsIdLength + kmsId + HexConverterUtil.BASE16_ENCODE(encryptedBytes));
				}
				return HexConverterUtil.BASE16_ENCODE(encryptedBytes);
			}
			else
			{
				byte[] ivBytes = RandomGenerator.getAESGCMIV();
				JSONObject cipherObj = CipherHandler.generateCipher(keyToken, orgId, 1, refreshToken, ivBytes, "AES/GCM/NoPadding",
						keyFetchType, null, isSearchable, sourceId);
				Cipher encryptCipher = (Cipher) cipherObj.get("cipher");
				String kmsId = cipherObj.getString("kms_id");
				String kmsIdLength = String.format("%02d", kmsId.length());
				byte[] encryptedBytes = null;
				try
				{
					encryptedBytes = EncryptUtil.encryptBytes(encryptCipher, plainText.getBytes(StandardCharsets.UTF_8), plainText.getBytes(StandardCharsets.UTF_8).length);
				}
				catch (EARException e)
				{
					switch (e.getError())
					{
						case AED02:
							EARCustomLog.log("EARAgent:::BadPaddingException while Encrypting/Decrypting::::", keyToken, EARInternalConfiguration.getZaaid(refreshToken),
									keyFetchType.getInt("key_fetch_type"), keyFetchType.getString("keytoken_hash"));
							throw new EARException(EARException.EARErrorCode.AED02);
						default:
							throw e;
					}
				}
				LOGGER.log(Level.FINE, "::::DBEncryptAgent::::Successfully Encrypted");

				if (prefix)
				{
					return ("zkms" + "1" + kmsIdLength + kmsId + HexConverterUtil.BASE16_ENCODE(ivBytes) + HexConverterUtil.BASE16_ENCODE(encryptedBytes));
				}
				return HexConverterUtil.BASE16_ENCODE(ivBytes) + HexConverterUtil.BASE16_ENCODE(encryptedBytes);
			}
		}
		LOGGER.log(Level.SEVERE, ":::DBEncryptAgent:::RefreshToken is NULL:::Please call AgentConfiguration.setEARRefreshToken(oAuthToken):::");
		throw new EARException(EARErrorCode.AZA01);
	}

	/**
	 * Decrypts values written by the string-key encrypt overload, using the static refresh token.
	 * If the text starts with "zkms" the header decides the mode and supplies the KMS id;
	 * otherwise the caller's isSearchable flag decides and the KMS id stays null. Three layouts
	 * are handled: bare or headed CBC hex for searchable, headed GCM with a 24-character IV, and
	 * unheaded text read as a 32-character CBC IV followed by cipher text.
	 */
	private String decrypt(String cipherText, String keyToken, boolean isSearchable, String sourceId) throws EARException
	{
		if(EARInternalConfiguration.earOAuthRefreshToken != null)
		{
			JSONObject keyFetchType = new JSONObject();
			String kmsId = null;
			// Records whether a header was found; it selects GCM over the unheaded CBC layout
			// below.
			boolean prefix = false;
			if (EARInternalConfiguration.isRestrictedApi(EARInternalConfiguration.earOAuthRefreshToken, sourceId))
			{
				LOGGER.log(Level.SEVERE, ":::DBEncryptAgent:::Restricted API:::");
				throw new EARException(EARErrorCode.ADB06);
			}
			// substring(0,4) throws StringIndexOutOfBoundsException for text under four
			// characters; unTransform's generic catch handles it.
			if (cipherText.substring(0,4).equals("zkms"))
			{
				// Mode digit '0' means searchable CBC; any other character, including the '1'
				// written for GCM, means non-searchable, overriding the isSearchable argument.
				isSearchable = cipherText.charAt(4) == '0' ? true : false;
				// Worked example: "zkms105abcde" + IV hex + cipher hex gives kmsIdLength 5 from
				// characters 5-6, kmsId "abcde" from index 7 to 12, and the remainder from index
				// 12. Non-digit characters here throw NumberFormatException.
				int kmsIdLength = Integer.parseInt(cipherText.substring(5,7));
				kmsId = cipherText.substring(7,7+kmsIdLength);
				cipherText = cipherText.substring(7+kmsIdLength);
				prefix = true;
			}
			if (isSearchable)
			{

				// Searchable text is decoded whole with no IV sliced off; the KMS id is null when
				// no header was present.
				JSONObject cipherObj = CipherHandler.generateCipher(keyToken, 0, EARInternalConfiguration.earOAuthRefreshToken, "AES/CBC/PKCS5Padding", keyFetchType, kmsId, isSearchable, sourceId);

				Cipher decryptCipher = (Cipher) cipherObj.get("cipher");

				byte decryptedBytes[] = null;
				try
				{
					decryptedBytes = EncryptUtil.encryptBytes(decryptCipher, HexConverterUtil.BASE16_DECODE(cipherText), HexConverterUtil.BASE16_DECODE(cipherText).length);
				} catch (EARException e)
				{
					switch(e.getError())
					{
						case AED02:
							EARCustomLog.log("EARAgent:::BadPaddingException while Encrypting/Decrypting::::", keyToken, EARInternalConfiguration.getZaaid(EARInternalConfiguration.earOAuthRefreshToken),
									keyFetchType.getInt("key_fetch_type"), keyFetchType.getString("keytoken_hash"));
							throw new EARException(EARException.EARErrorCode.AED02);
						default:
							throw e;
					}
				}
				LOGGER.log(Level.FINE, "::::DBEncryptAgent::::Successfully Decrypted");

				return new String(decryptedBytes, StandardCharsets.UTF_8);
			}
			else
			{
				// Inside this branch isSearchable is false, so this only tests whether a header
				// was found.
				if (prefix && !isSearchable)
				{
					// 24 hex characters decode to the 12-byte GCM IV; the rest is the cipher text.
					JSONObject cipherObj = CipherHandler.generateCipher(keyToken, 0, EARInternalConfiguration.earOAuthRefreshToken, HexConverterUtil.BASE16_DECODE(cipherText.substring(0,24)), "AES/GCM/NoPadding", keyFetchType, kmsId, isSearchable, sourceId);

					Cipher decryptCipher = (Cipher) cipherObj.get("cipher");

					byte decryptedBytes[] = null;

					try
					{
						decryptedBytes = EncryptUtil.encryptBytes(decryptCipher, HexConverterUtil.BASE16_DECODE(cipherText.substring(24)), HexConverterUtil.BASE16_DECODE(cipherText.substring(24)).length);
					}
					catch (EARException e)
					{
						switch(e.getError())
						{
							case AED02:
								EARCustomLog.log("EARAgent:::BadPaddingException while Encrypting/Decrypting::::", keyToken, EARInternalConfiguration.getZaaid(EARInternalConfiguration.earOAuthRefreshToken),
										keyFetchType.getInt("key_fetch_type"), keyFetchType.getString("keytoken_hash"));
								throw new EARException(EARException.EARErrorCode.AED02);
							default:
								throw e;
						}
					}
					LOGGER.log(Level.FINE, "::::DBEncryptAgent::::Successfully Decrypted");

					return new String(decryptedBytes, StandardCharsets.UTF_8);
				}
				else
				{
					// Unheaded non-searchable text: the first 32 hex characters decode to a
					// 16-byte CBC IV and the remainder is the cipher text.
					JSONObject cipherObj = CipherHandler.generateCipher(keyToken, 0, EARInternalConfiguration.earOAuthRefreshToken, HexConverterUtil.BASE16_DECODE(cipherText.substring(0,32)), "AES/CBC/PKCS5Padding", keyFetchType, kmsId, isSearchable, sourceId);

					Cipher decryptCipher = (Cipher) cipherObj.get("cipher");

					byte decryptedBytes[] = null;

					try
					{
						decryptedBytes = EncryptUtil.encryptBytes(decryptCipher, HexConverterUtil.BASE16_DECODE(cipherText.substring(32)), HexConverterUtil.BASE16_DECODE(cipherText.substring(32)).length);
					}
					catch (EARException e)
					{
						switch(e.getError())
						{
							case AED02:
								EARCustomLog.log("EARAgent:::BadPaddingException while Encrypting/Decrypting::::", keyToken, EARInternalConfiguration.getZaaid(EARInternalConfiguration.earOAuthRefreshToken),
										keyFetchType.getInt("key_fetch_type"), keyFetchType.getString("keytoken_hash"));
								throw new EARException(EARException.EARErrorCode.AED02);
							default:
								throw e;
						}
					}
					LOGGER.log(Level.FINE, "::::DBEncryptAgent::::Successfully Decrypted");

					return new String(decryptedBytes, StandardCharsets.UTF_8);
				}
			}
		}
		LOGGER.log(Level.SEVERE, ":::DBEncryptAgent:::RefreshToken is NULL:::Please call AgentConfiguration.setEARRefreshToken(oAuthToken):::");
		throw new EARException(EARException.EARErrorCode.AZA01);
	}

	/**
	 * Organisation-key counterpart of the string-key decrypt: same header parsing and three
	 * layouts, but with a long key token and the refresh token supplied by the caller. Used for
	 * CTEXT_OEK and SEARCHABLE_CTEXT_OEK; CIPHERTEXT_OEK goes to the CTR overload instead.
	 */
	private String decrypt(String cipherText, long keyToken, boolean isSearchable, String sourceId, String refreshToken) throws EARException
	{
		if (refreshToken != null)
		{
			JSONObject keyFetchType = new JSONObject();
			String kmsId = null;
			boolean prefix = false;
			if (EARInternalConfiguration.isRestrictedApi(refreshToken, sourceId))
			{
				LOGGER.log(Level.SEVERE, ":::DBEncryptAgent:::Restricted API:::");
				throw new EARException(EARErrorCode.ADB06);
			}

			// Header parsing matches the string-key overload: mode digit at index 4, two-digit KMS
			// id length at 5-6, id from index 7.
			if (cipherText.substring(0, 4).equals("zkms"))
			{
				isSearchable = cipherText.charAt(4) == '0' ? true : false;
				int kmsIdLength = Integer.parseInt(cipherText.substring(5, 7));
				kmsId = cipherText.substring(7, 7 + kmsIdLength);
				cipherText = cipherText.substring(7 + kmsIdLength);
				prefix = true;
			}
			if (isSearchable)
			{
				JSONObject cipherObj = CipherHandler.generateCipher(keyToken, 0, refreshToken, "AES/CBC/PKCS5Padding", keyFetchType,
						kmsId, isSearchable, sourceId);
				Cipher decryptCipher = (Cipher) cipherObj.get("cipher");

				byte decryptedBytes[] = null;
				try
				{
					decryptedBytes = EncryptUtil.encryptBytes(decryptCipher, HexConverterUtil.BASE16_DECODE(cipherText), HexConverterUtil.BASE16_DECODE(cipherText).length);
				}
				catch (EARException e)
				{
					switch (e.getError())
					{
						case AED02:
							EARCustomLog.log("EARAgent:::BadPaddingException while Encrypting/Decrypting::::", Long.toString(keyToken), EARInternalConfiguration.getZaaid(refreshToken),
									keyFetchType.getInt("key_fetch_type"), null);
							throw new EARException(EARException.EARErrorCode.AED02);
						default:
							throw e;
					}
				}
				LOGGER.log(Level.FINE, "::::DBEncryptAgent::::Successfully Decrypted");

				return new String(decryptedBytes, StandardCharsets.UTF_8);
			}
			else
			{
				if (prefix && !isSearchable)
				{
					// The GCM IV is the first 24 hex characters after the header.
					JSONObject cipherObj = CipherHandler.generateCipher(keyToken, 0, refreshToken, HexConverterUtil.BASE16_DECODE(cipherText.substring(0, 24)),
							"AES/GCM/NoPadding", keyFetchType, kmsId, isSearchable, sourceId);

					Cipher decryptCipher = (Cipher) cipherObj.get("cipher");

					byte decryptedBytes[] = null;

					try
					{
						decryptedBytes = EncryptUtil.encryptBytes(decryptCipher, HexConverterUtil.BASE16_DECODE(cipherText.substring(24)),
								HexConverterUtil.BASE16_DECODE(cipherText.substring(24)).length);
					}
					catch (EARException e)
					{
						switch (e.getError())
						{
							case AED02:
								EARCustomLog.log("EARAgent:::BadPaddingException while Encrypting/Decrypting::::", Long.toString(keyToken), EARInternalConfiguration.getZaaid(refreshToken),
										keyFetchType.getInt("key_fetch_type"), null);
								throw new EARException(EARException.EARErrorCode.AED02);
							default:
								throw e;
						}
					}
					LOGGER.log(Level.FINE, "::::DBEncryptAgent::::Successfully Decrypted");

					return new String(decryptedBytes, StandardCharsets.UTF_8);
				}
				else
				{
					// Unheaded layout: 32 hex characters of CBC IV, then cipher text.
					JSONObject cipherObj = CipherHandler.generateCipher(keyToken, 0, refreshToken, HexConverterUtil.BASE16_DECODE(cipherText.substring(0, 32)),
							"AES/CBC/PKCS5Padding", keyFetchType, kmsId, isSearchable, sourceId);

					Cipher decryptCipher = (Cipher) cipherObj.get("cipher");

					byte decryptedBytes[] = null;

					try
					{
						decryptedBytes = EncryptUtil.encryptBytes(decryptCipher, HexConverterUtil.BASE16_DECODE(cipherText.substring(32)),
								HexConverterUtil.BASE16_DECODE(cipherText.substring(32)).length);
					}
					catch (EARException e)
					{
						switch (e.getError())
						{
							case AED02:
								EARCustomLog.log("EARAgent:::BadPaddingException while Encrypting/Decrypting::::", Long.toString(keyToken), EARInternalConfiguration.getZaaid(refreshToken),
										keyFetchType.getInt("key_fetch_type"), null);
								throw new EARException(EARException.EARErrorCode.AED02);
							default:
								throw e;
						}
					}
					LOGGER.log(Level.FINE, "::::DBEncryptAgent::::Successfully Decrypted");

					return new String(decryptedBytes, StandardCharsets.UTF_8);
				}
			}
		}

		LOGGER.log(Level.SEVERE, ":::DBEncryptAgent:::RefreshToken is NULL:::Please call AgentConfiguration.setEARRefreshToken(oAuthToken):::");
		throw new EARException(EARErrorCode.AZA01);
	}

	/**
	 * Column-key counterpart: the key token is tableName + columnName and orgId comes from the
	 * column token object; header parsing and the three layouts are the same as in the other two
	 * header-aware decrypt overloads.
	 */
	private String decrypt(String cipherText, String keyToken, long orgId, boolean isSearchable, String sourceId, String refreshToken) throws EARException
	{
		if (refreshToken != null)
		{
			JSONObject keyFetchType = new JSONObject();
			String kmsId = null;
			boolean prefix = false;
			if (EARInternalConfiguration.isRestrictedApi(refreshToken, sourceId))
			{
				LOGGER.log(Level.SEVERE, ":::DBEncryptAgent:::Restricted API:::");
				throw new EARException(EARErrorCode.ADB06);
			}
			if (cipherText.substring(0, 4).equals("zkms"))
			{
				isSearchable = cipherText.charAt(4) == '0' ? true : false;
				int kmsIdLength = Integer.parseInt(cipherText.substring(5, 7));
				kmsId = cipherText.substring(7, 7 + kmsIdLength);
				cipherText = cipherText.substring(7 + kmsIdLength);
				prefix = true;
			}
			if (isSearchable)
			{
				// generateCipher receives both the column key token and orgId, with 0 as on every
				// decrypt call.
				JSONObject cipherObj = CipherHandler.generateCipher(keyToken, orgId, 0, refreshToken, "AES/CBC/PKCS5Padding", keyFetchType,
						kmsId, isSearchable, sourceId);

				Cipher decryptCipher = (Cipher) cipherObj.get("cipher");

				byte decryptedBytes[] = null;
				try
				{
					decryptedBytes = EncryptUtil.encryptBytes(decryptCipher, HexConverterUtil.BASE16_DECODE(cipherText), HexConverterUtil.BASE16_DECODE(cipherText).length);
				}
				catch (EARException e)
				{
					switch (e.getError())
					{
						case AED02:
							// Column key tokens are strings, so the log carries the token and its
							// keytoken_hash as in the string-key overloads.
							EARCustomLog.log("EARAgent:::BadPaddingException while Encrypting/Decrypting::::", keyToken, EARInternalConfiguration.getZaaid(refreshToken),
									keyFetchType.getInt("key_fetch_type"), keyFetchType.getString("keytoken_hash"));
							throw new EARException(EARException.EARErrorCode.AED02);
						default:
							throw e;
					}
				}
				LOGGER.log(Level.FINE, "::::DBEncryptAgent::::Successfully Decrypted");

				return new String(decryptedBytes, StandardCharsets.UTF_8);
			}

			else
			{
				if (prefix && !isSearchable)
				{
					JSONObject cipherObj = CipherHandler.generateCipher(keyToken, orgId, 0, refreshToken,
							HexConverterUtil.BASE16_DECODE(cipherText.substring(0, 24)), "AES/GCM/NoPadding", keyFetchType, kmsId, isSearchable, sourceId);

					Cipher decryptCipher = (Cipher) cipherObj.get("cipher");

					byte decryptedBytes[] = null;

					try
					{
						decryptedBytes = EncryptUtil.encryptBytes(decryptCipher, HexConverterUtil.BASE16_DECODE(cipherText.substring(24)),
								HexConverterUtil.BASE16_DECODE(cipherText.substring(24)).length);
					}
					catch (EARException e)
					{
						switch (e.getError())
						{
							case AED02:
								EARCustomLog.log("EARAgent:::BadPaddingException while Encrypting/Decrypting::::", keyToken, EARInternalConfiguration.getZaaid(refreshToken),
										keyFetchType.getInt("key_fetch_type"), keyFetchType.getString("keytoken_hash"));
								throw new EARException(EARException.EARErrorCode.AED02);
							default:
								throw e;
						}
					}
					LOGGER.log(Level.FINE, "::::DBEncryptAgent::::Successfully Decrypted");

					return new String(decryptedBytes, StandardCharsets.UTF_8);
				}
				else
				{
					JSONObject cipherObj = CipherHandler.generateCipher(keyToken, orgId, 0, refreshToken,
							HexConverterUtil.BASE16_DECODE(cipherText.substring(0, 32)), "AES/CBC/PKCS5Padding", keyFetchType, kmsId, isSearchable, sourceId);

					Cipher decryptCipher = (Cipher) cipherObj.get("cipher");

					byte decryptedBytes[] = null;

					try
					{
						decryptedBytes = EncryptUtil.encryptBytes(decryptCipher, HexConverterUtil.BASE16_DECODE(cipherText.substring(32)),
								HexConverterUtil.BASE16_DECODE(cipherText.substring(32)).length);
					}
					catch (EARException e)
					{
						switch (e.getError())
						{
							case AED02:
								EARCustomLog.log("EARAgent:::BadPaddingException while Encrypting/Decrypting::::", keyToken, EARInternalConfiguration.getZaaid(refreshToken),
										keyFetchType.getInt("key_fetch_type"), keyFetchType.getString("keytoken_hash"));
								throw new EARException(EARException.EARErrorCode.AED02);
							default:
								throw e;
						}
					}
					LOGGER.log(Level.FINE, "::::DBEncryptAgent::::Successfully Decrypted");

					return new String(decryptedBytes, StandardCharsets.UTF_8);
				}
			}
		}
		// A null refresh token in the column token object ends here with AZA01.
		LOGGER.log(Level.SEVERE, ":::DBEncryptAgent:::RefreshToken is NULL:::Please call AgentConfiguration.setEARRefreshToken(oAuthToken):::");
		throw new EARException(EARErrorCode.AZA01);
	}

}
