// Stand-in for the outside persistence framework's Join: joins a referenced table (or derived
// table, or common table expression) to a base table alias, on pairs of equal columns or on a
// criteria.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/** Two joins are equal when they join the same aliases the same way on the same condition. */
public class Join {

    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    private final String baseTableAlias;
    private final Table referencedTable;
    private final String[] baseColumns;
    private final String[] referencedColumns;
    private final Criteria criteria;
    private final int joinType;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns,
                String baseTableAlias, String referencedTableAlias, int joinType) {
        if (baseColumns.length != referencedColumns.length || baseColumns.length == 0) {
            throw new IllegalArgumentException("A join of " + baseTable + " and " + referencedTable + " needs pairs of columns");
        }
        this.baseTableAlias = baseTableAlias;
        this.referencedTable = new Table(referencedTable, referencedTableAlias);
        this.baseColumns = baseColumns.clone();
        this.referencedColumns = referencedColumns.clone();
        this.criteria = null;
        this.joinType = checkType(joinType);
    }

    /** A join of two tables under their own names. */
    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this(baseTable, referencedTable, baseColumns, referencedColumns, baseTable, referencedTable, joinType);
    }

    public Join(Table baseTable, Table referencedTable, Criteria criteria, int joinType) {
        this.baseTableAlias = baseTable.getTableAlias();
        this.referencedTable = referencedTable;
        this.baseColumns = new String[0];
        this.referencedColumns = new String[0];
        this.criteria = Objects.requireNonNull(criteria, "criteria");
        this.joinType = checkType(joinType);
    }

    private static int checkType(int joinType) {
        if (joinType != LEFT_JOIN && joinType != INNER_JOIN) {
            throw new IllegalArgumentException("Unknown join type " + joinType);
        }
        return joinType;
    }

    public int getJoinType() {
        return joinType;
    }

    public String getBaseTableAlias() {
        return baseTableAlias;
    }

    public String getReferencedTableAlias() {
        return referencedTable.getTableAlias();
    }

    public Table getReferencedTable() {
        return referencedTable;
    }

    /** The JOIN clause; tables maps a lower-case alias to its table name, for the criteria's values. */
    String toSQL(List<Object> params, Map<String, String> tables) {
        StringBuilder sql = new StringBuilder(joinType == LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ")
            .append(referencedTable.toSQL(params)).append(" ON ");
        if (criteria != null) {
            return sql.append(criteria.toSQL(params, tables)).toString();
        }
        for (int i = 0; i < baseColumns.length; i++) {
            sql.append(i == 0 ? "" : " AND ").append(MetaDataUtil.ident(baseTableAlias)).append('.').append(MetaDataUtil.ident(baseColumns[i]))
                .append(" = ").append(MetaDataUtil.ident(getReferencedTableAlias())).append('.').append(MetaDataUtil.ident(referencedColumns[i]));
        }
        return sql.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Join)) {
            return false;
        }
        Join j = (Join) o;
        return joinType == j.joinType && key(baseTableAlias).equals(key(j.baseTableAlias))
            && key(getReferencedTableAlias()).equals(key(j.getReferencedTableAlias()))
            && key(referencedTable.getTableName()).equals(key(j.referencedTable.getTableName()))
            && Arrays.equals(keys(baseColumns), keys(j.baseColumns)) && Arrays.equals(keys(referencedColumns), keys(j.referencedColumns))
            && Objects.equals(String.valueOf(criteria), String.valueOf(j.criteria));
    }

    @Override
    public int hashCode() {
        return Objects.hash(key(baseTableAlias), key(getReferencedTableAlias()), joinType);
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    private static String[] keys(String[] names) {
        return Arrays.stream(names).map(Join::key).toArray(String[]::new);
    }

    @Override
    public String toString() {
        return (joinType == LEFT_JOIN ? "LEFT JOIN " : "INNER JOIN ") + getReferencedTableAlias() + " ON "
            + (criteria != null ? criteria.toString() : baseTableAlias + Arrays.toString(baseColumns) + " = " + Arrays.toString(referencedColumns));
    }
}
