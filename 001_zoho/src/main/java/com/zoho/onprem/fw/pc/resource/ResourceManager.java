package com.zoho.onprem.fw.pc.resource;

import javax.annotation.Nonnull;

/**
 * 
 * Resource is a managed cache which reloads from the data source only when it is modified
 */
public interface ResourceManager {

  public void reload() throws Exception;

  public @Nonnull Long getLastModifiedTime();

  /**
   * Called after the source data changes, so that the next reload or read loads it again.
   */
  public void setModifiedTime(@Nonnull Long modifiedTime);

  public @Nonnull String getResourceName();

}
