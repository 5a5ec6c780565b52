/*
 * Encrypts column values on write and decrypts them on read for a DTTransformer, choosing a key
 * and a cipher layout from the column's data type string. transform and unTransform first pass
 * null and empty values through, then reject the CEK types when the table or column name is
 * missing, then map each type to a KeyTokenGenerator token and to the searchable or non-searchable
 * path of the private encrypt and decrypt overloads. Every cipher is built by CipherHandler from
 * that token and the shared static DBEncryptAgent.earOAuthRefreshToken, so that token must be set
 * before any call or each one fails with EARException "E000". Read failures yield null unless
 * AgentConfiguration.throwExceptionOnDecryption is set; write failures always throw
 * IllegalArgumentException.
 */
package com.zoho.ear.dbencryptagent.udt;

import com.adventnet.db.adapter.DTTransformer;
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

/**
 * Holds no instance state; all shared state is the static refresh token and the static
 * configuration flag.
 */
public class CipherTextDTTransformer implements DTTransformer
{
    private static final Logger LOGGER = Logger.getLogger(CipherTextDTTransformer.class.getName());

    /**
     * Turns a stored hex string back into plain text; the result is a String for every known data
     * type, or null after a handled failure.
     */
    @Override
    public Object unTransform(String tableName, String columnName, Object columnValue, String columnDataType)
    {
        try
        {
            // A null column value stays null and an empty string stays empty, so neither is ever
            // decrypted; transform applies the same rule, so empty text round-trips as empty.
            if (columnValue == null)
            {
                return columnValue;
            }
            String encryptedText = columnValue.toString();
            if (encryptedText.isEmpty())
            {
                return encryptedText;
            }
            // Column-key types need both names to look up a key; the left side is checked first,
            // so with both names present columnDataType is not touched here and a null type fails
            // later instead.
            if ((columnName == null || tableName == null) && (columnDataType.equals("CTEXT_CEK") || columnDataType.equals("SEARCHABLE_CTEXT_CEK")))
            {
                LOGGER.log(Level.SEVERE, "::::DBEncryptAgent:::Exception while Decrypting::::For Table:::{0}::Column:::{1}:::DataType:::{2}", new Object[] { tableName, columnName, columnDataType });
                LOGGER.log(Level.FINE, "::::DBEncryptAgent::::Exception While Decrypting Value:::{0}", columnValue);
                // The flag decides whether a bad read surfaces as an exception or silently becomes
                // null; the same choice is repeated in both catch blocks.
                if(AgentConfiguration.throwExceptionOnDecryption){
                    throw new IllegalArgumentException("DBEncryptAgent:::Exception while Decrypting::::");
                }
                return null;
            }

            // Decrypting based on the column data type
            if (columnDataType.equals("CIPHERTEXT_OEK"))
            {
                return decrypt(encryptedText, KeyTokenGenerator.getOrgFLEKeyToken());
            }
            else if (columnDataType.equals("CTEXT"))
            {
                // The boolean selects the layout: false expects a 32-hex-character IV prefix, true
                // expects bare hex ciphertext. It must match the flag transform used when the
                // value was written.
                return decrypt(encryptedText, KeyTokenGenerator.getServiceFLEKeyToken(), false);
            }
            else if (columnDataType.equals("CTEXT_OEK"))
            {
                return decrypt(encryptedText, KeyTokenGenerator.getOrgFLEKeyToken(), false);
            }
            else if (columnDataType.equals("CTEXT_CEK"))
            {
                return decrypt(encryptedText, KeyTokenGenerator.getColumnFLEKeyToken(tableName, columnName), false);
            }
            else if (columnDataType.equals("SEARCHABLE_CTEXT"))
            {
                return decrypt(encryptedText, KeyTokenGenerator.getServiceFLEKeyToken(), true);
            }
            else if (columnDataType.equals("SEARCHABLE_CTEXT_OEK"))
            {
                return decrypt(encryptedText, KeyTokenGenerator.getOrgFLEKeyToken(), true);
            }
            else if (columnDataType.equals("SEARCHABLE_CTEXT_CEK"))
            {
                return decrypt(encryptedText, KeyTokenGenerator.getColumnFLEKeyToken(tableName, columnName), true);
            }
            // This exception is thrown inside the try, so the generic catch below receives it and
            // it ends as null or as an exception with a generic message, depending on the flag.
            LOGGER.log(Level.SEVERE, "::::DBEncryptAgent::::Exception while Decrypting::::Unknown Column Name Given::::" + columnDataType);
            throw new IllegalArgumentException("DBEncryptAgent::::Exception while Decrypting::::Unknown Column Name Given::::" + columnDataType);
        }
        catch (EARException earException)
        {
            LOGGER.log(Level.SEVERE, "::::DBEncryptAgent:::Exception while Decrypting::::For Table:::{0}::Column:::{1}:::DataType:::{2}:::Exception:::{3}", new Object[] { tableName, columnName, columnDataType, earException });
            LOGGER.log(Level.FINE, "::::DBEncryptAgent::::Exception While Decrypting Value:::{0}", columnValue);
            if(AgentConfiguration.throwExceptionOnDecryption){
                throw new IllegalArgumentException("DBEncryptAgent:::Exception while Decrypting::::");
            }
            return null;
        }
        catch (Exception exception)
        {
            LOGGER.log(Level.SEVERE, "::::DBEncryptAgent:::Exception while Decrypting::::For Table:::{0}::Column:::{1}:::DataType:::{2}:::Exception:::{3}", new Object[] { tableName, columnName, columnDataType, exception });
            LOGGER.log(Level.FINE, "::::DBEncryptAgent::::Exception While Decrypting Value:::{0}", columnValue);
            if(AgentConfiguration.throwExceptionOnDecryption){
                throw new IllegalArgumentException("DBEncryptAgent:::Exception while Decrypting::::");
            }
            return null;
        }
    }

