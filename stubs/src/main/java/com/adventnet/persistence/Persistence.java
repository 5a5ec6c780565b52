// Stand-in for the outside persistence framework's Persistence bean: runs selects, inserts,
// updates and deletes over JDBC against PostgreSQL, on a pool of connections (commons-pool2), or
// on the connection of the thread's transaction (com.zoho.cp.TxMgr).
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.adapter.mds.DBThreadLocal;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.zoho.cp.TxMgr;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

/**
 * Each call runs in one transaction on one pooled connection, or inside the thread's transaction
 * when one is open (an SQL error there marks it for rollback). Table and column names are sent
 * lower-cased and quoted, so they match case-insensitively; values are always bound as
 * parameters, converted to the column's data-dictionary type where the table is known. Calls go to
 * the DBThreadLocal database (schema) when one is set; a data source other than the default one
 * is refused. A select with joins comes back as one Row per table alias and primary key (per
 * distinct values where the key is not selected), in the order first read; a joined alias whose
 * values are all null (an unmatched LEFT JOIN) gives no row.
 */
public class Persistence {

    /** Work that execute runs on one connection inside one transaction. */
    public interface Work<T> {
        T run(Connection connection) throws Exception;
    }

    private final GenericObjectPool<Connection> pool;
    /** The search_path each pooled connection has now; the one they had when opened. */
    private final Map<Connection, String> searchPaths = new ConcurrentHashMap<>();
    private volatile String defaultSearchPath;
    /** The PostgreSQL schema of a space (null: the thread's database); spaces share the pool and its search paths. */
    private final String schema;
    private final Map<String, Persistence> spaces;
    private final Persistence base;

