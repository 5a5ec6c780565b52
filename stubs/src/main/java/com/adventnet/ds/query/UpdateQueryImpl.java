// Stand-in for the outside persistence framework's UpdateQueryImpl.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {

    private final String tableName;
    private final Map<String, Object> updateColumns = new LinkedHashMap<>();
    private Criteria criteria;
    private final List<Join> joins = new ArrayList<>();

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

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }

    @Override
    public void addJoin(Join join) {
        if (!joins.contains(join)) {
            joins.add(join);
        }
    }

    @Override
    public List<Join> getJoins() {
        return Collections.unmodifiableList(joins);
    }
}
