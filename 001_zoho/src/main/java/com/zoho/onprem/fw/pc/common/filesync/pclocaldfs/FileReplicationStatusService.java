/*
 * Provides the single shared entity manager for FileReplicationStatus rows, reached through
 * INSTANCE() and getEntityManager(), plus a timestamp taken from the local clock.
 */
package com.zoho.onprem.fw.pc.common.filesync.pclocaldfs;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.core.entity.PCEntityManagerFactory;

public class FileReplicationStatusService {
    public static final FileReplicationStatusService INSTANCE =
        new FileReplicationStatusService();
    
    private final EntityManager<Long, FileReplicationStatus> entityManager;

    private FileReplicationStatusService() {
        // Unlike FileManifestService, this manager is built from the entity class alone, with no
        // value transform, since every column here maps to a Long, Boolean, Integer or String.
        this.entityManager = PCEntityManagerFactory.createNonCacheableEntityManager(FileReplicationStatus.class);
    }

        public EntityManager<Long, FileReplicationStatus> getEntityManager() {
        return entityManager;
    }
    public Long getCurrentTimeFromDB() {
        // For PC, we can simply return the current system time in milliseconds
        return System.currentTimeMillis();
    }
   

    public static FileReplicationStatusService INSTANCE() {
        return INSTANCE;
    }
}
