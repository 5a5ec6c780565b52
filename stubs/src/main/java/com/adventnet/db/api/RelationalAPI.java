// Stand-in for the outside persistence framework's RelationalAPI: JDBC connections of the current
// data source, selects run on them, and the data source's adapter.
package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.ds.adapter.mds.DBThreadLocal;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceInitializer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class RelationalAPI {

    private static final RelationalAPI INSTANCE = new RelationalAPI();

    private RelationalAPI() {
    }

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    /**
     * A connection of the Persistence bean, to the current DBThreadLocal data source and database;
     * the caller closes it. Inside a transaction it is the transaction's connection, which closing
     * leaves open. A failure of the Persistence bean comes as an SQLException, as its callers expect.
     */
    public Connection getConnection() throws SQLException {
        try {
            return ((Persistence) BeanUtil.lookup("Persistence")).getConnection();
        } catch (DataAccessException e) {
            throw new SQLException(e.getErrorString(), e);
        }
    }

    /** Runs the select on the connection; the DataSet must be closed, the connection stays open. */
    public DataSet executeQuery(SelectQuery query, Connection connection) throws SQLException {
        List<Object> params = new ArrayList<>();
        PreparedStatement statement = connection.prepareStatement(query.toSQL(params, null));
        try {
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
            ResultSet resultSet = statement.executeQuery();
            return new DataSet(statement, resultSet);
        } catch (SQLException | RuntimeException e) {
            statement.close();
            throw e;
        }
    }

    /** Runs the given SQL select on the connection; the DataSet must be closed, the connection stays open. */
    public DataSet executeQuery(String sql, Connection connection) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        try {
            return new DataSet(statement, statement.executeQuery());
        } catch (SQLException | RuntimeException e) {
            statement.close();
            throw e;
        }
    }

    /** The adapter of the current DBThreadLocal data source. */
    public DBAdapter getDBAdapter() {
        String dataSource = DBThreadLocal.getDataSourceName();
        Properties props = PersistenceInitializer.getDBProperties(dataSource == null ? PersistenceInitializer.DEFAULT_DATA_SOURCE : dataSource);
        if (props == null) {
            throw new IllegalStateException("No data source " + dataSource + "; PersistenceInitializer.initialize sets up the default one");
        }
        return new DBAdapter(props);
    }

    /** The lower-cased names of the tables of the current schema of the data source. */
    public List<String> getTables() throws SQLException, DataAccessException {
        List<String> tables = new ArrayList<>();
        try (Connection connection = getConnection();
             ResultSet resultSet = connection.getMetaData().getTables(null, connection.getSchema(), "%", new String[]{"TABLE"})) {
            while (resultSet.next()) {
                tables.add(resultSet.getString("TABLE_NAME").toLowerCase(java.util.Locale.ROOT));
            }
        }
        return tables;
    }

    /** Runs the statement, as given, on a connection of the data source. */
    public void execute(String sql) throws SQLException, DataAccessException {
        try (Connection connection = getConnection();
             java.sql.Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }
}
