// Stand-in for the outside toolkit's configuration reader (com.zoho.toolkit.conf.ConfigFactory): reads a JSON
// or properties file into a Config whose keys are dotted paths (JSON objects are flattened, e.g.
// {"node": {"node_id": 5}} gives "node.node_id").
package com.zoho.toolkit.conf;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class ConfigFactory {

    /**
     * A missing or unreadable file throws UncheckedIOException; malformed JSON throws JSONException.
     */
    public static Config parseFile(Path file, ConfigFormat format) {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Map<String, Object> values = new LinkedHashMap<>();
            if (format == ConfigFormat.JSON) {
                flatten("", new JSONObject(new JSONTokener(reader)), values);
            } else {
                Properties properties = new Properties();
                properties.load(reader);
                properties.stringPropertyNames().forEach(key -> values.put(key, properties.getProperty(key)));
            }
            return new Config(values);
        } catch (IOException ex) {
            throw new UncheckedIOException("Unable to read configuration file " + file, ex);
        }
    }

    /**
     * All files of the directory whose names match the pattern, merged into one Config (a later file's key wins);
     * .json files are read as JSON, the others as properties.
     */
    public static Config readConfigFromDirectory(Path directory, String fileNamePattern) {
        Map<String, Object> values = new LinkedHashMap<>();
        try (java.util.stream.Stream<Path> files = Files.list(directory)) {
            files.filter(Files::isRegularFile).filter(f -> f.getFileName().toString().matches(fileNamePattern)).sorted()
                    .forEach(f -> values.putAll(parseFile(f, f.getFileName().toString().endsWith(".json") ? ConfigFormat.JSON : ConfigFormat.PROPERTIES).values()));
        } catch (IOException ex) {
            throw new UncheckedIOException("Unable to read configuration directory " + directory, ex);
        }
        return new Config(values);
    }

    public static Config parseMap(Map<String, ?> map) {
        return new Config(new LinkedHashMap<>(map));
    }

    private static void flatten(String prefix, JSONObject object, Map<String, Object> values) {
        for (String key : object.keySet()) {
            Object value = object.get(key);
            if (value instanceof JSONObject) {
                flatten(prefix + key + ".", (JSONObject) value, values);
            } else if (value instanceof JSONArray) {
                values.put(prefix + key, ((JSONArray) value).toList());
            } else if (value != JSONObject.NULL) {
                values.put(prefix + key, value);
            }
        }
    }

    private ConfigFactory() {
    }
}
