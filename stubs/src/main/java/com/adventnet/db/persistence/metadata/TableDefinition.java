// Stand-in for the outside persistence framework's TableDefinition: a table of the data
// dictionary with its columns, primary key, foreign keys and unique keys.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TableDefinition {

    private String tableName;
    private final List<ColumnDefinition> columns = new ArrayList<>();
    private PrimaryKeyDefinition primaryKey;
    private final List<ForeignKeyDefinition> foreignKeys = new ArrayList<>();
    private final List<UniqueKeyDefinition> uniqueKeys = new ArrayList<>();

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void addColumnDefinition(ColumnDefinition column) throws MetaDataException {
        if (getColumnDefinitionByName(column.getColumnName()) != null) {
            throw new MetaDataException("Column " + column.getColumnName() + " is defined twice in " + tableName);
        }
        columns.add(column);
    }

    public List<ColumnDefinition> getColumnList() {
        return Collections.unmodifiableList(columns);
    }

    /** The column of that name, ignoring case, or null. */
    public ColumnDefinition getColumnDefinitionByName(String columnName) {
        for (ColumnDefinition column : columns) {
            if (column.getColumnName().equalsIgnoreCase(columnName)) {
                return column;
            }
        }
        return null;
    }

    public PrimaryKeyDefinition getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(PrimaryKeyDefinition primaryKey) {
        this.primaryKey = primaryKey;
    }

    public void addForeignKey(ForeignKeyDefinition foreignKey) {
        foreignKeys.add(foreignKey);
    }

    public List<ForeignKeyDefinition> getForeignKeyList() {
        return Collections.unmodifiableList(foreignKeys);
    }

    public void addUniqueKey(UniqueKeyDefinition uniqueKey) {
        uniqueKeys.add(uniqueKey);
    }

    public List<UniqueKeyDefinition> getUniqueKeys() {
        return Collections.unmodifiableList(uniqueKeys);
    }
}
