/*
 * Runs the shared KeyStoreJobs against the on-premise KeyStoreAgent after
 * StandaloneTestSupport.start, then checks the mode's own error codes and StandAloneKeyStoreUtil's
 * RSA helpers. These helpers work on key strings in a JSONObject, with no key id.
 */
package com.zoho.ear.keystoreagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.ear.StandaloneTestSupport;
import com.zoho.ear.common.util.EARException;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** KeyStoreAgent with the standalone (on-premise) KMS agent, key pairs in the local PostgreSQL; and the RSA utility. */
class OnPremiseKeyStoreTest {

  @BeforeAll
  static void host() throws Exception {
    StandaloneTestSupport.start();
  }

  @Test
  void keyStoreJobs() throws Exception {
    KeyStoreManagement keyStore = KeyStoreAgent.getInstance();
    assertTrue(keyStore instanceof OnPremise);
    // Reading a deleted key on-premise fails with AKK03.
    assertEquals("AKK03", KeyStoreJobs.rsaAndJwt(keyStore));
    KeyStoreJobs.ecAndSsh(keyStore);
    KeyStoreJobs.pgpAndGpg(keyStore);
    // The no-argument SSH key call is refused here with AKK20.
    assertEquals("AKK20", assertThrows(EARException.class, () -> keyStore.generateSSHRSAKeyPair()).getErrorCode(),
        "standalone SSH keys need a comment");
  }

  @Test
  void standAloneRsaUtility() throws Exception {
    // The pair's keys are taken from the "publickey" and "privatekey" fields and passed as
    // strings.
    JSONObject pair = StandAloneKeyStoreUtil.RSAGenerateUtil();
    String sealed = StandAloneKeyStoreUtil.RSAEncryptUtil(pair.getString("publickey"), "utility text");
    assertEquals("utility text", StandAloneKeyStoreUtil.RSADecryptUtil(pair.getString("privatekey"), sealed));
    // Base64 text that is not RSA output fails to decrypt with AKS05.
    assertEquals("AKS05", assertThrows(EARException.class,
        () -> StandAloneKeyStoreUtil.RSADecryptUtil(pair.getString("privatekey"), KeyStoreJobs.b64("not sealed"))).getErrorCode());
  }
}
