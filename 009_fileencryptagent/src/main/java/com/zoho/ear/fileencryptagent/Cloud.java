/*
 * Wraps caller streams so that file content is AES-encrypted on write and decrypted on read, with
 * the IV and an identifier stored in a short header ahead of the ciphertext. Encrypt methods write
 * a prefix constant, a fresh IV and, depending on the overload, a length-prefixed key id or file
 * id, then return a CipherOutputStream, optionally under GZIP. Decrypt methods read 8 bytes and
 * choose a layout by matching them against ZKMS_FILE_PREFIX, GCM_PREFIX or IV_PREFIX, then read
 * the IV and id that layout carries; any other bytes are treated as raw CTR ciphertext and pushed
 * back. Offset variants without GZIP reopen GCM files in CTR mode so reading can start mid-file,
 * and return the stream inside a JSONObject together with a dotrim flag. Most refresh-token
 * methods first reject a null token and any API code that EARInternalConfiguration reports as
 * restricted; the CSK methods take a Base64 32-byte key instead.
 */
package com.zoho.ear.fileencryptagent;

import com.zoho.ear.agent.util.EARCustomLog;
import com.zoho.ear.agent.util.MigrationHandler;
import com.zoho.ear.common.util.AgentConstants;
import com.zoho.ear.common.util.CipherHandler;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EARException.EARErrorCode;
import com.zoho.ear.common.util.EARInternalConfiguration;
import com.zoho.ear.common.util.EncryptUtil;
import com.zoho.ear.common.util.HexConverterUtil;
import com.zoho.ear.common.util.RandomGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no instance fields: every method builds its header, cipher and wrapper streams in locals,
 * and only the static LOGGER is shared between calls.
 */
public class Cloud extends com.zoho.ear.fileencryptagent.FileEncryptAgent {
	
	/**
	 * Shared by all methods. Request receipt is mostly logged at INFO, the chosen stream shape at
	 * FINE, and rejections at SEVERE.
	 */
	static final Logger LOGGER = Logger.getLogger(Cloud.class.getName());

	/**
	 * Encrypts with AES/GCM under a key looked up by fileId, writing prefix, IV, key-id length and
	 * key id before any ciphertext. Output from this method takes the ZKMS_FILE_PREFIX branch of
	 * getDecryptInputStream(fileId, ...), which reads the key id back with getKmsId. The caller
	 * must close the returned stream: closing finishes the GZIP trailer and makes
	 * CipherOutputStream run doFinal, which emits the GCM tag.
	 */
	@Override
	public OutputStream getEncryptOutputStream(String fileId, OutputStream out, boolean useGZIP, String refreshToken)
			throws IOException, EARException {
		// A missing token fails fast with AZA01 before anything touches out, so nothing is written
		// on this path.
		if (refreshToken == null) {
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
			throw new EARException(EARErrorCode.AZA01);
		}
		// Each overload passes its own API code, and the same code is later handed to
		// generateCipher; a restricted call throws here and never requests a key.
		if (EARInternalConfiguration.isRestrictedApi(refreshToken, "ENC_FE01")) {
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::Restricted API:::");
			throw new EARException(EARErrorCode.AFE04);
		}
		JSONObject cipherObj = null;
		// A fresh IV is drawn for every call. It is written in clear after the prefix because the
		// decrypt side must rebuild the cipher from the same bytes, and the readers take back 12
		// bytes at this position.
		byte[] ivBytes = RandomGenerator.getAESGCMIV();
		JSONObject keyFetchType = new JSONObject();
		LOGGER.log(Level.INFO, "::::FileEncryptAgent:::GCM EncryptOutputStream request has been received::::{0}", fileId);
		// Prefix and IV reach out before generateCipher runs, so if the key fetch throws, these
		// bytes are already on out.
		out.write(AgentConstants.ZKMS_FILE_PREFIX);	
		out.write(ivBytes);
		// keyFetchType starts empty and the kmsId argument is null. The returned JSON carries the
		// Cipher under "cipher" and the id of the key used under "kms_id".
		cipherObj = CipherHandler.generateCipher(fileId, Cipher.ENCRYPT_MODE, refreshToken, ivBytes, "AES/GCM/NoPaddingBC", keyFetchType, null, false, "ENC_FE01");	
		Cipher cipher  = (Cipher) cipherObj.get( "cipher" );
		String kmsId = cipherObj.getString( "kms_id" );
		// The length is counted in chars and cast to short, which keeps only the low 16 bits, so a
		// value above 32767 wraps. getLenBytes turns it into the length field written ahead of the
		// id.
		short kmsIdLength = (short) kmsId.length();
		out.write(getLenBytes(kmsIdLength));
		// The id is written with the platform default charset, while the count above is in chars;
		// for an ASCII id both agree, e.g. a 10-char id gives length 10 and 10 bytes.
		out.write(kmsId.getBytes());
		// Under GZIP the plaintext is compressed first and the compressed bytes are then
		// encrypted, because GZIPOutputStream wraps CipherOutputStream; the decrypt side unwraps
		// in the opposite order.
		if (useGZIP) {
			LOGGER.log(Level.FINE,
					"::::FileEncryptAgent:::Returning GZIPOutputStream::::(Compression and Encryption):::{0}", fileId);
			return new GZIPOutputStream(new CipherOutputStream(out, cipher));
		} else {
			LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning OutputStream::::(Only Encryption):::{0}", fileId);
			return new CipherOutputStream(out, cipher);
		}
	}

	/**
	 * Always throws AKA37 after logging. This class gives no pull-style encryption keyed by a
	 * refresh token; the CSK overload of getEncryptInputStream is the one that produces data.
	 */
	@Override
	public InputStream getEncryptInputStream(String fileId, InputStream in, String refreshToken)
			throws IOException, EARException {
		LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::UnSupported API for EAR Agent cloud service:::");
		throw new EARException(EARErrorCode.AKA37);
	}
	

	/**
	 * Same header and stream shape as the fileId overload, but the key is looked up by orgId under
	 * API code ENC_FE02. The header still stores the kms_id returned by generateCipher, so
	 * getDecryptInputStream(orgId, ...) reads it back through its ZKMS_FILE_PREFIX branch.
	 */
	@Override
	public OutputStream getEncryptOutputStream(long orgId, OutputStream out, boolean useGZIP, String refreshToken)
			throws IOException, EARException {
		if (refreshToken == null) {
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
			throw new EARException(EARErrorCode.AZA01);
		}
		if (EARInternalConfiguration.isRestrictedApi(refreshToken, "ENC_FE02")) {
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::Restricted API:::");
			throw new EARException(EARErrorCode.AFE04);
		}
		JSONObject keyFetchType = new JSONObject();
		Cipher cipher = null;
		byte[] ivBytes = RandomGenerator.getAESGCMIV();
		LOGGER.log(Level.INFO,
				"::::FileEncryptAgent:::GCM UniqueIV EncryptOutputStream request has been received::::OrgId:::{0}",
				orgId);
		out.write(AgentConstants.ZKMS_FILE_PREFIX);	
		out.write(ivBytes);
		JSONObject cipherObj = CipherHandler.generateCipher(orgId, Cipher.ENCRYPT_MODE, refreshToken, ivBytes, "AES/GCM/NoPaddingBC", keyFetchType, null, false, "ENC_FE02");	
		cipher  = (Cipher) cipherObj.get( "cipher" );
		String kmsId = cipherObj.getString( "kms_id" );
		short kmsIdLength = (short) kmsId.length();
		out.write(getLenBytes(kmsIdLength));
		out.write(kmsId.getBytes());
		if (useGZIP) {
			LOGGER.log(Level.FINE,
					"::::FileEncryptAgent:::Returning GZIPOutputStream::::(Compression and Encryption):::{0}", orgId);
			return new GZIPOutputStream(new CipherOutputStream(out, cipher));
		} else {
			LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning OutputStream::::(Only Encryption):::{0}", orgId);
			return new CipherOutputStream(out, cipher);
		}
	}
	
	/**
	 * The id slot in this header holds fileId, not a key id: prefix, IV, the UTF-8 byte length of
	 * fileId, then its UTF-8 bytes. The decrypt overloads taking (fileId, orgId) and (fileId,
	 * scopeId) accept ZKMS_FILE_PREFIX and GCM_PREFIX alike, read this stored id and throw AFE03
	 * when it differs from the caller's fileId.
	 */
	@Override
	public OutputStream getEncryptOutputStream(String fileId, String orgId, OutputStream out, boolean useGZIP, String refreshToken)
			throws IOException, EARException {
		if (refreshToken == null) {
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
			throw new EARException(EARErrorCode.AZA01);
		}
		if (EARInternalConfiguration.isRestrictedApi(refreshToken, "ENC_FE03")) {
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::Restricted API:::");
			throw new EARException(EARErrorCode.AFE04);
		}
		Cipher cipher = null;
		byte[] ivBytes = RandomGenerator.getAESGCMIV();
		JSONObject keyFetchType = new JSONObject();
		LOGGER.log(Level.INFO, "FileEncryptAgent:::GCM EncryptOutputStream request has been received::::FileId:::{0}:::OrgId:::{1}", new Object[]{fileId, orgId});
		out.write(AgentConstants.ZKMS_FILE_PREFIX);	
		out.write(ivBytes);
		// The length is counted in UTF-8 bytes, the same encoding used for the write below. For
		// example, a 3-char id with one 2-byte character gives 4.
		short idLen = (short) fileId.getBytes(StandardCharsets.UTF_8).length;
		// Here the whole header, id included, is written before generateCipher is called.
		out.write(getLenBytes(idLen));
		out.write(fileId.getBytes(StandardCharsets.UTF_8));
		JSONObject cipherObj = CipherHandler.generateCipher(fileId, orgId, Cipher.ENCRYPT_MODE, refreshToken, ivBytes, "AES/GCM/NoPaddingBC", keyFetchType, null, "ENC_FE03");	
		cipher  = (Cipher) cipherObj.get( "cipher" );
		if (useGZIP) {
			LOGGER.log(Level.FINE,
					"::::FileEncryptAgent:::Returning GZIPOutputStream::::(Compression and Encryption):::{0}", fileId);
			return new GZIPOutputStream(new CipherOutputStream(out, cipher));
		} else {
			LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning OutputStream::::(Only Encryption):::{0}", fileId);
			return new CipherOutputStream(out, cipher);
		}
	}
	
