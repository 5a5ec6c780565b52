// Stand-in for the outside log client's per-thread fields (com.zoho.logs.logclient.LogClientThreadLocal):
// fields added under a log type are attached to the records the thread writes until they are removed.
package com.zoho.logs.logclient;

import java.util.HashMap;
import java.util.Map;

public class LogClientThreadLocal {

    private static final ThreadLocal<Map<String, Map<String, Object>>> FIELDS = ThreadLocal.withInitial(HashMap::new);

    public static void addCustomField(String type, String key, Object value) {
        FIELDS.get().computeIfAbsent(type, t -> new HashMap<>()).put(key, value);
    }

    public static void removeCustomField(String type, String key) {
        Map<String, Object> fields = FIELDS.get().get(type);
        if (fields != null) {
            fields.remove(key);
        }
    }

    public static Map<String, Map<String, Object>> getCustomFields() {
        return FIELDS.get();
    }
}
