/*
 * Builder collects header claims, with alg defaulting to the Java name for PS512, and payload
 * claims into a JWTHeader and a JWTPayload. build hands those objects to a generator. sign
 * produces header.payload.signature through RSAAlgorithm. encrypt produces header, then an
 * RSA-wrapped AES key, then AESAlgorithm's IV.ciphertext.tag, all joined by dots. Every header
 * algorithm name passes through AlogrithmHeaders.getAlgorithm before use.
 */
package com.zoho.ear.jwt;

import com.zoho.ear.jwt.JWTConstants.AlogrithmHeaders;
import com.zoho.ear.jwt.JWTConstants.HeaderClaims;
import com.zoho.ear.jwt.JWTConstants.PayloadClaims;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class JWTGenerator {
  private JWTHeader headerClaims;
  private JWTPayload payloadClaims;

  /**
   * Both claim fields stay null here, so sign and encrypt only work on generators made from a
   * Builder.
   */
  public JWTGenerator() {
  }

  /**
   * Assigns the builder's claim objects by reference, so setters called on the builder after build
   * still change this generator's claims.
   */
  public JWTGenerator(Builder builder) {
    this.headerClaims = builder.headerClaims;
    this.payloadClaims = builder.payloadClaims;
  }

  /**
   * Sign the JWT using the signature algorithm specified in the header.
   * 
   * @param alg RSAAlgorithm
   * @return the signed token as header.payload.signature
   * @throws InvalidKeyException
   * @throws NoSuchAlgorithmException
   * @throws SignatureException
   * @throws InvalidAlgorithmParameterException
   */
  public String sign(RSAAlgorithm alg)
      throws InvalidKeyException,
      NoSuchAlgorithmException, SignatureException,
      InvalidAlgorithmParameterException {
    // The signing input is the two encoded segments joined by a dot. For example, an alg of
    // "PS512" resolves to "SHA512withRSA/PSS", and the key is whatever RSAAlgorithm holds.
    String header = headerClaims.getEncodedString(), payload = payloadClaims.getEncodedString();
    String signature = alg.sign(header + "." + payload,
        AlogrithmHeaders.getAlgorithm(headerClaims
            .getAlgorithm()));
    return header + "." + payload
        + "." + signature;
  }

  /**
   * Same layout as the one-argument sign, but signs with the caller's private key.
   */
  public String sign(RSAAlgorithm alg, PrivateKey privateKey) throws InvalidKeyException, NoSuchAlgorithmException,
      SignatureException, InvalidAlgorithmParameterException {
    String payload = payloadClaims.getEncodedString();
    return sign(alg, privateKey, payload);
  }

  /**
   * payload is used as given, so the caller must pass it already encoded; it becomes the middle
   * segment unchanged.
   */
  public String sign(RSAAlgorithm alg, PrivateKey privateKey, String payload) throws InvalidKeyException,
      NoSuchAlgorithmException, SignatureException, InvalidAlgorithmParameterException {
    String header = headerClaims.getEncodedString();
    String signature = alg.sign(header + "." + payload,
        AlogrithmHeaders.getAlgorithm(headerClaims
            .getAlgorithm()),
        privateKey);
    return header + "." + payload
        + "." + signature;
  }

  public String encrypt(AESAlgorithm encalg, RSAAlgorithm rsaalg, String rsaPublicKey) throws InvalidKeyException,
      NoSuchAlgorithmException,
      NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
      BadPaddingException, InvalidKeySpecException {
    // Encrypts payloadClaims.getPayload() rather than the encoded string that sign uses.
    String header = headerClaims.getEncodedString(), payload = payloadClaims.getPayload();
    // These are the same key bytes encalg encrypts with, so the wrapped key opens this exact
    // ciphertext.
    byte[] aesKey = encalg.getAESKeyBytes();
    // The enc claim picks the AES cipher. "A256GCM" maps to "AES/GCM/NoPadding", which is the only
    // value that makes AESAlgorithm use GCM with AAD and a 16-byte tag. The encoded header bytes
    // serve as AAD, so the decrypting side must supply identical header bytes.
    String encryptedPayload = encalg.encrypt(payload,
        AlogrithmHeaders.getAlgorithm(headerClaims.getEncryptionAlgorithm()), header.getBytes());
    // The header's alg claim, after name mapping, is passed as the cipher for wrapping the AES key
    // with the given public key.
    String encryptedAESKey = rsaalg.encryptWithPublicKey(rsaPublicKey, aesKey,
        AlogrithmHeaders.getAlgorithm(headerClaims.getAlgorithm()));
    return header + "." + encryptedAESKey + "." + encryptedPayload;

  }

  /**
   * Create a JWTGenerator instance using a JWTGenerator builder.
   * 
   * @return a JWTGenerator instance.
   */
  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   * Builder is a way to create a new JWTGenerator instance
   * with the default value or all the context for JWT.
   */
  public static class Builder {
    private JWTHeader headerClaims;
    private JWTPayload payloadClaims;

    /**
     * Each Builder starts with its own empty claim objects before the default alg is added.
     */
    public Builder() {
      headerClaims = new JWTHeader();
      payloadClaims = new JWTPayload();
      initDefaultClaims();
    }

    public void initDefaultClaims() {
      // Stores the Java name rather than "PS512", which getAlgorithm later passes through
      // unchanged.
      this.setAlgorithm(AlogrithmHeaders.PS512.getValue());
    }

    /**
     * Accepts a JOSE name such as "PS256" or a Java name, because getAlgorithm maps the former and
     * returns the latter as is.
     */
    public Builder setAlgorithm(String algorithm) {
      headerClaims.addClaim(HeaderClaims.ALGORITHM.getValue(), algorithm);
      return this;
    }

    public Builder setType(String type) {
      headerClaims.addClaim(HeaderClaims.TYPE.getValue(), type);
      return this;
    }

    public Builder setIssuer(String issuer) {
      payloadClaims.addClaim(PayloadClaims.ISSUER.getValue(), issuer);
      return this;
    }

    public Builder setSubject(String subject) {
      payloadClaims.addClaim(PayloadClaims.SUBJECT.getValue(), subject);
      return this;
    }

    public Builder setAudience(String audience) {
      payloadClaims.addClaim(PayloadClaims.AUDIENCE.getValue(), audience);
      return this;
    }

    /**
     * Stored as a raw long in whatever unit the caller uses; AuthenticationUtil passes epoch
     * milliseconds.
     */
    public Builder setExpirationTime(long expirationTime) {
      payloadClaims.addClaim(PayloadClaims.EXPIRATION.getValue(), expirationTime);
      return this;
    }

    public Builder setNotBeforeTime(long notBeforeTime) {
      payloadClaims.addClaim(PayloadClaims.NOT_BEFORE.getValue(), notBeforeTime);
      return this;
    }

    public Builder setIssuedAtTime(long issuedAtTime) {
      payloadClaims.addClaim(PayloadClaims.ISSUED_AT.getValue(), issuedAtTime);
      return this;
    }

    public Builder setJWTId(String jwtId) {
      payloadClaims.addClaim(PayloadClaims.JWT_ID.getValue(), jwtId);
      return this;
    }

    public Builder setPayload(String payload) {
      payloadClaims.addClaim(PayloadClaims.PAYLOAD.getValue(), payload);
      return this;
    }

    /**
     * encrypt reads this claim to choose the AES cipher; sign ignores it.
     */
    public Builder setEncryptionAgorithm(String encAlgorithm) {
      headerClaims.addClaim(HeaderClaims.ENCRYPTION_ALGORITHM.getValue(), encAlgorithm);
      return this;
    }

    public Builder setKeyId(String keyId) {
      headerClaims.addClaim(HeaderClaims.KEY_ID.getValue(), keyId);
      return this;
    }

    /**
     * The key is not checked, so it can also set standard names such as "alg".
     */
    public Builder setCustomHeader(String key, String value) {
      headerClaims.addClaim(key, value);
      return this;
    }

    /**
     * Constructs a new JWTGenerator from this Builder.
     * 
     * @return a new JWTGenerator
     */

    public JWTGenerator build() {
      // The new generator shares this builder's claim objects instead of copying them.
      JWTGenerator jwtGenerator = new JWTGenerator(this);
      return jwtGenerator;
    }
  }

}