	/**
	 * Writes the same header as the (fileId, orgId) overload, with the key looked up by fileId and
	 * scopeId. This generateCipher overload returns the Cipher directly instead of a JSON wrapper.
	 */
	@Override
	public OutputStream getEncryptOutputStream(String fileId, long scopeId, OutputStream out, boolean useGZIP, String refreshToken)
			throws IOException, EARException {
		if (refreshToken == null) {
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
			throw new EARException(EARErrorCode.AZA01);
		}
		if (EARInternalConfiguration.isRestrictedApi(refreshToken, "ENC_FE04")) {
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::Restricted API:::");
			throw new EARException(EARErrorCode.AFE04);
		}
		Cipher cipher = null;
		byte[] ivBytes = RandomGenerator.getAESGCMIV();
		JSONObject keyFetchType = new JSONObject();
		LOGGER.log(Level.INFO, "FileEncryptAgent:::GCM EncryptOutputStream request has been received::::FileId:::{0}:::ScopeId:::{1}", new Object[]{fileId, scopeId});
		out.write(AgentConstants.ZKMS_FILE_PREFIX);	
		out.write(ivBytes);
		short idLen = (short) fileId.getBytes(StandardCharsets.UTF_8).length;
		out.write(getLenBytes(idLen));
		out.write(fileId.getBytes(StandardCharsets.UTF_8));
		cipher = CipherHandler.generateCipher(fileId, scopeId, Cipher.ENCRYPT_MODE, refreshToken, ivBytes, "AES/GCM/NoPaddingBC", keyFetchType, "ENC_FE04");	
		if (useGZIP) {
			LOGGER.log(Level.FINE,
					"::::FileEncryptAgent:::Returning GZIPOutputStream::::(Compression and Encryption):::{0}", fileId);
			return new GZIPOutputStream(new CipherOutputStream(out, cipher));
		} else {
			LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning OutputStream::::(Only Encryption):::{0}", fileId);
			return new CipherOutputStream(out, cipher);
		}
	}

	/**
	 * Writes the same header as getEncryptOutputStream(orgId, ...) but returns an EARCipherStream
	 * pairing the stream with kms_id, so the caller gets the id of the encrypting key without
	 * parsing the header.
	 */
	@Override
	public EARCipherStream getEncryptedOutputStream(long orgId, OutputStream out, boolean useGZIP, String refreshToken)
			throws IOException, EARException {
		if (refreshToken == null) {
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
			throw new EARException(EARErrorCode.AZA01);
		}
		if (EARInternalConfiguration.isRestrictedApi(refreshToken, "ENC_FE10")) {
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::Restricted API:::");
			throw new EARException(EARErrorCode.AFE04);
		}
		JSONObject keyFetchType = new JSONObject();
		Cipher cipher = null;
		OutputStream outputStream = null;
		byte[] ivBytes = RandomGenerator.getAESGCMIV();
		LOGGER.log(Level.INFO,
				"::::FileEncryptAgent:::GCM UniqueIV EncryptOutputStream request has been received::::OrgId:::{0}",
				orgId);
		out.write(AgentConstants.ZKMS_FILE_PREFIX);	
		out.write(ivBytes);
		JSONObject cipherObj = CipherHandler.generateCipher(orgId, Cipher.ENCRYPT_MODE, refreshToken, ivBytes, "AES/GCM/NoPaddingBC", keyFetchType, null, false, "ENC_FE10");	
		cipher  = (Cipher) cipherObj.get( "cipher" );
		String kmsId = cipherObj.getString( "kms_id" );
		short kmsIdLength = (short) kmsId.length();
		out.write(getLenBytes(kmsIdLength));
		out.write(kmsId.getBytes());
		if (useGZIP) {
			LOGGER.log(Level.FINE,
					"::::FileEncryptAgent:::Returning GZIPOutputStream::::(Compression and Encryption):::{0}", orgId);
			// Same wrapping order as the plain overloads: compression on the outside, encryption
			// on the inside.
			outputStream = new GZIPOutputStream(new CipherOutputStream(out, cipher));
		} else {
			LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning OutputStream::::(Only Encryption):::{0}", orgId);
			outputStream  = new CipherOutputStream(out, cipher);
		}
		EARCipherStream cipherStream = new EARCipherStream(outputStream, kmsId);
		return cipherStream;
	}

	/**
	 * fileId counterpart of the EARCipherStream overload above, under API code ENC_FE11, with the
	 * same header layout as getEncryptOutputStream(fileId, ...).
	 */
	@Override
	public EARCipherStream getEncryptedOutputStream(String fileId, OutputStream out, boolean useGZIP, String refreshToken)
			throws IOException, EARException {
		if (refreshToken == null) {
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
			throw new EARException(EARErrorCode.AZA01);
		}
		if (EARInternalConfiguration.isRestrictedApi(refreshToken, "ENC_FE11")) {
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::Restricted API:::");
			throw new EARException(EARErrorCode.AFE04);
		}
		JSONObject cipherObj = null;
		OutputStream outputStream = null;
		byte[] ivBytes = RandomGenerator.getAESGCMIV();
		JSONObject keyFetchType = new JSONObject();
		LOGGER.log(Level.INFO, "::::FileEncryptAgent:::GCM EncryptOutputStream request has been received::::{0}", fileId);
		out.write(AgentConstants.ZKMS_FILE_PREFIX);	
		out.write(ivBytes);
		cipherObj = CipherHandler.generateCipher(fileId, Cipher.ENCRYPT_MODE, refreshToken, ivBytes, "AES/GCM/NoPaddingBC", keyFetchType, null, false, "ENC_FE11");	
		Cipher cipher  = (Cipher) cipherObj.get( "cipher" );
		String kmsId = cipherObj.getString( "kms_id" );
		short kmsIdLength = (short) kmsId.length();
		out.write(getLenBytes(kmsIdLength));
		out.write(kmsId.getBytes());
		if (useGZIP) {
			LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning GZIPOutputStream::::(Compression and Encryption):::{0}", fileId);
			outputStream  = new GZIPOutputStream(new CipherOutputStream(out, cipher));
		} else {
			LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning OutputStream::::(Only Encryption):::{0}", fileId);
			outputStream  = new CipherOutputStream(out, cipher);
		}
		EARCipherStream cipherStream = new EARCipherStream(outputStream, kmsId);
		return cipherStream;
	}

