/*
 * Answers typed configuration lookups from one Properties object that is supplied when the
 * instance is created. Every typed getter first reads the raw text through the single-argument
 * getString, then hands it with a parse method to NullSafeExecutor.tryGet, and takes the result
 * with orElse, using either the caller's default or null. Instances are made only through the
 * package-private create factory.
 */
package com.zoho.onprem.fw.config;

import com.zoho.onprem.fw.util.executor.NullSafeExecutor;

import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class ConfigurationsImpl implements Configurations {

    private final Properties properties;
    
    @Override
    public long getLong(@Nonnull String key, long defaultValue) {
        // A key with no entry leaves getString returning null, and it is tryGet's result that
        // decides whether the default is used.
        return NullSafeExecutor.tryGet(getString(key), Long::parseLong).orElse(defaultValue);
    }
    
    @Override
    public int getInteger(@Nonnull String key, int defaultValue) {
        return NullSafeExecutor.tryGet(getString(key), Integer::parseInt).orElse(defaultValue);
    }
    
    @Override
    @Nonnull
    public String getString(@Nonnull String key, @Nonnull String defaultValue) {
        // Properties.getProperty returns defaultValue only when the key has no entry, so an empty
        // string stored under the key is returned as it is.
        return properties.getProperty(key, defaultValue);
    }
    
    @Override
    public boolean getBoolean(@Nonnull String key, boolean defaultValue) {
        // Boolean.parseBoolean never throws and is true only for "true" in any letter case, so a
        // stored "yes" gives false rather than the default.
        return NullSafeExecutor.tryGet(getString(key), Boolean::parseBoolean).orElse(defaultValue);
    }
    
    @Override
    public double getDouble(@Nonnull String key, double defaultValue) {
        return NullSafeExecutor.tryGet(getString(key), Double::parseDouble).orElse(defaultValue);
    }
    
    @Override
    @Nullable
    public Long getLong(@Nonnull String key) {
        return NullSafeExecutor.tryGet(getString(key), Long::parseLong).orElse(null);
    }
    
    @Override
    @Nullable
    public Integer getInteger(@Nonnull String key) {
        return NullSafeExecutor.tryGet(getString(key), Integer::parseInt).orElse(null);
    }
    
    @Override
    @Nullable
    public String getString(@Nonnull String key) {
        return properties.getProperty(key);
    }
    
    @Override
    @Nullable
    public Boolean getBoolean(@Nonnull String key) {
        return NullSafeExecutor.tryGet(getString(key), Boolean::parseBoolean).orElse(null);
    }
    
    @Override
    @Nullable
    public Double getDouble(@Nonnull String key) {
        return NullSafeExecutor.tryGet(getString(key), Double::parseDouble).orElse(null);
    }
    
    private ConfigurationsImpl(Properties properties) {
        this.properties = properties;
    }
        
    static ConfigurationsImpl create(Properties properties) {
        return new ConfigurationsImpl(properties);
    }
}
