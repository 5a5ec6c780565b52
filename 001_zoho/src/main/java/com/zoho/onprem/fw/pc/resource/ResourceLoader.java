/*
 * Holds one shared registry from resource name to manager and, once started, periodically calls
 * reload on every registered manager. Managers add themselves through register during
 * construction, and schedule starts the single repeating task on the PC_COMMON_POOL executor.
 * Because each reload checks its own modified time, a tick only reloads resources that changed.
 */
package com.zoho.onprem.fw.pc.resource;

import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.pc.common.errorcode.impl.PCCommonErrorCodes;
import com.zoho.onprem.fw.pc.common.inmemory.task.InMemoryTaskExecutor;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public class ResourceLoader {

  private static final ResourceLoader INSTANCE = new ResourceLoader();
  private final Map<String, ResourceManager> resourceNameManagerMap = new ConcurrentHashMap<>();
  /**
   * Guarded by the synchronized schedule method.
   */
  private boolean isStarted = false;

  public void register(@Nonnull String resourceName, @Nonnull ResourceManager resourceManager) {
    if (resourceNameManagerMap.containsKey(resourceName)) {
      throw PCCommonErrorCodes.RESOURCE_NAME_ALREADY_EXISTS.getRuntimeError("Resource name already exists. Name: " + resourceName);
    }

    resourceNameManagerMap.put(resourceName, resourceManager);
  }

  /**
   * Returns the removed manager, or null when no manager was registered under that name.
   */
  public ResourceManager deregister(@Nonnull String resourceName) {
    return resourceNameManagerMap.remove(resourceName);
  }

  public synchronized void schedule(@Nonnull Integer initialDelay, @Nonnull Integer period) {

    // Only the first call starts the task; later calls are ignored, even with other delays. For
    // example, schedule(10, 60) first runs after 10 seconds and then every 60 seconds.
    if (!isStarted) {
      String commonPool = "PC_COMMON_POOL";
      // Each manager's reload is wrapped in CodeBlockExecutor.executeSilently, and the map values
      // are read fresh on each tick, so resources registered after scheduling are included.
      InMemoryTaskExecutor.getExecutor().scheduleAtFixedRate(commonPool, () -> resourceNameManagerMap.values().forEach(configReloadable -> CodeBlockExecutor.executeSilently((ThrowableBlockExecutor) configReloadable::reload)), initialDelay, period, TimeUnit.SECONDS);
      isStarted = true;
    }
  }

  public static ResourceLoader INSTANCE() {
    return INSTANCE;
  }
}
