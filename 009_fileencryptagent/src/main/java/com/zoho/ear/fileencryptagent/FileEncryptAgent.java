package com.zoho.ear.fileencryptagent;

import com.zoho.ear.agent.util.KeyManagementCache;
import com.zoho.ear.common.util.AgentConstants;
import com.zoho.ear.common.util.EARAgentConfiguration;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EARInternalConfiguration;
import com.zoho.ear.common.util.HexConverterUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common file encryption API. The concrete agent (cloud or stand-alone)
 * is chosen from the deployment mode when the single instance is created.
 */
public class FileEncryptAgent {

    /**
     * One logger is shared by the base class and whichever concrete agent getInstance creates.
     */
    static final Logger LOGGER = Logger.getLogger(FileEncryptAgent.class.getName());

    /**
     * Have single instance of FileEncryptAgent class
     */
    private static volatile FileEncryptAgent instance;

    /**
     * Agent type name shown in the unsupported API log messages
     */
    private static String getType = null;

    /**
     * Constructor declared as protected; intended to be used through a factory
     * method.
     */
    protected FileEncryptAgent() {
    }

    /**
     * No longer does anything.
     * <p/>
     * @deprecated
     * <p/>
     * @param oAuthToken
     * @throws EARException
     */
    @Deprecated
    public static void setAuthToken(String oAuthToken) throws EARException {
    }

    /**
     * This method will be used to set KMS service URL.
     * Use this method if the KMS is deployed in remote server.
     * <p/>
     * @deprecated
     * <p/>
     * @param remoteURL
     * @param refreshToken
     * @throws EARException
     */
    @Deprecated
    public static void setKMSModuleURL(String remoteURL, String refreshToken) throws EARException {
        // This only forwards the URL and token to EARAgentConfiguration. Nothing is checked here.
        EARAgentConfiguration.setKMSModuleURL(remoteURL, refreshToken);
    }

    /**
     * This method will be used to set KMS Redis host.
     * <p/>
     * @deprecated
     * <p/>
     * @param redisHost
     * @param redisPort
     * @param refreshToken
     * @throws JSONException
     * @throws EARException
     */
    @Deprecated
    public static void setKMSModuleRedisHost(String redisHost, int redisPort, String refreshToken) throws JSONException, EARException {
        // This forwards the host, port and token to EARAgentConfiguration unchanged.
        EARAgentConfiguration.setKMSModuleRedisHost(redisHost, redisPort, refreshToken);
    }

    /**
     * This method will be used to set KMS Redis host with Redis user and Redis password.
     * <p/>
     * @deprecated
     * <p/>
     * @param redisHost
     * @param redisPort
     * @param refreshToken
     * @param redisUser
     * @param redisPassword
     * @throws JSONException
     * @throws EARException
     */
    @Deprecated
    public static void setKMSModuleRedisHostWithAuthentication(String redisHost, int redisPort, String refreshToken, String redisUser, String redisPassword) throws JSONException, EARException {
        // This forwards the host, port, token and Redis credentials to EARAgentConfiguration
        // unchanged.
        EARAgentConfiguration.setKMSModuleRedisHostWithAuthentication(redisHost, redisPort, refreshToken, redisUser, redisPassword);
    }

    /**
     * This method will be used to set Refresh token of the KMS.
     * <p/>
     * @deprecated
     * <p/>
     * @param refreshToken
     * @throws com.zoho.ear.common.util.EARException
     */
    @Deprecated
    public static void setKMSModuleRefreshToken(String refreshToken) throws EARException {
        // The token is stored through EARAgentConfiguration.setEARRefreshToken.
        EARAgentConfiguration.setEARRefreshToken(refreshToken);
    }

    /**
     * The caller references the methods of the class via the class only.
     */
    private static synchronized FileEncryptAgent createInstance() {
        // The null check is repeated under the class lock, so only one agent and one provider
        // registration come from concurrent callers that get this far.
        if (instance == null) {
            // The BouncyCastle provider is registered before either agent is built, so the agents
            // can find it through the JCA. Adding a provider that is already installed leaves the
            // list unchanged.
            Security.addProvider(new BouncyCastleProvider());
            // The deployment mode is read only once, here. A later mode change does not replace
            // the agent already stored in instance.
            if (!EARInternalConfiguration.isStandAloneMode()) {
                instance = new Cloud();
            } else {
                instance = new OnPremise();
            }
        }
        return instance;
    }

