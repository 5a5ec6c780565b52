// Stand-in for the outside persistence framework's SelectQuery: the columns, tables and criteria
// of a select that Persistence.get runs.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {

    void addSelectColumn(Column column);

    List<Column> getSelectColumns();

    /** The tables of the query; the first is the base table. */
    List<Table> getTableList();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();
}
