/*
 * Singleton that holds the app-node entity manager and the node helpers built around it. The
 * private constructor builds a centralised persistable cache named MAS_NODE_CACHE, wraps it in a
 * cache adapter, and passes that with an entity config to the node config manager factory. The
 * resulting manager is shared by every caller of getNodeConfigManager and by getPrimaryAppNode.
 * Reachability checks go to the app reachability checker singleton.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.config.node;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.EntityManagerConfig;
import com.zoho.onprem.fw.entity.cache.CacheAdapter;
import com.zoho.onprem.fw.pc.common.component.config.NodeConfigManagerFactory;
import com.zoho.onprem.fw.pc.core.cache.PCCache;
import com.zoho.onprem.fw.pc.core.cache.PCCacheFactory;
import com.zoho.onprem.fw.pc.core.components.general.config.DefaultNodeService;
import com.zoho.onprem.fw.pc.core.components.general.config.NodeReachabilityChecker;
import com.zoho.onprem.fw.pc.core.components.general.config.NodeStatusChecker;
import com.zoho.onprem.fw.pc.core.components.multiapp.AppReachabilityChecker;
import com.zoho.onprem.fw.pc.core.entity.PCEntityManagerFactory;
import com.zoho.onprem.fw.pc.core.entity.cache.CacheAdapterFactory;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import javax.annotation.Nonnull;

public class PCAppNodeService extends DefaultNodeService<PCAppNode> {
    /**
     * Built once in the constructor and never reassigned; the register classes read and write app
     * nodes through it.
     */
    private final EntityManager<Long, PCAppNode> entityManager;

    private PCAppNodeService() {
        try {
            PCCache<Long, PCAppNode> pcCache = PCCacheFactory.getOrCreateCentralisedPersistableCache("MAS_NODE_CACHE", Long.class, PCAppNode.class);
            CacheAdapter<Long, PCAppNode> cacheAdapter = CacheAdapterFactory.createCacheAdapter(pcCache);
            EntityManagerConfig<Long, PCAppNode> config = EntityManagerConfig.<Long, PCAppNode>builder().entityClass(PCAppNode.class).build();
            entityManager = NodeConfigManagerFactory.createNodeConfigManager(cacheAdapter, config);
        } catch (Exception e) {
            // Any setup failure is rethrown unchecked. Because the constructor runs from the
            // static INSTANCE initialiser, it surfaces as an ExceptionInInitializerError when the
            // class is first loaded.
            throw new RuntimeException("Failed to initialize PCAppNodeService", e);
        }
    }

    @Nonnull
    @Override
    public EntityManager<Long, PCAppNode> getNodeConfigManager() {
        return entityManager;
    }

    @Nonnull
    @Override
    public NodeReachabilityChecker<PCAppNode> getNodeReachabilityChecker() {
        return AppReachabilityChecker.INSTANCE();
    }

    @Nonnull
    @Override
    public NodeStatusChecker<PCAppNode> getNodeStatusChecker() {
        throw new UnsupportedOperationException();
    }

    public PCAppNode getPrimaryAppNode() {
        // Selects the node whose APP_ROLE column in PCAppServerNodeDetails equals the PARENT role
        // type. The lookup runs inside getWithUncheckedException, so this method declares no
        // checked exceptions.
        Criteria criteria = new Criteria(Column.getColumn("PCAppServerNodeDetails", "APP_ROLE"), PCAppNodeDetails.AppRole.PARENT.getType(), QueryConstants.EQUAL);
        return CodeBlockExecutor.getWithUncheckedException(() -> entityManager.getOrThrow(() -> criteria));
    }

    @Nonnull
    public static EntityManager<Long, PCAppNode> createNonCacheableEntityManager(@Nonnull EntityManagerConfig<Long, PCAppNode> config) {
        // Static and separate from the cached manager held by the singleton; it only forwards the
        // config to the entity manager factory.
        return PCEntityManagerFactory.<Long, PCAppNode>createNonCacheableEntityManager(config);
    }

    public static PCAppNodeService INSTANCE() {
        return INSTANCE;
    }
    public static final PCAppNodeService INSTANCE = new PCAppNodeService();
}
