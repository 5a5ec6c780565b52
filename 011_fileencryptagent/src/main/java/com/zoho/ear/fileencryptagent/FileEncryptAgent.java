/*
 * Wraps caller streams so data is encrypted on the way out and decrypted on the way in. Keys come
 * through CipherHandler, looked up by file id, org id or scope id, or taken from a caller-supplied
 * Base64 key. Encryption writes a clear header ahead of the ciphertext: the GCM prefix marker and
 * a random 12-byte IV, then, for id-keyed data, a little-endian two-byte length and the id bytes.
 * Decryption reads that header back, checks the stored id against the requested one and builds the
 * matching cipher; data with no recognized marker is treated as headerless CTR ciphertext. Offset
 * reads turn the GCM IV into a CTR IV so reading can start mid-stream, and they return the stream
 * in a JSON object with a dotrim flag. Most stream methods first branch on
 * AgentConfiguration.isStandAloneMode(), and many refuse to run in one of the two modes.
 */
package com.zoho.ear.fileencryptagent;

import com.zoho.ear.agent.util.EARCustomLog;
import com.zoho.ear.agent.util.KMSRedisUtil;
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
 * Singleton whose behaviour depends only on static state and on the arguments of each call: the
 * logger, the lazily built instance and the last token given to setAuthToken. The constructor is
 * private, so every caller reaches the instance methods through getInstance.
 */
public class FileEncryptAgent {

	static final Logger LOGGER = Logger.getLogger(FileEncryptAgent.class.getName());
   
    /**
     * volatile lets the unsynchronized check in getInstance see either null or a fully constructed
     * object, never a half-built one.
     */
    private static volatile FileEncryptAgent instance = null;
    /**
     * Written only by setAuthToken. Here it only picks the log message and feeds
     * KMSRedisUtil.init; the encrypt and decrypt methods use their own refreshToken argument
     * instead.
     */
    private static String earOAuthRefreshToken = null;

    private FileEncryptAgent()
    {      
    }
    
