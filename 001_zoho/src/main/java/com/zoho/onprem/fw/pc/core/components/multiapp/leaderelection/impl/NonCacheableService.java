/*
 * Package-private eager singleton that holds one non-cacheable entity manager for PCAppNode
 * records, built once when the class initialises and shared by every caller through the INSTANCE
 * field or INSTANCE().
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.leaderelection.impl;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.entity.PCEntityManagerFactory;

import javax.annotation.Nonnull;

class NonCacheableService
{
    public static final NonCacheableService INSTANCE = new NonCacheableService();
    private final EntityManager<Long, PCAppNode> entityManager;

    private NonCacheableService()
    {
        this.entityManager = PCEntityManagerFactory.createNonCacheableEntityManager(PCAppNode.class);
    }

    @Nonnull
    public EntityManager<Long, PCAppNode> getEntityManager()
    {
        return this.entityManager;
    }

    public static NonCacheableService INSTANCE()
    {
        return INSTANCE;
    }
}
