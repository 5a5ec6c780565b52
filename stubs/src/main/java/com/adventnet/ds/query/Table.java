// Stand-in for the outside persistence framework's Table: a table in a query, under an alias (the
// table name unless a subclass gives another).
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.List;

public class Table {

    private final String tableName;
    private final String tableAlias;

    public Table(String tableName) {
        this(tableName, tableName);
    }

    protected Table(String tableName, String tableAlias) {
        this.tableName = tableName;
        this.tableAlias = tableAlias;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }

    public String getTableName() {
        return tableName;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    /** The table as it stands in a FROM or JOIN clause; a subclass may add parameters. */
    String toSQL(List<Object> params) {
        return MetaDataUtil.ident(tableName) + " " + MetaDataUtil.ident(tableAlias);
    }
}
