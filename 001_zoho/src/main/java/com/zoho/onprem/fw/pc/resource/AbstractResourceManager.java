/*
 * Base for named resources that reload only after their modified time moves past their last load
 * time. Modified times are written to a centralised persistable cache and mirrored to an in-memory
 * local cache, which is read only when the central read fails and leader election is enabled. Each
 * instance registers itself with ResourceLoader at construction, and the loader's periodic task
 * calls reload. Subclasses supply the actual loading step through getResourceLoader.
 */
package com.zoho.onprem.fw.pc.resource;

import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.pc.common.errorcode.impl.PCCommonErrorCodes;
import com.zoho.onprem.fw.pc.core.cache.PCCache;
import com.zoho.onprem.fw.pc.core.cache.PCCacheFactory;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

public abstract class AbstractResourceManager implements ResourceManager {

  private static final Logger LOGGER = Logger.getLogger(AbstractResourceManager.class.getName());


  /**
   * Centralized modified time cache
   */
  private static final PCCache<String, Long> MODIFIED_TIME_CACHE =
      PCCacheFactory.getOrCreateCentralisedPersistableCache(
          "PC_RESOURCE_MODIFIED_TIME_CACHE", String.class, Long.class);

  /**
   * Local modified time cache, read only when leader election is enabled
   * and the centralized cache fails
   */
  private static final PCCache<String, Long> MODIFIED_TIME_CACHE_LOCAL =
      PCCacheFactory.getOrCreateInMemoryCache("PC_RESOURCE_MODIFIED_TIME_CACHE_LOCAL");

  /**
   * Guards uniqueness of names across every subclass in this JVM; nothing in this class removes a
   * name from the set once it is added.
   */
  private static final Set<String> RESOURCE_NAME_SET = Collections.synchronizedSet(new HashSet<>());
  private final String resourceName;
  /**
   * Starts at -1 so the first reload always runs: an absent modified time also reads as -1, and -1
   * <= -1 holds.
   */
  private long loadedAt = -1;

  protected AbstractResourceManager(@Nonnull String resourceName) {

    // Constructing a second manager with the same name throws a RESOURCE_NAME_ALREADY_EXISTS
    // runtime error before the loader registration is reached.
    if (RESOURCE_NAME_SET.contains(resourceName)) {
      throw PCCommonErrorCodes.RESOURCE_NAME_ALREADY_EXISTS.getRuntimeError("Resource name already exists: " + resourceName);
    }

    RESOURCE_NAME_SET.add(resourceName);

    this.resourceName = resourceName;

    ResourceLoader.INSTANCE().register(resourceName, this);

  }

  @Override
  public final synchronized void reload() throws Exception {
    // Equal times also trigger a reload. For example, with loadedAt 5000 and a modified time of
    // 5000 the resource is loaded again, and loadedAt moves to the current clock. It is stamped
    // only after the loader succeeds, so a failing load is retried on the next call.
    if (getLastLoadedTime() <= getLastModifiedTime()) {
      LOGGER.log(Level.INFO, "Reloading the resource since the resource is modified, resource name :: {0}", new Object[] { resourceName });
      getResourceLoader().execute();
      this.loadedAt = System.currentTimeMillis();
      LOGGER.log(Level.INFO, "Resource reloaded, resource name :: {0} ", new Object[] { resourceName });
    }
  }

  @Override
  public void setModifiedTime(@Nonnull Long modifiedTime) {


    MODIFIED_TIME_CACHE
        .put(getResourceName(), modifiedTime);

    /**
     * Keep local cache in sync to query the modified time when distributed cache fails
     */
    MODIFIED_TIME_CACHE_LOCAL
        .put(getResourceName(), modifiedTime);

  }

  @Override
  public @Nonnull Long getLastModifiedTime() {


    try {

    /**
     * Get the modified time from the centralized cache by default.
     */
    Long modifiedTime = NullSafeExecutor.getOrDefault(MODIFIED_TIME_CACHE.get(getResourceName()), -1L);

    return modifiedTime;

    } catch (Exception ex) {
      /**
       * When leader election is enabled switchover to local cache
       */
      if(PCAppDistribution.INSTANCE().isLeaderElectionEnabled()) {
        // Central cache read failed; with leader election enabled the locally mirrored value is
        // used instead, still -1 when the name was never set on this node.
        return NullSafeExecutor.getOrDefault(MODIFIED_TIME_CACHE_LOCAL.get(getResourceName()), -1L);
      }

      // Without leader election the central cache failure propagates to the caller.
      throw ex;

    }

  }

  @Override
  public final @Nonnull String getResourceName() {
    return this.resourceName;
  }

  protected long getLastLoadedTime() {
    return this.loadedAt;
  }

  protected @Nonnull
  abstract ThrowableBlockExecutor getResourceLoader();
}
