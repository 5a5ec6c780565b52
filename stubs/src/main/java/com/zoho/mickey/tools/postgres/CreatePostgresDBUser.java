// Stand-in for the outside persistence framework's PostgreSQL user tool (com.zoho.mickey.tools.postgres.CreatePostgresDBUser):
// creates a login role with its password on the server of a JDBC url, connected as the superuser.
package com.zoho.mickey.tools.postgres;

import com.adventnet.db.adapter.DBAdapter;
import org.postgresql.PGConnection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CreatePostgresDBUser {
    private static final Logger LOGGER = Logger.getLogger(CreatePostgresDBUser.class.getName());

    /**
     * Creates the login role username (or, when it exists, makes it a login role) and sets its password, which the
     * driver sends encrypted as the server's password_encryption asks. The adapter, role name and properties are the
     * data source's, for subclasses; this base needs only the url and the credentials.
     */
    public void createUser(DBAdapter dbAdapter, String url, String superUser, String superUserPassword, String username,
                           String password, String roleName, Properties properties) throws Exception {
        try (Connection connection = DriverManager.getConnection(url, superUser, superUserPassword)) {
            connection.setAutoCommit(false);
            boolean exists;
            try (PreparedStatement query = connection.prepareStatement("SELECT 1 FROM pg_roles WHERE rolname = ?")) {
                query.setString(1, username);
                try (ResultSet resultSet = query.executeQuery()) {
                    exists = resultSet.next();
                }
            }
            String role = "\"" + username.replace("\"", "\"\"") + "\"";
            try (Statement statement = connection.createStatement()) {
                statement.execute((exists ? "ALTER ROLE " : "CREATE ROLE ") + role + " LOGIN");
            }
            connection.unwrap(PGConnection.class).alterUserPassword(username, password.toCharArray(), null);
            connection.commit();
            LOGGER.log(Level.INFO, "{0} database user {1} (role {2})", new Object[]{exists ? "Updated" : "Created", username, roleName});
        }
    }
}
