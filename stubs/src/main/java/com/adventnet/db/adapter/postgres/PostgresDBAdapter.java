// Stand-in for the outside persistence framework's PostgreSQL adapter (com.adventnet.db.adapter.postgres.PostgresDBAdapter):
// made by class name with no arguments, its data source's settings come with initialize; it creates the extensions the
// settings name in the schema "extension.schema".
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.DBAdapter;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class PostgresDBAdapter extends DBAdapter {

    private final Properties settings;

    public PostgresDBAdapter() {
        this(new Properties());
    }

    private PostgresDBAdapter(Properties settings) {
        super(settings);
        this.settings = settings;
    }

    /** Takes the data source's settings (those of DBAdapter.getDBProps, plus "extension.schema" and "extensions"). */
    public void initialize(Properties props) {
        settings.clear();
        settings.putAll(props);
    }

    /**
     * Creates the schema "extension.schema" when absent and in it each extension of the comma-separated setting
     * "extensions" not yet installed; without "extension.schema" the extensions go to the connection's current schema.
     */
    public void checkAndCreatePostgresExtensions(Connection conn) throws SQLException {
        String schema = settings.getProperty("extension.schema", "").trim();
        try (Statement statement = conn.createStatement()) {
            if (!schema.isEmpty()) {
                statement.execute("CREATE SCHEMA IF NOT EXISTS " + quote(schema));
            }
            for (String extension : settings.getProperty("extensions", "").split(",")) {
                if (!extension.isBlank()) {
                    statement.execute("CREATE EXTENSION IF NOT EXISTS " + quote(extension.trim())
                            + (schema.isEmpty() ? "" : " SCHEMA " + quote(schema)));
                }
            }
        }
    }

    private static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
