/*
 * Keeps one entity manager for PCAppNode, built once through the factory's non-cacheable variant
 * when the class loads, and hands that same manager to every caller.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.config.node;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.core.entity.PCEntityManagerFactory;

import javax.annotation.Nonnull;

/**
 * Provides a non-cacheable PCAppNode entity manager.
 */
public class PCAppNodeNonCacheableService {

    /**
     * The public field and the INSTANCE() accessor return the same object.
     */
    public static final PCAppNodeNonCacheableService INSTANCE = new PCAppNodeNonCacheableService();

    private final EntityManager<Long,PCAppNode> entityManager;
    private PCAppNodeNonCacheableService() {
        entityManager = PCEntityManagerFactory.createNonCacheableEntityManager(PCAppNode.class);
    }

    public @Nonnull EntityManager<Long,PCAppNode> getEntityManager() {
        return entityManager;
    }
    public static PCAppNodeNonCacheableService INSTANCE() {
        return INSTANCE;
    }
}
