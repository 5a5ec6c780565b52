/*
 * Declares typed lookups of configuration values by key, in two forms for each of long, int,
 * String, boolean and double: one takes a default value to fall back on, the other is marked
 * nullable and returns a boxed value that may be null.
 */
package com.zoho.onprem.fw.config;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 *
 * This class consists of methods for getting configurations, by passing the configuration key to those methods
 *
 */
public interface Configurations {

	
	long getLong(@Nonnull String key, long defaultValue);

    int getInteger(@Nonnull String key, int defaultValue);

    @Nonnull
    String getString(@Nonnull String key, @Nonnull String defaultValue);

    boolean getBoolean(@Nonnull String key, boolean defaultValue);
    
    double getDouble(@Nonnull String key, double defaultValue);

    @Nullable
    Long getLong(@Nonnull String key);

    @Nullable
    Integer getInteger(@Nonnull String key);

    @Nullable
    String getString(@Nonnull String key);

    @Nullable
    Boolean getBoolean(@Nonnull String key);
    
    @Nullable
    Double getDouble(@Nonnull String key);

}
