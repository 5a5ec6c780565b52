// Stand-in for the connection pool's ConnectionDetail: one connection lent by a ConnectionPool.
package com.zoho.cp;

import java.sql.Connection;

public class ConnectionDetail {

    private final Connection connection;

    ConnectionDetail(Connection connection) {
        this.connection = connection;
    }

    /** The lent connection; closing it gives it back to the pool. */
    public Connection getConnection() {
        return connection;
    }
}
