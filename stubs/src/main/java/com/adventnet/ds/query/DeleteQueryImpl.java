// Stand-in for the outside persistence framework's DeleteQueryImpl.
package com.adventnet.ds.query;

public class DeleteQueryImpl implements DeleteQuery {

    private final String tableName;
    private Criteria criteria;
    private int limit;

    public DeleteQueryImpl(Table table) {
        this.tableName = table.getTableName();
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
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
