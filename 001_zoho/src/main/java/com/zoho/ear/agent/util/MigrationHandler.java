/*
 * Copies a module resource's key from an old org to a new org. It reads the key and optional IV
 * for the old org, picks a wrapping key for the new org, and stores the same raw key under the new
 * org. Each failing stage becomes its own EARException code from AMM01 to AMM06, so callers can
 * tell which step broke.
 */
package com.zoho.ear.agent.util;

import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.HexConverterUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class MigrationHandler {

    static final Logger LOGGER = Logger.getLogger(MigrationHandler.class.getName());

    public static void migrateModuleKey(String resourceId, String oldOrgId, String newOrgId, String refreshToken, String sourceId) throws JSONException, EARException {

        // The reply must carry a status field, because org.json's getString throws JSONException
        // when it is missing, and that exception leaves the method without being wrapped.
        JSONObject responseJson = RemoteKeyManagement.getDEK(resourceId, oldOrgId, 0, refreshToken, sourceId);

        //20. Check If key iv exists in old org
        if (responseJson.getString("status").equals("success")) {
            //30. Prepare KeyIv Parameters
            JSONObject orgKeyIv = new JSONObject();
            JSONObject keyObj = new JSONObject();
            // This keeps -1 only if the partition lookup itself returns -1, and the catch below
            // reads it to choose the error code.
            int kmsPartitionId = -1;

            try {
                //40.1 Fetch Partition corresponding to target Org
                kmsPartitionId = KeyManagementDBUtil.getKMSPartitionId(newOrgId);

            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "KMS Module:::Exception while fetching partition id from DB:::", e);
                throw new EARException(EARException.EARErrorCode.AMM05);
            }
            try {
                //40.2 Check Key in target Org

                keyObj = KeyManagementDBUtil.getKmsId(resourceId, newOrgId);
                // Three cases pick the new org's wrapping key: a stored row with a KMS_ID reuses
                // that exact DEK, a row without one falls back to the KEK for the org's partition,
                // and no row at all requests a DEK with flag 1 and no KMS id.
                if (keyObj != null && !keyObj.isEmpty()) {
                    if (!keyObj.isNull("KMS_ID")) {
                        orgKeyIv = KeyManagementCache.getKMSDEK(Long.parseLong(newOrgId), 0, refreshToken, String.valueOf(keyObj.getLong("KMS_ID")), false, sourceId);

                    } else {
                        orgKeyIv = KeyManagementCache.getKEK(newOrgId, kmsPartitionId, refreshToken, 0, null, sourceId);
                    }
                } else {
                    orgKeyIv = KeyManagementCache.getKMSDEK(Long.parseLong(newOrgId), 1, refreshToken, null, false, sourceId);

                }

            } catch (Exception e) {
                // Any failure above, including a NumberFormatException from Long.parseLong on a
                // non-numeric newOrgId, becomes AMM06 while the partition id is -1 and AMM01
                // otherwise.
                if (kmsPartitionId == -1) {
                    LOGGER.log(Level.SEVERE, "KMS Module Migration:::DEK Not fetched from KMS Server:::", e);
                    throw new EARException(EARException.EARErrorCode.AMM06);
                } else {
                    LOGGER.log(Level.SEVERE, "KMS Module Migration:::KEK Not fetched from KMS Server:::", e);
                    throw new EARException(EARException.EARErrorCode.AMM01);
                }
            }

            try {
                //50. Insert keyiv in target org
                if (responseJson.has("iv")) {
                    // The old org's key and IV arrive as hex text and are decoded to bytes, and a
                    // reply without an IV stores null. A missing key field raises JSONException,
                    // which maps to AMM02 ahead of the general AMM03 catch.
                    KeyManagementDBUtil.storeKey(resourceId, newOrgId, orgKeyIv, HexConverterUtil.BASE16_DECODE(responseJson.getString("key")), HexConverterUtil.BASE16_DECODE(responseJson.getString("iv")));
                } else {
                    KeyManagementDBUtil.storeKey(resourceId, newOrgId, orgKeyIv, HexConverterUtil.BASE16_DECODE(responseJson.getString("key")), null);

                }
            } catch (JSONException e) {
                LOGGER.log(Level.SEVERE, "KMS Module Migration:::JSON Exception while migrating key:::", e);
                throw new EARException(EARException.EARErrorCode.AMM02);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "KMS Module Migration:::Exception while storing in new Org Space:::", e);
                throw new EARException(EARException.EARErrorCode.AMM03);
            }
        } else {
            // Because err_msg is read with getString, a failure reply without it throws
            // JSONException instead of reaching AMM04.
            LOGGER.log(Level.SEVERE, "KMS Module Migration:::KeyIv not found in Old Org:::" + responseJson.getString("err_msg"));

            throw new EARException(EARException.EARErrorCode.AMM04);
        }
    }
}