    /**
     * This method will be used to fetch a single instance of
     * FileEncryptionAgent class.
     * <p/>
     * @return FileEncryptAgent
     * @throws com.zoho.ear.common.util.EARException
     */
    public static FileEncryptAgent getInstance() throws EARException {
        // This fast path takes no lock. Creation goes through the synchronized createInstance,
        // which checks instance again.
        if (instance != null) {
            return instance;
        } else {
            LOGGER.log(Level.INFO, ":::FileEncryptAgent:::Creating Single instance:::");
            instance = createInstance();
        }
        return instance;
    }

    /**
     * This method can be used to fetch multiple Module DEKs from KMS into the key cache.
     * Not supported in stand-alone mode.
     * <p/>
     * @param orgId
     * @param keyTokenList  //List of ModuleKeyToken
     * @param refreshToken
     * @throws com.zoho.ear.common.util.EARException
     */
    public void getKMSModuleKeys(String orgId, List<String> keyTokenList, String refreshToken) throws EARException {
        // A null or empty list is rejected with AKMM14 before the mode check. An empty list
        // therefore reports AKMM14 even in stand-alone mode.
        if (keyTokenList != null && !keyTokenList.isEmpty()) {
            // Bulk fetching from KMS is refused in stand-alone mode with AKA13, the same code the
            // unsupported stream methods use.
            if (EARInternalConfiguration.isStandAloneMode()) {
                LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
                throw new EARException(EARException.EARErrorCode.AKA13);
            }
            // The keys go into KeyManagementCache and nothing is returned to the caller.
            // "GET_FE01" is passed unchanged to the cache call.
            KeyManagementCache.getBulkKMSModuleDEK(orgId, keyTokenList, refreshToken, "GET_FE01");
        } else {
            LOGGER.log(Level.SEVERE, "::::FileEncryptAgent:::Cache Module Keys:::Given keyToken list is NULL/EMPTY:::");
            throw new EARException(EARException.EARErrorCode.AKMM14);
        }
    }

    /**
     * This method will return the id length as 2 little-endian bytes
     * <p/>
     * @param idLen
     * @return byte[]
     */
    public byte[] getLenBytes(short idLen) {
        // The low byte goes first, matching the LITTLE_ENDIAN decode in getFileId and
        // getPrefixSize. For example, 300 (0x012C) becomes {0x2C, 0x01}.
        byte[] idLenBytes = new byte[2];
        // Masking with 0xFF keeps only the bit pattern, so a negative length such as -1 becomes
        // {0xFF, 0xFF} and decodes back to -1.
        idLenBytes[0] = (byte) (idLen & 0xFF);
        idLenBytes[1] = (byte) ((idLen >> 8) & 0xFF);

        return idLenBytes;
    }

