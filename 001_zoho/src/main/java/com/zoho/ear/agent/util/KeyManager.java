package com.zoho.ear.agent.util;

import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EARInternalConfiguration;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The key management class is used as an interface to the KeyManagement service using the central key management service.
 */
public class KeyManager {

    static final Logger LOGGER = Logger.getLogger(KeyManager.class.getName());

    private static volatile KeyManager instance = null;

    /**
     * Synchronized with a null check inside, so callers that reach here at the same time all get
     * the one instance created first.
     */
    private static synchronized KeyManager createInstance() {

        if (instance == null) {
            instance = new KeyManager();
        }
        return instance;
    }

    /**
     * To get an instance.
     *
     * @return {@link KeyManager}
     */
    public static KeyManager getInstance() throws EARException {

        // Returns the stored instance without taking the lock. Only calls made before it is set go
        // through createInstance.
        if (instance != null) {
            return instance;
        }
        LOGGER.log(Level.INFO, ":::KMS:::DeleteKey:::Creating Single instance:::");
        instance = createInstance();
        return instance;
    }

    /**
     * Delete the key specified in KMS
     *
     * @return true if deletion is success
     * @throws JSONException, EARException {@link JSONException}, {@link EARException}
     */
    public boolean deleteKMSKey(String keyId, String refreshToken) throws JSONException, EARException {
        //10. Prepare Key ID Paramters
        JSONObject params = new JSONObject();

        // The restriction check runs before any parameter is built or request sent, so a
        // restricted "DEL_01" call fails with AKM18 and nothing reaches the service. The id
        // checked here is also the sourceId sent below.
        if (EARInternalConfiguration.isRestrictedApi(refreshToken, "DEL_01")) //No I18N
        {
            LOGGER.log(Level.SEVERE, ":::KMS:::Deprecated API:::");
            throw new EARException(EARException.EARErrorCode.AKM18);
        }
        params.put("keyLabel", keyId); //No I18N

        params.put("kmsType", String.valueOf(EARInternalConfiguration.getKMSType(refreshToken))); //No I18N
        params.put("sourceId", "DEL_01"); //No I18N

        //20. Delete Key in KMS
        try {
            // Any EARException from the call is logged and replaced by AKM02, so the cause is only
            // in the log. The method never returns false: it returns true or throws.
            HttpHandler.getHTTPResponse(OAuthUtilLite.getEARDomain() + "/zkms/v1/key", params, "DELETE", true, refreshToken, null); //No I18N

            LOGGER.log(Level.INFO, ":::KMS:::Key Deleted in KMS:::{0}", keyId); //No I18N
            return true;
        } catch (EARException e) {
            LOGGER.log(Level.SEVERE, ":::KMS:::Key Not Deleted in KMS:::{0}::::Exception:::{1}", new Object[] {new JSONArray().put(keyId), e}); //No I18N
            throw new EARException(EARException.EARErrorCode.AKM02);
        }
    }

    /**
     * The restriction check comes first, so a restricted call fails with AKM18 even for orgId -1.
     * Otherwise -1 is refused with AKM03 without calling the service, and a failed call becomes
     * AKM06.
     */
    public boolean deleteKMSDEK(long orgId, String refreshToken) throws JSONException, EARException {

        if (EARInternalConfiguration.isRestrictedApi(refreshToken, "DEL_02")) //No I18N
        {
            LOGGER.log(Level.SEVERE, ":::KMS:::Deprecated API:::");
            throw new EARException(EARException.EARErrorCode.AKM18);
        }
        if (orgId != -1L) {
            //10. Prepare Key ID Paramters
            JSONObject params = new JSONObject();

            params.put("orgId", String.valueOf(orgId)); //No I18N
            params.put("kmsType", String.valueOf(EARInternalConfiguration.getKMSType(refreshToken))); //No I18N
            params.put("sourceId", "DEL_02"); //No I18N

            //20. Delete Key in KMS
            try {
                HttpHandler.getHTTPResponse(OAuthUtilLite.getEARDomain() + "/zkms/v1/dek", params, "DELETE", true, refreshToken, null); //No I18N

                LOGGER.log(Level.INFO, ":::KMS:::DEK Deleted in KMS:::{0}", orgId); //No I18N
                return true;
            } catch (EARException e) {
                LOGGER.log(Level.SEVERE, ":::KMS:::DEK Not Deleted in KMS:::{0}", new Object[] {e});
                throw new EARException(EARException.EARErrorCode.AKM06);
            }
        } else {
            LOGGER.log(Level.SEVERE, ":::KMS:::Key will NOT be Deleted in KMS for COMMON/PUBLIC SPACE (-1):::"); //No I18N
            throw new EARException(EARException.EARErrorCode.AKM03);
        }

    }

