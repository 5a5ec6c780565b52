/*
 * Lazily creates a non-cacheable entity manager for DBAuditDetails on the first call and returns
 * that same manager on every later call.
 */
package com.zoho.onprem.fw.pc.core.components.dbfailover.audit;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.core.entity.PCEntityManagerFactory;

public class DBAuditUtil {
    private static EntityManager<Long,DBAuditDetails> nonCacheableEntityManager = null;

    public static EntityManager<Long, DBAuditDetails> getNonCacheableEntityManager() {
        if(nonCacheableEntityManager == null){
            nonCacheableEntityManager =  PCEntityManagerFactory.createNonCacheableEntityManager(DBAuditDetails.class);
        }
        return nonCacheableEntityManager;
    }
}
