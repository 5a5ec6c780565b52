// Stand-in for the outside persistence framework's DBAdapter: the connection settings of one data
// source.
package com.adventnet.db.adapter;

import java.util.Properties;

public class DBAdapter {

    private final Properties dbProps;

    public DBAdapter(Properties dbProps) {
        this.dbProps = dbProps;
    }

    /**
     * A copy of the settings: url, username, password, drivername, host, Port (an Integer), DBName,
     * maxsize, minsize, transaction_isolation, and exceptionsorterclassname and sqlgenerator where
     * the configuration names them.
     */
    public Properties getDBProps() {
        Properties copy = new Properties();
        copy.putAll(dbProps);
        return copy;
    }
}
