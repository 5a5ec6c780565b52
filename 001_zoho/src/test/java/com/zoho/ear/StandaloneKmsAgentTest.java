/*
 * Exercises the on-premise encryption agent and the payload key manager once standalone mode has
 * been set up by StandaloneTestSupport.start in a BeforeAll step. Each test gives its key tokens,
 * labels and client ids a random UUID suffix, so rows left in the shared database by earlier runs
 * can't affect the results. The first test checks encrypt/decrypt round trips, randomised versus
 * searchable ciphertext, and failure under an unused token. The second checks server key pair
 * generation, storing client public keys with a validity, purging expired keys, and the error code
 * for an id of the wrong form.
 */
package com.zoho.ear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.ear.common.util.EARException;
import com.zoho.ear.encryptagent.EncryptAgent;
import com.zoho.ear.encryptagent.OnPremise;
import com.zoho.ear.payloadencryptagent.EARKeyManager;

import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The standalone (on-premise) KMS agent, against PostgreSQL (its key stores: 012's OnPremiseKeyStoreTest). */
class StandaloneKmsAgentTest {

  /**
   * Runs once before any test; start is synchronized and returns at once after its first call, so
   * other test classes that also call it share one setup.
   */
  @BeforeAll
  static void start() throws Exception {
    StandaloneTestSupport.start();
  }

  @Test
  void encryptAndDecryptByKeyToken() throws Exception {
    EncryptAgent agent = EncryptAgent.getInstance();
    assertTrue(agent instanceof OnPremise);
    String keyToken = "orders-" + UUID.randomUUID();
    String cipherText = agent.encrypt(keyToken, "4111 1111", null, false);
    // The same token and plaintext with the searchable flag false must give two different
    // ciphertexts.
    assertNotEquals(cipherText, agent.encrypt(keyToken, "4111 1111", null, false), "a fresh IV each time");
    assertEquals("4111 1111", agent.decrypt(keyToken, cipherText, null, false));
    // Uses the five-argument decrypt overload, with a plaintext containing '#' characters that
    // must come back unchanged.
    assertEquals("a#expiry#b", agent.decrypt(keyToken, agent.encrypt(keyToken, "a#expiry#b", null, false), null, false, false));
    String searchable = agent.encrypt(keyToken, "alice@example.com", null, true);
    // With the last flag true, equal inputs give equal ciphertexts, which lets a stored encrypted
    // value be matched by equality.
    assertEquals(searchable, agent.encrypt(keyToken, "alice@example.com", null, true), "searchable is deterministic");
    assertEquals("alice@example.com", agent.decrypt(keyToken, searchable, null, true));
    // A token never used for encryption can't decrypt text made under another token, and the agent
    // reports this as an EARException.
    assertThrows(EARException.class, () -> agent.decrypt("never-used-" + UUID.randomUUID(), cipherText, null, false));
  }

  @Test
  void payloadKeysInStandaloneMode() throws Exception {
    EARKeyManager manager = new EARKeyManager();
    String label = "web-" + UUID.randomUUID();
    EARKeyManager.generateRequestKeyPair(label);
    assertFalse(manager.getServerPublicKey(null, label, null).isEmpty());
    assertFalse(manager.getServerPrivateKey(null, label, null).isEmpty());

    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    String clientKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
    String client = UUID.randomUUID().toString();
    // The two stores differ only in the client id and the fifth argument; the negative value gives
    // a key that deleteExpiredClientPublicKeys removes, while the one stored with 1 stays.
    String keyId = manager.storeClientPublicKey(null, null, client, clientKey, 1, null);
    String expiredId = manager.storeClientPublicKey(null, null, client + "old", clientKey, -48, null);
    EARKeyManager.deleteExpiredClientPublicKeys();
    assertEquals(clientKey, manager.getClientPublicKey(null, keyId, null), "an unexpired key stays");
    assertThrows(EARException.class, () -> manager.getClientPublicKey(null, expiredId, null), "expired a day ago: deleted");
    // The lookup id lacks the prefix named in the message, so the key manager rejects it with
    // error code AKP10.
    assertEquals("AKP10", assertThrows(EARException.class,
        () -> manager.getClientPublicKey(null, "Key-" + client, null)).getErrorCode(), "a header id not starting KeyId-");
  }
}
