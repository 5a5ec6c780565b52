package com.zoho.onprem.fw.util.keygen;

import com.zoho.onprem.fw.functions.ThrowableFunction;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.annotation.Nonnull;

/**
 * A default implementation for generating and updating the key with the key-pair object
 * using the specified algorithm name.
 *
 * <p>
 * Implementations of this class must provide mechanisms for storing and updating
 * the generated key. This can be done by overriding the `setPublicKey(String)` or `setPrivateKey(String)` methods,
 * allowing flexibility in handling how and where the keys are stored
 * (e.g., writing to a database, file system, or configuration manager).
 * </p>
 *
 * <p>
 * Example use case: Generating cryptographic key pairs, such as RSA or EC keys,
 * and securely storing them in a predefined location.
 * </p>
 */
public class DefaultKeyPairGenerator extends AbstractKeyGenerator<KeyPair> {

  /**
   * Algorithm and size are fixed per instance. Each setKey call creates a fresh pair.
   */
  private final KeyPairAlgorithm algorithm;
  private final int              keySize;

  public DefaultKeyPairGenerator(KeyPairAlgorithm algorithm, int keySize) {
    this.algorithm = algorithm;
    this.keySize = keySize;
  }

  @Override
  @Nonnull
  protected KeyPair generateKey() throws Exception {
    // A null algorithm throws NullPointerException here.
    KeyPairGenerator keyGen = KeyPairGenerator.getInstance(algorithm.getAlgoName());
    // The size must suit the algorithm. initialize throws InvalidParameterException for one the
    // provider does not support.
    keyGen.initialize(keySize);
    return keyGen.generateKeyPair();
  }

  @Override
  protected void updateKey(@Nonnull KeyPair keyPair) throws Exception {
    // The public key is stored first. If setPublicKey throws, the private key is never stored.
    setPublicKey(getKeyEncoder().apply(keyPair.getPublic()));
    setPrivateKey(getKeyEncoder().apply(keyPair.getPrivate()));
  }

  @Override
  protected void postProcess() {
    //No Op
  }

  /**
   * Updates the generated key in a persistent storage or other mechanisms.
   *
   * <p>
   * Subclasses **must** implement this method to define how the generated key
   * is stored or used. Examples include:
   * <ul>
   *     <li>Writing the key to a file.</li>
   *     <li>Storing it in a database.</li>
   *     <li>Updating a secure key storage system.</li>
   * </ul>
   * </p>
   *
   *
   * @param publicKey
   */
  protected void setPublicKey(@Nonnull String publicKey) {
  }

  /**
   * Updates the generated key in a persistent storage or other mechanisms.
   *
   * <p>
   * Subclasses **must** implement this method to define how the generated key
   * is stored or used. Examples include:
   * <ul>
   *     <li>Writing the key to a file.</li>
   *     <li>Storing it in a database.</li>
   *     <li>Updating a secure key storage system.</li>
   * </ul>
   * </p>
   *
   * @param privateKey
   */
  protected void setPrivateKey(@Nonnull String privateKey) {
  }

  /**
   * Standard Base64 with padding and no line breaks. n encoded bytes become 4*ceil(n/3)
   * characters, e.g. 294 bytes become 392.
   */
  protected ThrowableFunction<Key, String> getKeyEncoder() {
    return key -> Base64.getEncoder().encodeToString(key.getEncoded());
  }
}
