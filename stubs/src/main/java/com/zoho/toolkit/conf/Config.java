// Stand-in for the outside toolkit's configuration (com.zoho.toolkit.conf.Config): read-only values by dotted
// key, sub-configurations by key prefix, and the flat properties view.
package com.zoho.toolkit.conf;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public final class Config {

    private final Map<String, Object> values;

    Config(Map<String, Object> values) {
        this.values = Collections.unmodifiableMap(values);
    }

    /**
     * The keys under path, with "path." taken off. Throws IllegalArgumentException when no key lies under it.
     */
    public Config getConfig(String path) {
        String prefix = path + ".";
        Map<String, Object> sub = new LinkedHashMap<>();
        values.forEach((key, value) -> {
            if (key.startsWith(prefix)) {
                sub.put(key.substring(prefix.length()), value);
            }
        });
        if (sub.isEmpty()) {
            throw new IllegalArgumentException("No configuration found at path " + path);
        }
        return new Config(sub);
    }

    public String getString(String key) {
        return String.valueOf(required(key));
    }

    public String getString(String key, String defaultValue) {
        Object value = values.get(key);
        return value == null ? defaultValue : String.valueOf(value);
    }

    public int getInt(String key) {
        Object value = required(key);
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value).trim());
    }

    public int getInt(String key, int defaultValue) {
        return values.get(key) == null ? defaultValue : getInt(key);
    }

    public long getLong(String key, long defaultValue) {
        Object value = values.get(key);
        if (value == null) {
            return defaultValue;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value).trim());
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = values.get(key);
        return value == null ? defaultValue : Boolean.parseBoolean(String.valueOf(value).trim());
    }

    /**
     * Every value as a String under its dotted key.
     */
    public Properties toProperties() {
        Properties properties = new Properties();
        values.forEach((key, value) -> properties.setProperty(key, String.valueOf(value)));
        return properties;
    }

    private Object required(String key) {
        Object value = values.get(key);
        if (value == null) {
            throw new IllegalArgumentException("No configuration value for key " + key);
        }
        return value;
    }
}
