/*
 * Generates 4096-bit RSA key pairs and wraps them as passphrase-protected OpenPGP secret keys. It
 * stores the Base64 encodings through KMSAgentKeyManagement and uses the stored keys for OpenPGP
 * encrypt/sign and decrypt/verify over streams. Key creation flows from generatePGPKeyPair or
 * regeneratePGPKeyPair through getPGPKeyPair into exportKeyPair or updateKeyPair. Encryption picks
 * the recipient key with readPublicKey and, when signing, hands the encrypted stream to signFile,
 * which loads the stored key via getPGPPrivateKey and readSecretKey. Decryption finds the matching
 * stored key with findSecretKey and checks signatures with verifySign. A separate group stores and
 * applies AES-CTR key/IV pairs; no state is shared apart from the static logger.
 */
package com.zoho.ear.agent.kmsagent.keystore;

import com.zoho.ear.agent.kmsagent.util.KMSAgentKeyManagement;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.HexConverterUtil;
import com.zoho.ear.common.util.RandomGenerator;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.BCPGOutputStream;
import org.bouncycastle.bcpg.CompressionAlgorithmTags;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.bc.BcPGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyConverter;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.util.io.Streams;
import org.json.JSONObject;

/**
 * Holds only static members, so the key store itself is the external storage behind
 * KMSAgentKeyManagement rather than any field here.
 */
public class KMSAgentKeyStorePGP 
{
	/**
	 * Shared by every method; failures are logged with their exception here before being rethrown
	 * as an EARException carrying an operation-specific code.
	 */
	private static final Logger LOGGER = Logger.getLogger(KMSAgentKeyStorePGP.class.getName());

