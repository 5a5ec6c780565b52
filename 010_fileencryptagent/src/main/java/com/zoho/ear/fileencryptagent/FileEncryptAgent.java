package com.zoho.ear.fileencryptagent;

import com.zoho.ear.agent.util.EARCustomLog;
import com.zoho.ear.agent.util.KMSRedisUtil;
import com.zoho.ear.agent.util.KeyManagementCache;
import com.zoho.ear.agent.util.MigrationHandler;
import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.ear.common.util.AgentConstants;
import com.zoho.ear.common.util.CipherHandler;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EncryptUtil;
import com.zoho.ear.common.util.HexConverterUtil;
import com.zoho.ear.common.util.RandomGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point for encrypting and decrypting file streams. In standalone mode, ciphers are built
 * without a refresh token. Otherwise most calls need a non-null refresh token, and the CSK methods
 * take a Base64 key directly. A GCM header is an 8-byte prefix, a 12-byte IV, an optional 2-byte
 * little-endian length with id bytes, then the ciphertext. An IV_PREFIX header is 8 bytes plus a
 * 16-byte IV. Files with no known prefix are CTR ciphertext from byte 0.
 */
public class FileEncryptAgent 
{ 
	final static Logger LOGGER = Logger.getLogger(FileEncryptAgent.class.getName());
	private static volatile FileEncryptAgent instance = null;
	private static String earOAuthRefreshToken = null;


	/**
	 * Only createInstance constructs this class.
	 */
	private FileEncryptAgent() 
	{
		
	}

	/** This method will be used to set authToken paramter for AgentConfiguration Agent Class
	 * @param oAuthToken --> OAuth Refresh token
	 * @throws EARException
	 */
	public static void setAuthToken(String oAuthToken) throws EARException
	{
		// A null token fails with E000 and leaves the stored token and KMS configuration
		// unchanged.
		if(oAuthToken != null)
		{
			if(earOAuthRefreshToken != null)
			{
				
				// The log shows only the last 5 chars of each token. A token shorter than 5 chars
				// makes substring throw before anything is stored.
				LOGGER.log(Level.SEVERE, ":::FileEncryptAgent Already Initiated::ReSetting Auth Token:::Old Token:::{0}::::New Token:::{1}", new Object[] {earOAuthRefreshToken.substring(earOAuthRefreshToken.length()-5), oAuthToken.substring(oAuthToken.length()-5)});
			}
			else
			{
				LOGGER.log(Level.INFO, ":::FileEncryptAgent:::Setting FileEncryptAgent Refresh Token for the first time::::{0}",new Object[] {oAuthToken.substring(oAuthToken.length()-5)});
			}
			earOAuthRefreshToken = oAuthToken;

			LOGGER.log(Level.INFO, ":::FileEncryptAgent:::Going to initialise KMS Agent for the first time::::");
			// kmsinit runs on every call, including when a token was already set, so each call
			// reinitialises the agent with the new token.
			AgentConfiguration.kmsinit(oAuthToken);

			AgentConfiguration.getKMSFileRedisHost();
			
			// Redis is initialised with the stored token only when the configuration reports Redis
			// in use.
			if(AgentConfiguration.isRedisUsed())
			{
				KMSRedisUtil.init(earOAuthRefreshToken);
			}
		}
		else
		{
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::Please provide valid RefreshToken:::");
			throw new EARException("E000");
		}

	}

	/**
	 * This method will be used to set KMSModuleUrl . 
	 * 
	 * @param remoteUrl --> Remote KMSModule server URL
	 * @param refreshToken --> KMS Module Refresh Token
	 * @throws EARException
	 */
	public static void setKMSModuleURL(String remoteUrl,String refreshToken) throws  EARException 
	{
		LOGGER.log(Level.INFO, ":::FileEncryptAgent:::Setting KMS MODULE REMOTE SERVER URL:::{0}",new Object[] {remoteUrl});
		AgentConfiguration.setRemoteKMSModuleURL(remoteUrl,refreshToken);
		// The remote URL is set first and the local flag is then cleared. Both calls are keyed by
		// the same refreshToken.
		AgentConfiguration.setLocalKMSFlag(false,refreshToken);
	}

	/**
	 * This method will be used to set KMSModuleRedisHost . 
	 * 
	 * @param redisHost --> Redis HostName
	 * @param redisPort --> Redis Port
	 * @param refreshToken --> KMS Module Refresh Token
	 * @throws JSONException
	 * @throws EARException
	 */
	public static void setKMSModuleRedisHost(String redisHost, int redisPort,String refreshToken) throws JSONException, EARException 
	{
		LOGGER.log(Level.INFO, ":::FileEncryptAgent:::Setting KMS MODULE Redis Host:::");
		AgentConfiguration.setRemoteRedisHost(redisHost, redisPort, refreshToken);
	}

	/**
	 * This method will be used to set KMSModuleRedisHost with Authentication.
	 * 
	 * @param redisHost
	 * @param redisPort
	 * @param refreshToken
	 * @param username
	 * @param password
	 * @throws JSONException
	 * @throws EARException
	 */
	public static void setKMSModuleRedisHostWithAuthentication(String redisHost, int redisPort,String refreshToken, String username, String password) throws JSONException, EARException 
	{
		LOGGER.log(Level.INFO, ":::FileEncryptAgent:::Setting KMS MODULE Redis Host with Authentication:::");
		AgentConfiguration.setRemoteRedisHostWithAuthentication(redisHost, redisPort,refreshToken, username, password);
	}
	
	/**
	 * This method will be used to set KMSModuleRefreshToken . 
	 * 
	 * @param refreshToken --> KMS Module Refresh Token
	 * @throws EARException
	 */
	public static void setKMSModuleRefreshToken(String refreshToken) throws EARException 
	{
		LOGGER.log(Level.INFO, ":::FileEncryptAgent:::Setting KMS MODULE Refresh Token:::");
		// setAuthToken runs first, so a null token fails with E000 before AgentConfiguration
		// stores anything.
		setAuthToken(refreshToken);
		AgentConfiguration.setKMSModuleRefreshToken(refreshToken);
	}

	/**
	 * This will return an Instance of FileEncryptAgent Class
	 * 
	 * @return
	 */
	private static synchronized FileEncryptAgent createInstance() 
	{
		if (instance == null) 
		{
			// The provider is registered once, while the singleton is built. Security.addProvider
			// leaves an already installed BouncyCastle provider in place.
			Security.addProvider(new BouncyCastleProvider());
			instance = new FileEncryptAgent();
		}
		return instance;
	}


	/**
	 * This method will return an instance of FileEncryptAgent class
	 * 
	 * @return - an instance of FileEncryptAgent class
	 * @throws EARException
	 */
	public static FileEncryptAgent getInstance() throws EARException 
	{

		// This check takes no lock. createInstance re-checks under the class lock, so concurrent
		// first calls receive the same object.
		if (instance != null) 
		{
			return instance;
		}
		LOGGER.log(Level.INFO, ":::FileEncryptAgent:::Creating Single instance:::");
		instance = createInstance();
		return instance;

	}

	/**
	 * Encodes a length as two little-endian bytes, low byte first, for getFileId, getOrgId and
	 * getKmsId to read back. For example, 300 (0x012C) becomes {0x2C, 0x01}.
	 */
	private byte[] getLenBytes(short idLen) 
	{
		byte[] idLenBytes = new byte[2];
		idLenBytes[0] = (byte)(idLen & 0xff);
		idLenBytes[1] = (byte)((idLen >> 8) & 0xff);
		return idLenBytes;
	}

	/**
	 * Reads a 2-byte little-endian length, then that many bytes decoded as UTF-8. This is the
	 * inverse of the length and fileId bytes the String-id encrypt methods write after the IV.
	 */
	private String getFileId(InputStream returnStream) throws IOException
	{
		byte[] idLenBytes = new byte[2];
		IOUtils.read(returnStream, idLenBytes, 0, 2);
		// A length field of 0x8000 or more reads as a negative short, and the array allocation
		// below then throws NegativeArraySizeException.
		short idLen = ByteBuffer.wrap(idLenBytes).order(ByteOrder.LITTLE_ENDIAN).getShort();

		byte[] inlineFileId = new byte[idLen];
		IOUtils.read(returnStream, inlineFileId, 0, idLen);
		String prefixedId = new String(inlineFileId, StandardCharsets.UTF_8);
		return prefixedId;
	}
	
	/**
	 * Reads the org-id slot written by the long-orgId encrypt method: a 2-byte little-endian
	 * length, then the id bytes.
	 */
	private long getOrgId(InputStream returnStream) throws IOException
	{
		byte[] idLenBytes = new byte[2];
		IOUtils.read(returnStream, idLenBytes, 0, 2);
		short idLen = ByteBuffer.wrap(idLenBytes).order(ByteOrder.LITTLE_ENDIAN).getShort();

		byte[] inlineOrgId = new byte[idLen];
		IOUtils.read(returnStream, inlineOrgId, 0, idLen);
		// The id bytes themselves are big-endian, the ByteBuffer default, which matches putLong on
		// the write side. A length field below 8 makes getLong throw BufferUnderflowException.
		long prefixedId = ByteBuffer.wrap(inlineOrgId).getLong();
		return prefixedId;
	}
	
	// Reads the length-prefixed KMS id stored in the file id slot of the prefix
	public String getKmsId(InputStream returnStream) throws IOException
	{
		byte[] idLenBytes = new byte[2];
		IOUtils.read(returnStream, idLenBytes, 0, 2);
		short idLen = ByteBuffer.wrap(idLenBytes).order(ByteOrder.LITTLE_ENDIAN).getShort();

		byte[] inlineFileId = new byte[idLen];
		IOUtils.read(returnStream, inlineFileId, 0, idLen);
		String prefixedId = new String(inlineFileId, StandardCharsets.UTF_8);
		return prefixedId;
	}

