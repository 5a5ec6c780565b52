/*
 * Runs the on-premise transformer against a standalone agent, with the org supplied by the test
 * handler and a random service name per run. CTEXT gives a different ciphertext on each write that
 * still decrypts back. A CEK value is bound to its column, so reading it under another column
 * fails. Searchable types give equal ciphertext for equal plaintext, which is what allows lookups
 * by value. Null passes through both ways, a plain string is refused on read, and a non-encrypted
 * type is refused on write.
 */
package com.zoho.ear.dbencryptagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.ear.StandaloneTestSupport;
import com.zoho.ear.common.util.EARAgentConfiguration;
import com.zoho.ear.dbencryptagent.me.udt.CTextDTTransformer;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The on-premise transformer through the standalone KMS agent on the local PostgreSQL. */
public class CTextDTTransformerTest {

  /**
   * The field is an instance field, so JUnit builds a fresh transformer for each test method,
   * while the setup below lives in static configuration shared by all of them.
   */
  private final CTextDTTransformer transformer = new CTextDTTransformer();

  /**
   * Runs once for the class and must finish before any transform. The random service name becomes
   * part of every key token, which keeps this run's keys apart from those of earlier runs.
   */
  @BeforeAll
  static void startStandaloneAgent() throws Exception {
    StandaloneTestSupport.start();
    DBEncryptAgent.setCommonServiceName("test-" + UUID.randomUUID());
    EARAgentConfiguration.setEarHandlerImpl(TestOrgHandler.class.getName());
    // TestOrgHandler returns whatever object org holds, and a Long is one of the two forms the
    // key-token code accepts.
    TestOrgHandler.org = 1001L;
  }

  @Test
  void encryptsOnWriteAndDecryptsOnRead() {
    String stored = (String) transformer.transform("Orders", "Card", "4111 1111", "CTEXT");
    assertNotEquals(stored, transformer.transform("Orders", "Card", "4111 1111", "CTEXT"), "a fresh IV each time");
    assertEquals("4111 1111", transformer.unTransform("Orders", "Card", stored, "CTEXT"));
    String byColumn = (String) transformer.transform("Orders", "Card", "4111 1111", "CTEXT_CEK");
    assertEquals("4111 1111", transformer.unTransform("Orders", "Card", byColumn, "CTEXT_CEK"));
    assertThrows(IllegalArgumentException.class, () -> transformer.unTransform("Orders", "Note", byColumn, "CTEXT_CEK"),
        "another column has another key");
  }

  @Test
  void searchableGivesTheSameCiphertextForTheSamePlaintext() {
    for (String type : new String[] {"SEARCHABLE_CTEXT", "SEARCHABLE_CTEXT_CEK"}) {
      String stored = (String) transformer.transform("Users", "Email", "alice@example.com", type);
      assertEquals(stored, transformer.transform("Users", "Email", "alice@example.com", type));
      assertEquals("alice@example.com", transformer.unTransform("Users", "Email", stored, type));
    }
  }

  @Test
  void passesNullThroughAndRefusesANonCipherValue() {
    assertNull(transformer.transform("Orders", "Card", null, "CTEXT"));
    assertNull(transformer.unTransform("Orders", "Card", null, "CTEXT"));
    assertThrows(IllegalArgumentException.class, () -> transformer.unTransform("Orders", "Card", "plain text", "CTEXT"));
    // VARCHAR is not one of the encrypted types, so transform refuses it instead of passing the
    // value through.
    assertThrows(IllegalArgumentException.class, () -> transformer.transform("Orders", "Card", "4111", "VARCHAR"));
  }
}