    /**
     * Returns hex text for every supported type; unlike unTransform, every failure path ends in
     * IllegalArgumentException.
     */
    @Override
    public Object transform(String tableName, String columnName, Object columnValue, String columnDataType)
    {
        try
        {
            if (columnValue == null)
            {
                return columnValue;
            }
            String encryptedValue = columnValue.toString();
            if (encryptedValue.isEmpty())
            {
                return encryptedValue;
            }
            // The exception thrown here is caught by the generic catch and rethrown with the same
            // generic message.
            if ((columnName == null || tableName == null) && (columnDataType.equals("CTEXT_CEK") || columnDataType.equals("SEARCHABLE_CTEXT_CEK")))
            {
                LOGGER.log(Level.SEVERE, "::::DBEncryptAgent:::Exception while Encrypting::::For Table:::{0}::Column:::{1}:::DataType:::{2}", new Object[] { tableName, columnName, columnDataType });
                throw new IllegalArgumentException("DBEncryptAgent::::Exception while Encrypting::::");
            }
            // The type-to-key mapping must stay identical to the one in unTransform, or stored
            // values can no longer be read back.
            if (columnDataType.equals("CTEXT"))
            {
                return encrypt(encryptedValue, KeyTokenGenerator.getServiceFLEKeyToken(), false);
            }
            else if (columnDataType.equals("CTEXT_OEK"))
            {
                return encrypt(encryptedValue, KeyTokenGenerator.getOrgFLEKeyToken(), false);
            }
            else if (columnDataType.equals("CTEXT_CEK"))
            {
                return encrypt(encryptedValue, KeyTokenGenerator.getColumnFLEKeyToken(tableName, columnName), false);
            }
            else if (columnDataType.equals("SEARCHABLE_CTEXT"))
            {
                return encrypt(encryptedValue, KeyTokenGenerator.getServiceFLEKeyToken(), true);
            }
            else if (columnDataType.equals("SEARCHABLE_CTEXT_OEK"))
            {
                return encrypt(encryptedValue, KeyTokenGenerator.getOrgFLEKeyToken(), true);
            }
            else if (columnDataType.equals("SEARCHABLE_CTEXT_CEK"))
            {
                return encrypt(encryptedValue, KeyTokenGenerator.getColumnFLEKeyToken(tableName, columnName), true);
            }
            // The data type is only written to the log; the exception that leaves the method after
            // the generic catch carries no type name.
            LOGGER.log(Level.SEVERE, "::::DBEncryptAgent::::Exception while Encrypting::::Unknown Column Name Given::::" + columnDataType);
            throw new IllegalArgumentException("DBEncryptAgent::::Exception while Encrypting::::Unknown Column Name Given::::" + columnDataType);
        }
        catch (EARException earException)
        {
            LOGGER.log(Level.SEVERE, "::::DBEncryptAgent:::Exception while Encrypting::::For Table:::{0}::Column:::{1}:::DataType:::{2}:::Exception:::{3}", new Object[] { tableName, columnName, columnDataType, earException });
            throw new IllegalArgumentException("DBEncryptAgent::::Exception while Encrypting::::");
        }
        catch (Exception exception)
        {
            LOGGER.log(Level.SEVERE, "::::DBEncryptAgent:::Exception while Encrypting::::For Table:::{0}::Column:::{1}:::DataType:::{2}:::Exception:::{3}", new Object[] { tableName, columnName, columnDataType, exception });
            throw new IllegalArgumentException("DBEncryptAgent::::Exception while Encrypting::::");
        }
    }

