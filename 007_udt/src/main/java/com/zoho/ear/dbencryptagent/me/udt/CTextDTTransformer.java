/*
 * Encrypts and decrypts text column values as the database layer writes and reads them, choosing
 * the key token and cipher layout from the column data type. transform and unTransform share one
 * switch over four type names: the plain types use random-IV AES/CBC, while the SEARCHABLE types
 * set largePayload and use AES/CBC with no IV in the output. Output is hex text, with the IV's hex
 * first when one is used. decrypt also accepts a "zkms"-prefixed layout that carries its own mode
 * flag and key token.
 */
package com.zoho.ear.dbencryptagent.me.udt;

import com.adventnet.db.adapter.DTTransformer;
import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.ear.common.util.CipherHandler;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EncryptUtil;
import com.zoho.ear.common.util.HexConverterUtil;
import com.zoho.ear.common.util.RandomGenerator;
import com.zoho.ear.dbencryptagent.KeyTokenGenerator;

import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

public class CTextDTTransformer implements DTTransformer
{
    private static final Logger LOGGER = Logger.getLogger(CTextDTTransformer.class.getName());

    /**
     * Reverses transform. Null and empty values pass through unchanged. Any other failure is
     * logged and returns null, unless AgentConfiguration.throwExceptionOnDecryption is set, in
     * which case it throws a generic IllegalArgumentException.
     */
    @Override
    public Object unTransform(String tableName, String columnName, Object columnValue, String columnDataType)
    {
        try
        {
            if (columnValue == null)
            {
                return columnValue;
            }
            String cipherData = columnValue.toString();
            if (cipherData.isEmpty())
            {
                return cipherData;
            }
            // Both names are needed because the CEK types look up a per-column key token. The
            // exception thrown when the flag is set is caught by the generic catch below, logged
            // again and rethrown.
            if (columnName == null || tableName == null)
            {
                LOGGER.log(Level.SEVERE, "KMSAgent::::DBEncryptAgent:::Exception while Decrypting::::For Table:::{0}::Column:::{1}:::DataType:::{2}", new Object[] { tableName, columnName, columnDataType });
                LOGGER.log(Level.FINE, "KMSAgent::::DBEncryptAgent::::Exception While Decrypting Value:::{0}", columnValue);
                if (AgentConfiguration.throwExceptionOnDecryption)
                {
                    throw new IllegalArgumentException("KMSAgent::::DBEncryptAgent:::Exception while Decrypting::::");
                }
                return null;
            }
            // A null columnDataType makes this call throw NullPointerException, which ends in the
            // generic catch like any other failure.
            if (columnDataType.equals("CTEXT"))
            {
                return decrypt(cipherData, KeyTokenGenerator.getServiceFLEKeyToken(), false);
            }
            else if (columnDataType.equals("CTEXT_CEK"))
            {
                // CEK types use a token tied to this table and column. The service-wide token is
                // used for the non-CEK types.
                return decrypt(cipherData, KeyTokenGenerator.getColumnFLEKeyToken(tableName, columnName), false);
            }
            else if (columnDataType.equals("SEARCHABLE_CTEXT"))
            {
                // The SEARCHABLE types pass true, so the hex is decoded whole as CBC ciphertext
                // with no leading IV.
                return decrypt(cipherData, KeyTokenGenerator.getServiceFLEKeyToken(), true);
            }
            else if (columnDataType.equals("SEARCHABLE_CTEXT_CEK"))
            {
                return decrypt(cipherData, KeyTokenGenerator.getColumnFLEKeyToken(tableName, columnName), true);
            }
            else
            {
                LOGGER.log(Level.SEVERE, "KMSAgent::::DBEncryptAgent::::Exception while Decrypting::::Unknown Column Name Given::::" + columnDataType);
                // This exception is also caught by catch (Exception) below. The caller therefore
                // gets null or a generic exception, not this message.
                throw new IllegalArgumentException("KMSAgent::::DBEncryptAgent::::Exception while Decrypting::::Unknown Column Name Given::::" + columnDataType);
            }
        }
        catch (EARException e)
        {
            LOGGER.log(Level.SEVERE, "KMSAgent::::DBEncryptAgent:::Exception while Decrypting::::For Table:::{0}::Column:::{1}:::DataType:::{2}:::Exception:::{3}", new Object[] { tableName, columnName, columnDataType, e });
            LOGGER.log(Level.FINE, "KMSAgent::::DBEncryptAgent::::Exception While Decrypting Value:::{0}", columnValue);
            if (AgentConfiguration.throwExceptionOnDecryption)
            {
                throw new IllegalArgumentException("KMSAgent::::DBEncryptAgent:::Exception while Decrypting::::");
            }
            return null;
        }
        catch (Exception e)
        {
            // The cause appears only in the SEVERE log. The raw value is logged only at FINE.
            LOGGER.log(Level.SEVERE, "KMSAgent::::DBEncryptAgent:::Exception while Decrypting::::For Table:::{0}::Column:::{1}:::DataType:::{2}:::Exception:::{3}", new Object[] { tableName, columnName, columnDataType, e });
            LOGGER.log(Level.FINE, "KMSAgent::::DBEncryptAgent::::Exception While Decrypting Value:::{0}", columnValue);
            if (AgentConfiguration.throwExceptionOnDecryption)
            {
                throw new IllegalArgumentException("KMSAgent::::DBEncryptAgent:::Exception while Decrypting::::");
            }
            return null;
        }
    }

