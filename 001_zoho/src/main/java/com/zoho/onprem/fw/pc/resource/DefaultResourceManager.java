package com.zoho.onprem.fw.pc.resource;

import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import javax.annotation.Nonnull;

public abstract class DefaultResourceManager<R> extends AbstractResourceManager {

  protected DefaultResourceManager(@Nonnull String resourceName) {

    super(resourceName);
  }

  /**
   * When the resource is stale, reloads it on the calling thread with checked exceptions wrapped
   * as unchecked, then returns the cached value.
   */
  public final R getResource() {
    if (!isValid()) {
      CodeBlockExecutor.runAsUnchecked(this::reload);
    }

    return getCachedResource();
  }

  /**
   * Strictly less than: equal times count as stale, matching the <= check in reload.
   */
  protected boolean isValid() {
    /**
     * Valid while the resource has not been modified since it was last loaded
     */
    return getLastModifiedTime() < getLastLoadedTime();
  }

  protected abstract @Nonnull R getCachedResource();

}
