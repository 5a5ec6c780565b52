package com.zoho.ear.jwt;

import com.zoho.ear.jwt.JWTConstants.AlogrithmHeaders;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.util.Base64;

import org.json.JSONObject;

/**
 * A compact token as JWTGenerator writes it: a JWS has three dot-separated parts (header, payload,
 * signature), a JWE five (header, wrapped key, IV, ciphertext, tag), with the encoded header as the
 * AAD of the content encryption.
 */
public class JWTToken {
  private final String[] parts;
  private final JWTHeader header;

  public JWTToken(String token) {
    parts = token.split("\\.", -1);
    if (parts.length != 3 && parts.length != 5) {
      throw new IllegalArgumentException("A token has 3 (JWS) or 5 (JWE) parts, this one has " + parts.length);
    }
    header = new JWTHeader(new JSONObject(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8)));
  }

  /**
   * Unwraps the content key with privateKey and decrypts the JWE payload with it.
   */
  public String decrypt(AESAlgorithm encalg, RSAAlgorithm rsaalg, PrivateKey privateKey) throws Exception {
    if (parts.length != 5) {
      throw new IllegalArgumentException("Not a JWE token");
    }
    String aesKey = rsaalg.decryptWithPrivateKey(parts[1], AlogrithmHeaders.getAlgorithm(header.getAlgorithm()), privateKey);
    encalg.setAESKeyBytes(Base64.getDecoder().decode(aesKey));
    return encalg.decrypt(parts[3], parts[2], parts[4], AlogrithmHeaders.getAlgorithm(header.getEncryptionAlgorithm()),
        parts[0].getBytes());
  }

  /**
   * Checks the JWS signature with the Base64 X.509 public key.
   */
  public boolean verify(RSAAlgorithm rsaalg, String publicKey) throws Exception {
    if (parts.length != 3) {
      throw new IllegalArgumentException("Not a JWS token");
    }
    return rsaalg.verify(parts[0] + "." + parts[1], parts[2], AlogrithmHeaders.getAlgorithm(header.getAlgorithm()), publicKey);
  }
}
