/*
 * Eager singleton whose constructor gets or creates the centralised persistable cache
 * DB_AUDIT_CACHE, mapping Long keys to DBAuditDetails, and builds a cache adapter over it.
 */
package com.zoho.onprem.fw.pc.core.components.dbfailover.audit;

import com.zoho.onprem.fw.entity.EntityManagerConfig;
import com.zoho.onprem.fw.pc.core.cache.PCCache;
import com.zoho.onprem.fw.pc.core.cache.PCCacheFactory;
import com.zoho.onprem.fw.pc.core.entity.cache.CacheAdapterFactory;

public class DBAuditService {

    public static final DBAuditService INSTANCE = new DBAuditService();

    private DBAuditService(){
        PCCache<Long, DBAuditDetails> pcCache = PCCacheFactory.getOrCreateCentralisedPersistableCache("DB_AUDIT_CACHE",Long.class, DBAuditDetails.class);
        CacheAdapterFactory.createCacheAdapter(pcCache);
        EntityManagerConfig entityManagerConfig = EntityManagerConfig.<Long, DBAuditDetails>builder()
                .entityClass(DBAuditDetails.class)
                .build();
    }

    /**
     * Returns the same object as the public INSTANCE field, so either form of access yields one
     * shared service.
     */
    public static DBAuditService INSTANCE(){
        return INSTANCE;
    }
}
