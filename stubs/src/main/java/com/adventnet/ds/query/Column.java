// Stand-in for the outside persistence framework's Column: a column of a table alias in a query.
// Column names are case-insensitive; "*" stands for every column of the alias. Its data type is the
// one the data dictionary gives the column (the alias is the table name).
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.sql.Types;
import java.util.Locale;
import java.util.Objects;

/** A select column may carry an alias (the name it is read back under) and be counted (COUNT). */
public class Column {

    private final String tableAlias;
    private final String columnName;
    private final String columnAlias;
    private final boolean counted;

    public Column(String tableAlias, String columnName) {
        this(tableAlias, columnName, null, false);
    }

    private Column(String tableAlias, String columnName, String columnAlias, boolean counted) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.columnAlias = columnAlias;
        this.counted = counted;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
        return new Column(tableAlias, columnName, columnAlias, false);
    }

    /** This column counted: COUNT(*) for "*", else COUNT(column), read back under the column alias. */
    public Column count() {
        return new Column(tableAlias, columnName, columnAlias, true);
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

    /** The name the value is read back under: the column alias, else the column name. */
    public String getColumnAlias() {
        return columnAlias != null ? columnAlias : columnName;
    }

    public boolean isCounted() {
        return counted;
    }

    /** The column as an SQL expression, without its alias. */
    public String toSQL() {
        String column = "*".equals(columnName) ? "*" : MetaDataUtil.ident(tableAlias) + "." + MetaDataUtil.ident(columnName);
        return counted ? "COUNT(" + column + ")" : "*".equals(columnName) ? MetaDataUtil.ident(tableAlias) + ".*" : column;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Column)) {
            return false;
        }
        Column c = (Column) o;
        return counted == c.counted && key(tableAlias).equals(key(c.tableAlias)) && key(columnName).equals(key(c.columnName))
            && Objects.equals(columnAlias, c.columnAlias);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key(tableAlias), key(columnName));
    }

    private static String key(String name) {
        return name == null ? "" : name.toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return (counted ? "COUNT(" : "") + (tableAlias == null ? "" : tableAlias + ".") + columnName + (counted ? ")" : "");
    }
}
