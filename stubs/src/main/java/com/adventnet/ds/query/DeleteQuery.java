// Stand-in for the outside persistence framework's DeleteQuery: deletes the rows of one table
// that match the criteria (every row when there is none), at most limit rows when a limit is set.
package com.adventnet.ds.query;

public interface DeleteQuery {

    String getTableName();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void setLimit(int limit);

    /** 0 or less means no limit. */
    int getLimit();
}
