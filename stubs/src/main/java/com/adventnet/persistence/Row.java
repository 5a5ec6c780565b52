// Stand-in for the outside persistence framework's Row: the column values of one table row, by
// case-insensitive column name.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A new Row of a table from the data dictionary holds a placeholder in each auto-generated column
 * until Persistence inserts it. The placeholder may be copied into other rows of the same
 * DataObject (a child's foreign key); the insert replaces it there too with the generated value.
 * Values read from the database have the column's Java type: Long, Integer, Boolean, String,
 * java.sql.Timestamp, or java.io.ByteArrayInputStream for a BLOB.
 */
public class Row {

    /** Stands for a value the database generates on insert. */
    static final class Placeholder {
        final Row owner;
        final String column;

        Placeholder(Row owner, String column) {
            this.owner = owner;
            this.column = column;
        }

        @Override
        public String toString() {
            return "<generated " + owner.tableName + "." + column + ">";
        }
    }

    final String tableName;
    final String alias;
    final Map<String, Object> values = new LinkedHashMap<>();
    /** The values as last read from or written to the database; null for a row not stored yet. */
    Map<String, Object> stored;
    final Set<String> changed = new HashSet<>();

    public Row(String tableName) {
        this(tableName, tableName);
    }

    /** A new row of the table under a table alias of a DataObject (a join's alias, or the table name). */
    public Row(String tableName, String alias) {
        this.tableName = tableName;
        this.alias = alias;
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        if (td != null) {
            for (ColumnDefinition cd : td.getColumnList()) {
                if (cd.getUniqueValueGeneration() != null) {
                    String key = key(cd.getColumnName());
                    values.put(key, new Placeholder(this, key));
                }
            }
        }
    }

    /** A row read from the database. */
    Row(String tableName, String alias, Map<String, Object> read) {
        this.tableName = tableName;
        this.alias = alias;
        values.putAll(read);
        stored = new LinkedHashMap<>(read);
    }

    /** The real table name, whatever the alias. */
    public String getTableName() {
        return tableName;
    }

    public String getTableAlias() {
        return alias;
    }

    static String key(String columnName) {
        return columnName.toUpperCase(Locale.ROOT);
    }

    public Object get(String columnName) {
        return values.get(key(columnName));
    }

    public void set(String columnName, Object value) {
        String key = key(columnName);
        values.put(key, value);
        changed.add(key);
    }

    public Long getLong(String columnName) {
        Object value = get(columnName);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    public String getString(String columnName) {
        Object value = get(columnName);
        return value == null ? null : value.toString();
    }

    /** The primary-key column names (upper case), or null when the table has no known key. */
    List<String> pkColumns() {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        PrimaryKeyDefinition pk = td == null ? null : td.getPrimaryKey();
        if (pk == null) {
            return null;
        }
        List<String> columns = new ArrayList<>();
        pk.getColumnList().forEach(c -> columns.add(key(c)));
        return columns;
    }

    /** The current primary-key values, or null when the table has no known key or a key value is not there yet. */
    List<Object> pkValues() {
        List<String> columns = pkColumns();
        if (columns == null) {
            return null;
        }
        List<Object> pk = new ArrayList<>();
        columns.forEach(c -> pk.add(values.get(c)));
        return pk.stream().anyMatch(v -> v == null || v instanceof Placeholder) ? null : pk;
    }

    @Override
    public String toString() {
        return alias + values;
    }
}
