/*
 * Wraps a caller's stream so that file content is encrypted or decrypted with a cipher built from
 * the file id. Both encrypt methods put a clear header (GCM_PREFIX, the random IV, the id length
 * and the UTF-8 id) before AES/GCM ciphertext. Decryption peeks at the first 8 bytes to tell this
 * format from a headerless AES/CTR one, and pushes those bytes back in the CTR case. The range
 * variant reuses the full decrypt for GZIP data; otherwise it skips ciphertext and starts a CTR
 * cipher at the offset, returning the stream and a dotrim flag in a JSONObject. refreshToken is
 * never read here.
 */
package com.zoho.ear.fileencryptagent;

import com.zoho.ear.common.util.AgentConstants;
import com.zoho.ear.common.util.CipherHandler;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.HexConverterUtil;
import com.zoho.ear.common.util.RandomGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class OnPremise extends FileEncryptAgent
{
    static final Logger LOGGER =  Logger.getLogger(OnPremise.class.getName());
    // Perform Encryption - GZIP/None
    @Override
    public OutputStream getEncryptOutputStream(String fileId, OutputStream out, boolean useGZIP, String refreshToken) throws IOException, EARException {
        Cipher cipher = null;
        // A fresh IV is made on each call; it is stored in clear in the header so that decryption
        // can rebuild the same cipher.
        byte[] ivBytes = RandomGenerator.getAESGCMIV();
        LOGGER.log(Level.INFO, "KMSAgent::::FileEncryptAgent:::GCM EncryptOutputStream request has been received::::{0}", new Object[]{fileId});
        // The header order must match what getDecryptInputStream reads back: prefix, 12 IV bytes,
        // length, then the id bytes.
        out.write(AgentConstants.GCM_PREFIX);
        out.write(ivBytes);
        // The length counts UTF-8 bytes, not chars, so the id "é1" gives 3.
        short idLen = (short) fileId.getBytes(StandardCharsets.UTF_8).length;
        out.write(getLenBytes(idLen));
        out.write(fileId.getBytes(StandardCharsets.UTF_8));
        // The header has already gone to out in clear, so only bytes written to the returned
        // stream are encrypted.
        cipher = CipherHandler.generateCipher(fileId, Cipher.ENCRYPT_MODE, ivBytes, "AES/GCM/NoPaddingBC");
        if(useGZIP) {
            LOGGER.log(Level.FINE, "KMSAgent::::FileEncryptAgent:::Returning GZIPOutputStream::::(Compression and Encryption):::{0}", new Object[]{fileId});
            // GZIP sits outside the cipher, so data is compressed first and the compressed bytes
            // are encrypted; the caller must close the returned stream, since CipherOutputStream
            // writes the final block and GCM tag only on close.
            return new GZIPOutputStream( new CipherOutputStream(out, cipher));
        }
        LOGGER.log(Level.FINE, "KMSAgent::::FileEncryptAgent:::Returning OutputStream::::(Only Encryption):::{0}", new Object[]{fileId});
        return new CipherOutputStream(out, cipher);
    }
    
    // Perform Encryption - Only
    @Override
    public InputStream getEncryptInputStream(String fileId, InputStream in, String refreshToken) throws IOException, EARException {
        Cipher cipher = null;
        byte[] ivBytes = RandomGenerator.getAESGCMIV();
        LOGGER.log(Level.INFO, "KMSAgent::::FileEncryptAgent:::GCM EncryptInputStream request has been received::::{0}", new Object[]{fileId});
        // The header is built in memory because an input stream cannot be written to; its layout
        // is the same as in getEncryptOutputStream.
        ByteArrayOutputStream prifixStream = new ByteArrayOutputStream();
        prifixStream.write(AgentConstants.GCM_PREFIX);
        prifixStream.write(ivBytes);
        short idLen = (short) fileId.getBytes(StandardCharsets.UTF_8).length;
        prifixStream.write(getLenBytes(idLen));
        prifixStream.write(fileId.getBytes(StandardCharsets.UTF_8));
        ByteArrayInputStream prifixInputStream = new ByteArrayInputStream(prifixStream.toByteArray());
        cipher = CipherHandler.generateCipher(fileId, Cipher.ENCRYPT_MODE, ivBytes, "AES/GCM/NoPaddingBC");
        InputStream encryptedStream = new CipherInputStream(in, cipher);
        LOGGER.log(Level.FINE, "KMSAgent::::FileEncryptAgent:::Returning InputStream::::(Only Encryption):::{0}", new Object[]{fileId});
        // The reader gets the clear header first, then ciphertext; this path has no GZIP option.
        return new SequenceInputStream(prifixInputStream, encryptedStream);
    }

    
    // Perform Decryption - GZIP/None
    @Override
    public InputStream getDecryptInputStream(String fileId, InputStream in, boolean useGZIP, String refreshToken) throws IOException, EARException {
        Cipher cipher = null;
        byte[] ivPrefix = new byte[8];
        // The pushback capacity of 8 is the most this method ever unreads.
        PushbackInputStream returnStream = new PushbackInputStream(in, 8);
        // The code treats a return of -1 as an empty input.
        int ivPrefixLen = readFully(returnStream, ivPrefix, 0, 8);
        // The check passes only when the first 8 bytes equal GCM_PREFIX; anything else is
        // decrypted as headerless CTR data.
        if(!HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX)) && !HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))) {
            LOGGER.log(Level.INFO, "KMSAgent::::FileEncryptAgent:::DecryptInputStream request has been received::::{0}", new Object[]{fileId});
            cipher = CipherHandler.generateCipher(fileId, 0, "AES/CTR/NoPadding");
            // On a short stream, the buffer is cut to the bytes actually read: with 5 read, newLen
            // is 3 and the copy keeps 5 bytes.
            if (ivPrefixLen < 8 && ivPrefixLen > 0) {
                int newLen = 8 - ivPrefixLen;
                ivPrefix = Arrays.copyOf(ivPrefix, 8 - newLen);
                LOGGER.log(Level.FINE, "KMSAgent::::FileEncryptAgent:::IV prefix new array size::::{0}", new Object[]{ivPrefix.length});
            }
            if (ivPrefixLen != -1) {
                // The peeked bytes are ciphertext in this format, so they are put back for the CTR
                // cipher to read.
                returnStream.unread(ivPrefix);
            } else {
                LOGGER.log(Level.FINE, "KMSAgent::::FileEncryptAgent:::DecryptInputStream request has been received is empty::::{0}", new Object[]{fileId});
            }
        } else {
            // The IV and id bytes are consumed, not pushed back, so the cipher starts right after
            // the header.
            byte[] ivBytes = new byte[12];
            readFully(returnStream, ivBytes, 0, ivBytes.length);
            String prefixedId = getFileId(returnStream);
            // A stream encrypted under another id is rejected with AFE03 before any decryption.
            if(!fileId.equals(prefixedId)) {
                LOGGER.log(Level.SEVERE, "KMSAgent::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received::::{0}:::But the prefixed FileId:::{1}", new Object[]{fileId,prefixedId});
                throw new EARException(EARException.EARErrorCode.AFE03);
            }
            LOGGER.log(Level.INFO, "KMSAgent::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received::::{0}", new Object[]{fileId});
            cipher = CipherHandler.generateCipher(fileId, 0, ivBytes, "AES/GCM/NoPaddingBC");
        }
        if(useGZIP) {
            LOGGER.log(Level.FINE, "KMSAgent::::FileEncryptAgent:::Returning GZIPInputStream::::(Decryption and Decompression):::{0}", new Object[]{fileId});
            // The layers are the reverse of encryption: decrypt first, then decompress.
            return new GZIPInputStream( new CipherInputStream(returnStream, cipher));
        }
        LOGGER.log(Level.FINE, "KMSAgent::::FileEncryptAgent:::Returning InputStream::::(Only Decryption):::{0}", new Object[]{fileId});
        return new CipherInputStream(returnStream, cipher);
    }
    
    // Perform Range Decryption
    @Override
    public JSONObject getDecryptInputStream(String fileId, InputStream in, boolean useGZIP, long offset, String refreshToken) throws IOException, JSONException, EARException {
        // The result holds the stream under "inputstream" and the flag under "dotrim".
        JSONObject returnJson = new JSONObject();
        boolean doTrim = false;
        if(useGZIP) {
            LOGGER.log(Level.INFO, "KMSAgent::::FileEncryptAgent:::With Offset:::DecryptInputStream Request::::{0}", new Object[]{fileId});
            // With GZIP, offsets count decompressed bytes, so the whole stream is decrypted and
            // inflated and then offset plaintext bytes are skipped; dotrim stays false.
            InputStream inputstream = getDecryptInputStream(fileId, in, useGZIP, null);
            inputstream.skip(offset);
            returnJson.put("inputstream", inputstream);
            returnJson.put("dotrim", doTrim);
            return returnJson;
        }
        Cipher cipher = null;
        byte[] ivPrefix = new byte[8];
        PushbackInputStream returnStream = new PushbackInputStream(in, 8);
        int ivPrefixLen = readFully(returnStream, ivPrefix, 0, 8);
        // Unlike the full decrypt, the prefix is compared once, and the branches are swapped.
        if(HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))) {
            byte[] ivBytes = new byte[12];
            readFully(returnStream, ivBytes, 0, ivBytes.length);
            String prefixedId = getFileId(returnStream);
            if(!fileId.equals(prefixedId)) {
                LOGGER.log(Level.SEVERE, "KMSAgent::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received with Offset::::{0}:::But the prefixed FileId:::{1}", new Object[]{fileId,prefixedId});
                throw new EARException(EARException.EARErrorCode.AFE03);
            }
            // GCM ciphertext is made by a CTR keystream, so the GCM IV is turned into a CTR IV to
            // decrypt from any offset without reading from the start.
            ivBytes = GCMUtil.covertToCTRIv(ivBytes);
            LOGGER.log(Level.INFO, "KMSAgent::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received with Offset::::{0}", new Object[]{fileId});
            // The offset is passed so the cipher's counter is placed at that byte rather than at
            // zero.
            cipher = CipherHandler.generateCipher(fileId, 0,ivBytes, offset, "AES/CTR/NoPadding");
            // Only the GCM branch sets dotrim to true; the caller reads it from the result.
            doTrim=true;
        }else {
            LOGGER.log(Level.INFO, "KMSAgent::::FileEncryptAgent:::DecryptInputStream request has been received with Offset::::{0}", new Object[]{fileId});
            // Legacy data has no stored IV, so null is passed along with the offset.
            cipher = CipherHandler.generateCipher(fileId, 0, null, offset, "AES/CTR/NoPadding");
            if(ivPrefixLen < 8 && ivPrefixLen > 0) {
                int newLen = 8 - ivPrefixLen;
                ivPrefix = Arrays.copyOf(ivPrefix, 8 - newLen);
                LOGGER.log(Level.FINE, "::::FileEncryptAgent:::IV prefix new array size::::{0}", new Object[]{ivPrefix.length});
            }
            if(ivPrefixLen != -1) {
                returnStream.unread(ivPrefix);
            }else {
                LOGGER.log(Level.FINE, "::::FileEncryptAgent:::DecryptInputStream request has been received is empty::::{0}", new Object[]{fileId});
            }
        }
        // Skipping happens on ciphertext after any header; because CTR output is as long as its
        // input, offset 100 skips body bytes 0 to 99, and the cipher, already placed at byte 100,
        // decrypts from there.
        SkipInputStream skipstream = new SkipInputStream(returnStream);
        skipstream.skip(offset);
        LOGGER.log(Level.FINE, "KMSAgent::::FileEncryptAgent:::Returning InputStream with Offset::::(Only Decryption):::{0}", new Object[]{fileId});
        // The wrapping order matters: the cipher must read the already skipped stream so its
        // counter and the data stay aligned.
        returnJson.put("inputstream", new CipherInputStream(skipstream, cipher));
        returnJson.put("dotrim", doTrim);
        return returnJson;
    }
}
