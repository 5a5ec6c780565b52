/*
 * Builds a non-transactional pool from the default data source's URL and credentials, capped at
 * one connection with a one-second blocking timeout. A connection from it runs in auto-commit mode
 * and answers a query, and while it is out a second request fails. Once try-with-resources returns
 * it, the pool serves again; after destroy, requests fail. A wrong password makes pool creation
 * itself fail with the pool-creation error code.
 */
package com.zoho.onprem.fw.pc.core.components.rdb.ds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.onprem.fw.cp.rdb.DBParams;
import com.zoho.onprem.fw.entity.EntityTestSupport;
import com.zoho.onprem.fw.errorcode.CommonException;
import com.zoho.onprem.fw.errorcode.impl.CommonErrorCodes;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

/** The pooled, non-transactional data source the platform makes for direct database work. */
class NonTxnDataSourceTest {

  @Test
  void poolOfOneLendsAutoCommitConnections() throws Exception {
    EntityTestSupport.start();
    DBParams params = DBParams.getWithDefaultDS();
    Properties props = new Properties();
    props.setProperty("url", params.getURL());
    props.setProperty("username", params.getUsername());
    props.setProperty("password", params.getPassword());
    // With a single slot, the connection closed at the end of the first try block must go back to
    // the pool, or the next getConnection would fail.
    props.setProperty("maxsize", "1");
    props.setProperty("blockingtimeout", "1");
    DataSource ds = DataSourceManager.getInstance().createNonTxnDataSource(props);
    try (Connection c = ds.getConnection(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT 1")) {
      assertTrue(c.getAutoCommit());
      assertTrue(rs.next());
      assertEquals(1, rs.getInt(1));
      // the only connection is lent, so another caller waits blockingtimeout seconds and is refused
      assertThrows(SQLException.class, ds::getConnection);
    }
    try (Connection again = ds.getConnection()) {
      assertTrue(again.isValid(2));
    }
    // destroy is given the data source itself; after it, the same object refuses connections.
    DataSourceManager.getInstance().destroy(ds);
    assertThrows(SQLException.class, ds::getConnection);

    // a harmless mistake: a wrong password fails when the pool is made
    props.setProperty("password", EntityTestSupport.token());
    CommonException refused = assertThrows(CommonException.class, () -> DataSourceManager.getInstance().createNonTxnDataSource(props));
    // assertSame requires the exception to carry the very object that the error-code constant
    // returns, not just an equal one.
    assertSame(CommonErrorCodes.CP_CONNECTION_POOL_CREATION_FAILED.getErrorCode(), refused.getErrorCode());
  }
}
