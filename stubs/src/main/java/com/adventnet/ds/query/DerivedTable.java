// Stand-in for the outside persistence framework's DerivedTable: a sub-select used as a table
// under an alias.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.List;

public class DerivedTable extends Table {

    private final SelectQuery subQuery;

    public DerivedTable(String tableAlias, SelectQuery subQuery) {
        super(tableAlias, tableAlias);
        this.subQuery = subQuery;
    }

    public SelectQuery getSubQuery() {
        return subQuery;
    }

    @Override
    String toSQL(List<Object> params) {
        return "(" + subQuery.toSQL(params, null) + ") " + MetaDataUtil.ident(getTableAlias());
    }
}
