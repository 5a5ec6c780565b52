// Stand-in for the outside persistence framework's SelectQueryImpl: a select on one base table.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

    private final List<Table> tables = new ArrayList<>();
    private final List<Column> columns = new ArrayList<>();
    private Criteria criteria;

    public SelectQueryImpl(Table baseTable) {
        tables.add(baseTable);
    }

    @Override
    public void addSelectColumn(Column column) {
        columns.add(column);
    }

    @Override
    public List<Column> getSelectColumns() {
        return Collections.unmodifiableList(columns);
    }

    @Override
    public List<Table> getTableList() {
        return Collections.unmodifiableList(tables);
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }
}
