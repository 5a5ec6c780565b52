/*
 * Single shared node service for HA nodes. Its private constructor builds one entity manager over
 * a centralised persistable cache named HA_NODE_CACHE. That cache maps node IDs to PCHANode
 * objects. The manager is what AbstractHALicenseManager queries, reaching it through INSTANCE().
 * The status checker part of the DefaultNodeService contract is not supported here.
 */
package com.zoho.onprem.fw.pc.core.components.ha;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.EntityManagerConfig;
import com.zoho.onprem.fw.entity.cache.CacheAdapter;
import com.zoho.onprem.fw.pc.common.component.config.NodeConfigManagerFactory;
import com.zoho.onprem.fw.pc.core.cache.PCCache;
import com.zoho.onprem.fw.pc.core.cache.PCCacheFactory;
import com.zoho.onprem.fw.pc.core.components.general.config.DefaultNodeService;
import com.zoho.onprem.fw.pc.core.components.general.config.NodeReachabilityChecker;
import com.zoho.onprem.fw.pc.core.components.general.config.NodeStatusChecker;
import com.zoho.onprem.fw.pc.core.entity.cache.CacheAdapterFactory;

import javax.annotation.Nonnull;

public class PCHANodeService extends DefaultNodeService<PCHANode> {
  /**
   * Created eagerly when the class loads, so the cache and manager are set up on first use of this
   * class.
   */
  public static final PCHANodeService INSTANCE = new PCHANodeService();

  private final EntityManager<Long, PCHANode> entityManager;

  private PCHANodeService() {
    // The cache name identifies this store; keys are node IDs, and values are whole HA nodes.
    PCCache<Long, PCHANode> pcCache = PCCacheFactory.getOrCreateCentralisedPersistableCache("HA_NODE_CACHE", Long.class, PCHANode.class);
    CacheAdapter<Long, PCHANode> cacheAdapter = CacheAdapterFactory.createCacheAdapter(pcCache);
    EntityManagerConfig<Long, PCHANode> config = EntityManagerConfig.<Long, PCHANode>builder()
                                                                    .entityClass(PCHANode.class)
                                                                    .build();

    // Wraps the cache adapter, so reads and writes of HA nodes go through this one manager.
    this.entityManager = NodeConfigManagerFactory.createNodeConfigManager(cacheAdapter , config);
  }

  @Nonnull
  @Override
  public EntityManager<Long, PCHANode> getNodeConfigManager() {
    // Returns the one manager built in the constructor; all callers share it and the cache behind
    // it.
    return entityManager;
  }

  @Nonnull
  @Override
  public NodeReachabilityChecker<PCHANode> getNodeReachabilityChecker() {
    return null;
  }

  @Nonnull
  @Override
  public NodeStatusChecker<PCHANode> getNodeStatusChecker() {
    // Callers must not ask this service for a status checker; doing so always throws.
    throw new UnsupportedOperationException();
  }

  public PCHANode getPrimaryAppNode() {
    return null;
  }



  /**
   * Static accessor for the same eagerly built instance held in INSTANCE.
   */
  public static PCHANodeService INSTANCE() {
    return INSTANCE;
  }
}
