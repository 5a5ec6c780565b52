// Stand-in for the outside persistence framework's DeleteQueryImpl.
package com.adventnet.ds.query;

public class DeleteQueryImpl extends AbstractQuery implements DeleteQuery {

    private final String tableName;
    private int limit;

    public DeleteQueryImpl(Table table) {
        this(table.getTableName());
    }

    public DeleteQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public void setLimit(int limit) {
        this.limit = limit;
    }

    @Override
    public int getLimit() {
        return limit;
    }
}
