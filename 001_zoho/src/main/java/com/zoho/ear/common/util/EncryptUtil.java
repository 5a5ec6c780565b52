/*
 * Wraps JCA primitives for symmetric encryption, SHA-256 hashing and HMAC, and turns each checked
 * exception into an EARException with its own error code after logging it. getCipherInstance
 * builds an initialised Cipher and encryptBytes runs one doFinal over it, so the direction is
 * fixed when the cipher is built. encryptKey and decryptKey chain these two with AES-GCM and keep
 * the IV in front of the ciphertext, so one byte array carries all that is needed to reverse it.
 * Beyond constants and a logger, the class holds no state.
 */
package com.zoho.ear.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;

import com.zoho.ear.common.util.EARException.EARErrorCode;

public class EncryptUtil {

	/**
	 * Mode flags for getCipherInstance. They differ from Cipher.ENCRYPT_MODE and
	 * Cipher.DECRYPT_MODE (1 and 2), so passing Cipher.DECRYPT_MODE here matches neither branch.
	 */
	public static final int ENCRYPTMODE = 1;
	public static final int DECRYPTMODE = 0;
	static final Logger LOGGER = Logger.getLogger(EncryptUtil.class.getName());

	/**
	 * Chooses the setup by algorithm string. The NoPaddingBC label asks the provider registered as
	 * BC for AES/GCM/NoPadding and passes the IV spec unchanged. Plain AES/GCM/NoPadding wraps the
	 * IV in a GCMParameterSpec with a 128-bit tag. Any other transformation is looked up by name
	 * and initialised with the IV spec.
	 */
	public static Cipher getCipherInstance(SecretKeySpec serverKey, IvParameterSpec serverIV, int mode, String algorithm) throws EARException {
		Cipher cipher = null;

		try {
			switch (algorithm) {
				case "AES/GCM/NoPaddingBC":
					cipher = Cipher.getInstance("AES/GCM/NoPadding", "BC");
					LOGGER.log(Level.FINE, "KMS:::GCM IV Length:::{0}", serverIV.getIV().length);
					if(mode == EncryptUtil.ENCRYPTMODE) {
						cipher.init(Cipher.ENCRYPT_MODE, serverKey, serverIV);
					}
					else if(mode == EncryptUtil.DECRYPTMODE) {
						cipher.init(Cipher.DECRYPT_MODE, serverKey, serverIV);
					}
					break;

				case "AES/GCM/NoPadding":
					cipher = Cipher.getInstance(algorithm);
					// The 128-bit tag adds 16 bytes to each ciphertext, so a 32-byte key encrypts
					// to 48 bytes.
					GCMParameterSpec spec = new GCMParameterSpec(128, serverIV.getIV());
					LOGGER.log(Level.FINE, "KMS:::GCM IV Length:::{0}", serverIV.getIV().length);
					if(mode == EncryptUtil.ENCRYPTMODE) {
						cipher.init(Cipher.ENCRYPT_MODE, serverKey, spec);
					}
					else if(mode == EncryptUtil.DECRYPTMODE) {
						cipher.init(Cipher.DECRYPT_MODE, serverKey, spec);
					}
					break;
					
				default:
					cipher = Cipher.getInstance(algorithm);
					if(mode == EncryptUtil.ENCRYPTMODE) {
						cipher.init(Cipher.ENCRYPT_MODE, serverKey, serverIV);
					}
					else if(mode == EncryptUtil.DECRYPTMODE) {
						cipher.init(Cipher.DECRYPT_MODE, serverKey, serverIV);
					}
					break;
			}

		} catch (NoSuchAlgorithmException e) {
			LOGGER.log(Level.SEVERE, "KMS:::NoSuchAlgorithmException while generating cipher:::");
			throw new EARException(e, EARErrorCode.ACP01);
		}
		catch (NoSuchPaddingException e) {
			LOGGER.log(Level.SEVERE, "KMS:::NoSuchPaddingException while generating cipher:::");
			throw new EARException(e, EARErrorCode.ACP02);
		}
		catch (InvalidKeyException e) {
			LOGGER.log(Level.SEVERE, "KMS:::InvalidKeyException while generating cipher:::");
			throw new EARException(e, EARErrorCode.ACP03);
		}
		catch (InvalidAlgorithmParameterException e) {
			LOGGER.log(Level.SEVERE, "KMS:::InvalidAlgorithmParameterException while generating cipher:::");
			throw new EARException(e, EARErrorCode.ACP04);
		}
		catch (NoSuchProviderException e) {
			LOGGER.log(Level.SEVERE, "KMS:::NoSuchProviderException while generating cipher:::");
			throw new EARException(e, EARErrorCode.ACP07);
		}
		return cipher;
	}