	/**
	 * @return KeyPair - Key Pair of type BouncyCastleProvider && RSA, 4096 bits
	 * @throws NoSuchAlgorithmException, NoSuchProviderException
	 * @description Generates keypair for PGP
	 */
	private static KeyPair getPGPKeyPair() throws NoSuchAlgorithmException, NoSuchProviderException
	{
		// Registration is repeated on every call; Security.addProvider returns -1 and changes
		// nothing when a provider with the same name is already installed. Without it the "BC"
		// lookup on the next line would throw NoSuchProviderException.
		Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
		
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "BC");
		// The 4096-bit size matches the "PGP_4096" type tag under which exportKeyPair stores the
		// pair and the getters read it back.
		kpg.initialize(4096);
		KeyPair kp = kpg.generateKeyPair();
		return kp;
	}
	
	
	
	
	/**
	 * @param keyOwner - valid string, used as the key's user id
	 * @param expiryInSeconds - valid time in seconds, 0 for no expiry
	 * @return Stored KEY_ID
	 * @throws Exception
	 * @description Generates keypair with given key owner and expiry time, protects it with a generated passphrase and stores it to DB
	 */
	public static long generatePGPKeyPair(String keyOwner, long expiryInSeconds) throws Exception
	{
		KeyPair keypair = getPGPKeyPair();
		// Each new key gets a passphrase built from fresh random bytes. It is stored next to the
		// key by exportKeyPair and read back as "passphrase" whenever the private key must be
		// unlocked.
		String passphrase = HexConverterUtil.BASE16_ENCODE(RandomGenerator.getAESIV());
		// Returns whatever id the store assigned; a zero id never gets here, since exportKeyPair
		// turns it into an exception.
		return exportKeyPair(keypair, passphrase, keyOwner, expiryInSeconds);
	}
	
	
	
	
	/**
	 * @param keyId - KEY_ID of the stored keypair to replace
	 * @param keyOwner - valid string, used as the key's user id
	 * @param expiryInSeconds - valid time in seconds, 0 for no expiry
	 * @throws Exception
	 * @description Generates a new keypair with given keyOwner and expiry time and updates the stored keypair in DB using a generated passphrase
	 */
	public static void regeneratePGPKeyPair(String keyId, String keyOwner, long expiryInSeconds) throws Exception
	{
		KeyPair keypair = getPGPKeyPair();
		String passphrase = HexConverterUtil.BASE16_ENCODE(RandomGenerator.getAESIV());
		// The stored row for keyId is overwritten in place, so the old key and its passphrase can
		// no longer decrypt data after this succeeds.
		updateKeyPair(keypair, passphrase, keyId, keyOwner, expiryInSeconds);
	}

	
	
	
	/**
	 * @return Key_Id of Stored PGPKeyPair
	 * @throws Exception
	 * @description Encodes the keypair as a PGP secret key and stores it to DB
	 */
	public static long exportKeyPair(KeyPair keyPair,String passPhrase,String keyOwner, long expiryInSeconds) throws Exception
	{
		// Every exception inside, including the AKA19 raised below for a zero id, reaches the
		// catch and leaves as AKK02, so callers only ever see that code.
		try 
		{
			ByteArrayOutputStream secretOut = new ByteArrayOutputStream();

			// The builder encrypts the secret key material under the passphrase; the SecureRandom
			// set next supplies its salt and IV.
			BcPBESecretKeyEncryptorBuilder secretkeyBuilder = new BcPBESecretKeyEncryptorBuilder(3);
			secretkeyBuilder = secretkeyBuilder.setSecureRandom(new SecureRandom());
			
			PGPSecretKey secretKey = null;
			
			// A nonzero expiry adds a key-expiration subpacket to the self-certification; zero
			// passes null subpackets so the key never expires. For example, 86400 makes the key
			// expire one day after the creation date taken from new Date() below.
			if(expiryInSeconds!= 0)
			{
				LOGGER.log(Level.INFO, "KMS Agent KeyStore PGP::::::::KeyPair generated with expiry::::::::::::{0} seconds", expiryInSeconds);
				PGPSignatureSubpacketGenerator subpacketGenerator = new PGPSignatureSubpacketGenerator();
			
				PGPSignatureSubpacketVector subpacketVector = null;
		
				// The false flag marks the expiration subpacket as non-critical, and the time
				// counts in seconds from the key's creation time.
				subpacketGenerator.setKeyExpirationTime(false,expiryInSeconds);
				
				subpacketVector = subpacketGenerator.generate();
			
				// The constructor self-certifies keyOwner as the user id with a SHA-256 signature,
				// puts the hashed subpackets in that signature, and encrypts the secret part with
				// the passphrase.
				secretKey = new PGPSecretKey(PGPSignature.DEFAULT_CERTIFICATION, new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, keyPair,new Date()), 
						keyOwner, subpacketVector, null, new BcPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256), 
						(secretkeyBuilder.build(passPhrase.toCharArray())));
				}
			else
			{
				secretKey = new PGPSecretKey(PGPSignature.DEFAULT_CERTIFICATION, new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, keyPair,new Date()), 
						keyOwner, null, null, new BcPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256), 
									(secretkeyBuilder.build(passPhrase.toCharArray())));
			}
		
			
			// The encoded bytes are later parsed back as a secret key ring collection by
			// readSecretKey, decryptWithPrivateKey and extractRSAKeyFromPGP, so this output must
			// remain a complete key ring.
			secretKey.encode(secretOut);
			
		    String privatekeyString = Base64.getEncoder().encodeToString(secretOut.toByteArray());
		    
		    PGPPublicKey key = secretKey.getPublicKey();
		    
		    // The public key encoding carries the user id and self-certification, so readPublicKey
		    // can later parse it as a key ring.
		    String publickeyString = Base64.getEncoder().encodeToString(key.getEncoded());
		    
		    // Storing in DB
		    long keyId  =  KMSAgentKeyManagement.storeKeyPair(privatekeyString,publickeyString,"PGP_4096",passPhrase);
		    
			// The store signals failure with id 0; any other value is returned as the new key's
			// id.
			if(keyId == 0)
			{
				LOGGER.log(Level.SEVERE,"KMS Agent KeyStore PGP:::Failed to store PGP KeyPair:::");
				throw new EARException(EARException.EARErrorCode.AKA19);
			}
			else
			{
				LOGGER.log(Level.INFO, "KMS Agent KeyStore PGP:::PGP KeyPair generated and stored successfully:::");
				return keyId;
			}
		} 
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE,"KMS Agent KeyStore PGP::::Exception occurred while generating PGP keypair:::", e);
			throw new EARException(EARException.EARErrorCode.AKK02);
		}
	}

	
	
	
	/**
	 * @throws Exception
	 * @description Encodes the keypair as a PGP secret key and updates the stored keypair in DB
	 */
	public static void updateKeyPair(KeyPair keyPair,String passPhrase,String keyId,String keyOwner, long expiryInSeconds) throws Exception
	{
		try
		{
			ByteArrayOutputStream secretOut = new ByteArrayOutputStream();

			// Builds the secret key exactly as exportKeyPair does. A change to the key format in
			// one method should be mirrored in the other so that all stored keys stay readable by
			// the same readers.
			BcPBESecretKeyEncryptorBuilder secretkeyBuilder = new BcPBESecretKeyEncryptorBuilder(3);
			secretkeyBuilder = secretkeyBuilder.setSecureRandom(new SecureRandom());
		
			PGPSecretKey secretKey = null;
			
			if(expiryInSeconds!= 0)
			{
				// The same expiry rule holds here: zero passes no subpackets and the key never
				// expires, while a nonzero value sets a non-critical expiration counted from the
				// new creation date.
				LOGGER.log(Level.INFO, "KMS Agent KeyStore PGP::::::::KeyPair re-generated with expiry::::::::::::{0} seconds",expiryInSeconds);
				PGPSignatureSubpacketGenerator subpacketGenerator = new PGPSignatureSubpacketGenerator();
				
				PGPSignatureSubpacketVector subpacketVector = null;
		
				subpacketGenerator.setKeyExpirationTime(false,expiryInSeconds);
				
				subpacketVector = subpacketGenerator.generate();
				
				secretKey = new PGPSecretKey(PGPSignature.DEFAULT_CERTIFICATION, new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, keyPair,new Date()), 
						 keyOwner,subpacketVector, null, new BcPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256), 
						 (secretkeyBuilder.build(passPhrase.toCharArray())));
			}
			else
			{
				secretKey = new PGPSecretKey(PGPSignature.DEFAULT_CERTIFICATION, new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, keyPair,new Date()), 
						keyOwner, null, null, new BcPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256), 
						 (secretkeyBuilder.build(passPhrase.toCharArray())));
			}
		
			secretKey.encode(secretOut);
		    String privatekeyString = Base64.getEncoder().encodeToString(secretOut.toByteArray());
		    
		    PGPPublicKey key = secretKey.getPublicKey();
		    String publickeyString = Base64.getEncoder().encodeToString(key.getEncoded());
		    
		    // keyId arrives as text; a non-numeric value makes Long.parseLong throw
		    // NumberFormatException, which the catch reports as AKK09.
		    int updateStatus = KMSAgentKeyManagement.updatePGPKey(Long.parseLong(keyId), privatekeyString, publickeyString, passPhrase);
		  
		    // Any status other than 1 counts as failure; the AKA24 thrown here is itself caught
		    // below and resurfaces as AKK09.
		    if(updateStatus !=  1) 
	    	{
	    		LOGGER.log(Level.SEVERE,"KMS Agent KeyStore PGP:::Failed to update PGP KeyPair:::");
	    		throw new EARException(EARException.EARErrorCode.AKA24);
	    	}
	    	LOGGER.log(Level.INFO, ":::KMS Agent KeyStore PGP::::::::::Key Pair Updated in DB::::::::::::{0}",keyId);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE,"KMS Agent KeyStore PGP::::Exception occurred while re-generating PGP keypair:::", e);
			throw new EARException(EARException.EARErrorCode.AKK09);
		}
	}

	
	
	
	/**
	 * @param KeyId - valid integer long
	 * @return PublicKey base64 - Base64 Encoded Armored Public Key
	 * @throws Exception
	 * @description Returns PublicKey for the given KEY_ID PGP
	 */
	public static String getPGPPublicKey(long keyid) throws Exception
	{
		try
		{
			// The "ENC_PUBLICKEY" column holds the Base64 binary public key written by
			// exportKeyPair or updateKeyPair.
			String publicKey = KMSAgentKeyManagement.getKeyPair(keyid, "ENC_PUBLICKEY", "PGP_4096");
			
			ByteArrayOutputStream os = new ByteArrayOutputStream();
		    // ASCII armor wraps the binary key in header, Base64 body and checksum lines. The
		    // armored text is then Base64-encoded again, so callers must decode it once to obtain
		    // the armored block.
		    OutputStream armor=new ArmoredOutputStream(os);
		    armor.write(Base64.getDecoder().decode(publicKey));
		    // Closing the armor stream writes the checksum and end line; reading os before this
		    // would return a truncated block.
		    armor.close();
		    return Base64.getEncoder().encodeToString(os.toByteArray());
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "KMS Agent KeyStore PGP:::Exception occurred while fetching data:::",e);
			throw new EARException(EARException.EARErrorCode.AKK03);
		}
	}
	
	
	
	
	/**
	 * @param KeyId - valid integer long
	 * @return JSONObject with privatekey and passphrase
	 * @throws Exception
	 * @description Returns PrivateKey & PassPhrase for the given KEY_ID PGP
	 */
	protected static JSONObject getPGPPrivateKey(long keyid) throws Exception
	{
		// The returned object carries the keys "privatekey" (Base64 secret key ring) and
		// "passphrase", which signFile, decryptWithPrivateKey and extractRSAKeyFromPGP all read.
		return KMSAgentKeyManagement.getPGPKey(keyid, "PGP_4096");
	}
	
	
	
    /**
	 * @param InputStream - data stream,keyId - valid integer long,UnEncrypted KeySet From Client,Sign - true or false
	 * @return ByteArrayOutputStream - OutputData stream
	 * @throws Exception
	 * @description Encrypts the given InputStream using the given public key, optionally signing it,
     * and returns the encrypted data
	 */
	public static ByteArrayOutputStream encryptWithPublicPGPKey(long keyId, InputStream inputstream, String publicKeySCB, boolean sign) throws Exception
    {
		Security.addProvider(new BouncyCastleProvider());
		
		try
		{
			// publicKeySCB is Base64 of a binary or armored key ring; the first encryption-capable
			// key in it becomes the recipient.
			PGPPublicKey encKey =readPublicKey(publicKeySCB);
	
			// The message is encrypted with a random CAST5 session key, and the integrity packet
			// lets decryptWithPrivateKey check pbe.verify() after reading.
			BcPGPDataEncryptorBuilder encryptBuilder = new BcPGPDataEncryptorBuilder(PGPEncryptedData.CAST5);
			encryptBuilder.setSecureRandom(new SecureRandom());
			encryptBuilder.setWithIntegrityPacket(true);
			
			PGPEncryptedDataGenerator cPk = new PGPEncryptedDataGenerator(encryptBuilder);
			
			cPk.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(encKey));
	
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			OutputStream os = baos;
			// Passing a buffer makes the generator write partial-length packets, so the total size
			// of the input need not be known in advance.
			OutputStream cout = cPk.open(os, new byte[1]);
			
			if(sign)
			{
				// signFile writes the compressed, signed literal data into cout and closes it
				// itself.
				signFile(cout, inputstream, keyId);
			}
			else
			{
				LOGGER.log(Level.INFO, "KMS Agent KeyStore PGP:::Encrypt Only and Sign:::{0}",sign);
				// The packets nest as encrypted, then ZLIB-compressed, then literal data with an
				// empty file name and the current date, which is the order decryptWithPrivateKey
				// unwraps.
				PGPCompressedDataGenerator cGen = new PGPCompressedDataGenerator(CompressionAlgorithmTags.ZLIB);
				BCPGOutputStream bOut = new BCPGOutputStream(cGen.open(cout));
			    PGPLiteralDataGenerator lGen = new PGPLiteralDataGenerator();
			    OutputStream lOut = lGen.open(bOut,PGPLiteralData.BINARY, "", new Date(),new byte[1]);
			    byte[] buffer = new byte[1];
			    int bytesRead = 0;
			    // The input is copied one byte per read into the literal stream until read returns
			    // -1; an empty input yields an empty literal packet.
			    while ((bytesRead = inputstream.read(buffer)) != -1) 
			    {
			    	lOut.write(buffer, 0, bytesRead);
			    	lOut.flush();
		        }
			    inputstream.close();
			    // Streams close from the innermost outward: literal, then compression, then
			    // encryption at cout.close(). Each close writes its trailing data, so reversing
			    // the order would leave truncated packets.
			    lGen.close();
			    cGen.close();
			}
			cout.close();
			os.close();
			return baos;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE,"KMS Agent KeyStore PGP::::::Exception Occurred while encrypting the file:::::::::::::::",e);
			throw new EARException(EARException.EARErrorCode.AKK07);
		}
    } 
	
	
	
	/**
	 * @param InputStream - data stream,keyId - valid integer long,UnEncrypted KeySet From Client
	 * @return ByteArrayOutputStream - OutputData stream
	 * @throws Exception
	 * @description Decrypts the given InputStream using the private key, optionally verifying
     * the signature, and returns the decrypted data
	 */
	@SuppressWarnings("unchecked")
	public static ByteArrayOutputStream decryptWithPrivateKey(long keyId, InputStream inputstream,String publicKeySCB, boolean verify) throws Exception
	{
		
		PGPPrivateKey sKey = null;
		PGPPublicKeyEncryptedData pbe = null;
		PGPPublicKey key = null;

	    Security.addProvider(new BouncyCastleProvider());
	    
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    OutputStream decryptstream = baos;
		try 
		{
			// The decoder stream accepts both armored and binary input, so callers can pass either
			// form.
			PGPObjectFactory pgpF = new PGPObjectFactory(PGPUtil.getDecoderStream(inputstream), new BcKeyFingerprintCalculator());
		    PGPEncryptedDataList enc;

		    Object o = pgpF.nextObject();

		    // the first object might be a PGP marker packet.
		    if (o instanceof PGPEncryptedDataList) 
		    {
		        enc = (PGPEncryptedDataList) o;
		    } 
		 	else 
		 	{
		        // When the first object is not an encrypted data list, the list is expected as the
		        // next object. Anything else fails the cast, and the catch reports that as AKK05.
		        enc = (PGPEncryptedDataList) pgpF.nextObject();
		    }
	
		    Iterator it = enc.getEncryptedDataObjects();
		    
		    // The stored key ring and its passphrase are fetched once and reused for every
		    // recipient entry tried below.
		    JSONObject privateKeyObj = getPGPPrivateKey(keyId);
		    
		    PGPSecretKeyRingCollection pgpSec = new BcPGPSecretKeyRingCollection(Base64.getDecoder().decode(privateKeyObj.getString("privatekey")));
	
		    // The loop stops at the first recipient entry whose key id is in the stored ring,
		    // leaving pbe pointing at it. findSecretKey returns null for foreign ids, but a wrong
		    // passphrase throws and ends the whole call as AKK05.
		    while (sKey == null && it.hasNext()) 
		    {
		    	pbe = (PGPPublicKeyEncryptedData) it.next();
		    	sKey = findSecretKey(pgpSec, pbe.getKeyID(), privateKeyObj.getString("passphrase").toCharArray());
		    }
	
			// No recipient entry matched the stored key; the AKA25 thrown here is converted to
			// AKK05 by the catch below.
			if (sKey == null) 
		    {
		    	LOGGER.log(Level.SEVERE,"KMS Agent KeyStore PGP:::::::Key is null::::::::::::::::::::");
				throw new EARException(EARException.EARErrorCode.AKA25);
		    }
			
			// The private key unlocks the session key, and the returned stream yields the
			// decrypted packets.
			InputStream clear = pbe.getDataStream(new BcPublicKeyDataDecryptorFactory(sKey));
			
			PGPObjectFactory plainFact = new PGPObjectFactory(clear, new BcKeyFingerprintCalculator());
		
			if(verify)
			{
				// Get One-pass signature list 
			    Object message = plainFact.nextObject();
			    PGPObjectFactory pgpFact = plainFact;
			    // A compressed layer is unwrapped first, and a new factory reads the packets
			    // inside it; an uncompressed message is read directly from plainFact.
			    if(message instanceof PGPCompressedData)
			    {
			    	PGPCompressedData cData = (PGPCompressedData) message;
			    	InputStream compressedStream = new BufferedInputStream(cData.getDataStream());
			    	pgpFact = new PGPObjectFactory(compressedStream, new BcKeyFingerprintCalculator());
			    	message = pgpFact.nextObject();
			    }
			    
			    // Verification requires a one-pass signature header; without one the message is
			    // rejected as unsigned with AKK05.
			    if (message instanceof PGPOnePassSignatureList)
			    {
			    	
				    // Only the first one-pass signature is checked. Its key id is looked up in the
				    // caller-supplied publicKeySCB ring, not the local store.
				    PGPOnePassSignature ops = ((PGPOnePassSignatureList) message).get(0);
				    PGPPublicKeyRingCollection pgpRing = new BcPGPPublicKeyRingCollection(PGPUtil.getDecoderStream(new ByteArrayInputStream(Base64.getDecoder().decode(publicKeySCB))));
				    key = pgpRing.getPublicKey(ops.getKeyID());
				    ops.init(new BcPGPContentVerifierBuilderProvider(), key);
			
				    message = pgpFact.nextObject();
				    if (message instanceof PGPLiteralData)
				    {
				    	PGPLiteralData ld = (PGPLiteralData) message;
				    	
					    byte[] buffer = new byte[1];
			        	int bytesRead = 0;
			        	InputStream fIn = ld.getInputStream();
			        	// Every decrypted byte goes both to the output and into the signature
			        	// hash, so the check covers exactly the data the caller receives.
			        	while ((bytesRead = fIn.read(buffer)) != -1) 
			        	{
			        		decryptstream.write(buffer, 0, bytesRead);
			        		ops.update(buffer, 0, bytesRead);
			        	}
			    		decryptstream.close();
				    }
				    message = pgpFact.nextObject();
	
				    // The packet after the literal data must be the signature list; any other
				    // packet fails the cast and surfaces as AKK05.
				    PGPSignatureList messageSignatureList = (PGPSignatureList) message;
				    
				    verifySign(ops,messageSignatureList);
				
					// The integrity packet can only be checked after the literal data has been
					// read to its end, which is why this follows the copy loop. Messages without
					// it pass, with only a log line.
					if (pbe.isIntegrityProtected()) 
				    {
				        if (!pbe.verify()) 
				        {
				        	LOGGER.log(Level.SEVERE,"KMS Agent KeyStore PGP:::::::::Message integrity check failed::::::::::::::::::");
							throw new EARException(EARException.EARErrorCode.AKA26);
				        } 
				        else 
				        {
				        	LOGGER.log(Level.INFO,"KMS Agent KeyStore PGP::::::::Message integrity check passed::::::::::::::::::::");
				        }
				    } 
				    else 
				    {
				    	LOGGER.log(Level.INFO,"KMS Agent KeyStore PGP:::::::::::No message integrity check:::::::::::::::::::::::");
				    }
			    }
			    
			    else
			    {
			    	LOGGER.log(Level.SEVERE,"KMS Agent KeyStore PGP:::::Might Be an UnSigned File! Please Check with the Sender::::::::::::::::");
			    	throw new EARException(EARException.EARErrorCode.AKK05);
			    }
			}
			else
			{
				
				// Without verification, a one-pass signature header is skipped and the literal
				// data is copied out, so signed and unsigned messages both decrypt here.
				Object message = plainFact.nextObject();
			    PGPObjectFactory pgpFact = plainFact;
			    if(message instanceof PGPCompressedData)
			    {
			    	PGPCompressedData cData = (PGPCompressedData) message;
			    	pgpFact = new PGPObjectFactory(cData.getDataStream(), new BcKeyFingerprintCalculator());
			    	message = pgpFact.nextObject();
			    }
			    if(message instanceof PGPOnePassSignatureList)
			    {
			    	message = pgpFact.nextObject();
			    }
			    if(message instanceof PGPLiteralData)
		        {	
		        	PGPLiteralData ld = (PGPLiteralData) message;
		        	InputStream unc = ld.getInputStream();
		        	Streams.pipeAll(unc, decryptstream);
		    		decryptstream.close();
		        }
			    // A failed integrity check throws even though the bytes were already written to
			    // baos; the exception prevents that buffer from being returned.
			    if (pbe.isIntegrityProtected() && !pbe.verify())
			    {
			    	LOGGER.log(Level.SEVERE,"KMS Agent KeyStore PGP:::::::::Message integrity check failed::::::::::::::::::");
			    	throw new EARException(EARException.EARErrorCode.AKA26);
			    }
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE,"KMS Agent KeyStore PGP::::Exception occurred while decrypting the file::::::",e);
			throw new EARException(EARException.EARErrorCode.AKK05);
		}
		// Reached only when no exception occurred, so baos holds the complete plaintext.
		return baos;
	}
	
	
	
	/**
	 * @param Public Key
	 * @return PGP Public Key
	 * @description Returns the first PGP encryption key, extracted from Base64 PublicKey, or null
	 */
	protected static PGPPublicKey readPublicKey(String publicKeySCB)
	{
		try 
		{
			byte[] decodedPublicKey = Base64.getDecoder().decode(publicKeySCB);
	
			PGPPublicKeyRingCollection pgpPub = new BcPGPPublicKeyRingCollection(PGPUtil.getDecoderStream(new ByteArrayInputStream(decodedPublicKey)));
	
			Iterator keyRingIter = pgpPub.getKeyRings();
			while (keyRingIter.hasNext())
			{
				PGPPublicKeyRing keyRing = (PGPPublicKeyRing) keyRingIter.next();
	
				Iterator keyIter = keyRing.getPublicKeys();
				while (keyIter.hasNext())
				{
					PGPPublicKey key = (PGPPublicKey) keyIter.next();
					// Keys created by this class use RSA_GENERAL, which counts as
					// encryption-capable, so the master key of a ring from exportKeyPair is
					// returned.
					if (key.isEncryptionKey()) 
					{
						return key;
					}
				}
			}
			return null;
		} 
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE,"KMS Agent KeyStore PGP:::::Can't find encryption key in key ring::::::::::::::::::::::",e);
			return null;
		}			
	}
	
	
	/**
	 * @param Base64 Private Key
	 * @return PGP Secret Key, or null
	 * @throws Exception
	 * @description Returns PGP Secret Key, Extracted from Base64 PrivateKey
	 */
	protected static PGPSecretKey readSecretKey(String privateKeyString) throws Exception
	{
        // Returns the master secret key of the first secret key ring in the decoded collection.
        // Every failure is logged and mapped to null instead of an exception.
        PGPSecretKey sKey = null;
		try 
		{
			PGPSecretKeyRingCollection pgpPriv = new BcPGPSecretKeyRingCollection(Base64.getDecoder().decode(privateKeyString));
			Iterator it = pgpPriv.getKeyRings();
			PGPSecretKeyRing pbr = null;
			while (sKey == null && it.hasNext()) 
			{
				Object readData = it.next();
				if(readData instanceof PGPSecretKeyRing)
				{
					pbr = (PGPSecretKeyRing) readData;
					// getSecretKey() with no argument returns the ring's master key, which for
					// rings built by exportKeyPair is the only key.
					sKey = pbr.getSecretKey();
				}
			}
			if (sKey != null)
			{
				return sKey;
			} 
			else 
			{
				LOGGER.log(Level.SEVERE,"KMS Agent KeyStore PGP::::::::::Read SecretKey is null:::::::::::::::::::::::");
				return null;
			}
		} 
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE,"KMS Agent KeyStore PGP:::::::::::Exception occurred while reading secretkey::::::::::",e);
			return null;
		}
	
	}
		
	/**
	 * @param PGP Secret Key Collection, Key ID, Passphrase
	 * @return PGP Private Key, or null if the key id is not in the collection
	 * @throws PGPException, NoSuchProviderException
	 * @description Returns PGP PrivateKey, Extracted from PGP SecretKeyCollection,KeyId, PassPhrase
	 */
	protected static PGPPrivateKey findSecretKey(PGPSecretKeyRingCollection pgpSec, long keyid, char[] passphrase) throws PGPException, NoSuchProviderException 
	{
	    // A null result for an unknown id lets decryptWithPrivateKey move on to the next recipient
	    // entry.
	    PGPSecretKey pgpSecKey = pgpSec.getSecretKey(keyid);
	    if (pgpSecKey == null) 
	    {
	    	LOGGER.log(Level.SEVERE,"KMS Agent KeyStore PGP::::::::::Find SecretKey is null:::::::::::::::::::::::");
			return null;
	    } 
	    BcPBESecretKeyDecryptorBuilder sceretkeyBuilder = new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider());
	    
	    // Unlocks the secret key with the passphrase; a wrong passphrase makes extractPrivateKey
	    // throw PGPException to the caller.
	    return pgpSecKey.extractPrivateKey(sceretkeyBuilder.build(passphrase));
	}
	
	
	
	
	/**
	 * @param OutputStream To Write The Signed Data To,InputStream Of The Data To Sign,keyid
	 * @return void
	 * @throws Exception
	 * @description Writes the input as compressed, signed literal data on the given Output Stream
	 */

	protected static void signFile(OutputStream outstream, InputStream inputstream, long keyId)throws Exception
	{
		try 
		{
			// The signing key is the stored one for keyId, unlocked with its stored passphrase.
			JSONObject privateKeyObj = getPGPPrivateKey(keyId);
			
			PGPSecretKey pgpSec = readSecretKey(privateKeyObj.getString("privatekey"));
			BcPBESecretKeyDecryptorBuilder sceretkeyBuilder = new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider());
		    PGPPrivateKey pgpPrivKey = pgpSec.extractPrivateKey(sceretkeyBuilder.build(privateKeyObj.getString("passphrase").toCharArray()));
		    // The signature uses the key's own public-key algorithm with SHA-256, and
		    // BINARY_DOCUMENT hashes the bytes exactly as given, without line-ending
		    // normalisation.
		    PGPSignatureGenerator sGen = new PGPSignatureGenerator(new BcPGPContentSignerBuilder(pgpSec.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256));
		    sGen.init(PGPSignature.BINARY_DOCUMENT, pgpPrivKey);
	
		    // The first user id, which for keys made here is keyOwner, goes into the hashed
		    // subpackets as the signer user id; a key without user ids is signed without that
		    // subpacket.
		    Iterator it = pgpSec.getPublicKey().getUserIDs();
		    if (it.hasNext()) 
		    {
		    	PGPSignatureSubpacketGenerator spGen = new PGPSignatureSubpacketGenerator();
		    	
		    	spGen.setSignerUserID(false, (String) it.next());
		    	
		    	sGen.setHashedSubpackets(spGen.generate());
		    }
			
			PGPCompressedDataGenerator cGen = new PGPCompressedDataGenerator(CompressionAlgorithmTags.ZLIB);
			BCPGOutputStream bOut = new BCPGOutputStream(cGen.open(outstream));
		    
			// The one-pass header precedes the literal data so a reader can hash while streaming.
			// false marks it as the last header, since only one signature is made.
			sGen.generateOnePassVersion(false).encode(bOut);
		    
		    PGPLiteralDataGenerator lGen = new PGPLiteralDataGenerator(); 

		    OutputStream lOut = lGen.open(bOut,PGPLiteralData.BINARY, "", new Date(),new byte[1]);
		    
		    byte[] buffer = new byte[1];
	        int bytesRead = 0; 
	        // Each byte is written to the literal stream and fed to the signature generator, so
	        // the signature covers exactly the literal content.
	        while ((bytesRead = inputstream.read(buffer)) != -1) 
	        { 
	        	lOut.write(buffer, 0, bytesRead); 
	            sGen.update(buffer, 0, bytesRead); 
	            lOut.flush(); 
	        }
	 		
	        inputstream.close(); 
	        
		    lGen.close(); 
		    // The signature packet goes after the closed literal packet but inside the compressed
		    // stream, the order one-pass header, literal, signature that decryptWithPrivateKey
		    // reads back.
		    sGen.generate().encode(bOut); 
		    
		    cGen.close(); 
			// Closing outstream also finishes the encrypted packet when it is the stream opened by
			// encryptWithPublicPGPKey.
			outstream.close(); 
		} 
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE,"KMS Agent KeyStore PGP::::Exception occurred while Signing the File::::::::::::::::",e);
			throw new EARException(EARException.EARErrorCode.AKK08);
		}		
	}
	
	
	/**
	 * @param OnePassSignatureObject,MessageSignatureList
	 * @return void
	 * @throws Exception
	 * @description Validates/Verifies the signature and logs the result, throwing on failure
	 */
	protected static void verifySign(PGPOnePassSignature ops, PGPSignatureList messageSignatureList) throws Exception
	{
		// A null one-pass signature is reported as AKA28; a hash mismatch is reported as AKA27.
		if(ops!= null)
		{
		    // Only the first signature in the list is compared, matching the single one-pass
		    // header that signFile writes.
		    PGPSignature messageSignature = messageSignatureList.get(0); 
	
		    if (!ops.verify(messageSignature)) 
		    {
		    	LOGGER.log(Level.SEVERE,"KMS Agent KeyStore PGP::::Signature Not TRUSTWORTHY. Bad File:::::::::::::::::::");
		        throw new EARException(EARException.EARErrorCode.AKA27);
		    }
		    else
		    {
		    	LOGGER.log(Level.INFO, "KMS Agent KeyStore PGP::::Signature is VALID::::::::::::::::::");	
		    }
		}
		else
		{
			LOGGER.log(Level.SEVERE,"KMS Agent KeyStore PGP::::Exception with Signature Verification - OnepassSignature is NULL:::::::::::::::::::");
	        throw new EARException(EARException.EARErrorCode.AKA28);			
		}
	}
	
	
    /**
	 * @return AES KEY_ID - AES KeyId Generated & Stored Successfully
	 * @throws Exception
     * @description Generates Random Byte Array as AES Key & IV, And Stores It To DB
	 */
    public static long generateAESKeyIv() throws Exception
	{
		byte[] keyBytes = RandomGenerator.getAESKey();
		byte[] ivBytes = RandomGenerator.getAESIV();
		
		// The key and IV reuse the key-pair slots of the store, with the key in the first slot and
		// the IV in the second, under type "AES_256" and no passphrase.
		return KMSAgentKeyManagement.storeKeyPair(Base64.getEncoder().encodeToString(keyBytes),Base64.getEncoder().encodeToString(ivBytes),"AES_256",null);
	}
    
    
    /**
	 * @param KeyId - valid integer long
	 * @return KeySet(KEY,IV)
	 * @throws Exception
	 * @description Returns AES KeySet for the given KEY_ID
	 */
	public static JSONObject getAESKeyIv(long keyId) throws Exception
	{
		try
		{
			// The returned object carries Base64 strings under "key" and "iv", which the AES
			// encrypt and decrypt methods decode.
			return KMSAgentKeyManagement.getAESKey(keyId);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "KMS Agent KeyStore AES:::Exception occurred while fetching data:::",e);
			throw new EARException(EARException.EARErrorCode.AKK11);
		}
	}
	
	
	/**
	 * @param KeyId - valid integer long,PlainTextBytes
	 * @return Base64Encoded EncryptedData String using AES KeySet(KEY,IV)
	 * @throws Exception
	 * @description Encrypts the data using AES and Server KeySet
	 */
	public static String encryptWithAES(long keyId, byte[] plainTextBytes) throws Exception
	{	
		JSONObject keyIv = getAESKeyIv(keyId);
		
		SecretKeySpec serverKey = new SecretKeySpec(Base64.getDecoder().decode(keyIv.getString("key")), "AES");
	    IvParameterSpec serverIV = new IvParameterSpec(Base64.getDecoder().decode(keyIv.getString("iv")));
	    // CTR mode needs no padding, so the ciphertext has the same length as the input; for
	    // example 5 plaintext bytes give 5 ciphertext bytes and an 8-character Base64 string.
	    Cipher encryptCipher = Cipher.getInstance("AES/CTR/NoPadding");
	    
	    // Errors from here on are not wrapped in EARException; only key lookup failures become
	    // AKK11 inside getAESKeyIv.
	    encryptCipher.init(Cipher.ENCRYPT_MODE, serverKey, serverIV);
	    byte [] encryptedBytes = encryptCipher.doFinal(plainTextBytes, 0, plainTextBytes.length);
	    
	    LOGGER.log(Level.INFO, "KMS Agent KeyStore PGP:::ResponseData encrypted with AES key::::::");
	    
	    return Base64.getEncoder().encodeToString(encryptedBytes);
	}
	
	
	/**
	 * @param KeyId - valid integer long,CipherText - Base64Encoded Encrypted Data
	 * @return DecryptedBytes
	 * @throws Exception
	 * @description Decrypts the data using AES and Server KeySet
	 */
	public static byte[] decryptWithAES(long keyId, String cipherText) throws Exception
	{
		JSONObject keyIv = getAESKeyIv(keyId);

		SecretKeySpec serverKey = new SecretKeySpec(Base64.getDecoder().decode(keyIv.getString("key")), "AES");
	    IvParameterSpec serverIV = new IvParameterSpec(Base64.getDecoder().decode(keyIv.getString("iv")));
	
	    Cipher encryptCipher = Cipher.getInstance("AES/CTR/NoPadding");
	    // CTR decryption regenerates the same keystream from the stored key and IV, so it only
	    // recovers the data when the same key id was used to encrypt.
	    encryptCipher.init(Cipher.DECRYPT_MODE, serverKey, serverIV);
	    byte [] decryptedBytes = encryptCipher.doFinal(Base64.getDecoder().decode(cipherText), 0, Base64.getDecoder().decode(cipherText).length);
	    
	    LOGGER.log(Level.INFO, "KMS Agent KeyStore PGP:::InputData decrypted with AES key::::::");
	    
	    return decryptedBytes;
	}
	
	/**
	 * Turns a stored PGP key record into a JCA PrivateKey. It reads the master key id with
	 * readSecretKey, unlocks that key with findSecretKey and the stored passphrase, then converts
	 * it with JcaPGPKeyConverter.
	 */
	public static JSONObject extractRSAKeyFromPGP(JSONObject privatekeyObject) throws Exception
	{
		JSONObject keypair = new JSONObject();
		String encodedPrivateKey = privatekeyObject.getString("privatekey"),encodedPassphrase = privatekeyObject.getString("passphrase");
		
		PGPSecretKeyRingCollection pgpSpec =  new BcPGPSecretKeyRingCollection(Base64.getDecoder().decode(encodedPrivateKey));
		
		PGPSecretKey pgpSecretKey = KMSAgentKeyStorePGP.readSecretKey(encodedPrivateKey);
		
		PGPPrivateKey pgpPrivateKey = KMSAgentKeyStorePGP.findSecretKey(pgpSpec, pgpSecretKey.getKeyID(), encodedPassphrase.toCharArray());
		
		PrivateKey privateKey = new JcaPGPKeyConverter().getPrivateKey(pgpPrivateKey);

		// The PrivateKey object itself is placed in the JSON rather than a string form, so the
		// result is meant for in-process use.
		keypair.put("privatekey", privateKey);
		
		// Extracts KeyId from PrivateKey
		keypair.put("key_id",Long.toHexString(pgpPrivateKey.getKeyID()).toUpperCase());
		
		return keypair;
	}
	
	
}
