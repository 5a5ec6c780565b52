// Stand-in for the outside persistence framework's Column: a column of a table alias in a query.
// Column names are case-insensitive; "*" stands for every column of the alias. Its data type is the
// one the data dictionary gives the column (the alias is the table name).
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.sql.Types;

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

    /** The column's data type in the data dictionary, or null for a column it does not hold. */
    public String getDataType() {
        TableDefinition td = tableAlias == null ? null : MetaDataUtil.getTableDefinitionByName(tableAlias);
        ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(columnName);
        return cd == null ? null : cd.getDataType();
    }

    /** The java.sql.Types code of the data type; OTHER for a user-defined or unknown one. */
    public int getType() {
        String dataType = getDataType();
        switch (dataType == null ? "" : dataType) {
            case "CHAR":
            case "SCHAR":
                return Types.VARCHAR;
            case "INTEGER":
                return Types.INTEGER;
            case "BIGINT":
                return Types.BIGINT;
            case "BOOLEAN":
                return Types.BOOLEAN;
            case "TIMESTAMP":
                return Types.TIMESTAMP;
            case "BLOB":
                return Types.BLOB;
            default:
                return Types.OTHER;
        }
    }

    @Override
    public String toString() {
        return tableAlias == null ? columnName : tableAlias + "." + columnName;
    }
}
