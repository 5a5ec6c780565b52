/*
 * Keeps a JSON object read from the file at filePath and reads or edits it by slash-separated key
 * paths. loadFromFile parses the file into jsonNode, updateJsonNode walks or creates nested
 * objects to store a string value, and writeToFile writes jsonNode back to the same path with
 * four-space indentation. The update-and-write methods run these three steps in order, reloading
 * first. The getters all go through navigateTo and turn a missing or mistyped value into 0, "",
 * false or null. jsonNode must be set by the builder or by loadFromFile before any read or update.
 */
package com.zoho.onprem.fw.util;

import com.zoho.onprem.fw.errorcode.impl.CommonErrorCodes;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Builder;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonConfig {

    private static final Logger LOGGER = Logger.getLogger(JsonConfig.class.getName());

    String filePath;

    JSONObject jsonNode;


    public void loadFromFile() {
        try {
            // The bytes are decoded with the platform default charset, the same one getBytes uses
            // in writeToFile.
            final String content = new String(Files.readAllBytes(new File(this.filePath).toPath()));
            this.jsonNode = new JSONObject(content);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Error loading the file : {0}", this.filePath);
            // Only IOException is wrapped here; a parse failure from the JSONObject constructor is
            // a runtime exception and passes through unchanged.
            throw CommonErrorCodes.FILE_CONFIG_READ_FAILED.getRuntimeError(e, "Error occurred while loading FILE :: " + this.filePath);
        }
    }

    public void updateJsonNodeAndWriteToFile(String key, String value) throws Exception {
        // Reloading first drops any in-memory edits not yet written, so the file's current content
        // is the base for this change.
        this.loadFromFile();
        this.updateJsonNode(key, value);
        this.writeToFile();
    }

    public void updateJsonNodeAndWriteToFile(Map<String, String> kvMap) throws Exception {
        this.loadFromFile();
        kvMap.forEach(this::updateJsonNode);
        this.writeToFile();
    }

    /**
     * Example: key "/db/port" splits to ["", "db", "port"]; the empty token is skipped, db is
     * created as an object if absent, and port is set to the string value. If db already holds a
     * non-object value, getJSONObject throws a JSONException.
     */
    public void updateJsonNode(String key, String value) {
        JSONObject currentNode = this.jsonNode;
        String[] keys = key.split("/");
        for (int i = 0; i < keys.length; i++) {
            String nodeKey = keys[i];
            if (nodeKey.isEmpty()) {
                continue;
            }
            if (i == (keys.length - 1)) {
                currentNode.put(nodeKey, value);
                continue;
            }
            if (!currentNode.has(nodeKey)) {
                JSONObject child = new JSONObject();
                currentNode.put(nodeKey, child);
                currentNode = child;
            } else {
                currentNode = currentNode.getJSONObject(nodeKey);
            }
        }
    }

    public void writeToFile() throws Exception {
        Files.write(new File(this.filePath).toPath(), this.jsonNode.toString(4).getBytes());
    }

    /**
     * Returns the value at the last token, or null when an intermediate key is missing or is not a
     * JSONObject. An empty path or one made only of slashes has no usable token and also yields
     * null.
     */
    private Object navigateTo(String jsonPtrExpr) {
        String[] keys = jsonPtrExpr.split("/");
        JSONObject current = this.jsonNode;
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            if (key.isEmpty()) {
                continue;
            }
            if (i == keys.length - 1) {
                return current.opt(key);
            }
            Object next = current.opt(key);
            if (!(next instanceof JSONObject)) {
                return null;
            }
            current = (JSONObject) next;
        }
        return null;
    }

    /**
     * Example: 3.7 stored as a number gives 3, the string "42" gives 42, and a missing value or
     * "abc" gives 0.
     */
    public Integer getAsInt(String jsonPtrExpr) {
        Object val = navigateTo(jsonPtrExpr);
        if (val == null) {
            return 0;
        }
        if (val instanceof Number) {
            return ((Number) val).intValue();
        }
        try {
            return Integer.parseInt(val.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public Long getAsLong(String jsonPtrExpr) {
        Object val = navigateTo(jsonPtrExpr);
        if (val == null) {
            return 0L;
        }
        if (val instanceof Number) {
            return ((Number) val).longValue();
        }
        try {
            return Long.parseLong(val.toString());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public String getAsText(String jsonPtrExpr) {
        Object val = navigateTo(jsonPtrExpr);
        if (val == null) {
            return "";
        }
        return val.toString();
    }

    /**
     * Any non-Boolean value is parsed from its text, so only "true" in any letter case gives true.
     */
    public Boolean getAsBoolean(String jsonPtrExpr) {
        Object val = navigateTo(jsonPtrExpr);
        if (val == null) {
            return false;
        }
        if (val instanceof Boolean) {
            return (Boolean) val;
        }
        return Boolean.parseBoolean(val.toString());
    }

    public JSONArray getAsArrayNode(String jsonPtrExpr) {
        Object val = navigateTo(jsonPtrExpr);
        if (val instanceof JSONArray) {
            return (JSONArray) val;
        }
        return null;
    }

    @Builder
    JsonConfig(String filePath, JSONObject jsonNode) {
        this.filePath = filePath;
        this.jsonNode = jsonNode;
    }

}
