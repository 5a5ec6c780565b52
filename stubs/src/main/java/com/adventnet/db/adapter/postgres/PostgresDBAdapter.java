// Stand-in for the outside persistence framework's PostgreSQL adapter (com.adventnet.db.adapter.postgres.PostgresDBAdapter):
// made by class name with no arguments, its data source's settings come with initialize; it creates the schema
// "extension.schema" that the extensions go to.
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

    /** Takes the data source's settings (those of DBAdapter.getDBProps, plus "extension.schema"). */
    public void initialize(Properties props) {
        settings.clear();
        settings.putAll(props);
    }

    /** Creates the schema "extension.schema" when it is absent; no schema is named, nothing is created. */
    public void checkAndCreatePostgresExtensions(Connection conn) throws SQLException {
        String schema = settings.getProperty("extension.schema", "").trim();
        if (!schema.isEmpty()) {
            try (Statement statement = conn.createStatement()) {
                statement.execute("CREATE SCHEMA IF NOT EXISTS " + quote(schema));
            }
        }
    }

    private static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
