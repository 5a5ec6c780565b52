// Stand-in for the outside persistence framework's queries: the criteria and joins that select, update and delete
// queries share.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract class AbstractQuery {

    protected Criteria criteria;
    protected final List<Join> joins = new ArrayList<>();

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void addJoin(Join join) {
        if (!joins.contains(join)) {
            joins.add(join);
        }
    }

    public List<Join> getJoins() {
        return Collections.unmodifiableList(joins);
    }
}