	/**@param in InputStream from getEncryptedInputStream API
	 * @return This returns prefix size of the Encrypted file. If there is no IV prefix to the given file, it returns zero.  
	 *   
	 * @throws IOException
	 * @throws EARException
	 */
	public long getPrefixSize(InputStream in) throws IOException, EARException
	{
		byte[] ivPrefix = new byte[8];
		IOUtils.read(in, ivPrefix, 0, 8);
		if(HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX)) || HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.ZKMS_FILE_PREFIX)))
		{
			IOUtils.read(in, new byte[12], 0, 12);
			byte[] idLenBytes = new byte[2];
			IOUtils.read(in, idLenBytes, 0, 2);
			short idLen = ByteBuffer.wrap(idLenBytes).order(ByteOrder.LITTLE_ENDIAN).getShort();
			// Header length of a GCM or ZKMS file as this method counts it: 8 prefix bytes + 12 IV
			// bytes + 2 length bytes + idLen + 16. For example, a 10-byte id gives 8 + 12 + 2 + 10
			// + 16 = 48. The stream has now been read past the length field, so the caller needs a
			// fresh stream to decrypt.
			return 8 + 12 + 2 + idLen + 16;
		}
		else if(HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.IV_PREFIX)))
		{
			// An IV_PREFIX file returns 24, its 8 prefix bytes and 16 IV bytes, without reading its
			// IV. Any other header returns 0, and those 8 bytes stay consumed.
			return 24;
		}
		else
		{
			return 0;
		}
	}

	/** This will return Encrypted Output Stream
	 * @param fileId --> This file Id will be used as metadata to encrypt the file
	 * @param out --> This output stream will be encrypted
	 * @param useGZIP --> Set TRUE, if GZIP Compression needed
	 * @return --> Returns encrypted OutputStream. Written data will be Prefix + IV + FileId + Encrypted Bytes
	 * @throws IOException
	 * @throws EARException 
	 */
	public OutputStream getEncryptOutputStream(String fileId, OutputStream out, boolean useGZIP,String refreshToken) throws IOException, EARException
	{
		// In standalone mode, refreshToken is ignored and may be null. The null check below
		// applies only to the cloud path.
		if(AgentConfiguration.isStandAloneMode())
		{
			Cipher cipher = null;
			// Write the IV value to beginning of the file
			byte[] ivBytes  = RandomGenerator.getAESGCMIV();
			LOGGER.log(Level.INFO, "KMSAgent::::FileEncryptAgent:::GCM EncryptOutputStream request has been received::::{0}",new Object[] {fileId});

			out.write(AgentConstants.GCM_PREFIX);
			out.write(ivBytes);
			// The length field holds the UTF-8 byte count of fileId, and those same bytes follow
			// it. getFileId reads back exactly that many bytes. The short cast limits ids to 32767
			// bytes.
			byte[] fileIdBytes = fileId.getBytes(StandardCharsets.UTF_8);
			short idLen = (short) fileIdBytes.length;
			out.write(getLenBytes(idLen));
			out.write(fileIdBytes);

			// The header is written to `out` before the cipher is built. If generateCipher throws,
			// `out` already holds the header.
			cipher = CipherHandler.generateCipher(fileId, Cipher.ENCRYPT_MODE, ivBytes, "AES/GCM/NoPaddingBC");
				
			if (useGZIP) 
			{
				LOGGER.log(Level.FINE, "KMSAgent::::FileEncryptAgent:::Returning GZIPOutputStream::::(Compression and Encryption):::{0}",new Object[] {fileId});
				// GZIP wraps the cipher stream, so data is compressed and then encrypted. Closing
				// the returned stream writes the GZIP trailer and finishes the cipher. Without the
				// close, the output is truncated.
				return new GZIPOutputStream(new CipherOutputStream(out, cipher));
			} 
			else 
			{
				LOGGER.log(Level.FINE, "KMSAgent::::FileEncryptAgent:::Returning OutputStream::::(Only Encryption):::{0}",new Object[] {fileId});
				return new CipherOutputStream(out, cipher);
			}
		
		}
		
		if(refreshToken == null)
		{
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
			throw new EARException("E000");
		}
		
		Cipher cipher = null;
		// Write the IV value to beginning of the file
		byte[] ivBytes  = RandomGenerator.getAESGCMIV();
		JSONObject keyFetchType=new JSONObject();

		LOGGER.log(Level.INFO, "::::FileEncryptAgent:::GCM EncryptOutputStream request has been received::::{0}",new Object[] {fileId});

		out.write(AgentConstants.GCM_PREFIX);
		out.write(ivBytes);
		short idLen = (short) fileId.getBytes(StandardCharsets.UTF_8).length;
		out.write(getLenBytes(idLen));
		out.write(fileId.getBytes(StandardCharsets.UTF_8));
		cipher = CipherHandler.generateCipher(fileId, Cipher.ENCRYPT_MODE, refreshToken, ivBytes, "AES/GCM/NoPaddingBC",keyFetchType);
			
		if (useGZIP) 
		{
			LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning GZIPOutputStream::::(Compression and Encryption):::{0}",new Object[] {fileId});
			return new GZIPOutputStream(new CipherOutputStream(out, cipher));
		} 
		else 
		{
			LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning OutputStream::::(Only Encryption):::{0}",new Object[] {fileId});
			return new CipherOutputStream(out, cipher);
		}
	}

	/** This will return Encrypted InputStream. Input Stream will be returned in GCM Mode
	 * @param fileId --> This file Id will be used as metadata to encrypt the file
	 * @param in --> This input stream will be encrypted
	 * @return --> Returns encryptedInputstream. readData of this stream will return IV + FileId + Encrypted Bytes
	 * @throws EARException 
	 * @throws IOException
	 */
	public InputStream getEncryptInputStream(String fileId, InputStream in,String refreshToken) throws EARException, IOException 
	{
		if(AgentConfiguration.isStandAloneMode())
		{
			Cipher cipher = null;
			// Write the IV value to beginning of the file
			byte[] ivBytes  = RandomGenerator.getAESGCMIV();
			LOGGER.log(Level.INFO, "KMSAgent::::FileEncryptAgent:::GCM EncryptInputStream request has been received::::{0}",new Object[] {fileId});
			// The header is built in memory and placed in front of the ciphertext by the
			// SequenceInputStream. The result reads like a file written by getEncryptOutputStream
			// without GZIP.
			ByteArrayOutputStream prifixStream = new ByteArrayOutputStream();

			prifixStream.write(AgentConstants.GCM_PREFIX);
			prifixStream.write(ivBytes);
			short idLen = (short) fileId.getBytes(StandardCharsets.UTF_8).length;
			prifixStream.write(getLenBytes(idLen));
			prifixStream.write(fileId.getBytes(StandardCharsets.UTF_8));

			ByteArrayInputStream prifixInputStream = new ByteArrayInputStream(prifixStream.toByteArray());

			cipher = CipherHandler.generateCipher(fileId, Cipher.ENCRYPT_MODE, ivBytes, "AES/GCM/NoPaddingBC");
			InputStream encryptedStream = new CipherInputStream(in, cipher);
			
			LOGGER.log(Level.FINE, "KMSAgent::::FileEncryptAgent:::Returning InputStream::::(Only Encryption):::{0}",new Object[] {fileId});
			return new SequenceInputStream(prifixInputStream, encryptedStream);
		
		}
		// There is no cloud-mode version of this call; it always fails with E010_37 there.
		LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::UnSupported API for EAR Agent cloud service:::");
		throw new EARException("E010_37");
	}

	/** This will return Encrypted Output Stream
	 * @param orgId --> This orgId will be used as metadata to encrypt the file
	 * @param out --> This output stream will be encrypted
	 * @param useGZIP --> Set TRUE, if GZIP Compression needed
	 * @return --> Returns encrypted OutputStream. Written data will be Prefix + IV + orgId + Encrypted Bytes
	 * @throws IOException
	 * @throws EARException 
	 */
	public OutputStream getEncryptOutputStream(long orgId, OutputStream out, boolean useGZIP,String refreshToken) throws IOException, EARException
	{

		if(AgentConfiguration.isStandAloneMode())
		{

			LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
			throw new EARException("E010_13");
		}

		if(refreshToken == null)
		{
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
			throw new EARException("E000");
		}
		JSONObject keyFetchType=new JSONObject();
		Cipher cipher = null;

		// Write the IV value to beginning of the file
		byte[] ivBytes  = RandomGenerator.getAESGCMIV();


		LOGGER.log(Level.INFO, "::::FileEncryptAgent:::GCM UniqueIV EncryptOutputStream request has been received::::OrgId:::{0}",new Object[] {orgId});

		out.write(AgentConstants.GCM_PREFIX);
		out.write(ivBytes);

		// The orgId is stored as 8 big-endian bytes with a length field of 8, so this header is 8
		// + 12 + 2 + 8 = 30 bytes. That matches the seekbytes that getIVBytes reports for the same
		// layout.
		byte[] orgIdBytes = ByteBuffer.allocate(Long.BYTES).putLong(orgId).array();
		out.write(getLenBytes((short) orgIdBytes.length));
		out.write(orgIdBytes);

		cipher = CipherHandler.generateCipher(orgId, Cipher.ENCRYPT_MODE, refreshToken, ivBytes, "AES/GCM/NoPaddingBC",keyFetchType);


		if (useGZIP) {
			LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning GZIPOutputStream::::(Compression and Encryption):::{0}",new Object[] {orgId});
			return new GZIPOutputStream(new CipherOutputStream(out, cipher));
		} else {
			LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning OutputStream::::(Only Encryption):::{0}",new Object[] {orgId});
			return new CipherOutputStream(out, cipher);
		}
	}

	/** This will return Encrypted Output Stream
	 * @param fileId --> This file Id will be used as metadata to encrypt the file
	 * @param out --> This output stream will be encrypted
	 * @param orgId --> This orgId will be used as metadata to encrypt the fileId
	 * @param useGZIP --> Set TRUE, if GZIP Compression needed
	 * @param refreshToken --> OAuth Refresh token
	 * @return --> Returns encrypted OutputStream. Written data will be Prefix + IV + FileId + Encrypted Bytes
	 * @throws IOException
	 * @throws EARException 
	 */
	public OutputStream getEncryptOutputStream(String fileId, String orgId, OutputStream out, boolean useGZIP,String refreshToken) throws IOException, EARException
	{
		if(AgentConfiguration.isStandAloneMode())
		{

			LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
			throw new EARException("E010_13");
		}

		if(refreshToken == null)
		{
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
			throw new EARException("E000");
		}
		Cipher cipher = null;

		// Write the IV value to beginning of the file
		byte[] ivBytes  = RandomGenerator.getAESGCMIV();

		JSONObject keyFetchType=new JSONObject();


		LOGGER.log(Level.INFO, "FileEncryptAgent:::GCM EncryptOutputStream request has been received::::FileId:::{0}:::OrgId:::{1}",new Object[] {fileId, orgId});

		out.write(AgentConstants.GCM_PREFIX);
		out.write(ivBytes);
		// Only fileId goes into the header. orgId affects only key selection, so decryption must
		// be given the same orgId.
		short idLen = (short) fileId.getBytes(StandardCharsets.UTF_8).length;
		out.write(getLenBytes(idLen));
		out.write(fileId.getBytes(StandardCharsets.UTF_8));

		cipher = CipherHandler.generateCipher(fileId, orgId, Cipher.ENCRYPT_MODE, refreshToken, ivBytes, "AES/GCM/NoPaddingBC",keyFetchType);

		if (useGZIP) {
			LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning GZIPOutputStream::::(Compression and Encryption):::{0}",new Object[] {fileId});
			return new GZIPOutputStream(new CipherOutputStream(out, cipher));
		} else {
			LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning OutputStream::::(Only Encryption):::{0}",new Object[] {fileId});
			return new CipherOutputStream(out, cipher);
		}
	}

	/** This will return Encrypted Output Stream
	 * @param fileId --> This file Id will be used as metadata to encrypt the file
	 * @param out --> This output stream will be encrypted
	 * @param scopeId --> This scopeId will be used as metadata to encrypt the fileId
	 * @param useGZIP --> Set TRUE, if GZIP Compression needed
	 * @param refreshToken --> OAuth Refresh token
	 * @return --> Returns encrypted OutputStream. Written data will be Prefix + IV + FileId + Encrypted Bytes
	 * @throws IOException
	 * @throws EARException 
	 */
	public OutputStream getEncryptOutputStream(String fileId, long scopeId, OutputStream out, boolean useGZIP,String refreshToken) throws IOException, EARException
	{
		if(AgentConfiguration.isStandAloneMode())
		{

			LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
			throw new EARException("E010_13");
		}

		if(refreshToken == null)
		{
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
			throw new EARException("E000");
		}
		Cipher cipher = null;

		// Write the IV value to beginning of the file
		byte[] ivBytes  = RandomGenerator.getAESGCMIV();
		JSONObject keyFetchType=new JSONObject();


		LOGGER.log(Level.INFO, "FileEncryptAgent:::GCM EncryptOutputStream request has been received::::FileId:::{0}:::ScopeId:::{1}",new Object[] {fileId, scopeId});

		out.write(AgentConstants.GCM_PREFIX);
		out.write(ivBytes);
		// Only fileId goes into the header. scopeId affects only key selection, so decryption must
		// be given the same scopeId.
		short idLen = (short) fileId.getBytes(StandardCharsets.UTF_8).length;
		out.write(getLenBytes(idLen));
		out.write(fileId.getBytes(StandardCharsets.UTF_8));

		cipher = CipherHandler.generateCipher(fileId, scopeId, Cipher.ENCRYPT_MODE, refreshToken, ivBytes, "AES/GCM/NoPaddingBC",keyFetchType);

		if (useGZIP) {
			LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning GZIPOutputStream::::(Compression and Encryption):::{0}",new Object[] {fileId});
			return new GZIPOutputStream(new CipherOutputStream(out, cipher));
		} else {
			LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning OutputStream::::(Only Encryption):::{0}",new Object[] {fileId});
			return new CipherOutputStream(out, cipher);
		}
	}

	/** This will return Decrypted InputStream
	 * @param fileId --> This file Id will be used as metadata to decrypt the file
	 * @param in --> This input stream will be decrypted. Important: Encrypted file should have Prefix Length + Prefix + Encrypted Bytes
	 * @return --> Returns decryptedInputstream. readData of this stream will return decrypted bytes
	 * @param useGZIP --> Set TRUE, if GZIP Decompression needed
	 * @param refreshToken --> OAuth Refresh token
	 * @throws IOException
	 * @throws EARException
	 */
	public InputStream getDecryptInputStream(String fileId , InputStream in, boolean useGZIP,String refreshToken) throws IOException, EARException
	{
		if(AgentConfiguration.isStandAloneMode())
		{
			Cipher cipher = null;
			byte[] ivPrefix = new byte[8];
			// The pushback buffer holds exactly the 8 prefix bytes. Files with no known prefix can
			// then be put back whole and decrypted from byte 0.
			PushbackInputStream returnStream = new PushbackInputStream(in, 8);
			int ivPrefixLen = returnStream.read(ivPrefix, 0, 8);
			
			// In standalone mode, GCM and ZKMS prefixes are handled alike. Both must embed an id
			// equal to fileId, or the call fails with E012_3.
			if(HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX)) || HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.ZKMS_FILE_PREFIX))) 
			{
				byte[] ivBytes = new byte[12];
				returnStream.read(ivBytes, 0, 12);
				String prefixedId = getFileId(returnStream);
				if(fileId.equals(prefixedId)) 
				{
					LOGGER.log(Level.INFO, "KMSAgent::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received::::{0}",new Object[] {fileId});
					cipher = CipherHandler.generateCipher(fileId, 0, ivBytes, "AES/GCM/NoPaddingBC");
				} 
				else 
				{
					LOGGER.log(Level.SEVERE, "KMSAgent::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received::::{0}:::But the prefixed FileId:::{1}",new Object[] {fileId, prefixedId});
					throw new EARException("E012_3");
				}
			}
			else 
			{
				LOGGER.log(Level.INFO, "KMSAgent::::FileEncryptAgent:::DecryptInputStream request has been received::::{0}",new Object[] {fileId});
				// Files with no GCM or ZKMS prefix are read in CTR mode with no IV taken from the
				// stream. All of their bytes go to the cipher.
				cipher = CipherHandler.generateCipher(fileId, 0, "AES/CTR/NoPadding");
				
				// A short read is trimmed to the bytes actually read, so unread does not push back
				// unfilled zeros. For example, 5 bytes read gives newLen 3 and an array of 8 - 3 =
				// 5 bytes.
				if((ivPrefixLen < 8) && (ivPrefixLen > 0))
				{
					int newLen = 8 - ivPrefixLen;
					ivPrefix = Arrays.copyOf(ivPrefix, (8 - newLen));
					LOGGER.log(Level.FINE, "KMSAgent::::FileEncryptAgent:::IV prefix new array size::::{0}",new Object[] {ivPrefix.length});
				}
				// -1 means the input was empty, so there is nothing to push back and the cipher
				// sees an empty stream.
				if(ivPrefixLen != -1)
				{
					returnStream.unread(ivPrefix);
				}
				else
				{
					LOGGER.log(Level.FINE, "KMSAgent::::FileEncryptAgent:::DecryptInputStream request has been received is empty::::{0}",new Object[] {fileId});
				}
			}

			if(useGZIP)
			{
				LOGGER.log(Level.FINE, "KMSAgent::::FileEncryptAgent:::Returning GZIPInputStream::::(Decryption and Decompression):::{0}",new Object[] {fileId});
				return new GZIPInputStream(new CipherInputStream(returnStream, cipher));
			}
			else
			{
				LOGGER.log(Level.FINE, "KMSAgent::::FileEncryptAgent:::Returning InputStream::::(Only Decryption):::{0}",new Object[] {fileId});
				return new CipherInputStream(returnStream, cipher);
			}
		
		}
		if(refreshToken == null)
		{
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
			throw new EARException("E000");
		}
		
		Cipher cipher = null;
		byte[] ivPrefix = new byte[8];
		PushbackInputStream returnStream = new PushbackInputStream(in, 8);
		int ivPrefixLen = returnStream.read(ivPrefix, 0, 8);
		JSONObject keyFetchType=new JSONObject();
		// The cloud path checks ZKMS before GCM. A ZKMS file's embedded id is skipped without
		// being compared to fileId, whereas a GCM file must carry the same fileId.
		if(HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.ZKMS_FILE_PREFIX)))
		{
			byte[] ivBytes = new byte[12];
			returnStream.read(ivBytes, 0, 12);
			// The returned id is not compared with anything. The call only moves the stream past
			// the length field and the id, so the cipher starts reading at the first ciphertext
			// byte.
			getKmsId(returnStream);
			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received::::{0}",new Object[] {fileId});
			cipher = CipherHandler.generateCipher(fileId, 0, refreshToken, ivBytes, "AES/GCM/NoPaddingBC",keyFetchType);
		} 
		else if(HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))) 
		{
			byte[] ivBytes = new byte[12];
			returnStream.read(ivBytes, 0, 12);
			String prefixedId = getFileId(returnStream);
			if(fileId.equals(prefixedId)) 
			{
				LOGGER.log(Level.INFO, "::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received::::{0}",new Object[] {fileId});
				cipher = CipherHandler.generateCipher(fileId, 0, refreshToken, ivBytes, "AES/GCM/NoPaddingBC",keyFetchType);
			} 
			else 
			{
				LOGGER.log(Level.SEVERE, "::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received::::{0}:::But the prefixed FileId:::{1}",new Object[] {fileId, prefixedId});
				// The mismatch is recorded through EARCustomLog as well as the logger before
				// E012_3 is thrown.
				EARCustomLog.log("EARAgent:::Given Id doesnot match with the Prefixed Id:::"+prefixedId+":::FileId:::"+fileId, fileId, AgentConfiguration.getZaaid(refreshToken), -1, null);
				throw new EARException("E012_3");
			}
		}
		else 
		{
			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::DecryptInputStream request has been received::::{0}",new Object[] {fileId});
			cipher = CipherHandler.generateCipher(fileId, 0, refreshToken, "AES/CTR/NoPadding",keyFetchType);
			
			if((ivPrefixLen < 8) && (ivPrefixLen > 0))
			{
				int newLen = 8 - ivPrefixLen;
				ivPrefix = Arrays.copyOf(ivPrefix, (8 - newLen));
				LOGGER.log(Level.FINE, "::::FileEncryptAgent:::IV prefix new array size::::{0}",new Object[] {ivPrefix.length});
			}
			if(ivPrefixLen != -1)
			{
				returnStream.unread(ivPrefix);
			}
			else
			{
				LOGGER.log(Level.FINE, "::::FileEncryptAgent:::DecryptInputStream request has been received is empty::::{0}",new Object[] {fileId});
			}
		}

		if(useGZIP)
		{
			LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning GZIPInputStream::::(Decryption and Decompression):::{0}",new Object[] {fileId});
			return new GZIPInputStream(new CipherInputStream(returnStream, cipher));
		}
		else
		{
			LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning InputStream::::(Only Decryption):::{0}",new Object[] {fileId});
			return new CipherInputStream(returnStream, cipher);
		}
	}

	/** This will return Decrypted InputStream
	 * @param fileId --> This file Id will be used as metadata to decrypt the file
	 * @param in --> This input stream will be decrypted. Important: Encrypted file should have Prefix Length + Prefix + Encrypted Bytes
	 * @param offset --> Number of bytes that need to be skipped
	 * @param refreshToken --> OAuth Refresh token
	 * @return --> Returns decryptedInputstream. readData of this stream will return decrypted bytes
	 * @param useGZIP --> Set TRUE, if GZIP Decompression needed
	 * @throws IOException
	 * @throws EARException
	 * @throws JSONException 
	 */
	public JSONObject getDecryptInputStream(String fileId,InputStream in, boolean useGZIP,long offset,String refreshToken) throws IOException, EARException, JSONException
	{
		if(AgentConfiguration.isStandAloneMode())
		{
			JSONObject returnJson = new JSONObject();
			boolean doTrim = false;
			if(useGZIP)
			{
				LOGGER.log(Level.INFO, "KMSAgent::::FileEncryptAgent:::With Offset:::DecryptInputStream Request::::{0}",new Object[] {fileId});
				// With GZIP the offset counts decompressed bytes. It is skipped on the decrypted,
				// inflated stream, which cannot jump directly, so dotrim stays false.
				InputStream inputstream = getDecryptInputStream(fileId, in, useGZIP, null);
				inputstream.skip(offset);
				returnJson.put("inputstream", inputstream);
				returnJson.put("dotrim", doTrim);
				return returnJson;
			}
			else
			{
				Cipher cipher = null;
				byte[] ivPrefix = new byte[8];
				PushbackInputStream returnStream = new PushbackInputStream(in, 8);
				int ivPrefixLen = returnStream.read(ivPrefix, 0, 8);
				if(HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX)) || HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.ZKMS_FILE_PREFIX))) 
				{
					byte[] ivBytes = new byte[12];
					returnStream.read(ivBytes, 0, 12);
					String prefixedId = getFileId(returnStream);
					if(fileId.equals(prefixedId)) 
					{
						// The 12-byte GCM IV is replaced with the value from
						// GCMUtil.covertToCTRIv. The body can then be read from an offset with an
						// AES/CTR cipher instead of GCM.
						ivBytes = GCMUtil.covertToCTRIv(ivBytes);
						LOGGER.log(Level.INFO, "KMSAgent::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received with Offset::::{0}",new Object[] {fileId});
						cipher = CipherHandler.generateCipher(fileId, 0, ivBytes, offset, "AES/CTR/NoPadding");
						// The trim flag is true only on this GCM-prefixed path. It is false for
						// unprefixed files and for GZIP requests.
						doTrim = true;
					} 
					else 
					{
						LOGGER.log(Level.SEVERE, "KMSAgent::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received with Offset::::{0}:::But the prefixed FileId:::{1}",new Object[] {fileId, prefixedId});
						throw new EARException("E012_3");
					}
				}
				else 
				{
					LOGGER.log(Level.INFO, "KMSAgent::::FileEncryptAgent:::DecryptInputStream request has been received with Offset::::{0}",new Object[] {fileId});
					// Unprefixed files get a CTR cipher with a null IV and the requested offset.
					cipher = CipherHandler.generateCipher(fileId, 0,null,offset, "AES/CTR/NoPadding");
					if((ivPrefixLen < 8) && (ivPrefixLen > 0))
					{
						int newLen = 8 - ivPrefixLen;
						ivPrefix = Arrays.copyOf(ivPrefix, (8 - newLen));
						LOGGER.log(Level.FINE, "::::FileEncryptAgent:::IV prefix new array size::::{0}",new Object[] {ivPrefix.length});
					}
					if(ivPrefixLen != -1)
					{
						returnStream.unread(ivPrefix);
					}
					else
					{
						LOGGER.log(Level.FINE, "::::FileEncryptAgent:::DecryptInputStream request has been received is empty::::{0}",new Object[] {fileId});
					}
				}
				// The skip happens on the raw ciphertext, before CipherInputStream wraps it. The
				// cipher was built with the same offset, so stream position and cipher position
				// agree. Moving the skip after the wrap would decrypt from the wrong position.
				SkipInputStream skipstream = new SkipInputStream(returnStream);
				skipstream.skip(offset);
				LOGGER.log(Level.FINE, "KMSAgent::::FileEncryptAgent:::Returning InputStream with Offset::::(Only Decryption):::{0}",new Object[] {fileId});
				returnJson.put("inputstream", new CipherInputStream(skipstream, cipher));
				returnJson.put("dotrim", doTrim);
				return returnJson;
			}
		
		}
		if(refreshToken == null)
		{
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
			throw new EARException("E000");
		}
		
		
		JSONObject returnJson = new JSONObject();
		boolean doTrim = false;
		if(useGZIP)
		{
			LOGGER.log(Level.FINE, "::::FileEncryptAgent:::With Offset:::DecryptInputStream Request::::{0}",new Object[] {fileId});
			// The GZIP offset request reuses the full decrypt method and skips decompressed bytes
			// afterwards.
			InputStream inputstream = getDecryptInputStream(fileId, in, useGZIP,refreshToken);
			inputstream.skip(offset);
			returnJson.put("inputstream", inputstream);
			returnJson.put("dotrim", doTrim);
			return returnJson;
		}
		else
		{
			
			Cipher cipher = null;
			byte[] ivPrefix = new byte[8];
			PushbackInputStream returnStream = new PushbackInputStream(in, 8);
			int ivPrefixLen = returnStream.read(ivPrefix, 0, 8);
			JSONObject keyFetchType=new JSONObject();
			if(HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.ZKMS_FILE_PREFIX))) 
			{
				byte[] ivBytes = new byte[12];
				returnStream.read(ivBytes, 0, 12);
				getKmsId(returnStream);
				// This is a ZKMS file: the kms id is skipped and the GCM IV is converted for
				// offset CTR decryption.
				ivBytes = GCMUtil.covertToCTRIv(ivBytes);
				LOGGER.log(Level.INFO, "::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received with Offset::::{0}",new Object[] {fileId});
				cipher = CipherHandler.generateCipher(fileId, 0, refreshToken, ivBytes, offset, "AES/CTR/NoPadding",keyFetchType);
				doTrim = true;
			} 
			else if(HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))) 
			{
				byte[] ivBytes = new byte[12];
				returnStream.read(ivBytes, 0, 12);
				String prefixedId = getFileId(returnStream);
				if(fileId.equals(prefixedId)) 
				{
					ivBytes = GCMUtil.covertToCTRIv(ivBytes);
					LOGGER.log(Level.INFO, "::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received with Offset::::{0}",new Object[] {fileId});
					cipher = CipherHandler.generateCipher(fileId, 0, refreshToken, ivBytes, offset, "AES/CTR/NoPadding",keyFetchType);
					doTrim = true;
				} 
				else 
				{
					LOGGER.log(Level.SEVERE, "::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received with Offset::::{0}:::But the prefixed FileId:::{1}",new Object[] {fileId, prefixedId});
					EARCustomLog.log("EARAgent:::Given Id doesnot match with the Prefixed Id:::"+prefixedId+":::With Offset:::FileId:::"+fileId, fileId, AgentConfiguration.getZaaid(refreshToken), -1, null);
					throw new EARException("E012_3");
				}
			}
			else 
			{
				LOGGER.log(Level.INFO, "::::FileEncryptAgent:::DecryptInputStream request has been received with Offset::::{0}",new Object[] {fileId});
				cipher = CipherHandler.generateCipher(fileId, 0,refreshToken,null,offset, "AES/CTR/NoPadding",keyFetchType);
				if((ivPrefixLen < 8) && (ivPrefixLen > 0))
				{
					int newLen = 8 - ivPrefixLen;
					ivPrefix = Arrays.copyOf(ivPrefix, (8 - newLen));
					LOGGER.log(Level.FINE, "::::FileEncryptAgent:::IV prefix new array size::::{0}",new Object[] {ivPrefix.length});
				}
				if(ivPrefixLen != -1)
				{
					returnStream.unread(ivPrefix);
				}
				else
				{
					LOGGER.log(Level.FINE, "::::FileEncryptAgent:::DecryptInputStream request has been received is empty::::{0}",new Object[] {fileId});
				}
			}

			SkipInputStream skipstream = new SkipInputStream(returnStream);
			skipstream.skip(offset);
			LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning InputStream with Offset::::(Only Decryption):::{0}",new Object[] {fileId});
			returnJson.put("inputstream", new CipherInputStream(skipstream, cipher));
			returnJson.put("dotrim", doTrim);
			return returnJson;
		
		}
		
	}

	/** This will return Decrypted InputStream
	 * @param orgId --> This OrgId will be used as metadata to decrypt the file
	 * @param in --> This input stream will be decrypted. Important: Encrypted File should have IV + OrgId + Encrypted Bytes
	 * @param refreshToken --> OAuth Refresh token
	 * @return --> Returns decryptedInputstream. readData of this stream will return decrypted bytes
	 * @throws IOException
	 * @throws EARException 
	 */
	public InputStream getDecryptInputStream(long orgId, InputStream in, boolean useGZIP,String refreshToken) throws IOException, EARException
	{
		if(AgentConfiguration.isStandAloneMode())
		{
			LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
			throw new EARException("E010_13");
		}
		if(refreshToken == null)
		{
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
			throw new EARException("E000");
		}
		Cipher cipher = null;
		byte[] ivPrefix = new byte[8];
		PushbackInputStream returnStream = new PushbackInputStream(in, 8);
		int ivPrefixLen = returnStream.read(ivPrefix, 0, 8);
		JSONObject keyFetchType=new JSONObject();
		if(HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.ZKMS_FILE_PREFIX)))
		{
			byte[] ivBytes = new byte[12];
			returnStream.read(ivBytes, 0, 12);
			getKmsId(returnStream);

			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received::::OrgId:::{0}",new Object[] {orgId});
			cipher = CipherHandler.generateCipher(orgId, 0, refreshToken, ivBytes, "AES/GCM/NoPaddingBC",keyFetchType);
		} 
		else if(HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.IV_PREFIX))) 
		{
			// An IV_PREFIX file carries a 16-byte IV and no id, and is read in CTR mode.
			byte[] ivBytes = new byte[16];
			returnStream.read(ivBytes, 0, 16);

			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::UniqueIV DecryptInputStream request has been received::::OrgId:::{0}",new Object[] {orgId});
			cipher = CipherHandler.generateCipher(orgId, 0, refreshToken, ivBytes, "AES/CTR/NoPadding",keyFetchType);
		} 
		else if(HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))) 
		{
			byte[] ivBytes = new byte[12];
			returnStream.read(ivBytes, 0, 12);
			// The embedded org id must equal orgId, or the call fails with E012_3 after the
			// mismatch is logged.
			long prefixedId = getOrgId(returnStream);
			if(orgId == prefixedId) 
			{
				LOGGER.log(Level.INFO, "::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received::::OrgId:::{0}",new Object[] {orgId});
				cipher = CipherHandler.generateCipher(orgId, 0, refreshToken, ivBytes, "AES/GCM/NoPaddingBC",keyFetchType);
			} 
			else 
			{
				LOGGER.log(Level.SEVERE, "::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received::::OrgId:::{0}:::But the prefixed OrgId:::{1}",new Object[] {orgId, prefixedId});
				EARCustomLog.log("EARAgent:::Given Id doesnot match with the Prefixed Id:::"+prefixedId+":::OrgId:::"+orgId, Long.toString(orgId), AgentConfiguration.getZaaid(refreshToken), -1, null);
				throw new EARException("E012_3");
			}
		}
		else 
		{
			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::DecryptInputStream request has been received::::OrgId:::{0}",new Object[] {orgId});
			cipher = CipherHandler.generateCipher(orgId, 0, refreshToken, "AES/CTR/NoPadding",keyFetchType);
			if((ivPrefixLen < 8) && (ivPrefixLen > 0))
			{
				int newLen = 8 - ivPrefixLen;
				ivPrefix = Arrays.copyOf(ivPrefix, (8 - newLen));
				LOGGER.log(Level.FINE, "::::FileEncryptAgent:::IV prefix new array size::::{0}",new Object[] {ivPrefix.length});
			}
			if(ivPrefixLen != -1)
			{
				returnStream.unread(ivPrefix);
			}
			else
			{
				LOGGER.log(Level.FINE, "::::FileEncryptAgent:::DecryptInputStream request has been received is empty::::{0}",new Object[] {orgId});
			}
		}

		if(useGZIP)
		{
			LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning GZIPInputStream::::(Decryption and Decompression):::{0}",new Object[] {orgId});
			return new GZIPInputStream(new CipherInputStream(returnStream, cipher));
		}
		else
		{
			LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning InputStream::::(Only Decryption):::{0}",new Object[] {orgId});
			return new CipherInputStream(returnStream, cipher);
		}
	}

	/** This will return Decrypted InputStream
	 * @param orgId --> This OrgId will be used as metadata to decrypt the file
	 * @param in --> This input stream will be decrypted. Important: Encrypted File should have IV + OrgId + Encrypted Bytes
	 * @param offset --> Number of Bytes that needs to be skipped
	 * @return --> Returns decryptedInputstream. readData of this stream will return decrypted bytes
	 * @throws IOException
	 * @throws EARException 
	 * @throws JSONException 
	 */
	public JSONObject getDecryptInputStream(long orgId, InputStream in, boolean useGZIP, long offset,String refreshToken) throws IOException, EARException, JSONException
	{
		if(AgentConfiguration.isStandAloneMode())
		{
			LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
			throw new EARException("E010_13");
		}
		if(refreshToken == null)
		{
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
			throw new EARException("E000");
		}
		JSONObject returnJson = new JSONObject();
		boolean doTrim = false;
		if(useGZIP)
		{
			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::With Offset:::DecryptInputStream Request::::OrgId:::{0}",new Object[] {orgId});
			InputStream inputstream = getDecryptInputStream(orgId, in, useGZIP,refreshToken);
			inputstream.skip(offset);
			returnJson.put("inputstream", inputstream);
			returnJson.put("dotrim", doTrim);
			return returnJson;
		}
		else
		{
			
			Cipher cipher = null;
			byte[] ivPrefix = new byte[8];
			PushbackInputStream returnStream = new PushbackInputStream(in, 8);
			int ivPrefixLen = returnStream.read(ivPrefix, 0, 8);
			JSONObject keyFetchType=new JSONObject();
			if(HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.ZKMS_FILE_PREFIX))) 
			{
				byte[] ivBytes = new byte[12];
				returnStream.read(ivBytes, 0, 12);
				getKmsId(returnStream);
				
				ivBytes = GCMUtil.covertToCTRIv(ivBytes);
				LOGGER.log(Level.INFO, "::::FileEncryptAgent:::UniqueIV DecryptInputStream request has been received with Offset::::OrgId:::{0}",new Object[] {orgId});
				cipher = CipherHandler.generateCipher(orgId, 0, refreshToken, ivBytes, offset, "AES/CTR/NoPadding",keyFetchType);
				doTrim = true;
			} 
			else if(HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.IV_PREFIX))) 
			{
				byte[] ivBytes = new byte[16];
				returnStream.read(ivBytes, 0, 16);

				LOGGER.log(Level.INFO, "::::FileEncryptAgent:::UniqueIV DecryptInputStream request has been received with Offset::::OrgId:::{0}",new Object[] {orgId});
				cipher = CipherHandler.generateCipher(orgId, 0, refreshToken, ivBytes, offset, "AES/CTR/NoPadding",keyFetchType);
			} 
			else if(HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))) 
			{
				byte[] ivBytes = new byte[12];
				returnStream.read(ivBytes, 0, 12);
				long prefixedId = getOrgId(returnStream);
				if(orgId == prefixedId) 
				{
					ivBytes = GCMUtil.covertToCTRIv(ivBytes);
					LOGGER.log(Level.INFO, "::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received with Offset::::OrgId:::{0}",new Object[] {orgId});
					cipher = CipherHandler.generateCipher(orgId, 0, refreshToken, ivBytes, offset, "AES/CTR/NoPadding",keyFetchType);
					doTrim = true;
				} 
				else 
				{
					LOGGER.log(Level.SEVERE, "::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received with Offset::::OrgId:::{0}:::But the prefixed OrgId:::{1}",new Object[] {orgId, prefixedId});
					EARCustomLog.log("EARAgent:::Given Id doesnot match with the Prefixed Id:::"+prefixedId+":::With Offset:::OrgId:::"+orgId, Long.toString(orgId), AgentConfiguration.getZaaid(refreshToken), -1, null);
					throw new EARException("E012_3");
				}
			}
			else 
			{
				LOGGER.log(Level.INFO, "::::FileEncryptAgent:::DecryptInputStream request has been received with Offset::::OrgId:::{0}",new Object[] {orgId});
				cipher = CipherHandler.generateCipher(orgId, 0, refreshToken,null,offset, "AES/CTR/NoPadding",keyFetchType);
				if((ivPrefixLen < 8) && (ivPrefixLen > 0))
				{
					int newLen = 8 - ivPrefixLen;
					ivPrefix = Arrays.copyOf(ivPrefix, (8 - newLen));
					LOGGER.log(Level.FINE, "::::FileEncryptAgent:::IV prefix new array size::::{0}",new Object[] {ivPrefix.length});
				}
				if(ivPrefixLen != -1)
				{
					returnStream.unread(ivPrefix);
				}
				else
				{
					LOGGER.log(Level.FINE, "::::FileEncryptAgent:::DecryptInputStream request has been received is empty::::{0}",new Object[] {orgId});
				}
			}

			SkipInputStream skipstream = new SkipInputStream(returnStream);
			skipstream.skip(offset);
			LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning InputStream with Offset::::(Only Decryption):::{0}",new Object[] {orgId});
			returnJson.put("inputstream", new CipherInputStream(skipstream, cipher));
			returnJson.put("dotrim", doTrim);
			return returnJson;
		
		}
		
	}

	/** This will return IV as String and its InputStream offset
	 * @param orgId --> This OrgId will be used as metadata to decrypt the file
	 * @param in --> This input stream will be decrypted. Important: Encrypted File should have IV + OrgId + Encrypted Bytes
	 * @return
	 * @throws IOException
	 * @throws EARException
	 */
	public JSONObject getIVBytes(long orgId, InputStream in) throws IOException, EARException
	{
		// The stream is read through the whole header, so seekbytes describes the original file
		// and not the remaining stream. Any other prefix throws E012_1.
		byte[] ivPrefix = new byte[8];
		in.read(ivPrefix, 0, 8);
		JSONObject returnJson = new JSONObject();
		if(HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.IV_PREFIX))) 
		{
			byte[] ivBytes = new byte[16];
			in.read(ivBytes, 0, 16);
			
			returnJson.put("iv", ivBytes);
			// Header size for an IV_PREFIX file: 8 prefix bytes + 16 IV bytes = 24.
			returnJson.put("seekbytes", (8 + 16));
			return returnJson;
		} 
		else if(HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))) 
		{
			byte[] ivBytes = new byte[12];
			in.read(ivBytes, 0, 12);
			long prefixedId = getOrgId(in);
			if(orgId == prefixedId) 
			{
				byte[] orgIdBytes = ByteBuffer.allocate(Long.BYTES).putLong(orgId).array();
				returnJson.put("iv", ivBytes);
				// Header size for a GCM org-id file: 8 + 12 + 2 + 8 = 30.
				returnJson.put("seekbytes", (8 + 12 + 2 + orgIdBytes.length));
				return returnJson;
			} 
			else 
			{
				LOGGER.log(Level.SEVERE, ":::::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received with Offset::::OrgId:::{0}:::But the prefixed FileId:::{1}",new Object[] {orgId, prefixedId});
				throw new EARException("E012_3");
			}
		}
		else if(HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.ZKMS_FILE_PREFIX))) 
		{
			byte[] ivBytes = new byte[12];
			in.read(ivBytes, 0, 12);
			// The ZKMS id is taken as-is and not compared with orgId. Only the GCM layout checks
			// the embedded org id.
			String kmsId=getKmsId(in);
			byte[] kmsIdBytes = kmsId.getBytes();
				
			returnJson.put("iv", ivBytes);
			// Header size for a ZKMS file, using the length of the kms id bytes. For example, a
			// 20-byte id gives 8 + 12 + 2 + 20 = 42.
			returnJson.put("seekbytes", (8 + 12 + 2 + kmsIdBytes.length));
			return returnJson;
		}
		else 
		{
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::No IVBytes Prefixed to the given File:::");
			throw new EARException("E012_1");
		}
		
		
		
	}

	/** This will return Decrypted InputStream
	 * @param orgId --> This OrgId will be used as metadata to decrypt the file
	 * @param in --> This input stream will be decrypted. NOTE: Encrypted File should have IV + OrgId + Encrypted Bytes
	 * @param ivBytes --> Unique iv Bytes of each file
	 * @param useGZIP --> Set TRUE, if GZIP Decompression needed
	 * @param isDFSCompressed --> Set TRUE, if the File is already Compressed in DFS side
	 * @return --> Returns decryptedInputstream. readData of this stream will return decrypted bytes
	 * @throws IOException
	 * @throws EARException
	 * @throws JSONException 
	 */
	public JSONObject getDecryptInputStream(long orgId, InputStream in, byte[] ivBytes, boolean useGZIP, boolean isDFSCompressed, long offset,String refreshToken) throws IOException, EARException, JSONException
	{
		if(AgentConfiguration.isStandAloneMode())
		{
			LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
			throw new EARException("E010_13");
		}
		
		if(refreshToken == null)
		{
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
			throw new EARException("E000");
		}
		JSONObject returnJson = new JSONObject();
		JSONObject keyFetchType=new JSONObject();
		boolean doTrim = false;
		// Compressed input is rejected with E012_2 before any key is fetched.
		if(isDFSCompressed || useGZIP)
		{
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::This API is NOT supported for Compressed File:::");
			throw new EARException("E012_2");
		}
		else
		{
			Cipher cipher = null;
			byte[] ctrIvBytes = new byte[16];
			// Any IV that is not 12 bytes goes to the CTR cipher unchanged.
			if(ivBytes.length == 12) // IV BYTES as per GCM
			{
				LOGGER.log(Level.INFO, "::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received with Offset::::OrgId:::{0}",new Object[] {orgId});
				// This is a GCM IV; after conversion, dotrim is set for the caller.
				ctrIvBytes = GCMUtil.covertToCTRIv(ivBytes);
				doTrim = true;
			}
			else
			{
				LOGGER.log(Level.INFO, "::::FileEncryptAgent:::UniqueIV DecryptInputStream request has been received with Offset::::OrgId:::{0}",new Object[] {orgId});
				ctrIvBytes = ivBytes;
			}
			// Unlike the other offset variants, this method never skips `in`. The offset reaches
			// only generateCipher, so the stream passed in must already start at that position.
			cipher = CipherHandler.generateCipher(orgId, 0, refreshToken, ctrIvBytes, offset, "AES/CTR/NoPadding",keyFetchType);
			
			LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning InputStream with Offset::::(Only Decryption):::{0}",new Object[] {orgId});
			
			// The returned map holds the stream under "inputstream" and the trim flag under
			// "dotrim".
			returnJson.put("inputstream", new CipherInputStream(in, cipher));
			returnJson.put("dotrim", doTrim);
			return returnJson;
		}
		
	}

	/** This will return Decrypted InputStream
	 * @param fileId --> This file Id will be used as metadata to decrypt the file
	 * @param orgId --> This orgId will be used as metadata to decrypt the file
	 * @param in --> This input stream will be decrypted
	 * @param useGZIP --> Set TRUE, if GZIP Decompression needed
	 * @param refreshToken --> OAuth Refresh token
	 * @return --> Returns decryptedInputstream. readData of this stream will return decrypted bytes
	 * @throws IOException
	 * @throws EARException 
	 */
	public InputStream getDecryptInputStream(String fileId , String orgId, InputStream in, boolean useGZIP,String refreshToken) throws IOException, EARException
	{
		if(AgentConfiguration.isStandAloneMode())
		{
			LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
			throw new EARException("E010_13");
		}
		
		if(refreshToken == null)
		{
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
			throw new EARException("E000");
		}
		Cipher cipher = null;
		byte[] ivPrefix = new byte[8];
		PushbackInputStream returnStream = new PushbackInputStream(in, 8);
		int ivPrefixLen = returnStream.read(ivPrefix, 0, 8);
		JSONObject keyFetchType=new JSONObject();
		if(HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX)) || HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.ZKMS_FILE_PREFIX))) 
		{
			byte[] ivBytes = new byte[12];
			returnStream.read(ivBytes, 0, 12);
			String prefixedId = getFileId(returnStream);
			if(fileId.equals(prefixedId)) 
			{
				LOGGER.log(Level.INFO, "::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received::::FileId:::{0}:::OrgId:::{1}",new Object[] {fileId, orgId});
				// The GCM path checks the prefixed fileId. orgId is used only to select the key.
				cipher = CipherHandler.generateCipher(fileId, orgId, 0, refreshToken, ivBytes, "AES/GCM/NoPaddingBC",keyFetchType);
			} 
			else 
			{
				LOGGER.log(Level.SEVERE, "::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received::::FileId:::{0}:::OrgId:::{1}:::But the prefixed FileId:::{2}",new Object[] {fileId, orgId, prefixedId});
				EARCustomLog.log("EARAgent:::KMSModule:::Given Id doesnot match with the Prefixed Id:::"+prefixedId+":::FileId:::"+fileId+":::OrgId:::"+orgId, fileId, AgentConfiguration.getZaaid(refreshToken), -1, null);
				throw new EARException("E012_3");
			}
		}
		else 
		{
			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::DecryptInputStream request has been received::::FileId:::{0}:::OrgId:::{1}",new Object[] {fileId, orgId});
			// Unprefixed files use CTR with a null IV; all bytes were pushed back for the cipher.
			cipher = CipherHandler.generateCipher(fileId, orgId, 0, refreshToken, null, "AES/CTR/NoPadding",keyFetchType);
			if((ivPrefixLen < 8) && (ivPrefixLen > 0))
			{
				int newLen = 8 - ivPrefixLen;
				ivPrefix = Arrays.copyOf(ivPrefix, (8 - newLen));
				LOGGER.log(Level.FINE, "::::FileEncryptAgent:::IV prefix new array size::::{0}",new Object[] {ivPrefix.length});
			}
			if(ivPrefixLen != -1)
			{
				returnStream.unread(ivPrefix);
			}
			else
			{
				LOGGER.log(Level.FINE, "::::FileEncryptAgent:::DecryptInputStream request has been received is empty::::{0}",new Object[] {fileId});
			}
		}

		if(useGZIP)
		{
			LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning GZIPInputStream::::(Decryption and Decompression):::FileId:::{0}:::OrgId:::{1}",new Object[] {fileId, orgId});
			return new GZIPInputStream(new CipherInputStream(returnStream, cipher));
		}
		else
		{
			LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning InputStream::::(Only Decryption):::FileId:::{0}:::OrgId:::{1}",new Object[] {fileId, orgId});
			return new CipherInputStream(returnStream, cipher);
		}
	}

	/** This will return Decrypted InputStream
	 * @param fileId --> This file Id will be used as metadata to decrypt the file
	 * @param orgId --> This orgId will be used as metadata to decrypt the file
	 * @param in --> This input stream will be decrypted
	 * @param offset --> Number of bytes that need to be skipped
	 * @param refreshToken --> OAuth Refresh token
	 * @return --> Returns JSON with the decrypted InputStream and the trim flag
	 * @throws IOException
	 * @throws EARException 
	 * @throws JSONException 
	 */
	public JSONObject getDecryptInputStream(String fileId , String orgId, InputStream in,boolean useGZIP, long offset,String refreshToken) throws IOException, EARException, JSONException
	{
		if(AgentConfiguration.isStandAloneMode())
		{
			LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
			throw new EARException("E010_13");
		}
		if(refreshToken == null)
		{
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
			throw new EARException("E000");
		}
		JSONObject returnJson = new JSONObject();
		boolean doTrim = false;
		if(useGZIP)
		{
			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::With Offset:::DecryptInputStream Request::::FileId:::{0}:::OrgId:::{1}",new Object[] {fileId, orgId});
			InputStream inputstream = getDecryptInputStream(fileId,orgId, in, useGZIP,refreshToken);
			inputstream.skip(offset);
			returnJson.put("inputstream", inputstream);
			returnJson.put("dotrim", doTrim);
			return returnJson;
		}
		else
		{
			
			Cipher cipher = null;
			byte[] ivPrefix = new byte[8];
			PushbackInputStream returnStream = new PushbackInputStream(in, 8);
			int ivPrefixLen = returnStream.read(ivPrefix, 0, 8);
			JSONObject keyFetchType=new JSONObject();
			if(HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX)) || HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.ZKMS_FILE_PREFIX))) 
			{
				byte[] ivBytes = new byte[12];
				returnStream.read(ivBytes, 0, 12);
				String prefixedId = getFileId(returnStream);
				if(fileId.equals(prefixedId)) 
				{
					ivBytes = GCMUtil.covertToCTRIv(ivBytes);
					LOGGER.log(Level.INFO, "::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received with Offset::::FileId:::{0}:::OrgId:::{1}",new Object[] {fileId, orgId});
					cipher = CipherHandler.generateCipher(fileId, orgId, 0, refreshToken, ivBytes, offset, "AES/CTR/NoPadding",keyFetchType);
					doTrim = true;
				} 
				else 
				{
					LOGGER.log(Level.SEVERE, "::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received with Offset::::FileId:::{0}:::OrgId:::{1}:::But the prefixed FileId:::{2}",new Object[] {fileId, orgId, prefixedId});
					EARCustomLog.log("EARAgent:::KMSModule:::Given Id doesnot match with the Prefixed Id:::"+prefixedId+":::With Offset:::FileId:::"+fileId+":::OrgId:::"+orgId, fileId, AgentConfiguration.getZaaid(refreshToken), -1, null);
					throw new EARException("E012_3");
				}
			}
			else 
			{
				LOGGER.log(Level.INFO, "::::FileEncryptAgent:::DecryptInputStream request has been received with Offset::::FileId:::{0}:::OrgId:::{1}",new Object[] {fileId, orgId});
				cipher = CipherHandler.generateCipher(fileId, orgId, 0, refreshToken,null,offset, "AES/CTR/NoPadding",keyFetchType);
				if((ivPrefixLen < 8) && (ivPrefixLen > 0))
				{
					int newLen = 8 - ivPrefixLen;
					ivPrefix = Arrays.copyOf(ivPrefix, (8 - newLen));
					LOGGER.log(Level.FINE, "::::FileEncryptAgent:::IV prefix new array size::::{0}",new Object[] {ivPrefix.length});
				}
				if(ivPrefixLen != -1)
				{
					returnStream.unread(ivPrefix);
				}
				else
				{
					LOGGER.log(Level.FINE, "::::FileEncryptAgent:::DecryptInputStream request has been received is empty::::{0}",new Object[] {fileId});
				}
			}

			SkipInputStream skipstream = new SkipInputStream(returnStream);
			skipstream.skip(offset);
			LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning InputStream with Offset::::(Only Decryption):::FileId:::{0}:::OrgId:::{1}",new Object[] {fileId, orgId});
			returnJson.put("inputstream", new CipherInputStream(skipstream, cipher));
			returnJson.put("dotrim", doTrim);
			return returnJson;
		
		}
		
	}

	/** This will return Decrypted InputStream
	 * @param fileId --> This file Id will be used as metadata to decrypt the file
	 * @param scopeId --> This scoped Zaaid will be used as metadata to decrypt the file
	 * @param in --> This input stream will be decrypted
	 * @param useGZIP --> Set TRUE, if GZIP Decompression needed
	 * @param refreshToken --> OAuth Refresh token
	 * @return --> Returns decryptedInputstream. readData of this stream will return decrypted bytes
	 * @throws IOException
	 * @throws EARException 
	 */
	public InputStream getDecryptInputStream(String fileId , long scopeId, InputStream in, boolean useGZIP,String refreshToken) throws IOException, EARException
	{
		if(AgentConfiguration.isStandAloneMode())
		{
			LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
			throw new EARException("E010_13");
		}
		if(refreshToken == null)
		{
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
			throw new EARException("E000");
		}
		Cipher cipher = null;
		byte[] ivPrefix = new byte[8];
		PushbackInputStream returnStream = new PushbackInputStream(in, 8);
		int ivPrefixLen = returnStream.read(ivPrefix, 0, 8);
		JSONObject keyFetchType=new JSONObject();
		if(HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX)) || HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.ZKMS_FILE_PREFIX))) 
		{
			byte[] ivBytes = new byte[12];
			returnStream.read(ivBytes, 0, 12);
			String prefixedId = getFileId(returnStream);
			if(fileId.equals(prefixedId)) 
			{
				LOGGER.log(Level.INFO, "::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received::::FileId:::{0}:::ScopeId:::{1}",new Object[] {fileId, scopeId});
				// The GCM path checks the prefixed fileId. scopeId is used only to select the key.
				cipher = CipherHandler.generateCipher(fileId, scopeId, 0, refreshToken, ivBytes, "AES/GCM/NoPaddingBC",keyFetchType);
			} 
			else 
			{
				LOGGER.log(Level.SEVERE, "::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received::::FileId:::{0}:::ScopeId:::{1}:::But the prefixed FileId:::{2}",new Object[] {fileId, scopeId, prefixedId});
				EARCustomLog.log("EARAgent:::KMSModule:::Given Id doesnot match with the Prefixed Id:::"+prefixedId+":::FileId:::"+fileId+":::ScopeId:::"+scopeId, fileId, AgentConfiguration.getZaaid(refreshToken), -1, null);
				throw new EARException("E012_3");
			}
		}
		else 
		{
			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::DecryptInputStream request has been received::::FileId:::{0}:::ScopeId:::{1}",new Object[] {fileId, scopeId});
			cipher = CipherHandler.generateCipher(fileId, scopeId, 0, refreshToken, null, "AES/CTR/NoPadding",keyFetchType);
			if((ivPrefixLen < 8) && (ivPrefixLen > 0))
			{
				int newLen = 8 - ivPrefixLen;
				ivPrefix = Arrays.copyOf(ivPrefix, (8 - newLen));
				LOGGER.log(Level.FINE, "::::FileEncryptAgent:::IV prefix new array size::::{0}",new Object[] {ivPrefix.length});
			}
			if(ivPrefixLen != -1)
			{
				returnStream.unread(ivPrefix);
			}
			else
			{
				LOGGER.log(Level.FINE, "::::FileEncryptAgent:::DecryptInputStream request has been received is empty::::{0}",new Object[] {fileId});
			}
		}

		if(useGZIP)
		{
			LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning GZIPInputStream::::(Decryption and Decompression):::FileId:::{0}:::ScopeId:::{1}",new Object[] {fileId, scopeId});
			return new GZIPInputStream(new CipherInputStream(returnStream, cipher));
		}
		else
		{
			LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning InputStream::::(Only Decryption):::FileId:::{0}:::ScopeId:::{1}",new Object[] {fileId, scopeId});
			return new CipherInputStream(returnStream, cipher);
		}
	}

	/** This will return Decrypted InputStream
	 * @param fileId --> This file Id will be used as metadata to decrypt the file
	 * @param scopeId --> This scoped Zaaid will be used as metadata to decrypt the file
	 * @param in --> This input stream will be decrypted
	 * @param offset --> Number of bytes that need to be skipped
	 * @param refreshToken --> OAuth Refresh token
	 * @return --> Returns JSON with the decrypted InputStream and the trim flag
	 * @throws IOException
	 * @throws EARException 
	 * @throws JSONException 
	 */
	public JSONObject getDecryptInputStream(String fileId , long scopeId, InputStream in,boolean useGZIP, long offset,String refreshToken) throws IOException, EARException, JSONException
	{
		if(AgentConfiguration.isStandAloneMode())
		{
			LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
			throw new EARException("E010_13");
		}
		if(refreshToken == null)
		{
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
			throw new EARException("E000");
		}
		JSONObject returnJson = new JSONObject();
		boolean doTrim = false;
		if(useGZIP)
		{
			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::With Offset:::DecryptInputStream Request::::FileId:::{0}:::ScopeId:::{1}",new Object[] {fileId, scopeId});
			InputStream inputstream = getDecryptInputStream(fileId,scopeId, in, useGZIP,refreshToken);
			inputstream.skip(offset);
			returnJson.put("inputstream", inputstream);
			returnJson.put("dotrim", doTrim);
			return returnJson;
		}
		else
		{
			
			Cipher cipher = null;
			byte[] ivPrefix = new byte[8];
			PushbackInputStream returnStream = new PushbackInputStream(in, 8);
			int ivPrefixLen = returnStream.read(ivPrefix, 0, 8);
			JSONObject keyFetchType=new JSONObject();
			if(HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX)) || HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.ZKMS_FILE_PREFIX))) 
			{
				byte[] ivBytes = new byte[12];
				returnStream.read(ivBytes, 0, 12);
				String prefixedId = getFileId(returnStream);
				if(fileId.equals(prefixedId)) 
				{
					ivBytes = GCMUtil.covertToCTRIv(ivBytes);
					LOGGER.log(Level.INFO, "::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received with Offset::::FileId:::{0}:::ScopeId:::{1}",new Object[] {fileId, scopeId});
					cipher = CipherHandler.generateCipher(fileId, scopeId, 0, refreshToken, ivBytes, offset, "AES/CTR/NoPadding",keyFetchType);
					doTrim = true;
				} 
				else 
				{
					LOGGER.log(Level.SEVERE, "::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received with Offset::::FileId:::{0}:::ScopeId:::{1}:::But the prefixed FileId:::{2}",new Object[] {fileId, scopeId, prefixedId});
					EARCustomLog.log("EARAgent:::KMSModule:::Given Id doesnot match with the Prefixed Id:::"+prefixedId+":::With Offset:::FileId:::"+fileId+":::OrgId:::"+scopeId, fileId, AgentConfiguration.getZaaid(refreshToken), -1, null);
					throw new EARException("E012_3");
				}
			}
			else 
			{
				LOGGER.log(Level.INFO, "::::FileEncryptAgent:::DecryptInputStream request has been received with Offset::::FileId:::{0}:::ScopeId:::{1}",new Object[] {fileId, scopeId});
				cipher = CipherHandler.generateCipher(fileId, scopeId, 0, refreshToken,null,offset, "AES/CTR/NoPadding",keyFetchType);
				if((ivPrefixLen < 8) && (ivPrefixLen > 0))
				{
					int newLen = 8 - ivPrefixLen;
					ivPrefix = Arrays.copyOf(ivPrefix, (8 - newLen));
					LOGGER.log(Level.FINE, "::::FileEncryptAgent:::IV prefix new array size::::{0}",new Object[] {ivPrefix.length});
				}
				if(ivPrefixLen != -1)
				{
					returnStream.unread(ivPrefix);
				}
				else
				{
					LOGGER.log(Level.FINE, "::::FileEncryptAgent:::DecryptInputStream request has been received is empty::::{0}",new Object[] {fileId});
				}
			}

			SkipInputStream skipstream = new SkipInputStream(returnStream);
			skipstream.skip(offset);
			LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning InputStream with Offset::::(Only Decryption):::FileId:::{0}:::ScopeId:::{1}",new Object[] {fileId, scopeId});
			returnJson.put("inputstream", new CipherInputStream(skipstream, cipher));
			returnJson.put("dotrim", doTrim);
			return returnJson;
		
		}
		
	}

	/** This will return Decrypted InputStream
	 * @param fileId --> This file Id will be used as metadata to decrypt the file
	 * @param in --> This input stream will be decrypted. Important: Encrypted file should have Prefix Length + Prefix + Encrypted Bytes
	 * @param refreshToken --> OAuth Refresh token
	 * @return --> Returns decryptedInputstream. readData of this stream will return decrypted bytes
	 * @param useGZIP --> Set TRUE, if GZIP Decompression needed
	 * @throws IOException 
	 * @throws EARException 
	 */
	public InputStream getDecryptInputStream(String fileId , InputStream in, boolean useGZIP,String refreshToken, boolean useRedis) throws IOException, EARException
	{
		if(AgentConfiguration.isStandAloneMode())
		{
			LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
			throw new EARException("E010_13");
		}
		if(refreshToken == null)
		{
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
			throw new EARException("E000");
		}
		Cipher cipher = null;
		byte[] ivPrefix = new byte[8];
		PushbackInputStream returnStream = new PushbackInputStream(in, 8);
		// The count of bytes read is kept, so the else branch pushes back only the bytes
		// actually read.
		int ivPrefixLen = returnStream.read(ivPrefix, 0, 8);
		JSONObject keyFetchType=new JSONObject();
		// Key mode is 0 when Redis is used, 2 otherwise
		if(HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.ZKMS_FILE_PREFIX))) 
		{
			byte[] ivBytes = new byte[12];
			returnStream.read(ivBytes, 0, 12);
			getKmsId(returnStream);
			LOGGER.log(Level.FINE, "::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received::::{0}",new Object[] {fileId});
			// useRedis only changes the numeric mode passed to generateCipher. The header parsing
			// is the same either way.
			if(useRedis)
			{
				cipher = CipherHandler.generateCipher(fileId, 0, refreshToken, ivBytes, "AES/GCM/NoPaddingBC",keyFetchType);
			}
			else
			{
				cipher = CipherHandler.generateCipher(fileId, 2, refreshToken, ivBytes, "AES/GCM/NoPaddingBC",keyFetchType);
			}
		} 
		else if(HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))) 
		{
			byte[] ivBytes = new byte[12];
			returnStream.read(ivBytes, 0, 12);
			String prefixedId = getFileId(returnStream);
			if(fileId.equals(prefixedId)) 
			{
				LOGGER.log(Level.FINE, "::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received::::{0}",new Object[] {fileId});
				if(useRedis)
				{
					cipher = CipherHandler.generateCipher(fileId, 0, refreshToken, ivBytes, "AES/GCM/NoPaddingBC",keyFetchType);
				}
				else
				{
					cipher = CipherHandler.generateCipher(fileId, 2, refreshToken, ivBytes, "AES/GCM/NoPaddingBC",keyFetchType);
				}
			} 
			else 
			{
				LOGGER.log(Level.SEVERE, "::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received::::{0}:::But the prefixed FileId:::{1}",new Object[] {fileId, prefixedId});
				EARCustomLog.log("EARAgent:::Given Id doesnot match with the Prefixed Id:::"+prefixedId+":::FileId:::"+fileId, fileId, AgentConfiguration.getZaaid(refreshToken), -1, null);
				throw new EARException("E012_3");
			}
		}
		else 
		{
			LOGGER.log(Level.FINE, "::::FileEncryptAgent:::DecryptInputStream request has been received::::{0}",new Object[] {fileId});
			if(useRedis)
			{
				cipher = CipherHandler.generateCipher(fileId, 0, refreshToken, "AES/CTR/NoPadding",keyFetchType);
			}
			else
			{
				cipher = CipherHandler.generateCipher(fileId, 2, refreshToken, "AES/CTR/NoPadding",keyFetchType);
			}
			
			if(ivPrefixLen > 0)
			{
				returnStream.unread(ivPrefix, 0, ivPrefixLen);
			}
		}

		if(useGZIP)
		{
			LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning GZIPInputStream::::(Decryption and Decompression):::{0}",new Object[] {fileId});
			return new GZIPInputStream(new CipherInputStream(returnStream, cipher));
		}
		else
		{
			LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning InputStream::::(Only Decryption):::{0}",new Object[] {fileId});
			return new CipherInputStream(returnStream, cipher);
		}
	}

	/**
	 * This method will be used to encrypt contents of the outputstream. IV will be prefixed to the contents
	 * @param encryptionKey --> Base64 encoded 256 bit key that will be used to encrypt the content
	 * @param out --> Outputstream that needs to be encrypted
	 * @param useGZIP --> Set TRUE, if GZIP Compression needed
	 * @return --> Returns encrypted Outputstream. Written data will be Prefix + IV + Encrypted Bytes
	 * @throws IOException
	 * @throws EARException
	 */
	public OutputStream getEncryptOutputStream(String encryptionKey, OutputStream out, boolean useGZIP) throws IOException, EARException 
	{
		// CSK methods run only outside standalone mode. Standalone callers get E010_13.
		if(!AgentConfiguration.isStandAloneMode())
		{

			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::CSK:::GCM EncryptOutputStream request has been received::::");

			Cipher cipher = null;
			// Write the IV value to beginning of the file
			byte[] ivBytes  = RandomGenerator.getAESGCMIV();
			// Base64.getDecoder().decode throws IllegalArgumentException on malformed input,
			// before the length check runs.
			byte[] keyBytes = Base64.getDecoder().decode(encryptionKey); 
			// The key must decode to exactly 32 bytes (256 bits), or the call fails with E011_1
			// and nothing is written.
			if(keyBytes.length == 32)
			{
				// A CSK header is only the prefix and a 12-byte IV, with no id field. The decrypt
				// side starts the cipher right after the IV.
				out.write(AgentConstants.GCM_PREFIX);
				out.write(ivBytes);
				cipher = CipherHandler.generateCipher(keyBytes, ivBytes, Cipher.ENCRYPT_MODE, "AES/GCM/NoPaddingBC");

				if (useGZIP) 
				{
					LOGGER.log(Level.FINE, "::::FileEncryptAgent:::CSK:::Returning GZIPOutputStream::::(Compression and Encryption):::");
					return new GZIPOutputStream(new CipherOutputStream(out, cipher));
				} 
				else 
				{
					LOGGER.log(Level.FINE, "::::FileEncryptAgent:::CSK:::Returning OutputStream::::(Only Encryption):::");
					return new CipherOutputStream(out, cipher);
				}
			}
			else
			{
				LOGGER.log(Level.SEVERE, "FileEncryptAgent:::CSK:::Invalid Key Given:::Key Size is not 256 Bits [32 Bytes]:::");
				throw new EARException("E011_1");
			}
		
		}

		LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
		throw new EARException("E010_13");
	}

	/** This will return Decrypted InputStream
	 * @param decryptionKey --> Base64 encoded decryption key to be used to decrypt the input stream. Key should be 32 bytes
	 * @param in --> This input stream will be decrypted. IMPORTANT: Inputstream should have IV + Encrypted Bytes
	 * @param useGZIP --> Set TRUE, if GZIP Decompression needed
	 * @return --> Returns decrypted input stream. readData of this stream will return decrypted bytes.
	 * @throws IOException
	 * @throws EARException 
	 */
	public InputStream getDecryptInputStream(String decryptionKey, InputStream in, boolean useGZIP) throws IOException, EARException
	{
		if(!AgentConfiguration.isStandAloneMode())
		{
			Cipher cipher = null;
			byte[] keyBytes = Base64.getDecoder().decode(decryptionKey); 
			if(keyBytes.length == 32)
			{
				byte[] ivPrefix = new byte[8];
				in.read(ivPrefix, 0, 8);
				// An IV_PREFIX file is read as a 16-byte CTR IV. A GCM or ZKMS prefix is read as a
				// 12-byte GCM IV with no id after it. Any other prefix fails with E011_2.
				if(HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.IV_PREFIX)))
				{
					byte[] ivBytes = new byte[16];
					in.read(ivBytes, 0, 16);
					LOGGER.log(Level.INFO, "::::FileEncryptAgent:::CSK:::DecryptInputStream request has been received:::");
					cipher = CipherHandler.generateCipher(keyBytes, ivBytes, 0, "AES/CTR/NoPadding");
				}
				else if(HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX)) || HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.ZKMS_FILE_PREFIX)))
				{
					byte[] ivBytes = new byte[12];
					in.read(ivBytes, 0, 12);
					LOGGER.log(Level.INFO, "::::FileEncryptAgent:::CSK:::GCM UniqueIV DecryptInputStream request has been received::::");
					cipher = CipherHandler.generateCipher(keyBytes, ivBytes, 0, "AES/GCM/NoPaddingBC");
				}
				else
				{
					LOGGER.log(Level.INFO, "::::FileEncryptAgent:::CSK:::IV Not Present in the Encrypted File:::");
					throw new EARException("E011_2");
				}

				if(useGZIP)
				{
					LOGGER.log(Level.FINE, "::::FileEncryptAgent:::CSK:::Returning GZIPInputStream::::(Decryption and Decompression):::");
					return new GZIPInputStream(new CipherInputStream(in, cipher));
				}
				else
				{
					LOGGER.log(Level.FINE, "::::FileEncryptAgent:::CSK:::Returning InputStream::::(Only Decryption):::");
					return new CipherInputStream(in, cipher);
				}
			}
			else
			{
				LOGGER.log(Level.SEVERE, "FileEncryptAgent:::CSK:::Invalid Key Given:::Key Size is not 256 Bits [32 Bytes]:::");
				throw new EARException("E011_1");
			}
		
		}

		LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
		throw new EARException("E010_13");
	}

	/** This will return Decrypted InputStream
	 * @param decryptionKey --> Base64 encoded decryption key to be used to decrypt the input stream. Key should be 32 bytes
	 * @param in --> This input stream will be decrypted. IMPORTANT: Inputstream should have IV + Encrypted Bytes
	 * @param offset --> Number of Bytes that need to be skipped
	 * @param useGZIP --> Set TRUE, if GZIP Decompression needed
	 * @return --> Returns decrypted input stream. readData of this stream will return decrypted bytes.
	 * @throws IOException
	 * @throws EARException 
	 */
	public InputStream getDecryptInputStream(String decryptionKey, InputStream in, boolean useGZIP, long offset) throws IOException, EARException
	{
		if(!AgentConfiguration.isStandAloneMode())
		{
			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::CSK with Offset:::DecryptInputStream Request:::");
			InputStream inputstream = getDecryptInputStream(decryptionKey, in, useGZIP);
			// Without GZIP, the decrypted stream is wrapped in SkipInputStream before skipping.
			// With GZIP, skip goes through GZIPInputStream. In both cases the offset counts
			// plaintext bytes.
			if(!useGZIP)
			{
				inputstream = new SkipInputStream(inputstream);
			}
			inputstream.skip(offset);
			return inputstream;
		
		}
		

		LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
		throw new EARException("E010_13");
	}

	/** This will return Encrypted InputStream. Input Stream will be returned in GCM Mode
	 * @param encryptionKey --> Base64 encoded key that will be used to encrypt the stream
	 * @param in --> This input stream will be encrypted
	 * @return --> Returns encrypted input stream. readData of this stream will return Prefix + IV + Encrypted Bytes
	 * @throws EARException 
	 * @throws IOException
	 */
	public InputStream getEncryptInputStream(String encryptionKey, InputStream in) throws IOException, EARException 
	{
		if(!AgentConfiguration.isStandAloneMode())
		{
			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::CSK:::GCM EncryptInputStream request has been received::::");
			Cipher cipher = null;
			// Write the IV value to beginning of the file
			byte[] ivBytes  = RandomGenerator.getAESGCMIV();
			byte[] keyBytes = Base64.getDecoder().decode(encryptionKey); 
			// The whole input is read into memory before the key length is checked, so `in` is
			// fully consumed even when the key is rejected.
			byte[] plainTextBytes = IOUtils.toByteArray(in);
			if(keyBytes.length == 32)
			{
				ByteArrayOutputStream streamWithMasterIv = new ByteArrayOutputStream();

				streamWithMasterIv.write(AgentConstants.GCM_PREFIX);
				streamWithMasterIv.write(ivBytes);
				cipher = CipherHandler.generateCipher(keyBytes, ivBytes, Cipher.ENCRYPT_MODE, "AES/GCM/NoPaddingBC");

				// The complete ciphertext is built in memory, so memory use grows with the input
				// size.
				byte[] encryptedBytes = EncryptUtil.encryptBytes(cipher, plainTextBytes, plainTextBytes.length);
				streamWithMasterIv.write(encryptedBytes);

				return new ByteArrayInputStream(streamWithMasterIv.toByteArray());

			}
			else
			{
				LOGGER.log(Level.SEVERE, "FileEncryptAgent:::CSK:::Invalid Key Given:::Key Size is not 256 Bits [32 Bytes]:::");
				throw new EARException("E011_1");
			}
		
		}
		LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
		throw new EARException("E010_13");
	}

	/** This will return Decrypted InputStream
	 * @param decryptionKey --> Base64 encoded decryption key to be used to decrypt the input stream. Key should be 32 bytes
	 * @param in --> This input stream will be decrypted. IMPORTANT: Inputstream should have IV + Encrypted Bytes
	 * @return --> Returns decrypted input stream. readData of this stream will return decrypted bytes.
	 * @throws IOException
	 * @throws EARException 
	 */
	public InputStream getDecryptInputStream(String decryptionKey, InputStream in) throws IOException, EARException
	{
		if(!AgentConfiguration.isStandAloneMode())
		{
			Cipher cipher = null;
			byte[] keyBytes = Base64.getDecoder().decode(decryptionKey); 
			if(keyBytes.length == 32)
			{
				byte[] ivPrefix = new byte[8];
				in.read(ivPrefix, 0, 8);
				// Only GCM and ZKMS prefixes are accepted here. IV_PREFIX files fail with E011_2,
				// and no GZIP option exists.
				if(HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX)) || HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.ZKMS_FILE_PREFIX)))
				{
					byte[] ivBytes = new byte[12];
					in.read(ivBytes, 0, 12);
					LOGGER.log(Level.INFO, "::::FileEncryptAgent:::CSK:::GCM UniqueIV DecryptInputStream request has been received::::");
					cipher = CipherHandler.generateCipher(keyBytes, ivBytes, 0, "AES/GCM/NoPaddingBC");

					return new CipherInputStream(in, cipher);
				}
				else
				{
					LOGGER.log(Level.INFO, "::::FileEncryptAgent:::CSK:::IV Not Present in the Encrypted File:::");
					throw new EARException("E011_2");
				}
			}
			else
			{
				LOGGER.log(Level.SEVERE, "FileEncryptAgent:::CSK:::Invalid Key Given:::Key Size is not 256 Bits [32 Bytes]:::");
				throw new EARException("E011_1");
			}
		
		}

		LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
		throw new EARException("E010_13");
	}

	/**
	 * Re-wraps a file id's module key fetched from the source org to the target org
	 * @param resourceId file id to rewrap module key
	 * @param oldOrgId source org id to fetch the module key
	 * @param newOrgId target org id to be wrapped
	 * 
	 * Returns nothing.
	 */
	public void migrateModuleKey(String resourceId, String oldOrgId, String newOrgId,String refreshToken) throws EARException, JSONException {
		if(!AgentConfiguration.isStandAloneMode()) {
			
			MigrationHandler.migrateModuleKey(resourceId, oldOrgId, newOrgId,refreshToken);
			// This log runs only after MigrationHandler returns without throwing.
			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::Migrate Module Keys:::{0} FileId migrated from {1} to {2} org", new Object[] {resourceId, oldOrgId, newOrgId});
		} else {
			LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
			throw new EARException("E010_13");
		}
	}

	

	/**
	 * Bulk-loads module keys for orgId into KeyManagementCache. Nothing is returned.
	 */
	public void getKMSModuleKeys(String orgId,List<String> keyTokenList,String refreshToken) throws EARException 
	{
		// A null or empty list fails with E008_19 before the mode is checked, so standalone
		// callers with an empty list get E008_19, not E010_13.
		if(keyTokenList != null && !keyTokenList.isEmpty())
		{
			if(AgentConfiguration.isStandAloneMode()) {
				LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
				throw new EARException("E010_13");
			}
		
			KeyManagementCache.getBulkKMSModuleDEK(orgId,keyTokenList, refreshToken);
		}
		else
		{
			LOGGER.log(Level.SEVERE, "::::FileEncryptAgent:::Cache Module Keys:::Given keyToken list is NULL/EMPTY:::");
			throw new EARException("E008_19");
		}
	}

}
