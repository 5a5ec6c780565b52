package com.zoho.ear.jwt;

import com.zoho.ear.jwt.JWTConstants.PayloadClaims;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

/**
 * The claims of a token as a JSON object, encoded as unpadded base64url. getPayload gives the raw
 * "payload" claim, which JWE encrypts in place of the claim set.
 */
public class JWTPayload {
  private final JSONObject claims = new JSONObject();

  public void addClaim(String key, String value) {
    claims.put(key, value);
  }

  public void addClaim(String key, long value) {
    claims.put(key, value);
  }

  public String getPayload() {
    return claims.optString(PayloadClaims.PAYLOAD.getValue(), null);
  }

  public String getEncodedString() {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
  }
}
