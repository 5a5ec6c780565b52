/*
 * Writes audit records to the "earaudit" log through LogAPI while both the configuration flag and
 * a class-wide switch allow it. Each record holds the message and zaaid, plus the key id, fetch
 * type and hashed key id only when they are set.
 */
package com.zoho.ear.agent.util;

import com.zoho.ear.common.util.EARInternalConfiguration;
import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.logclient.v2.json.ZLMap;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EARCustomLog {

   public static final Logger LOGGER = Logger.getLogger(com.zoho.ear.agent.util.EARCustomLog.class.getName());
   private static final String EARAUDITLOG = "earaudit";
   /**
    * Cleared for good after the first Error that mentions logging.properties, so every later call
    * skips auditing for the life of the process.
    */
   private static boolean isAuditEnabled = true;

   public static void log(String message, String keyId, String zaaid, int keyFetchType, String hashedKeyId) {

      if (EARInternalConfiguration.isAuditLogEnabled() && isAuditEnabled) {
         try {
            ZLMap zlmap = new ZLMap();
            zlmap.put("message", message);
            zlmap.put("zaaid", zaaid);
				if (keyId != null) {
					zlmap.put("key_id", keyId);
				}
				// -1 marks that no fetch type was given.
				if(keyFetchType != -1) {
					zlmap.put("key_fetch_type", keyFetchType);
				}
				if(hashedKeyId != null) {
					zlmap.put("hashed_key_id", hashedKeyId);
				}
            LogAPI.log(EARAUDITLOG, zlmap);
         } catch (java.lang.Error er) {
            if (er.getMessage() != null && er.getMessage().contains("logging.properties")) {
               LOGGER.log(Level.WARNING, er.getMessage());
               //The warning log will be logged only once.
               isAuditEnabled = false;
            } else {
               // Errors of any other kind are wrapped and rethrown; an ordinary Exception is only
               // logged.
               throw new java.lang.Error(er);
            }
         } catch (Exception e) {
            LOGGER.log(Level.WARNING, e.getMessage());
         }
      }
   }
}
