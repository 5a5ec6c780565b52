// Stand-in for the outside persistence framework's SelectQuery: the columns, tables, joins,
// criteria, order, range and common table expressions of a select that Persistence.get runs.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {

    void addSelectColumn(Column column);

    List<Column> getSelectColumns();

    /** The tables of the query: the base table first, then the table of each join. */
    List<Table> getTableList();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    /** Adds the join unless an equal one is there already. */
    void addJoin(Join join);

    /** The joins in the order added; never null. */
    List<Join> getJoins();

    void addSortColumn(SortColumn sortColumn);

    List<SortColumn> getSortColumns();

    void setRange(Range range);

    Range getRange();

    void setDistinct(boolean distinct);

    boolean isDistinct();

    void addCTEs(List<CommonTableExpression> ctes);

    /**
     * The select as parameterised SQL, its values appended to params. When resultColumns is not
     * null it gets one Column per result column, in order ("*" of a table the data dictionary does
     * not know stands for all its columns and comes last).
     */
    String toSQL(List<Object> params, List<Column> resultColumns);
}
