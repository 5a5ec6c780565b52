// Stand-in for the outside persistence framework's DeleteQuery: deletes the rows of one table
// that match the criteria (every row when there is none), at most limit rows when a limit is set.
package com.adventnet.ds.query;

import java.util.List;

public interface DeleteQuery {

    String getTableName();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    /** Adds the join unless an equal one is there already; the rows to delete are those the joined select finds. */
    void addJoin(Join join);

    /** The joins in the order added; never null. */
    List<Join> getJoins();

    void setLimit(int limit);

    /** 0 or less means no limit. */
    int getLimit();
}
