// Stand-in for the outside persistence framework's MetaDataUtil: holds the table definitions of
// the data dictionaries added, creates their tables in the database, and converts values to a
// column's data type.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Data types map to PostgreSQL as CHAR/SCHAR to VARCHAR(max-size), INTEGER, BIGINT, BOOLEAN,
 * TIMESTAMP, and BLOB to BYTEA; a uniquevalue-generation column becomes an identity column.
 */
public final class MetaDataUtil {

    private static final String[] ON_DELETE = {"RESTRICT", "CASCADE", "SET NULL", "SET DEFAULT"};

    private static final Map<String, TableDefinition> TABLES = new ConcurrentHashMap<>();

    private static volatile boolean coldStart;

    private MetaDataUtil() {
    }

    /** The definitions of the tables of every data dictionary added. */
    public static List<TableDefinition> getTableDefinitions() {
        return new ArrayList<>(TABLES.values());
    }

    /** The definition of a table of an added data dictionary, ignoring case, or null. */
    public static TableDefinition getTableDefinitionByName(String tableName) {
        return TABLES.get(tableName.toLowerCase(Locale.ROOT));
    }

    /**
     * Creates the tables of the dictionary that do not exist yet, with their keys (tables that
     * exist are left as they are), and adds the definitions. Needs the Persistence bean, so
     * PersistenceInitializer.initialize runs first.
     */
    public static void addDataDictionaryConfiguration(DataDictionary dictionary)
        throws MetaDataException, DataAccessException {
        Map<TableDefinition, String> creates = new LinkedHashMap<>();
        for (TableDefinition td : dictionary.getTableDefinitions()) {
            creates.put(td, createTable(td));
        }
        dictionary.getTableDefinitions().forEach(td -> TABLES.put(td.getTableName().toLowerCase(Locale.ROOT), td));
        List<TableDefinition> created = createTables((Persistence) BeanUtil.lookup("Persistence"), creates);
        if (!created.isEmpty()) {
            coldStart = true;
        }
        insertInitialData((Persistence) BeanUtil.lookup("Persistence"), dictionary, created);
    }

    /** Creates the schema of a space and in it the tables of every data dictionary added so far. */
    public static void createSpace(Persistence space, String schema) throws MetaDataException, DataAccessException {
        Map<TableDefinition, String> creates = new LinkedHashMap<>();
        for (TableDefinition td : TABLES.values()) {
            creates.put(td, createTable(td));
        }
        space.execute(c -> {
            try (Statement st = c.createStatement()) {
                st.execute("CREATE SCHEMA IF NOT EXISTS " + ident(schema));
            }
            return null;
        });
        createTables(space, creates);
    }

    /**
     * Whether an added data dictionary had tables to create in the database, that is, this is the first start on it.
     */
    public static boolean isColdStart() {
        return coldStart;
    }

    /** Writes the dictionary's initial rows of the tables just created, each value converted to its column's type. */
    private static void insertInitialData(Persistence persistence, DataDictionary dictionary, List<TableDefinition> created)
        throws DataAccessException {
        persistence.execute(c -> {
            for (TableDefinition td : created) {
                for (Map<String, String> row : dictionary.getInitialData(td.getTableName())) {
                    List<String> columns = new ArrayList<>(row.keySet());
                    StringBuilder sql = new StringBuilder("INSERT INTO ").append(ident(td.getTableName())).append(" (");
                    StringBuilder marks = new StringBuilder();
                    for (int i = 0; i < columns.size(); i++) {
                        sql.append(i == 0 ? "" : ", ").append(ident(columns.get(i)));
                        marks.append(i == 0 ? "?" : ", ?");
                    }
                    sql.append(") VALUES (").append(marks).append(')');
                    try (PreparedStatement insert = c.prepareStatement(sql.toString())) {
                        for (int i = 0; i < columns.size(); i++) {
                            insert.setObject(i + 1, toColumnType(td.getTableName(), columns.get(i), row.get(columns.get(i))));
                        }
                        insert.executeUpdate();
                    }
                }
            }
            return null;
        });
    }