	/**
	 * Reads the 8-byte marker and picks one of three layouts. ZKMS_FILE_PREFIX means an IV
	 * followed by a stored key id. GCM_PREFIX means an IV followed by a stored file id that must
	 * equal fileId. Any other bytes mean the stream has no header and is decrypted as AES/CTR from
	 * its first byte.
	 */
	@Override
	public InputStream getDecryptInputStream(String fileId, InputStream in, boolean useGZIP, String refreshToken)
			throws IOException, EARException{
		if (refreshToken == null) {
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
			throw new EARException(EARErrorCode.AZA01);
		}
		if (EARInternalConfiguration.isRestrictedApi(refreshToken, "DEC_FE01")) {
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::Restricted API:::");
			throw new EARException(EARErrorCode.AFE04);
		}
		Cipher cipher = null;
		// The pushback buffer is exactly 8 bytes, which is enough to return the marker bytes in
		// the headerless case; unreading more than that would throw IOException.
		byte[] ivPrefix = new byte[8];
		PushbackInputStream returnStream = new PushbackInputStream(in, 8);
		// The returned count drives the headerless branch: -1 is handled as an empty stream, and 1
		// to 7 as a stream shorter than the marker.
		int ivPrefixLen = readFully(returnStream, ivPrefix, 0, 8);
		JSONObject keyFetchType = new JSONObject();
		// Both arrays are compared through their hex strings, so a match needs the constant's
		// bytes to equal all 8 bytes read.
		if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.ZKMS_FILE_PREFIX))) {
			byte[] ivBytes = new byte[12];
			readFully(returnStream, ivBytes, 0, 12);
			// The key id stored in the file is passed as the kmsId argument below, where the
			// encrypt side passed null.
			String kmsId = getKmsId(returnStream);
			LOGGER.log(Level.INFO,
					"::::FileEncryptAgent:::GCM UniqueIV With KmsId DecryptInputStream request has been received::::{0}",
					fileId);
			JSONObject cipherObj = CipherHandler.generateCipher(fileId, 0,
					refreshToken, ivBytes, "AES/GCM/NoPaddingBC", keyFetchType, kmsId, false, "DEC_FE01");
			cipher = (Cipher) cipherObj.get("cipher");
		} else if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))) {
			byte[] ivBytes = new byte[12];
			readFully(returnStream, ivBytes, 0, 12);
			String prefixedId = getFileId(returnStream);
			// A stored file id must equal the caller's fileId. On a mismatch the event goes to
			// EARCustomLog as well as the logger, and AFE03 is thrown before any key is fetched.
			if (fileId.equals(prefixedId)) {
				LOGGER.log(Level.INFO,
						"::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received::::{0}",
						fileId);
				JSONObject cipherObj = CipherHandler.generateCipher(fileId, 0,
						refreshToken, ivBytes, "AES/GCM/NoPaddingBC", keyFetchType, null,false, "DEC_FE01");
				cipher = (Cipher) cipherObj.get("cipher");
			} else {
				LOGGER.log(Level.SEVERE,
						"::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received::::{0}:::But the prefixed FileId:::{1}",
						new Object[] { fileId, prefixedId });
				EARCustomLog.log("EARAgent:::Given Id doesnot match with the Prefixed Id:::" + prefixedId
						+ ":::FileId:::" + fileId, fileId, EARInternalConfiguration.getZaaid(refreshToken), -1, null);
				throw new EARException(EARErrorCode.AFE03);
			}
		} else {
			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::DecryptInputStream request has been received::::{0}",
					fileId);
			// No IV is read on this path, and this generateCipher overload takes none. The marker
			// bytes read above belong to the ciphertext, so they are pushed back.
			JSONObject cipherObj = CipherHandler.generateCipher(fileId, 0,
					refreshToken, "AES/CTR/NoPadding", keyFetchType, null, false, "DEC_FE01");
			cipher = (Cipher) cipherObj.get("cipher");
			// Shrinks the buffer to the bytes actually read. For example, 5 bytes read gives
			// newLen 3 and a copy of length 8 - 3 = 5, so no zero padding is pushed in front of
			// the data.
			if(ivPrefixLen < 8 && ivPrefixLen>0) {
				int newLen = 8 - ivPrefixLen;
				ivPrefix = Arrays.copyOf(ivPrefix, 8 - newLen);
				LOGGER.log(Level.FINE, "::::FileEncryptAgent:::IV prefix new array size::::{0}",ivPrefix.length);
			}
			
			// On -1 nothing is pushed back, and the cipher stream sees an empty input.
			if(ivPrefixLen != -1) {
				returnStream.unread(ivPrefix);
			}
			else {
				LOGGER.log(Level.FINE,
						"::::FileEncryptAgent:::DecryptInputStream request has been received is empty::::{0}", fileId);
			}

		}
		// GZIPInputStream reads the gzip header in its constructor. With useGZIP, data is
		// therefore pulled through the cipher before this method returns, and input that does not
		// decrypt to gzip fails here with an IOException.
		if (useGZIP) {
			LOGGER.log(Level.FINE,
					"::::FileEncryptAgent:::Returning GZIPInputStream::::(Decryption and Decompression):::{0}", fileId);
			return new GZIPInputStream(new CipherInputStream(returnStream, cipher));
		} else {
			LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning InputStream::::(Only Decryption):::{0}", fileId);
			return new CipherInputStream(returnStream, cipher);
		}
	}

	/**
	 * Positions the decrypted stream at plaintext byte offset and returns it under "inputstream"
	 * together with a "dotrim" flag. With GZIP it decrypts from the start through the non-offset
	 * overload and skips decompressed bytes; without GZIP it seeks directly in the ciphertext.
	 */
	@Override
	public JSONObject getDecryptInputStream(String fileId, InputStream in, boolean useGZIP, long offset, String refreshToken)
			throws IOException,JSONException, EARException {
		if (refreshToken == null) {
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
			throw new EARException(EARErrorCode.AZA01);
		}
		if (EARInternalConfiguration.isRestrictedApi(refreshToken, "DEC_FE02")) {
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::Restricted API:::");
			throw new EARException(EARErrorCode.AFE04);
		}
		JSONObject returnJson = new JSONObject(); 
		boolean doTrim = false;
		// On this path dotrim stays false for every header layout, because the full non-offset
		// decrypt is reused.
		if (useGZIP) {
			LOGGER.log(Level.FINE, "::::FileEncryptAgent:::With Offset:::DecryptInputStream Request::::{0}", fileId);
			InputStream inputstream = getDecryptInputStream(fileId, in, useGZIP,refreshToken);
			// The skip counts decompressed plaintext bytes: offset 1000 means reading starts at
			// the 1001st byte of the original data.
			inputstream.skip(offset);
			returnJson.put("inputstream",inputstream);
			returnJson.put("dotrim", doTrim);
			return returnJson;
		} else {
			Cipher cipher = null;
			byte[] ivPrefix = new byte[8];
			PushbackInputStream returnStream = new PushbackInputStream(in, 8);
			int ivPrefixLen = readFully(returnStream, ivPrefix, 0, 8);
			JSONObject keyFetchType = new JSONObject();
			if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.ZKMS_FILE_PREFIX))) {
				byte[] ivBytes = new byte[12];
				readFully(returnStream, ivBytes, 0, 12);
				String kmsId = getKmsId(returnStream);
				// The 12-byte GCM IV is turned into a counter-mode IV so the same ciphertext can
				// be decrypted as CTR from offset. AES/CTR performs no tag check, so this read is
				// not authenticated.
				ivBytes = GCMUtil.covertToCTRIv(ivBytes);
				LOGGER.log(Level.INFO,
						"::::FileEncryptAgent:::GCM UniqueIV with KmsId DecryptInputStream request has been received with Offset::::{0}",
						fileId);
				// offset goes to generateCipher here and is also skipped from the ciphertext
				// below. Both use the same value, so changing one means changing the other.
				JSONObject cipherObj = CipherHandler.generateCipher(fileId, 0,
						refreshToken, ivBytes, offset, "AES/CTR/NoPadding", keyFetchType, kmsId, false, "DEC_FE02");
				cipher = (Cipher) cipherObj.get("cipher");
				// dotrim is set only on the GCM-derived paths, which tells the caller that the
				// stream came from a GCM file read as CTR.
				doTrim = true;
			} else if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))) {
				byte[] ivBytes = new byte[12];
				readFully(returnStream, ivBytes, 0, 12);
				String prefixedId = getFileId(returnStream);
				if (fileId.equals(prefixedId)) {
					ivBytes = GCMUtil.covertToCTRIv(ivBytes);
					LOGGER.log(Level.INFO,
							"::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received with Offset::::{0}", fileId);
					JSONObject cipherObj = CipherHandler.generateCipher(fileId, 0,
							refreshToken, ivBytes, offset, "AES/CTR/NoPadding", keyFetchType, null, false, "DEC_FE02");
					cipher = (Cipher) cipherObj.get("cipher");
					doTrim = true;
				} else {
					LOGGER.log(Level.SEVERE,
							"::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received with Offset::::{0}:::But the prefixed FileId:::{1}",
							new Object[] { fileId, prefixedId });
					EARCustomLog.log("EARAgent:::Given Id doesnot match with the Prefixed Id:::" + prefixedId
							+ ":::With Offset:::FileId:::" + fileId, fileId,
							EARInternalConfiguration.getZaaid(refreshToken), -1, null);
					throw new EARException(EARErrorCode.AFE03);
				}
			} else {
				LOGGER.log(Level.INFO,
						"::::FileEncryptAgent:::DecryptInputStream request has been received with Offset::::{0}",
						fileId);
				// The headerless branch passes null for the IV. Offsets here count from the first
				// byte of the stream, since no header precedes the data.
				JSONObject cipherObj = CipherHandler.generateCipher(fileId, 0,
						refreshToken, null, offset, "AES/CTR/NoPadding", keyFetchType, null, false, "DEC_FE02");
				cipher = (Cipher) cipherObj.get("cipher");
				if(ivPrefixLen < 8 && ivPrefixLen>0) {
					int newLen = 8 - ivPrefixLen;
					ivPrefix = Arrays.copyOf(ivPrefix, 8 - newLen);
					LOGGER.log(Level.FINE, "::::FileEncryptAgent:::IV prefix new array size::::{0}",ivPrefix.length);
				}
				
				if(ivPrefixLen != -1) {
					returnStream.unread(ivPrefix);
				}
				else {
					LOGGER.log(Level.FINE,
							"::::FileEncryptAgent:::DecryptInputStream request has been received is empty::::{0}", fileId);
				}

			}
			// SkipInputStream wraps the ciphertext after any pushback, so the skip starts right
			// after the header, or at the first byte when there is none. For example, offset 4096
			// on a ZKMS file drops the 4096 ciphertext bytes that follow the stored key id.
			SkipInputStream skipstream = new SkipInputStream(returnStream);	
			skipstream.skip(offset);
			LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning InputStream with Offset::::(Only Decryption):::{0}",
					fileId);
			// CipherInputStream sits on top of the skipped stream, so decryption begins at offset
			// and relies on the cipher from generateCipher being set up for that position.
			returnJson.put("inputstream",new CipherInputStream(skipstream, cipher));
			returnJson.put("dotrim", doTrim);
			return returnJson;
		}
	}

	/**
	 * orgId counterpart of the fileId decrypt. Besides ZKMS_FILE_PREFIX and GCM_PREFIX, it also
	 * accepts IV_PREFIX, which carries a 16-byte CTR IV and no id. For GCM_PREFIX the header holds
	 * an org id, which is read with getOrgId.
	 */
	@Override
	public InputStream getDecryptInputStream(long orgId, InputStream in, boolean useGZIP, String refreshToken)
			throws IOException, EARException {
		if (refreshToken == null) {
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
			throw new EARException(EARErrorCode.AZA01);
		}
		if (EARInternalConfiguration.isRestrictedApi(refreshToken, "DEC_FE03")) {
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::Restricted API:::");
			throw new EARException(EARErrorCode.AFE04);
		}
		Cipher cipher = null;
		byte[] ivPrefix = new byte[8];
		PushbackInputStream returnStream = new PushbackInputStream(in, 8);
		 int ivPrefixLen = readFully(returnStream, ivPrefix, 0, 8);
		JSONObject keyFetchType = new JSONObject();
		if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.ZKMS_FILE_PREFIX))) {
			byte[] ivBytes = new byte[12];
			readFully(returnStream, ivBytes, 0, 12);
			String kmsId = getKmsId(returnStream);
			LOGGER.log(Level.INFO,
					"::::FileEncryptAgent:::GCM UniqueIV with KmsId DecryptInputStream request has been received::::OrgId:::{0}",
					orgId);
			JSONObject cipherObj = CipherHandler.generateCipher(orgId, 0, refreshToken,
					ivBytes, "AES/GCM/NoPaddingBC", keyFetchType, kmsId, false, "DEC_FE03");
			cipher = (Cipher) cipherObj.get("cipher");
		} else if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.IV_PREFIX))) {
			// All 16 bytes are used as a CTR IV with no id after them, so no identity check is
			// made on this layout.
			byte[] ivBytes = new byte[16];
			readFully(returnStream, ivBytes, 0, 16);
			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::UniqueIV DecryptInputStream request has been received::::OrgId:::{0}",
					orgId);
			JSONObject cipherObj = CipherHandler.generateCipher(orgId, 0, refreshToken,
					ivBytes, "AES/CTR/NoPadding", keyFetchType, null, false, "DEC_FE03");
			cipher = (Cipher) cipherObj.get("cipher");
		} else if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))) {
			byte[] ivBytes = new byte[12];
			readFully(returnStream, ivBytes, 0, 12);
			// The stored id is compared as a long; a mismatch is logged with both ids, recorded in
			// EARCustomLog and fails with AFE03.
			long prefixedId = getOrgId(returnStream);
			if (orgId == prefixedId) {
				LOGGER.log(Level.INFO,
						"::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received::::OrgId:::{0}", orgId);
				JSONObject cipherObj = CipherHandler.generateCipher(orgId, 0, refreshToken,
						ivBytes, "AES/GCM/NoPaddingBC", keyFetchType, null, false, "DEC_FE03");
				cipher = (Cipher) cipherObj.get("cipher");
			} else {
				LOGGER.log(Level.SEVERE,
						"::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received::::OrgId:::{0}:::But the prefixed OrgId:::{1}",
						new Object[] { orgId, prefixedId });
				EARCustomLog.log(
						"EARAgent:::Given Id doesnot match with the Prefixed Id:::" + prefixedId + ":::OrgId:::" + orgId,
						Long.toString(orgId), EARInternalConfiguration.getZaaid(refreshToken), -1, null);
				throw new EARException(EARErrorCode.AFE03);
			}
		} else {
			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::DecryptInputStream request has been received::::OrgId:::{0}",
					orgId);
			// As in the fileId variant, no IV is read here, and the marker bytes are returned to
			// the stream as ciphertext.
			JSONObject cipherObj = CipherHandler.generateCipher(orgId, 0, refreshToken,
					"AES/CTR/NoPadding", keyFetchType, null, false, "DEC_FE03");
			cipher = (Cipher) cipherObj.get("cipher");
			if(ivPrefixLen < 8 && ivPrefixLen>0) {
				int newLen = 8 - ivPrefixLen;
				ivPrefix = Arrays.copyOf(ivPrefix, 8 - newLen);
				LOGGER.log(Level.FINE, "::::FileEncryptAgent:::IV prefix new array size::::{0}",ivPrefix.length);
			}
			
			if(ivPrefixLen != -1) {
				returnStream.unread(ivPrefix);
			}
			else {
				LOGGER.log(Level.FINE,
						"::::FileEncryptAgent:::DecryptInputStream request has been received is empty::::{0}", orgId);
			}
		}
		if (useGZIP) {
			LOGGER.log(Level.FINE,
					"::::FileEncryptAgent:::Returning GZIPInputStream::::(Decryption and Decompression):::{0}",
					orgId);
			return new GZIPInputStream(new CipherInputStream(returnStream, cipher));
		} else {
			LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning InputStream::::(Only Decryption):::{0}", orgId);
			return new CipherInputStream(returnStream, cipher);
		}
	}

	/**
	 * Offset version of the orgId decrypt. The IV_PREFIX path leaves dotrim false, since its IV is
	 * passed to the CTR cipher unchanged; only the two GCM layouts set it.
	 */
	@Override
	public JSONObject getDecryptInputStream(long orgId, InputStream in, boolean useGZIP, long offset, String refreshToken)
			throws IOException, JSONException, EARException {
		if (refreshToken == null) {
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
			throw new EARException(EARErrorCode.AZA01);
		}
		JSONObject returnJson = new JSONObject();
		boolean doTrim = false;
		// The restricted check runs after returnJson is created but before any read, so a rejected
		// call consumes nothing from in.
		if (EARInternalConfiguration.isRestrictedApi(refreshToken, "DEC_FE04")) {
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::Restricted API:::");
			throw new EARException(EARErrorCode.AFE04);
		}
		if (useGZIP) {
			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::With Offset:::DecryptInputStream Request::::OrgId:::{0}",orgId);
			InputStream inputstream = getDecryptInputStream(orgId, in, useGZIP, refreshToken);
			inputstream.skip(offset);
			returnJson.put("inputstream",inputstream);
			returnJson.put("dotrim", doTrim);
			return returnJson;
		} else {
			Cipher cipher = null;
			byte[] ivPrefix = new byte[8];
			PushbackInputStream returnStream = new PushbackInputStream(in, 8);
			int ivPrefixLen = readFully(returnStream, ivPrefix, 0, 8);
			JSONObject keyFetchType = new JSONObject();
			if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.ZKMS_FILE_PREFIX))) {
				byte[] ivBytes = new byte[12];
				readFully(returnStream, ivBytes, 0, 12);
				String kmsId = getKmsId(returnStream);
				ivBytes = GCMUtil.covertToCTRIv(ivBytes);
				LOGGER.log(Level.INFO,
						"::::FileEncryptAgent:::GCM UniqueIV with KmsId DecryptInputStream request has been received with Offset::::OrgId:::{0}",
						orgId);
				// This generateCipher overload returns the Cipher itself, not the JSON wrapper
				// used by the fileId paths.
				cipher = CipherHandler.generateCipher(orgId, 0, refreshToken,
						ivBytes, offset, "AES/CTR/NoPadding", keyFetchType, kmsId, false, "DEC_FE04");
				doTrim = true;
			} else if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.IV_PREFIX))) {
				byte[] ivBytes = new byte[16];
				readFully(returnStream, ivBytes, 0, 16);
				LOGGER.log(Level.INFO,
						"::::FileEncryptAgent:::UniqueIV DecryptInputStream request has been received with Offset::::OrgId:::{0}",orgId);
				cipher = CipherHandler.generateCipher(orgId, 0, refreshToken,
						ivBytes, offset, "AES/CTR/NoPadding", keyFetchType, null, false, "DEC_FE04");
			} else if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))) {
				byte[] ivBytes = new byte[12];
				readFully(returnStream, ivBytes, 0, 12);
				long prefixedId = getOrgId(returnStream);
				if (orgId == prefixedId) {
					ivBytes = GCMUtil.covertToCTRIv(ivBytes);
					LOGGER.log(Level.INFO,
							"::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received with Offset::::OrgId:::{0}",orgId);
					cipher = CipherHandler.generateCipher(orgId, 0, refreshToken,
							ivBytes, offset, "AES/CTR/NoPadding", keyFetchType, null, false, "DEC_FE04");
					doTrim = true;
				} else {
					LOGGER.log(Level.SEVERE,
							"::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received with Offset::::OrgId:::{0}:::But the prefixed OrgId:::{1}",
							new Object[] { orgId, prefixedId });
					EARCustomLog.log(
							"EARAgent:::Given Id doesnot match with the Prefixed Id:::" + prefixedId + ":::With Offset:::OrgId:::" + orgId,
							Long.toString(orgId), EARInternalConfiguration.getZaaid(refreshToken), -1, null);
					throw new EARException(EARErrorCode.AFE03);
				}
			} else {
				LOGGER.log(Level.INFO, "::::FileEncryptAgent:::DecryptInputStream request has been received with Offset::::OrgId:::{0}",orgId);
				cipher = CipherHandler.generateCipher(orgId, 0, refreshToken,
						null, offset, "AES/CTR/NoPadding", keyFetchType, null, false, "DEC_FE04");
				if(ivPrefixLen < 8 && ivPrefixLen>0) {
					int newLen = 8 - ivPrefixLen;
					ivPrefix = Arrays.copyOf(ivPrefix, 8 - newLen);
					LOGGER.log(Level.FINE, "::::FileEncryptAgent:::IV prefix new array size::::{0}",ivPrefix.length);
				}
				
				if(ivPrefixLen != -1) {
					returnStream.unread(ivPrefix);
				}
				else {
					LOGGER.log(Level.FINE,
							"::::FileEncryptAgent:::DecryptInputStream request has been received is empty::::{0}", orgId);
				}
			}
			// Same order as the fileId offset path: the header is consumed or pushed back first,
			// then offset bytes of ciphertext are skipped.
			SkipInputStream skipstream = new SkipInputStream(returnStream);	
			skipstream.skip(offset);
			LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning InputStream with Offset::::(Only Decryption):::{0}", orgId);
			returnJson.put("inputstream",new CipherInputStream(skipstream, cipher));
			returnJson.put("dotrim", doTrim);
			return returnJson;
		}
	}
	
	/**
	 * Reads only the header of an org-keyed file and reports the IV, the header size in bytes as
	 * "seekbytes", and the key id. Its "iv" and "kms_id" values fit the ivBytes and kmsId
	 * parameters of getDecryptInputStream(orgId, kmsId, in, ivBytes, ...).
	 */
	@Override
	public JSONObject getIVBytes(long orgId, InputStream in, String refreshToken) throws IOException, EARException {
		String kmsId = null;
		byte[] ivPrefix = new byte[8];
		// The 8 marker bytes are read before the restricted check and there is no pushback, so a
		// rejected call has already consumed them from in.
		readFully(in, ivPrefix, 0, 8);
		JSONObject returnJson = new JSONObject();
		if (EARInternalConfiguration.isRestrictedApi(refreshToken, "ENC_FE06")) {
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::Restricted API:::");
			throw new EARException(EARErrorCode.AFE04);
		}
		if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.IV_PREFIX))) {
			byte[] ivBytes = new byte[16];
			readFully(in, ivBytes, 0, 16);
			returnJson.put("iv", ivBytes);
			// seekbytes is 8 marker bytes plus the 16-byte IV, 24 in all; kms_id stays null for
			// this layout.
			returnJson.put("seekbytes", 8 + 16);
			returnJson.put("kms_id", kmsId);
			return returnJson;
		} else if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))) {
			byte[] ivBytes = new byte[12];
			readFully(in, ivBytes, 0, 12);
			long prefixedId = getOrgId(in);
			if (orgId == prefixedId) {
				byte[] orgIdBytes = ByteBuffer.allocate(8).putLong(orgId).array();
				returnJson.put("iv", ivBytes);
				// This works out to 14 + 8 + 8 = 30 bytes, and kms_id stays null. orgIdBytes is
				// used only for its length of 8.
				returnJson.put("seekbytes", 14 + orgIdBytes.length + 8);
				returnJson.put("kms_id", kmsId);
				return returnJson;
			} else {
				LOGGER.log(Level.SEVERE,
						":::::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received with Offset::::OrgId:::{0}:::But the prefixed FileId:::{1}",
						new Object[] { orgId, prefixedId });
				throw new EARException(EARErrorCode.AFE03);
			}
		} else if (HexConverterUtil.BASE16_ENCODE(ivPrefix)
				.equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.ZKMS_FILE_PREFIX))) {
			byte[] ivBytes = new byte[12];
			readFully(in, ivBytes, 0, 12);
			JSONObject keyFetchType = new JSONObject();
			kmsId = getKmsId(in);
			byte[] kmsIdBytes = kmsId.getBytes();
			CipherHandler.generateCipher(orgId, 0, refreshToken, ivBytes,
					"AES/GCM/NoPaddingBC", keyFetchType, kmsId, false, "ENC_FE06");
			returnJson.put("iv", ivBytes);
			// For a 10-byte key id this gives 22 + 10 = 32. kmsIdBytes uses the default charset,
			// as the encrypt side does when writing the id.
			returnJson.put("seekbytes", 22 + kmsIdBytes.length);
			returnJson.put("kms_id", kmsId);
			return returnJson;
		} else {
			// A headerless file has no IV to report, so it is rejected with AFE01 instead of being
			// read as raw CTR.
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::No IVBytes Prefixed to the given File:::");
			throw new EARException(EARErrorCode.AFE01);
		}

	}
	
	/**
	 * Decrypts with an IV and key id supplied by the caller instead of read from a header. Nothing
	 * is read or skipped from in here; offset reaches only generateCipher.
	 */
	@Override
	public JSONObject getDecryptInputStream(long orgId, String kmsId, InputStream in, byte[] ivBytes, boolean useGZIP, boolean isDFSCompressed, long offset, String refreshToken)
			throws IOException, JSONException, EARException {
		if (refreshToken == null) {
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
			throw new EARException(EARErrorCode.AZA01);
		}
		if (EARInternalConfiguration.isRestrictedApi(refreshToken, "DEC_FE05")) {
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::Restricted API:::");
			throw new EARException(EARErrorCode.AFE04);
		}
		JSONObject returnJson = new JSONObject();
		JSONObject keyFetchType = new JSONObject();
		boolean doTrim = false;
		// Either compression flag leads to AFE02; only plain ciphertext is handled.
		if (isDFSCompressed || useGZIP) {
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::This API is NOT supported for Compressed File:::");
			throw new EARException(EARErrorCode.AFE02);
		} else {
			Cipher cipher = null;
			byte[] ctrIvBytes = new byte[16];
			// The IV length picks the handling. 12 bytes is treated as a GCM IV, converted to CTR
			// and flagged with dotrim; any other length is used as is, e.g. the 16-byte IV that
			// getIVBytes returns for IV_PREFIX files. A null ivBytes throws NullPointerException
			// here.
			if(ivBytes.length == 12) {
				// kmsId only changes the log message; it is passed to generateCipher in both
				// cases.
				if(kmsId == null) {
					LOGGER.log(Level.INFO,
							"::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received with Offset::::OrgId:::{0}",
							orgId);
				}
				else {
					LOGGER.log(Level.INFO,
							"::::FileEncryptAgent:::GCM UniqueIV with KmsId DecryptInputStream request has been received with Offset::::OrgId:::{0}",
							orgId);
				}
				ctrIvBytes = GCMUtil.covertToCTRIv(ivBytes);
				doTrim = true;
			}
			else {
				LOGGER.log(Level.INFO,
						"::::FileEncryptAgent:::UniqueIV DecryptInputStream request has been received with Offset::::OrgId:::{0}",
						orgId);
				ctrIvBytes = ivBytes;
			}
			cipher = CipherHandler.generateCipher(orgId, 0, refreshToken,
					ctrIvBytes, offset, "AES/CTR/NoPadding", keyFetchType, kmsId, false, "DEC_FE05");
			
			LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning InputStream with Offset::::(Only Decryption):::{0}", orgId);
			returnJson.put("inputstream",new CipherInputStream(in, cipher));
			returnJson.put("dotrim", doTrim);
			return returnJson;
		}
	}

	/**
	 * Decrypt for the header written by getEncryptOutputStream(fileId, orgId, ...). Both
	 * GCM_PREFIX and ZKMS_FILE_PREFIX are read as an IV followed by a stored file id, never a key
	 * id.
	 */
	@Override
	public InputStream getDecryptInputStream(String fileId, String orgId, InputStream in, boolean useGZIP,
			String refreshToken) throws IOException, EARException {
		if (refreshToken == null) {
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
			throw new EARException(EARErrorCode.AZA01);
		}
		if (EARInternalConfiguration.isRestrictedApi(refreshToken, "DEC_FE06")) {
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::Restricted API:::");
			throw new EARException(EARErrorCode.AFE04);
		}
		Cipher cipher = null;
		byte[] ivPrefix = new byte[8];
		PushbackInputStream returnStream = new PushbackInputStream(in, 8);
		 int ivPrefixLen = readFully(returnStream, ivPrefix, 0, 8);
		JSONObject keyFetchType = new JSONObject();
		if ((HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX)))|| HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.ZKMS_FILE_PREFIX))) {
			byte[] ivBytes = new byte[12];
			readFully(returnStream, ivBytes, 0, 12);
			String prefixedId = getFileId(returnStream);
			if (fileId.equals(prefixedId)) {
				LOGGER.log(Level.INFO,
						"::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received::::FileId:::{0}:::OrgId:::{1}",
						new Object[] { fileId, orgId });
				// The key is fetched by fileId and orgId together with the header IV, with a null
				// kmsId.
				JSONObject cipherObj = CipherHandler.generateCipher(fileId, orgId, 0, refreshToken, ivBytes,
						"AES/GCM/NoPaddingBC", keyFetchType, null, "DEC_FE06");
				cipher =  (Cipher) cipherObj.get( "cipher" );
			} else {
				LOGGER.log(Level.SEVERE,
						"::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received::::FileId:::{0}:::OrgId:::{1}:::But the prefixed FileId:::{2}",
						new Object[] { fileId, orgId, prefixedId });
				EARCustomLog.log("EARAgent:::KMSModule:::Given Id doesnot match with the Prefixed Id:::" + prefixedId
						+ ":::FileId:::" + fileId + ":::OrgId:::" + orgId, fileId,
						EARInternalConfiguration.getZaaid(refreshToken), -1, null);
				throw new EARException(EARErrorCode.AFE03);
			}
		} else {
			LOGGER.log(Level.INFO,
					"::::FileEncryptAgent:::DecryptInputStream request has been received::::FileId:::{0}:::OrgId:::{1}",
					new Object[] { fileId, orgId });
			// Headerless data is decrypted as CTR with a null IV, and the marker bytes are pushed
			// back as ciphertext.
			JSONObject cipherObj = CipherHandler.generateCipher(fileId, orgId, 0, refreshToken,
					null, "AES/CTR/NoPadding", keyFetchType, null, "DEC_FE06");
				cipher =  (Cipher) cipherObj.get( "cipher" );
				if(ivPrefixLen < 8 && ivPrefixLen>0) {
					int newLen = 8 - ivPrefixLen;
					ivPrefix = Arrays.copyOf(ivPrefix, 8 - newLen);
					LOGGER.log(Level.FINE, "::::FileEncryptAgent:::IV prefix new array size::::{0}",ivPrefix.length);
				}
				
				if(ivPrefixLen != -1) {
					returnStream.unread(ivPrefix);
				}
				else {
					LOGGER.log(Level.FINE,
							"::::FileEncryptAgent:::DecryptInputStream request has been received is empty::::{0}", fileId);
				}

		}
		if (useGZIP) {
			LOGGER.log(Level.FINE,
					"::::FileEncryptAgent:::Returning GZIPInputStream::::(Decryption and Decompression):::FileId:::{0}:::OrgId:::{1}",
					new Object[] { fileId, orgId });
			return new GZIPInputStream(new CipherInputStream(returnStream, cipher));
		} else {
			LOGGER.log(Level.FINE, 
					"::::FileEncryptAgent:::Returning InputStream::::(Only Decryption):::FileId:::{0}:::OrgId:::{1}",
					new Object[] { fileId, orgId });
			return new CipherInputStream(returnStream, cipher);
		}
	}

	/**
	 * Offset version of the (fileId, orgId) decrypt. The GZIP path delegates and skips
	 * decompressed bytes; the plain path reads GCM headers as CTR and seeks in the ciphertext.
	 */
	@Override
	public JSONObject getDecryptInputStream(String fileId, String orgId, InputStream in, boolean useGZIP, long offset,  String refreshToken)
			throws IOException,JSONException, EARException {
		if (refreshToken == null) {
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
			throw new EARException(EARErrorCode.AZA01);
		}
		JSONObject returnJson = new JSONObject();
		boolean doTrim = false;
		if (EARInternalConfiguration.isRestrictedApi(refreshToken, "DEC_FE07")) {
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::Restricted API:::");
			throw new EARException(EARErrorCode.AFE04);
		}
		if (useGZIP) {
			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::With Offset:::DecryptInputStream Request::::FileId:::{0}:::OrgId:::{1}",
					new Object[] { fileId, orgId });
			InputStream inputstream = getDecryptInputStream(fileId, orgId, in, useGZIP, refreshToken);
			inputstream.skip(offset);
			returnJson.put("inputstream",inputstream);
			returnJson.put("dotrim", doTrim);
			return returnJson;
		} else {
			Cipher cipher = null;
			byte[] ivPrefix = new byte[8];
			PushbackInputStream returnStream = new PushbackInputStream(in, 8);
			int ivPrefixLen = readFully(returnStream, ivPrefix, 0, 8);
			JSONObject keyFetchType = new JSONObject();
			if ((HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX)))|| HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.ZKMS_FILE_PREFIX))) {
				byte[] ivBytes = new byte[12];
				readFully(returnStream, ivBytes, 0, 12);
				String prefixedId = getFileId(returnStream);
				if (fileId.equals(prefixedId)) {
					// The IV is converted only after the id check passes, so a mismatched file
					// never reaches the key fetch.
					ivBytes = GCMUtil.covertToCTRIv(ivBytes);
					LOGGER.log(Level.INFO,
							"::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received with Offset::::FileId:::{0}:::OrgId:::{1}",
							new Object[] { fileId, orgId });
					JSONObject cipherObj = CipherHandler.generateCipher(fileId, orgId, 0, refreshToken,
							ivBytes, offset, "AES/CTR/NoPadding", keyFetchType, null, "DEC_FE07");
					cipher =  (Cipher) cipherObj.get( "cipher" );
					doTrim = true;
				} else {
					LOGGER.log(Level.SEVERE,
							"::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received with Offset::::FileId:::{0}:::OrgId:::{1}:::But the prefixed FileId:::{2}",
							new Object[] { fileId, orgId, prefixedId });
					EARCustomLog.log("EARAgent:::KMSModule:::Given Id doesnot match with the Prefixed Id:::"
							+ prefixedId + ":::With Offset:::FileId:::" + fileId + ":::OrgId:::" + orgId, fileId,
							EARInternalConfiguration.getZaaid(refreshToken), -1, null);
					throw new EARException(EARErrorCode.AFE03);
				}
			} else {
				LOGGER.log(Level.INFO,
						"::::FileEncryptAgent:::DecryptInputStream request has been received with Offset::::FileId:::{0}:::OrgId:::{1}",
						new Object[] { fileId, orgId });
				JSONObject cipherObj = CipherHandler.generateCipher(fileId, orgId, 0, refreshToken,
						null, offset, "AES/CTR/NoPadding", keyFetchType, null, "DEC_FE07");
				cipher =  (Cipher) cipherObj.get( "cipher" );
				if(ivPrefixLen < 8 && ivPrefixLen>0) {
					int newLen = 8 - ivPrefixLen;
					ivPrefix = Arrays.copyOf(ivPrefix, 8 - newLen);
					LOGGER.log(Level.FINE, "::::FileEncryptAgent:::IV prefix new array size::::{0}",ivPrefix.length);
				}
				
				if(ivPrefixLen != -1) {
					returnStream.unread(ivPrefix);
				}
				else {
					LOGGER.log(Level.FINE,
							"::::FileEncryptAgent:::DecryptInputStream request has been received is empty::::{0}", fileId);
				}
			}
			SkipInputStream skipstream = new SkipInputStream(returnStream);	
			skipstream.skip(offset);
			LOGGER.log(Level.FINE, 
					"::::FileEncryptAgent:::Returning InputStream with Offset::::(Only Decryption):::FileId:::{0}:::OrgId:::{1}",
					new Object[] { fileId, orgId });
			returnJson.put("inputstream",new CipherInputStream(skipstream, cipher));
			returnJson.put("dotrim", doTrim);
			return returnJson;
		}
	}

	/**
	 * (fileId, scopeId) decrypt that mirrors the orgId one, under API code DEC_FE08. Its
	 * generateCipher overload returns the Cipher directly.
	 */
	@Override
	public InputStream getDecryptInputStream(String fileId, long scopeId, InputStream in, boolean useGZIP,
			String refreshToken) throws IOException, EARException {
		if (refreshToken == null) {
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
			throw new EARException(EARErrorCode.AZA01);
		}
		if (EARInternalConfiguration.isRestrictedApi(refreshToken, "DEC_FE08")) {
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::Restricted API:::");
			throw new EARException(EARErrorCode.AFE04);
		}
		Cipher cipher = null;
		byte[] ivPrefix = new byte[8];
		PushbackInputStream returnStream = new PushbackInputStream(in, 8);
		 int ivPrefixLen = readFully(returnStream, ivPrefix, 0, 8);
		JSONObject keyFetchType = new JSONObject();
		if ((HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX)))|| HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.ZKMS_FILE_PREFIX))) {
			byte[] ivBytes = new byte[12];
			readFully(returnStream, ivBytes, 0, 12);
			String prefixedId = getFileId(returnStream);
			if (fileId.equals(prefixedId)) {
				LOGGER.log(Level.INFO,
						"::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received::::FileId:::{0}:::ScopeId:::{1}",
						new Object[] { fileId, scopeId });
				cipher = CipherHandler.generateCipher(fileId, scopeId, 0, refreshToken, ivBytes,
						"AES/GCM/NoPaddingBC", keyFetchType, "DEC_FE08");
			} else {
				LOGGER.log(Level.SEVERE,
						"::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received::::FileId:::{0}:::ScopeId:::{1}:::But the prefixed FileId:::{2}",
						new Object[] { fileId, scopeId, prefixedId });
				EARCustomLog.log("EARAgent:::KMSModule:::Given Id doesnot match with the Prefixed Id:::" + prefixedId
						+ ":::FileId:::" + fileId + ":::ScopeId:::" + scopeId, fileId, EARInternalConfiguration.getZaaid(refreshToken), -1, null);
				throw new EARException(EARErrorCode.AFE03);
			}
		} else {
			LOGGER.log(Level.INFO,
					"::::FileEncryptAgent:::DecryptInputStream request has been received::::FileId:::{0}:::ScopeId:::{1}",
					new Object[] { fileId, scopeId });
			cipher = CipherHandler.generateCipher(fileId, scopeId, 0, refreshToken, null,
					"AES/CTR/NoPadding", keyFetchType, "DEC_FE08");
			if(ivPrefixLen < 8 && ivPrefixLen>0) {
				int newLen = 8 - ivPrefixLen;
				ivPrefix = Arrays.copyOf(ivPrefix, 8 - newLen);
				LOGGER.log(Level.FINE, "::::FileEncryptAgent:::IV prefix new array size::::{0}",ivPrefix.length);
			}
			
			if(ivPrefixLen != -1) {
				returnStream.unread(ivPrefix);
			}
			else {
				LOGGER.log(Level.FINE,
						"::::FileEncryptAgent:::DecryptInputStream request has been received is empty::::{0}", fileId);
			}
		}
		if (useGZIP) {
			LOGGER.log(Level.FINE,
					"::::FileEncryptAgent:::Returning GZIPInputStream::::(Decryption and Decompression):::FileId:::{0}:::ScopeId:::{1}",
					new Object[] { fileId, scopeId });
			return new GZIPInputStream(new CipherInputStream(returnStream, cipher));
		} else {
			LOGGER.log(Level.FINE, 
					"::::FileEncryptAgent:::Returning InputStream::::(Only Decryption):::FileId:::{0}:::ScopeId:::{1}",
					new Object[] { fileId, scopeId });
			return new CipherInputStream(returnStream, cipher);
		}
	}

	/**
	 * Offset version keyed by scopeId, with the same split between GZIP delegation and CTR
	 * seeking.
	 */
	@Override
	public JSONObject getDecryptInputStream(String fileId, long scopeId, InputStream in, boolean useGZIP, long offset,
			String refreshToken) throws IOException, JSONException, EARException {
		if (refreshToken == null) {
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
			throw new EARException(EARErrorCode.AZA01);
		}
		JSONObject returnJson = new JSONObject();
		boolean doTrim = false;
		if (EARInternalConfiguration.isRestrictedApi(refreshToken, "DEC_FE09")) {
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::Restricted API:::");
			throw new EARException(EARErrorCode.AFE04);
		}
		if (useGZIP) {
			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::With Offset:::DecryptInputStream Request::::FileId:::{0}:::ScopeId:::{1}",
					new Object[] { fileId, scopeId });
			InputStream inputstream = getDecryptInputStream(fileId, scopeId, in, useGZIP, refreshToken);
			inputstream.skip(offset);
			returnJson.put("inputstream",inputstream);
			returnJson.put("dotrim", doTrim);
			return returnJson;
		} else {
			Cipher cipher = null;
			byte[] ivPrefix = new byte[8];
			PushbackInputStream returnStream = new PushbackInputStream(in, 8);
			int ivPrefixLen = readFully(returnStream, ivPrefix, 0, 8);
			JSONObject keyFetchType = new JSONObject();
			if ((HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX)))|| HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.ZKMS_FILE_PREFIX))) {
				byte[] ivBytes = new byte[12];
				readFully(returnStream, ivBytes, 0, 12);
				String prefixedId = getFileId(returnStream);
				if (fileId.equals(prefixedId)) {
					ivBytes = GCMUtil.covertToCTRIv(ivBytes);
					LOGGER.log(Level.INFO,
							"::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received with Offset::::FileId:::{0}:::ScopeId:::{1}",
							new Object[] { fileId, scopeId });
					cipher = CipherHandler.generateCipher(fileId, scopeId, 0, refreshToken, ivBytes,
							offset, "AES/CTR/NoPadding", keyFetchType, "DEC_FE09");
					doTrim = true;
				} else {
					LOGGER.log(Level.SEVERE,
							"::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received with Offset::::FileId:::{0}:::ScopeId:::{1}:::But the prefixed FileId:::{2}",
							new Object[] { fileId, scopeId, prefixedId });
					EARCustomLog.log("EARAgent:::KMSModule:::Given Id doesnot match with the Prefixed Id:::"
							+ prefixedId + ":::With Offset:::FileId:::" + fileId + ":::ScopeId:::" + scopeId, fileId,
							EARInternalConfiguration.getZaaid(refreshToken), -1, null);
					throw new EARException(EARErrorCode.AFE03);
				}
			} else {
				LOGGER.log(Level.INFO,
						"::::FileEncryptAgent:::DecryptInputStream request has been received with Offset::::FileId:::{0}:::ScopeId:::{1}",
						new Object[] { fileId, scopeId });
				cipher = CipherHandler.generateCipher(fileId, scopeId, 0, refreshToken, null, offset,
						"AES/CTR/NoPadding", keyFetchType, "DEC_FE09");
				if(ivPrefixLen < 8 && ivPrefixLen>0) {
					int newLen = 8 - ivPrefixLen;
					ivPrefix = Arrays.copyOf(ivPrefix, 8 - newLen);
					LOGGER.log(Level.FINE, "::::FileEncryptAgent:::IV prefix new array size::::{0}",ivPrefix.length);
				}
				
				if(ivPrefixLen != -1) {
					returnStream.unread(ivPrefix);
				}
				else {
					LOGGER.log(Level.FINE,
							"::::FileEncryptAgent:::DecryptInputStream request has been received is empty::::{0}", fileId);
				}
			}
			// The header is consumed or pushed back first, and then offset bytes of ciphertext are
			// skipped, so the skip never lands inside the header.
			SkipInputStream skipstream = new SkipInputStream(returnStream);	
			skipstream.skip(offset);
			LOGGER.log(Level.FINE, 
					"::::FileEncryptAgent:::Returning InputStream with Offset::::(Only Decryption):::FileId:::{0}:::ScopeId:::{1}",
					new Object[] { fileId, scopeId });
			returnJson.put("inputstream",new CipherInputStream(skipstream, cipher));
			returnJson.put("dotrim", doTrim);
			return returnJson;
		}
	}
	
	/**
	 * Variant of the fileId decrypt that mainly differs in the second argument passed to
	 * generateCipher: 0 when useRedis is true and 2 otherwise, in all three header branches.
	 */
	@Override
	public InputStream getDecryptInputStream(String fileId, InputStream in, boolean useGZIP,
			String refreshToken, boolean useRedis) throws IOException, EARException {
		if (refreshToken == null) {
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
			throw new EARException(EARErrorCode.AZA01);
		}
		if (EARInternalConfiguration.isRestrictedApi(refreshToken, "DEC_FE10")) {
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::Restricted API:::");
			throw new EARException(EARErrorCode.AFE04);
		}
		Cipher cipher = null;
		byte[] ivPrefix = new byte[8];
		PushbackInputStream returnStream = new PushbackInputStream(in, 8);
		int ivPrefixLen = readFully(returnStream, ivPrefix, 0, 8);
		JSONObject keyFetchType = new JSONObject();
		if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.ZKMS_FILE_PREFIX))) {
			byte[] ivBytes = new byte[12];
			readFully(returnStream, ivBytes, 0, 12);
			String kmsId = getKmsId(returnStream);
			LOGGER.log(Level.INFO,
					"::::FileEncryptAgent:::GCM UniqueIV with KmsId DecryptInputStream request has been received::::{0}",
					fileId);
			if (useRedis) {
				JSONObject cipherObj = CipherHandler.generateCipher(fileId, 0, refreshToken,
						ivBytes, "AES/GCM/NoPaddingBC", keyFetchType, kmsId, false, "DEC_FE10");
				cipher = (Cipher) cipherObj.get("cipher");
			} else {
				JSONObject cipherObj = CipherHandler.generateCipher(fileId, 2, refreshToken,
						ivBytes, "AES/GCM/NoPaddingBC", keyFetchType, kmsId, false, "DEC_FE10");
				cipher = (Cipher) cipherObj.get("cipher");
			}
		} else if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))) {
			byte[] ivBytes = new byte[12];
			readFully(returnStream, ivBytes, 0, 12);
			String prefixedId = getFileId(returnStream);
			if (fileId.equals(prefixedId)) {
				LOGGER.log(Level.FINE,
						"::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received::::{0}",
						fileId);
				if (useRedis) {
					JSONObject cipherObj = CipherHandler.generateCipher(fileId, 0, refreshToken,
							ivBytes, "AES/GCM/NoPaddingBC", keyFetchType, null, false, "DEC_FE10");
					cipher = (Cipher) cipherObj.get("cipher");

				} else {
					JSONObject cipherObj = CipherHandler.generateCipher(fileId, 2, refreshToken,
							ivBytes, "AES/GCM/NoPaddingBC", keyFetchType, null, false, "DEC_FE10");
					cipher = (Cipher) cipherObj.get("cipher");
				}
			} else {
				LOGGER.log(Level.SEVERE,
						"::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received::::{0}:::But the prefixed FileId:::{1}",
						new Object[] { fileId, prefixedId });
				EARCustomLog.log("EARAgent:::Given Id doesnot match with the Prefixed Id:::" + prefixedId
						+ ":::FileId:::" + fileId, fileId, EARInternalConfiguration.getZaaid(refreshToken), -1, null);
				throw new EARException(EARErrorCode.AFE03);
			}
		} else {
			LOGGER.log(Level.FINE, "::::FileEncryptAgent:::DecryptInputStream request has been received::::{0}",
					fileId);
			// Headerless data again reads no IV; only the 0/2 argument follows useRedis.
			if (useRedis) {
				JSONObject cipherObj = CipherHandler.generateCipher(fileId, 0, refreshToken,
						"AES/CTR/NoPadding", keyFetchType, null, false, "DEC_FE10");
				cipher = (Cipher) cipherObj.get("cipher");
			} else {
				JSONObject cipherObj = CipherHandler.generateCipher(fileId, 2, refreshToken,
						"AES/CTR/NoPadding", keyFetchType, null, false, "DEC_FE10");
				cipher = (Cipher) cipherObj.get("cipher");
			}
			// Push back only the bytes actually read, so short or empty streams stay intact
			if (ivPrefixLen > 0) {
				returnStream.unread(ivPrefix, 0, ivPrefixLen);
			}
		}
		if (useGZIP) {
			LOGGER.log(Level.FINE,
					"::::FileEncryptAgent:::Returning GZIPInputStream::::(Decryption and Decompression):::{0}",
					fileId);
			return new GZIPInputStream(new CipherInputStream(returnStream, cipher));
		} else {
			LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning InputStream::::(Only Decryption):::{0}", fileId);
			return new CipherInputStream(returnStream, cipher);
		}
	}

	/**
	 * Encrypts with a key supplied by the caller instead of a refresh token. The header is only
	 * ZKMS_FILE_PREFIX and the IV, with no id, and the CSK decryptors read only the IV after that
	 * prefix.
	 */
	@Override
	public OutputStream getEncryptOutputStream(String encryptionKey, OutputStream out, boolean useGZIP)
			throws IOException, EARException {
		// There is no token on this path, so null is passed together with the API code.
		if (EARInternalConfiguration.isRestrictedApi(null, "ENC_FE08")) {
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::Restricted API:::");
			throw new EARException(EARErrorCode.AFE04);
		}
		LOGGER.log(Level.INFO, "::::FileEncryptAgent:::CSK:::GCM EncryptOutputStream request has been received::::");
		Cipher cipher = null;
		byte[] ivBytes = RandomGenerator.getAESGCMIV();
		// Decoding happens before the size check. Malformed Base64 throws IllegalArgumentException
		// and a null key throws NullPointerException, and neither is wrapped in EARException.
		byte[] keyBytes = Base64.getDecoder().decode(encryptionKey);
		// Only 32-byte keys pass. A 24-byte key, for example, fails with AEA01 before anything is
		// written to out.
		if (keyBytes.length == 32) {
			out.write(AgentConstants.ZKMS_FILE_PREFIX);
			out.write(ivBytes);
			cipher = CipherHandler.generateCipher(keyBytes, ivBytes, Cipher.ENCRYPT_MODE, "AES/GCM/NoPaddingBC");
			if (useGZIP) {
				LOGGER.log(Level.FINE,
						"::::FileEncryptAgent:::CSK:::Returning GZIPOutputStream::::(Compression and Encryption):::");
				return new GZIPOutputStream(new CipherOutputStream(out, cipher));
			} else {
				LOGGER.log(Level.FINE, "::::FileEncryptAgent:::CSK:::Returning OutputStream::::(Only Encryption):::");
				return new CipherOutputStream(out, cipher);
			}
		} else {
			LOGGER.log(Level.SEVERE,
					"FileEncryptAgent:::CSK:::Invalid Key Given:::Key Size is not 256 Bits [32 Bytes]:::");
			throw new EARException(EARErrorCode.AEA01);
		}
	}

	/**
	 * CSK decrypt. IV_PREFIX selects CTR with a 16-byte IV; GCM_PREFIX or ZKMS_FILE_PREFIX select
	 * GCM with a 12-byte IV; a headerless file fails with AEA02.
	 */
	@Override
	public InputStream getDecryptInputStream(String decryptionKey, InputStream in, boolean useGZIP)
			throws IOException, EARException {
		if (EARInternalConfiguration.isRestrictedApi(null, "DEC_FE11")) {
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::Restricted API:::");
			throw new EARException(EARErrorCode.AFE04);
		}
		Cipher cipher = null;
		byte[] keyBytes = Base64.getDecoder().decode(decryptionKey);
		if (keyBytes.length == 32) {
			byte[] ivPrefix = new byte[8];
			// in is read directly with no pushback. The 8 marker bytes are consumed whichever
			// branch runs, so the cipher stream starts right after the IV.
			readFully(in, ivPrefix, 0, 8);
			if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.IV_PREFIX))) {
				byte[] ivBytes = new byte[16];
				readFully(in, ivBytes, 0, 16);
				LOGGER.log(Level.INFO, "::::FileEncryptAgent:::CSK:::DecryptInputStream request has been received:::");
				cipher = CipherHandler.generateCipher(keyBytes, ivBytes, 0,
						"AES/CTR/NoPadding");
			} else if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))||
				  HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.ZKMS_FILE_PREFIX))) {
				byte[] ivBytes = new byte[12];
				readFully(in, ivBytes, 0, 12);
				LOGGER.log(Level.INFO,
						"::::FileEncryptAgent:::CSK:::GCM UniqueIV DecryptInputStream request has been received::::");
				// Both GCM markers share this branch, matching the CSK encrypt, which writes the
				// IV straight after ZKMS_FILE_PREFIX with no id.
				cipher = CipherHandler.generateCipher(keyBytes, ivBytes, 0,
						"AES/GCM/NoPaddingBC");
			} else {
				LOGGER.log(Level.INFO, "::::FileEncryptAgent:::CSK:::IV Not Present in the Encrypted File:::");
				throw new EARException(EARErrorCode.AEA02);
			}
			if (useGZIP) {
				LOGGER.log(Level.FINE,
						"::::FileEncryptAgent:::CSK:::Returning GZIPInputStream::::(Decryption and Decompression):::");
				return new GZIPInputStream(new CipherInputStream(in, cipher));
			} else {
				LOGGER.log(Level.FINE, "::::FileEncryptAgent:::CSK:::Returning InputStream::::(Only Decryption):::");
				return new CipherInputStream(in, cipher);
			}
		} else {
			LOGGER.log(Level.SEVERE,
					"FileEncryptAgent:::CSK:::Invalid Key Given:::Key Size is not 256 Bits [32 Bytes]:::");
			throw new EARException(EARErrorCode.AEA01);
		}
	}

	/**
	 * Unlike the refresh-token offset variants, no CTR seek is done: offset is skipped on the
	 * decrypted stream, which is wrapped in SkipInputStream only when it is not compressed.
	 */
	@Override
	public InputStream getDecryptInputStream(String decryptionKey, InputStream in, boolean useGZIP, long offset)
			throws IOException, EARException {
		if (EARInternalConfiguration.isRestrictedApi(null, "DEC_FE12")) {
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::Restricted API:::");
			throw new EARException(EARErrorCode.AFE04);
		}
		LOGGER.log(Level.INFO, "::::FileEncryptAgent:::CSK with Offset:::DecryptInputStream Request:::");
		InputStream inputstream = getDecryptInputStream(decryptionKey, in, useGZIP);
		if (!useGZIP) {
			inputstream = new SkipInputStream(inputstream);
		}
		inputstream.skip(offset);
		return inputstream;
	}

	/**
	 * Encrypts the whole input in memory. IOUtils.toByteArray reads in to its end before the key
	 * check, so in is consumed even when the key is rejected, and memory use grows with the input
	 * size.
	 */
	@Override
	public InputStream getEncryptInputStream(String encryptionKey, InputStream in) throws IOException, EARException {
		if (EARInternalConfiguration.isRestrictedApi(null, "ENC_FE09")) {
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::Restricted API:::");
			throw new EARException(EARErrorCode.AFE04);
		}
		LOGGER.log(Level.INFO, "::::FileEncryptAgent:::CSK:::GCM EncryptInputStream request has been received::::");
		Cipher cipher = null;
		byte[] ivBytes = RandomGenerator.getAESGCMIV();
		byte[] keyBytes = Base64.getDecoder().decode(encryptionKey);
		byte[] plainTextBytes =  IOUtils.toByteArray(in);
		if (keyBytes.length == 32) {
			ByteArrayOutputStream streamWithMasterIv = new ByteArrayOutputStream();
			streamWithMasterIv.write(AgentConstants.ZKMS_FILE_PREFIX);
			streamWithMasterIv.write(ivBytes);
			cipher = CipherHandler.generateCipher(keyBytes, ivBytes, Cipher.ENCRYPT_MODE, "AES/GCM/NoPaddingBC");
			// The ciphertext follows the prefix and IV in the same buffer, giving the layout that
			// getDecryptInputStream(key, in) reads.
			byte[] encryptedBytes = EncryptUtil.encryptBytes(cipher, plainTextBytes, plainTextBytes.length);
			streamWithMasterIv.write(encryptedBytes);
			return new ByteArrayInputStream(streamWithMasterIv.toByteArray());
		}else {
			LOGGER.log(Level.SEVERE,
					"FileEncryptAgent:::CSK:::Invalid Key Given:::Key Size is not 256 Bits [32 Bytes]:::");
			throw new EARException(EARErrorCode.AEA01);
		}
	}

	/**
	 * Uncompressed CSK decrypt that accepts only the GCM layouts. Unlike the three-argument
	 * overload, an IV_PREFIX file is rejected with AEA02.
	 */
	@Override
	public InputStream getDecryptInputStream(String decryptionKey, InputStream in) throws IOException, EARException {
		if (EARInternalConfiguration.isRestrictedApi(null, "DEC_FE13")) {
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::Restricted API:::");
			throw new EARException(EARErrorCode.AFE04);
		}
		Cipher cipher = null;
		byte[] keyBytes = Base64.getDecoder().decode(decryptionKey);
		if (keyBytes.length == 32) {
			byte[] ivPrefix = new byte[8];
			readFully(in, ivPrefix, 0, 8);
			if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))||
				HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.ZKMS_FILE_PREFIX))) {
				byte[] ivBytes = new byte[12];
				readFully(in, ivBytes, 0, 12);
				LOGGER.log(Level.INFO,
						"::::FileEncryptAgent:::CSK:::GCM UniqueIV DecryptInputStream request has been received::::");
				cipher = CipherHandler.generateCipher(keyBytes, ivBytes, 0,
						"AES/GCM/NoPaddingBC");
				return new CipherInputStream(in, cipher);
			}else {
				LOGGER.log(Level.INFO, "::::FileEncryptAgent:::CSK:::IV Not Present in the Encrypted File:::");
				throw new EARException(EARErrorCode.AEA02);
			}
		}else {
			LOGGER.log(Level.SEVERE,
					"FileEncryptAgent:::CSK:::Invalid Key Given:::Key Size is not 256 Bits [32 Bytes]:::");
			throw new EARException(EARErrorCode.AEA01);
		}
	}

	/**
	 * Runs the restricted-API check, then hands the work to MigrationHandler.migrateModuleKey
	 * under the same code ENC_FE05. Success is logged at INFO only after that call returns.
	 */
	@Override
	public void migrateModuleKey(String resourceId, String oldOrgId, String newOrgId, String refreshToken)
			throws JSONException, JSONException, EARException {
		if (EARInternalConfiguration.isRestrictedApi(refreshToken, "ENC_FE05")) {
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::Restricted API:::");
			throw new EARException(EARErrorCode.AFE04);
		}
		MigrationHandler.migrateModuleKey(resourceId, oldOrgId, newOrgId, refreshToken, "ENC_FE05");
		LOGGER.log(Level.INFO, "::::FileEncryptAgent:::Migrate Module Keys:::{0} FileId migrated from {1} to {2} org",
				new Object[] { resourceId, oldOrgId, newOrgId });
		
	}
}
