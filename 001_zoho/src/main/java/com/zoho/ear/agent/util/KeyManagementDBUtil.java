/*
 * Keeps per-organisation data keys in the KMS_KeyStore table, wrapped under an organisation key
 * that the caller passes in as a JSONObject holding SecretKeySpec and IvParameterSpec values, plus
 * one partition id per organisation in KMS_Partition. storeKey always writes rows as AES-256/GCM
 * with a random IV placed before the ciphertext. getKey unwraps GCM rows from that layout and rows
 * with any other algorithm value with AES/CTR and the caller's IV, checking the latter against
 * stored hashes. Every query and row is scoped by KEY_ID, the numeric organisation id from
 * getLongOrgId, and each call looks up its own Persistence bean for that organisation.
 */
package com.zoho.ear.agent.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.ear.common.util.AgentConstants;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EncryptUtil;
import com.zoho.ear.common.util.HexConverterUtil;
import com.zoho.ear.common.util.RandomGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PushbackInputStream;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyManagementDBUtil
{
	private static final Logger LOGGER = Logger.getLogger(KeyManagementDBUtil.class.getName());

	/**
	 * Returns an empty object when no row matches the token and organisation, and otherwise a
	 * single KMS_ID entry that holds JSONObject.NULL when the column is null, so callers can tell
	 * "no key" from "key without a KMS id".
	 */
	public static JSONObject getKmsId(String keyToken, String orgId) throws Exception
	{	
		Persistence per = null;
		Iterator it = null;

		JSONObject keyObj = new JSONObject();

		per = (Persistence) BeanUtil.lookup("Persistence-NT", orgId);

		SelectQuery query = new SelectQueryImpl(Table.getTable("KMS_KeyStore"));
		query.addSelectColumn(Column.getColumn("KMS_KeyStore", "*"));
		Criteria c = new Criteria(Column.getColumn("KMS_KeyStore", "KEY_TOKEN"), keyToken, 0, false);
		c = c.and(new Criteria(Column.getColumn("KMS_KeyStore", "KEY_ID"), getLongOrgId(orgId), 0,
				false));
		query.setCriteria(c);
		DataObject dataObject = per.get(query);
		
		it = dataObject.getRows("KMS_KeyStore");

		// Only the first matching row is read; any further rows for the same token are ignored.
		if (it.hasNext())
		{
			Row r = (Row) it.next();					
			if (r.get("KMS_ID")!=null) 
			{
				keyObj.put("KMS_ID",r.get("KMS_ID"));
			}
			else
			{
				keyObj.put("KMS_ID",JSONObject.NULL);
			}
		}

		return keyObj;

	}

	/**
	 * Returns an empty object when no row matches; on success it holds status "success", the
	 * hex-encoded plain key, err_msg -1 and, when the row has an encrypted IV, the hex-encoded IV.
	 */
	public static JSONObject getKey(String keyToken, String orgId, JSONObject orgKeyIv) throws Exception
	{		
		SecretKeySpec keySpec = null;
		IvParameterSpec ivSpec = null;
		JSONObject keyiv = new JSONObject();

		Persistence per = null;
		Iterator it = null;

		per = (Persistence) BeanUtil.lookup("Persistence-NT", orgId);

		SelectQuery query = new SelectQueryImpl(Table.getTable("KMS_KeyStore"));
		query.addSelectColumn(Column.getColumn("KMS_KeyStore", "*"));
		Criteria c = new Criteria(Column.getColumn("KMS_KeyStore", "KEY_TOKEN"), keyToken, 0, false);
		c = c.and(new Criteria(Column.getColumn("KMS_KeyStore", "KEY_ID"), getLongOrgId(orgId), 0,
				false));
		query.setCriteria(c);
		DataObject dataObject = per.get(query);

		it = dataObject.getRows("KMS_KeyStore");

		if (it.hasNext())
		{

			Row r = (Row) it.next();

			try
			{
				// JSONObject.get throws JSONException for a missing entry, which is mapped to
				// AKM01; a present but null value is caught by the null check below instead.
				keySpec = (SecretKeySpec) orgKeyIv.get("key");
				ivSpec = (IvParameterSpec) orgKeyIv.get("iv");

			}
			catch (JSONException e)
			{
				LOGGER.log(Level.SEVERE, "KMS Module:::JSONException while fetching key and iv from response json:::", e);
				throw new EARException(e, EARException.EARErrorCode.AKM01);
			}

			// Both values are required even for GCM rows, which take their IV from the stored
			// bytes rather than from ivSpec.
			if (keySpec == null || ivSpec == null)
			{
				LOGGER.log(Level.SEVERE, ":::KMS MODULE:::Unable to Decrypt DEK:::KEK Spec is NULL:::"+keyToken);
				throw new EARException(EARException.EARErrorCode.AKMM03);
			}

			if(((String)r.get("ALGORITHM")).equals("AES-256/GCM"))
			{
				
				ByteArrayInputStream returnStream = (ByteArrayInputStream) r.get("ENCRYPTED_KEY");
				// Stored value may start with a module prefix and KMS id before the 12-byte master IV
				PushbackInputStream keywithMasterIv = new PushbackInputStream(returnStream, AgentConstants.MODULE_PREFIX.length);
				byte[] masterIv = new byte[12];
				byte[] kmsIdPrefix = new byte[5];
				keywithMasterIv.read(kmsIdPrefix,0,5);
				if(Arrays.equals(kmsIdPrefix, AgentConstants.MODULE_PREFIX))
				{
					byte[] kmsIdLength = new byte[2];
					keywithMasterIv.read(kmsIdLength, 0, 2);
					// The two length bytes are ASCII digits: bytes "07" parse to 7, and the next
					// seven bytes of KMS id are skipped before the IV.
					int kmsIdlen = Integer.parseInt(new String(kmsIdLength));

					byte[] kmsIdvalue = new byte[kmsIdlen];
					keywithMasterIv.read(kmsIdvalue, 0, kmsIdlen);

					keywithMasterIv.read(masterIv, 0, 12);
				}
				else
				{
					// Rows without the prefix start directly with the IV, which is the layout
					// storeKey writes.
					keywithMasterIv.unread(kmsIdPrefix);
					keywithMasterIv.read(masterIv, 0, 12);
				}

				// Everything after the 12-byte IV is the wrapped key.
				byte[] key = IOUtils.toByteArray(keywithMasterIv);	      
				IvParameterSpec uniqueIvSpec = new IvParameterSpec(masterIv);
				
				Cipher decryptCipher = EncryptUtil.getCipherInstance(keySpec, uniqueIvSpec, 0, "AES/GCM/NoPadding");

				try
				{
					// GCM rows carry no hash check here; a failure while reversing the key or IV
					// is the only verification and surfaces as AKMM02.
					byte[] decryptedKey = EncryptUtil.encryptBytes(decryptCipher, key, key.length);

					if((ByteArrayInputStream) r.get("ENCRYPTED_IV") !=null)
					{
						byte[] iv = IOUtils.toByteArray((ByteArrayInputStream) r.get("ENCRYPTED_IV"));
						// The same cipher instance serves both the key and the IV.
						byte[] decryptedIv = EncryptUtil.encryptBytes(decryptCipher, iv, iv.length);
						keyiv.put("iv",HexConverterUtil.BASE16_ENCODE(decryptedIv));
						LOGGER.log(Level.FINE, "GCM::::::::::KMS Module::::Key and IV Both Returned::::::::::::{0}", new Object[]{keyToken});
					}

					LOGGER.log(Level.INFO, "GCM::::::::::KMS Module::::Key Verified::::::::::::{0}", new Object[]{keyToken});
					keyiv.put("status", "success");
					keyiv.put("key", HexConverterUtil.BASE16_ENCODE(decryptedKey));
					keyiv.put("err_msg", -1);
				}
				catch (EARException e)
				{
					LOGGER.log(Level.SEVERE, "GCM:::KMS MODULE:::Key Verification Failed:::::{0}:::::for OrgId:::{1}", new Object[]{keyToken,orgId});
					throw new EARException(EARException.EARErrorCode.AKMM02);
				}				
			}
			else
			{
				// Non-GCM rows hold the wrapped key with no IV prefix and use the organisation IV
				// from orgKeyIv.
				byte[] key = IOUtils.toByteArray((ByteArrayInputStream) r.get("ENCRYPTED_KEY"));
				
				Cipher decryptCipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, 0, "AES/CTR/NoPadding");

				byte[] decryptedKey = EncryptUtil.encryptBytes(decryptCipher, key, key.length);
				
				byte[] decryptedIv = null;
				String decryptedIvString = null;
				// Stays true when the row has no encrypted IV, so only the key hash then decides
				// the result.
				boolean ivCompare = true;
				if((ByteArrayInputStream) r.get("ENCRYPTED_IV") !=null)
				{
					byte[] iv = IOUtils.toByteArray((ByteArrayInputStream) r.get("ENCRYPTED_IV"));
					decryptedIv = EncryptUtil.encryptBytes(decryptCipher, iv, iv.length);
					decryptedIvString = HexConverterUtil.BASE16_ENCODE(decryptedIv);
					// Both hashes are compared as hex strings, so equal bytes give equal strings
					// regardless of array identity.
					ivCompare = HexConverterUtil.BASE16_ENCODE(EncryptUtil.getHash(decryptedIv)).equals(HexConverterUtil.BASE16_ENCODE(IOUtils.toByteArray((ByteArrayInputStream) r.get("IV_HASH"))));
					keyiv.put("iv",decryptedIvString);
					LOGGER.log(Level.FINE, "::::::::::KMS Module::::Key and IV Both Returned::::::::::::{0}", new Object[]{keyToken});
				}			
				
				// Fails with AKMM02 if either the key hash or, when present, the IV hash differs
				// from the stored one, which is what happens when the wrong organisation key or IV
				// is supplied.
				if(!(	HexConverterUtil.BASE16_ENCODE(EncryptUtil.getHash(decryptedKey)).equals(HexConverterUtil.BASE16_ENCODE(IOUtils.toByteArray((ByteArrayInputStream) r.get("KEY_HASH"))))) || !ivCompare )
				{
					LOGGER.log(Level.SEVERE, ":::KMS MODULE:::Key Verification Failed:::::"+keyToken+":::::for OrgId:::"+orgId);
					throw new EARException(EARException.EARErrorCode.AKMM02);
				}
				
				LOGGER.log(Level.INFO, "::::::::::KMS Module::::Key Verified::::::::::::"+keyToken);
				keyiv.put("status", "success");
				keyiv.put("key", HexConverterUtil.BASE16_ENCODE(decryptedKey));
				keyiv.put("err_msg", -1);		
				
			}				
		}

		return keyiv;

	}
	
	/**
	 * Returns the stored material without unwrapping it: one JSON object per matching row, with
	 * the encrypted key, encrypted IV and hashes as the raw row values; tokens with no row simply
	 * produce no entry.
	 */
	public static JSONArray getBulkKeys(String orgId, List<String> keyTokenList) throws Exception
	{
		JSONArray keyivList = new JSONArray();
		Persistence per = null;
		Iterator it = null;

		per = (Persistence) BeanUtil.lookup("Persistence-NT", orgId);

		SelectQuery query = new SelectQueryImpl(Table.getTable("KMS_KeyStore"));
		query.addSelectColumn(Column.getColumn("KMS_KeyStore", "*"));
		Criteria c = new Criteria(Column.getColumn("KMS_KeyStore", "KEY_TOKEN"), keyTokenList.toArray(), 8, false);
		c = c.and(new Criteria(Column.getColumn("KMS_KeyStore", "KEY_ID"), getLongOrgId(orgId), 0,
				false));
		query.setCriteria(c);
		DataObject dataObject = per.get(query);

		it = dataObject.getRows("KMS_KeyStore");

		while (it.hasNext())
		{
			JSONObject keyiv = new JSONObject();
			Row r = (Row) it.next();
			ByteArrayInputStream keyHash = (ByteArrayInputStream) r.get("KEY_HASH");
			ByteArrayInputStream ivHash = (ByteArrayInputStream) r.get("IV_HASH");

			keyiv.put("keytoken", r.getString("KEY_TOKEN"));
			keyiv.put("ENCRYPTED_KEY".toLowerCase(), r.get("ENCRYPTED_KEY"));
			keyiv.put("ENCRYPTED_IV".toLowerCase(), r.get("ENCRYPTED_IV"));
			keyiv.put("algorithm", r.getString("ALGORITHM"));
			keyiv.put("KEY_HASH".toLowerCase(),keyHash);
			keyiv.put("IV_HASH".toLowerCase(),ivHash);
			keyiv.put("kms_id".toLowerCase(),r.getLong("kms_id"));
			keyivList.put(keyiv);

		}

		return keyivList;
	}
	
	/**
	 * Wraps keyBytes, and ivBytes when not null, under the organisation key and writes a new row
	 * tagged AES-256/GCM with the given KMS id.
	 */
	public static void storeKey(String keyToken, String orgId, JSONObject orgKeyIv, byte[] keyBytes, byte[] ivBytes) throws Exception
	{
		SecretKeySpec keySpec = null;
		IvParameterSpec ivSpec = null;
		// Read outside the try, so a missing kms_id reaches the caller as a JSONException rather
		// than AKM01, and a non-numeric value fails later in Long.parseLong.
		String kmsId = orgKeyIv.getString("kms_id");
		
		try
		{
			keySpec = (SecretKeySpec) orgKeyIv.get("key");
		}
		catch (JSONException e)
		{
			LOGGER.log(Level.SEVERE, "KMS:::JSONException while fetching key and iv from response json:::", e);
			throw new EARException(e, EARException.EARErrorCode.AKM01);
		}

		if (keySpec == null)
		{
			throw new EARException(EARException.EARErrorCode.AKMM02);
		}
		
		// getKey reads back exactly 12 bytes of IV before the wrapped key, so this IV length and
		// the stored layout must stay in step.
		byte[] masterIv = RandomGenerator.getAESGCMIV();
		ivSpec = new IvParameterSpec(masterIv);
		Cipher encryptCipher = EncryptUtil.getCipherInstance(keySpec, ivSpec,Cipher.ENCRYPT_MODE , "AES/GCM/NoPadding");
		
		byte[] newEncryptedKeyValue = EncryptUtil.encryptBytes(encryptCipher, keyBytes, keyBytes.length);
		ByteArrayOutputStream keywithMasterIv = new ByteArrayOutputStream();

		// The IV goes first and no module prefix is written, matching the unprefixed branch in
		// getKey.
		keywithMasterIv.write(masterIv);
		keywithMasterIv.write(newEncryptedKeyValue);

		Persistence per = null;
		per = (Persistence) BeanUtil.lookup("Persistence-NT", orgId);

		Timestamp time = new Timestamp(System.currentTimeMillis());
		Row r = new Row("KMS_KeyStore");
		r.set("KEY_TOKEN", keyToken);
		r.set("ENCRYPTED_KEY", keywithMasterIv.toByteArray());

		if (ivBytes != null)
		{			
			// The IV is wrapped with a fresh cipher built from the same key and IV spec as the
			// key.
			Cipher encryptIvCipher = EncryptUtil.getCipherInstance(keySpec, ivSpec,Cipher.ENCRYPT_MODE , "AES/GCM/NoPadding");		
			r.set("ENCRYPTED_IV", EncryptUtil.encryptBytes(encryptIvCipher, ivBytes, ivBytes.length));
			// The hash is of the plain IV; no KEY_HASH is written, which is why getKey does not
			// check hashes for GCM rows.
			r.set("IV_HASH", EncryptUtil.getHash(ivBytes));
		}

		r.set("KEY_ID", getLongOrgId(orgId));
		r.set("CREATED_TIME", time);
		r.set("ALGORITHM","AES-256/GCM");
		r.set("KMS_ID", Long.parseLong(kmsId));
		
		DataObject d = new WritableDataObject();
		d.addRow(r);
		per.update(d);
		
		LOGGER.log(Level.FINE, "GCM:::::::::KMS MODULE:::::Key and Iv updated in DB::::::::::::{0}", new Object[]{keyToken});
		
	}
	
	/**
	 * Reads the row first both to raise AKMM06 when nothing matches and to capture CREATED_TIME,
	 * which the audit entry needs after the row is gone.
	 */
	protected static void deleteKey(String keyToken, String orgId) throws Exception
	{
		Iterator it = null;

		Persistence per = (Persistence) BeanUtil.lookup("Persistence-NT", orgId);

		SelectQuery query = new SelectQueryImpl(Table.getTable("KMS_KeyStore"));
		query.addSelectColumn(Column.getColumn("KMS_KeyStore", "*"));
		Criteria c = new Criteria(Column.getColumn("KMS_KeyStore", "KEY_TOKEN"), keyToken, 0, false);
		c = c.and(new Criteria(Column.getColumn("KMS_KeyStore", "KEY_ID"), getLongOrgId(orgId), 0,
				false));
		query.setCriteria(c);

		DataObject dataObject = per.get(query);

		it = dataObject.getRows("KMS_KeyStore");
		if (it.hasNext())
		{
			Row r = (Row) it.next();
			// Deletes with the same token and organisation criteria used for the lookup.
			per.delete(c);
			addDeleteKeyAuditEntry(keyToken, orgId, (Timestamp) r.get("CREATED_TIME"));
			LOGGER.log(Level.INFO, "KMS Module:::::::Key Deleted in DB:::::::"+keyToken);
		}
		else
		{
			throw new EARException(EARException.EARErrorCode.AKMM06);
		}
		
	}
	
	/**
	 * Records a deletion in KMS_KeyStore_Audit with action code 2, carrying the deleted row's
	 * creation time alongside the audit time.
	 */
	private static void addDeleteKeyAuditEntry(String keyToken, String orgId, Timestamp createdTime) throws Exception
	{
		Persistence per = (Persistence) BeanUtil.lookup("Persistence-NT", orgId);

		Timestamp time = new Timestamp(System.currentTimeMillis());
		Row r = new Row("KMS_KeyStore_Audit");
		r.set("KEY_TOKEN", keyToken);
		r.set("KEY_ID", getLongOrgId(orgId));
		r.set("AUDIT_TIME", time);
		r.set("AUDIT_ACTION", 2);
		r.set("CREATED_TIME", createdTime);
		
		DataObject d = new WritableDataObject();
		d.addRow(r);
		per.update(d);

		LOGGER.log(Level.FINE,"KMS Module:::Deleted Key Entry Added:::"+keyToken);
	
	}
	
	/**
	 * Removes every partition row for the organisation; no error is raised when there are none.
	 */
	protected static void deletePartitionId(String orgId) throws Exception
	{
		Persistence per = (Persistence) BeanUtil.lookup("Persistence-NT", orgId);
		Criteria c = new Criteria(Column.getColumn("KMS_Partition", "KEY_ID"), getLongOrgId(orgId), 0, false);
		per.delete(c);

	}
	
	/**
	 * Returns the partition id of the first row for the organisation, or -1 when none exists.
	 */
	public static int getKMSPartitionId(String orgId) throws Exception
	{	
		Persistence per = null;
		Iterator it = null;

		per = (Persistence) BeanUtil.lookup("Persistence-NT", orgId);

		SelectQuery query = new SelectQueryImpl(Table.getTable("KMS_Partition"));
		query.addSelectColumn(Column.getColumn("KMS_Partition", "*"));
		Criteria c = new Criteria(Column.getColumn("KMS_Partition", "KEY_ID"), getLongOrgId(orgId), 0,
				false);
		query.setCriteria(c);
		DataObject dataObject = per.get(query);
		
		it = dataObject.getRows("KMS_Partition");

		if (it.hasNext())
		{
			Row r = (Row) it.next();
			return (Integer)r.get("KMS_PARTITION_ID");
		}
		return -1;
	}
	
	/**
	 * Exceptions are logged and swallowed, so a failed write leaves callers unaware and
	 * getKMSPartitionId keeps returning -1.
	 */
	public static void storeKMSPartitionId(String orgId, int kmsPartitionId)
	{		
		try
		{
			Persistence per = null;
			per = (Persistence) BeanUtil.lookup("Persistence-NT", orgId);

			Timestamp time = new Timestamp(System.currentTimeMillis());
			Row r = new Row("KMS_Partition");
			r.set("KEY_ID", getLongOrgId(orgId));
			r.set("KMS_PARTITION_ID", kmsPartitionId);
			r.set("CREATED_TIME", time);

			DataObject d = new WritableDataObject();
			d.addRow(r);
			per.update(d);

			LOGGER.log(Level.INFO, ":::::::::KMS MODULE:::::Partition Entry added for new KEK::::::::::::"+orgId);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, ":::KMS MODULE:::::Exception while adding Partition Entry for KEK:::"+orgId+"::::",e);
		}
	}
	
	/**
	 * Trims and parses the id: " 1234 " gives 1234, while "abc" or a null id (whose trim throws)
	 * gives -1, so queries then run against KEY_ID -1 instead of failing.
	 */
	protected static long getLongOrgId(String orgId)
	{
		long orgID = -1;
		try {
			orgID = Long.parseLong(orgId.trim());
		}catch (Exception e) {
			LOGGER.log(Level.INFO,":::::::::KMS MODULE:::::String value given for ORG ID::::::::::::"+orgId);	
			orgID = -1;
		}
		return orgID;
	}

}
