// Stand-in for the outside persistence framework's SelectQueryImpl: a select on a base table, with
// joins, and its rendering as PostgreSQL.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * With no select column, every column of the base table is selected. "*" of a table the data
 * dictionary knows is spelled out as its columns. A DISTINCT select also selects its sort columns,
 * as PostgreSQL requires.
 */
public class SelectQueryImpl extends AbstractQuery implements SelectQuery {

    private final Table baseTable;
    private final List<Column> columns = new ArrayList<>();
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private final List<CommonTableExpression> ctes = new ArrayList<>();
    private Range range;
    private boolean distinct;

    public SelectQueryImpl(Table baseTable) {
        this.baseTable = baseTable;
    }

    @Override
    public void addSelectColumn(Column column) {
        columns.add(column);
    }

    @Override
    public List<Column> getSelectColumns() {
        return Collections.unmodifiableList(columns);
    }

    @Override
    public List<Table> getTableList() {
        List<Table> tables = new ArrayList<>();
        tables.add(baseTable);
        joins.forEach(j -> tables.add(j.getReferencedTable()));
        return Collections.unmodifiableList(tables);
    }

    @Override
    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    @Override
    public List<SortColumn> getSortColumns() {
        return Collections.unmodifiableList(sortColumns);
    }

    @Override
    public void setRange(Range range) {
        this.range = range;
    }

    @Override
    public Range getRange() {
        return range;
    }

    @Override
    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    @Override
    public boolean isDistinct() {
        return distinct;
    }

    @Override
    public void addCTEs(List<CommonTableExpression> ctes) {
        this.ctes.addAll(ctes);
    }

    /** Lower-case alias to table name, of the base table and every joined table. */
    private Map<String, String> tables() {
        Map<String, String> tables = new LinkedHashMap<>();
        getTableList().forEach(t -> tables.put(t.getTableAlias().toLowerCase(Locale.ROOT), t.getTableName()));
        return tables;
    }

    @Override
    public String toSQL(List<Object> params, List<Column> resultColumns) {
        Map<String, String> tables = tables();
        List<Column> items = new ArrayList<>();
        for (Column c : columns.isEmpty() ? List.of(Column.getColumn(baseTable.getTableAlias(), "*")) : columns) {
            String table = tables.get(c.getTableAlias().toLowerCase(Locale.ROOT));
            TableDefinition td = table == null ? null : MetaDataUtil.getTableDefinitionByName(table);
            if ("*".equals(c.getColumnName()) && !c.isCounted() && td != null) {
                for (ColumnDefinition cd : td.getColumnList()) {
                    items.add(Column.getColumn(c.getTableAlias(), cd.getColumnName()));
                }
            } else {
                items.add(c);
            }
        }
        if (distinct) {
            sortColumns.stream().map(SortColumn::getColumn).filter(c -> !items.contains(c)).forEach(items::add);
        }
        StringBuilder sql = new StringBuilder();
        if (!ctes.isEmpty()) {
            sql.append(ctes.stream().anyMatch(CommonTableExpression::isRecursive) ? "WITH RECURSIVE " : "WITH ");
            for (int i = 0; i < ctes.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(ctes.get(i).definitionSQL(params));
            }
            sql.append(' ');
        }
        sql.append(distinct ? "SELECT DISTINCT " : "SELECT ");
        for (int i = 0; i < items.size(); i++) {
            Column c = items.get(i);
            sql.append(i == 0 ? "" : ", ").append(c.toSQL());
            if (c.isCounted()) {
                sql.append(" AS ").append(MetaDataUtil.ident(c.getColumnAlias()));
            }
        }
        sql.append(" FROM ").append(baseTable.toSQL(params));
        for (Join join : joins) {
            sql.append(join.toSQL(params, tables));
        }
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.toSQL(params, tables));
        }
        for (int i = 0; i < sortColumns.size(); i++) {
            SortColumn s = sortColumns.get(i);
            sql.append(i == 0 ? " ORDER BY " : ", ").append(s.getColumn().toSQL()).append(s.isAscending() ? " ASC" : " DESC");
        }
        if (range != null) {
            if (range.getNumOfRows() != Integer.MAX_VALUE) {
                sql.append(" LIMIT ?");
                params.add(Math.max(0, range.getNumOfRows()));
            }
            if (range.getStartIndex() > 0) {
                sql.append(" OFFSET ?");
                params.add(range.getStartIndex());
            }
        }
        if (resultColumns != null) {
            for (int i = 0; i < items.size(); i++) {
                if ("*".equals(items.get(i).getColumnName()) && !items.get(i).isCounted() && i != items.size() - 1) {
                    throw new IllegalArgumentException("Columns of " + items.get(i).getTableAlias()
                        + " are not in the data dictionary, so its * must be the last select column");
                }
            }
            resultColumns.addAll(items);
        }
        return sql.toString();
    }
}