	/**
	 * Despite its name, this runs whichever direction the cipher was initialised for, over bytes 0
	 * to bytes_read of plainBytes, so a partly filled buffer can be passed. decryptKey uses it to
	 * decrypt.
	 */
	public static byte[] encryptBytes(Cipher cipher, byte[] plainBytes, int bytes_read) throws EARException {
		byte[] cipherBytes = null;
		try {
			cipherBytes = cipher.doFinal(plainBytes, 0, bytes_read);

		}
		catch (IllegalBlockSizeException e) {
			LOGGER.log(Level.SEVERE, "IllegalBlockSizeException while Encrypting/Decrypting::::", e);
			throw new EARException(EARErrorCode.AED01);
		}
		catch (BadPaddingException e) {
			LOGGER.log(Level.SEVERE, "BadPaddingException while Encrypting/Decrypting::::", e);
			throw new EARException(e, EARErrorCode.AED02);
		}

		return cipherBytes;
	}

	public static String getHash(String plainText) throws EARException {
		byte[] hashed = null;
		MessageDigest digest = null;

		try {
			digest = MessageDigest.getInstance("SHA-256");
			hashed = digest.digest(plainText.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			LOGGER.log(Level.SEVERE, "NoSuchAlgorithmException while calculating Hash::::", e);
			throw new EARException(e, EARErrorCode.AHS01);
		} catch (UnsupportedEncodingException e) {
			LOGGER.log(Level.SEVERE, "UnsupportedEncodingException while calculating Hash::::", e);
			throw new EARException(e, EARErrorCode.AHS02);
		}

		return HexConverterUtil.BASE16_ENCODE(hashed);
	}

	public static byte[] getHash(byte[] plainBytes) throws EARException {
		byte[] hashed = null;
		MessageDigest digest = null;

		try {
			digest = MessageDigest.getInstance("SHA-256");
			hashed = digest.digest(plainBytes);
		} catch (NoSuchAlgorithmException e) {
			LOGGER.log(Level.SEVERE, "NoSuchAlgorithmException while calculating Hash::::", e);
			throw new EARException(e, EARErrorCode.AHS01);
		}

		return hashed;
	}

	/**
	 * Keyed variant: HMAC-SHA256 under keyspec, returned as URL-safe Base64 without padding, so
	 * the 32-byte MAC becomes 43 characters (256 bits / 6 rounds up to 43).
	 */
	public static String getHash(String plainText, SecretKeySpec keyspec) throws EARException {
		byte[] hashed = null;
		Mac sha256_HMAC = null;
		try {
			sha256_HMAC = Mac.getInstance("HmacSHA256");
			sha256_HMAC.init(keyspec);
			hashed = sha256_HMAC.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			LOGGER.log(Level.SEVERE, "NoSuchAlgorithmException while calculating Hash::::", e);
			throw new EARException(e, EARErrorCode.AHS01);
		} catch (InvalidKeyException e) {
			LOGGER.log(Level.SEVERE, "KMS:::InvalidKeyException while generating Hash:::");
			throw new EARException(e, EARErrorCode.AHS04);
		}
		return Base64.getUrlEncoder().withoutPadding().encodeToString(hashed);
	}
	
	public static byte[] decryptKey(ByteArrayInputStream encryptedStream, SecretKeySpec keySpec) throws Exception {
		byte[] masterIv = new byte[12];
		// The first 12 bytes are the IV written by encryptKey. The rest, including the trailing
		// 16-byte GCM tag, is read whole as ciphertext.
		encryptedStream.read(masterIv, 0, 12);
		byte[] encryptedBytes = IOUtils.toByteArray(encryptedStream);
		IvParameterSpec ivSpec = new IvParameterSpec(masterIv);
		Cipher decryptCipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, EncryptUtil.DECRYPTMODE, "AES/GCM/NoPadding");
		return EncryptUtil.encryptBytes(decryptCipher, encryptedBytes, encryptedBytes.length);
		
	}
	
	public static byte[] encryptKey(byte[] plainBytes, SecretKeySpec keySpec) throws Exception {
		// A fresh IV on each call keeps one key from being used twice with the same IV under GCM.
		// decryptKey reads back exactly 12 bytes, so this IV must be 12 bytes long for the two to
		// round-trip.
		byte[] masterIv = RandomGenerator.getAESGCMIV();
		IvParameterSpec ivSpec = new IvParameterSpec(masterIv);
		Cipher encryptCipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, EncryptUtil.ENCRYPTMODE, "AES/GCM/NoPadding");
		byte[] encryptedBytes = EncryptUtil.encryptBytes(encryptCipher, plainBytes, plainBytes.length);
		
		// Output layout: 12-byte IV followed by the ciphertext
		ByteArrayOutputStream keywithMasterIv = new ByteArrayOutputStream();
		keywithMasterIv.write(masterIv);
		keywithMasterIv.write(encryptedBytes);
		// A 32-byte key yields 12 + 32 + 16 = 60 bytes.
		return keywithMasterIv.toByteArray();
	}
}
