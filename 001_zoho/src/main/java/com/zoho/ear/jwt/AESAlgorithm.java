package com.zoho.ear.jwt;

import com.zoho.ear.common.util.RandomGenerator;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class provides cryptographic operations using the AES algorithm for
 * encryption and decryption.
 * 
 * <p>
 * The AES algorithm can be used to encrypt sensitive data and decrypt it back
 * to its original form. The encryption is done with a secret key, which is
 * auto generated if not provided. The decryption requires the same key along
 * with additional data such as the initialization vector (IV) and the
 * authentication tag.
 * </p>
 * 
 */
public class AESAlgorithm {
  private static final Logger LOGGER = Logger.getLogger(AESAlgorithm.class.getName());

  /**
   * The single key for encrypt and decrypt; setAESKeyBytes replaces it for all later calls on this
   * instance.
   */
  private SecretKeySpec aesKey = null;

  /*
   * Instantiates a new AESAlgorithm object with a random AES key.
   */
  public AESAlgorithm() {
    aesKey = new SecretKeySpec(RandomGenerator.getAESKey(), "AES");
  }

  /*
   * Instantiates a new AESAlgorithm object with a given AES key.
   * 
   * @param aesKeyBytes
   * The AES key as a byte array.
   */
  public AESAlgorithm(byte[] aesKeyBytes) {
    // SecretKeySpec does not check the length; a key that is not 16, 24 or 32 bytes fails later in
    // cipher.init with InvalidKeyException.
    aesKey = new SecretKeySpec(aesKeyBytes, "AES");
  }

