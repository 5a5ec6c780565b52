// Stand-in for the connection pool's ConnectionCreator: a ConnectionFactory over DriverManager,
// set up from JDBC properties.
package com.zoho.cp;

import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

/**
 * initialize takes url, username and password (and drivername, a driver class to load first when
 * it is not registered by itself).
 */
public class ConnectionCreator implements ConnectionFactory {

    private String url;
    private String username;
    private String password;

    public void initialize(Properties props) throws Exception {
        String configuredUrl = props.getProperty("url");
        if (configuredUrl == null || configuredUrl.isBlank()) {
            throw new IllegalArgumentException("No url in the data source properties");
        }
        String driver = props.getProperty("drivername");
        if (driver != null && !driver.isBlank()) {
            Class.forName(driver.trim());
        }
        this.url = configuredUrl.trim();
        this.username = props.getProperty("username");
        this.password = props.getProperty("password");
    }

    @Override
    public Connection createConnection() throws Exception {
        if (url == null) {
            throw new IllegalStateException("ConnectionCreator is not initialized");
        }
        return DriverManager.getConnection(url, username, password);
    }

    @Override
    public String getDBIp() {
        return url == null || !url.startsWith("jdbc:") ? null : URI.create(url.substring("jdbc:".length())).getHost();
    }
}
