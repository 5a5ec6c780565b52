// Stand-in for the outside persistence framework's UpdateQuery: sets columns of the rows of one
// table that match the criteria (every row when there is none).
package com.adventnet.ds.query;

import java.util.List;
import java.util.Map;

public interface UpdateQuery {

    String getTableName();

    void setUpdateColumn(String columnName, Object value);

    Map<String, Object> getUpdateColumns();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    /** Adds the join unless an equal one is there already; the rows to update are those the joined select finds. */
    void addJoin(Join join);

    /** The joins in the order added; never null. */
    List<Join> getJoins();
}
