// Stand-in for the outside persistence framework's AlterTableQuery: a change of one column of a table.
package com.adventnet.ds.query;

public interface AlterTableQuery {

    String getTableName();

    int getOperationType();

    String getColumnName();

    void setColumnName(String columnName);

    String getDataType();

    void setDataType(String dataType);

    int getMaxLength();

    void setMaxLength(int maxLength);
}