    /**
     * Encrypts a value for storage. It mirrors unTransform's null, empty and type handling, but
     * any failure always ends in an IllegalArgumentException rather than a null result.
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
            String data = columnValue.toString();
            if (data.isEmpty())
            {
                return data;
            }
            // This exception is caught by catch (Exception) below. It is logged a second time
            // there and replaced by the same generic message.
            if (columnName == null || tableName == null)
            {
                LOGGER.log(Level.SEVERE, "KMSAgent::::DBEncryptAgent:::Exception while Encrypting::::For Table:::{0}::Column:::{1}:::DataType:::{2}", new Object[] { tableName, columnName, columnDataType });
                throw new IllegalArgumentException("KMSAgent::::DBEncryptAgent::::Exception while Encrypting::::");
            }
            if (columnDataType.equals("CTEXT"))
            {
                return encrypt(data, KeyTokenGenerator.getServiceFLEKeyToken(), false);
            }
            else if (columnDataType.equals("CTEXT_CEK"))
            {
                return encrypt(data, KeyTokenGenerator.getColumnFLEKeyToken(tableName, columnName), false);
            }
            else if (columnDataType.equals("SEARCHABLE_CTEXT"))
            {
                return encrypt(data, KeyTokenGenerator.getServiceFLEKeyToken(), true);
            }
            else if (columnDataType.equals("SEARCHABLE_CTEXT_CEK"))
            {
                return encrypt(data, KeyTokenGenerator.getColumnFLEKeyToken(tableName, columnName), true);
            }
            else
            {
                LOGGER.log(Level.SEVERE, "KMSAgent::::DBEncryptAgent::::Exception while Encrypting::::Unknown Column Name Given::::" + columnDataType);
                throw new IllegalArgumentException("KMSAgent::::DBEncryptAgent::::Exception while Encrypting::::Unknown Column Name Given::::" + columnDataType);
            }
        }
        catch (EARException e)
        {
            // Every failure path, including the IllegalArgumentExceptions thrown inside the try,
            // is rethrown with one generic message, so callers cannot tell the causes apart.
            LOGGER.log(Level.SEVERE, "KMSAgent::::DBEncryptAgent:::Exception while Encrypting::::For Table:::{0}::Column:::{1}:::DataType:::{2}:::Exception:::{3}", new Object[] { tableName, columnName, columnDataType, e });
            throw new IllegalArgumentException("KMSAgent::::DBEncryptAgent::::Exception while Encrypting::::");
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "KMSAgent::::DBEncryptAgent:::Exception while Encrypting::::For Table:::{0}::Column:::{1}:::DataType:::{2}:::Exception:::{3}", new Object[] { tableName, columnName, columnDataType, e });
            throw new IllegalArgumentException("KMSAgent::::DBEncryptAgent::::Exception while Encrypting::::");
        }
    }

    /**
     * Returns hex text. With largePayload, the cipher is built without a generated IV and only the
     * ciphertext's hex is returned. Otherwise a fresh IV's hex is prepended, and decrypt splits it
     * off again by position.
     */
    private String encrypt(String columnValue, String keyToken, boolean largePayload) throws EARException
    {
        byte[] ciphertext;
        if (largePayload)
        {
            Cipher gm = CipherHandler.generateCipher(keyToken, Cipher.ENCRYPT_MODE, "AES/CBC/PKCS5Padding");
            ciphertext = EncryptUtil.encryptBytes(gm, columnValue.getBytes(StandardCharsets.UTF_8), columnValue.getBytes(StandardCharsets.UTF_8).length);
            LOGGER.log(Level.FINE, "KMSAgent::::DBEncryptAgent::::Successfully Encrypted");
            return HexConverterUtil.BASE16_ENCODE(ciphertext);
        }
        // decrypt reads back the first 32 hex characters as the IV, so this IV must be 16 bytes
        // for the unprefixed layout to round-trip.
        byte[] iv = RandomGenerator.getAESIV();
        Cipher gm = CipherHandler.generateCipher(keyToken, Cipher.ENCRYPT_MODE, iv, "AES/CBC/PKCS5Padding");
        ciphertext = EncryptUtil.encryptBytes(gm, columnValue.getBytes(StandardCharsets.UTF_8), columnValue.getBytes(StandardCharsets.UTF_8).length);
        LOGGER.log(Level.FINE, "KMSAgent::::DBEncryptAgent::::Successfully Encrypted");
        return HexConverterUtil.BASE16_ENCODE(iv) + HexConverterUtil.BASE16_ENCODE(ciphertext);
    }

