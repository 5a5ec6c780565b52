// Stand-in for the outside security filter's payload-encryption key provider interface
// (com.adventnet.iam.security.PayloadEncryptionKeyManager): the methods the filter calls on the provider the
// application hands it, as EARKeyManager implements them.
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public interface PayloadEncryptionKeyManager {

    String getProviderName();

    String storeClientPublicKey(HttpServletRequest request, String orgId, String clientId, String publicKey, int expiry,
            JSONObject keyMetaData) throws Exception;

    String getClientPublicKey(HttpServletRequest request, String keyId, JSONObject keyMetaData) throws Exception;

    JSONArray getServerKeyMeta(HttpServletRequest request) throws Exception;

    String getServerPrivateKey(HttpServletRequest request, String keyId, JSONObject keyMetaData) throws Exception;

    String getServerPublicKey(HttpServletRequest request, String keyId, JSONObject keyMetaData) throws Exception;

    String getSymmetricKey(HttpServletRequest request, String spaceId, String keyId, JSONObject keyMetaData) throws Exception;

    void storeSymmetricKey(HttpServletRequest request, String spaceId, String keyId, String sharedKey, int keyExpiry,
            JSONObject keyMetaData) throws Exception;

    void deleteSymmetricKey(HttpServletRequest request, String spaceId, String keyId, JSONObject keyMetaData) throws Exception;
}