  /*
   * Encrypts the given data using the AES algorithm.
   * 
   * @param data
   * The data to be encrypted.
   * 
   * @param algorithm
   * The encryption algorithm to use (e.g., "AES/GCM/NoPadding").
   * 
   * @param aad
   * Additional authenticated data.
   * 
   * @return the encrypted data in the format IV.cipherBytes.authTag.
   * 
   * @throws NoSuchAlgorithmException
   * If the specified algorithm is not available.
   * 
   * @throws NoSuchPaddingException
   * If the specified padding scheme is not available.
   * 
   * @throws InvalidKeyException
   * If the AES key is invalid.
   * 
   * @throws IllegalBlockSizeException
   * If the block size of the cipher is invalid.
   * 
   * @throws BadPaddingException
   * If the padding of the data is invalid.
   * 
   * @throws InvalidAlgorithmParameterException
   * If the specified algorithm parameters are invalid.
   */
  public String encrypt(String data, String algorithm, byte[] aad) throws NoSuchAlgorithmException,
      NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
      BadPaddingException {
    // algorithm must be a JCA transformation string; callers map header names to it through
    // AlogrithmHeaders.getAlgorithm.
    Cipher cipher = Cipher.getInstance(algorithm);
    byte[] ivBytes = null;
    // Exact, case-sensitive match, so any other spelling takes the IvParameterSpec branch.
    if (algorithm.equals("AES/GCM/NoPadding")) {
      // GCM takes its IV through a GCMParameterSpec with a 128-bit tag
      ivBytes = RandomGenerator.getAESGCMIV();
      GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, ivBytes);
      cipher.init(Cipher.ENCRYPT_MODE, aesKey, gcmParameterSpec);
    } else {
      // other modes take a plain IV
      ivBytes = RandomGenerator.getAESIV();
      IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);
      cipher.init(Cipher.ENCRYPT_MODE, aesKey, ivParameterSpec);
    }
    // Must come after init and before doFinal; the aad is bound into the tag, so decrypt must pass
    // the identical bytes.
    if (algorithm.equals("AES/GCM/NoPadding")) {
      cipher.updateAAD(aad);
    }
    byte[] cipherBytesWithAuthTag = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
    // In GCM, doFinal appends the 16-byte (128-bit) tag, e.g. 20 plaintext bytes give 36 output
    // bytes, split as 20 + 16.
    int tagLength = algorithm.equals("AES/GCM/NoPadding") ? 16 : 0;
    byte[] cipherBytes = new byte[cipherBytesWithAuthTag.length - tagLength];
    byte[] authTag = new byte[tagLength];
    System.arraycopy(cipherBytesWithAuthTag, 0, cipherBytes, 0, cipherBytesWithAuthTag.length - tagLength);
    System.arraycopy(cipherBytesWithAuthTag, cipherBytesWithAuthTag.length - tagLength, authTag, 0, tagLength);
    // URL-safe Base64 with padding, joined by '.'; decrypt takes these three parts as separate
    // arguments.
    return Base64.getUrlEncoder().encodeToString(ivBytes) + "."
        + Base64.getUrlEncoder().encodeToString(cipherBytes) + "."
        + Base64.getUrlEncoder().encodeToString(authTag);
  }

  /*
   * Decrypts the given encrypted data using the AES algorithm.
   * 
   * @param data
   * The encrypted data to be decrypted.
   * 
   * @param iv
   * The initialization vector (IV) used for encryption.
   * 
   * @param authTag
   * The authentication tag used for encryption.
   * 
   * @param algorithm
   * The encryption algorithm to use (e.g., "AES/GCM/NoPadding").
   * 
   * @param aad
   * Additional authenticated data.
   * 
   * @return the decrypted data as a string.
   * 
   * @throws NoSuchAlgorithmException
   * If the specified algorithm is not available.
   * 
   * @throws NoSuchPaddingException
   * If the specified padding scheme is not available.
   * 
   * @throws InvalidKeyException
   * If the AES key is invalid.
   * 
   * @throws IllegalBlockSizeException
   * If the block size of the cipher is invalid.
   * 
   * @throws BadPaddingException
   * If the padding of the decrypted data is invalid.
   * 
   * @throws InvalidAlgorithmParameterException
   * If the specified algorithm parameters are invalid.
   */
  public String decrypt(String data, String iv, String authTag, String algorithm, byte[] aad)
      throws IllegalBlockSizeException, BadPaddingException,
      InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException {

    Cipher cipher = Cipher.getInstance(algorithm);

    // Inputs must be URL-safe Base64 as encrypt produces; other characters make decode throw
    // IllegalArgumentException.
    byte[] cipherTextBytes = Base64.getUrlDecoder().decode(data);
    byte[] ivBytes = Base64.getUrlDecoder().decode(iv);
    byte[] authTagBytes = Base64.getUrlDecoder().decode(authTag);
    // The tag goes back after the ciphertext because the cipher reads both as one buffer,
    // reversing the split made in encrypt.
    byte[] cipherBytes = new byte[cipherTextBytes.length + authTagBytes.length];
    System.arraycopy(cipherTextBytes, 0, cipherBytes, 0, cipherTextBytes.length);
    System.arraycopy(authTagBytes, 0, cipherBytes, cipherTextBytes.length, authTagBytes.length);

    if (algorithm.equals("AES/GCM/NoPadding")) {
      GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, ivBytes);
      cipher.init(Cipher.DECRYPT_MODE, aesKey, gcmParameterSpec);
    } else {
      IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);
      cipher.init(Cipher.DECRYPT_MODE, aesKey, ivParameterSpec);
    }

    // aad must equal the bytes given at encryption, or doFinal throws AEADBadTagException, a
    // BadPaddingException.
    if (algorithm.equals("AES/GCM/NoPadding")) {
      cipher.updateAAD(aad);
    }
    LOGGER.log(Level.INFO, "JWE Decrypted successfully");
    return new String(cipher.doFinal(cipherBytes), StandardCharsets.UTF_8);

  }

  /*
   * Sets the AES key.
   * 
   * @param aesKeyBytes
   * The AES key as a byte array.
   */
  protected void setAESKeyBytes(byte[] aesKeyBytes) {
    aesKey = new SecretKeySpec(aesKeyBytes, "AES");
  }

  /*
   * Returns the AES key.
   * 
   * @return the AES key as a byte array.
   */
  protected byte[] getAESKeyBytes() {
    // Raw key bytes, which JWTGenerator.encrypt wraps with RSA for the recipient.
    return aesKey.getEncoded();
  }
}
