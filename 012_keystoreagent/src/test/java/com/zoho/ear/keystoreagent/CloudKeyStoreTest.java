/*
 * Starts a KmsServer on port 0, copies its settings into system properties, and runs the three
 * shared KeyStoreJobs in order against the Cloud KeyStoreAgent. The server is stopped after all
 * tests.
 */
package com.zoho.ear.keystoreagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kmsserver.KmsServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** KeyStoreAgent in cloud mode: every call goes through KeyStoreHttpHandler to the key-server stand-in. */
class CloudKeyStoreTest {

  static KmsServer kms;

  @BeforeAll
  static void keyServer() throws Exception {
    kms = KmsServer.start(0);
    kms.settings().forEach((key, value) -> System.setProperty((String) key, (String) value));
  }

  @AfterAll
  static void stop() {
    kms.stop();
  }

  @Test
  void keyStoreJobs() throws Exception {
    KeyStoreManagement keyStore = KeyStoreAgent.getInstance();
    assertTrue(keyStore instanceof Cloud);
    // Reading a deleted key in cloud mode fails with AKS03, while the on-premise test expects
    // AKK03 for the same call.
    assertEquals("AKS03", KeyStoreJobs.rsaAndJwt(keyStore));
    KeyStoreJobs.ecAndSsh(keyStore);
    KeyStoreJobs.pgpAndGpg(keyStore);
  }
}
