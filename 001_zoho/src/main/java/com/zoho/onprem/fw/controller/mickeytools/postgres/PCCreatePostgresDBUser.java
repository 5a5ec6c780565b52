/*
 * Adds setup steps to standard Postgres user creation, run as the superuser. After the base user
 * is created, the new user gets all rights on pg_catalog. For the "default" role, except on Mac,
 * it also gets a reports schema it owns, the cstore_fdw extension with a foreign server it may
 * use, and the postgres_udf extension. The extra statements commit together in one transaction.
 * Any failure, from the base call or the extra steps, is rethrown as
 * POSTGRES_DB_USER_CREATION_FAILED.
 */
package com.zoho.onprem.fw.controller.mickeytools.postgres;

import com.adventnet.db.adapter.DBAdapter;
import com.zoho.mickey.tools.postgres.CreatePostgresDBUser;
import com.zoho.onprem.fw.pc.core.components.rdb.DBUtil;
import com.zoho.onprem.fw.pc.error.ControllerErrorCodes;
import com.zoho.tools.util.OSCheckUtil;

import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PCCreatePostgresDBUser extends CreatePostgresDBUser {
    private static final Logger LOGGER = Logger.getLogger(PCCreatePostgresDBUser.class.getName());

    @Override
    public void createUser(DBAdapter dbAdapter, String url, String superUser, String superUserPassword, String username, String password, String roleName, Properties properties) throws Exception {
        try {
        super.createUser(dbAdapter, url, superUser, superUserPassword, username, password, roleName, properties);

        DBUtil.execute(url, superUser, superUserPassword, connection -> {
            // With autocommit off, the grants and DDL below take effect together at the commit at
            // the end of the block.
            connection.setAutoCommit(false);
            try (Statement statement = connection.createStatement()) {
                LOGGER.log(Level.INFO, "[PC] Granting all permissions on pg_catalog schema to :: {0}", username);
                statement.execute("GRANT ALL ON SCHEMA pg_catalog TO " + quoteIdentifier(username));
                if(allowColDBChanges(roleName)) {
                    LOGGER.log(Level.INFO, "[PC] Going to create Reports schema if it's not created.");
                    statement.execute("CREATE SCHEMA IF NOT EXISTS reports");
                    LOGGER.log(Level.INFO, "[PC] Updating owner of reports schema to :: {0}", username);
                    statement.execute("ALTER SCHEMA reports OWNER TO " + quoteIdentifier(username));
                    LOGGER.log(Level.INFO, "[PC] Going to create CStore extensions if it's not created.");
                    statement.execute("CREATE EXTENSION IF NOT EXISTS cstore_fdw");
                    LOGGER.log(Level.INFO, "[PC] Moving cstore_fdw extension to pg_catalog schema");
                    // The extension is moved into pg_catalog, the same schema the user was granted
                    // rights on above.
                    statement.execute("ALTER EXTENSION cstore_fdw SET SCHEMA pg_catalog");
                    // The server must exist before the usage grant below. IF NOT EXISTS lets a
                    // rerun pass over objects created earlier.
                    statement.execute("CREATE SERVER IF NOT EXISTS cstore_server FOREIGN DATA WRAPPER cstore_fdw");
                    LOGGER.log(Level.INFO, "[PC] Granting cstore_server usage permission to :: {0}", username);
                    statement.execute("GRANT USAGE ON FOREIGN SERVER cstore_server TO " + quoteIdentifier(username));
                    LOGGER.log(Level.INFO, "[PC] Going to create UDF extensions if it's not created.");
                    statement.execute("CREATE EXTENSION IF NOT EXISTS postgres_udf SCHEMA pg_catalog");
                } else{
                    LOGGER.log(Level.INFO, "[PC] CStore changes skipped");
                }
                connection.commit();
            }
        });
        }catch(Exception e){
            LOGGER.log(Level.INFO, "[PC] Problem while executing createUser task from PCCreatePostgresDBUser");
            // The exception is not logged here but is passed into the error as its cause.
            throw ControllerErrorCodes.POSTGRES_DB_USER_CREATION_FAILED.getError(e);
        }
    }

    public Boolean allowColDBChanges(String roleName) {
        // roleName must not be null, because equals is called on it. For example, "default" on
        // Linux gives true, and the same role on Mac gives false.
        return !OSCheckUtil.isMacPlatform() && roleName.equals("default");
    }

    // Wraps the name in double quotes, doubling any embedded quotes so it stays a single identifier
    private static String quoteIdentifier(String name) {
        return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
    }
}
