// Stand-in for the outside persistence framework's Criteria: a condition on columns, rendered as
// parameterised SQL for Persistence and also evaluated on Rows in memory (WritableDataObject).
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.Row;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A leaf compares one column with a value, or with another Column (a join condition); and() and
 * or() join two criteria, negate() turns one around. With caseSensitive false, String values are
 * compared ignoring case. A comparison with a null column value is false, as in SQL, except for
 * IS_NULL. In memory, a leaf reads its columns from the row by name, whatever their table alias.
 */
public class Criteria implements QueryConstants {

    private static final String[] NAMES = {"=", "<>", "LIKE", "NOT LIKE", ">=", ">", "<=", "<", "IN", "NOT IN", "STARTS WITH", "ENDS WITH", "CONTAINS"};

    private final Column column;
    private final Object value;
    private final int comparator;
    private final NullComparators nullComparator;
    private final boolean caseSensitive;
    private final Criteria left;
    private final Criteria right;
    private final boolean or;
    private final boolean negated;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this(column, value, comparator, null, caseSensitive, null, null, false, false);
    }

    public Criteria(Column column, NullComparators nullComparator) {
        this(column, null, -1, nullComparator, true, null, null, false, false);
    }

    private Criteria(Column column, Object value, int comparator, NullComparators nullComparator,
                     boolean caseSensitive, Criteria left, Criteria right, boolean or, boolean negated) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.nullComparator = nullComparator;
        this.caseSensitive = caseSensitive;
        this.left = left;
        this.right = right;
        this.or = or;
        this.negated = negated;
    }

    public Criteria and(Criteria other) {
        return new Criteria(null, null, -1, null, true, this, other, false, false);
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria or(Criteria other) {
        return new Criteria(null, null, -1, null, true, this, other, true, false);
    }

    /** The opposite condition. */
    public Criteria negate() {
        return new Criteria(column, value, comparator, nullComparator, caseSensitive, left, right, or, !negated);
    }

    /** The column of this leaf, or of the first leaf of a combined criteria. */
    public Column getColumn() {
        return left != null ? left.getColumn() : column;
    }

    /**
     * Renders the condition with ? placeholders and appends their values to params, converted to
     * the column's data type. tables maps a lower-case table alias to its table name.
     */
    public String toSQL(List<Object> params, Map<String, String> tables) {
        return negated ? "NOT (" + condition(params, tables) + ")" : condition(params, tables);
    }

    private String condition(List<Object> params, Map<String, String> tables) {
        if (left != null) {
            return "(" + left.toSQL(params, tables) + (or ? " OR " : " AND ") + right.toSQL(params, tables) + ")";
        }
        String col = MetaDataUtil.ident(column.getTableAlias()) + "." + MetaDataUtil.ident(column.getColumnName());
        if (nullComparator != null) {
            return col + (nullComparator == NullComparators.IS_NULL ? " IS NULL" : " IS NOT NULL");
        }
        String table = tables.getOrDefault(column.getTableAlias().toLowerCase(Locale.ROOT), column.getTableAlias());
        boolean fold = !caseSensitive && isText(value);
        boolean likeFamily = comparator == LIKE || comparator == NOT_LIKE || comparator >= STARTS_WITH;
        if (fold && !likeFamily) {
            col = "LOWER(" + col + ")";
        }
        if (value instanceof Column) {
            return col + operator() + ((Column) value).toSQL();
        }
        if (comparator == IN || comparator == NOT_IN) {
            Object[] values = (Object[]) value;
            if (values.length == 0) {
                return comparator == IN ? "FALSE" : "TRUE";
            }
            StringBuilder sql = new StringBuilder(col).append(comparator == IN ? " IN (" : " NOT IN (");
            for (int i = 0; i < values.length; i++) {
                sql.append(i == 0 ? "?" : ", ?");
                params.add(MetaDataUtil.toColumnType(table, column.getColumnName(), fold ? lower(values[i]) : values[i]));
            }
            return sql.append(')').toString();
        }
        String like = fold ? " ILIKE ?" : " LIKE ?";
        Object bound = fold && !likeFamily ? lower(value) : value;
        String sql;
        switch (comparator) {
            case EQUAL: sql = col + " = ?"; break;
            case NOT_EQUAL: sql = col + " <> ?"; break;
            case LIKE: sql = col + like; break;
            case NOT_LIKE: sql = col + " NOT" + like; break;
            case GREATER_EQUAL: sql = col + " >= ?"; break;
            case GREATER_THAN: sql = col + " > ?"; break;
            case LESS_EQUAL: sql = col + " <= ?"; break;
            case LESS_THAN: sql = col + " < ?"; break;
            case STARTS_WITH: sql = col + like; bound = escapeLike(value) + "%"; break;
            case ENDS_WITH: sql = col + like; bound = "%" + escapeLike(value); break;
            case CONTAINS: sql = col + like; bound = "%" + escapeLike(value) + "%"; break;
            default: throw new IllegalArgumentException("Unknown comparator " + comparator);
        }
        params.add(likeFamily ? bound : MetaDataUtil.toColumnType(table, column.getColumnName(), bound));
        return sql;
    }

    /** Evaluates the condition on a row, matching columns by name. */
    public boolean matches(Row row) {
        return negated != holds(row);
    }

    private boolean holds(Row row) {
        if (left != null) {
            return or ? left.matches(row) || right.matches(row) : left.matches(row) && right.matches(row);
        }
        Object actual = row.get(column.getColumnName());
        if (nullComparator != null) {
            return (actual == null) == (nullComparator == NullComparators.IS_NULL);
        }
        Object value = this.value instanceof Column ? row.get(((Column) this.value).getColumnName()) : this.value;
        if (actual == null || value == null) {
            return false;
        }
        switch (comparator) {
            case EQUAL: return compare(actual, value) == 0;
            case NOT_EQUAL: return compare(actual, value) != 0;
            case LIKE: return like(actual, String.valueOf(value));
            case NOT_LIKE: return !like(actual, String.valueOf(value));
            case GREATER_EQUAL: return compare(actual, value) >= 0;
            case GREATER_THAN: return compare(actual, value) > 0;
            case LESS_EQUAL: return compare(actual, value) <= 0;
            case LESS_THAN: return compare(actual, value) < 0;
            case IN: return Arrays.stream((Object[]) value).anyMatch(v -> v != null && compare(actual, v) == 0);
            case NOT_IN: return Arrays.stream((Object[]) value).noneMatch(v -> v == null || compare(actual, v) == 0);
            case STARTS_WITH: return like(actual, escapeLike(value) + "%");
            case ENDS_WITH: return like(actual, "%" + escapeLike(value));
            case CONTAINS: return like(actual, "%" + escapeLike(value) + "%");
            default: throw new IllegalArgumentException("Unknown comparator " + comparator);
        }
    }

    /** The SQL operator of a comparison of two columns. */
    private String operator() {
        switch (comparator) {
            case EQUAL: return " = ";
            case NOT_EQUAL: return " <> ";
            case GREATER_EQUAL: return " >= ";
            case GREATER_THAN: return " > ";
            case LESS_EQUAL: return " <= ";
            case LESS_THAN: return " < ";
            default: throw new IllegalArgumentException("Comparator " + comparator + " cannot compare two columns");
        }
    }

    /** The condition with ALIAS.COLUMN names and the values as text, for reading and logs. */
    @Override
    public String toString() {
        String text;
        if (left != null) {
            text = "(" + left + (or ? " OR " : " AND ") + right + ")";
        } else if (nullComparator != null) {
            text = column + " " + nullComparator;
        } else {
            text = column + " " + (comparator >= 0 && comparator < NAMES.length ? NAMES[comparator] : String.valueOf(comparator)) + " "
                + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        }
        return negated ? "NOT " + text : text;
    }

    private int compare(Object actual, Object expected) {
        if (actual instanceof Date && !(expected instanceof Date)) {
            actual = ((Date) actual).getTime();
        }
        if (actual instanceof Number) {
            Object number = expected instanceof Date ? ((Date) expected).getTime() : expected;
            return new BigDecimal(actual.toString()).compareTo(new BigDecimal(number.toString().trim()));
        }
        if (actual instanceof Date) {
            return Long.compare(((Date) actual).getTime(), ((Date) expected).getTime());
        }
        if (actual instanceof Boolean) {
            return actual.equals(Boolean.valueOf(expected.toString())) ? 0 : 1;
        }
        String a = actual.toString();
        String e = expected.toString();
        return caseSensitive ? a.compareTo(e) : a.compareToIgnoreCase(e);
    }

    private boolean like(Object actual, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '\\' && i + 1 < pattern.length()) {
                regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
            } else if (c == '%' || c == '_') {
                regex.append(c == '%' ? ".*" : ".");
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        int flags = Pattern.DOTALL | (isText(value) && !caseSensitive ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
        return Pattern.compile(regex.toString(), flags).matcher(actual.toString()).matches();
    }

    private static boolean isText(Object value) {
        if (value instanceof Object[]) {
            return Arrays.stream((Object[]) value).allMatch(v -> v instanceof String);
        }
        return value instanceof String;
    }

    private static Object lower(Object value) {
        return value instanceof String ? ((String) value).toLowerCase(Locale.ROOT) : value;
    }

    private static String escapeLike(Object value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }
}
