// Stand-in for the connection pool's ConnectionFactory: opens the JDBC connections a
// ConnectionPool holds.
package com.zoho.cp;

import java.sql.Connection;

public interface ConnectionFactory {

    /** A new connection to the database. */
    Connection createConnection() throws Exception;

    /** The host of the database, for logs. */
    String getDBIp();
}
