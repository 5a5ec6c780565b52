/*
 * Stores session keys in the KmsSessionKeyStore table reached through the space's "Persistence-NT"
 * bean. Each row holds a KEY_ID, the key bytes the caller has already encrypted, the creation and
 * expiry times as epoch milliseconds, and the KMS_ID of the data key used. A store may overwrite a
 * row only once that row has expired. A read rejects expired rows, then gets the data key for the
 * row's KMS_ID from KeyManagementCache and decrypts the bytes into a SessionKey. Delete and a
 * batched sweep of expired rows complete the row's lifecycle.
 */
package com.zoho.ear.payloadencryptagent;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.ear.agent.util.KeyManagementCache;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EncryptUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class SessionKeyManagementDBUtil {
    static final Logger LOGGER = Logger.getLogger(SessionKeyManagementDBUtil.class.getName());

    protected static void storeSessionKey(String spaceId, String keyId, byte[] encryptedKey, int keyExpiry, String kmsId) throws Exception {

		Timestamp createTime = new Timestamp(System.currentTimeMillis());
		Calendar calendar = Calendar.getInstance();
        // Expiry is now plus keyExpiry hours, so 24 at 10:00 gives 10:00 the next day; 0 gives
        // about now, so the row counts as expired almost at once, and a negative value puts it in
        // the past.
        calendar.add(Calendar.HOUR, keyExpiry);
        Timestamp expiryTimestamp = new Timestamp(calendar.getTimeInMillis());

       Persistence per = (Persistence) BeanUtil.lookup("Persistence-NT", spaceId);
        SelectQuery query = new SelectQueryImpl(Table.getTable("KmsSessionKeyStore"));
        query.addSelectColumn(Column.getColumn("KmsSessionKeyStore", "*"));   
        // comparator 0: equal
        Criteria c = new Criteria(Column.getColumn("KmsSessionKeyStore", "KEY_ID"), keyId, 0, false);
        query.setCriteria(c);
        DataObject dataObject = per.get(query);
        Iterator it = dataObject.getRows("KmsSessionKeyStore");
        // Only the first row matching the KEY_ID is examined.
        if (it.hasNext()) {
            Row r = (Row)it.next();
            Timestamp expiryTime = new Timestamp(r.getLong("EXPIRY_TIME"));
			// An expiry at or after the current time means the key is still live, so the write is
			// refused. A strictly past expiry lets the same KEY_ID be reused by overwriting the
			// row in place instead of adding a second row.
			if(!expiryTime.before(new Date())) 
			{
				LOGGER.log(Level.SEVERE,"Key already exists with given key id {0}" , keyId);
				throw new EARException(EARException.EARErrorCode.AKMM16);            
			}
            r.set("ENCRYPTED_KEY", encryptedKey);
            r.set("CREATED_TIME", createTime.getTime());
            r.set("EXPIRY_TIME", expiryTimestamp.getTime());                
            // kmsId must be a decimal number; otherwise Long.parseLong throws
            // NumberFormatException, which leaves this method unchanged because it declares throws
            // Exception.
            r.set("KMS_ID", Long.parseLong(kmsId));
			dataObject.updateRow(r);
            per.update(dataObject);            
			LOGGER.log(Level.INFO,"Expired Session key updated succesfully keyId {0} spaceId {1}" , new Object[] {keyId, spaceId}); 
        } else {
            Row r = new Row("KmsSessionKeyStore");
            r.set("KEY_ID", keyId);
            r.set("ENCRYPTED_KEY", encryptedKey);
            r.set("CREATED_TIME", createTime.getTime());
            r.set("EXPIRY_TIME", expiryTimestamp.getTime());
            r.set("KMS_ID", Long.parseLong(kmsId));               
            DataObject d = (DataObject)new WritableDataObject();
            d.addRow(r);
            per.add(d);
			LOGGER.log(Level.INFO,"Session key added succesfully keyId {0} spaceId {1}" , new Object[] {keyId, spaceId}); 
        }
    }
	
	/**
	 * A refresh token is required up front because decrypting the stored bytes needs a data key
	 * fetched with it. Success returns the plaintext key together with the row's expiry time.
	 */
	protected static SessionKey getSessionKeyFromDb(String spaceId, String keyId) throws EARException {
        try {
			String refreshToken = EARKeyManager.getEARRefreshToken();
	        if (refreshToken == null || refreshToken.isEmpty()) {
	            LOGGER.log(Level.SEVERE, "EARKeyManager:::RefreshToken is not set:::");
	            throw new EARException(EARException.EARErrorCode.APE06);
	        }   
	        Persistence per = (Persistence) BeanUtil.lookup("Persistence-NT", spaceId);
	        SelectQuery query = new SelectQueryImpl(Table.getTable("KmsSessionKeyStore"));
	        query.addSelectColumn(Column.getColumn("KmsSessionKeyStore", "*"));           
	        Criteria c = new Criteria(Column.getColumn("KmsSessionKeyStore", "KEY_ID"), keyId, 0, false);
	        query.setCriteria(c);
	        DataObject dataObject = per.get(query);
	        Iterator it = dataObject.getRows("KmsSessionKeyStore");
	        if (it.hasNext()) {
	            Row r = (Row)it.next();
                Timestamp expiryTime = new Timestamp(r.getLong("EXPIRY_TIME"));
				// Uses the same strict before test as the store path, so a key whose expiry equals
				// the current time is still returned here and still blocks an overwrite there.
				if (expiryTime.before(new Date())) 
				{
					LOGGER.log(Level.SEVERE,"Expired Session key fetched with keyId {0} spaceId {1}" , new Object[] {keyId, spaceId});
					throw new EARException(EARException.EARErrorCode.AKMM11);            
				}
	            // The cast to ByteArrayInputStream throws ClassCastException if the column comes
	            // back as another type, and the catch below turns that into AKMM10.
	            ByteArrayInputStream encryptedKeyStream = (ByteArrayInputStream)r.get("ENCRYPTED_KEY");				
	            String kmsId = String.valueOf(r.getLong("KMS_ID"));                
	            // The data key is looked up by the KMS_ID saved with the row, so each row decrypts
	            // with the key it was encrypted under, even when the store path would now pick a
	            // different one.
	            JSONObject keyIv = KeyManagementCache.getKMSDEK(Long.parseLong(spaceId), 0, refreshToken, kmsId, false, "DEC_CS01");
		        SecretKeySpec keySpec = (SecretKeySpec)keyIv.get("key");            
		        byte[] plainKey = EncryptUtil.decryptKey(encryptedKeyStream, keySpec);
				String key = new String(plainKey, StandardCharsets.UTF_8);
				LOGGER.log(Level.INFO,"Session key fetched with keyId {0} spaceId {1}" , new Object[] {keyId, spaceId});
	            return new SessionKey(key, expiryTime);
			} else {
				LOGGER.log(Level.SEVERE,"Session key not found with keyId {0} spaceId {1}" , new Object[] {keyId, spaceId});
				throw new EARException(EARException.EARErrorCode.AKMM12);
	        }
		} catch (EARException ex) {
			throw ex;
		} 
	       catch (Exception e) {
	        LOGGER.log(Level.SEVERE,"Exception while Fetching Session key with keyId {0} spaceId {1}" , new Object[] {keyId, spaceId});
	        LOGGER.log(Level.SEVERE,"Exception while Fetching Session key" , e);
	        throw new EARException(EARException.EARErrorCode.AKMM10);
		}
    }

   /**
    * The existence check makes a missing key fail with AKMM12 rather than succeed silently. The
    * delete then reuses the same KEY_ID criterion.
    */
   protected static void deleteSessionKey(String spaceId, String keyId) throws Exception {
       Persistence per = (Persistence) BeanUtil.lookup("Persistence-NT", spaceId);
       SelectQuery query = new SelectQueryImpl(Table.getTable("KmsSessionKeyStore"));
       query.addSelectColumn(Column.getColumn("KmsSessionKeyStore", "*")); 
       Criteria c = new Criteria(Column.getColumn("KmsSessionKeyStore", "KEY_ID"), keyId, 0, false);
       query.setCriteria(c);
       DataObject dataObject = per.get(query);
       Iterator it = dataObject.getRows("KmsSessionKeyStore");
       if(it.hasNext()){
		   per.delete(c);
		   LOGGER.log(Level.INFO,"Key deleted successfully, keyId {0} spaceId {1}" , new Object[] {keyId, spaceId});
       }else{
       	   LOGGER.log(Level.SEVERE,"Session key not found with keyId {0} spaceId {1}" , new Object[] {keyId, spaceId});
           throw new EARException(EARException.EARErrorCode.AKMM12);
       }
   }

   protected static void cleanupExpiredKeys(String spaceId) throws EARException {
	   try {
		   Persistence per = (Persistence) BeanUtil.lookup("Persistence-NT", spaceId);
		   DeleteQuery query = new DeleteQueryImpl(Table.getTable("KmsSessionKeyStore"));
		   long totalDeletedKeys = 0l;
		   int batchDeleted = 0, batchNumber = 1;

		   // Delete expired keys in batches until none are left
		   do {
			   // comparator 7: less than
			   Criteria c = new Criteria(Column.getColumn("KmsSessionKeyStore", "EXPIRY_TIME"), System.currentTimeMillis(), 7, false);
			   // The criterion is rebuilt on every pass, so the clock is read again and rows that
			   // expire while the loop runs are swept too. For example, 12000 expired rows go
			   // 5000, 5000, 2000, then a pass deleting 0 ends the loop with a total of 12000.
			   query.setCriteria(c);
			   query.setLimit(5000);				
			   batchDeleted = per.delete(query);
			   totalDeletedKeys += batchDeleted;
			   // batchNumber is post-incremented, so the first batch logs as 1.
			   LOGGER.log(Level.INFO,"Batch {0} deletion complete, {1} keys deleted" ,new Object[] {batchNumber++, batchDeleted}); 
		   } while (batchDeleted > 0);
		   LOGGER.log(Level.INFO,"Expired keys deleted successfully for spaceId {0} no. Of Keys {1}" , new Object[] {spaceId, totalDeletedKeys});       
	   } catch (Exception e) {
		   LOGGER.log(Level.SEVERE, "Exception while deleting expired keys", e);	       
		   throw new EARException(EARException.EARErrorCode.AKMM13);
	   }
   }
}