    // Cipher mode passed to CipherHandler: 0 decrypts, 1 encrypts
    private String decrypt(String encryptedValue, long keyToken) throws EARException
    {
        // The refresh token is read on every call, so it can be set or replaced at runtime without
        // rebuilding this transformer.
        if (DBEncryptAgent.earOAuthRefreshToken != null)
        {
            Cipher decryptionCipher = CipherHandler.generateCipher(keyToken, 0, DBEncryptAgent.earOAuthRefreshToken, "AES/CTR/NoPadding");
            // The base-16 text is decoded twice, once for the data and once for its length; the
            // cipher passed in was built in mode 0.
            byte[] decryptedBytes = EncryptUtil.encryptBytes(decryptionCipher, HexConverterUtil.BASE16_DECODE(encryptedValue), HexConverterUtil.BASE16_DECODE(encryptedValue).length);
            LOGGER.log(Level.FINE, "::::DBEncryptAgent::::Successfully Decrypted");
            return new String(decryptedBytes, StandardCharsets.UTF_8);
        }
        LOGGER.log(Level.SEVERE, ":::DBEncryptAgent:::RefreshToken is NULL:::Please call DBEncryptAgent.setEARRefreshToken(yourOAuthToken):::");
        throw new EARException("E000");
    }

    /**
     * Same as the long-token overload below except for the key token type; the compiler picks the
     * overload from the static type of the token, so changes must be made to both.
     */
    private String encrypt(String unEncryptedValue, String keyToken, boolean isSearchable) throws EARException
    {
        if (DBEncryptAgent.earOAuthRefreshToken != null)
        {
            // The searchable path passes no IV to generateCipher and stores no IV prefix; its
            // output is the bare hex ciphertext.
            if (isSearchable)
            {
                Cipher encryptionCipher = CipherHandler.generateCipher(keyToken, 1, DBEncryptAgent.earOAuthRefreshToken, "AES/CBC/PKCS5Padding");
                byte[] encryptedBytes = EncryptUtil.encryptBytes(encryptionCipher, unEncryptedValue.getBytes(StandardCharsets.UTF_8), unEncryptedValue.getBytes(StandardCharsets.UTF_8).length);
                LOGGER.log(Level.FINE, "::::DBEncryptAgent::::Successfully Encrypted");
                return HexConverterUtil.BASE16_ENCODE(encryptedBytes);
            }
            // The IV is handed to the cipher and also stored, since decrypt needs it back to
            // rebuild the cipher.
            byte[] iv = RandomGenerator.getAESIV();
            Cipher encryptionCipher = CipherHandler.generateCipher(keyToken, 1, DBEncryptAgent.earOAuthRefreshToken, iv, "AES/CBC/PKCS5Padding");
            byte[] encryptedBytes = EncryptUtil.encryptBytes(encryptionCipher, unEncryptedValue.getBytes(StandardCharsets.UTF_8), unEncryptedValue.getBytes(StandardCharsets.UTF_8).length);
            LOGGER.log(Level.FINE, "::::DBEncryptAgent::::Successfully Encrypted");
            // Output is IV hex followed by ciphertext hex. For "hello" (5 UTF-8 bytes) PKCS5 pads
            // to one 16-byte block, so with a 16-byte IV the result is 32 + 32 = 64 hex
            // characters, while the searchable form would be 32.
            return HexConverterUtil.BASE16_ENCODE(iv) + HexConverterUtil.BASE16_ENCODE(encryptedBytes);
        }
        // Reached only when no refresh token has been set; the EARException is turned into
        // IllegalArgumentException by transform.
        LOGGER.log(Level.SEVERE, ":::DBEncryptAgent:::RefreshToken is NULL:::Please call DBEncryptAgent.setEARRefreshToken(yourOAuthToken):::");
        throw new EARException("E000");
    }

    /**
     * Identical to the String-token overload above; the org token must be a long, since the
     * two-argument decrypt it is passed to only accepts a long.
     */
    private String encrypt(String unEncryptedValue, long keyToken, boolean isSearchable) throws EARException
    {
        if (DBEncryptAgent.earOAuthRefreshToken != null)
        {
            if (isSearchable)
            {
                Cipher encryptionCipher = CipherHandler.generateCipher(keyToken, 1, DBEncryptAgent.earOAuthRefreshToken, "AES/CBC/PKCS5Padding");
                byte[] encryptedBytes = EncryptUtil.encryptBytes(encryptionCipher, unEncryptedValue.getBytes(StandardCharsets.UTF_8), unEncryptedValue.getBytes(StandardCharsets.UTF_8).length);
                LOGGER.log(Level.FINE, "::::DBEncryptAgent::::Successfully Encrypted");
                return HexConverterUtil.BASE16_ENCODE(encryptedBytes);
            }
            byte[] iv = RandomGenerator.getAESIV();
            Cipher encryptionCipher = CipherHandler.generateCipher(keyToken, 1, DBEncryptAgent.earOAuthRefreshToken, iv, "AES/CBC/PKCS5Padding");
            byte[] encryptedBytes = EncryptUtil.encryptBytes(encryptionCipher, unEncryptedValue.getBytes(StandardCharsets.UTF_8), unEncryptedValue.getBytes(StandardCharsets.UTF_8).length);
            LOGGER.log(Level.FINE, "::::DBEncryptAgent::::Successfully Encrypted");
            return HexConverterUtil.BASE16_ENCODE(iv) + HexConverterUtil.BASE16_ENCODE(encryptedBytes);
        }
        LOGGER.log(Level.SEVERE, ":::DBEncryptAgent:::RefreshToken is NULL:::Please call DBEncryptAgent.setEARRefreshToken(yourOAuthToken):::");
        throw new EARException("E000");
    }

