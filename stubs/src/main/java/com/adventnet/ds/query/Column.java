// Stand-in for the outside persistence framework's Column: a column of a table alias in a query.
// Column names are case-insensitive; "*" stands for every column of the alias.
package com.adventnet.ds.query;

public class Column {

    private final String tableAlias;
    private final String columnName;

    public Column(String tableAlias, String columnName) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }
}