    private Persistence(Persistence base, String schema) {
        this.pool = base.pool;
        this.schema = schema;
        this.spaces = base.spaces;
        this.base = base;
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
        this.base = this;
        GenericObjectPoolConfig<Connection> config = new GenericObjectPoolConfig<>();
        config.setMaxTotal(maxSize);
        config.setMaxWait(Duration.ofSeconds(30));
        config.setTestOnBorrow(true);
        config.setJmxEnabled(false);
        pool = new GenericObjectPool<>(new BasePooledObjectFactory<Connection>() {
            @Override
            public Connection create() throws SQLException {
                Connection connection = DriverManager.getConnection(url, user, password);
                try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery("SELECT current_setting('search_path')")) {
                    rs.next();
                    defaultSearchPath = rs.getString(1);
                    searchPaths.put(connection, defaultSearchPath);
                } catch (SQLException e) {
                    connection.close();
                    throw e;
                }
                return connection;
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
                searchPaths.remove(p.getObject());
                p.getObject().close();
            }
        }, config);
    }

    void close() {
        pool.close();
    }

    /**
     * Runs work in one transaction: committed when it returns, rolled back when it throws. Inside
     * the thread's transaction it runs on its connection and leaves the end to it.
     */
    public <T> T execute(Work<T> work) throws DataAccessException {
        Connection tx = TxMgr.getTransactionConnection();
        if (tx != null) {
            try {
                route(tx);
                return work.run(tx);
            } catch (DataAccessException e) {
                throw e;
            } catch (Exception e) {
                if (e instanceof SQLException) {
                    TxMgr.markRollbackOnly();
                }
                throw new DataAccessException(e.getMessage(), e);
            }
        }
        Connection c = borrow();
        boolean done = false;
        try {
            c.setAutoCommit(false);
            route(c);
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

    private Connection borrow() throws DataAccessException {
        try {
            return pool.borrowObject();
        } catch (Exception e) {
            throw new DataAccessException("Cannot get a database connection: " + e.getMessage(), e);
        }
    }

    /** Checks the thread's data source and sets the connection's search_path to its database. */
    private void route(Connection c) throws SQLException, DataAccessException {
        String dataSource = DBThreadLocal.getDataSourceName();
        if (dataSource != null && !PersistenceInitializer.DEFAULT_DATA_SOURCE.equals(dataSource)) {
            throw new DataAccessException("Unknown data source " + dataSource);
        }
        String database = DBThreadLocal.getDatabaseName();
        String path = schema != null ? MetaDataUtil.ident(schema)
            : database == null ? base.defaultSearchPath : MetaDataUtil.ident(database);
        Map<Connection, String> searchPaths = base.searchPaths;
        // a transaction holds the pooled connection through the proxy getConnection gave it
        Connection pooled = c.unwrap(Connection.class);
        if (!path.equals(searchPaths.get(pooled))) {
            try (PreparedStatement ps = c.prepareStatement("SELECT set_config('search_path', ?, false)")) {
                ps.setString(1, path);
                ps.executeQuery().close();
            }
            searchPaths.replace(pooled, path);
        }
    }

    /**
     * A connection for RelationalAPI and transactions (auto-commit on): closing it rolls back what
     * it did not commit and gives it back to the pool. Inside the thread's transaction it is the
     * transaction's connection, which closing leaves open.
     */
    public Connection getConnection() throws DataAccessException {
        Connection tx = TxMgr.getTransactionConnection();
        if (tx != null) {
            try {
                route(tx);
            } catch (SQLException e) {
                throw new DataAccessException(e.getMessage(), e);
            }
            return closeable(tx, () -> { });
        }
        Connection c = borrow();
        try {
            c.setAutoCommit(true);
            route(c);
        } catch (SQLException | DataAccessException e) {
            release(c, false);
            throw e instanceof DataAccessException ? (DataAccessException) e : new DataAccessException(e.getMessage(), e);
        }
        return closeable(c, () -> {
            boolean autoCommit;
            try {
                autoCommit = c.getAutoCommit();
            } catch (SQLException e) {
                autoCommit = false;
            }
            release(c, autoCommit);
        });
    }

    /** The connection, with close() running onClose once instead of closing it. */
    private static Connection closeable(Connection c, Runnable onClose) {
        AtomicBoolean closed = new AtomicBoolean();
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "close":
                    if (closed.compareAndSet(false, true)) {
                        onClose.run();
                    }
                    return null;
                case "isClosed":
                    return closed.get() || c.isClosed();
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    if (closed.get()) {
                        throw new SQLException("The connection is closed");
                    }
                    try {
                        return method.invoke(c, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
            }
        });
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
        return execute(c -> {
            List<Object> params = new ArrayList<>();
            List<Column> columns = new ArrayList<>();
            String sql = query.toSQL(params, columns);
            String baseAlias = query.getTableList().get(0).getTableAlias();
            Map<String, String> tables = tables(query.getTableList());
            Map<String, Set<Object>> seen = new HashMap<>();
            WritableDataObject result = new WritableDataObject();
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Map<String, Object>> byAlias = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        Column col = columns.get(Math.min(i, columns.size()) - 1);
                        String name = "*".equals(col.getColumnName()) && !col.isCounted() ? md.getColumnLabel(i) : col.getColumnAlias();
                        byAlias.computeIfAbsent(col.getTableAlias(), a -> new LinkedHashMap<>()).put(Row.key(name), value(rs.getObject(i)));
                    }
                    for (Map.Entry<String, Map<String, Object>> e : byAlias.entrySet()) {
                        String alias = e.getKey();
                        if (!alias.equalsIgnoreCase(baseAlias) && e.getValue().values().stream().allMatch(Objects::isNull)) {
                            continue;
                        }
                        Row row = new Row(tables.getOrDefault(alias.toLowerCase(Locale.ROOT), alias), alias, e.getValue());
                        Object key = row.pkValues() != null ? row.pkValues() : e.getValue();
                        if (seen.computeIfAbsent(alias.toLowerCase(Locale.ROOT), a -> new HashSet<>()).add(key)) {
                            result.load(row);
                        }
                    }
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
            if (query.getJoins().isEmpty()) {
                where(sql, query.getCriteria(), params, Map.of());
            } else {
                whereJoined(sql, t, query.getJoins(), query.getCriteria(), 0, params);
            }
            return executeUpdate(c, sql, params);
        });
    }

    public int delete(DeleteQuery query) throws DataAccessException {
        return execute(c -> {
            String t = MetaDataUtil.ident(query.getTableName());
            List<Object> params = new ArrayList<>();
            StringBuilder sql = new StringBuilder("DELETE FROM ").append(t);
            if (query.getLimit() > 0 || !query.getJoins().isEmpty()) {
                whereJoined(sql, query.getTableName(), query.getJoins(), query.getCriteria(), query.getLimit(), params);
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

    /** Appends a WHERE on the rows of the table that the select with the joins, criteria and limit finds. */
    private static void whereJoined(StringBuilder sql, String table, List<Join> joins, Criteria criteria, int limit, List<Object> params) {
        SelectQuery rows = new SelectQueryImpl(Table.getTable(table));
        rows.addSelectColumn(Column.getColumn(table, "ctid"));
        joins.forEach(rows::addJoin);
        rows.setCriteria(criteria);
        if (limit > 0) {
            rows.setRange(new Range(0, limit));
        }
        sql.append(" WHERE ctid IN (").append(rows.toSQL(params, null)).append(')');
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
            values.put(Row.key(md.getColumnLabel(i)), value(rs.getObject(i)));
        }
        return values;
    }

    private static Object value(Object v) {
        return v instanceof byte[] ? new ByteArrayInputStream((byte[]) v) : v;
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
