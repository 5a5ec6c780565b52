// Stand-in for the outside toolkit's configuration (com.zoho.toolkit.conf.Config): read-only values by dotted
// key, sub-configurations by key prefix, and the flat properties view.
package com.zoho.toolkit.conf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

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

    public long getLong(String key) {
        Object value = required(key);
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value).trim());
    }

    public long getLong(String key, long defaultValue) {
        return values.get(key) == null ? defaultValue : getLong(key);
    }

    public boolean getBoolean(String key) {
        Object value = required(key);
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value).trim());
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return values.get(key) == null ? defaultValue : getBoolean(key);
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    /**
     * The first segments of the keys, in order: for "a.x" and "b.y", a and b.
     */
    public Set<String> getKeys() {
        Set<String> keys = new LinkedHashSet<>();
        values.keySet().forEach(key -> keys.add(key.contains(".") ? key.substring(0, key.indexOf('.')) : key));
        return keys;
    }

    /**
     * An instance, by its default constructor, of the class the key names; the default when the key is absent.
     * A class that cannot be made throws IllegalStateException.
     */
    public <T> T getInstance(String key, T defaultValue) {
        return values.get(key) == null ? defaultValue : newInstance(getString(key).trim());
    }

    /** The class the key names; the default when the key is absent. An unknown class throws IllegalStateException. */
    @SuppressWarnings("unchecked")
    public <T> Class<? extends T> getClass(String key, Class<? extends T> defaultValue) {
        if (values.get(key) == null) {
            return defaultValue;
        }
        try {
            return (Class<? extends T>) Class.forName(getString(key).trim());
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException("Unable to load class " + getString(key), ex);
        }
    }

    /**
     * Instances of the classes the key lists (a list, or a comma-separated string); empty when the key is absent.
     */
    public <T> Optional<List<T>> getInstancesOrEmpty(String key) {
        Object value = values.get(key);
        if (value == null) {
            return Optional.empty();
        }
        List<?> names = value instanceof List ? (List<?>) value : Arrays.asList(String.valueOf(value).split(","));
        List<T> instances = new ArrayList<>();
        for (Object name : names) {
            if (!String.valueOf(name).trim().isEmpty()) {
                instances.add(newInstance(String.valueOf(name).trim()));
            }
        }
        return Optional.of(instances);
    }

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Unable to create an instance of " + className, ex);
        }
    }

    /**
     * Every value as a String under its dotted key.
     */
    public Properties toProperties() {
        Properties properties = new Properties();
        values.forEach((key, value) -> properties.setProperty(key, String.valueOf(value)));
        return properties;
    }

    Map<String, Object> values() {
        return values;
    }

    private Object required(String key) {
        Object value = values.get(key);
        if (value == null) {
            throw new IllegalArgumentException("No configuration value for key " + key);
        }
        return value;
    }
}