    /**
     * Reverses the String-token encrypt overload; the same isSearchable value used when writing
     * must be passed here.
     */
    private String decrypt(String cipherText, String keyToken, boolean isSearchable) throws EARException
    {
        if (DBEncryptAgent.earOAuthRefreshToken != null)
        {
            // No IV is read from the text, matching the searchable encrypt branch that stored
            // none.
            if (isSearchable)
            {
                Cipher encryptionCipher = CipherHandler.generateCipher(keyToken, 0, DBEncryptAgent.earOAuthRefreshToken, "AES/CBC/PKCS5Padding");
                byte[] decryptedBytes = EncryptUtil.encryptBytes(encryptionCipher, HexConverterUtil.BASE16_DECODE(cipherText), HexConverterUtil.BASE16_DECODE(cipherText).length);
                LOGGER.log(Level.FINE, "::::DBEncryptAgent::::Successfully Decrypted");
                return new String(decryptedBytes, StandardCharsets.UTF_8);
            }
            // The first 32 hex characters hold the IV, the rest is the encrypted data
            Cipher encryptionCipher = CipherHandler.generateCipher(keyToken, 0, DBEncryptAgent.earOAuthRefreshToken, HexConverterUtil.BASE16_DECODE(cipherText.substring(0, 32)), "AES/CBC/PKCS5Padding");
            byte[] decryptedBytes = EncryptUtil.encryptBytes(encryptionCipher, HexConverterUtil.BASE16_DECODE(cipherText.substring(32)), HexConverterUtil.BASE16_DECODE(cipherText.substring(32)).length);
            LOGGER.log(Level.FINE, "::::DBEncryptAgent::::Successfully Decrypted");
            return new String(decryptedBytes, StandardCharsets.UTF_8);
        }
        LOGGER.log(Level.SEVERE, ":::DBEncryptAgent:::RefreshToken is NULL:::Please call DBEncryptAgent.setEARRefreshToken(yourOAuthToken):::");
        throw new EARException("E000");
    }

    /**
     * Mirror of the String-token decrypt for long tokens; keep both layouts in step with the
     * encrypt overloads.
     */
    private String decrypt(String cipherText, long keyToken, boolean isSearchable) throws EARException
    {
        if (DBEncryptAgent.earOAuthRefreshToken != null)
        {
            if (isSearchable)
            {
                Cipher encryptionCipher = CipherHandler.generateCipher(keyToken, 0, DBEncryptAgent.earOAuthRefreshToken, "AES/CBC/PKCS5Padding");
                byte[] decryptedBytes = EncryptUtil.encryptBytes(encryptionCipher, HexConverterUtil.BASE16_DECODE(cipherText), HexConverterUtil.BASE16_DECODE(cipherText).length);
                LOGGER.log(Level.FINE, "::::DBEncryptAgent::::Successfully Decrypted");
                return new String(decryptedBytes, StandardCharsets.UTF_8);
            }
            // Same IV split as the String-token overload: decode the first 32 characters as the
            // IV, the remainder as ciphertext.
            Cipher encryptionCipher = CipherHandler.generateCipher(keyToken, 0, DBEncryptAgent.earOAuthRefreshToken, HexConverterUtil.BASE16_DECODE(cipherText.substring(0, 32)), "AES/CBC/PKCS5Padding");
            byte[] decryptedBytes = EncryptUtil.encryptBytes(encryptionCipher, HexConverterUtil.BASE16_DECODE(cipherText.substring(32)), HexConverterUtil.BASE16_DECODE(cipherText.substring(32)).length);
            LOGGER.log(Level.FINE, "::::DBEncryptAgent::::Successfully Decrypted");
            return new String(decryptedBytes, StandardCharsets.UTF_8);
        }
        // unTransform turns this EARException into null or IllegalArgumentException according to
        // AgentConfiguration.throwExceptionOnDecryption.
        LOGGER.log(Level.SEVERE, ":::DBEncryptAgent:::RefreshToken is NULL:::Please call DBEncryptAgent.setEARRefreshToken(yourOAuthToken):::");
        throw new EARException("E000");
    }
}
