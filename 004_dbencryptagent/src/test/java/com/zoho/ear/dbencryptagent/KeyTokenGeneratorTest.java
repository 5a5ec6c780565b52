/*
 * Checks the key tokens derived for service, org and column. The column token joins service name,
 * org id, table and column, and drops the org id once org ids are disabled. A Long from the
 * handler gives a plain org token, and EARDBOrgData gives a JSON object with org_id and
 * refresh_token. An org of 0, a null refresh token and a String each fail with their own error
 * code.
 */
package com.zoho.ear.dbencryptagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.ear.common.util.EARAgentConfiguration;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EARException.EARErrorCode;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Key tokens by service, org and table+column; the org id comes from the host's handler. */
class KeyTokenGeneratorTest {

  @Test
  void derivesKeyTokensByServiceOrgAndColumn() throws Exception {
    DBEncryptAgent.setCommonServiceName("billing");
    EARAgentConfiguration.setEarHandlerImpl(TestOrgHandler.class.getName());
    TestOrgHandler.org = 42L;
    assertEquals("billing", KeyTokenGenerator.getServiceFLEKeyToken());
    assertEquals("42", KeyTokenGenerator.getOrgKeyToken());
    // The parts "billing", "42", "Invoice" and "Amount" are joined with no separators.
    assertEquals("billing42InvoiceAmount", KeyTokenGenerator.getColumnFLEKeyToken("Invoice", "Amount"));

    TestOrgHandler.org = new EARDBOrgData(7, "refresh-token-of-org-7");
    JSONObject org = KeyTokenGenerator.getOrgFLEKeyToken();
    assertEquals(7, org.getLong("org_id"));
    assertEquals("refresh-token-of-org-7", org.getString("refresh_token"));

    TestOrgHandler.org = 0L;
    assertEquals(EARErrorCode.ADB02, assertThrows(EARException.class, KeyTokenGenerator::getOrgKeyToken).getError());
    TestOrgHandler.org = new EARDBOrgData(7, null);
    assertEquals(EARErrorCode.ADB07, assertThrows(EARException.class, KeyTokenGenerator::getOrgFLEKeyToken).getError());
    TestOrgHandler.org = "7";
    assertEquals(EARErrorCode.AKA44, assertThrows(EARException.class, KeyTokenGenerator::getOrgKeyToken).getError());

    // disableOrgID changes static agent state, so it comes after every assertion that needs the
    // org.
    DBEncryptAgent.disableOrgID();
    assertEquals("billingInvoiceAmount", KeyTokenGenerator.getColumnFLEKeyToken("Invoice", "Amount"));
    // With org ids off, the JSON form reports org_id 0.
    assertEquals(0, KeyTokenGenerator.getColumnFLEKeyToken().getLong("org_id"));
  }
}