    /**
     * Splits the stored text into IV, ciphertext and optionally a key token, builds the matching
     * cipher and returns the UTF-8 text. Three layouts are handled: CBC with no IV, prefixed GCM
     * with a 12-byte IV, and CBC with a 16-byte IV.
     */
    private String decrypt(String columnValue, String keyToken, boolean largePayload) throws EARException
    {
        byte[] ciphertext;
        boolean isCTEXT = false;
        // A value shorter than 4 characters makes the prefix check below throw
        // StringIndexOutOfBoundsException. That exception is handled by unTransform's generic
        // catch.
        String kt = null;
        // Prefixed layout: "zkms", mode flag, two-digit key token length, key token, then the hex payload
        if (columnValue.substring(0, 4).equals("zkms"))
        {
            // For prefixed values, the flag in the stored text overrides the caller's
            // largePayload. '0' selects IV-less CBC, and any other character selects the GCM
            // branch.
            largePayload = columnValue.charAt(4) == '0' ? true : false;
            // Two decimal digits give the token length. For example, "zkms1" + "12" + a
            // 12-character token puts the token at characters 7..18 and the hex payload from
            // character 19.
            int keyTokenLength = Integer.parseInt(columnValue.substring(5, 7));
            kt = columnValue.substring(7, 7 + keyTokenLength);
            columnValue = columnValue.substring(7 + keyTokenLength);
            isCTEXT = true;
            // The embedded token must equal the one chosen from the column type. A mismatch fails
            // with E006_5 instead of attempting decryption.
            if (!kt.equals(keyToken))
            {
                LOGGER.log(Level.SEVERE, "KMSAgent::::DBEncryptAgent::::The given KeyToken is invalid");
                throw new EARException("E006_5");
            }
        }
        if (largePayload)
        {
            // The entire remaining text is hex ciphertext, matching encrypt's largePayload output.
            Cipher gm = CipherHandler.generateCipher(keyToken, 0, "AES/CBC/PKCS5Padding");
            ciphertext = EncryptUtil.encryptBytes(gm, HexConverterUtil.BASE16_DECODE(columnValue), HexConverterUtil.BASE16_DECODE(columnValue).length);
            LOGGER.log(Level.FINE, "KMSAgent::::DBEncryptAgent::::Successfully Decrypted");
            return new String(ciphertext, StandardCharsets.UTF_8);
        }
        else
        {
            if (isCTEXT && !largePayload)
            {
                // Prefixed GCM layout: the first 24 hex characters decode to a 12-byte IV, and the
                // rest is ciphertext.
                Cipher gm = CipherHandler.generateCipher(keyToken, 0, HexConverterUtil.BASE16_DECODE(columnValue.substring(0, 24)), "AES/GCM/NoPadding");
                ciphertext = EncryptUtil.encryptBytes(gm, HexConverterUtil.BASE16_DECODE(columnValue.substring(24)), HexConverterUtil.BASE16_DECODE(columnValue.substring(24)).length);
                LOGGER.log(Level.FINE, "KMSAgent::::DBEncryptAgent::::Successfully Decrypted");
                return new String(ciphertext, StandardCharsets.UTF_8);
            }
            // Unprefixed values written by encrypt without largePayload: the first 32 hex
            // characters decode to the 16-byte CBC IV, and the rest is ciphertext.
            Cipher gm = CipherHandler.generateCipher(keyToken, 0, HexConverterUtil.BASE16_DECODE(columnValue.substring(0, 32)), "AES/CBC/PKCS5Padding");
            ciphertext = EncryptUtil.encryptBytes(gm, HexConverterUtil.BASE16_DECODE(columnValue.substring(32)), HexConverterUtil.BASE16_DECODE(columnValue.substring(32)).length);
            LOGGER.log(Level.FINE, "KMSAgent::::DBEncryptAgent::::Successfully Decrypted");
            return new String(ciphertext, StandardCharsets.UTF_8);
        }
    }

}
