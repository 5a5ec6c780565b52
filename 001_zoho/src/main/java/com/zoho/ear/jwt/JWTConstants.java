/*
 * Names the JWT header and payload claims and maps JOSE algorithm names to the Java names the
 * crypto calls expect.
 */
package com.zoho.ear.jwt;

import java.util.HashMap;

public class JWTConstants {
  public static final String JWT_TYPE = "JWT";

  public enum PayloadClaims {
    ISSUER("iss"),
    SUBJECT("sub"),
    AUDIENCE("aud"),
    EXPIRATION("exp"),
    NOT_BEFORE("nbf"),
    ISSUED_AT("iat"),
    JWT_ID("jti"),
    SOURCE_IP("sip"),
    PAYLOAD("payload"),
    SIGNATURE("sign"),
    ENCRYPTEDKEY("key"),
    IV("iv"),
    AUTHTAG("tag");

    String value;

    PayloadClaims(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }

  public enum HeaderClaims {
    ALGORITHM("alg"),
    TYPE("typ"),
    KEY_ID("kid"),
    ENCRYPTION_ALGORITHM("enc");

    String value;

    HeaderClaims(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }

  public enum AlogrithmHeaders {
    PS256("SHA256withRSA/PSS"),
    PS512("SHA512withRSA/PSS"),
    A256GCM("AES/GCM/NoPadding"),
    RSA_OAEP_256("RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING"),
    RS256("SHA256withRSA");

    private static HashMap<String, String> map = new HashMap<String, String>();

    String value;

    static {
      for (AlogrithmHeaders algorithm : AlogrithmHeaders.values()) {
        map.put(algorithm.name(), algorithm.getValue());
      }
    }

    AlogrithmHeaders(String value) {
      this.value = value;
    }

    public static String getAlgorithm(String key) {
      // Hyphens become underscores to match the constant names. For example, "RSA-OAEP-256"
      // becomes RSA_OAEP_256 and resolves to "RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING".
      String modifiedKey = key.replaceAll("-", "_");
      // Unknown keys come back unchanged, so a Java name such as "SHA512withRSA/PSS" passes
      // straight through.
      if (!map.containsKey(modifiedKey)) {
        return key;
      }
      return map.get(modifiedKey);
    }

    public String getValue() {
      return value;
    }
  }

}
