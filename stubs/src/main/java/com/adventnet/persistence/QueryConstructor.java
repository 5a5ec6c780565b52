// Stand-in for the outside persistence framework's query builder (com.adventnet.persistence.QueryConstructor).
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

public final class QueryConstructor {

    private QueryConstructor() {
    }

    /** A select of the named columns of the table's rows that match the criteria (all rows for a null criteria). */
    public static SelectQuery get(String tableName, Criteria criteria, String[] columnNames) {
        SelectQuery query = new SelectQueryImpl(new Table(tableName));
        for (String columnName : columnNames) {
            query.addSelectColumn(Column.getColumn(tableName, columnName));
        }
        if (criteria != null) {
            query.setCriteria(criteria);
        }
        return query;
    }
}
