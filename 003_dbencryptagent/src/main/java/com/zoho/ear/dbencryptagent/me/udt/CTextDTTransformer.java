/*
 * Encrypts column values on write and decrypts them on read for four data types: CTEXT, CTEXT_CEK,
 * SEARCHABLE_CTEXT and SEARCHABLE_CTEXT_CEK. The type picks the key token from KeyTokenGenerator:
 * service-wide for the plain types and per column for the _CEK types. It also decides whether a
 * random IV is used, which is not done for the SEARCHABLE types. Stored values are hex text: a hex
 * IV followed by hex ciphertext, or hex ciphertext alone for searchable types. Encryption failures
 * always surface as IllegalArgumentException, while decryption failures yield null unless
 * AgentConfiguration.throwExceptionOnDecryption is set.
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
	     * Null and empty values come back unchanged, since transform never encrypts them. Any
	     * other value must be in the format encrypt produces for the same data type and key token.
	     */
	    @Override
	    public Object unTransform(String tableName, String colName, Object colValue, String colDataType) 
	    {
	    	try 
	        {
	        	if(colValue == null)
	        	{
	        		return colValue;
	        	}
	            String val = colValue.toString();
	            if(val.isEmpty())
	            {
	            	return val;
	            }
	            // Table and column names are checked first because the _CEK key token embeds both.
	            // A null colDataType is not checked; it fails at the first equals and lands in the
	            // generic handler.
	            if(colName == null || tableName == null)
	            {
	            	LOGGER.log(Level.SEVERE,"KMSAgent::::DBEncryptAgent:::Exception while Decrypting::::For Table:::{0}::Column:::{1}:::DataType:::{2}",new Object[]{tableName,colName,colDataType});
	            	LOGGER.log(Level.FINE,"KMSAgent::::DBEncryptAgent::::Exception While Decrypting Value:::{0}",colValue);
	            	// This exception is caught by the generic handler below, which logs again and
	            	// throws a fresh one with the same generic message.
	            	if(AgentConfiguration.throwExceptionOnDecryption)
	                {
	            		throw new IllegalArgumentException("KMSAgent::::DBEncryptAgent:::Exception while Decrypting::::");
	                }
	            	return null;
	            }
	            else if(colDataType.equals("CTEXT"))
	            {
	            	return decrypt(val, KeyTokenGenerator.getServiceFLEKeyToken(),false);
	            }
	            else if(colDataType.equals("CTEXT_CEK"))
	            {
	            	return decrypt(val, KeyTokenGenerator.getColumnFLEKeyToken(tableName, colName),false);
	            }
	            else if(colDataType.equals("SEARCHABLE_CTEXT"))
	            {
	            	return decrypt(val, KeyTokenGenerator.getServiceFLEKeyToken(),true);
	            }
	            else if(colDataType.equals("SEARCHABLE_CTEXT_CEK"))
	            {
	            	return decrypt(val, KeyTokenGenerator.getColumnFLEKeyToken(tableName, colName),true);
	            }
	            else 
	            {
	            	// Because the exception below is caught by the generic handler, an unknown
	            	// data type returns null rather than throwing when throwExceptionOnDecryption
	            	// is false.
	            	LOGGER.log(Level.SEVERE,"KMSAgent::::DBEncryptAgent::::Exception while Decrypting::::Unknown Column Name Given::::" + colDataType);
	            	throw new IllegalArgumentException("KMSAgent::::DBEncryptAgent::::Exception while Decrypting::::Unknown Column Name Given::::" + colDataType);
	            }
	        } 
	        catch (EARException error) 
	        {
	        	// EARException comes from key-token lookup, such as a zero org id or a missing
	        	// service name, or from the cipher helpers. It is handled exactly like the generic
	        	// case, so callers cannot tell the causes apart.
	        	LOGGER.log(Level.SEVERE,"KMSAgent::::DBEncryptAgent:::Exception while Decrypting::::For Table:::{0}::Column:::{1}:::DataType:::{2}:::Exception:::{3}",new Object[]{tableName,colName,colDataType,error});
	        	LOGGER.log(Level.FINE,"KMSAgent::::DBEncryptAgent::::Exception While Decrypting Value:::{0}",colValue);
	            if(AgentConfiguration.throwExceptionOnDecryption)
	            {
	            	throw new IllegalArgumentException("KMSAgent::::DBEncryptAgent:::Exception while Decrypting::::");
	            }
	            return null;
	        }
	        catch (Exception error) 
	        {
	        	LOGGER.log(Level.SEVERE,"KMSAgent::::DBEncryptAgent:::Exception while Decrypting::::For Table:::{0}::Column:::{1}:::DataType:::{2}:::Exception:::{3}",new Object[]{tableName,colName,colDataType,error});
	        	LOGGER.log(Level.FINE,"KMSAgent::::DBEncryptAgent::::Exception While Decrypting Value:::{0}",colValue);
	            if(AgentConfiguration.throwExceptionOnDecryption)
	            {
	            	throw new IllegalArgumentException("KMSAgent::::DBEncryptAgent:::Exception while Decrypting::::");
	            }
	            return null; 
	        }
	        
	    }

	    /**
	     * Null and empty values pass through unencrypted, so they read back unchanged. Unlike
	     * unTransform, every other failure throws, because both catch blocks below rethrow.
	     */
	    @Override
	    public Object transform(String tableName, String colName, Object colValue, String colDataType) 
	    {
	    	String val = null;
	    	try 
	        {
	    		if(colValue == null)
	        	{
	        		return colValue;
	        	}
	    		val = colValue.toString();
	    		if(val.isEmpty())
	            {
	            	return val;
	            }
	    		
	        	if(colName == null || tableName == null)
	            {
	            	LOGGER.log(Level.SEVERE,"KMSAgent::::DBEncryptAgent:::Exception while Encrypting::::For Table:::{0}::Column:::{1}:::DataType:::{2}",new Object[]{tableName,colName,colDataType});
	            	throw new IllegalArgumentException("KMSAgent::::DBEncryptAgent::::Exception while Encrypting::::");
	            }
	        	else if(colDataType.equals("CTEXT"))
	        	{
	        		return encrypt(val, KeyTokenGenerator.getServiceFLEKeyToken(), false);
	        	}
	        	else if(colDataType.equals("CTEXT_CEK"))
	        	{
	        		return encrypt(val, KeyTokenGenerator.getColumnFLEKeyToken(tableName, colName), false);
	        	}
	        	else if(colDataType.equals("SEARCHABLE_CTEXT"))
	        	{
	        		return encrypt(val, KeyTokenGenerator.getServiceFLEKeyToken(), true);
	        	}
	        	else if(colDataType.equals("SEARCHABLE_CTEXT_CEK"))
	        	{
	        		return encrypt(val, KeyTokenGenerator.getColumnFLEKeyToken(tableName, colName), true);
	        	}
	        	else
	        	{
	        		LOGGER.log(Level.SEVERE,"KMSAgent::::DBEncryptAgent::::Exception while Encrypting::::Unknown Column Name Given::::" + colDataType);
	        		// The data type in this message does not reach the caller, because the generic
	        		// handler below rethrows with only the generic text.
	        		throw new IllegalArgumentException("KMSAgent::::DBEncryptAgent::::Exception while Encrypting::::Unknown Column Name Given::::" + colDataType);
	            
	        	}
	        } 
	        catch (EARException error) 
	        {
	        	LOGGER.log(Level.SEVERE,"KMSAgent::::DBEncryptAgent:::Exception while Encrypting::::For Table:::{0}::Column:::{1}:::DataType:::{2}:::Exception:::{3}",new Object[]{tableName,colName,colDataType,error});
	            throw new IllegalArgumentException("KMSAgent::::DBEncryptAgent::::Exception while Encrypting::::");
	            
	        }
	        catch (Exception error) 
	        {
	        	LOGGER.log(Level.SEVERE,"KMSAgent::::DBEncryptAgent:::Exception while Encrypting::::For Table:::{0}::Column:::{1}:::DataType:::{2}:::Exception:::{3}",new Object[]{tableName,colName,colDataType,error});
	            throw new IllegalArgumentException("KMSAgent::::DBEncryptAgent::::Exception while Encrypting::::");
		}
	    }
	    /**
	     * Returns hex text. For a non-searchable value this is the hex IV followed by the hex
	     * ciphertext: a 16-byte IV plus the 3-byte "abc" padded by PKCS5 to one 16-byte block give
	     * 32 + 32 = 64 characters.
	     */
	    private String encrypt(String val, String keyTokenPath, boolean isSearchable1) throws EARException
	    {
	    	String cipherText = null;
	    	byte[] cipherBytes;
	    	String ivBase16;
	    	if(isSearchable1)
	    	{
	    		// No IV is generated here, so the output has no IV prefix and decrypt must treat
	    		// the whole string as ciphertext.
	    		Cipher cipher  = CipherHandler.generateCipher(keyTokenPath, Cipher.ENCRYPT_MODE, "AES/CBC/PKCS5Padding");
				cipherBytes = EncryptUtil.encryptBytes(cipher, val.getBytes(StandardCharsets.UTF_8), val.getBytes(StandardCharsets.UTF_8).length);
				LOGGER.log(Level.FINE,"KMSAgent::::DBEncryptAgent::::Successfully Encrypted");
				return HexConverterUtil.BASE16_ENCODE(cipherBytes);
	    	}
	    	else
	    	{
	    		// A fresh IV per call means equal plaintexts normally store different ciphertexts.
	    		// Decrypt reads the IV back from the first 32 hex characters, so getAESIV must
	    		// return 16 bytes for values to round-trip.
	    		byte[] ivByte = RandomGenerator.getAESIV();
	    		Cipher cipher = CipherHandler.generateCipher(keyTokenPath, Cipher.ENCRYPT_MODE, ivByte, "AES/CBC/PKCS5Padding");
				cipherBytes = EncryptUtil.encryptBytes(cipher, val.getBytes(StandardCharsets.UTF_8), val.getBytes(StandardCharsets.UTF_8).length);
				LOGGER.log(Level.FINE,"KMSAgent::::DBEncryptAgent::::Successfully Encrypted");
				// The random IV is stored as a hex prefix of the ciphertext
				ivBase16 = HexConverterUtil.BASE16_ENCODE(ivByte);
				cipherText = ivBase16+HexConverterUtil.BASE16_ENCODE(cipherBytes);
				return cipherText;
	    	}
	    		    
	    }
	    /**
	     * Reverses encrypt only for the same isSearchable1 flag and key token; a value written
	     * with the other flag or another token does not decode to the original text.
	     */
	    private String decrypt(String val, String keyTokenPath, boolean isSearchable1) throws EARException
	    {
	    	byte[] decipherBytes;
	    	if(isSearchable1)
	    	{
	    		Cipher decipher  = CipherHandler.generateCipher(keyTokenPath, 0,"AES/CBC/PKCS5Padding");
	    		decipherBytes = EncryptUtil.encryptBytes(decipher, HexConverterUtil.BASE16_DECODE(val), HexConverterUtil.BASE16_DECODE(val).length);
				LOGGER.log(Level.FINE,"KMSAgent::::DBEncryptAgent::::Successfully Decrypted");
				// Decoded as UTF-8, matching the encoding encrypt used for the plaintext bytes.
				return new String(decipherBytes, StandardCharsets.UTF_8);
	    	}
	    	else
	    	{
	    		// First 32 hex characters hold the IV, the rest is the encrypted data
	    		Cipher decipher = CipherHandler.generateCipher(keyTokenPath, 0,HexConverterUtil.BASE16_DECODE(val.substring(0,32)),"AES/CBC/PKCS5Padding");
	    		// A stored value shorter than 32 characters fails in the substring above, and
	    		// unTransform maps that to null or an IllegalArgumentException.
	    		decipherBytes = EncryptUtil.encryptBytes(decipher, HexConverterUtil.BASE16_DECODE(val.substring(32)), HexConverterUtil.BASE16_DECODE(val.substring(32)).length);
	    		LOGGER.log(Level.FINE,"KMSAgent::::DBEncryptAgent::::Successfully Decrypted");
	    		return new String(decipherBytes, StandardCharsets.UTF_8);
	    	}
	    	
	    }

}