    private static List<TableDefinition> createTables(Persistence persistence, Map<TableDefinition, String> creates) throws DataAccessException {
        return persistence.execute(c -> {
            List<TableDefinition> created = new ArrayList<>();
            try (PreparedStatement exists = c.prepareStatement("SELECT to_regclass(?)"); Statement st = c.createStatement()) {
                for (Map.Entry<TableDefinition, String> e : creates.entrySet()) {
                    exists.setString(1, ident(e.getKey().getTableName()));
                    try (ResultSet rs = exists.executeQuery()) {
                        rs.next();
                        if (rs.getString(1) != null) {
                            continue;
                        }
                    }
                    st.execute(e.getValue());
                    created.add(e.getKey());
                }
                for (TableDefinition td : created) {
                    for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                        st.execute(foreignKey(td, fk));
                    }
                }
            }
            return created;
        });
    }

    /** A table or column name as sent to the database: lower-cased and quoted. */
    public static String ident(String name) {
        return '"' + name.toLowerCase(Locale.ROOT).replace("\"", "\"\"") + '"';
    }

    /** The value converted to the Java type of the column's data type; unchanged for an unknown column. */
    public static Object toColumnType(String tableName, String columnName, Object value) {
        TableDefinition td = getTableDefinitionByName(tableName);
        ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(columnName);
        return cd == null || value == null ? value : toType(cd.getDataType(), value);
    }

    /**
     * Checks that the value is one of the data type: not null, and text for CHAR and SCHAR (a string,
     * character, number or boolean), else convertible to the type.
     */
    public static void validate(Object value, String dataType) throws MetaDataException {
        if (value == null) {
            throw new MetaDataException("A null value is no " + dataType);
        }
        if (dataType.endsWith("CHAR") && !(value instanceof CharSequence || value instanceof Character
            || value instanceof Number || value instanceof Boolean)) {
            throw new MetaDataException("A " + value.getClass().getName() + " is no " + dataType);
        }
        try {
            toType(dataType, value);
        } catch (RuntimeException e) {
            throw new MetaDataException("Value " + value + " is no " + dataType, e);
        }
    }

    private static Object toType(String dataType, Object v) {
        switch (dataType) {
            case "BIGINT":
                return v instanceof Number ? ((Number) v).longValue()
                    : v instanceof Date ? ((Date) v).getTime() : Long.parseLong(v.toString().trim());
            case "INTEGER":
                return v instanceof Number ? Math.toIntExact(((Number) v).longValue()) : Integer.parseInt(v.toString().trim());
            case "BOOLEAN":
                return v instanceof Boolean ? v : Boolean.valueOf(v.toString().trim());
            case "TIMESTAMP":
                return v instanceof Timestamp ? v : v instanceof Date ? new Timestamp(((Date) v).getTime())
                    : v instanceof Number ? new Timestamp(((Number) v).longValue()) : Timestamp.valueOf(v.toString().trim());
            case "BLOB":
                if (v instanceof InputStream) {
                    try {
                        InputStream in = (InputStream) v;
                        byte[] bytes = in.readAllBytes();
                        if (in.markSupported()) {
                            in.reset();
                        }
                        return bytes;
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
                return v instanceof byte[] ? v : v.toString().getBytes(StandardCharsets.UTF_8);
            default:
                return v.toString();
        }
    }

    private static String createTable(TableDefinition td) throws MetaDataException {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(ident(td.getTableName())).append(" (");
        String sep = "";
        for (ColumnDefinition cd : td.getColumnList()) {
            String type = cd.getDataType();
            sql.append(sep).append(ident(cd.getColumnName())).append(' ');
            sql.append(type.endsWith("CHAR") ? cd.getMaxLength() > 0 ? "VARCHAR(" + cd.getMaxLength() + ")" : "VARCHAR"
                : type.equals("BLOB") ? "BYTEA" : type);
            if (cd.getUniqueValueGeneration() != null) {
                if (!type.equals("BIGINT") && !type.equals("INTEGER")) {
                    throw new MetaDataException("Generated column " + td.getTableName() + "." + cd.getColumnName() + " must be INTEGER or BIGINT");
                }
                sql.append(" GENERATED BY DEFAULT AS IDENTITY");
            } else if (cd.getDefaultValue() != null) {
                sql.append(" DEFAULT ").append(literal(td, cd, cd.getDefaultValue()));
            }
            if (!cd.isNullable()) {
                sql.append(" NOT NULL");
            }
            if (cd.getAllowedValues() != null) {
                sql.append(" CHECK (").append(ident(cd.getColumnName())).append(" IN (");
                String comma = "";
                for (String value : cd.getAllowedValues().getValueList()) {
                    sql.append(comma).append(literal(td, cd, value));
                    comma = ", ";
                }
                sql.append("))");
            }
            sep = ", ";
        }
        PrimaryKeyDefinition pk = td.getPrimaryKey();
        if (pk != null) {
            sql.append(", ").append(constraint(pk.getName())).append("PRIMARY KEY ").append(columns(pk.getColumnList()));
        }
        for (UniqueKeyDefinition uk : td.getUniqueKeys()) {
            sql.append(", ").append(constraint(uk.getName())).append("UNIQUE ").append(columns(uk.getColumns()));
        }
        return sql.append(')').toString();
    }

    private static String foreignKey(TableDefinition td, ForeignKeyDefinition fk) {
        List<String> local = new ArrayList<>();
        List<String> referenced = new ArrayList<>();
        for (ForeignKeyColumnDefinition column : fk.getForeignKeyColumns()) {
            local.add(column.getLocalColumnDefinition().getColumnName());
            referenced.add(column.getReferencedColumnDefinition().getColumnName());
        }
        return "ALTER TABLE " + ident(td.getTableName()) + " ADD " + constraint(fk.getName()) + "FOREIGN KEY " + columns(local)
            + " REFERENCES " + ident(fk.getMasterTableName()) + " " + columns(referenced) + " ON DELETE " + ON_DELETE[fk.getConstraints()];
    }

    private static String constraint(String name) {
        return name == null || name.isEmpty() ? "" : "CONSTRAINT " + ident(name) + " ";
    }

    private static String columns(List<String> names) {
        StringBuilder sb = new StringBuilder("(");
        names.forEach(n -> sb.append(sb.length() == 1 ? "" : ", ").append(ident(n)));
        return sb.append(')').toString();
    }

    /** A default or allowed value as an SQL literal, checked against the column's type. */
    private static String literal(TableDefinition td, ColumnDefinition cd, String text) throws MetaDataException {
        Object value;
        try {
            value = toType(cd.getDataType(), text);
        } catch (RuntimeException e) {
            throw new MetaDataException("Bad value " + text + " for " + td.getTableName() + "." + cd.getColumnName());
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        if (value instanceof byte[]) {
            throw new MetaDataException("A BLOB column takes no default or allowed values: " + td.getTableName() + "." + cd.getColumnName());
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
