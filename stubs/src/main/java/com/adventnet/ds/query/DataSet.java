// Stand-in for the outside persistence framework's DataSet: the rows of a select read one by one,
// over an open JDBC result set; closing it closes the statement, not the connection.
package com.adventnet.ds.query;

import java.io.ByteArrayInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** Values come as the driver gives them, a BLOB as ByteArrayInputStream. */
public class DataSet implements AutoCloseable {

    private final PreparedStatement statement;
    private final ResultSet resultSet;

    public DataSet(PreparedStatement statement, ResultSet resultSet) {
        this.statement = statement;
        this.resultSet = resultSet;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    /** The value of the 1-based column of the current row. */
    public Object getValue(int columnIndex) throws SQLException {
        return value(resultSet.getObject(columnIndex));
    }

    /** The value of the column of the current row by its name or alias, ignoring case. */
    public Object getValue(String columnName) throws SQLException {
        return value(resultSet.getObject(columnName));
    }

    /** The value of the column of the current row as text, null for SQL NULL. */
    public String getAsString(String columnName) throws SQLException {
        return resultSet.getString(columnName);
    }

    private static Object value(Object v) {
        return v instanceof byte[] ? new ByteArrayInputStream((byte[]) v) : v;
    }

    @Override
    public void close() throws SQLException {
        try {
            resultSet.close();
        } finally {
            statement.close();
        }
    }
}
