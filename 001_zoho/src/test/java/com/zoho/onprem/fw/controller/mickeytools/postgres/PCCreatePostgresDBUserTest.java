/*
 * Calls the PostgreSQL user-creation hook directly against the local server, with user names
 * random to each run. It first creates a user for role "reader", then checks that this user can
 * log in and has CREATE on pg_catalog. If cstore_fdw is available the rest is skipped through
 * assumeFalse. Otherwise a user for role "default" must fail with the creation-failed error code
 * and be left without that grant. Whatever happened, a finally block drops any of the two roles
 * that exist.
 */
package com.zoho.onprem.fw.controller.mickeytools.postgres;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.zoho.onprem.fw.pc.common.errorcode.PCException;
import com.zoho.onprem.fw.pc.error.ControllerErrorCodes;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The user hook as the persistence framework calls it, on the local PostgreSQL: a new user of an application role
 * logs in and is granted pg_catalog; for the role "default" the columnar extension this server lacks makes the hook
 * fail with POSTGRES_DB_USER_CREATION_FAILED, its grants undone. The users (named for the run) are dropped after.
 */
class PCCreatePostgresDBUserTest {

  private static final String URL = "jdbc:postgresql://localhost:5432/ear";

  @Test
  void createsTheUserAndRefusesTheColumnarSetupWithoutItsExtension() throws Exception {
    Properties props = new Properties();
    props.setProperty("url", URL);
    props.setProperty("username", "postgres");
    PCAdminDBAdapter adapter = new PCAdminDBAdapter();
    // The adapter gets only a URL and a username; the admin password reaches the hook through the
    // createUser arguments.
    adapter.initialize(props);
    // PcUser_ plus the first 8 characters of a UUID keeps names distinct between runs; the owner
    // adds the suffix _default.
    String reader = "PcUser_" + UUID.randomUUID().toString().substring(0, 8);
    String owner = reader + "_default";
    String password = UUID.randomUUID().toString();
    PCCreatePostgresDBUser hook = new PCCreatePostgresDBUser();
    try (Connection admin = DriverManager.getConnection(URL, "postgres", "postgres")) {
      try {
        hook.createUser(adapter, URL, "postgres", "postgres", reader, password, "reader", new Properties());
        try (Connection asUser = DriverManager.getConnection(URL, reader, password)) {
          // isValid waits up to 2 seconds for the connection made with the new credentials.
          assertTrue(asUser.isValid(2));
        }
        assertTrue(canCreateIn(admin, reader, "pg_catalog"));

        // The skip comes after the reader checks have already passed; a server that has the
        // extension makes the rest of the test abort rather than fail.
        assumeFalse(query(admin, "SELECT 1 FROM pg_available_extensions WHERE name = ?", "cstore_fdw"));
        PCException refused = assertThrows(PCException.class,
            () -> hook.createUser(adapter, URL, "postgres", "postgres", owner, password, "default", new Properties()));
        // assertSame requires the very same error-code object that ControllerErrorCodes returns.
        assertSame(ControllerErrorCodes.POSTGRES_DB_USER_CREATION_FAILED.getErrorCode(), refused.getErrorCode());
        assertFalse(canCreateIn(admin, owner, "pg_catalog"), "the grants roll back with the failed setup");
      } finally {
        // Cleanup checks pg_roles first, so a role that was never created is skipped. DROP OWNED
        // removes the role's privileges and objects, which DROP ROLE needs gone. The names are
        // quoted because PostgreSQL folds unquoted names to lower case.
        try (Statement statement = admin.createStatement()) {
          for (String user : new String[] {reader, owner}) {
            if (query(admin, "SELECT 1 FROM pg_roles WHERE rolname = ?", user)) {
              statement.execute("DROP OWNED BY \"" + user + "\"");
              statement.execute("DROP ROLE \"" + user + "\"");
            }
          }
        }
      }
    }
  }

  /**
   * has_schema_privilege answers for the named user; a missing row also counts as false.
   */
  private static boolean canCreateIn(Connection admin, String user, String schema) throws Exception {
    try (PreparedStatement statement = admin.prepareStatement("SELECT has_schema_privilege(?, ?, 'CREATE')")) {
      statement.setString(1, user);
      statement.setString(2, schema);
      try (ResultSet resultSet = statement.executeQuery()) {
        return resultSet.next() && resultSet.getBoolean(1);
      }
    }
  }

  /**
   * True when the single-parameter query returns at least one row; the row's contents are not
   * read.
   */
  private static boolean query(Connection admin, String sql, String value) throws Exception {
    try (PreparedStatement statement = admin.prepareStatement(sql)) {
      statement.setString(1, value);
      try (ResultSet resultSet = statement.executeQuery()) {
        return resultSet.next();
      }
    }
  }
}
