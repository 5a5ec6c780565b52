// Stand-in for the outside host configuration (com.zoho.conf.Configuration): string settings read from a
// properties file, with JVM system properties taking precedence. The file is the one named by the system
// property "configuration.file", else <server.home>/conf/configuration.properties when it exists.
package com.zoho.conf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Configuration {

    private static Properties properties;

    public static String getString(String key) {
        String value = System.getProperty(key);
        return value != null ? value : load().getProperty(key);
    }

    /** The setting, or defaultValue when it is absent. */
    public static String getString(String key, String defaultValue) {
        String value = getString(key);
        return value != null ? value : defaultValue;
    }

    private static synchronized Properties load() {
        if (properties == null) {
            properties = new Properties();
            String path = System.getProperty("configuration.file");
            if (path == null && System.getProperty("server.home") != null) {
                path = System.getProperty("server.home") + "/conf/configuration.properties";
            }
            if (path != null && new File(path).isFile()) {
                try (InputStream in = new FileInputStream(path)) {
                    properties.load(in);
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot read " + path, e);
                }
            }
        }
        return properties;
    }
}
