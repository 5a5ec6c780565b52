// Stand-in for the outside persistence framework's UpdateQueryImpl.
package com.adventnet.ds.query;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateQueryImpl extends AbstractQuery implements UpdateQuery {

    private final String tableName;
    private final Map<String, Object> updateColumns = new LinkedHashMap<>();

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public void setUpdateColumn(String columnName, Object value) {
        updateColumns.put(columnName, value);
    }

    @Override
    public Map<String, Object> getUpdateColumns() {
        return Collections.unmodifiableMap(updateColumns);
    }

}
