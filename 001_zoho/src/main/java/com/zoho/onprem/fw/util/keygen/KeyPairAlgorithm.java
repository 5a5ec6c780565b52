/*
 * Maps each key-pair algorithm constant to its algorithm name string, which both getAlgoName and
 * toString return.
 */
package com.zoho.onprem.fw.util.keygen;

public enum KeyPairAlgorithm {
  RSA("RSA"),
  DSA("DSA"),
  EC("EC"),
  DIFFIE_HELLMAN("DiffieHellman");

  private final String algorithm;

  KeyPairAlgorithm(String algorithm) {
    this.algorithm = algorithm;
  }

  public String getAlgoName() {
    return algorithm;
  }

  @Override
  public String toString() {
    return algorithm;
  }
}