    /**
     * Reads up to len bytes into buf, calling read until the bytes are filled or the stream ends.
     * Returns the count read, or -1 if the stream ended before any byte.
     */
    static int readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
        int total = 0;
        while (total < len) {
            int n = in.read(buf, off + total, len - total);
            if (n == -1) {
                break;
            }
            total += n;
        }
        return (total == 0 && len > 0) ? -1 : total;
    }

    /**
     * This method will return the File/Resource Id from inputstream.
     * <p/>
     * @param returnStream[InputStream]
     * @throws IOException
     * @return String[File/Resource Id]
     */
    public String getFileId(InputStream returnStream) throws IOException {
        byte[] idLenBytes = new byte[2];
        readFully(returnStream, idLenBytes, 0, 2);
        // The header field is a 2-byte little-endian length followed by that many UTF-8 bytes. For
        // example, the bytes 0x05 0x00 give a length of 5.
        short idLen = ByteBuffer.wrap(idLenBytes).order(ByteOrder.LITTLE_ENDIAN).getShort();

        // The length counts bytes, not characters. A stored length above 32767 decodes as a
        // negative short, and creating the array then throws NegativeArraySizeException.
        byte[] inlineFileId = new byte[idLen];
        readFully(returnStream, inlineFileId, 0, idLen);
        return new String(inlineFileId, StandardCharsets.UTF_8);
    }

    /**
     * This reads the same length-prefixed layout as getFileId. Each call consumes the next field
     * from the stream, so these readers must be called in the order the fields were written.
     */
    public String getKmsId(InputStream returnStream) throws IOException {
        byte[] idLenBytes = new byte[2];
        readFully(returnStream, idLenBytes, 0, 2);
        short idLen = ByteBuffer.wrap(idLenBytes).order(ByteOrder.LITTLE_ENDIAN).getShort();

        byte[] inlineFileId = new byte[idLen];
        readFully(returnStream, inlineFileId, 0, idLen);
        return new String(inlineFileId, StandardCharsets.UTF_8);
    }

    /**
     * This method will return the Org Id from inputstream.
     * <p/>
     * @param returnStream[InputStream]
     * @throws IOException
     * @return orgId
     */
    public long getOrgId(InputStream returnStream) throws IOException {
        byte[] idLenBytes = new byte[2];
        readFully(returnStream, idLenBytes, 0, 2);
        // The org id carries its own 2-byte little-endian length, the same as the file id and KMS
        // id fields.
        short idLen = ByteBuffer.wrap(idLenBytes).order(ByteOrder.LITTLE_ENDIAN).getShort();

        byte[] inlineOrgId = new byte[idLen];
        readFully(returnStream, inlineOrgId, 0, idLen);
        // ByteBuffer reads big-endian by default, unlike the little-endian length before it. Only
        // the first 8 bytes form the long. Fewer than 8 bytes throw BufferUnderflowException, and
        // bytes beyond 8 are ignored.
        return ByteBuffer.wrap(inlineOrgId).getLong();
    }

    /**
     * This method will return the total size of PrefixBytes.
     * For a GCM or ZKMS prefix it comprises of
     * The 8-byte prefix
     * 12 IV bytes
     * The File Id Length [2-bytes]
     * The File Id
     * 16 further bytes
     * An IV prefix gives 16; any other prefix gives 0.
     * <p/>
     * @param in[InputStream]
     * @throws IOException
     * @throws EARException
     */
    public long getPrefixSize(InputStream in) throws IOException, EARException {
        // The restriction check runs before any byte is read, so a refused call leaves the stream
        // where it was.
        if (EARInternalConfiguration.isRestrictedApi(null, "ENC_FE07")) {
            LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::Restricted API:::");
            throw new EARException(EARException.EARErrorCode.AFE04);
        }
        byte[] ivPrefix = new byte[8];
        // This and the reads below advance the caller's stream. Afterwards it sits just past the
        // bytes examined: 8 for an unknown or IV prefix, and 22 for a GCM or ZKMS prefix, with the
        // file id and trailing bytes still unread.
        readFully(in, ivPrefix, 0, 8);

        // GCM and ZKMS prefixes share one header layout, so both take the same branch. The 8 bytes
        // are matched by comparing their hex encodings with the known prefixes.
        if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX)) || HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.ZKMS_FILE_PREFIX))) {
            byte[] ivOffset = new byte[12];
            readFully(in, ivOffset, 0, 12);
            byte[] idLenBytes = new byte[2];
            readFully(in, idLenBytes, 0, 2);

            short idLen = ByteBuffer.wrap(idLenBytes).order(ByteOrder.LITTLE_ENDIAN).getShort();

            // The 22 is 8 prefix bytes, 12 IV bytes and the 2 length bytes. The file id bytes and
            // 16 trailing bytes come after them. For a file id length of 10 this gives 22 + 10 +
            // 16 = 48. The short is widened to int before the sum, so the result is returned as a
            // long.
            return (22 + idLen + 16);
        } else if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.IV_PREFIX))) {
            return (24);
        }
        return 0;
    }

    /**
     * This method will return an encrypted output stream for the given File/Resource ID.
     * If the given Input Stream is gzip compressed then useGZIP should be set to true, else false if it is not a gzip.
     * <p/>
     * @deprecated
     * <p/>
     * @param fileId
     * @param out
     * @param useGZIP
     * @param refreshToken
     * @throws EARException
     * @throws IOException
     * @return OutputStream
     */
    @Deprecated
    public OutputStream getEncryptOutputStream(String fileId, OutputStream out, boolean useGZIP, String refreshToken) throws IOException, EARException {
        // In this base class every stream and key method logs and throws AKA13. Only an override
        // in the concrete agent returned by getInstance can return a stream.
        LOGGER.log(Level.SEVERE, "FileEncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
        throw new EARException(EARException.EARErrorCode.AKA13);
    }

    /**
     * This method will return an encrypted inputstream for the given fileId.
     * <p/>
     * @param fileId
     * @param in
     * @param refreshToken
     * @throws com.zoho.ear.common.util.EARException
     * @return InputStream
     */
    public InputStream getEncryptInputStream(String fileId, InputStream in, String refreshToken) throws IOException, EARException {
        // This throws AKA13 unless the concrete agent overrides it.
        LOGGER.log(Level.SEVERE, "FileEncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
        throw new EARException(EARException.EARErrorCode.AKA13);
    }

    /**
     * This method will return an encrypted output stream for the given Organization ID.
     * If the given Input Stream is gzip compressed then useGZIP should be set to true, else false if it is not a gzip.
     * <p/>
     * @deprecated
     * <p/>
     * @param orgId
     * @param out
     * @param useGZIP
     * @param refreshToken
     * @throws EARException
     * @throws IOException
     * @return OutputStream
     */
    @Deprecated
    public OutputStream getEncryptOutputStream(long orgId, OutputStream out, boolean useGZIP, String refreshToken) throws IOException, EARException {
        LOGGER.log(Level.SEVERE, "FileEncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
        throw new EARException(EARException.EARErrorCode.AKA13);
    }

    /**
     * This method will return an encrypted output stream for the given File/Resource ID and Organization ID.
     * If the given Input Stream is gzip compressed then useGZIP should be set to true, else false if it is not a gzip.
     * <p/>
     * @param fileId
     * @param orgId
     * @param out
     * @param useGZIP
     * @param refreshToken
     * @return OutputStream
     * @throws EARException
     * @throws IOException
     */
    public OutputStream getEncryptOutputStream(String fileId, String orgId, OutputStream out, boolean useGZIP, String refreshToken) throws IOException, EARException {
        LOGGER.log(Level.SEVERE, "FileEncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
        throw new EARException(EARException.EARErrorCode.AKA13);
    }

    /**
     * This method will return an encrypted output stream for the given File/Resource ID and Scope ID.
     * If the given Input Stream is gzip compressed then useGZIP should be set to true, else false if it is not a gzip.
     * <p/>
     * @param fileId
     * @param scopeId
     * @param out
     * @param useGZIP
     * @param refreshToken
     * @return OutputStream
     * @throws EARException
     * @throws IOException
     */
    public OutputStream getEncryptOutputStream(String fileId, long scopeId, OutputStream out, boolean useGZIP, String refreshToken) throws IOException, EARException {
        LOGGER.log(Level.SEVERE, "FileEncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
        throw new EARException(EARException.EARErrorCode.AKA13);
    }

    /**
     * This method will return an encrypted cipher output stream for the given Organization ID.
     * If the given Input Stream is gzip compressed then useGZIP should be set to true, else false if it is not a gzip.
     * <p/>
     * @param orgId
     * @param out
     * @param useGZIP
     * @param refreshToken
     * @throws EARException
     * @throws IOException
     * @return EARCipherStream
     */
    public EARCipherStream getEncryptedOutputStream(long orgId, OutputStream out, boolean useGZIP, String refreshToken) throws IOException, EARException, Exception {
        // This throws AKA13 unless the concrete agent overrides it, even though the declaration
        // also allows a plain Exception.
        LOGGER.log(Level.SEVERE, "FileEncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
        throw new EARException(EARException.EARErrorCode.AKA13);
    }

    /**
     * This method will return an encrypted cipher output stream for the given File/Resource ID.
     * If the given Input Stream is gzip compressed then useGZIP should be set to true, else false if it is not a gzip.
     * <p/>
     * @param fileId
     * @param out
     * @param useGZIP
     * @param refreshToken
     * @throws EARException
     * @throws IOException
     * @return EARCipherStream
     */
    public EARCipherStream getEncryptedOutputStream(String fileId, OutputStream out, boolean useGZIP, String refreshToken) throws IOException, EARException {
        LOGGER.log(Level.SEVERE, "FileEncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
        throw new EARException(EARException.EARErrorCode.AKA13);
    }

    /**
     * This method will return a decrypted input stream for the given File/Resource ID.
     * If the given Output Stream needs to be gzip compressed then useGZIP should be set to true, else false if it is not a gzip.
     * <p/>
     * @param fileId
     * @param in
     * @param useGZIP
     * @param refreshToken
     * @throws EARException
     * @throws IOException
     * @return InputStream
     */
    public InputStream getDecryptInputStream(String fileId, InputStream in, boolean useGZIP, String refreshToken) throws IOException, EARException {
        // This throws AKA13 unless the concrete agent overrides it.
        LOGGER.log(Level.SEVERE, "FileEncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
        throw new EARException(EARException.EARErrorCode.AKA13);
    }

    /**
     * This method will return a decrypted JSONObject for the given File/Resource ID.
     * If the given Output Stream needs to be gzip compressed then useGZIP should be set to true, else false if it is not a gzip.
     * <p/>
     * @param fileId
     * @param in
     * @param useGZIP
     * @param offset
     * @param refreshToken
     * @throws EARException
     * @throws IOException
     * @throws JSONException
     * @return JSONObject
     */
    public JSONObject getDecryptInputStream(String fileId, InputStream in, boolean useGZIP, long offset, String refreshToken) throws IOException, JSONException, EARException {
        // The offset overload behaves like the others here: it logs and throws AKA13 unless
        // overridden.
        LOGGER.log(Level.SEVERE, "FileEncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
        throw new EARException(EARException.EARErrorCode.AKA13);
    }

    /**
     * This method will return a decrypted inputstream for the given Organization ID.
     * If the given Output Stream needs to be gzip compressed then useGZIP should be set to true, else false if it is not a gzip.
     * <p/>
     * @param orgId
     * @param in
     * @param useGZIP
     * @param refreshToken
     * @throws EARException
     * @throws IOException
     * @return InputStream
     */
    public InputStream getDecryptInputStream(long orgId, InputStream in, boolean useGZIP, String refreshToken) throws IOException, EARException {
        LOGGER.log(Level.SEVERE, "FileEncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
        throw new EARException(EARException.EARErrorCode.AKA13);
    }

    /**
     * This method will return a decrypted JSONObject for the given Organization ID.
     * If the given Output Stream needs to be gzip compressed then useGZIP should be set to true, else false if it is not a gzip.
     * <p/>
     * @param orgId
     * @param in
     * @param useGZIP
     * @param offset
     * @param refreshToken
     * @throws EARException
     * @throws IOException
     * @throws JSONException
     * @return JSONObject
     */
    public JSONObject getDecryptInputStream(long orgId, InputStream in, boolean useGZIP, long offset, String refreshToken) throws IOException, JSONException, EARException {
        LOGGER.log(Level.SEVERE, "FileEncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
        throw new EARException(EARException.EARErrorCode.AKA13);
    }

    /**
     * This method will return the IVBytes for the given Organization ID.
     * <p/>
     * @param orgId
     * @param in
     * @param refreshToken
     * @throws EARException
     * @throws IOException
     * @return JSONObject
     */
    public JSONObject getIVBytes(long orgId, InputStream in, String refreshToken) throws IOException, EARException {
        // This throws AKA13 unless the concrete agent overrides it, so no IV bytes are read from
        // the stream here.
        LOGGER.log(Level.SEVERE, "FileEncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
        throw new EARException(EARException.EARErrorCode.AKA13);
    }

    /**
     * This method will return a decrypted JSONObject for the given Organization ID and KMS ID.
     * If the given Output Stream needs to be gzip compressed then useGZIP should be set to true, else false if it is not a gzip.
     * <p/>
     * @param orgId
     * @param kmsId
     * @param in
     * @param ivBytes
     * @param useGZIP
     * @param isDFSCompressed
     * @param offset
     * @param refreshToken
     * @throws EARException
     * @throws IOException
     * @throws JSONException
     * @return JSONObject
     */
    public JSONObject getDecryptInputStream(long orgId, String kmsId, InputStream in, byte[] ivBytes, boolean useGZIP, boolean isDFSCompressed, long offset, String refreshToken) throws IOException, JSONException, EARException {
        // This throws AKA13 unless the concrete agent overrides it. No argument is checked or read
        // before the exception.
        LOGGER.log(Level.SEVERE, "FileEncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
        throw new EARException(EARException.EARErrorCode.AKA13);
    }

    /**
     * This method will return a decrypted input stream for the given File/Resource ID and Organization ID.
     * If the given Output Stream needs to be gzip compressed then useGZIP should be set to true, else false if it is not a gzip.
     * <p/>
     * @param fileId
     * @param orgId
     * @param in
     * @param useGZIP
     * @param refreshToken
     * @throws EARException
     * @throws IOException
     * @return InputStream
     */
    public InputStream getDecryptInputStream(String fileId, String orgId, InputStream in, boolean useGZIP, String refreshToken) throws IOException, EARException {
        LOGGER.log(Level.SEVERE, "FileEncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
        throw new EARException(EARException.EARErrorCode.AKA13);
    }

    /**
     * This method will return a decrypted JSONObject for the given File/Resource ID and Organization ID.
     * If the given Output Stream needs to be gzip compressed then useGZIP should be set to true, else false if it is not a gzip.
     * <p/>
     * @param fileId
     * @param orgId
     * @param in
     * @param useGZIP
     * @param offset
     * @param refreshToken
     * @throws EARException
     * @throws IOException
     * @throws JSONException
     * @return JSONObject
     */
    public JSONObject getDecryptInputStream(String fileId, String orgId, InputStream in, boolean useGZIP, long offset, String refreshToken) throws IOException, JSONException, EARException {
        LOGGER.log(Level.SEVERE, "FileEncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
        throw new EARException(EARException.EARErrorCode.AKA13);
    }

    /**
     * This method will return a decrypted inputstream for the given File/Resource ID and Scope ID.
     * If the given Output Stream needs to be gzip compressed then useGZIP should be set to true, else false if it is not a gzip.
     * <p/>
     * @param fileId
     * @param scopeId
     * @param in
     * @param useGZIP
     * @param refreshToken
     * @throws EARException
     * @throws IOException
     * @return InputStream
     */
    public InputStream getDecryptInputStream(String fileId, long scopeId, InputStream in, boolean useGZIP, String refreshToken) throws IOException, EARException {
        LOGGER.log(Level.SEVERE, "FileEncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
        throw new EARException(EARException.EARErrorCode.AKA13);
    }

    /**
     * This method will return a decrypted JSONObject for the given File/Resource ID and Scope ID.
     * If the given Output Stream needs to be gzip compressed then useGZIP should be set to true, else false if it is not a gzip.
     * <p/>
     * @param fileId
     * @param scopeId
     * @param in
     * @param useGZIP
     * @param offset
     * @param refreshToken
     * @throws EARException
     * @throws IOException
     * @throws JSONException
     * @return JSONObject
     */
    public JSONObject getDecryptInputStream(String fileId, long scopeId, InputStream in, boolean useGZIP, long offset, String refreshToken) throws IOException, JSONException, EARException {
        LOGGER.log(Level.SEVERE, "FileEncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
        throw new EARException(EARException.EARErrorCode.AKA13);
    }

    /**
     * This method will return a decrypted inputstream for the given File/Resource ID.
     * If the given Output Stream needs to be gzip compressed then useGZIP should be set to true, else false if it is not a gzip.
     * <p/>
     * @param fileId
     * @param in
     * @param useGZIP
     * @param refreshToken
     * @param useRedis
     * @throws EARException
     * @throws IOException
     * @return InputStream
     */
    public InputStream getDecryptInputStream(String fileId, InputStream in, boolean useGZIP, String refreshToken, boolean useRedis) throws IOException, EARException {
        LOGGER.log(Level.SEVERE, "FileEncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
        throw new EARException(EARException.EARErrorCode.AKA13);
    }

    /**
     * This method will return an encrypted output stream for the given key.
     * If the given Input Stream is gzip compressed then useGZIP should be set to true, else false if it is not a gzip.
     * <p/>
     * @param encryptionKey
     * @param out
     * @param useGZIP
     * @throws IOException
     * @throws EARException
     * @return OutputStream
     */
    public OutputStream getEncryptOutputStream(String encryptionKey, OutputStream out, boolean useGZIP) throws IOException, EARException {
        // The key-based overloads also log and throw AKA13 here without touching the given stream.
        LOGGER.log(Level.SEVERE, "FileEncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
        throw new EARException(EARException.EARErrorCode.AKA13);
    }

    /**
     * This method will return a decrypted input stream for the given key.
     * If the given Output Stream needs to be gzip compressed then useGZIP should be set to true, else false if it is not a gzip.
     * <p/>
     * @param decryptionKey
     * @param in
     * @param useGZIP
     * @throws IOException
     * @throws EARException
     * @return InputStream
     */
    public InputStream getDecryptInputStream(String decryptionKey, InputStream in, boolean useGZIP) throws IOException, EARException {
        LOGGER.log(Level.SEVERE, "FileEncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
        throw new EARException(EARException.EARErrorCode.AKA13);
    }

    /**
     * This method will return a decrypted input stream for the given key.
     * If the given Output Stream needs to be gzip compressed then useGZIP should be set to true, else false if it is not a gzip.
     * <p/>
     * @param decryptionKey
     * @param in
     * @param useGZIP
     * @param offset
     * @throws IOException
     * @throws EARException
     * @return InputStream
     */
    public InputStream getDecryptInputStream(String decryptionKey, InputStream in, boolean useGZIP, long offset) throws IOException, EARException {
        LOGGER.log(Level.SEVERE, "FileEncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
        throw new EARException(EARException.EARErrorCode.AKA13);
    }

    /**
     * This method will return an encrypted inputstream for the given key.
     * <p/>
     * @param encryptionKey
     * @param in
     * @throws com.zoho.ear.common.util.EARException
     * @return InputStream
     */
    public InputStream getEncryptInputStream(String encryptionKey, InputStream in) throws IOException, EARException {
        LOGGER.log(Level.SEVERE, "FileEncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
        throw new EARException(EARException.EARErrorCode.AKA13);
    }

    /**
     * This method will return a decrypted inputstream for the given key.
     * <p/>
     * @param decryptionKey
     * @param in
     * @return InputStream
     * @throws IOException
     * @throws EARException
     */
    public InputStream getDecryptInputStream(String decryptionKey, InputStream in) throws IOException, EARException {
        LOGGER.log(Level.SEVERE, "FileEncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
        throw new EARException(EARException.EARErrorCode.AKA13);
    }

    /**
     * This method migrates the module key of the given resource from the old org to the new org.
     *
     * @param resourceId
     * @param oldOrgId
     * @param newOrgId
     * @param refreshToken
     * @throws JSONException
     * @throws EARException
     */
    public void migrateModuleKey(String resourceId, String oldOrgId, String newOrgId, String refreshToken) throws JSONException, EARException {
        // Migration also throws AKA13 unless the concrete agent overrides it. No key is moved by
        // this version.
        LOGGER.log(Level.SEVERE, "FileEncryptAgent:::UnSupported API for {0}:::", new Object[]{getType});
        throw new EARException(EARException.EARErrorCode.AKA13);
    }
}
