// Stand-in for the outside persistence framework's IndexColumnDefinition: a column of an index,
// with the length of its indexed prefix (-1 for the whole column).
package com.adventnet.db.persistence.metadata;

public class IndexColumnDefinition {

    private final String columnName;
    private final int size;

    public IndexColumnDefinition(String columnName, int size) {
        this.columnName = columnName;
        this.size = size;
    }

    public String getColumnName() {
        return columnName;
    }

    public int getSize() {
        return size;
    }
}