    /**
     * Stores the token and initialises the agent from it. The order is kmsinit, then
     * getKMSFileRedisHost, then KMSRedisUtil.init, and the last runs only when AgentConfiguration
     * reports that the Redis path is in use. A null token is rejected with E000 before anything is
     * stored or initialised.
     */
    public static void setAuthToken(String oAuthToken) throws EARException
    {
    	if(oAuthToken!= null) 
    	{
            // A second call does not fail. It logs the tails of the old and new tokens at SEVERE
            // and replaces the stored token.
            if (earOAuthRefreshToken != null) 
            {
                LOGGER.log(Level.SEVERE, ":::FileEncryptAgent Already Initiated::ReSetting Auth Token:::Old Token:::"+earOAuthRefreshToken.substring(earOAuthRefreshToken.length()-5)+"::::New Token:::"+oAuthToken.substring(oAuthToken.length()-5));
            } 
            else 
            {
                LOGGER.log(Level.INFO, ":::FileEncryptAgent:::Setting FileEncryptAgent Refresh Token for the first time::::"+oAuthToken.substring(oAuthToken.length()-5));
            }
            // The field is assigned before kmsinit runs, so it keeps the new token even if kmsinit
            // throws.
            earOAuthRefreshToken = oAuthToken;
            LOGGER.log(Level.INFO, ":::FileEncryptAgent:::Going to initialise KMS Agent for the first time::::");
            AgentConfiguration.kmsinit(oAuthToken);
            AgentConfiguration.getKMSFileRedisHost();
            // KMSRedisUtil.init gets the stored field, which at this point equals oAuthToken.
            if(AgentConfiguration.isRedisUsed()) {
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
     * Points the agent at a remote module URL and then clears the local flag with the same token,
     * so both settings change together for that token.
     */
    public static void setKMSModuleURL(String remoteURL, String refreshToken) throws EARException
    {
        LOGGER.log(Level.INFO, ":::FileEncryptAgent:::Setting KMS MODULE REMOTE SERVER URL:::{0}", new Object[]{remoteURL});
        AgentConfiguration.setRemoteKMSModuleURL(remoteURL, refreshToken);
        AgentConfiguration.setLocalKMSFlag(false , refreshToken);
    }
    
    /**
     * Only a fixed message is logged; the host, port and token go straight to AgentConfiguration.
     */
    public static void setKMSModuleRedisHost(String redisHost, int redisPort, String refreshToken) throws JSONException, EARException
    {
        LOGGER.log(Level.INFO, ":::FileEncryptAgent:::Setting KMS MODULE Redis Host:::");
        AgentConfiguration.setRemoteRedisHost(redisHost, redisPort, refreshToken);
    }
    
    /**
     * Same as setKMSModuleRedisHost but also passes a user and password. Neither is written to the
     * log.
     */
    public static void setKMSModuleRedisHostWithAuthentication(String redisHost, int redisPort, String refreshToken, String redisUser, String redisPassword) throws JSONException, EARException
    {
    	LOGGER.log(Level.INFO, ":::FileEncryptAgent:::Setting KMS MODULE Redis Host with Authentication:::");
        AgentConfiguration.setRemoteRedisHostWithAuthentication(redisHost, redisPort, refreshToken, redisUser, redisPassword);
    }
    
    /**
     * Calls setAuthToken first, so a null token throws E000 there and
     * AgentConfiguration.setKMSModuleRefreshToken is never reached with null.
     */
    public static void setKMSModuleRefreshToken(String refreshToken) throws EARException
    {
    	LOGGER.log(Level.INFO, ":::FileEncryptAgent:::Setting KMS MODULE Refresh Token:::");
    	setAuthToken(refreshToken);
    	AgentConfiguration.setKMSModuleRefreshToken(refreshToken);
    }
    
    /**
     * Synchronized so that racing first callers build only one object. The null check is repeated
     * under the lock because another thread may have finished creating the instance while this one
     * waited.
     */
    private static synchronized FileEncryptAgent createInstance() 
    {
         if (instance == null) 
        {
            // The provider is registered when the first instance is made. Every instance method
            // needs an instance, so the provider is in place before any of them can run.
            Security.addProvider(new BouncyCastleProvider());
            instance = new FileEncryptAgent();            
        }
       return instance; 
    }

    /**
     * The common path returns the cached object without taking a lock. Only while the instance is
     * still null does a caller fall through to the synchronized createInstance.
     */
    public static FileEncryptAgent getInstance() throws EARException 
    {  	
    	if (instance != null)
    	{	        
            return instance;
        }
    	LOGGER.log(Level.INFO, ":::FileEncryptAgent:::Creating Single instance:::");
    	// Assigning the result again is harmless: createInstance returns the same object that it
    	// stored.
    	instance = createInstance();
    	   
        return instance;
    }
    
    /**
     * Encodes a length as two little-endian bytes, the order getFileId and getOrgId read back.
     * Example: 300 = 0x012C gives {0x2C, 0x01}.
     */
    private byte[] getLenBytes(short idLen) 
    {
        byte[] idLenBytes = new byte[2];
        idLenBytes[0] = (byte) (idLen & 0xff);
        idLenBytes[1] = (byte) (idLen >> 8 & 0xff);
        return idLenBytes;
    }

    /**
     * Reads the two-byte little-endian length, then exactly that many bytes, and decodes them as
     * UTF-8. After it returns, the stream is positioned at the first ciphertext byte.
     * IOUtils.readFully throws EOFException if the stream ends before either part is complete.
     */
    private String getFileId(InputStream returnStream) throws IOException 
    {
        byte[] idLenBytes = new byte[2];
        IOUtils.readFully(returnStream, idLenBytes, 0, 2);
        // Example: bytes {0x05, 0x00} give a length of 5, so the next five bytes are the id.
        short idLen = ByteBuffer.wrap(idLenBytes).order(ByteOrder.LITTLE_ENDIAN).getShort();
        byte[] inlineFileId = new byte[idLen];
        IOUtils.readFully(returnStream, inlineFileId, 0, idLen);
        return new String(inlineFileId, StandardCharsets.UTF_8);
    }

    /**
     * Same length-then-bytes layout as getFileId. The id bytes are decoded as a big-endian long,
     * which matches ByteBuffer.putLong in the org-id encrypt method. Only the first 8 bytes are
     * read as the long, and fewer than 8 make getLong throw BufferUnderflowException.
     */
    private long getOrgId(InputStream returnStream) throws IOException 
    {
        byte[] idLenBytes = new byte[2];
        IOUtils.readFully(returnStream, idLenBytes, 0, 2);
        short idLen = ByteBuffer.wrap(idLenBytes).order(ByteOrder.LITTLE_ENDIAN).getShort();
        byte[] inlineOrgId = new byte[idLen];
        IOUtils.readFully(returnStream, inlineOrgId, 0, idLen);
        return ByteBuffer.wrap(inlineOrgId).getLong();
    }

    /**
     * Reports how many bytes come before the payload. It works by reading the stream, so the
     * stream is consumed and the caller needs a fresh one to decrypt.
     */
    public long getPrefixSize(InputStream in) throws IOException, EARException 
    {
        byte[] ivPrefix = new byte[8];
        // IOUtils.read keeps reading until 8 bytes arrive or the stream ends; it does not throw on
        // a short stream.
        IOUtils.read(in, ivPrefix, 0, 8);
        if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))) 
        {
            // The 12 IV bytes are read and discarded because only the id length that follows them
            // matters here.
            IOUtils.read(in, new byte[12], 0, 12);
            byte[] idLenBytes = new byte[2];
            IOUtils.read(in, idLenBytes, 0, 2);
            short idLen = ByteBuffer.wrap(idLenBytes).order(ByteOrder.LITTLE_ENDIAN).getShort();
            // The 22 is the 8-byte marker, the 12-byte IV and the 2-byte length; 16 more bytes are
            // added after the id. Example: a 3-byte id gives 22 + 3 + 16 = 41.
            return 22+idLen+16;
        }
        else if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.IV_PREFIX))) 
        {
            // 8-byte marker plus the 16-byte IV that the decrypt methods read after IV_PREFIX.
            return 24;
        }      
        // Zero means no known marker was found; the 8 bytes it read are not pushed back.
        return 0;
    }

    /**
     * Writes the header to out right away and returns a stream that encrypts whatever the caller
     * writes next. The id in the header is what the decrypt methods compare against. The caller
     * must close the returned stream: CipherOutputStream.close runs the cipher's final step, and
     * with GZIP the trailer is written first.
     */
    public OutputStream getEncryptOutputStream(String fileId, OutputStream out, boolean useGZIP, String refreshToken) throws IOException, EARException 
    { 	    	
        // Outside standalone mode a refresh token is required for the key lookup. Standalone mode
        // builds the cipher without one.
        if (!AgentConfiguration.isStandAloneMode()) 
        {
        	if(refreshToken == null)
        	{
        		LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
                throw new EARException("E000");
        	}
            Cipher cipher = null;
            // Each call draws a new IV. It is written in the header so decryption can rebuild the
            // same cipher.
            byte[] ivBytes = RandomGenerator.getAESGCMIV();
    		JSONObject keyFetchType = new JSONObject();
    		
    	    LOGGER.log(Level.INFO, "::::FileEncryptAgent:::GCM EncryptOutputStream request has been received::::{0}", new Object[] { fileId});
            // The header goes straight to out, before any cipher or GZIP wrapper exists, so it
            // stays readable. That is what lets decrypt parse it before choosing a key.
            out.write(AgentConstants.GCM_PREFIX); // setting GCM UniqueIV Prefix for normal usecase.
            out.write(ivBytes); // setting UniqueIVBytes for for normal                                  
            // The length counts the UTF-8 bytes of the id, the same bytes that are written
            // after it. getFileId reads exactly this count back, so the two counts must agree
            // for the id check on decrypt to pass.
            short idLen = (short) fileId.getBytes(StandardCharsets.UTF_8).length;
            out.write(getLenBytes(idLen));
            out.write(fileId.getBytes(StandardCharsets.UTF_8));
            // A new, empty keyFetchType object is passed in; nothing in this method reads it
            // afterwards.
            cipher = CipherHandler.generateCipher(fileId, Cipher.ENCRYPT_MODE, refreshToken, ivBytes, "AES/GCM/NoPaddingBC", keyFetchType);       
            // GZIP wraps the cipher stream, so data is compressed first and the compressed bytes
            // are encrypted. The decrypt side must therefore decrypt before it inflates.
            if (useGZIP) {
                LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning GZIPOutputStream::::(Compression and Encryption):::{0}", new Object[]{fileId});
                return new GZIPOutputStream(new CipherOutputStream(out, cipher));
            } else {
                LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning OutputStream::::(Only Encryption):::{0}", new Object[]{fileId});
                return new CipherOutputStream(out, cipher);
            }
        } 
        else
        {           	
            // Standalone branch: the same header layout, with the cipher built by the overload
            // that takes no token.
            Cipher cipher = null;
            byte[] ivBytes = RandomGenerator.getAESGCMIV();	
    	    LOGGER.log(Level.INFO, "KMSAgent::::FileEncryptAgent:::GCM EncryptOutputStream request has been received::::{0}", new Object[] { fileId });
            out.write(AgentConstants.GCM_PREFIX); // setting GCM UniqueIV Prefix for normal usecase.
            out.write(ivBytes); // setting UniqueIVBytes for for normal                                      
            short idLen = (short) fileId.getBytes(StandardCharsets.UTF_8).length;
            out.write(getLenBytes(idLen));
            out.write(fileId.getBytes(StandardCharsets.UTF_8));
            cipher = CipherHandler.generateCipher(fileId, Cipher.ENCRYPT_MODE, ivBytes, "AES/GCM/NoPaddingBC");       
            if (useGZIP) {
                LOGGER.log(Level.FINE, "KMSAgent::::FileEncryptAgent:::Returning GZIPOutputStream::::(Compression and Encryption):::{0}", new Object[]{fileId});
                return new GZIPOutputStream(new CipherOutputStream(out, cipher));
            } else {
                LOGGER.log(Level.FINE, "KMSAgent::::FileEncryptAgent:::Returning OutputStream::::(Only Encryption):::{0}", new Object[]{fileId});
                return new CipherOutputStream(out, cipher);
            }           
        }           
    }
    
    /**
     * Builds the encrypted form lazily as an InputStream, for standalone mode only. The bytes it
     * yields follow the same layout as getEncryptOutputStream writes: header first, then
     * ciphertext.
     */
    public InputStream getEncryptInputStream(String fileId, InputStream in, String refreshToken) throws EARException, IOException 
    {
    	// In the non-standalone mode this API is refused with E010_37, a different code from the
    	// E010_13 the other methods use.
    	if (!AgentConfiguration.isStandAloneMode()) 
        {  		
    		LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::UnSupported API for EAR Agent cloud service:::");
            throw new EARException("E010_37");		
        }
    	else
    	{   		
	        Cipher cipher = null;
	        byte[] ivBytes = RandomGenerator.getAESGCMIV();
	    
	        LOGGER.log(Level.INFO, "KMSAgent::::FileEncryptAgent:::GCM EncryptInputStream request has been received::::{0}", new Object[]{fileId});
	    
	        // Only the header is built in memory. The payload is never buffered whole, because the
	        // CipherInputStream encrypts as it is read.
	        ByteArrayOutputStream prifixStream = new ByteArrayOutputStream();
	        prifixStream.write(AgentConstants.GCM_PREFIX);
	        prifixStream.write(ivBytes);
	        short idLen = (short) fileId.getBytes(StandardCharsets.UTF_8).length;
	        prifixStream.write(getLenBytes(idLen));
	        prifixStream.write(fileId.getBytes(StandardCharsets.UTF_8));
	        InputStream prifixInputStream = new ByteArrayInputStream(prifixStream.toByteArray());
	        cipher = CipherHandler.generateCipher(fileId, Cipher.ENCRYPT_MODE, ivBytes, "AES/GCM/NoPaddingBC");
	        // Encryption happens only as the caller reads, so the cipher's final output is
	        // produced when in reaches end of stream.
	        InputStream encryptedStream = new CipherInputStream(in, cipher);	        
        
	        LOGGER.log(Level.FINE, "KMSAgent::::FileEncryptAgent:::Returning InputStream::::(Only Encryption):::{0}", new Object[]{fileId});
	        // SequenceInputStream hands out all the header bytes before the first ciphertext byte,
	        // so a reader sees the same byte order that getEncryptOutputStream writes.
	        return new SequenceInputStream(prifixInputStream, encryptedStream);
    	}
    }

    /**
     * Org-id version of getEncryptOutputStream, available outside standalone mode only (E010_13
     * otherwise). The header carries the org id as 8 big-endian bytes with a length of 8, so it
     * totals 8 + 12 + 2 + 8 = 30 bytes. That 30 is the seekbytes value getIVBytes reports for this
     * layout.
     */
    public OutputStream getEncryptOutputStream(long orgId, OutputStream out, boolean useGZIP, String refreshToken) throws IOException, EARException 
    {
        if (!AgentConfiguration.isStandAloneMode()) 
        {
        	if(refreshToken == null)
        	{
        		LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
                throw new EARException("E000");
        	}
        	
    		JSONObject keyFetchType = new JSONObject();
            Cipher cipher = null;
            byte[] ivBytes = RandomGenerator.getAESGCMIV();
            
		    LOGGER.log(Level.INFO, "::::FileEncryptAgent:::GCM UniqueIV EncryptOutputStream request has been received::::OrgId:::{0}", new Object[]{orgId});	
            out.write(AgentConstants.GCM_PREFIX); // setting GCM UniqueIV Prefix for normal usecase.
            out.write(ivBytes); // setting UniqueIVBytes for for normal
            // putLong writes big-endian, the order getOrgId reads back. Example: orgId 1 becomes
            // seven zero bytes followed by 0x01.
            byte[] orgIdBytes = ByteBuffer.allocate(8).putLong(orgId).array();
            out.write(getLenBytes((short) orgIdBytes.length));
            out.write(orgIdBytes);
            // The cipher is built from the org id, so decryption must go through one of the long
            // orgId overloads for the id check to match.
            cipher = CipherHandler.generateCipher(orgId, Cipher.ENCRYPT_MODE, refreshToken, ivBytes, "AES/GCM/NoPaddingBC", keyFetchType);

            if (useGZIP) 
            {
                LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning GZIPOutputStream::::(Compression and Encryption):::{0}", new Object[]{orgId});
                return new GZIPOutputStream(new CipherOutputStream(out, cipher));
            } 
            else 
            {
                LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning OutputStream::::(Only Encryption):::{0}", new Object[]{orgId});
            	return new CipherOutputStream(out, cipher);
            }
        } 
        else 
        {
            LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
            throw new EARException("E010_13");
        }
    }
    
    /**
     * Writes only fileId into the header. orgId reaches generateCipher and nothing else, so the
     * decrypt-side id check compares file ids only. Refused in standalone mode with E010_13.
     */
    public OutputStream getEncryptOutputStream(String fileId, String orgId, OutputStream out, boolean useGZIP, String refreshToken) throws IOException, EARException 
    {
        if (!AgentConfiguration.isStandAloneMode()) 
        {
        	if(refreshToken == null)
        	{
        		LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
                throw new EARException("E000");
        	}

            Cipher cipher = null;
            byte[] ivBytes = RandomGenerator.getAESGCMIV();
    		JSONObject keyFetchType = new JSONObject();
    		
		    LOGGER.log(Level.INFO, "FileEncryptAgent:::GCM EncryptOutputStream request has been received::::FileId:::{0}:::OrgId:::{1}", new Object[]{fileId, orgId});	
            out.write(AgentConstants.GCM_PREFIX); // setting GCM UniqueIV Prefix for normal usecase.
            out.write(ivBytes); // setting UniqueIVBytes for for normal                                  
            short idLen = (short) fileId.getBytes(StandardCharsets.UTF_8).length;
            out.write(getLenBytes(idLen));
            out.write(fileId.getBytes(StandardCharsets.UTF_8));
            // The key lookup uses both fileId and orgId, so decrypting needs the same pair passed
            // to the matching String orgId overload.
            cipher = CipherHandler.generateCipher(fileId, orgId, Cipher.ENCRYPT_MODE, refreshToken, ivBytes, "AES/GCM/NoPaddingBC", keyFetchType);
           
            if (useGZIP) {
            	LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning GZIPOutputStream::::(Compression and Encryption):::{0}", new Object[]{fileId});
                return new GZIPOutputStream(new CipherOutputStream(out, cipher));
            } else {
                LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning OutputStream::::(Only Encryption):::{0}", new Object[]{fileId});
                return new CipherOutputStream(out, cipher);
            }
        } 
        else 
        {
            LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
            throw new EARException("E010_13");
        }
    }
    
    /**
     * Same as the fileId and orgId variant, but the second key input is a numeric scopeId. The
     * header still holds only fileId, and scopeId goes only to generateCipher.
     */
    public OutputStream getEncryptOutputStream(String fileId, long scopeId, OutputStream out, boolean useGZIP, String refreshToken) throws IOException, EARException 
    {
        if (!AgentConfiguration.isStandAloneMode()) 
        {
        	if(refreshToken == null)
        	{
        		LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
                throw new EARException("E000");
        	}

            Cipher cipher = null;
            byte[] ivBytes = RandomGenerator.getAESGCMIV();
    		JSONObject keyFetchType = new JSONObject();
    		
		    // The log labels scopeId as OrgId; only the cipher call uses the value.
		    LOGGER.log(Level.INFO, "FileEncryptAgent:::GCM EncryptOutputStream request has been received::::FileId:::{0}:::OrgId:::{1}", new Object[]{fileId, scopeId});	
            out.write(AgentConstants.GCM_PREFIX); // setting GCM UniqueIV Prefix for normal usecase.
            out.write(ivBytes); // setting UniqueIVBytes for for normal                                  
            short idLen = (short) fileId.getBytes(StandardCharsets.UTF_8).length;
            out.write(getLenBytes(idLen));
            out.write(fileId.getBytes(StandardCharsets.UTF_8));
            cipher = CipherHandler.generateCipher(fileId, scopeId, Cipher.ENCRYPT_MODE, refreshToken, ivBytes, "AES/GCM/NoPaddingBC", keyFetchType);
           
            if (useGZIP) {
            	LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning GZIPOutputStream::::(Compression and Encryption):::{0}", new Object[]{fileId});
                return new GZIPOutputStream(new CipherOutputStream(out, cipher));
            } else {
                LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning OutputStream::::(Only Encryption):::{0}", new Object[]{fileId});
                return new CipherOutputStream(out, cipher);
            }
        } 
        else 
        {
            LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
            throw new EARException("E010_13");
        }
    }

    /**
     * Reads the header written by getEncryptOutputStream(fileId, ...) and returns a stream of
     * plaintext. With the GCM marker, it reads the IV, checks the stored file id and builds a GCM
     * cipher. Without it, it pushes the probed bytes back and decrypts the whole stream as CTR. A
     * mismatched id throws E012_3 before any cipher is built.
     */
    public InputStream getDecryptInputStream(String fileId, InputStream in, boolean useGZIP, String refreshToken) throws IOException, EARException 
    {
        if (!AgentConfiguration.isStandAloneMode()) 
    	{
        	if(refreshToken == null)
        	{
        		LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
                throw new EARException("E000");
        	}

            Cipher cipher = null;
            byte[] ivPrefix = new byte[8];
            // A pushback buffer of 8 is exactly the size of the probe, so everything read while
            // looking for the marker can be returned.
            PushbackInputStream returnStream = new PushbackInputStream(in, 8);
            // read may return fewer than 8 bytes, or -1 on an empty stream. That count drives the
            // pushback below.
            int ivPrefixLen = returnStream.read(ivPrefix, 0, 8);
            JSONObject keyFetchType = new JSONObject();
            if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))) 
            {
                byte[] ivBytes = new byte[12];
                returnStream.read(ivBytes, 0, 12);
                
                // getFileId also consumes the length and id bytes, so what remains is pure
                // ciphertext.
                String prefixedId = getFileId(returnStream); //returning FileId from input stream
                
                // In this mode a mismatch is also recorded through EARCustomLog before E012_3 is
                // thrown.
                if(!fileId.equals(prefixedId))// checking for both Ids are equal.
                {               	              	             
                    LOGGER.log(Level.SEVERE, "::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received::::{0}:::But the prefixed FileId:::{1}", new Object[]{fileId, prefixedId});
                    EARCustomLog.log("EARAgent:::Given Id doesnot match with the Prefixed Id:::"+ prefixedId+ ":::FileId:::" +fileId, fileId, AgentConfiguration.getZaaid(refreshToken), -1, null);              
                    throw new EARException("E012_3");
                }
                LOGGER.log(Level.INFO, "::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received::::{0}", new Object[]{fileId});
                // The same fileId goes to generateCipher as was checked, with the 12 IV bytes from
                // the header.
                cipher = CipherHandler.generateCipher(fileId, 0, refreshToken, ivBytes, "AES/GCM/NoPaddingBC", keyFetchType);
            } 
            else 
            {
                // Headerless data: no IV is taken from the stream, and the 8 probed bytes are
                // ciphertext that has to go back.
                LOGGER.log(Level.INFO, "::::FileEncryptAgent:::DecryptInputStream request has been received::::{0}", new Object[]{fileId});	
                cipher = CipherHandler.generateCipher(fileId, 0, refreshToken, "AES/CTR/NoPadding", keyFetchType);
             
                // Trims the buffer to the bytes actually read, so no unread zeros are pushed back.
                // Example: 5 bytes read gives newLen 3 and copyOf(ivPrefix, 5).
                if (ivPrefixLen < 8 && ivPrefixLen > 0) 
                {
                    int newLen = 8 - ivPrefixLen;
                    ivPrefix = Arrays.copyOf(ivPrefix, 8 - newLen);
                    LOGGER.log(Level.FINE, "::::FileEncryptAgent:::IV prefix new array size::::{0}", new Object[]{ivPrefix.length});
                }
                // With -1 nothing was read and nothing is pushed back, so the cipher stream is
                // built over an empty source.
                if (ivPrefixLen != -1) 
                {
                    returnStream.unread(ivPrefix);
                } else 
                {
                    LOGGER.log(Level.FINE, "::::FileEncryptAgent:::DecryptInputStream request has been received is empty::::{0}", new Object[]{fileId});
                }
            }

            // Decrypts, then inflates, the reverse of the encrypt order. The GZIPInputStream
            // constructor reads the gzip header at once, so some decryption already runs inside
            // this call.
            if (useGZIP) 
            {
                LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning GZIPInputStream::::(Decryption and Decompression):::{0}", new Object[]{fileId});
                return new GZIPInputStream(new CipherInputStream(returnStream, cipher));
            } 
            else 
            {
                LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning InputStream::::(Only Decryption):::{0}", new Object[]{fileId});
                return new CipherInputStream(returnStream, cipher);
            }  
        } 
        else 
        {
        	// Standalone branch: the same parsing and pushback, with generateCipher overloads that
        	// take no token. A mismatch throws E012_3 without the EARCustomLog record.
        	Cipher cipher = null;
            byte[] ivPrefix = new byte[8];
            PushbackInputStream returnStream = new PushbackInputStream(in, 8);
            int ivPrefixLen = returnStream.read(ivPrefix, 0, 8);
            
            if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))) 
            {
                byte[] ivBytes = new byte[12];
                returnStream.read(ivBytes, 0, 12);
                String prefixedId = getFileId(returnStream);

                if(!fileId.equals(prefixedId))// checking for both Ids are equal.
                {
                    LOGGER.log(Level.SEVERE, "KMSAgent::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received::::{0}:::But the prefixed FileId:::{1}", new Object[]{fileId, prefixedId});
                    throw new EARException("E012_3");
                }
                LOGGER.log(Level.INFO, "KMSAgent::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received::::{0}", new Object[]{fileId});
                cipher = CipherHandler.generateCipher(fileId, 0, ivBytes, "AES/GCM/NoPaddingBC");
            } 
            else 
            {
                LOGGER.log(Level.INFO, "KMSAgent::::FileEncryptAgent:::DecryptInputStream request has been received::::{0}", new Object[]{fileId});	
                cipher = CipherHandler.generateCipher(fileId, 0, "AES/CTR/NoPadding");
					
                if (ivPrefixLen < 8 && ivPrefixLen > 0) {
                    int newLen = 8 - ivPrefixLen;
                    ivPrefix = Arrays.copyOf(ivPrefix, 8 - newLen);
                    LOGGER.log(Level.FINE, "KMSAgent::::FileEncryptAgent:::IV prefix new array size::::{0}", new Object[]{ivPrefix.length});
                }
                if (ivPrefixLen != -1) 
                {
                    returnStream.unread(ivPrefix);
                } 
                else 
                {
                    LOGGER.log(Level.FINE, "KMSAgent::::FileEncryptAgent:::DecryptInputStream request has been received is empty::::{0}", new Object[]{fileId});
                }
            }
            	
            if (useGZIP) 
            {
                LOGGER.log(Level.FINE, "KMSAgent::::FileEncryptAgent:::Returning GZIPInputStream::::(Decryption and Decompression):::{0}", new Object[]{fileId});
                return new GZIPInputStream(new CipherInputStream(returnStream, cipher));
            } 
            else 
            {
                LOGGER.log(Level.FINE, "KMSAgent::::FileEncryptAgent:::Returning InputStream::::(Only Decryption):::{0}", new Object[]{fileId});
                return new CipherInputStream(returnStream, cipher);
            }
        } 
    }

    /**
     * Like the four-argument decrypt, but reading starts at plaintext position offset. The stream
     * is returned under "inputstream" and the flag under "dotrim". dotrim is true only when
     * GCM-written data is read through CTR. Outside standalone mode a null token throws E000.
     */
    public JSONObject getDecryptInputStream(String fileId, InputStream in, boolean useGZIP, long offset, String refreshToken) throws IOException, EARException, JSONException 
    {
    	if (!AgentConfiguration.isStandAloneMode()) 
    	{
    		if(refreshToken == null)
    		{
    			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
    			throw new EARException("E000");
    		}

    		JSONObject returnJson = new JSONObject();
    		boolean doTrim = false;

            // Compressed data cannot be addressed by plaintext position, so everything is
            // decrypted and inflated from the start. skip then discards offset decompressed bytes,
            // and dotrim stays false.
            if (useGZIP) 
        	{
                LOGGER.log(Level.FINE, "::::FileEncryptAgent:::With Offset:::DecryptInputStream Request::::{0}", new Object[]{fileId});
                InputStream inputstream = getDecryptInputStream(fileId, in, useGZIP,  refreshToken);
                // InputStream.skip may return a count below offset; the result is not checked
                // here.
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
                JSONObject keyFetchType = new JSONObject();
                if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))) 
                {
                    byte[] ivBytes = new byte[12];
                    returnStream.read(ivBytes, 0, 12);
                   
                    String prefixedId = getFileId(returnStream);//returning FileId from input stream
                  
                    if(!fileId.equals(prefixedId))// checking for both Ids are equal.
                    {
                        LOGGER.log(Level.SEVERE, "::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received with Offset::::{0}:::But the prefixed FileId:::{1}", new Object[]{fileId, prefixedId});
                        EARCustomLog.log("EARAgent:::Given Id doesnot match with the Prefixed Id:::"+ prefixedId+ ":::With Offset:::FileId:::" +fileId, fileId, AgentConfiguration.getZaaid(refreshToken), -1, null);
                        throw new EARException("E012_3");
                    }              	                  	
                    // Converting the 12-byte IV to a CTR IV lets a CTR cipher start at offset.
                    // Starting a GCM cipher mid-stream would need it to process everything from
                    // the beginning.
                    ivBytes = GCMUtil.covertToCTRIv(ivBytes); // CTR based cipher
                    LOGGER.log(Level.INFO, "::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received with Offset::::{0}", new Object[]{fileId});                
                    // offset goes to generateCipher so the keystream starts at the same position
                    // that the skip below moves the ciphertext to.
                    cipher = CipherHandler.generateCipher(fileId, 0, refreshToken, ivBytes, offset, "AES/CTR/NoPadding", keyFetchType);
                    doTrim = true;
                }
                else 
                {
                    LOGGER.log(Level.INFO, "::::FileEncryptAgent:::DecryptInputStream request has been received with Offset::::{0}", new Object[]{fileId});
                    // Headerless CTR data gets a null IV; offset still positions the cipher.
                    cipher = CipherHandler.generateCipher(fileId, 0, refreshToken, null, offset, "AES/CTR/NoPadding", keyFetchType);
                   
                    if (ivPrefixLen < 8 && ivPrefixLen > 0) 
                    {
                        int newLen = 8 - ivPrefixLen;
                        ivPrefix = Arrays.copyOf(ivPrefix, 8 - newLen);
                        LOGGER.log(Level.FINE, "::::FileEncryptAgent:::IV prefix new array size::::{0}", new Object[]{ivPrefix.length});
                    }
                    if (ivPrefixLen != -1) 
                    {
                        returnStream.unread(ivPrefix);
                    } 
                    else 
                    {
                        LOGGER.log(Level.FINE, "::::FileEncryptAgent:::DecryptInputStream request has been received is empty::::{0}", new Object[]{fileId});
                    }
                }
                
                // The skip runs on raw ciphertext after the header has been consumed or pushed
                // back, so offset counts from the first payload byte. Example: offset 100 drops
                // 100 ciphertext bytes, and the cipher, built for offset 100, decrypts byte 100
                // next.
                SkipInputStream skipstream = new SkipInputStream(returnStream); 
                
                skipstream.skip(offset);
                LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning InputStream with Offset::::(Only Decryption):::{0}", new Object[]{fileId});
                // The CipherInputStream reads from skipstream, so decryption begins exactly where
                // the skip stopped.
                returnJson.put("inputstream", new CipherInputStream(skipstream, cipher));
                returnJson.put("dotrim", doTrim);
                return returnJson;           	
            }  
        } 
        else 
        {      	
        	// Standalone branch: the same steps with token-free cipher overloads.
        	JSONObject returnJson = new JSONObject();
            boolean doTrim = false;

            if (useGZIP) 
        	{
                LOGGER.log(Level.INFO, "KMSAgent::::FileEncryptAgent:::With Offset:::DecryptInputStream Request::::{0}", new Object[]{fileId});
                // A null token is passed on purpose: in standalone mode the four-argument method
                // never checks it.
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
                if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))) 
                {
                    byte[] ivBytes = new byte[12];
                    returnStream.read(ivBytes, 0, 12);
                    String prefixedId = getFileId(returnStream);
                    if(!fileId.equals(prefixedId))// checking for both inputs are equal.
                    {
                        LOGGER.log(Level.SEVERE, "KMSAgent::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received with Offset::::{0}:::But the prefixed FileId:::{1}", new Object[]{fileId, prefixedId});
                        throw new EARException("E012_3");
                    }
                    // Same GCM-to-CTR switch as the non-standalone branch, so dotrim is true here
                    // too.
                    ivBytes = GCMUtil.covertToCTRIv(ivBytes); // CTR based cipher
                    LOGGER.log(Level.INFO, "KMSAgent::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received with Offset::::{0}", new Object[]{fileId});
                    cipher = CipherHandler.generateCipher(fileId, 0,  ivBytes, offset, "AES/CTR/NoPadding");
                    doTrim = true;
                } 
                else 
                {
                    LOGGER.log(Level.INFO, "KMSAgent::::FileEncryptAgent:::DecryptInputStream request has been received with Offset::::{0}", new Object[]{fileId});
                    cipher = CipherHandler.generateCipher(fileId, 0, null, offset, "AES/CTR/NoPadding");
                    if (ivPrefixLen < 8 && ivPrefixLen > 0) {
                        int newLen = 8 - ivPrefixLen;
                        ivPrefix = Arrays.copyOf(ivPrefix, 8 - newLen);
                        LOGGER.log(Level.FINE, "::::FileEncryptAgent:::IV prefix new array size::::{0}", new Object[]{ivPrefix.length});
                    }
                    if (ivPrefixLen != -1) 
                    {
                        returnStream.unread(ivPrefix);
                    } 
                    else 
                    {
                        LOGGER.log(Level.FINE, "::::FileEncryptAgent:::DecryptInputStream request has been received is empty::::{0}", new Object[]{fileId});
                    }
                }
                
                // Same rule as the other branch: offset counts ciphertext bytes after the header.
                SkipInputStream skipstream = new SkipInputStream(returnStream);      
                skipstream.skip(offset);
                LOGGER.log(Level.FINE, "KMSAgent::::FileEncryptAgent:::Returning InputStream with Offset::::(Only Decryption):::{0}", new Object[]{fileId});
                returnJson.put("inputstream", new CipherInputStream(skipstream, cipher));
                returnJson.put("dotrim", doTrim);
                return returnJson;
            }              	  
        }          
    }

    /**
     * Org-id decrypt, refused in standalone mode with E010_13. It accepts three layouts: IV_PREFIX
     * with a 16-byte IV read as CTR; the GCM marker with an org-id header; and headerless CTR
     * data.
     */
    public InputStream getDecryptInputStream(long orgId, InputStream in, boolean useGZIP, String refreshToken) throws IOException, EARException 
    {
    	if (!AgentConfiguration.isStandAloneMode()) 
    	{
    		if(refreshToken == null)
    		{
    			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
    			throw new EARException("E000");
    		}
    				
    		Cipher cipher = null;
    		byte[] ivPrefix = new byte[8];
    		PushbackInputStream returnStream = new PushbackInputStream(in, 8);
    		int ivPrefixLen = returnStream.read(ivPrefix, 0, 8);
    		JSONObject keyFetchType = new JSONObject();
    		if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.IV_PREFIX))) 
    		{
    			// This layout stores no id, so no id check is possible; the 16 bytes go straight
    			// to generateCipher as a CTR IV.
    			byte[] ivBytes = new byte[16];
    			returnStream.read(ivBytes, 0, 16);
    			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::UniqueIV DecryptInputStream request has been received::::OrgId:::{0}", new Object[]{orgId});        
    			cipher = CipherHandler.generateCipher(orgId, 0, refreshToken, ivBytes, "AES/CTR/NoPadding", keyFetchType);
    		}
    		else if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))) 
    		{
    			byte[] ivBytes = new byte[12];
    			returnStream.read(ivBytes, 0, 12);
    			// Reads the 8-byte big-endian id written by getEncryptOutputStream(long orgId,
    			// ...), leaving the stream at the ciphertext.
    			long prefixedId = getOrgId(returnStream);

    			// A numeric comparison; a mismatch is logged through EARCustomLog and throws
    			// E012_3.
    			if(orgId != prefixedId)// checking for both Ids are equal.
    			{
    				LOGGER.log(Level.SEVERE, "::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received::::OrgId:::{0}:::But the prefixed OrgId:::{1}", new Object[]{orgId, prefixedId});
    				EARCustomLog.log("EARAgent:::Given Id doesnot match with the Prefixed Id:::"+ prefixedId+ ":::OrgId:::" +orgId, Long.toString(orgId), AgentConfiguration.getZaaid(refreshToken), -1, null);
    				throw new EARException("E012_3");
    			}
    			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received::::OrgId:::{0}", new Object[]{orgId});
    			cipher = CipherHandler.generateCipher(orgId, 0, refreshToken, ivBytes, "AES/GCM/NoPaddingBC", keyFetchType);       	
    		}
    		else 
    		{
    			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::DecryptInputStream request has been received::::OrgId:::{0}", new Object[]{orgId});	
    			cipher = CipherHandler.generateCipher(orgId, 0, refreshToken, "AES/CTR/NoPadding", keyFetchType);
				
    			// Trims to the number of bytes actually read, as in the file-id variants.
    			if (ivPrefixLen < 8 && ivPrefixLen > 0) 
    			{
    				int newLen = 8 - ivPrefixLen;
    				ivPrefix = Arrays.copyOf(ivPrefix, 8 - newLen);
    				LOGGER.log(Level.FINE, "::::FileEncryptAgent:::IV prefix new array size::::{0}", new Object[]{ivPrefix.length});
    			}
    			if (ivPrefixLen != -1) 
    			{
    				// push back the bytes read while checking the prefix
    				returnStream.unread(ivPrefix);
    			} 
    			else 
    			{
    				LOGGER.log(Level.FINE, "::::FileEncryptAgent:::DecryptInputStream request has been received is empty::::{0}", new Object[]{orgId});
    			}
    		}

    		// Decrypt, then inflate, matching the compress-then-encrypt order of the writer.
    		if (useGZIP) 
    		{
    			LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning GZIPInputStream::::(Decryption and Decompression):::{0}", new Object[]{orgId});
    			return new GZIPInputStream(new CipherInputStream(returnStream, cipher));
    		} 
    		else 
    		{
    			LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning InputStream::::(Only Decryption):::{0}", new Object[]{orgId});
    			return new CipherInputStream(returnStream, cipher);
    		}  
    	} 
    	else 
    	{
    		LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
    		throw new EARException("E010_13");
    	}
    }

    /**
     * Org-id version of the offset decrypt, refused in standalone mode. The IV_PREFIX layout is
     * already CTR, so it passes its IV and offset unchanged and keeps dotrim false. Only the GCM
     * layout is converted to CTR and sets dotrim.
     */
    public JSONObject getDecryptInputStream(long orgId, InputStream in, boolean useGZIP, long offset, String refreshToken) throws IOException, EARException, JSONException 
    {
        if (!AgentConfiguration.isStandAloneMode()) 
        {
        	if(refreshToken == null)
        	{
        		LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
                throw new EARException("E000");
        	}

        	JSONObject returnJson = new JSONObject();
            boolean doTrim = false;

            if (useGZIP) 
            {
                LOGGER.log(Level.INFO, "::::FileEncryptAgent:::With Offset:::DecryptInputStream Request::::OrgId:::{0}", new Object[]{orgId});
                // The GZIP path reuses the full decrypt and skips decompressed bytes, so offset
                // here counts plaintext bytes, not ciphertext.
                InputStream inputstream = getDecryptInputStream(orgId, in, useGZIP, refreshToken);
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

                JSONObject keyFetchType = new JSONObject();

                if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.IV_PREFIX))) 
                {
                    byte[] ivBytes = new byte[16];
                    returnStream.read(ivBytes, 0, 16);
                    LOGGER.log(Level.INFO, "::::FileEncryptAgent:::UniqueIV DecryptInputStream request has been received with Offset::::OrgId:::{0}", new Object[]{orgId});
                    // The 16-byte IV is used as stored, together with offset, so nothing needs
                    // trimming.
                    cipher = CipherHandler.generateCipher(orgId, 0, refreshToken, ivBytes, offset, "AES/CTR/NoPadding", keyFetchType);
                }
                else if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))) 
                {
                    byte[] ivBytes = new byte[12];
                    returnStream.read(ivBytes, 0, 12);
                    long prefixedId = getOrgId(returnStream);
                
                    if(orgId != prefixedId)// checking for both inputs are equal.
                    {
                        LOGGER.log(Level.SEVERE, "::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received with Offset::::OrgId:::{0}:::But the prefixed OrgId:::{1}", new Object[]{orgId, prefixedId});
                        EARCustomLog.log("EARAgent:::Given Id doesnot match with the Prefixed Id:::"+ prefixedId+ ":::With Offset:::OrgId:::" +orgId, Long.toString(orgId), AgentConfiguration.getZaaid(refreshToken), -1, null);
                        throw new EARException("E012_3");
                    }
                    // Converts the GCM IV so a CTR cipher can start at offset. This is the only
                    // branch in the method that sets dotrim to true.
                    ivBytes = GCMUtil.covertToCTRIv(ivBytes); // CTR based cipher
                    LOGGER.log(Level.INFO, "::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received with Offset::::OrgId:::{0}", new Object[]{orgId});
                    cipher = CipherHandler.generateCipher(orgId, 0, refreshToken, ivBytes, offset, "AES/CTR/NoPadding", keyFetchType);
                    doTrim = true;
                } 
                else 
                {
                    LOGGER.log(Level.INFO, "::::FileEncryptAgent:::DecryptInputStream request has been received with Offset::::OrgId:::{0}", new Object[]{orgId});
                    cipher = CipherHandler.generateCipher(orgId, 0, refreshToken, null, offset, "AES/CTR/NoPadding", keyFetchType);                 
                    if (ivPrefixLen < 8 && ivPrefixLen > 0) {
                        int newLen = 8 - ivPrefixLen;
                        ivPrefix = Arrays.copyOf(ivPrefix, 8 - newLen);
                        LOGGER.log(Level.FINE, "::::FileEncryptAgent:::IV prefix new array size::::{0}", new Object[]{ivPrefix.length});
                    }
                    if (ivPrefixLen != -1) 
                    {
                        // push back the bytes read while checking the prefix
                        returnStream.unread(ivPrefix);
                    } 
                    else 
                    {
                        LOGGER.log(Level.FINE, "::::FileEncryptAgent:::DecryptInputStream request has been received is empty::::{0}", new Object[]{orgId});
                    }
                }
                
                // offset counts ciphertext bytes after whichever header was consumed; for
                // headerless data it counts from the pushed-back first byte.
                SkipInputStream skipstream = new SkipInputStream(returnStream);    
                skipstream.skip(offset);
                LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning InputStream with Offset::::(Only Decryption):::{0}", new Object[]{orgId});
                returnJson.put("inputstream", new CipherInputStream(skipstream, cipher));
                returnJson.put("dotrim", doTrim);
                return returnJson;
            }               	
        } 
        else 
        {
            LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
            throw new EARException("E010_13");
        }
    }

	/**
	 * Parses only the header and reports the IV and the header length as "iv" and "seekbytes", so
	 * the caller can open the ciphertext at its own position and call the seven-argument decrypt.
	 * The stream is consumed, with no pushback. A missing marker throws E012_1, and a GCM header
	 * for another org id throws E012_3.
	 */
	public JSONObject getIVBytes(long orgId, InputStream in) throws IOException, EARException 
	{
		byte[] ivPrefix = new byte[8];
		// A plain read that may stop short; the marker comparison then decides the case.
		in.read(ivPrefix, 0, 8);
		JSONObject returnJson = new JSONObject();
		if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.IV_PREFIX))) 
		{
			byte[] ivBytes = new byte[16];
			in.read(ivBytes, 0, 16);
			returnJson.put("iv", ivBytes);
			// 24 = the 8-byte marker plus the 16-byte IV.
			returnJson.put("seekbytes", 24);
			return returnJson;
		}
		else if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))) 
		{
			byte[] ivBytes = new byte[12];
			in.read(ivBytes, 0, 12);
			// getOrgId consumes the length and id bytes.
			long prefixedId = getOrgId(in);
			if(orgId == prefixedId)//checking prefixedId against the given orgId
			{
				byte[] orgIdBytes = ByteBuffer.allocate(8).putLong(orgId).array();
				returnJson.put("iv", ivBytes);
				// 22 + 8 = 30: the marker, the IV, the two-byte length and the 8-byte id. This
				// matches what getEncryptOutputStream(long orgId, ...) writes.
				returnJson.put("seekbytes", 22+orgIdBytes.length);
				return returnJson;
			}
			else
			{
				LOGGER.log(Level.SEVERE, ":::::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received with Offset::::OrgId:::{0}:::But the prefixed FileId:::{1}", new Object[]{orgId, prefixedId});
				throw new EARException("E012_3");
			}	
		}
		LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::No IVBytes Prefixed to the given File:::");
		throw new EARException("E012_1");
	}
	/**
	 * Decrypts from a given IV without reading any header. The cipher's keystream starts at offset
	 * and nothing here skips, so in must already be positioned at that ciphertext byte. For
	 * example, a caller can seek to getIVBytes' seekbytes plus offset. Refused in standalone mode
	 * with E010_13, and for compressed data with E012_2.
	 */
	public JSONObject getDecryptInputStream(long orgId, InputStream in, byte[] ivBytes, boolean useGZIP, boolean isDFSCompressed, long offset, String refreshToken) throws IOException, EARException, JSONException 
	{
		if (!AgentConfiguration.isStandAloneMode()) 
		{

			if (refreshToken == null) 
			{
				LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
				throw new EARException("E000");
			}

			JSONObject returnJson = new JSONObject();
			JSONObject keyFetchType = new JSONObject();
			boolean doTrim = false;

			// Plaintext offsets cannot be mapped into compressed data, and this method has no
			// decompress-and-skip fallback.
			if (isDFSCompressed || useGZIP) 
			{
				LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::This API is NOT supported for Compressed File:::");
				throw new EARException("E012_2");
			} 
			else 
			{
				Cipher cipher = null;
				byte[] ctrIvBytes = new byte[16];

				// A 12-byte IV means the data was written in GCM layout, so it is converted to CTR
				// and dotrim is set. Any other length, such as the 16 bytes from IV_PREFIX, is
				// used as stored.
				if (ivBytes.length == 12) 
				{
					LOGGER.log(Level.INFO, "::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received with Offset::::OrgId:::{0}", new Object[] { orgId });
					ctrIvBytes = GCMUtil.covertToCTRIv(ivBytes);
					doTrim = true;

				} 
				else 
				{
					LOGGER.log(Level.INFO, "::::FileEncryptAgent:::UniqueIV DecryptInputStream request has been received with Offset::::OrgId:::{0}", new Object[] { orgId });
					ctrIvBytes = ivBytes;
				}

				// The same CTR cipher call serves both IV kinds; only the IV bytes and the flag
				// differ.
				cipher = CipherHandler.generateCipher(orgId, 0, refreshToken, ctrIvBytes, offset, "AES/CTR/NoPadding", keyFetchType);
				LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning InputStream with Offset::::(Only Decryption):::{0}", new Object[] { orgId });
				returnJson.put("inputstream", new CipherInputStream(in, cipher));
				returnJson.put("dotrim", doTrim);
				return returnJson;
			}
		}
    	else 
    	{
            LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
            throw new EARException("E010_13");
        }
    }

    /**
     * File-id and org-id decrypt, refused in standalone mode. The header holds only the file id,
     * so that is what gets checked. orgId goes only to generateCipher and must equal the one used
     * when encrypting.
     */
    public InputStream getDecryptInputStream(String fileId, String orgId, InputStream in, boolean useGZIP, String refreshToken) throws IOException, EARException 
    {    	
        if (!AgentConfiguration.isStandAloneMode()) 
    	{
        	if(refreshToken == null)
        	{
        		LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
                throw new EARException("E000");
        	}

            Cipher cipher = null;
            byte[] ivPrefix = new byte[8];
            PushbackInputStream returnStream = new PushbackInputStream(in, 8);
            int ivPrefixLen = returnStream.read(ivPrefix, 0, 8);
            JSONObject keyFetchType = new JSONObject();
            if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))) 
            {
                byte[] ivBytes = new byte[12];
                returnStream.read(ivBytes, 0, 12);              
                String prefixedId = getFileId(returnStream);// returning FileId from input stream

                if(!fileId.equals(prefixedId))
                {
                    LOGGER.log(Level.SEVERE, "::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received::::FileId:::{0}:::OrgId:::{1}:::But the prefixed FileId:::{2}", new Object[]{fileId, orgId, prefixedId});
                    EARCustomLog.log("EARAgent:::KMSModule:::Given Id doesnot match with the Prefixed Id:::"+ prefixedId+ ":::FileId:::" +fileId+ ":::OrgId:::"+orgId, fileId, AgentConfiguration.getZaaid(refreshToken), -1, null);
                    throw new EARException("E012_3");
                }
                     
                LOGGER.log(Level.INFO, "::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received::::FileId:::{0}:::OrgId:::{1}", new Object[]{fileId, orgId});
                // Both ids reach the key lookup, as in the matching encrypt overload.
                cipher = CipherHandler.generateCipher(fileId, orgId, 0, refreshToken, ivBytes, "AES/GCM/NoPaddingBC", keyFetchType);
            } 
            else 
            {
                LOGGER.log(Level.INFO, "::::FileEncryptAgent:::DecryptInputStream request has been received::::FileId:::{0}:::OrgId:::{1}", new Object[]{fileId, orgId});
                // Headerless data gets a null IV; the probed bytes are pushed back below.
                cipher = CipherHandler.generateCipher(fileId, orgId, 0, refreshToken, null, "AES/CTR/NoPadding", keyFetchType);
              
                if (ivPrefixLen < 8 && ivPrefixLen > 0) 
                {
                    int newLen = 8 - ivPrefixLen;
                    ivPrefix = Arrays.copyOf(ivPrefix, 8 - newLen);
                    LOGGER.log(Level.FINE, "::::FileEncryptAgent:::IV prefix new array size::::{0}", new Object[]{ivPrefix.length});
                }
                if (ivPrefixLen != -1) 
                {
                    // push back the bytes read while checking the prefix
                    returnStream.unread(ivPrefix);
                } 
                else 
                {
                    LOGGER.log(Level.FINE, "::::FileEncryptAgent:::DecryptInputStream request has been received is empty::::{0}", new Object[]{fileId});
                }
            }

            if (useGZIP) 
            {
            	LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning GZIPInputStream::::(Decryption and Decompression):::FileId:::{0}:::OrgId:::{1}", new Object[]{fileId, orgId});
                return new GZIPInputStream(new CipherInputStream(returnStream, cipher));
            } 
            else 
            {
            	LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning InputStream::::(Only Decryption):::FileId:::{0}:::OrgId:::{1}", new Object[]{fileId, orgId});
                return new CipherInputStream(returnStream, cipher);
            }
        } 
        else 
        {
            LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
            throw new EARException("E010_13");
        }
    }

    /**
     * Offset form of the file-id and org-id decrypt. The rules are the same as the single-id
     * offset method: GZIP skips plaintext, while the non-GZIP path skips ciphertext and positions
     * a CTR cipher at offset.
     */
    public JSONObject getDecryptInputStream(String fileId, String orgId, InputStream in, boolean useGZIP, long offset, String refreshToken) throws IOException, EARException, JSONException 
    {
        if (!AgentConfiguration.isStandAloneMode()) 
        {
        	if(refreshToken == null)
        	{
        		LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
                throw new EARException("E000");
        	}
        	
        	JSONObject returnJson = new JSONObject();
            boolean doTrim = false;

            if (useGZIP) 
        	{
            	LOGGER.log(Level.INFO, "::::FileEncryptAgent:::With Offset:::DecryptInputStream Request::::FileId:::{0}:::OrgId:::{1}", new Object[]{fileId, orgId});
                // The plaintext skip on the GZIP path means every byte before offset is still
                // decrypted and inflated.
                InputStream inputstream = getDecryptInputStream(fileId, orgId, in, useGZIP, refreshToken);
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
		        JSONObject keyFetchType = new JSONObject();
		        
		        if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))) 
		        {
		            byte[] ivBytes = new byte[12];
		            returnStream.read(ivBytes, 0, 12);
		            String prefixedId = getFileId(returnStream);
		
		            if(!fileId.equals(prefixedId))// checking for both Ids are equal.
		            {
		            	LOGGER.log(Level.SEVERE, "::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received with Offset::::FileId:::{0}:::OrgId:::{1}:::But the prefixed FileId:::{2}", new Object[]{fileId, orgId, prefixedId});
                        EARCustomLog.log("EARAgent:::KMSModule:::Given Id doesnot match with the Prefixed Id:::"+ prefixedId+ ":::With Offset:::FileId:::" +fileId+ ":::OrgId:::"+orgId, fileId, AgentConfiguration.getZaaid(refreshToken), -1, null);
		                throw new EARException("E012_3");
		            }              	                  	
		            // The GCM IV becomes a CTR IV so decryption can begin at offset; dotrim
		            // records this for the caller.
		            ivBytes = GCMUtil.covertToCTRIv(ivBytes); // CTR based cipher
		            
		            LOGGER.log(Level.INFO, "::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received with Offset::::FileId:::{0}:::OrgId:::{1}", new Object[]{fileId, orgId});                
		            cipher = CipherHandler.generateCipher(fileId, orgId, 0, refreshToken, ivBytes, offset, "AES/CTR/NoPadding", keyFetchType);
		            doTrim = true;
		        }
		        else 
		        {
		            LOGGER.log(Level.INFO, "::::FileEncryptAgent:::DecryptInputStream request has been received with Offset::::FileId:::{0}:::OrgId:::{1}", new Object[]{fileId, orgId});
		            cipher = CipherHandler.generateCipher(fileId, orgId, 0, refreshToken, null, offset, "AES/CTR/NoPadding", keyFetchType);
		            
		            if (ivPrefixLen < 8 && ivPrefixLen > 0) 
		            {
		                int newLen = 8 - ivPrefixLen;
		                ivPrefix = Arrays.copyOf(ivPrefix, 8 - newLen);
		                LOGGER.log(Level.FINE, "::::FileEncryptAgent:::IV prefix new array size::::{0}", new Object[]{ivPrefix.length});
		            }
		            if (ivPrefixLen != -1) 
		            {
		                // push back the bytes read while checking the prefix
		                returnStream.unread(ivPrefix);
		            } 
		            else 
		            {
		                LOGGER.log(Level.FINE, "::::FileEncryptAgent:::DecryptInputStream request has been received is empty::::{0}", new Object[]{fileId});
		            }
		        }
		        
		        // offset counts payload bytes after the header, or from the first byte when there
		        // is no header.
		        SkipInputStream skipstream = new SkipInputStream(returnStream);
		        skipstream.skip(offset);
		        
		        LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning InputStream with Offset::::(Only Decryption):::FileId:::{0}:::OrgId:::{1}", new Object[]{fileId, orgId});
		        returnJson.put("inputstream", new CipherInputStream(skipstream, cipher));
		        returnJson.put("dotrim", doTrim);
		        return returnJson;
            }
        } 
        else 
        {
            LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
            throw new EARException("E010_13");
        }
    }

    /**
     * Scope-id counterpart of the file-id and org-id decrypt. The header check compares file ids
     * only, and scopeId goes only to generateCipher.
     */
    public InputStream getDecryptInputStream(String fileId, long scopeId, InputStream in, boolean useGZIP, String refreshToken) throws IOException, EARException 
    {  	
        if (!AgentConfiguration.isStandAloneMode()) 
    	{
        	if(refreshToken == null)
        	{
        		LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
                throw new EARException("E000");
        	}

			Cipher cipher = null;
			byte[] ivPrefix = new byte[8];
			PushbackInputStream returnStream = new PushbackInputStream(in, 8);
			int ivPrefixLen = returnStream.read(ivPrefix, 0, 8);
			JSONObject keyFetchType = new JSONObject();
			if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))) 
			{
				byte[] ivBytes = new byte[12];
				returnStream.read(ivBytes, 0, 12);
				String prefixedId = getFileId(returnStream);

				if (!fileId.equals(prefixedId))// checking for both Ids are equal.
				{
					// The log labels scopeId as OrgId; the value itself goes only to the cipher
					// call.
					LOGGER.log(Level.SEVERE, "::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received::::FileId:::{0}:::OrgId:::{1}:::But the prefixed FileId:::{2}", new Object[] { fileId, scopeId, prefixedId });
					EARCustomLog.log("EARAgent:::KMSModule:::Given Id doesnot match with the Prefixed Id:::" + prefixedId + ":::FileId:::" + fileId + ":::OrgId:::" + scopeId, fileId, AgentConfiguration.getZaaid(refreshToken), -1, null);
					throw new EARException("E012_3");
				}

				LOGGER.log(Level.INFO, "::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received::::FileId:::{0}:::OrgId:::{1}", new Object[] { fileId, scopeId });
				cipher = CipherHandler.generateCipher(fileId, scopeId, 0, refreshToken, ivBytes, "AES/GCM/NoPaddingBC", keyFetchType);
			} 
			else 
			{
				LOGGER.log(Level.INFO, "::::FileEncryptAgent:::DecryptInputStream request has been received::::FileId:::{0}:::OrgId:::{1}", new Object[] { fileId, scopeId });
				cipher = CipherHandler.generateCipher(fileId, scopeId, 0, refreshToken, null, "AES/CTR/NoPadding", keyFetchType);

				if (ivPrefixLen < 8 && ivPrefixLen > 0) 
				{
					int newLen = 8 - ivPrefixLen;
					ivPrefix = Arrays.copyOf(ivPrefix, 8 - newLen);
					LOGGER.log(Level.FINE, "::::FileEncryptAgent:::IV prefix new array size::::{0}", new Object[] { ivPrefix.length });
				}
				if (ivPrefixLen != -1)
				// push back the bytes read while checking the prefix
				{
					returnStream.unread(ivPrefix);
				} 
				else 
				{
					LOGGER.log(Level.FINE, "::::FileEncryptAgent:::DecryptInputStream request has been received is empty::::{0}", new Object[] { fileId });
				}
			}

			if (useGZIP) 
			{
				LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning GZIPInputStream::::(Decryption and Decompression):::FileId:::{0}:::OrgId:::{1}", new Object[]{fileId, scopeId});
				return new GZIPInputStream(new CipherInputStream(returnStream, cipher));
			} 
			else 
			{
				LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning InputStream::::(Only Decryption):::FileId:::{0}:::OrgId:::{1}", new Object[]{fileId, scopeId});
				return new CipherInputStream(returnStream, cipher);
			}
    	}
    	else 
        {
            LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
            throw new EARException("E010_13");
        }
    }
    /**
     * Offset form of the scope-id decrypt, following the same GZIP and non-GZIP rules as the other
     * offset methods.
     */
    public JSONObject getDecryptInputStream(String fileId, long scopeId, InputStream in, boolean useGZIP, long offset, String refreshToken) throws IOException, EARException, JSONException 
    {
        if (!AgentConfiguration.isStandAloneMode()) 
        {
        	if(refreshToken == null)
        	{
        		LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
                throw new EARException("E000");
        	}
        	
        	JSONObject returnJson = new JSONObject();
            boolean doTrim = false;

            if (useGZIP) 
        	{
            	LOGGER.log(Level.INFO, "::::FileEncryptAgent:::With Offset:::DecryptInputStream Request::::FileId:::{0}:::OrgId:::{1}", new Object[]{fileId, scopeId});
                // GZIP path: the full decrypt-and-inflate stream, followed by a plaintext skip.
                InputStream inputstream = getDecryptInputStream(fileId, scopeId, in, useGZIP, refreshToken);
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
		        JSONObject keyFetchType = new JSONObject();
		        
		        if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))) 
		        {
		            byte[] ivBytes = new byte[12];
		            returnStream.read(ivBytes, 0, 12);
		            String prefixedId = getFileId(returnStream);
		
		            if(!fileId.equals(prefixedId))// checking for both Ids are equal.
		            {
		            	LOGGER.log(Level.SEVERE, "::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received with Offset::::FileId:::{0}:::OrgId:::{1}:::But the prefixed FileId:::{2}", new Object[]{fileId, scopeId, prefixedId});
                        EARCustomLog.log("EARAgent:::KMSModule:::Given Id doesnot match with the Prefixed Id:::"+ prefixedId+ ":::With Offset:::FileId:::" +fileId+ ":::OrgId:::"+scopeId, fileId, AgentConfiguration.getZaaid(refreshToken), -1, null);
		                throw new EARException("E012_3");
		            }              	                  	
		            // The GCM-to-CTR switch lets reading start at offset and sets dotrim.
		            ivBytes = GCMUtil.covertToCTRIv(ivBytes); // CTR based cipher
		            LOGGER.log(Level.INFO, "::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received with Offset::::FileId:::{0}:::OrgId:::{1}", new Object[]{fileId, scopeId});                
		            cipher = CipherHandler.generateCipher(fileId, scopeId, 0, refreshToken, ivBytes, offset, "AES/CTR/NoPadding", keyFetchType);
		            doTrim = true;
		        }
		        else 
		        {
		            LOGGER.log(Level.INFO, "::::FileEncryptAgent:::DecryptInputStream request has been received with Offset::::FileId:::{0}:::OrgId:::{1}", new Object[]{fileId, scopeId});
		            cipher = CipherHandler.generateCipher(fileId, scopeId, 0, refreshToken, null, offset, "AES/CTR/NoPadding", keyFetchType);
		            
		            if (ivPrefixLen < 8 && ivPrefixLen > 0) 
		            {
		                int newLen = 8 - ivPrefixLen;
		                ivPrefix = Arrays.copyOf(ivPrefix, 8 - newLen);
		                LOGGER.log(Level.FINE, "::::FileEncryptAgent:::IV prefix new array size::::{0}", new Object[]{ivPrefix.length});
		            }
		            if (ivPrefixLen != -1) 
		            {
		                // push back the bytes read while checking the prefix
		                returnStream.unread(ivPrefix);
		            } 
		            else 
		            {
		                LOGGER.log(Level.FINE, "::::FileEncryptAgent:::DecryptInputStream request has been received is empty::::{0}", new Object[]{fileId});
		            }
		        }
		        
		        // Ciphertext-level skip that lines up with the offset passed to generateCipher.
		        SkipInputStream skipstream = new SkipInputStream(returnStream);
		        skipstream.skip(offset);
		        
		        LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning InputStream with Offset::::(Only Decryption):::FileId:::{0}:::OrgId:::{1}", new Object[]{fileId, scopeId});
		        returnJson.put("inputstream", new CipherInputStream(skipstream, cipher));
		        returnJson.put("dotrim", doTrim);
		        return returnJson;
            }
        } 
        else 
        {
            LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
            throw new EARException("E010_13");
        }
    }
       
    /**
     * File-id decrypt where useRedis chooses the second argument to generateCipher: 0 when true, 2
     * when false. That value is the only difference between the two branches. Refused in
     * standalone mode.
     */
    public InputStream getDecryptInputStream(String fileId, InputStream in, boolean useGZIP, String refreshToken, boolean useRedis) throws IOException, EARException 
    {
        if (!AgentConfiguration.isStandAloneMode()) 
        {
        	if(refreshToken == null)
        	{
        		LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
                throw new EARException("E000");
        	}

            Cipher cipher = null;
            byte[] ivPrefix = new byte[8];
            PushbackInputStream returnStream = new PushbackInputStream(in, 8);
            int ivPrefixLen = returnStream.read(ivPrefix, 0, 8);
            JSONObject keyFetchType = new JSONObject();
            if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))) 
            {
                byte[] ivBytes = new byte[12];
                returnStream.read(ivBytes, 0, 12);
                String prefixedId = getFileId(returnStream);

                if(!fileId.equals(prefixedId))// checking for both Ids are equal.
                {
                    LOGGER.log(Level.SEVERE, "::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received::::{0}:::But the prefixed FileId:::{1}", new Object[]{fileId, prefixedId});
                    EARCustomLog.log("EARAgent:::Given Id doesnot match with the Prefixed Id:::"+ prefixedId+ ":::FileId:::" +fileId, fileId, AgentConfiguration.getZaaid(refreshToken), -1, null);
                    throw new EARException("E012_3");
                }
                LOGGER.log(Level.FINE, "::::FileEncryptAgent:::GCM UniqueIV DecryptInputStream request has been received::::{0}", new Object[]{fileId});
                if (useRedis) 
                {
                    cipher = CipherHandler.generateCipher(fileId, 0, refreshToken, ivBytes, "AES/GCM/NoPaddingBC", keyFetchType);
                } 
                else 
                {
                    cipher = CipherHandler.generateCipher(fileId, 2, refreshToken, ivBytes, "AES/GCM/NoPaddingBC", keyFetchType);
                }
            } 
            else 
            {
                LOGGER.log(Level.FINE, "::::FileEncryptAgent:::DecryptInputStream request has been received::::{0}", new Object[]{fileId});
                if (useRedis) 
                {
                    cipher = CipherHandler.generateCipher(fileId, 0, refreshToken, "AES/CTR/NoPadding", keyFetchType);
                } 
                else 
                {
                    cipher = CipherHandler.generateCipher(fileId, 2, refreshToken, "AES/CTR/NoPadding", keyFetchType);
                }
                // Pushing back (ivPrefix, 0, ivPrefixLen) returns only the bytes read. This is the
                // same effect the other methods get by trimming with copyOf, and it also covers
                // -1, since nothing is pushed back then.
                if (ivPrefixLen > 0) 
                {
                    returnStream.unread(ivPrefix, 0, ivPrefixLen);
                }
            }

            if (useGZIP) 
            {
                LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning GZIPInputStream::::(Decryption and Decompression):::{0}", new Object[]{fileId});
                return new GZIPInputStream(new CipherInputStream(returnStream, cipher));
            } 
            else 
            {
                LOGGER.log(Level.FINE, "::::FileEncryptAgent:::Returning InputStream::::(Only Decryption):::{0}", new Object[]{fileId});
                return new CipherInputStream(returnStream, cipher);
            }
        } 
        else 
        {
            LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
            throw new EARException("E010_13");
        }
    }

	/**
	 * Encrypts with a caller-supplied Base64 key instead of a looked-up one, outside standalone
	 * mode only. The header is just the GCM marker and IV, 20 bytes with no id, so the key-based
	 * decrypt methods read no id. A key that does not decode to 32 bytes throws E011_1.
	 */
	public OutputStream getEncryptOutputStream(String encryptionKey, OutputStream out, boolean useGZIP) throws IOException, EARException 
	{
		if (!AgentConfiguration.isStandAloneMode()) 
		{
			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::CSK:::GCM EncryptOutputStream request has been received::::");
			Cipher cipher = null;
			byte[] ivBytes = RandomGenerator.getAESGCMIV();
			// Base64.getDecoder().decode throws IllegalArgumentException for input that is not
			// valid Base64, before the length check runs.
			byte[] keyBytes = Base64.getDecoder().decode(encryptionKey);

			// 32 bytes is the AES-256 key size. Example: a 44-character padded Base64 string
			// decodes to 32 bytes.
			if(keyBytes.length == 32) 
			{
				out.write(AgentConstants.GCM_PREFIX);
				out.write(ivBytes);
				// No refresh token is involved; the cipher is built directly from the key bytes
				// and the new IV.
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
		else 
		{
			LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
			throw new EARException("E010_13");
		}
	}

	/**
	 * Decrypts data written with a caller-supplied key. It accepts IV_PREFIX followed by a 16-byte
	 * CTR IV, or the GCM marker followed by a 12-byte IV. Anything else throws E011_2, so no
	 * pushback is needed. Refused in standalone mode.
	 */
	public InputStream getDecryptInputStream(String decryptionKey, InputStream in, boolean useGZIP) throws IOException, EARException 
	{    	
		if (!AgentConfiguration.isStandAloneMode()) 
		{
			Cipher cipher = null;
			byte[] keyBytes = Base64.getDecoder().decode(decryptionKey);

			if(keyBytes.length == 32) 
			{
				byte[] ivPrefix = new byte[8];
				// Read straight from in with no pushback; the bytes consumed are header bytes in
				// both accepted layouts.
				in.read(ivPrefix, 0, 8);

				if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.IV_PREFIX))) 
				{
					byte[] ivBytes = new byte[16];
					in.read(ivBytes, 0, 16);

					LOGGER.log(Level.INFO, "::::FileEncryptAgent:::CSK:::DecryptInputStream request has been received:::");
					cipher = CipherHandler.generateCipher(keyBytes, ivBytes, 0, "AES/CTR/NoPadding");
				}   
				else if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))) 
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

				// Decrypt, then inflate, the reverse of the key-based encrypt's
				// compress-then-encrypt order.
				if (useGZIP) 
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
		else 
		{
			LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
			throw new EARException("E010_13");
		}
	}

	/**
	 * Offset form of the key-based decrypt. The skip runs on the decrypted stream, so offset
	 * counts plaintext bytes and all the data before it is still decrypted. It returns the stream
	 * itself, with no dotrim flag.
	 */
	public InputStream getDecryptInputStream(String decryptionKey, InputStream in, boolean useGZIP, long offset) throws IOException, EARException 
	{
		if (!AgentConfiguration.isStandAloneMode()) 
		{
			LOGGER.log(Level.INFO,"::::FileEncryptAgent:::CSK with Offset:::DecryptInputStream Request:::");
			InputStream inputstream = getDecryptInputStream(decryptionKey, in, useGZIP);
			// Only the plain CipherInputStream is wrapped in SkipInputStream before skipping.
			// GZIPInputStream's own skip already counts decompressed bytes.
			if(!useGZIP)
			{
				inputstream = new SkipInputStream(inputstream);
			}
			inputstream.skip(offset);
			return inputstream;
		} 
		else 
		{
			LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
			throw new EARException("E010_13");
		}
	}
	
	/**
	 * Key-based encryption that returns the ciphertext as an InputStream. It reads all of in into
	 * memory and encrypts it in one call. The result is fully buffered, so memory use grows with
	 * the input size. Refused in standalone mode.
	 */
	public InputStream getEncryptInputStream(String encryptionKey, InputStream in) throws IOException, EARException 
	{    	
		if (!AgentConfiguration.isStandAloneMode()) 
		{
			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::CSK:::GCM EncryptInputStream request has been received::::");
			Cipher cipher = null;
			byte[] ivBytes = RandomGenerator.getAESGCMIV();
			byte[] keyBytes = Base64.getDecoder().decode(encryptionKey);
			// The input is read before the key length is checked, so in is already consumed when a
			// bad key throws E011_1.
			byte[] plainTextBytes = IOUtils.toByteArray(in);

			if(keyBytes.length == 32) 
			{
				ByteArrayOutputStream streamWithMasterIv = new ByteArrayOutputStream();
				streamWithMasterIv.write(AgentConstants.GCM_PREFIX); 
				streamWithMasterIv.write(ivBytes); 
				cipher = CipherHandler.generateCipher(keyBytes, ivBytes, Cipher.ENCRYPT_MODE, "AES/GCM/NoPaddingBC");
				// The whole plaintext goes to EncryptUtil.encryptBytes in one call, so the
				// ciphertext, with any final output, comes back complete.
				byte[] encryptedBytes = EncryptUtil.encryptBytes(cipher, plainTextBytes, plainTextBytes.length);
				streamWithMasterIv.write(encryptedBytes);
				// The output has the same marker-and-IV layout as the streaming key-based encrypt,
				// so both key-based decrypt methods can read it.
				return new ByteArrayInputStream(streamWithMasterIv.toByteArray());
			}
			else 
			{
				LOGGER.log(Level.SEVERE, "FileEncryptAgent:::CSK:::Invalid Key Given:::Key Size is not 256 Bits [32 Bytes]:::");
				throw new EARException("E011_1");
			}
		} 
		else 
		{
			LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
			throw new EARException("E010_13");
		}
	}

	/**
	 * Key-based decrypt that accepts only the GCM layout and offers no GZIP option. Data starting
	 * with IV_PREFIX is rejected with E011_2, unlike the three-argument version.
	 */
	public InputStream getDecryptInputStream(String decryptionKey, InputStream in) throws IOException, EARException 
	{    	
		if (!AgentConfiguration.isStandAloneMode()) 
		{
			Cipher cipher = null;
			byte[] keyBytes = Base64.getDecoder().decode(decryptionKey);
			if(keyBytes.length == 32) 
			{
				byte[] ivPrefix = new byte[8];
				in.read(ivPrefix, 0, 8);

				if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))) 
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
		else 
		{
			LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
			throw new EARException("E010_13");
		}
	}
	
	/**
	 * Hands the key move for resourceId from oldOrgId to newOrgId to MigrationHandler. It is
	 * refused in standalone mode with E010_13. The success log is written only after the call
	 * returns without throwing.
	 */
	public void migrateModuleKey(String resourceId, String oldOrgId, String newOrgId, String refreshToken) throws EARException, JSONException 
	{
		if (!AgentConfiguration.isStandAloneMode())
		{
		    MigrationHandler.migrateModuleKey(resourceId, oldOrgId, newOrgId, refreshToken);
		    LOGGER.log(Level.INFO, "::::FileEncryptAgent:::Migrate Module Keys:::{0} FileId migrated from {1} to {2} org", new Object[]{resourceId, oldOrgId, newOrgId});
		} 
		else 
        {
            LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
            throw new EARException("E010_13");
        }
	}

}
