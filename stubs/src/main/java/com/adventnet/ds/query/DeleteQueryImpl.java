// Stand-in for the outside persistence framework's DeleteQueryImpl.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeleteQueryImpl implements DeleteQuery {

    private final String tableName;
    private Criteria criteria;
    private final List<Join> joins = new ArrayList<>();
    private int limit;

    public DeleteQueryImpl(Table table) {
        this(table.getTableName());
    }

    public DeleteQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public String getTableName() {
        return tableName;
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
    public void setLimit(int limit) {
        this.limit = limit;
    }

    @Override
    public int getLimit() {
        return limit;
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
