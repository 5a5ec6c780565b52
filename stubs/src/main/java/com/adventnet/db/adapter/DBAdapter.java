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
    /**
     * Whether the database is the one bundled with the server and started by it: the setting "startdbserver" of
     * database_params.conf; false when it is absent, as for a database of its own.
     */
    public boolean isBundledDB() {
        return Boolean.parseBoolean(dbProps.getProperty("startdbserver", "false").trim());
    }

    public Properties getDBProps() {
        Properties copy = new Properties();
        copy.putAll(dbProps);
        return copy;
    }
}
