/*
 * Stores and reads per-org module keys in the KMS_Module_Keystore table, keeping each key
 * encrypted under an org DEK from KeyManagementCache. storeKey encrypts the key, inserts the row
 * and reads it back through getKey, so both methods return a ModuleKeyObject built from the
 * database. getKey decrypts with the DEK named by the row's KMS_ID, and replicateKey chains the
 * two to copy a key between orgs. Each operation looks up the Persistence bean named by the org
 * id.
 */
package com.zoho.ear.agent.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EARInternalConfiguration;
import com.zoho.ear.common.util.EncryptUtil;
import com.zoho.ear.encryptagent.module.ModuleKeyObject;

import java.io.ByteArrayInputStream;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class ModuleKeyManagementDBUtil {

    private static final Logger LOGGER = Logger.getLogger(ModuleKeyManagementDBUtil.class.getName());

    public static ModuleKeyObject storeKey(String keyToken, long orgId, byte[] plainkey, String sourceId, Long keyId) throws EARException {

        //10. Get DEK details scope wise
        try {

            // The kms_id returned with this DEK is saved in the row, so getKey can later ask for
            // the same DEK by id.
            JSONObject keyIv = KeyManagementCache.getKMSDEK(orgId, 1, EARInternalConfiguration.getEARRefreshToken(), null, false, sourceId);

            String kmsId = keyIv.getString("kms_id");
            // The key entry holds a SecretKeySpec object rather than text, so it is read with get
            // and cast.
            javax.crypto.spec.SecretKeySpec keySpec = (javax.crypto.spec.SecretKeySpec) keyIv.get("key");

            byte[] encryptedKey = EncryptUtil.encryptKey(plainkey, keySpec);

            //20. Get corresponding persistence instance
            Persistence per = (Persistence) BeanUtil.lookup("Persistence-NT", String.valueOf(orgId));

            //30. Prepare row at WDO
            Row r = new Row("KMS_Module_Keystore");

            r.set("KEYTOKEN", keyToken);
            r.set("ENCRYPTED_KEY", encryptedKey);
            r.set("CREATED_TIME", System.currentTimeMillis());
            r.set("KMS_ID", kmsId);

            // A null keyId leaves KEY_ID unset, while replicateKey passes the source row's id so
            // the copy keeps it.
            if (keyId != null) {
                r.set("KEY_ID", keyId);
            }

            DataObject d = new WritableDataObject();

            d.addRow(r);

            //40. Add row to DB
            per.add(d);
            LOGGER.log(Level.INFO, "Module key stored succesfully keyToken {0} orgid {1}", new Object[] {keyToken, orgId});
            // Reading the row back decrypts the stored bytes, so the returned key comes from the
            // database and not from plainkey. Any failure in this read, even an EARException such
            // as AKMM19, is caught below and reported as AKMM17.
            return getKey(keyToken, orgId, sourceId);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while storing module key for keyToken {0} orgId {1}", new Object[] {keyToken, orgId});
            LOGGER.log(Level.SEVERE, "Exception while storing module key", e);
            throw new EARException(EARException.EARErrorCode.AKMM17);
        }
    }

    /**
     * This works like the five-argument form with no KEY_ID, and it is the form the cache's
     * generate-on-miss path calls.
     */
    public static ModuleKeyObject storeKey(String keyToken, long orgId, byte[] plainkey, String sourceId) throws EARException {
        return storeKey(keyToken, orgId, plainkey, sourceId, null);
    }

    public static ModuleKeyObject getKey(String keyToken, long orgId, String sourceId) throws EARException {
        try {
            Persistence per = (Persistence) BeanUtil.lookup("Persistence-NT", String.valueOf(orgId));
            SelectQuery query = new SelectQueryImpl(Table.getTable("KMS_Module_Keystore"));
            query.addSelectColumn(Column.getColumn("KMS_Module_Keystore", "*"));
            // The query matches on keytoken only, and if several rows match, only the first one
            // from the iterator is used.
            Criteria c = new Criteria(Column.getColumn("KMS_Module_Keystore", "keytoken"), keyToken, QueryConstants.EQUAL);
            query.setCriteria(c);
            DataObject dataObject = per.get(query);
            Iterator it = dataObject.getRows("KMS_Module_Keystore");
            if (it.hasNext()) {
                Row r = (Row) it.next();
                Long keyId = r.getLong("KEY_ID");
                ByteArrayInputStream encryptedKey = (ByteArrayInputStream) r.get("ENCRYPTED_KEY");
                Long kmsId = r.getLong("KMS_ID");

                // The row's KMS_ID selects the exact DEK that encrypted this key, so keys stored
                // under different DEKs still decrypt.
                JSONObject keyIv = KeyManagementCache.getKMSDEK(orgId, 0, EARInternalConfiguration.getEARRefreshToken(), String.valueOf(kmsId), false, sourceId);

                javax.crypto.spec.SecretKeySpec keySpec = (javax.crypto.spec.SecretKeySpec) keyIv.get("key");
                byte[] decryptedKey = EncryptUtil.decryptKey(encryptedKey, keySpec);
                SecretKeySpec key = new SecretKeySpec(decryptedKey, "AES"); //No I18N

                return new ModuleKeyObject(keyToken, keyId, key);
            } else {
                LOGGER.log(Level.SEVERE, "Key not found for given keyToken {0} orgId {1}", new Object[] {keyToken, orgId});
                // AKMM19 marks a missing key and is rethrown unchanged by the next catch. This
                // lets ModuleKeyManagementCache tell a missing key apart from other failures,
                // which all become AKMM18.
                throw new EARException(EARException.EARErrorCode.AKMM19);
            }
        } catch (EARException ex) {
            throw ex;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching module key for keyToken {0} orgId {1}", new Object[] {keyToken, orgId});
            LOGGER.log(Level.SEVERE, "Exception while fetching module key", e);
            throw new EARException(EARException.EARErrorCode.AKMM18);
        }
    }

    public static void replicateKey(String keyToken, long sourceOrgId, long destOrgId, String sourceId) throws EARException {
        ModuleKeyObject keyObj = getKey(keyToken, sourceOrgId, sourceId);
        // getEncoded yields the decrypted key bytes, which storeKey re-encrypts under a DEK of
        // destOrgId. Read errors surface with getKey's codes and store errors as AKMM17.
        storeKey(keyToken, destOrgId, keyObj.getKey().getEncoded(), sourceId, keyObj.getKeyId());
    }

}
