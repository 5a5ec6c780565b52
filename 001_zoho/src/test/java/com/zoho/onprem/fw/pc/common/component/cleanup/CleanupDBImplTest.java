/*
 * Builds a PostgreSQL database for this run and links it to itself through postgres_fdw, so that
 * foreign tables in schemas reports and public read real tables in schema store. It then runs the
 * cleanup and checks row counts on the store side. The first run, with two threads, must empty
 * only the t_* foreign tables in reports. A second run, made after one backing table is dropped,
 * must throw and still empty store.t_1. The finally block stops persistence and then drops the
 * database WITH (FORCE), which ends any session still attached to it.
 */
package com.zoho.onprem.fw.pc.common.component.cleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.persistence.PersistenceInitializer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The cleanup on a database made for the run, whose foreign tables (postgres_fdw, over tables of its schema store)
 * stand in schema reports and elsewhere: the reports ones named t_* are emptied, the others and a plain table keep their
 * rows; a table that cannot be truncated fails the run.
 */
class CleanupDBImplTest {

  private static final String SERVER = "jdbc:postgresql://localhost:5432/";

  @Test
  void truncatesTheMatchingForeignTablesOfReports() throws Exception {
    // An eight-character slice of a random UUID keeps the database name unique per run, and the
    // cleanup_ prefix makes the name start with a letter so it stays a valid unquoted identifier.
    String db = "cleanup_" + UUID.randomUUID().toString().substring(0, 8);
    // CREATE and DROP DATABASE are sent over this admin connection to another database. It
    // outlives the inner connection, so the drop in the finally block can still run.
    try (Connection admin = DriverManager.getConnection(SERVER + "ear", "postgres", "postgres");
         Statement statement = admin.createStatement()) {
      statement.execute("CREATE DATABASE " + db);
      try (Connection c = DriverManager.getConnection(SERVER + db, "postgres", "postgres"); Statement st = c.createStatement()) {
        // The foreign server points back at this same database, so each foreign table reads a
        // local table in store. Counting the store tables therefore shows what a truncate through
        // a foreign table did.
        st.execute("CREATE EXTENSION postgres_fdw; CREATE SCHEMA store; CREATE SCHEMA reports;"
            + "CREATE SERVER store FOREIGN DATA WRAPPER postgres_fdw OPTIONS (host 'localhost', dbname '" + db + "');"
            + "CREATE USER MAPPING FOR postgres SERVER store OPTIONS (user 'postgres', password 'postgres')");
        // The four names cover each case: two t_* names in reports, a reports name outside t_*,
        // and a t_* name in public.
        for (String table : new String[] {"reports.t_1", "reports.t_2", "reports.sales", "public.t_3"}) {
          // For "reports.t_1" the part after the dot is "t_1", so the backing table is store.t_1,
          // holding rows 1 and 2.
          String name = table.substring(table.indexOf('.') + 1);
          st.execute("CREATE TABLE store." + name + " (v INT); INSERT INTO store." + name + " VALUES (1), (2);"
              + "CREATE FOREIGN TABLE " + table + " (v INT) SERVER store OPTIONS (schema_name 'store', table_name '" + name + "')");
        }
        st.execute("CREATE TABLE reports.t_local (v INT); INSERT INTO reports.t_local VALUES (1)");
        // The property is set before initialize, so the persistence layer started there can reach
        // the new database.
        System.setProperty("db.url", SERVER + db);
        PersistenceInitializer.initialize("server/conf");

        CleanupDBImpl.builder().threadCount(2).build().execute();
        // The order is store.t_1, store.t_2, store.sales, store.t_3, reports.t_local. The two
        // reports t_* tables drop to 0, sales and t_3 keep their 2 rows, and the plain table keeps
        // its 1.
        assertEquals("0 0 2 2 1", counts(st));

        // store.t_1 gets a row back, and dropping store.t_2 leaves reports.t_2 with no table
        // behind it to truncate.
        st.execute("INSERT INTO store.t_1 VALUES (1); DROP TABLE store.t_2");
        assertThrows(RuntimeException.class, () -> CleanupDBImpl.builder().build().execute());
        assertEquals(0, count(st, "store.t_1"), "the other tables are still truncated");
      } finally {
        PersistenceInitializer.stopDB();
        statement.execute("DROP DATABASE " + db + " WITH (FORCE)");
      }
    }
  }

  /**
   * Joins the five counts with spaces in a fixed order, so a single string assertion covers every
   * table.
   */
  private static String counts(Statement st) throws Exception {
    return count(st, "store.t_1") + " " + count(st, "store.t_2") + " " + count(st, "store.sales") + " " + count(st, "store.t_3")
        + " " + count(st, "reports.t_local");
  }

  private static int count(Statement st, String table) throws Exception {
    try (ResultSet rs = st.executeQuery("SELECT count(*) FROM " + table)) {
      rs.next();
      return rs.getInt(1);
    }
  }
}
