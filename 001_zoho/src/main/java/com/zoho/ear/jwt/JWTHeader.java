package com.zoho.ear.jwt;

import com.zoho.ear.jwt.JWTConstants.HeaderClaims;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

/**
 * The JOSE header of a token: its claims as a JSON object, encoded as unpadded base64url.
 */
public class JWTHeader {
  private final JSONObject claims = new JSONObject();

  public JWTHeader() {
  }

  JWTHeader(JSONObject claims) {
    for (String key : claims.keySet()) {
      this.claims.put(key, claims.get(key));
    }
  }

  /** Replaces any earlier value of the same claim. */
  public void addClaim(String key, String value) {
    claims.put(key, value);
  }

  public String getAlgorithm() {
    return claims.optString(HeaderClaims.ALGORITHM.getValue(), null);
  }

  public String getEncryptionAlgorithm() {
    return claims.optString(HeaderClaims.ENCRYPTION_ALGORITHM.getValue(), null);
  }

  public String getEncodedString() {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
  }
}