    /**
     * The flag check sits inside the try, so its AKMM07 is caught below and reaches the caller as
     * AKMM08, like every other failure here.
     */
    public void deleteKMSModuleDEK(String keyId, String orgId, String refreshToken) throws JSONException, EARException {
        //10. Only Enc Agent call for KMS Module with flag as "true" is allowed
        try {

            if (!EARInternalConfiguration.getLocalKMSFlag(refreshToken)) {
                LOGGER.log(Level.SEVERE, ":::KMS Module:::Delete Key can be called only by Module Owner:::"); //No I18N
                throw new EARException(EARException.EARErrorCode.AKMM07);
            }

            //20. Delete Remote REDIS Cache for given Key
            if (EARInternalConfiguration.isRemoteRedisUsed(refreshToken)) {
                // The remote cache entry is removed before the table row. If the row delete fails,
                // the cache entry is already gone. Example key: orgId "42", keyId "k1" gives
                // "ze42k1".
                KMSRedisUtil.deleteRemoteRedisKey("ze" + orgId + keyId, refreshToken, EARInternalConfiguration.isRemoteRedisAuthEnabled(refreshToken)); //No I18N

            }

            //30. Delete DEK in KMS Module Table
            KeyManagementDBUtil.deleteKey(keyId, orgId);

            LOGGER.log(Level.INFO, ":::KMS Module:::DEK Deleted in KMS Module:::{0}:::For OrgId:::{1}", new Object[] {keyId, orgId}); //No I18N

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, ":::KMS Module:::DEK Not Deleted in KMS Module:::", e);
            throw new EARException(EARException.EARErrorCode.AKMM08);
        }

    }

    /**
     * Like the String overload, only the module owner (local KMS flag true) may delete. scopeId is
     * turned into text, so scopeId 42 builds the same cache key and row lookup as orgId "42".
     */
    public void deleteKMSModuleDEK(String keyId, long scopeId, String refreshToken) throws JSONException, EARException {
        try {
            //10. Only Enc Agent call for KMS Module with flag as "true" is allowed
            if (!EARInternalConfiguration.getLocalKMSFlag(refreshToken)) {
                LOGGER.log(Level.SEVERE, ":::KMS Module:::Delete Key can be called only by Module Owner:::"); //No I18N
                throw new EARException(EARException.EARErrorCode.AKMM07);
            }

            //20. Delete Remote REDIS Cache for given Key
            if (EARInternalConfiguration.isRemoteRedisUsed(refreshToken)) {
                KMSRedisUtil.deleteRemoteRedisKey("ze" + scopeId + keyId, refreshToken, EARInternalConfiguration.isRemoteRedisAuthEnabled(refreshToken)); //No I18N

            }

            //30. Delete DEK in KMS Module Table
            KeyManagementDBUtil.deleteKey(keyId, String.valueOf(scopeId));

            LOGGER.log(Level.INFO, ":::KMS Module:::Key Deleted in KMS Module:::{0}:::For ScopeId:::{1}", new Object[] {keyId, scopeId}); //No I18N

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, ":::KMS Module:::DEK Not Deleted in KMS Module:::", e);
            throw new EARException(EARException.EARErrorCode.AKMM08);
        }

    }

    /**
     * Refused with AKM03 when orgId maps to -1 and also when it equals the Zaaid configured for
     * this token, although the log text mentions only -1. A failed call becomes AKM07.
     */
    public boolean deleteKMSKEK(String orgId, String refreshToken) throws JSONException, EARException {

        if (EARInternalConfiguration.isRestrictedApi(refreshToken, "DEL_03")) //No I18N
        {
            LOGGER.log(Level.SEVERE, ":::KMS:::Deprecated API:::");
            throw new EARException(EARException.EARErrorCode.AKM18);
        }
        // The Zaaid comparison is an exact string match, so a differently written form of the same
        // id passes.
        if ((KeyManagementDBUtil.getLongOrgId(orgId) != -1L) && (!orgId.equals(EARInternalConfiguration.getZaaid(refreshToken)))) {
            //10. Prepare Key ID Paramters
            JSONObject params = new JSONObject();

            params.put("orgId", orgId); //No I18N
            params.put("kmsType", String.valueOf(EARInternalConfiguration.getKMSType(refreshToken))); //No I18N
            params.put("sourceId", "DEL_03"); //No I18N

            //20. Delete Key in KMS
            try {
                HttpHandler.getHTTPResponse(OAuthUtilLite.getEARDomain() + "/zkms/v1/kek", params, "DELETE", true, refreshToken, null); //No I18N

                LOGGER.log(Level.INFO, ":::KMS:::KEK Deleted in KMS:::{0}", orgId); //No I18N
                return true;
            } catch (EARException e) {
                LOGGER.log(Level.SEVERE, ":::KMS:::KEK Not Deleted in KMS:::{0}", new Object[] {e});
                throw new EARException(EARException.EARErrorCode.AKM07);
            }
        } else {
            LOGGER.log(Level.SEVERE, ":::KMS:::Key will NOT be Deleted in KMS for COMMON/PUBLIC SPACE (-1):::"); //No I18N
            throw new EARException(EARException.EARErrorCode.AKM03);
        }

    }

    /**
     * Same flow as deleteKMSKey but sent as PUT to the archive path. Failure becomes AKM08.
     */
    public boolean archiveKMSKey(String keyId, String refreshToken) throws JSONException, EARException {
        //10. Prepare Key ID Paramters
        JSONObject params = new JSONObject();
        if (EARInternalConfiguration.isRestrictedApi(refreshToken, "ARC_01")) //No I18N
        {
            LOGGER.log(Level.SEVERE, ":::KMS:::Deprecated API:::");
            throw new EARException(EARException.EARErrorCode.AKM18);
        }
        params.put("keyLabel", keyId); //No I18N
        params.put("kmsType", String.valueOf(EARInternalConfiguration.getKMSType(refreshToken))); //No I18N
        params.put("sourceId", "ARC_01"); //No I18N

        //20. Archive Key in KMS
        try {
            HttpHandler.getHTTPResponse(OAuthUtilLite.getEARDomain() + "/zkms/v1/key/archive", params, "PUT", true, refreshToken, null); //No I18N

            LOGGER.log(Level.INFO, ":::KMS:::Key Archived in KMS:::{0}", keyId); //No I18N
            return true;
        } catch (EARException e) {
            LOGGER.log(Level.SEVERE, ":::KMS:::Key Not Archived in KMS:::{0}::::Exception:::{1}", new Object[] {new JSONArray().put(keyId), e}); //No I18N
            throw new EARException(EARException.EARErrorCode.AKM08);
        }
    }

    /**
     * orgId -1 is refused with AKM03 after the restriction check. A failed call becomes AKM09.
     */
    public boolean archiveKMSDEK(long orgId, String refreshToken) throws JSONException, EARException {
        if (EARInternalConfiguration.isRestrictedApi(refreshToken, "ARC_02")) //No I18N
        {
            LOGGER.log(Level.SEVERE, ":::KMS:::Deprecated API:::");
            throw new EARException(EARException.EARErrorCode.AKM18);
        }
        if (orgId != -1L) {
            //10. Prepare Key ID Paramters
            JSONObject params = new JSONObject();

            params.put("orgId", String.valueOf(orgId)); //No I18N
            params.put("kmsType", String.valueOf(EARInternalConfiguration.getKMSType(refreshToken))); //No I18N
            params.put("sourceId", "ARC_02"); //No I18N

            //20. Archive Key in KMS
            try {
                HttpHandler.getHTTPResponse(OAuthUtilLite.getEARDomain() + "/zkms/v1/dek/archive", params, "PUT", true, refreshToken, null); //No I18N

                LOGGER.log(Level.INFO, ":::KMS:::DEK Archived in KMS:::{0}", orgId); //No I18N
                return true;
            } catch (EARException e) {
                LOGGER.log(Level.SEVERE, ":::KMS:::DEK Not Archived in KMS:::{0}", new Object[] {e});
                throw new EARException(EARException.EARErrorCode.AKM09);
            }
        } else {
            LOGGER.log(Level.SEVERE, ":::KMS:::DEK will NOT be Deleted in KMS for COMMON/PUBLIC SPACE (-1):::"); //No I18N
            throw new EARException(EARException.EARErrorCode.AKM03);
        }

    }

    /**
     * Same guard as deleteKMSKEK: -1 or the configured Zaaid is refused with AKM03. A failed call
     * becomes AKM10.
     */
    public boolean archiveKMSKEK(String orgId, String refreshToken) throws JSONException, EARException {

        if (EARInternalConfiguration.isRestrictedApi(refreshToken, "ARC_03")) //No I18N
        {
            LOGGER.log(Level.SEVERE, ":::KMS:::Deprecated API:::");
            throw new EARException(EARException.EARErrorCode.AKM18);
        }
        if ((KeyManagementDBUtil.getLongOrgId(orgId) != -1L) && (!orgId.equals(EARInternalConfiguration.getZaaid(refreshToken)))) {
            //10. Prepare Key ID Paramters
            JSONObject params = new JSONObject();

            params.put("orgId", orgId); //No I18N
            params.put("kmsType", String.valueOf(EARInternalConfiguration.getKMSType(refreshToken))); //No I18N
            params.put("sourceId", "ARC_03"); //No I18N

            //20. Archive Key in KMS
            try {
                HttpHandler.getHTTPResponse(OAuthUtilLite.getEARDomain() + "/zkms/v1/kek/archive", params, "PUT", true, refreshToken, null); //No I18N

                LOGGER.log(Level.INFO, ":::KMS:::KEK Archived in KMS:::{0}", orgId); //No I18N
                return true;
            } catch (EARException e) {

                LOGGER.log(Level.SEVERE, ":::KMS:::KEK Not Archived in KMS:::{0}", new Object[] {e});
                throw new EARException(EARException.EARErrorCode.AKM10);
            }
        } else {
            LOGGER.log(Level.SEVERE, ":::KMS:::Key will NOT be Archived in KMS for COMMON/PUBLIC SPACE (-1):::"); //No I18N
            throw new EARException(EARException.EARErrorCode.AKM03);
        }

    }
}
