// Stand-in for the outside log client's record (com.zoho.logs.logclient.v2.json.ZLMap): the fields of one
// structured log record, in the order they were put.
package com.zoho.logs.logclient.v2.json;

import java.util.LinkedHashMap;

public class ZLMap extends LinkedHashMap<String, Object> {

    public void put(String key, int value) {
        super.put(key, value);
    }
}
