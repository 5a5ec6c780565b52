package com.zoho.ear.dbencryptagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.ear.agent.kmsagent.util.KMSAgentMaster;
import com.zoho.ear.agent.kmsagent.util.KMSAgentMasterInterface;
import com.zoho.ear.common.util.EARAgentConfiguration;
import com.zoho.ear.dbencryptagent.me.udt.CTextDTTransformer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The on-premise transformer through the standalone KMS agent on the local PostgreSQL. The test class is also the
 * host's master-key class named in kmsagent.properties.
 */
public class CTextDTTransformerTest implements KMSAgentMasterInterface {

  private final CTextDTTransformer transformer = new CTextDTTransformer();

  @Override
  public KMSAgentMaster getMasterKey() {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest("test master key".getBytes(StandardCharsets.UTF_8));
      return new KMSAgentMaster(digest, Arrays.copyOf(digest, 12), null, null);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  @BeforeAll
  static void startStandaloneAgent() throws Exception {
    File conf = new File("../001_zoho/server/conf");
    PersistenceInitializer.initialize(conf.getPath());
    MetaDataUtil.addDataDictionaryConfiguration(
        DataDictionaryParser.getDataDictionary(new File(conf, "PC/data-dictionary.xml").toURI().toURL()));
    Path properties = Files.createTempFile("kmsagent", ".properties");
    Files.writeString(properties, "kms.agent.standalone=true\nkms.agent.master.interface.class="
        + CTextDTTransformerTest.class.getName() + "\n");
    EARAgentConfiguration.setAgentConfigPath(properties.toString());
    DBEncryptAgent.setCommonServiceName("test-" + UUID.randomUUID());
    EARAgentConfiguration.setEarHandlerImpl(TestOrgHandler.class.getName());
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
    assertThrows(IllegalArgumentException.class, () -> transformer.transform("Orders", "Card", "4111", "VARCHAR"));
  }
}
