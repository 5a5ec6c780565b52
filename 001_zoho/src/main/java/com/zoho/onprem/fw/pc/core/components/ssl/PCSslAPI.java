package com.zoho.onprem.fw.pc.core.components.ssl;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.core.entity.PCEntityManagerFactory;

/**
 * Entry point to the stored SSL settings (table PCSSL): read straight from the database, with no cache, so a
 * server start sees the settings stored last.
 */
public class PCSslAPI {

    private static final PCSslAPI INSTANCE = new PCSslAPI();

    private final EntityManager<Long, SSLEntity> nonCacheableEntityManager;

    private PCSslAPI() {
        this.nonCacheableEntityManager = PCEntityManagerFactory.createNonCacheableEntityManager(SSLEntity.class);
    }

    /**
     * Returns the entity manager of the SSL settings, which reads the database on every call.
     */
    public EntityManager<Long, SSLEntity> getNonCacheableEntityManager() {
        return nonCacheableEntityManager;
    }

    /**
     * Returns the singleton instance of this class.
     */
    public static PCSslAPI INSTANCE() {
        return INSTANCE;
    }
}
