// Stand-in for the outside persistence framework's PrimaryKeyDefinition.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrimaryKeyDefinition {

    private String tableName;
    private String name;
    private final List<String> columns = new ArrayList<>();

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addColumnName(String columnName) {
        columns.add(columnName);
    }

    public List<String> getColumnList() {
        return Collections.unmodifiableList(columns);
    }
}
