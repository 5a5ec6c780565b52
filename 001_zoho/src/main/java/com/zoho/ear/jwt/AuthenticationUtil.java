/*
 * Generates 4096-bit RSA key pairs wrapped in KeypairMeta, which exposes them as Base64 text, and
 * builds short-lived signed JWTs. The token's algorithm comes from the builder's default, and the
 * signing key comes from the RSAAlgorithm instance.
 */
package com.zoho.ear.jwt;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Base64;

public class AuthenticationUtil {
  public static KeypairMeta generateKeyPair() throws Exception {
    // The algorithm name and key size are stored first and then read back to configure the
    // generator, so the meta always describes the pair it holds.
    KeypairMeta keypairmeta = new KeypairMeta("RSA", 4096);
    KeyPairGenerator kpGen = KeyPairGenerator.getInstance(keypairmeta.getAlgorithm());
    // Initialise the keypair generator
    kpGen.initialize(keypairmeta.getKeySize());
    // Generate the keypair
    KeyPair rsaKeyPair = kpGen.generateKeyPair();
    // setKeypair takes the private key first, the reverse of the getPublic/getPrivate order used
    // to build it.
    keypairmeta.setKeypair(rsaKeyPair.getPrivate(), rsaKeyPair.getPublic());
    return keypairmeta;
  }

  public static String generateJWTSignature() throws Exception {
    JWTGenerator.Builder builder = JWTGenerator.newBuilder();
    long time = System.currentTimeMillis();
    // With time = 1000, iat is 1000 and exp is 601000, a 10-minute lifetime in milliseconds. No
    // algorithm is set, so the builder's default alg is used.
    String signaturejwt = builder.setIssuedAtTime(time).setExpirationTime(time + 600000).setType("JWT").build()
        .sign(RSAAlgorithm.getInstance());

    return signaturejwt;
  }

  /**
   * keypair stays null until setKeypair is called, and both encoded-key getters dereference it, so
   * a pair must be set before either is read.
   */
  public static class KeypairMeta {
    private String algorithm;
    private int keySize;
    private Keypair keypair;

    static class Keypair {
      private PublicKey publicKey;
      private PrivateKey privateKey;

      public Keypair(PrivateKey privateKey, PublicKey publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
      }

      public PublicKey getPublicKey() {
        return publicKey;
      }

      public PrivateKey getPrivateKey() {
        return privateKey;
      }
    }

    public KeypairMeta(String algorithm, int keySize) {
      this.algorithm = algorithm;
      this.keySize = keySize;
    }

    public String getAlgorithm() {
      return algorithm;
    }

    public int getKeySize() {
      return keySize;
    }

    public void setKeypair(PrivateKey privatekey, PublicKey publickey) {
      keypair = new Keypair(privatekey, publickey);
    }

    public Keypair getKeypair() {
      return keypair;
    }

    /**
     * Uses the standard Base64 alphabet with padding, not the URL-safe one used for token
     * segments.
     */
    public String getEncodedPublicKey() { // X.509 encoded
      PublicKey pubKey = keypair.getPublicKey();
      return Base64.getEncoder().encodeToString(pubKey.getEncoded());
    }

    public String getEncodedPrivateKey() { // PKCS#8 encoded
      PrivateKey prvKey = keypair.getPrivateKey();
      return Base64.getEncoder().encodeToString(prvKey.getEncoded());
    }

  }

}
