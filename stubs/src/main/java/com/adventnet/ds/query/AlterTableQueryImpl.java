// Stand-in for the outside persistence framework's AlterTableQueryImpl: the table, the operation (1 = add a column)
// and the column's name, type and length.
package com.adventnet.ds.query;

public class AlterTableQueryImpl implements AlterTableQuery {

    public static final int ADD_COLUMN = 1;

    private final String tableName;
    private final int operationType;
    private String columnName;
    private String dataType;
    private int maxLength;

    public AlterTableQueryImpl(String tableName, int operationType) {
        this.tableName = tableName;
        this.operationType = operationType;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public int getOperationType() {
        return operationType;
    }

    @Override
    public String getColumnName() {
        return columnName;
    }

    @Override
    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    @Override
    public String getDataType() {
        return dataType;
    }

    @Override
    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    @Override
    public int getMaxLength() {
        return maxLength;
    }

    @Override
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
}
