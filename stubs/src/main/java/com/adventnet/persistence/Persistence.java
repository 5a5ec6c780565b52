// Stand-in for the outside persistence framework's Persistence bean: runs selects, inserts,
// updates and deletes over JDBC against PostgreSQL, on a pool of connections (commons-pool2).
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

/**
 * Each call runs in one transaction on one pooled connection. Table and column names are sent
 * lower-cased and quoted, so they match case-insensitively; values are always bound as
 * parameters, converted to the column's data-dictionary type where the table is known.
 */
public class Persistence {

    /** Work that execute runs on one connection inside one transaction. */
    public interface Work<T> {
        T run(Connection connection) throws Exception;
    }

    private final GenericObjectPool<Connection> pool;
    /** The PostgreSQL schema of a space (null: the default search path); spaces share the pool. */
    private final String schema;
    private final Map<String, Persistence> spaces;

    private Persistence(Persistence base, String schema) {
        this.pool = base.pool;
        this.schema = schema;
        this.spaces = base.spaces;
    }

    /**
     * The store of one space (an org's own data): the same database, in a schema of its own that holds the tables of
     * every data dictionary added, created on first use.
     */
    public Persistence forSpace(String spaceId) {
        return spaces.computeIfAbsent(spaceId, id -> {
            Persistence space = new Persistence(this, "space_" + id.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_"));
            try {
                MetaDataUtil.createSpace(space, space.schema);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot create the tables of space " + id, e);
            }
            return space;
        });
    }

    Persistence(String url, String user, String password, int maxSize) {
        this.schema = null;
        this.spaces = new java.util.concurrent.ConcurrentHashMap<>();
        GenericObjectPoolConfig<Connection> config = new GenericObjectPoolConfig<>();
        config.setMaxTotal(maxSize);
        config.setMaxWait(Duration.ofSeconds(30));
        config.setTestOnBorrow(true);
        config.setJmxEnabled(false);
        pool = new GenericObjectPool<>(new BasePooledObjectFactory<Connection>() {
            @Override
            public Connection create() throws SQLException {
                return DriverManager.getConnection(url, user, password);
            }

            @Override
            public PooledObject<Connection> wrap(Connection connection) {
                return new DefaultPooledObject<>(connection);
            }

            @Override
            public boolean validateObject(PooledObject<Connection> p) {
                try {
                    return p.getObject().isValid(2);
                } catch (SQLException e) {
                    return false;
                }
            }

            @Override
            public void destroyObject(PooledObject<Connection> p) throws SQLException {
                p.getObject().close();
            }
        }, config);
    }

    void close() {
        pool.close();
    }

    /** Runs work in one transaction: committed when it returns, rolled back when it throws. */
    public <T> T execute(Work<T> work) throws DataAccessException {
        Connection c;
        try {
            c = pool.borrowObject();
        } catch (Exception e) {
            throw new DataAccessException("Cannot get a database connection: " + e.getMessage(), e);
        }
        boolean done = false;
        try {
            c.setAutoCommit(false);
            if (schema != null) {
                try (java.sql.Statement st = c.createStatement()) {
                    st.execute("SET LOCAL search_path TO " + MetaDataUtil.ident(schema));
                }
            }
            T result = work.run(c);
            c.commit();
            done = true;
            return result;
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            throw new DataAccessException(e.getMessage(), e);
        } finally {
            release(c, done);
        }
    }

    private void release(Connection c, boolean committed) {
        try {
            if (!committed) {
                c.rollback();
            }
            pool.returnObject(c);
        } catch (Exception e) {
            try {
                pool.invalidateObject(c);
            } catch (Exception ignored) {
                // the connection is dropped either way
            }
        }
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        Table table = query.getTableList().get(0);
        return execute(c -> {
            List<Object> params = new ArrayList<>();
            StringBuilder sql = new StringBuilder("SELECT ");
            List<Column> columns = query.getSelectColumns();
            if (columns.isEmpty()) {
                sql.append(MetaDataUtil.ident(table.getTableAlias())).append(".*");
            }
            for (int i = 0; i < columns.size(); i++) {
                Column col = columns.get(i);
                sql.append(i == 0 ? "" : ", ").append(MetaDataUtil.ident(col.getTableAlias())).append('.')
                    .append("*".equals(col.getColumnName()) ? "*" : MetaDataUtil.ident(col.getColumnName()));
            }
            sql.append(" FROM ").append(MetaDataUtil.ident(table.getTableName())).append(' ')
                .append(MetaDataUtil.ident(table.getTableAlias()));
            where(sql, query.getCriteria(), params, tables(query.getTableList()));
            WritableDataObject result = new WritableDataObject();
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.load(new Row(table.getTableName(), table.getTableAlias(), read(rs)));
                }
            }
            return result;
        });
    }

    /** Inserts every row of the DataObject; generated values are written back into its rows. */
    public DataObject add(DataObject dataObject) throws DataAccessException {
        WritableDataObject d = (WritableDataObject) dataObject;
        return write(d, c -> {
            for (Row r : parentsFirst(d.allRows(), false)) {
                insert(c, d, r);
            }
            return null;
        });
    }

    /**
     * Writes the rows deleted, added and updated in the DataObject since it was read or last
     * written; generated values are written back into its rows.
     */
    public DataObject update(DataObject dataObject) throws DataAccessException {
        WritableDataObject d = (WritableDataObject) dataObject;
        return write(d, c -> {
            for (Row r : parentsFirst(d.deleted, true)) {
                if (r.stored != null) {
                    List<Object> params = new ArrayList<>();
                    StringBuilder sql = new StringBuilder("DELETE FROM ").append(MetaDataUtil.ident(r.tableName));
                    whereKey(sql, r, params);
                    executeUpdate(c, sql, params);
                }
            }
            for (Row r : parentsFirst(d.added, false)) {
                insert(c, d, r);
            }
            for (Row r : d.updated) {
                updateRow(c, r);
            }
            return null;
        });
    }

    /** Runs the write; when it is rolled back, the rows get back the values they had before. */
    private DataObject write(WritableDataObject d, Work<Void> work) throws DataAccessException {
        Runnable undo = d.checkpoint();
        try {
            execute(work);
        } catch (DataAccessException e) {
            undo.run();
            throw e;
        }
        d.written();
        return d;
    }

    public int update(UpdateQuery query) throws DataAccessException {
        return execute(c -> {
            String t = query.getTableName();
            if (query.getUpdateColumns().isEmpty()) {
                throw new DataAccessException("No column to update in " + t);
            }
            List<Object> params = new ArrayList<>();
            StringBuilder sql = new StringBuilder("UPDATE ").append(MetaDataUtil.ident(t)).append(" AS ")
                .append(MetaDataUtil.ident(t)).append(" SET ");
            String sep = "";
            for (Map.Entry<String, Object> e : query.getUpdateColumns().entrySet()) {
                sql.append(sep).append(MetaDataUtil.ident(e.getKey())).append(" = ?");
                params.add(MetaDataUtil.toColumnType(t, e.getKey(), e.getValue()));
                sep = ", ";
            }
            where(sql, query.getCriteria(), params, Map.of());
            return executeUpdate(c, sql, params);
        });
    }

    public int delete(DeleteQuery query) throws DataAccessException {
        return execute(c -> {
            String t = MetaDataUtil.ident(query.getTableName());
            List<Object> params = new ArrayList<>();
            StringBuilder sql = new StringBuilder("DELETE FROM ").append(t);
            if (query.getLimit() > 0) {
                sql.append(" WHERE ctid IN (SELECT ctid FROM ").append(t).append(" AS ").append(t);
                where(sql, query.getCriteria(), params, Map.of());
                sql.append(" LIMIT ?)");
                params.add(query.getLimit());
            } else {
                sql.append(" AS ").append(t);
                where(sql, query.getCriteria(), params, Map.of());
            }
            return executeUpdate(c, sql, params);
        });
    }

    /** Deletes the rows that match; the table is the one the criteria's columns name. */
    public int delete(Criteria criteria) throws DataAccessException {
        return execute(c -> {
            String t = MetaDataUtil.ident(criteria.getColumn().getTableAlias());
            List<Object> params = new ArrayList<>();
            StringBuilder sql = new StringBuilder("DELETE FROM ").append(t).append(" AS ").append(t);
            where(sql, criteria, params, Map.of());
            return executeUpdate(c, sql, params);
        });
    }

    private static Map<String, String> tables(List<Table> tables) {
        Map<String, String> map = new LinkedHashMap<>();
        tables.forEach(t -> map.put(t.getTableAlias().toLowerCase(Locale.ROOT), t.getTableName()));
        return map;
    }

    private static void where(StringBuilder sql, Criteria criteria, List<Object> params, Map<String, String> tables) {
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.toSQL(params, tables));
        }
    }

    private static PreparedStatement prepare(Connection c, CharSequence sql, List<Object> params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql.toString());
        try {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            return ps;
        } catch (SQLException e) {
            ps.close();
            throw e;
        }
    }

    private static int executeUpdate(Connection c, CharSequence sql, List<Object> params) throws SQLException {
        try (PreparedStatement ps = prepare(c, sql, params)) {
            return ps.executeUpdate();
        }
    }

    /** The columns of the current result row by upper-case name, a bytea as ByteArrayInputStream. */
    private static Map<String, Object> read(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        Map<String, Object> values = new LinkedHashMap<>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            Object v = rs.getObject(i);
            values.put(Row.key(md.getColumnLabel(i)), v instanceof byte[] ? new ByteArrayInputStream((byte[]) v) : v);
        }
        return values;
    }

    private static void insert(Connection c, WritableDataObject d, Row r) throws Exception {
        List<Object> params = new ArrayList<>();
        StringBuilder names = new StringBuilder();
        for (Map.Entry<String, Object> e : r.values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Row.Placeholder) {
                if (((Row.Placeholder) v).owner != r) {
                    throw new DataAccessException("Row " + r + " refers to " + v + ", which is not inserted before it");
                }
                continue;
            }
            names.append(names.length() == 0 ? "" : ", ").append(MetaDataUtil.ident(e.getKey()));
            params.add(MetaDataUtil.toColumnType(r.tableName, e.getKey(), v));
        }
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(MetaDataUtil.ident(r.tableName));
        if (params.isEmpty()) {
            sql.append(" DEFAULT VALUES");
        } else {
            sql.append(" (").append(names).append(") VALUES (?").append(", ?".repeat(params.size() - 1)).append(')');
        }
        sql.append(" RETURNING *");
        try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
            rs.next();
            for (Map.Entry<String, Object> e : read(rs).entrySet()) {
                Object old = r.values.put(e.getKey(), e.getValue());
                if (old instanceof Row.Placeholder) {
                    d.replace(old, e.getValue());
                }
            }
        }
        r.stored = new LinkedHashMap<>(r.values);
        r.changed.clear();
    }

    private static void updateRow(Connection c, Row r) throws Exception {
        if (r.changed.isEmpty()) {
            return;
        }
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("UPDATE ").append(MetaDataUtil.ident(r.tableName)).append(" SET ");
        String sep = "";
        for (String column : r.changed) {
            sql.append(sep).append(MetaDataUtil.ident(column)).append(" = ?");
            params.add(MetaDataUtil.toColumnType(r.tableName, column, r.values.get(column)));
            sep = ", ";
        }
        whereKey(sql, r, params);
        executeUpdate(c, sql, params);
        r.stored = new LinkedHashMap<>(r.values);
        r.changed.clear();
    }

    /** Appends a WHERE on the row's primary key as stored in the database. */
    private static void whereKey(StringBuilder sql, Row r, List<Object> params) throws DataAccessException {
        List<String> pk = r.pkColumns();
        if (pk == null) {
            throw new DataAccessException("Table " + r.tableName + " has no primary key in the data dictionary");
        }
        String sep = " WHERE ";
        for (String column : pk) {
            Object value = r.stored.get(column);
            if (value == null) {
                throw new DataAccessException("Row " + r + " was read without its primary key " + column);
            }
            sql.append(sep).append(MetaDataUtil.ident(column)).append(" = ?");
            params.add(MetaDataUtil.toColumnType(r.tableName, column, value));
            sep = " AND ";
        }
    }

    /** Sorts rows so that a table comes after the tables its foreign keys refer to (or before, reversed). */
    private static List<Row> parentsFirst(Collection<Row> rows, boolean reversed) {
        List<Row> sorted = new ArrayList<>(rows);
        Comparator<Row> byDepth = Comparator.comparingInt(r -> depth(r.tableName, new HashSet<>()));
        sorted.sort(reversed ? byDepth.reversed() : byDepth);
        return sorted;
    }

    private static int depth(String table, Set<String> seen) {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
        int depth = 0;
        if (td != null && seen.add(table.toLowerCase(Locale.ROOT))) {
            for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                if (!fk.getMasterTableName().equalsIgnoreCase(table)) {
                    depth = Math.max(depth, 1 + depth(fk.getMasterTableName(), seen));
                }
            }
        }
        return depth;
    }
}
